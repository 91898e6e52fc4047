package com.xk72.proxy.http;

/**
 * HTTP helpers.
 */
public final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * A protocol with no known default port.
     */
    public static class UnsupportedProtocolException extends Exception {

        /**
         * Checked, so every caller must handle a protocol with no default port.
         */
        public UnsupportedProtocolException(String protocol) {
            super("Unsupported protocol: " + protocol);
        }
    }
}
