package com.xk72.proxy;

/**
 * Thrown to end an exchange without an answer to the client.
 */
public class ProxyAbortException extends ProxyException {

    /**
     * The message is for the proxy's own use; the client receives no answer at all.
     */
    public ProxyAbortException(String message) {
        super(message);
    }
}
