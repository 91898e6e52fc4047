package com.xk72.proxy.core;

/**
 * Base of the handlers that serve a client connection within a proxy context.
 */
public abstract class AbstractProxyHandler {

    /**
     * Set once at construction and never replaced.
     */
    protected final ProxyContext context;

    protected AbstractProxyHandler(ProxyContext context) {
        this.context = context;
    }
}
