/*
 * Checks whether bulk ciphers report that they can be created, and how loading the CipherSuite
 * class fails.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CipherSuiteTest {

    @Test
    void bulkCipherSupportIsProbed() {
        assertTrue(CipherConstants.CIPHER_NULL.isSupported());
        // AES-256 is probed by creating a cipher, which its blank transformation refuses
        assertFalse(CipherConstants.CIPHER_AES_256.isSupported());
    }

    @Test
    void catalogueStopsOnItsOwnDuplicateNameCheckWhileNamesAreBlank() {
        // Class.forName initializes the class. Only the first failed initialization in a JVM
        // throws ExceptionInInitializerError; later attempts throw NoClassDefFoundError.
        // assertEquals on the class also rejects any subclass of RuntimeException.
        ExceptionInInitializerError error = assertThrows(ExceptionInInitializerError.class,
                () -> Class.forName("com.ibm.jsse2.CipherSuite"));
        // not an ArrayIndexOutOfBoundsException from decoding the blank literals
        assertEquals(RuntimeException.class, error.getCause().getClass());
    }
}
