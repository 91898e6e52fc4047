package com.xk72.proxy.http;

/**
 * Credentials for an external proxy that asks for them.
 */
public final class ProxyAuthenticator {

    private ProxyAuthenticator() {
    }

    public static boolean hasCredentials(HttpFields request) {
        return request.getField(HttpConstants.HEADER_PROXY_AUTHORIZATION) != null;
    }
}
