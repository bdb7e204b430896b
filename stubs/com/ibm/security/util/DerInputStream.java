// Stand-in for an outside class that is not in a standard JDK and that no registry
// serves, written from its callers in this project: reads DER-encoded values one
// after the other. The decoding is BouncyCastle's.
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerInputStream {

    private final ASN1InputStream in;

    public DerInputStream(byte[] data) {
        this.in = new ASN1InputStream(data);
    }

    // the contents of the next value, which must be an OCTET STRING
    public byte[] getOctetString() throws IOException {
        ASN1Primitive value = in.readObject();
        if (!(value instanceof ASN1OctetString)) {
            throw new IOException("DER OCTET STRING expected");
        }
        return ((ASN1OctetString) value).getOctets();
    }
}
