/*
 * Builds URL objects from strings and finds a URL's default port. Strings with the ws or wss
 * scheme, matched ignoring case, are parsed through a handler that can parse but never opens a
 * connection. getDefaultPort prefers the fixed web ports from ProtocolDefaults over what the URL's
 * own handler reports.
 */
package com.xk72.charles.lib;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtocolDefaults;
import com.xk72.proxy.http.HttpUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Parses URLs, including the ws and wss schemes that java.net.URL does not know.
 */
public final class UrlUtil {

    /**
     * A handler with no built-in counterpart lets new URL accept a scheme it would otherwise
     * reject as unknown; openConnection always throws.
     */
    private static final URLStreamHandler PARSE_ONLY = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            throw new IOException("Not supported: " + u);
        }

        @Override
        protected int getDefaultPort() {
            return -1;
        }
    };

    private UrlUtil() {
    }

    public static URL toURL(String url) throws MalformedURLException {
        String lower = url.toLowerCase();
        if (lower.startsWith("ws://") || lower.startsWith("wss://")) {
            return new URL(null, url, PARSE_ONLY);
        }
        return new URL(url);
    }

    public static int getDefaultPort(URL url) {
        try {
            return ProtocolDefaults.defaultPort(url.getProtocol());
        } catch (HttpUtils.UnsupportedProtocolException e) {
            // Only schemes other than http, https, ws and wss reach this, so their port comes from
            // their own handler.
            return url.getDefaultPort();
        }
    }
}
