/*
 * Base for chain validators. A subclass holds the trusted certificates and builds the validated
 * chain, reading type, variant and validationDate kept here. The constructor is package-private,
 * so subclasses must live in this package.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Validates certificate chains against a set of trusted certificates.
 */
public abstract class CertPathValidator {

    /**
     * A zero-length array cannot be changed, so one instance can be shared.
     */
    static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];

    final String type;

    final String variant;

    // the date the chain must be valid at; null means now
    Date validationDate;

    CertPathValidator(String type, String variant) {
        this.type = type;
        this.variant = variant;
    }

    /** Returns the trusted certificates. */
    public abstract Collection getCertificates();

    /**
     * Validates the chain, end entity first, and returns it, ending in the
     * trusted certificate.
     */
    abstract X509Certificate[] buildValidatedChain(X509Certificate[] chain,
            Collection otherCerts, Object parameter) throws CertificateException;
}
