package com.xk72.proxy.server;

import com.xk72.proxy.filter.FilteringConnector;

/**
 * Routes remote connections through an external HTTP proxy, for the locations its filters name.
 */
public final class HttpProxyConnector extends FilteringConnector {

    private String username;
    private String password;

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
