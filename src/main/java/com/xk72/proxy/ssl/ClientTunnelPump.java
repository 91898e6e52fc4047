package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.io.Pump;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Relays a tunnel's bytes from the client to the remote, counting them as the request.
 */
public final class ClientTunnelPump extends Pump {

    public ClientTunnelPump(InputStream in, OutputStream out, ProxyContext context, ProxyEvent event) {
        super(in, out, context, event);
    }

    /**
     * Adds each chunk to the request size and leaves the buffer as it is.
     */
    @Override
    protected void transfer(byte[] buffer, int offset, int length) {
        event.setRequestSize(event.getRequestSize() + length);
    }
}
