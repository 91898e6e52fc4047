package com.xk72.proxy.http;

import com.xk72.proxy.core.ProxyContext;

/**
 * Credentials for an external proxy that asks for them.
 */
public final class ProxyAuthenticator {

    private ProxyAuthenticator() {
    }

    /**
     * True when the request already carries Proxy-Authorization, whatever set it.
     */
    public static boolean hasCredentials(HttpFields request) {
        return request.getField(HttpConstants.HEADER_PROXY_AUTHORIZATION) != null;
    }

    /**
     * Adds the configured credentials of the external proxy to a request; false when there are none.
     */
    public static boolean authorize(ProxyContext context, HttpFields request) {
        String authorization = context.getRemoteConnector().getProxyAuthorization();
        if (authorization != null) {
            request.setField(HttpConstants.HEADER_PROXY_AUTHORIZATION, authorization);
        }
        // Reports whether a header was set; when false the request is left unchanged.
        return authorization != null;
    }
}
