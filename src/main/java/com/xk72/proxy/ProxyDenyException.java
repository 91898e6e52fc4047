package com.xk72.proxy;

/**
 * Thrown when a request names a blocked location; the client is answered 403.
 */
public class ProxyDenyException extends ProxyException {

    /**
     * When the error is sent with the "deny" key, this message does not reach the client, because
     * that text takes no detail.
     */
    public ProxyDenyException(String message) {
        super(message);
    }
}
