/*
 * Gets JCA ciphers and digests by standard name and narrows the failures. A missing padding
 * becomes NoSuchAlgorithmException, and a missing MD5 or SHA-1 becomes an unchecked
 * ProviderException, so digest callers handle no checked exception. Each call returns a new
 * instance that the caller owns.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

// Obtains ciphers and digests from the installed JCA providers.
final class CryptoFactory {

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException {
        try {
            return Cipher.getInstance(transformation);
        } catch (NoSuchPaddingException e) {
            // initCause returns Throwable, hence the cast; the padding exception stays attached as
            // the cause.
            throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(
                    e.getMessage()).initCause(e);
        }
    }

    static MessageDigest getMD5() {
        return getDigest("MD5");
    }

    static MessageDigest getSHA() {
        return getDigest("SHA-1");
    }

    // every Java platform must provide MD5 and SHA-1
    private static MessageDigest getDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new ProviderException(e);
        }
    }
}
