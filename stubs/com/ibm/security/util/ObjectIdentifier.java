// Stand-in for an outside class that is not in a standard JDK and that no registry
// serves, written from its callers in this project: an ASN.1 object identifier
// in dotted form, checked by BouncyCastle.
package com.ibm.security.util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public final class ObjectIdentifier {

    private final String id;

    public ObjectIdentifier(String id) {
        this.id = new ASN1ObjectIdentifier(id).getId();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier && id.equals(((ObjectIdentifier) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
