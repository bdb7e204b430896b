/*
 * The constructor is private, so only these two versions exist and can be compared by reference;
 * DEFAULT is the TLS10 object itself.
 */
package com.ibm.jsse2;

// An SSL/TLS protocol version as it is written in a record header.
final class ProtocolVersion {

    static final ProtocolVersion SSL30 = new ProtocolVersion(3, 0);
    static final ProtocolVersion TLS10 = new ProtocolVersion(3, 1);
    static final ProtocolVersion DEFAULT = TLS10;

    final byte major;
    final byte minor;
    // major and minor as one number, for comparisons
    final int version;

    private ProtocolVersion(int major, int minor) {
        this.major = (byte) major;
        this.minor = (byte) minor;
        // TLS 1.0 gives (3 << 8) | 1 = 769 and SSL 3.0 gives 768, so the later version is the
        // larger number.
        this.version = (major << 8) | minor;
    }
}
