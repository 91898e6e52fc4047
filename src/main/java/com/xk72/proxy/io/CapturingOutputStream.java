package com.xk72.proxy.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Stands in for the client's output where a reply is kept rather than sent, such as an external
 * proxy's answer to CONNECT, which is handed back to the client only when the CONNECT fails.
 */
public class CapturingOutputStream extends HttpOutputStream {

    private final ByteArrayOutputStream capture;

    public CapturingOutputStream(ByteArrayOutputStream capture) {
        super(capture);
        this.capture = capture;
    }

    /**
     * Drops what was captured, a reply that the next one replaces.
     */
    public void reset() throws IOException {
        // Flushes first so that buffered bytes are dropped too, rather than landing in the next
        // reply's capture.
        flush();
        capture.reset();
    }
}
