/*
 * Wraps a JCE Cipher for record protection. create maps a bulk-cipher constant to a
 * transformation, builds the wrapper and initializes it once for one direction. After that, update
 * pads and encrypts record bytes in place, and decryptUpdate decrypts in place and strips the
 * padding. The byte-array and ByteBuffer variants follow the same rules: output length must equal
 * input length, and a block size of 0 marks a stream cipher that skips padding. Padding checks
 * compare a fixed number of bytes whatever the padding length, and a shared instance without a
 * Cipher passes data through unchanged.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CipherWrapper implements CipherConstants {

    /**
     * Shared pass-through instance returned for the null bulk cipher. Its cipher field is null,
     * and the update and decryptUpdate methods check for that first.
     */
    final static CipherWrapper nullInstance = new CipherWrapper();

    private final static Debug debug =
            Debug.getInstance(charsToString(xorChars("")));

    final private ProtocolVersion protocol;

    final private String transformation;

    final private Cipher cipher;

    /**
     * Cipher block size in bytes after init, or 0 for a stream cipher. A value of 0 disables
     * padding in update, decryptUpdate and roundToBlockSize.
     */
    private int blockSize;

    /**
     * True when the transformation's second part equals strings[5]. isComplete uses it to decide
     * whether a record length must be block-aligned.
     */
    private final boolean usesTlsPadding;

    /**
     * Runs during class initialization, before strings is assigned, so this constructor must not
     * read strings.
     */
    private CipherWrapper() {
        protocol = ProtocolVersion.DEFAULT;
        transformation = null;
        cipher = null;
        usesTlsPadding = false;
    }

    private CipherWrapper(ProtocolVersion protocol, String transformation)
            throws NoSuchAlgorithmException {
        this.protocol = protocol;
        this.transformation = transformation;

        String[] parts = transformation.split("");
        // Case-insensitive comparison of the second split part. A transformation with only one
        // part never counts as padded.
        usesTlsPadding =
                parts.length > 1 && strings[5].equalsIgnoreCase(parts[1]);

        // The Cipher is looked up here, so an unavailable algorithm surfaces as
        // NoSuchAlgorithmException before any key is applied.
        cipher = CryptoFactory.getCipher(transformation);
    }

    static CipherWrapper create(ProtocolVersion protocol,
                                CipherSuite.BulkCipher cipher,
                                byte[] key, byte[] iv,
                                boolean encrypt)
            throws NoSuchAlgorithmException {
        // Suites marked as not allowed are rejected before any Cipher is looked up.
        if (!cipher.allowed)
            throw new NoSuchAlgorithmException(strings[22] + cipher);

        // The null cipher needs no key or IV, so it reuses the one shared instance.
        if (cipher == CIPHER_NULL)
            return nullInstance;

        String transformation = null;
        // Several constants share one transformation: both RC4 variants map to strings[19], DES40
        // and DES to strings[23], and both AES sizes to strings[25]. Any constant not listed
        // leaves transformation null.
        if (cipher == CIPHER_RC4_40)
            transformation = strings[19];
        else if (cipher == CIPHER_RC2_40)
            transformation = strings[24];
        else if (cipher == CIPHER_DES40)
            transformation = strings[23];
        else if (cipher == CIPHER_DES)
            transformation = strings[23];
        else if (cipher == CIPHER_3DES)
            transformation = strings[20];
        else if (cipher == CIPHER_RC4_128)
            transformation = strings[19];
        else if (cipher == CIPHER_AES_128 ||
                cipher == CIPHER_AES_256)
            transformation = strings[25];

        if (transformation == null)
            throw new NoSuchAlgorithmException(strings[22] + cipher);

        try {
            CipherWrapper wrapper =
                    new CipherWrapper(protocol, transformation);
            wrapper.init(key, iv, encrypt);
            return wrapper;
        } catch (NoSuchAlgorithmException e) {
            // Caught first so that the broader Exception clause below does not wrap it a second
            // time.
            throw e;
        } catch (Exception e) {
            // Key, parameter and provider failures from init become a NoSuchAlgorithmException
            // carrying the original as its cause, so callers see one checked exception type.
            throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(
                    strings[21] + cipher.name).initCause(e);
        } catch (ExceptionInInitializerError err) {
            // Errors raised while a provider class initializes are reported the same way.
            throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(
                    strings[21] + cipher.name).initCause(err);
        }
    }

    private void init(byte[] key, byte[] iv, boolean encrypt)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // The algorithm is the text before the first '/', or the whole transformation when there
        // is none.
        int idx = transformation.indexOf('/');
        if (idx == -1)
            idx = transformation.length();
        String algorithm = transformation.substring(0, idx);

        // Parity is forced before the key spec is built, which changes the caller's key array in
        // place. The strings[12] algorithm takes three 8-byte keys, fixed at offsets 0, 8 and 16.
        if (algorithm.equalsIgnoreCase(strings[15])) {
            setOddParity(key, 0);
        } else if (algorithm.equalsIgnoreCase(strings[12])) {
            setOddParity(key, 0);
            setOddParity(key, 8);
            setOddParity(key, 16);
        }

        SecretKeySpec secret = new SecretKeySpec(key, algorithm);

        AlgorithmParameterSpec spec = null;
        if (iv != null) {
            // The strings[10] algorithm gets an effective key size in bits from the key length;
            // for example, a 5-byte key gives 40. Other algorithms take the IV directly, and with
            // no IV the spec stays null.
            if (algorithm.equalsIgnoreCase(strings[10]))
                spec = new RC2ParameterSpec(8 * key.length, iv);
            else
                spec = new IvParameterSpec(iv);
        }

        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        // The mode is fixed here for the wrapper's lifetime, so one instance serves only
        // encryption or only decryption.
        cipher.init(mode, secret, spec);

        if (debug != null && Debug.isOn(strings[13])) {
            System.out.println(strings[11] + transformation
                    + strings[14] + cipher.getProvider());
        }

        // stream ciphers report a block size of 1 and need no padding
        blockSize = cipher.getBlockSize();
        if (blockSize == 1)
            blockSize = 0;
    }

    /**
     * Encrypts length bytes in place from offset and returns the ciphertext length, which is the
     * padded length for block ciphers. The array must have room for the padding after the data.
     */
    int update(byte[] data, int offset, int length) {
        if (cipher == null)
            return length;

        try {
            if (blockSize != 0) {
                // Padding is written past the data before encrypting, so the cipher sees whole
                // blocks and the output length matches the input length.
                length = padBytes(data, offset, length, blockSize);
            }

            if (debug != null && Debug.isOn(strings[1])) {
                try {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    System.out.println(strings[16] + length);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    encoder.encodeBuffer(
                            new ByteArrayInputStream(data, offset, length), baos);
                    System.out.println(baos.toString(strings[2]));
                } catch (IOException e) {
                }
            }

            // Input and output share the array and offset, so the ciphertext overwrites the
            // plaintext.
            int newSize = cipher.update(data, offset, length, data, offset);

            // A provider that holds back part of a block returns fewer bytes, which would break
            // the in-place record layout, so this is treated as an error.
            if (newSize != length) {
                throw new RuntimeException(strings[3] +
                        cipher.getProvider().getName());
            }
            
            return newSize;
        } catch (ShortBufferException sbe) {
            // The checked ShortBufferException becomes an unchecked exception, so callers face no
            // checked exception from this method.
            throw new ArrayIndexOutOfBoundsException(sbe.toString());
        }
    }

    /**
     * Encrypts the buffer's remaining bytes in place. On return the position has moved past the
     * ciphertext, and the result is the ciphertext length.
     */
    int update(ByteBuffer buf) {
        int len = buf.remaining();

        if (cipher == null) {
            // With no cipher the bytes count as processed, so the position jumps to the limit,
            // where the cipher path would also leave it.
            buf.position(buf.limit());
            return len;
        }

        try {
            int pos = buf.position();
            if (blockSize != 0) {
                // padBuffer leaves position and limit at the padded end. Resetting the position
                // makes remaining() cover the data plus the padding.
                len = padBuffer(buf, blockSize);
                buf.position(pos);
            }

            if (debug != null && Debug.isOn(strings[1])) {
                try {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    System.out.println(strings[16] + len);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    encoder.encodeBuffer(buf, baos);
                    System.out.println(baos.toString(strings[2]));
                } catch (IOException e) {
                }

                // The hex dump reads the buffer, so the position is restored before encrypting.
                buf.position(pos);
            }

            // The duplicate reads the same bytes while buf receives output at the same position,
            // giving in-place encryption.
            ByteBuffer dup = buf.duplicate();
            int newSize = cipher.update(dup, buf);

            // Both positions must advance together; a mismatch means input and output drifted
            // apart.
            if (buf.position() != dup.position()) {
                throw new RuntimeException(strings[17]);
            }

            if (newSize != len) {
                throw new RuntimeException(strings[3] +
                        cipher.getProvider().getName());
            }
            
            return newSize;
        } catch (ShortBufferException sbe) {
            RuntimeException exc = new RuntimeException(sbe.toString());
            exc.initCause(sbe);

            throw exc;
        }
    }

    /**
     * Decrypts in place and returns the plaintext length with padding removed. The data left after
     * unpadding must still hold macLength bytes, or BadPaddingException is thrown.
     */
    int decryptUpdate(byte[] data, int offset, int length,
                      int macLength)
            throws BadPaddingException {
        if (cipher == null)
            return length;

        try {
            // The output size is checked before the padding is inspected, because removePadding
            // reads the last byte of the decrypted region.
            int newSize = cipher.update(data, offset, length, data, offset);
            if (newSize != length) {
                throw new RuntimeException(strings[3] +
                        cipher.getProvider().getName());
            }

            if (debug != null && Debug.isOn(strings[1])) {
                try {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    System.out.println(strings[4] + newSize);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    encoder.encodeBuffer(new ByteArrayInputStream(data, offset,
                            newSize), baos);
                    System.out.println(baos.toString(strings[2]));
                } catch (IOException e) {
                }
            }

            if (blockSize != 0) {
                newSize = removePadding(data, offset, newSize,
                        macLength, blockSize, protocol);
            }

            return newSize;
        } catch (ShortBufferException sbe) {
            throw new ArrayIndexOutOfBoundsException(sbe.toString());
        }
    }

    /**
     * For block ciphers, position and limit both end at the end of the unpadded plaintext; for
     * stream ciphers, the position ends at the end of the data.
     */
    int decryptUpdate(ByteBuffer buf, int macLength)
            throws BadPaddingException {
        int len = buf.remaining();

        if (cipher == null) {
            buf.position(buf.limit());
            return len;
        }

        try {
            int pos = buf.position();
            ByteBuffer dup = buf.duplicate();
            // After this call buf's position is past the decrypted bytes, while its limit is
            // unchanged.
            int newSize = cipher.update(dup, buf);
            if (newSize != len) {
                throw new RuntimeException(strings[3] +
                        cipher.getProvider().getName());
            }

            if (debug != null && Debug.isOn(strings[1])) {
                try {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    System.out.println(strings[4] + newSize);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // A duplicate positioned back at the start is dumped, so buf itself does not
                    // move.
                    encoder.encodeBuffer(
                            buf.duplicate().position(pos), baos);
                    System.out.println(baos.toString(strings[2]));
                } catch (IOException e) {
                }
            }

            if (blockSize != 0) {
                // Rewinding restores remaining() to the full decrypted length that removePadding
                // expects.
                buf.position(pos);
                newSize = removePadding(buf, macLength, blockSize, protocol);
            }

            return newSize;
        } catch (ShortBufferException sbe) {
            RuntimeException exc = new RuntimeException(sbe.toString());
            exc.initCause(sbe);

            throw exc;
        }
    }

    /**
     * Appends padding after length bytes and returns the padded length: a multiple of blockSize
     * with at least one padding byte. For length 13 and blockSize 8, 14 rounds up to 16, pad is 3,
     * and three bytes of value 2 are written at positions 13 to 15. For length 15, 16 is already
     * aligned, so one byte of value 0 is added.
     */
    static int padBytes(byte[] data, int offset, int length,
                        int blockSize) {
        int newSize = length + 1;
        if (newSize % blockSize != 0) {
            newSize = newSize + (blockSize - 1);
            newSize = newSize - (newSize % blockSize);
        }
        // pad counts the final byte too, so each byte stores pad - 1, the number of padding bytes
        // before the last.
        byte pad = (byte) (newSize - length);

        // Checked before writing, so an array that is too small fails without partial padding.
        if (data.length < offset + newSize) {
            throw new IllegalArgumentException(strings[0]);
        }
        int start = offset + length;
        for (int i = 0; i < pad; i++) {
            data[start++] = (byte) (pad - 1);
        }

        return newSize;
    }

    /**
     * ByteBuffer form of padBytes. The buffer needs capacity for the padding beyond its limit,
     * because the limit is raised before writing.
     */
    private static int padBuffer(ByteBuffer buf, int blockSize) {
        int len = buf.remaining();
        int pos = buf.position();

        int newSize = len + 1;
        if (newSize % blockSize != 0) {
            newSize = newSize + (blockSize - 1);
            newSize = newSize - (newSize % blockSize);
        }

        byte pad = (byte) (newSize - len);
        // Raising the limit first lets the absolute puts reach the padding area.
        buf.limit(pos + newSize);

        int start = pos + len;
        for (int i = 0; i < pad; i++) {
            buf.put(start++, (byte) (pad - 1));
        }

        // Position and limit both end at the padded end; the caller resets the position to expose
        // the padded region.
        buf.position(start);
        buf.limit(start);

        return newSize;
    }

    // Always inspects 257 bytes, so the work done does not depend on the padding length.
    private static int[] countPaddingBytes(byte[] data, int offset,
                                           int length, byte expectedValue) {
        // A zero length would let the inner loop advance nothing and the outer loop run forever,
        // so it is rejected. results[0] counts mismatches and results[1] counts matches.
        if (length <= 0) {
            throw new RuntimeException(strings[6]);
        }

        int[] results = {0, 0};
        // When length is below 257, the inner loop restarts at offset and covers the same bytes
        // again until 257 comparisons are done.
        for (int i = 0; i <= 256; ) {
            for (int j = 0; (j < length) && (i <= 256); j++, i++) {
                if (data[offset + j] != expectedValue) {
                    results[0]++;
                } else {
                    results[1]++;
                }
            }
        }

        return results;
    }


    /**
     * Same as the array version, over the buffer's remaining bytes; mark and reset wrap back to
     * the start position on each pass. The mark is overwritten, so callers pass a duplicate.
     */
    private static int[] countPaddingBytes(ByteBuffer buf,
                                           byte expectedValue) {
        if (!buf.hasRemaining()) {
            throw new RuntimeException(strings[18]);
        }

        int[] results = {0, 0};
        buf.mark();
        for (int i = 0; i <= 256; ) {
            while (buf.hasRemaining() && (i <= 256)) {
                if (buf.get() != expectedValue) {
                    results[0]++;
                } else {
                    results[1]++;
                }

                i++;
            }

            buf.reset();
        }

        return results;
    }

    /**
     * Predicts the padded length of len bytes with the same formula as padBytes; for example, len
     * 20 with blockSize 16 gives 32. Stream ciphers get len back unchanged.
     */
    int roundToBlockSize(int len) {
        if (blockSize != 0) {
            len = len + 1;
            if (len % blockSize != 0) {
                len = len + (blockSize - 1);
                len = len - (len % blockSize);
            }
        }

        return len;
    }

    /**
     * Reads the pad value from the last byte and returns the length without padding. For 32 bytes
     * ending in 3, newSize is 28, and bytes 28 to 31 must all equal 3 under TLS 1.0 and later.
     */
    private static int removePadding(byte[] data, int offset,
                                     int length, int macLength, int blockSize,
                                     ProtocolVersion protocolVersion)
            throws BadPaddingException {
        int newSize = length;
        int pad = data[offset + newSize - 1] & 0xFF;
        newSize = newSize - (pad + 1);

        // When the claimed padding would reach into the MAC, the whole record is still scanned
        // before throwing, so this path costs about as much as a valid one.
        if (newSize - macLength < 0) {
            countPaddingBytes(data, offset, length, (byte) (pad & 0xFF));
            throw new BadPaddingException(strings[7] + pad);
        }

        int[] results = countPaddingBytes(data, offset + newSize,
                pad + 1, (byte) (pad & 0xFF));
        // TLS 1.0 and later require every padding byte to equal the pad value. Older versions only
        // bound the pad value by the block size and do not act on the byte contents.
        if (protocolVersion.version >= ProtocolVersion.TLS10.version) {
            if (results[0] != 0) {
                throw new BadPaddingException(strings[9]);
            }
        } else {
            if (pad > blockSize) {
                throw new BadPaddingException(strings[8]);
            }
        }

        return newSize;
    }

    /**
     * Buffer form of removePadding. On success, position and limit both move to the end of the
     * unpadded data.
     */
    private static int removePadding(ByteBuffer buf, int macLength, int blockSize,
                                     ProtocolVersion protocolVersion)
            throws BadPaddingException {
        int len = buf.remaining();
        int pos = buf.position();

        int newSize = len;
        int pad = buf.get(pos + newSize - 1) & 0xFF;
        newSize = newSize - (pad + 1);

        if (newSize - macLength < 0) {
            // Duplicates keep the scans from disturbing buf's position and mark.
            countPaddingBytes(buf.duplicate(), (byte) (pad & 0xFF));
            throw new BadPaddingException(strings[7] + pad);
        }

        int[] results = countPaddingBytes(
                buf.duplicate().position(pos + newSize),
                (byte) (pad & 0xFF));
        if (protocolVersion.version >= ProtocolVersion.TLS10.version) {
            if (results[0] != 0) {
                throw new BadPaddingException(strings[9]);
            }
        } else {
            if (pad > blockSize) {
                throw new BadPaddingException(strings[8]);
            }
        }

        buf.position(pos + newSize);
        buf.limit(pos + newSize);

        return newSize;
    }

    /**
     * Returns null instead of throwing when the final cipher step fails.
     */
    byte[] doFinal(byte[] buf) {
        try {
            return cipher.doFinal(buf);
        } catch (Exception e) {
            return null;
        }
    }

    boolean isPadded() {
        return usesTlsPadding;
    }

    boolean isNullCipher() {
        return cipher == null;
    }

    /**
     * Tells whether len bytes can form a complete record. Without TLS padding, only the MAC must
     * fit. With it, len must be block-aligned, hold the MAC plus one padding byte, and be at least
     * one block. For macLength 20 and blockSize 16, at least 21 bytes are needed, so the smallest
     * accepted len is 32.
     */
    boolean isComplete(int macLength, int len) {
        if (!usesTlsPadding) {
            return len >= macLength;
        } else {
            if (len % blockSize == 0) {
                int newSize = macLength + 1;
                if (newSize < blockSize) {
                    newSize = blockSize;
                }
                return len >= newSize;
            }

            return false;
        }
    }

    /**
     * Ends the cipher operation and discards any output or exception.
     */
    void finishQuietly() {
        try {
            cipher.doFinal();
        } catch (Exception e) {
        }
    }

    /**
     * Sets the low bit of each of eight bytes from keyOffset so that each byte has an odd number
     * of set bits. For 0x03, the upper seven bits hold one set bit, so bit 0 is cleared to give
     * 0x02; for 0x00, bit 0 is set to give 0x01. A null key is ignored.
     */
    static void setOddParity(byte[] key, int keyOffset) {
        // masks of the seven key bits of a DES key byte; the lowest bit is the parity bit
        byte desParityBit[] = {(byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02};

        if (key == null)
            return;
        for (int i = 0; i < 8; i++) {
            int parity = 0;
            for (int j = 0; j < desParityBit.length; j++) {
                if ((key[i + keyOffset] & desParityBit[j]) == desParityBit[j]) {
                    parity++;
                }
            }
            if ((parity & 0x01) == 1) {
                key[i + keyOffset] = (byte) (key[i + keyOffset] & 0xfe);
            } else {
                key[i + keyOffset] = (byte) (key[i + keyOffset] | 0x01);
            }
        }
    }

    /**
     * Message and algorithm-name table indexed across the class. Each entry is decoded once during
     * class initialization by xorChars followed by charsToString.
     */
    private static String[] strings = {
            charsToString(xorChars("")), charsToString(xorChars("")),
            charsToString(xorChars("")), charsToString(xorChars("")),
            charsToString(xorChars("")), charsToString(xorChars("")),
            charsToString(xorChars("")),
            charsToString(xorChars("")), charsToString(xorChars("")),
            charsToString(xorChars("")), charsToString(xorChars("")),
            charsToString(xorChars("")), charsToString(xorChars("")), charsToString(xorChars("")),
            charsToString(xorChars("")), charsToString(xorChars("")),
            charsToString(xorChars("")),
            charsToString(xorChars("")),
            charsToString(xorChars("")), charsToString(xorChars("")),
            charsToString(xorChars("")), charsToString(xorChars("")),
            charsToString(xorChars("")), charsToString(xorChars("")),
            charsToString(xorChars("")), charsToString(xorChars(""))
    };

    // First step of string decoding: single-character strings get their character masked.
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x72;
        }
        return chars;
    }

    // Second step of string decoding: every character is masked with a repeating five-value key.
    private static String charsToString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 57;
                    break;
                case 1:
                    mask = 24;
                    break;
                case 2:
                    mask = 21;
                    break;
                case 3:
                    mask = 10;
                    break;
                default:
                    mask = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning lets equal decoded entries share one String instance.
        return new String(chars).intern();
    }

}
