package com.xk72.proxy.websocket;

/**
 * Reads the Sec-WebSocket-Extensions values that a server agreed.
 */
public final class WebSocketExtensions {

    private WebSocketExtensions() {
    }

    public static WebSocketExtension[] parse(String[] values) {
        return new WebSocketExtension[0];
    }
}
