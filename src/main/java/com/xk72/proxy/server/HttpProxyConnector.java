package com.xk72.proxy.server;

import com.xk72.proxy.filter.FilteringConnector;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Routes remote connections through an external HTTP proxy, for the locations its filters name.
 */
public final class HttpProxyConnector extends FilteringConnector {

    private String authorization;

    public void setCredentials(String username, String password) {
        // Basic credentials are user:password in UTF-8, Base64-encoded. "a" and "b" give "Basic
        // YTpi".
        authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getProxyAuthorization() {
        // Null until setCredentials is called, so no header is added.
        return authorization;
    }
}
