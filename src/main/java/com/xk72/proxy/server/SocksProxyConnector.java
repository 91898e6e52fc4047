package com.xk72.proxy.server;

/**
 * Opens every remote connection through an external SOCKS 5 proxy.
 */
public final class SocksProxyConnector extends RemoteConnector {

    private String username;
    private String password;

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
