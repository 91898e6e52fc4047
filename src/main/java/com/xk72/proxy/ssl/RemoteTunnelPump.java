package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.io.Pump;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Relays a tunnel's bytes from the remote to the client, counting them as the response.
 */
public final class RemoteTunnelPump extends Pump {

    public RemoteTunnelPump(InputStream in, OutputStream out, ProxyContext context, ProxyEvent event) {
        super(in, out, context, event);
    }

    @Override
    protected void transfer(byte[] buffer, int offset, int length) {
        // A size of zero means this is the remote's first chunk, so responseStarted fires before
        // the size grows.
        if (event.getResponseSize() == 0) {
            context.responseStarted(event);
        }
        event.setResponseSize(event.getResponseSize() + length);
    }
}
