/*
 * Carries which check refused a chain and the certificate concerned. Each type constant also
 * serves as the message, and callers compare getErrorType by reference against the constants, as
 * the tests do with assertSame. The shorter constructors all end in the three-argument one.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A refused certificate chain: what kind of check failed, and on which certificate.
 */
public class ValidatorException extends CertificateException {

    private static final long serialVersionUID = 1L;

    public static final Object NO_TRUST_ANCHOR = "No trusted certificate found";
    public static final Object CERT_EXPIRED = "Certificate expired";
    public static final Object CERT_NOT_YET_VALID = "Certificate not yet valid";
    public static final Object NAME_CHAINING = "Certificate chaining error";
    public static final Object SIGNATURE_ERROR = "Certificate signature validation failed";
    public static final Object CA_EXTENSIONS = "Certificate extensions do not allow a CA";

    private final Object type;

    /**
     * Null when no certificate is given; the tests expect null with NO_TRUST_ANCHOR.
     */
    private final X509Certificate cert;

    public ValidatorException(Object type) {
        this(type, null);
    }

    public ValidatorException(Object type, X509Certificate cert) {
        // The type becomes the message: CERT_EXPIRED gives "Certificate expired", and a null type
        // gives "null".
        this(String.valueOf(type), type, cert);
    }

    public ValidatorException(Object type, X509Certificate cert, Throwable cause) {
        this(type, cert);
        // This works because the super constructor sets no cause; a second initCause would throw
        // IllegalStateException.
        initCause(cause);
    }

    public ValidatorException(String message, Object type, X509Certificate cert) {
        super(message);
        this.type = type;
        this.cert = cert;
    }

    public Object getErrorType() {
        return type;
    }

    public X509Certificate getErrorCertificate() {
        return cert;
    }
}
