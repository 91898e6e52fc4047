package com.xk72.proxy.websocket;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.io.Pump;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Relays WebSocket frames.
 */
public final class WebSocketRemotePump extends Pump {

    public WebSocketRemotePump(InputStream in, OutputStream out, ProxyContext context, ProxyEvent event, WebSocketExtension[] extensions) {
        super(in, out, context, event);
    }

    @Override
    protected void transfer(byte[] buffer, int offset, int length) {
    }
}
