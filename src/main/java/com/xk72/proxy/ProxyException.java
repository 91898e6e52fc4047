package com.xk72.proxy;

/**
 * A failure of one exchange that the handler answers itself. It may carry the bytes of a response
 * to send back to the client as they are.
 */
public class ProxyException extends RuntimeException {

    /**
     * The raw bytes of a response to send to the client as they are; null from the one-argument
     * constructor.
     */
    private final byte[] buffer;

    public ProxyException(String message) {
        this(message, null);
    }

    public ProxyException(String message, byte[] buffer) {
        super(message);
        this.buffer = buffer;
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
