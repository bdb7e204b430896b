/*
 * Tests CipherWrapper. The null cipher must leave arrays and buffers unchanged, a cipher that
 * cannot be built must be refused with a checked exception, and the static helpers must pad to the
 * block size and set DES key parity.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CipherWrapperTest {

    private static final byte[] RECORD = "a record".getBytes();

    @Test
    void nullCipherPassesBytesAndBuffersThrough() throws Exception {
        CipherWrapper cipher = CipherConstants.CIPHER_NULL.createCipher(
                ProtocolVersion.TLS10, new byte[0], null, true);
        assertTrue(cipher.isNullCipher());

        byte[] data = RECORD.clone();
        assertEquals(data.length, cipher.update(data, 0, data.length));
        assertEquals(data.length, cipher.decryptUpdate(data, 0, data.length, 20));
        assertArrayEquals(RECORD, data);

        ByteBuffer buf = ByteBuffer.wrap(RECORD.clone());
        assertEquals(RECORD.length, cipher.update(buf));
        // The buffer form consumes its input: the position reaches the limit, hence the rewind
        // before decrypting the same bytes.
        assertEquals(buf.limit(), buf.position());
        buf.rewind();
        assertEquals(RECORD.length, cipher.decryptUpdate(buf, 20));
        // array() is the cloned array that the buffer wraps, so this checks that the bytes were
        // left in place.
        assertArrayEquals(RECORD, buf.array());
    }

    @Test
    void cipherWithoutTransformationIsRefused() {
        assertThrows(NoSuchAlgorithmException.class, () -> CipherConstants.CIPHER_AES_128
                .createCipher(ProtocolVersion.TLS10, new byte[16], new byte[16], true));
    }

    @Test
    void padBytesPadsToTheBlockAndRefusesTooSmallABuffer() {
        // padBytes(data, offset, length, blockSize) pads after offset + length and returns the
        // padded length. Each pad byte holds the pad count minus one: 3 bytes of 2, or 1 byte of
        // 0.
        byte[] data = new byte[16];
        // 5 bytes and 3 of padding, each holding 2
        assertEquals(8, CipherWrapper.padBytes(data, 0, 5, 8));
        assertArrayEquals(new byte[] {2, 2, 2}, Arrays.copyOfRange(data, 5, 8));
        // 7 bytes fill the block with a single padding byte
        assertEquals(8, CipherWrapper.padBytes(data, 8, 7, 8));
        assertEquals(0, data[15]);
        // By the same rule, 8 bytes fill the block and need a whole further block of padding,
        // which would end at 24, past the 16-byte array.
        assertThrows(IllegalArgumentException.class, () -> CipherWrapper.padBytes(data, 8, 8, 8));
    }

    @Test
    void setOddParityGivesEachDesKeyByteOddParity() {
        byte[] key = {0x00, 0x01, 0x02, 0x03, (byte) 0xfe, (byte) 0xff, 0x10, 0x7f, 0x55};
        byte[] original = key.clone();
        // Offset 1 leaves byte 0 alone. Each later byte keeps its top seven bits, and its low bit
        // is set so the count of ones is odd: 0x00 becomes 0x01, 0x03 becomes 0x02, and 0xff
        // becomes 0xfe.
        CipherWrapper.setOddParity(key, 1);
        assertEquals(original[0], key[0]);
        for (int i = 1; i < key.length; i++) {
            assertEquals(1, Integer.bitCount(key[i] & 0xff) % 2, "byte " + i);
            assertEquals(original[i] & 0xfe, key[i] & 0xfe, "byte " + i);
        }
    }
}
