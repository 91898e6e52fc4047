package com.xk72.proxy.io;

import java.io.OutputStream;

/**
 * Stands in for the client's output where a reply is kept rather than sent, such as an external
 * proxy's answer to CONNECT, which is handed back to the client only when the CONNECT fails.
 */
public class CapturingOutputStream extends HttpOutputStream {

    public CapturingOutputStream(OutputStream capture) {
        super(capture);
    }
}
