/*
 * Fixed tables of key exchanges, bulk ciphers and MACs. As interface fields they are implicitly
 * public, static and final, and they are built once when the interface is initialized. Code that
 * needs an engine picks an entry here and asks it: createCipher on a bulk cipher yields a
 * CipherWrapper, and newEngine on a MAC yields an HmacState.
 */
package com.ibm.jsse2;

// The key exchanges, bulk ciphers and MACs that cipher suites are made of,
// with the key, expanded-key and IV sizes of the TLS 1.0 specification.
interface CipherConstants {

    CipherSuite.KeyExchange KX_NULL = new CipherSuite.KeyExchange("NULL", true);
    CipherSuite.KeyExchange KX_RSA = new CipherSuite.KeyExchange("RSA", true);
    CipherSuite.KeyExchange KX_RSA_EXPORT = new CipherSuite.KeyExchange("RSA_EXPORT", true);
    CipherSuite.KeyExchange KX_DHE_RSA = new CipherSuite.KeyExchange("DHE_RSA", true);
    CipherSuite.KeyExchange KX_DHE_DSS = new CipherSuite.KeyExchange("DHE_DSS", true);
    CipherSuite.KeyExchange KX_DH_ANON = new CipherSuite.KeyExchange("DH_anon", true);
    CipherSuite.KeyExchange KX_KRB5 = new CipherSuite.KeyExchange("KRB5", true);
    CipherSuite.KeyExchange KX_KRB5_EXPORT = new CipherSuite.KeyExchange("KRB5_EXPORT", true);

    // exportable ciphers: name, key size, expanded key size, IV size, allowed
    CipherSuite.BulkCipher CIPHER_NULL = new CipherSuite.BulkCipher("NULL", 0, 0, 0, true);
    /**
     * Sizes are in bytes, so 5 key bytes are 40 bits. These are expanded to 16 bytes for RC4 and
     * RC2 and to 8 for DES. The CBC ciphers take an 8-byte IV, while RC4, a stream cipher, takes
     * none.
     */
    CipherSuite.BulkCipher CIPHER_RC4_40 = new CipherSuite.BulkCipher("RC4_40", 5, 16, 0, true);
    CipherSuite.BulkCipher CIPHER_RC2_40 = new CipherSuite.BulkCipher("RC2_CBC_40", 5, 16, 8, true);
    CipherSuite.BulkCipher CIPHER_DES40 = new CipherSuite.BulkCipher("DES40_CBC", 5, 8, 8, true);

    // other ciphers: name, key size, IV size, allowed
    CipherSuite.BulkCipher CIPHER_DES = new CipherSuite.BulkCipher("DES_CBC", 8, 8, true);
    /**
     * 3DES takes three 8-byte DES keys, 24 bytes in all; AES takes 16 or 32 bytes for 128 or 256
     * bits.
     */
    CipherSuite.BulkCipher CIPHER_3DES = new CipherSuite.BulkCipher("3DES_EDE_CBC", 24, 8, true);
    CipherSuite.BulkCipher CIPHER_RC4_128 = new CipherSuite.BulkCipher("RC4_128", 16, 0, true);
    CipherSuite.BulkCipher CIPHER_AES_128 = new CipherSuite.BulkCipher("AES_128_CBC", 16, 16, true);
    CipherSuite.BulkCipher CIPHER_AES_256 = new CipherSuite.BulkCipher("AES_256_CBC", 32, 16, true);

    // name, MAC length (the hash size), hash block size, SSL 3.0 pad length
    CipherSuite.MacAlg MAC_NULL = new CipherSuite.MacAlg("NULL", 0, 0, 0);
    /**
     * Only SSL 3.0 MACs use the pad length. HmacStateTest feeds 48 bytes of 0x36 and 0x5c into the
     * MD5 formula and 40 into the SHA one.
     */
    CipherSuite.MacAlg MAC_MD5 = new CipherSuite.MacAlg("MD5", 16, 64, 48);
    CipherSuite.MacAlg MAC_SHA = new CipherSuite.MacAlg("SHA", 20, 64, 40);
}
