package com.xk72.proxy.websocket;

import java.util.Map;

/**
 * One extension agreed for a WebSocket: its name and parameters (a bare parameter maps to null).
 */
public final class WebSocketExtension {

    private final String name;
    private final Map<String, String> parameters;

    /**
     * Made by WebSocketExtensions.parse, whose map keeps the parameter order; the map is kept as
     * given.
     */
    WebSocketExtension(String name, Map<String, String> parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
