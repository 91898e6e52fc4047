package com.xk72.proxy.http;

import com.xk72.proxy.ProxyException;

/**
 * A request or status line that cannot be read.
 */
public class HttpFieldsException extends ProxyException {

    /**
     * Extends ProxyException, so code that handles proxy failures also catches this.
     */
    public HttpFieldsException(String message) {
        super(message);
    }
}
