/*
 * Turns header values into WebSocketExtension objects, keeping each extension's parameters in
 * their original order.
 */
package com.xk72.proxy.websocket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the Sec-WebSocket-Extensions values that a server agreed.
 */
public final class WebSocketExtensions {

    private WebSocketExtensions() {
    }

    /**
     * Each value may hold several comma-separated extensions, each "name; param[=value]; ...".
     */
    public static WebSocketExtension[] parse(String[] values) {
        List<WebSocketExtension> extensions = new ArrayList<WebSocketExtension>();
        // A null array is read as having no values.
        for (String value : values == null ? new String[0] : values) {
            for (String extension : value.split(",")) {
                String[] parts = extension.split(";");
                // Skips empty entries, such as the one a trailing comma leaves.
                if (parts[0].isBlank()) {
                    continue;
                }
                Map<String, String> parameters = new LinkedHashMap<String, String>();
                for (int i = 1; i < parts.length; i++) {
                    String[] pair = parts[i].split("=", 2);
                    // For example, "permessage-deflate; client_max_window_bits=15" gives
                    // {client_max_window_bits: "15"}; a bare name maps to null, and quotes are
                    // removed.
                    parameters.put(pair[0].trim(), pair.length > 1 ? pair[1].trim().replace("\"", "") : null);
                }
                extensions.add(new WebSocketExtension(parts[0].trim(), parameters));
            }
        }
        return extensions.toArray(new WebSocketExtension[0]);
    }
}
