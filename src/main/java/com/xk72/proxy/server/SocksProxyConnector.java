/*
 * Every connect builds a new SOCKS client to the configured proxy with the stored credentials and
 * lets it reach the destination.
 */
package com.xk72.proxy.server;

import com.xk72.proxy.socks.SOCKSProxyClient;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Opens every remote connection through an external SOCKS 5 proxy; requests then go as to the
 * origin.
 */
public final class SocksProxyConnector extends RemoteConnector {

    private String username;
    private String password;

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * False, so callers write requests in origin form rather than in an HTTP proxy's form.
     */
    @Override
    public boolean usesProxy(String host, String protocol) {
        return false;
    }

    @Override
    public Socket connect(String protocol, InetAddress address, String host, int port) {
        SOCKSProxyClient client = new SOCKSProxyClient(proxy.getInetAddress(), proxy.getPort());
        client.setUsername(username);
        client.setPassword(password);
        return client.connect(protocol, address, host, port);
    }
}
