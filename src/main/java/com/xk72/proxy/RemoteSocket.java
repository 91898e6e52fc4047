package com.xk72.proxy;

import java.net.Socket;

/**
 * A socket to an origin server, or to the external proxy that reaches it.
 */
public class RemoteSocket extends Socket {

    private final boolean proxied;

    /**
     * Fixed when the socket is made and never changed afterwards.
     */
    public RemoteSocket(boolean proxied) {
        this.proxied = proxied;
    }

    /**
     * Whether this socket talks to an external proxy rather than to the origin itself.
     */
    public boolean isProxied() {
        return proxied;
    }
}
