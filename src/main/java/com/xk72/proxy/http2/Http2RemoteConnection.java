package com.xk72.proxy.http2;

import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.core.ProxyContext;

/**
 * The origin side of an HTTP/2 connection.
 */
public class Http2RemoteConnection extends RemoteConnection {

    /**
     * Adds nothing to RemoteConnection; only its type differs.
     */
    public Http2RemoteConnection(ProxyContext serverContext) {
        super(serverContext);
    }
}
