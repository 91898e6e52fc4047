package com.xk72.proxy.websocket;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.core.ProxyContext;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Relays WebSocket frames from the remote to the client, counting them as the response.
 */
public final class WebSocketRemotePump extends WebSocketPump {

    public WebSocketRemotePump(InputStream in, OutputStream out, ProxyContext context, ProxyEvent event, WebSocketExtension[] extensions) {
        super(in, out, context, event, extensions);
    }

    @Override
    protected void transfer(byte[] buffer, int offset, int length) {
        // write calls this for each header and payload chunk before sending it, so frame headers
        // count in the response size.
        event.setResponseSize(event.getResponseSize() + length);
    }
}
