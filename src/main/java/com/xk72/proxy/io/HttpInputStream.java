package com.xk72.proxy.io;

import com.xk72.proxy.http.HttpFields;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads HTTP/1 headers from a connection, and lets bytes that were peeked at be pushed back.
 */
public class HttpInputStream extends PushbackInputStream {

    /**
     * Header lines longer than this fail the read instead of growing without bound.
     */
    private static final int MAX_LINE = 65536;

    public HttpInputStream(InputStream in) {
        // The pushback buffer holds up to 8192 bytes that were peeked at.
        super(new java.io.BufferedInputStream(in), 8192);
    }

    /**
     * Returns pushed-back bytes alone, where PushbackInputStream would block to read more.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // pos equals buf.length when nothing is pushed back, and buf is null after close.
        if (buf != null && pos < buf.length && len > 0) {
            int n = Math.min(len, buf.length - pos);
            System.arraycopy(buf, pos, b, off, n);
            pos += n;
            return n;
        }
        return super.read(b, off, len);
    }

    /**
     * Skips the blank lines that may stand between two messages, so the next header starts at a
     * request or status line.
     */
    public final void prepareHeader() throws IOException {
        int b;
        // Skips CR and LF, such as a CRLF left after a previous body.
        while ((b = read()) == '\r' || b == '\n') {
            // skip
        }
        // -1 is not a byte and cannot be pushed back.
        if (b != -1) {
            unread(b);
        }
    }

    /**
     * Reads one header. Bytes that do not start with a letter, such as a TLS hello, are left
     * unread and give a header with no first line. EOF before any byte throws EOFException.
     */
    public final HttpFields readHeader() throws IOException {
        int first = read();
        if (first == -1) {
            throw new EOFException();
        }
        HttpFields fields = new HttpFields();
        // Stamped at the first byte, before the header is parsed.
        fields.setReceiveTime(System.currentTimeMillis());
        // Pushed back so it starts the first line, or is left for another reader.
        unread(first);
        // Request methods and "HTTP/" status lines start with a letter.
        if (!Character.isLetter(first)) {
            return fields;
        }
        // A one-element array lets readLine add to a running total.
        long[] size = new long[1];
        fields.setFirstLine(readLine(size));
        String line;
        while ((line = readLine(size)).length() > 0) {
            int colon = line.indexOf(':');
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && !fields.getFields().isEmpty()) {
                // a folded line continues the previous field
                String[] last = fields.getFields().get(fields.getFields().size() - 1);
                last[1] = last[1] + " " + line.trim();
            } else if (colon > 0) {
                fields.addField(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        // Counts every header byte, including line ends and the blank line. "Host: a\r\n" counts
        // 9.
        fields.setRawSize(size[0]);
        return fields;
    }

    private String readLine(long[] size) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = read()) != '\n') {
            if (b == -1) {
                throw new EOFException("Connection closed inside an HTTP header");
            }
            if (line.size() > MAX_LINE) {
                throw new IOException("HTTP header line too long");
            }
            line.write(b);
        }
        // The count includes the LF and any CR.
        size[0] += line.size() + 1;
        byte[] bytes = line.toByteArray();
        // Strips only one trailing CR, so bare LF line ends are accepted.
        int len = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
        // ISO-8859-1 maps each byte to one char, so nothing is lost or merged.
        return new String(bytes, 0, len, StandardCharsets.ISO_8859_1);
    }
}
