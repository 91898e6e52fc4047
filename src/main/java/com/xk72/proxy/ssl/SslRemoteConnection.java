package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.http.ConnectRemoteConnection;

/**
 * A tunnel's remote connection, which speaks TLS to the origin where the client's TLS is
 * intercepted.
 */
public class SslRemoteConnection extends ConnectRemoteConnection {

    private boolean sslEnabled;

    public SslRemoteConnection(ProxyContext serverContext) {
        super(serverContext);
    }

    /**
     * Every request on this connection runs inside the tunnel that a CONNECT opened.
     */
    @Override
    protected boolean isConnectRequest(ProxyEvent event) {
        return true;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }
}
