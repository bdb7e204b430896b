/*
 * Compares HmacState with the JCA. A TLS 1.0 MAC must equal HMAC over a 13-byte header plus the
 * data, an SSL 3.0 MAC must equal the nested-digest formula, and the null MAC must be empty. The
 * engine keeps a sequence number across calls, so the order of calls in each test decides which
 * header is expected.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class HmacStateTest {

    private static final byte TYPE = 23;
    private static final byte[] DATA = "record data".getBytes();

    private static byte[] key(int length) {
        byte[] key = new byte[length];
        for (int i = 0; i < length; i++) {
            // The key bytes run 1, 8, 15 and so on, so every byte differs. Keys are as long as the
            // MAC: 16 bytes for MD5 and 20 for SHA.
            key[i] = (byte) (i * 7 + 1);
        }
        return key;
    }

    // sequence number, type, version when given, length
    private static byte[] header(long sequence, ProtocolVersion version) {
        ByteBuffer header = ByteBuffer.allocate(13).putLong(sequence).put(TYPE);
        if (version != null) {
            header.put(version.major).put(version.minor);
        }
        // putShort advances the position while array() returns all 13 bytes, so copying up to the
        // position drops the 2 unused ones when no version is given. For sequence 0 and TLS 1.0
        // the header is eight zero bytes, 0x17, 03 01 and 00 0b, since DATA has 11 bytes.
        return Arrays.copyOf(header.putShort((short) DATA.length).array(), header.position());
    }

    @Test
    void tlsMacIsHmacOverHeaderAndDataAndAdvancesTheSequence() throws Exception {
        Object[][] cases = {{CipherConstants.MAC_MD5, "HmacMD5"}, {CipherConstants.MAC_SHA, "HmacSHA1"}};
        for (Object[] c : cases) {
            CipherSuite.MacAlg macAlg = (CipherSuite.MacAlg) c[0];
            byte[] key = key(macAlg.length);
            Mac reference = Mac.getInstance((String) c[1]);
            reference.init(new SecretKeySpec(key, (String) c[1]));
            HmacState mac = macAlg.newEngine(ProtocolVersion.TLS10, key);
            assertEquals(reference.getMacLength(), mac.getMacLength());

            // a simulated MAC covers the data alone and takes no sequence number
            assertArrayEquals(reference.doFinal(DATA),
                    mac.computeMac(TYPE, DATA, 0, DATA.length, true));
            // The simulated call used no sequence number, so the first real MAC still uses 0.
            // doFinal has reset the reference Mac, ready for this header.
            reference.update(header(0, ProtocolVersion.TLS10));
            assertArrayEquals(reference.doFinal(DATA),
                    mac.computeMac(TYPE, DATA, 0, DATA.length, false));
            // The sequence carries across overloads: the ByteBuffer form, called after the array
            // form, uses 1.
            reference.update(header(1, ProtocolVersion.TLS10));
            assertArrayEquals(reference.doFinal(DATA),
                    mac.computeMac(TYPE, ByteBuffer.wrap(DATA), false));
        }
    }

    @Test
    void ssl30MacFollowsItsFormula() throws Exception {
        Object[][] cases = {{CipherConstants.MAC_MD5, "MD5", 48}, {CipherConstants.MAC_SHA, "SHA-1", 40}};
        for (Object[] c : cases) {
            CipherSuite.MacAlg macAlg = (CipherSuite.MacAlg) c[0];
            byte[] secret = key(macAlg.length);
            // The SSL 3.0 MAC is hash(secret, pad2, hash(secret, pad1, sequence, type, length,
            // data)). The pads are 48 bytes for MD5 and 40 for SHA, and the header has no version.
            byte[] pad1 = new byte[(Integer) c[2]];
            byte[] pad2 = new byte[(Integer) c[2]];
            Arrays.fill(pad1, (byte) 0x36);
            Arrays.fill(pad2, (byte) 0x5c);
            HmacState mac = macAlg.newEngine(ProtocolVersion.SSL30, secret);
            for (long sequence = 0; sequence < 2; sequence++) {
                MessageDigest md = MessageDigest.getInstance((String) c[1]);
                md.update(secret);
                md.update(pad1);
                md.update(header(sequence, null));
                // digest resets md, so the outer hash starts fresh on the same object.
                byte[] inner = md.digest(DATA);
                md.update(secret);
                md.update(pad2);
                assertArrayEquals(md.digest(inner),
                        mac.computeMac(TYPE, DATA, 0, DATA.length, false));
            }
        }
    }

    @Test
    void nullMacIsEmpty() throws Exception {
        HmacState mac = CipherConstants.MAC_NULL.newEngine(ProtocolVersion.TLS10, new byte[0]);
        assertEquals(0, mac.getMacLength());
        assertEquals(0, mac.computeMac(TYPE, DATA, 0, DATA.length, false).length);
        // nullMac is a ready static instance, used here without newEngine.
        assertEquals(0, HmacState.nullMac.computeMac(TYPE, ByteBuffer.wrap(DATA), false).length);
    }
}
