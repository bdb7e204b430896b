// Stand-in for an outside class that is not in a standard JDK and that no registry
// serves, written from its callers in this project: one DER-encoded value.
// The decoding is BouncyCastle's.
package com.ibm.security.util;

import java.io.IOException;
import java.util.BitSet;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerValue {

    private final ASN1Primitive value;

    public DerValue(byte[] encoded) throws IOException {
        this.value = ASN1Primitive.fromByteArray(encoded);
    }

    // the bits of a BIT STRING of any length: bit i of the string is index i of the set
    public BitSet getUnalignedBitString() throws IOException {
        if (!(value instanceof ASN1BitString)) {
            throw new IOException("DER BIT STRING expected");
        }
        ASN1BitString bitString = (ASN1BitString) value;
        byte[] bytes = bitString.getBytes();
        int length = bytes.length * 8 - bitString.getPadBits();
        BitSet bits = new BitSet(length);
        for (int i = 0; i < length; i++) {
            if ((bytes[i / 8] & (0x80 >>> (i % 8))) != 0) {
                bits.set(i);
            }
        }
        return bits;
    }
}
