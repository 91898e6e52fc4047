package com.xk72.proxy.websocket;

/**
 * One extension agreed for a WebSocket.
 */
public final class WebSocketExtension {
}
