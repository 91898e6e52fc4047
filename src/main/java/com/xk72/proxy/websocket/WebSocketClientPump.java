package com.xk72.proxy.websocket;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.core.ProxyContext;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Relays WebSocket frames from the client to the remote, counting them as the request.
 */
public final class WebSocketClientPump extends WebSocketPump {

    public WebSocketClientPump(InputStream in, OutputStream out, ProxyContext context, ProxyEvent event, WebSocketExtension[] extensions) {
        super(in, out, context, event, extensions);
    }

    /**
     * write calls this for each header and payload chunk before sending it, so frame headers count
     * in the request size.
     */
    @Override
    protected void transfer(byte[] buffer, int offset, int length) {
        event.setRequestSize(event.getRequestSize() + length);
    }
}
