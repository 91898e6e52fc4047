/*
 * Maps a protocol name, ignoring case, to its well-known port: 80 for http and ws, 443 for https
 * and wss; any other name, null included, throws from defaultPort.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.proxy.http.HttpUtils;

/**
 * The default ports of the protocols the proxy speaks.
 */
public final class ProtocolDefaults {

    private ProtocolDefaults() {
    }

    public static int defaultPort(String protocol) throws HttpUtils.UnsupportedProtocolException {
        if ("http".equalsIgnoreCase(protocol) || "ws".equalsIgnoreCase(protocol)) {
            return 80;
        } else if ("https".equalsIgnoreCase(protocol) || "wss".equalsIgnoreCase(protocol)) {
            return 443;
        }
        throw new HttpUtils.UnsupportedProtocolException(protocol);
    }

    public static boolean isDefault(int port, String protocol) {
        try {
            return defaultPort(protocol) == port;
        } catch (HttpUtils.UnsupportedProtocolException e) {
            // An unknown protocol is never on its default port, so 8080 with "ftp" gives false
            // rather than an exception.
            return false;
        }
    }
}
