package com.xk72.proxy.http2;

import com.xk72.proxy.ClientConnection;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.core.ProxyContext;

/**
 * Relays an HTTP/2 connection between an intercepted client and the origin.
 */
public class Http2ProxyHandler {

    public Http2ProxyHandler(ProxyContext context, ProxyEvent event, Connection connection, ClientConnection client, RemoteConnection remote) {
    }

    public void run() {
        throw new ProxyException("HTTP/2 is not handled yet");
    }
}
