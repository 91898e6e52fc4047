package com.xk72.proxy;

import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.ssl.SslRemoteConnection;

import java.io.IOException;

/**
 * One client connection and the remote connection it is using.
 */
public final class Connection {

    public enum Type {
        HTTP_1, HTTP_2, HTTPS, CONNECT, WEBSOCKET, SOCKS
    }

    private final ProxyContext context;
    private final Connection parent;
    private final ClientConnection client;
    private RemoteConnection remote;
    private volatile Type type;
    private volatile String protocolVersion;
    private volatile long lastActive = System.currentTimeMillis();
    private volatile boolean closed;
    private volatile boolean shuttingDown;

    public Connection(ProxyContext context, Connection parent, ClientConnection client, RemoteConnection remote) {
        this.context = context;
        this.parent = parent;
        this.client = client;
        this.remote = remote;
    }

    /**
     * Returns the open remote connection when it goes to the event's host and port, else a new
     * one: a tunnel for CONNECT and for requests inside a tunnel, a plain one otherwise.
     */
    public RemoteConnection getRemoteConnection(ProxyEvent event) {
        if (remote != null && remote.matches(event)) {
            if (remote.isConnected()) {
                return remote;
            }
            if (remote instanceof ConnectRemoteConnection) {
                return remote = new SslRemoteConnection(context);
            }
        }
        try {
            closeRemote();
        } catch (IOException e) {
            // the old connection is finished with
        }
        return remote = "CONNECT".equals(event.getMethod()) ? new SslRemoteConnection(context) : new RemoteConnection(context);
    }

    public void closeRemote() throws IOException {
        if (remote != null) {
            remote.close();
        }
    }

    public void close() {
        closed = true;
        try {
            closeRemote();
        } catch (IOException e) {
            // closing anyway
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Asks the connection to finish once its current work allows.
     */
    public void shutdown() {
        shuttingDown = true;
    }

    /**
     * Whether this connection, or with includeParent the connection it serves, is shutting down.
     */
    public boolean isShuttingDown(boolean includeParent) {
        return shuttingDown || (includeParent && parent != null && parent.isShuttingDown(true));
    }

    public void markActive() {
        lastActive = System.currentTimeMillis();
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }
}
