package com.xk72.throttle;

import java.io.IOException;

/**
 * Ends a connection on purpose, without an answer to the client.
 */
public class ProxyAbortIOException extends IOException {

    /**
     * Being an IOException, it can be thrown from I/O methods without changing their signatures.
     */
    public ProxyAbortIOException(String message) {
        super(message);
    }
}
