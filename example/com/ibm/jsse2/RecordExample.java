/*
 * Joins the arguments with spaces into UTF-8 bytes, MACs them as one record under TLS 1.0 and
 * prints the tag in hex. The same array then goes through the null cipher in place and is printed
 * again. Only a RuntimeException from the export check counts as refusal; checked exceptions leave
 * main.
 */
package com.ibm.jsse2;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import javax.net.ssl.SSLSocketFactory;

// Protects the record given on the command line with a TLS 1.0 MAC and the null
// bulk cipher, then asks the export check about the JVM's default socket factory.
public class RecordExample {

    public static void main(String[] args) throws Exception {
        byte[] record = String.join(" ", args).getBytes(StandardCharsets.UTF_8);
        // 20 bytes, the SHA-1 output length that MAC_SHA produces.
        byte[] macKey = new byte[20];
        Arrays.fill(macKey, (byte) 0x0b);
        byte applicationData = 23;

        HmacState mac = CipherConstants.MAC_SHA.newEngine(ProtocolVersion.TLS10, macKey);
        // false asks for a real MAC, which covers the sequence-number header and advances the
        // sequence. With no arguments the record is empty and only the header is MACed.
        byte[] tag = mac.computeMac(applicationData, record, 0, record.length, false);
        System.out.println("MAC (HMAC-SHA1): " + HexFormat.of().formatHex(tag));

        CipherWrapper cipher = CipherConstants.CIPHER_NULL.createCipher(
                ProtocolVersion.TLS10, new byte[0], null, true);
        int length = cipher.update(record, 0, record.length);
        System.out.println("Record after the null cipher: "
                + new String(record, 0, length, StandardCharsets.UTF_8));

        try {
            ExportControl.checkCipherSuites((SSLSocketFactory) SSLSocketFactory.getDefault());
            System.out.println("Export check of the default SSLSocketFactory: passed");
        } catch (RuntimeException e) {
            System.out.println("Export check of the default SSLSocketFactory: refused");
        }
    }
}
