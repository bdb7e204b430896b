/*
 * Computes record MACs over an implicit sequence number, header fields and the record bytes, using
 * one MessageDigest per instance. For TLS 1.0 and later, the secret is XORed into 64-byte inner
 * and outer pads at construction, giving HMAC. Earlier versions use the legacy construction,
 * hashing the secret with fixed 48- or 40-byte pads. Each non-simulated MAC consumes the next
 * sequence number, so MACs must be computed in record order.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

final class HmacState {

    /**
     * Shared null-MAC instance. Its version and secret are null, which works because the MAC_NULL
     * branch reads neither.
     */
    static final HmacState nullMac =
            new HmacState(CipherConstants.MAC_NULL, null, null);

    private CipherSuite.MacAlg type;

    /**
     * True for the HMAC path, where the pads already contain the secret; false for the legacy
     * path, which hashes the secret separately.
     */
    private boolean keyXored;

    private MessageDigest digest;

    private int macLength;

    private byte[] secret;
    private byte[] innerPad;
    private byte[] outerPad;

    /**
     * Record counter fed to the MAC as 8 big-endian bytes. It starts at 0 and grows by one for
     * each non-simulated MAC.
     */
    private long sequence;

    private ProtocolVersion version;

    private static final byte IPAD = 0x36;
    private static final byte OPAD = 0x5C;

    /**
     * 48 and 40 bytes are the legacy pad lengths for MD5 and SHA; the 64-byte arrays serve as HMAC
     * pad templates for both digests.
     */
    static final byte[] md5InnerPad = computePad(IPAD, 48);
    static final byte[] md5OuterPad = computePad(OPAD, 48);
    static final byte[] sha1InnerPad = computePad(IPAD, 40);
    static final byte[] sha1OuterPad = computePad(OPAD, 40);
    static final byte[] sha256InnerPad = computePad(IPAD, 64);
    static final byte[] sha256OuterPad = computePad(OPAD, 64);

    private static final byte EMPTY[] = {};


    HmacState(CipherSuite.MacAlg type, ProtocolVersion version, byte[] secret) {
        this.type = type;
        this.version = version;
        this.macLength = type.length;

        if (type == CipherConstants.MAC_NULL) {
            this.digest = null;
        } else if (type == CipherConstants.MAC_MD5) {
            this.digest = CryptoFactory.getMD5();
            if (version.version >= ProtocolVersion.TLS10.version) {
                this.keyXored = true;
                // Cloned because the secret is XORed in below; changing the shared static arrays
                // would corrupt every later instance.
                this.innerPad = sha256InnerPad.clone();
                this.outerPad = sha256OuterPad.clone();
            } else {
                this.keyXored = false;
                // Legacy pads are shared unmodified, since the secret is hashed separately.
                this.innerPad = md5InnerPad;
                this.outerPad = md5OuterPad;
            }
        } else if (type == CipherConstants.MAC_SHA) {
            this.digest = CryptoFactory.getSHA();
            if (version.version >= ProtocolVersion.TLS10.version) {
                this.keyXored = true;
                this.innerPad = sha256InnerPad.clone();
                this.outerPad = sha256OuterPad.clone();
            } else {
                this.keyXored = false;
                this.innerPad = sha1InnerPad;
                this.outerPad = sha1OuterPad;
            }
        } else {
            // Any MAC algorithm other than the three handled here is rejected.
            throw new RuntimeException(strings[1] + type);
        }

        if (this.keyXored) {
            // Secret byte i is folded into pad byte i. Pad bytes past the secret's length keep
            // their plain value, matching a zero-padded key.
            for (int i = 0; i < secret.length; i++) {
                this.innerPad[i] ^= secret[i];
                this.outerPad[i] ^= secret[i];
            }
        }
        this.secret = secret;

        this.sequence = 0;
    }

    int getMacLength() {
        return macLength;
    }

    int getHashBlockSize() {
        return type.blocksize;
    }

    int getHashSize() {
        return type.length;
    }

    final byte[] computeMac(byte contentType, byte[] buffer,
                            int offset, int length, boolean isSimulated) {
        return computeMac(contentType, null, buffer, offset, length,
                isSimulated);
    }

    final byte[] computeMac(byte contentType, ByteBuffer buf,
                            boolean isSimulated) {
        // Uses the remaining bytes as the length; digesting the buffer advances its position to
        // its limit.
        return computeMac(contentType, buf, null, 0, buf.remaining(),
                isSimulated);
    }

    private byte[] computeMac(byte contentType, ByteBuffer buf,
                              byte[] buffer, int offset, int length,
                              boolean isSimulated) {
        // The null MAC returns the shared empty array without touching the sequence counter.
        if (macLength == 0) {
            return EMPTY;
        }

        // Exactly one data source must be supplied.
        if (((buf != null) && (buffer != null)) ||
                ((buf == null) && (buffer == null))) {
            throw new RuntimeException(strings[0]);
        }

        if (keyXored)
            return computeTlsMac(contentType, buf, buffer, offset, length,
                    isSimulated);
        else
            return computeLegacyMac(contentType, buf, buffer, offset, length,
                    isSimulated);
    }

    // SSLv3-style MAC: the secret is hashed together with the fixed pads.
    private final byte[] computeLegacyMac(byte contentType, ByteBuffer buf,
                                          byte[] buffer, int offset, int length,
                                          boolean isSimulated) {
        digest.update(secret);
        digest.update(innerPad);

        // Simulated MACs hash only the data: the sequence, type and length are skipped, and the
        // counter does not advance.
        if (!isSimulated) {
            digest.update((byte) (sequence >> 56));
            digest.update((byte) (sequence >> 48));
            digest.update((byte) (sequence >> 40));
            digest.update((byte) (sequence >> 32));
            digest.update((byte) (sequence >> 24));
            digest.update((byte) (sequence >> 16));
            digest.update((byte) (sequence >> 8));
            digest.update((byte) (sequence >> 0));

            sequence++;

            digest.update(contentType);
            // The length goes in as two big-endian bytes; for example, 300 becomes 0x01 then 0x2C.
            digest.update((byte) (length >> 8));
            digest.update((byte) (length >> 0));
        }

        if (buf != null) {
            digest.update(buf);
        } else {
            digest.update(buffer, offset, length);
        }

        // digest() resets the MessageDigest, so the outer hash starts from a fresh state.
        byte[] hash = digest.digest();

        digest.update(secret);
        digest.update(outerPad);
        digest.update(hash);
        hash = digest.digest();

        return hash;
    }

    // HMAC: the secret has already been XORed into the pads.
    private final byte[] computeTlsMac(byte contentType, ByteBuffer buf,
                                       byte[] buffer, int offset, int length,
                                       boolean isSimulated) {
        digest.update(innerPad);

        if (!isSimulated) {
            digest.update((byte) (sequence >> 56));
            digest.update((byte) (sequence >> 48));
            digest.update((byte) (sequence >> 40));
            digest.update((byte) (sequence >> 32));
            digest.update((byte) (sequence >> 24));
            digest.update((byte) (sequence >> 16));
            digest.update((byte) (sequence >> 8));
            digest.update((byte) (sequence >> 0));

            sequence++;

            digest.update(contentType);
            // Unlike the legacy MAC, the TLS header includes the protocol version between the
            // content type and the length.
            digest.update(this.version.major);
            digest.update(this.version.minor);
            digest.update((byte) (length >> 8));
            digest.update((byte) (length >> 0));
        }

        if (buf != null) {
            digest.update(buf);
        } else {
            digest.update(buffer, offset, length);
        }

        byte[] hash = digest.digest();

        // The outer pass hashes the already-keyed outer pad, followed by the inner hash.
        digest.update(outerPad);
        digest.update(hash);
        hash = digest.digest();

        return hash;
    }

    /**
     * Returns a new array of length bytes, all equal to fill.
     */
    private static byte[] computePad(byte fill, int length) {
        byte[] array = new byte[length];
        while (length-- > 0) {
            array[length] = fill;
        }

        return array;
    }

    private static String[] strings;

    // Decodes the message strings by masking each character with a repeating five-value key.
    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[2];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 46;
                        break;
                    case 1:
                        mask = 116;
                        break;
                    case 2:
                        mask = 76;
                        break;
                    case 3:
                        mask = 50;
                        break;
                    default:
                        mask = 37;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

}
