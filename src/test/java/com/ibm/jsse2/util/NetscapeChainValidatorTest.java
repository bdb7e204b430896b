/*
 * Tests NetscapeChainValidator on EC certificates built with BouncyCastle: a root, an intermediate
 * it signs and a leaf the intermediate signs. The three are created once and shared by all tests.
 * Each refusal case changes one thing from the good chain (a name, key, date, path length or key
 * usage), and assertRefused checks both the error type and the certificate blamed. Chains are
 * passed end entity first.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NetscapeChainValidatorTest {

    /**
     * -1 marks a certificate without basic constraints, because 0 is a real path length: the
     * intermediate's.
     */
    private static final int END_ENTITY = -1;
    /**
     * A CA key usage of keyCertSign and cRLSign; leaving out keyCertSign is what the noCertSign
     * case tests.
     */
    private static final int CA_SIGNING = KeyUsage.keyCertSign | KeyUsage.cRLSign;

    /**
     * The counter is incremented before use, so serials run 1, 2, 3 and no two certificates built
     * in one run share a serial.
     */
    private static long serial;
    private static KeyPair rootKeys, intermediateKeys, leafKeys, otherKeys;
    private static X509Certificate root, intermediate, leaf;

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    // a certificate valid from fromDays to toDays from now; pathLength END_ENTITY leaves out
    // the basic constraints, keyUsage 0 the key usage
    private static X509Certificate cert(String subject, PublicKey key, String issuer,
            PrivateKey signer, int fromDays, int toDays, int pathLength, int keyUsage)
            throws Exception {
        // Validity is relative to now: fromDays -10 and toDays 10 give a certificate valid from
        // ten days ago to ten days ahead.
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                new X500Principal(issuer), BigInteger.valueOf(++serial),
                new Date(now + TimeUnit.DAYS.toMillis(fromDays)),
                new Date(now + TimeUnit.DAYS.toMillis(toDays)), new X500Principal(subject), key);
        if (pathLength != END_ENTITY) {
            // Critical. BasicConstraints(int) marks the subject as a CA and sets the number of CA
            // certificates allowed below it.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(pathLength));
        }
        if (keyUsage != 0) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        }
        // The issuer name and the signing key are chosen separately. Tests can therefore build a
        // certificate whose name points at one issuer while another key signed it.
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }

    private static X509Certificate leafFrom(String issuer, PrivateKey signer, int fromDays, int toDays)
            throws Exception {
        return cert("CN=Leaf", leafKeys.getPublic(), issuer, signer, fromDays, toDays, END_ENTITY,
                KeyUsage.digitalSignature);
    }

    @BeforeAll
    static void makeCertificates() throws Exception {
        rootKeys = keys();
        intermediateKeys = keys();
        leafKeys = keys();
        otherKeys = keys();
        // The root is self-signed and allows up to 5 CAs below it; the intermediate's path length
        // 0 lets it sign only end entities.
        root = cert("CN=Root", rootKeys.getPublic(), "CN=Root", rootKeys.getPrivate(),
                -100, 1000, 5, CA_SIGNING);
        intermediate = cert("CN=Intermediate", intermediateKeys.getPublic(), "CN=Root",
                rootKeys.getPrivate(), -100, 1000, 0, CA_SIGNING);
        leaf = leafFrom("CN=Intermediate", intermediateKeys.getPrivate(), -10, 10);
    }

    private static NetscapeChainValidator validator(X509Certificate... trusted) {
        return new NetscapeChainValidator("", List.of(trusted));
    }

    private static void assertRefused(Object type, X509Certificate refused,
            NetscapeChainValidator validator, X509Certificate... chain) {
        // assertThrows also accepts subclasses. The type is compared by reference and the
        // certificate by equals, with null allowed.
        ValidatorException e = assertThrows(ValidatorException.class,
                () -> validator.buildValidatedChain(chain, List.of(), null));
        assertSame(type, e.getErrorType());
        assertEquals(refused, e.getErrorCertificate());
    }

    @Test
    void acceptsChainEndingInTrustedRootOrHoldingIt() throws Exception {
        // A chain sent without the root is expected back with the trusted root appended.
        assertArrayEquals(new X509Certificate[] {leaf, intermediate, root},
                validator(root).buildValidatedChain(
                        new X509Certificate[] {leaf, intermediate}, List.of(), null));
        X509Certificate[] whole = {leaf, intermediate, root};
        assertArrayEquals(whole, validator(root).buildValidatedChain(whole, List.of(), null));
        // certificates sent after the trusted one are not part of the chain
        X509Certificate[] longer = {leaf, intermediate, root, leaf};
        assertArrayEquals(whole, validator(root).buildValidatedChain(longer, List.of(), null));
    }

    @Test
    void refusesChainWithoutTrustAnchorOrOutsideValidity() throws Exception {
        // This root has the same name but another key, so the intermediate's signature does not
        // verify under it. The expected answer is NO_TRUST_ANCHOR with no certificate blamed, not
        // a signature error.
        X509Certificate otherRoot = cert("CN=Root", otherKeys.getPublic(), "CN=Root",
                otherKeys.getPrivate(), -100, 1000, 5, CA_SIGNING);
        assertRefused(ValidatorException.NO_TRUST_ANCHOR, null, validator(otherRoot), leaf, intermediate);

        // valid now, expired at the validation date
        NetscapeChainValidator later = validator(root);
        // Twenty days ahead, the leaf (valid to day 10) has expired while the intermediate (valid
        // to day 1000) has not, so the leaf is blamed.
        later.validationDate = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(20));
        assertRefused(ValidatorException.CERT_EXPIRED, leaf, later, leaf, intermediate);

        // Valid from 10 to 20 days ahead, so not yet valid now.
        X509Certificate future = leafFrom("CN=Intermediate", intermediateKeys.getPrivate(), 10, 20);
        assertRefused(ValidatorException.CERT_NOT_YET_VALID, future, validator(root), future, intermediate);
    }

    @Test
    void refusesBrokenLinks() throws Exception {
        // Signed by the right intermediate key under the wrong issuer name, so only the name link
        // breaks.
        X509Certificate misnamed = leafFrom("CN=Elsewhere", intermediateKeys.getPrivate(), -10, 10);
        assertRefused(ValidatorException.NAME_CHAINING, misnamed, validator(root), misnamed, intermediate);

        // Right issuer name, wrong signing key: the signature check fails, and its exception is
        // expected as the cause.
        X509Certificate forged = leafFrom("CN=Intermediate", otherKeys.getPrivate(), -10, 10);
        ValidatorException e = assertThrows(ValidatorException.class, () -> validator(root)
                .buildValidatedChain(new X509Certificate[] {forged, intermediate}, List.of(), null));
        assertSame(ValidatorException.SIGNATURE_ERROR, e.getErrorType());
        assertNotNull(e.getCause());
    }

    @Test
    void refusesCaCertificatesThatMayNotSign() throws Exception {
        // Carries the intermediate's name and key, so the chain still links, but without basic
        // constraints it is not a CA.
        X509Certificate endEntity = cert("CN=Intermediate", intermediateKeys.getPublic(), "CN=Root",
                rootKeys.getPrivate(), -100, 1000, END_ENTITY, 0);
        assertRefused(ValidatorException.CA_EXTENSIONS, endEntity, validator(root), leaf, endEntity);

        // a root that allows no intermediate CA below it
        X509Certificate strictRoot = cert("CN=Root", rootKeys.getPublic(), "CN=Root",
                rootKeys.getPrivate(), -100, 1000, 0, CA_SIGNING);
        // strictRoot has the root's key and name, so the intermediate still verifies under it. Its
        // path length 0, however, forbids the intermediate CA, and the trust anchor itself is
        // blamed.
        assertRefused(ValidatorException.CA_EXTENSIONS, strictRoot, validator(strictRoot), leaf, intermediate);

        // A CA by its basic constraints, but its key usage lacks keyCertSign.
        X509Certificate noCertSign = cert("CN=Intermediate", intermediateKeys.getPublic(), "CN=Root",
                rootKeys.getPrivate(), -100, 1000, 0, KeyUsage.digitalSignature);
        assertRefused(ValidatorException.CA_EXTENSIONS, noCertSign, validator(root), leaf, noCertSign);
    }

    @Test
    void refusesNamedVariant() {
        // the variant names are blank, so any named variant is unknown
        NetscapeChainValidator named = new NetscapeChainValidator("tls", List.of(root));
        // An unknown variant fails with a plain CertificateException whose message is the variant
        // name, so code that catches ValidatorException does not see it.
        CertificateException e = assertThrows(CertificateException.class, () -> named
                .buildValidatedChain(new X509Certificate[] {leaf, intermediate}, List.of(), null));
        assertFalse(e instanceof ValidatorException);
        assertEquals("tls", e.getMessage());
    }
}
