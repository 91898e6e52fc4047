/*
 * Buffers up to 8192 bytes before they reach the connection; writeHeader flushes only when asked,
 * so a header can go out with the body that follows.
 */
package com.xk72.proxy.io;

import com.xk72.proxy.http.HttpFields;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes HTTP/1 headers and bodies to a connection.
 */
public class HttpOutputStream extends BufferedOutputStream {

    public HttpOutputStream(OutputStream out) {
        super(out, 8192);
    }

    public final void writeHeader(HttpFields fields, boolean flush) throws IOException {
        write(fields.toBytes());
        if (flush) {
            flush();
        }
    }
}
