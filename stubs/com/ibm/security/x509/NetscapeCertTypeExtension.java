// Stand-in for an outside class that is not in a standard JDK and that no registry
// serves, written from its callers in this project: the Netscape certificate-type
// extension, one flag a bit.
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.util.BitSet;
import java.util.List;

public class NetscapeCertTypeExtension {

    public static final ObjectIdentifier NetscapeCertType_Id =
            new ObjectIdentifier("2.16.840.1.113730.1.1");

    // the flags in bit order
    private static final List<String> TYPES = List.of("ssl_client", "ssl_server",
            "s_mime", "object_signing", "reserved", "ssl_ca", "s_mime_ca", "object_signing_ca");

    private final BitSet bits;

    // bits as DerValue.getUnalignedBitString().toByteArray() gives them
    public NetscapeCertTypeExtension(byte[] bits) {
        this.bits = BitSet.valueOf(bits);
    }

    public Object get(String name) throws IOException {
        int bit = TYPES.indexOf(name);
        if (bit < 0) {
            throw new IOException("Unknown Netscape certificate type: " + name);
        }
        return Boolean.valueOf(bits.get(bit));
    }
}
