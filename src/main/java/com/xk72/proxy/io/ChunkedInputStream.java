/*
 * Decodes an HTTP/1 chunked body. Each chunk-size line is read only when the current chunk is used
 * up, and then at most that many bytes are handed out per call; the one-byte read goes through the
 * same path. The state kept is the bytes left in the current chunk and whether the last chunk has
 * been consumed.
 */
package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a chunked body; -1 marks its end, after the trailer has been read.
 */
public class ChunkedInputStream extends InputStream {

    private final InputStream in;
    /**
     * Bytes of the current chunk not yet returned; zero means the next read must first read a size
     * line.
     */
    private long remaining;
    private boolean finished;

    public ChunkedInputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (finished) {
            return -1;
        }
        if (remaining == 0) {
            String size = readLine();
            // After a chunk's data, its closing CRLF reads as an empty line, so the size is on the
            // line after it.
            if (size.isEmpty()) {
                // the CRLF that ends the previous chunk
                size = readLine();
            }
            // Chunk extensions after ';' are ignored; for example "1a;x=y" gives 26.
            int semi = size.indexOf(';');
            try {
                remaining = Long.parseLong((semi == -1 ? size : size.substring(0, semi)).trim(), 16);
            } catch (NumberFormatException e) {
                throw new IOException("Malformed chunk size \"" + size + "\"");
            }
            if (remaining == 0) {
                // Reading trailer lines up to the blank line leaves the underlying stream at the
                // start of the next message.
                while (!readLine().isEmpty()) {
                    // trailer fields
                }
                finished = true;
                return -1;
            }
        }
        // The read is capped at the chunk's remainder so it never crosses into the next size line.
        int read = in.read(b, off, (int) Math.min(len, remaining));
        if (read == -1) {
            throw new IOException("Connection closed inside a chunked body");
        }
        remaining -= read;
        return read;
    }

    /**
     * Ends at LF and drops every CR, wherever it appears.
     */
    private String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new IOException("Connection closed inside a chunked body");
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }
}
