package com.xk72.proxy.ssl;

import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.http.HttpProxyHandler;

/**
 * The HTTP proxy handler that decrypts the TLS inside CONNECT tunnels when interception is on.
 */
public class SSLProxyHandler extends HttpProxyHandler {

    public SSLProxyHandler(ProxyContext context) {
        super(context);
    }
}
