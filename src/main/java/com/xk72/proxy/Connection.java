package com.xk72.proxy;

import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.http.HttpProxyHandler;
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
    /**
     * These fields are volatile, so a flag set on one thread is seen by the thread serving the
     * connection.
     */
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
     * one: a tunnel for CONNECT, for requests inside a tunnel, for WebSocket upgrades and for https
     * requests sent without CONNECT (which speak TLS to the origin), a plain one otherwise.
     */
    public RemoteConnection getRemoteConnection(ProxyEvent event) {
        boolean connect = "CONNECT".equals(event.getMethod());
        // a CONNECT is given a tunnel only, never a connection that already speaks to the origin
        if (remote != null && remote.matches(event) && (!connect || remote instanceof SslRemoteConnection && !((SslRemoteConnection) remote).isOriginTls())) {
            if (remote.isConnected()) {
                return remote;
            }
            // A matching TLS-capable remote that has dropped is replaced by a fresh one with the
            // same origin-TLS setting.
            if (remote instanceof SslRemoteConnection) {
                return remote = new SslRemoteConnection(context, ((SslRemoteConnection) remote).isOriginTls());
            }
        }
        try {
            // Otherwise the old remote is closed before a new one is assigned, so at most one
            // remote is held. A failure to close is ignored.
            closeRemote();
        } catch (IOException e) {
            // the old connection is finished with
        }
        // https without CONNECT means the client sent an absolute https URL. The new connection
        // then does TLS to the origin itself.
        boolean https = !connect && "https".equalsIgnoreCase(event.getProtocol());
        return remote = connect || https || HttpProxyHandler.isWebSocketUpgrade(event.getRequestHeader())
                ? new SslRemoteConnection(context, https) : new RemoteConnection(context);
    }

    public void closeRemote() throws IOException {
        if (remote != null) {
            remote.close();
        }
    }

    public void close() {
        // closed is set first, so isClosed is true even if closing the remote fails. The client
        // socket is not closed here.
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
        // Walks up the chain of parents, so with includeParent a shutdown anywhere above reaches
        // this connection.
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
