/*
 * Sets up a listener on a local port with a fixed target host and port and a preserve-host flag.
 * Each accepted connection gets a new ReverseProxyHandler built with this server.
 */
package com.xk72.proxy.reverse;

import com.xk72.proxy.ConnectionHandler;
import com.xk72.proxy.server.ProxyServer;

/**
 * A listener whose every connection goes to one target host and port.
 */
public class ReverseProxyServer extends ProxyServer {

    private final String targetHost;
    private final int targetPort;
    private final boolean preserveHost;

    public ReverseProxyServer(int localPort, String targetHost, int targetPort, boolean preserveHost) {
        setPort(localPort);
        this.targetHost = targetHost;
        this.targetPort = targetPort;
        this.preserveHost = preserveHost;
    }

    @Override
    protected ConnectionHandler createHandler() {
        return new ReverseProxyHandler(this);
    }

    public String getTargetHost() {
        return targetHost;
    }

    public int getTargetPort() {
        return targetPort;
    }

    public boolean isPreserveHost() {
        return preserveHost;
    }

    /**
     * Gives the bound port once started and the configured one before that, so a configured 0
     * reports the port the system chose.
     */
    public int getLocalPort() {
        return getPort();
    }
}
