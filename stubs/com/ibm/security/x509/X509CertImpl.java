// Stand-in for an outside class that is not in a standard JDK and that no registry
// serves, written from its callers in this project: an X.509 certificate that hands
// out its extensions decoded. Certificates of the standard JDK factory are not of it.
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.cert.X509Certificate;

public abstract class X509CertImpl extends X509Certificate {

    // the extension, or null when the certificate has none of that id; the Netscape
    // certificate type is decoded, any other extension is its DER-encoded value
    public Object getExtension(ObjectIdentifier id) throws IOException {
        byte[] value = getExtensionValue(id.toString());
        if (value == null) {
            return null;
        }
        byte[] encoded = new DerInputStream(value).getOctetString();
        if (id.equals(NetscapeCertTypeExtension.NetscapeCertType_Id)) {
            return new NetscapeCertTypeExtension(
                    new DerValue(encoded).getUnalignedBitString().toByteArray());
        }
        // This stub returns any extension other than the Netscape certificate type as raw DER
        // bytes, where the library class returns a decoded extension object.
        return encoded;
    }
}
