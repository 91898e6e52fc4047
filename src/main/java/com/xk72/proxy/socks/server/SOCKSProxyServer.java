package com.xk72.proxy.socks.server;

import com.xk72.proxy.ConnectionHandler;
import com.xk72.proxy.server.ProxyServer;

/**
 * The SOCKS 4, 4a and 5 server. Connections to HTTP(S) ports may be served by the HTTP proxy
 * handler instead of being relayed.
 */
public class SOCKSProxyServer extends ProxyServer {

    /**
     * Package-private so the handler in this package reads them directly.
     */
    boolean httpProxyingEnabled;
    boolean defaultHttpPorts = true;
    int[] httpPorts;
    int[] httpPortRanges;

    @Override
    protected ConnectionHandler createHandler() {
        return new SocksProxyHandler(this, this);
    }

    public void setHttpProxyingEnabled(boolean httpProxyingEnabled) {
        this.httpProxyingEnabled = httpProxyingEnabled;
    }

    public void setHttpPorts(int[] httpPorts) {
        this.httpPorts = httpPorts;
    }

    /**
     * Inclusive low/high pairs.
     */
    public void setHttpPortRanges(int[] httpPortRanges) {
        // {8000, 8099, 9000, 9000} covers ports 8000 to 8099 and port 9000.
        this.httpPortRanges = httpPortRanges;
    }
}
