package com.xk72.proxy.handler;

import com.xk72.proxy.core.ProxyContext;

/**
 * Base of the handlers that serve raw (non-HTTP) client connections.
 */
public abstract class ConnectionHandler implements com.xk72.proxy.ConnectionHandler {

    /**
     * The context this handler registers its connections and exchange events with.
     */
    protected final ProxyContext proxyService;

    protected ConnectionHandler(ProxyContext proxyService) {
        this.proxyService = proxyService;
    }
}
