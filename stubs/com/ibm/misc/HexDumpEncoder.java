// Stand-in for an outside class that is not in a standard JDK and that no registry
// serves, written from its callers in this project: a hex dump, 16 bytes a line,
// giving the offset, the bytes in hex and the printable ones as text.
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        byte[] line = new byte[16];
        int offset = 0;
        int n;
        while ((n = in.readNBytes(line, 0, line.length)) > 0) {
            StringBuilder text = new StringBuilder(String.format("%04X: ", offset));
            for (int i = 0; i < line.length; i++) {
                text.append(i < n ? String.format("%02X ", line[i]) : "   ");
            }
            text.append(' ');
            for (int i = 0; i < n; i++) {
                text.append(line[i] >= 0x20 && line[i] < 0x7f ? (char) line[i] : '.');
            }
            text.append(System.lineSeparator());
            out.write(text.toString().getBytes(StandardCharsets.US_ASCII));
            offset += n;
        }
    }

    // dumps the buffer's remaining bytes and consumes them
    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        encodeBuffer(new ByteArrayInputStream(bytes), out);
    }
}
