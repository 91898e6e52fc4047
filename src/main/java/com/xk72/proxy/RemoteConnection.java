package com.xk72.proxy;

import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.net.HostResolver;
import lombok.SneakyThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The connection to the origin server, or to the external proxy that reaches it.
 */
public class RemoteConnection {

    protected final ProxyContext serverContext;

    private Socket socket;
    private HttpInputStream input;
    private HttpOutputStream output;
    private String host;
    private int port;
    private InetAddress address;
    private int remotePort;
    private boolean persistent;

    public RemoteConnection(ProxyContext serverContext) {
        this.serverContext = serverContext;
    }

    /**
     * Resolves the event's host unless an external proxy does, connects, and records the
     * timings on the event.
     */
    @SneakyThrows
    public void handleConnect(ProxyEvent event) {
        host = event.getHost();
        port = event.getPortOrDefault();
        serverContext.beforeConnect(event);
        // A remote port set before, e.g. a SOCKS target, is kept; only zero falls back to the
        // host's port.
        if (event.getRemotePort() == 0) {
            event.setRemotePort(port);
        }
        InetAddress address = event.getRemoteAddress();
        // Through an external proxy the address stays null, and the proxy resolves the host.
        if (address == null && !serverContext.usesExternalProxy(host, event.getProtocol())) {
            serverContext.dnsStarted(event);
            long dnsStart = System.currentTimeMillis();
            try {
                address = HostResolver.getByName(host);
            } finally {
                // The DNS time is recorded even when the lookup throws.
                event.setDnsDuration(System.currentTimeMillis() - dnsStart);
            }
            event.setRemoteAddress(address);
        }
        serverContext.connectStarted(event);
        long connectStart = System.currentTimeMillis();
        // Kept so that later events reusing this connection get the same endpoint through
        // prepareEvent.
        this.address = address;
        this.remotePort = event.getRemotePort();
        setSocket(serverContext.openConnection(event.getProtocol(), address, host, remotePort));
        event.setConnectDuration(System.currentTimeMillis() - connectStart);
        // A fresh connection is ready for its first request at once.
        persistent = true;
        serverContext.connected(event);
    }

    /**
     * Replaces the socket, e.g. with a TLS socket layered over it.
     */
    protected final void setSocket(Socket socket) throws IOException {
        this.socket = socket;
        // The streams are rebuilt around the new socket; streams taken from the old one must not
        // be used after this.
        this.input = new HttpInputStream(socket.getInputStream());
        this.output = new HttpOutputStream(socket.getOutputStream());
    }

    protected final Socket getSocket() {
        return socket;
    }

    /**
     * Whether this connection goes to the event's host, or its set remote address (a SOCKS
     * target), and port.
     */
    public boolean matches(ProxyEvent event) {
        // The host is compared ignoring case; either way the port must match too.
        return host != null && (host.equalsIgnoreCase(event.getHost()) || address != null && address.equals(event.getRemoteAddress()))
                && port == event.getPortOrDefault();
    }

    public boolean isOpen() {
        return socket != null && !socket.isClosed();
    }

    /**
     * Open and ready for another request: not left in an unknown state by the last one.
     */
    public boolean isConnected() {
        return isOpen() && persistent;
    }

    public void markPersistent() {
        persistent = true;
    }

    /**
     * Takes up the open connection for the next request; it is ready again once that exchange
     * marks it persistent.
     */
    public void reuse(ProxyEvent event) {
        // Cleared until the exchange ends cleanly, so a connection left partway through a response
        // is not taken up again.
        persistent = false;
        bindToEvent(event);
    }

    public void bindToEvent(ProxyEvent event) {
        prepareEvent(event);
        serverContext.connected(event);
    }

    /**
     * Records the remote endpoint on the event; the address stays unset where an external proxy
     * resolves the host.
     */
    public void prepareEvent(ProxyEvent event) {
        if (address != null) {
            event.setRemoteAddress(address);
        }
        event.setRemotePort(remotePort);
    }

    public HttpInputStream getInputStream() {
        return input;
    }

    public HttpOutputStream getOutputStream() {
        return output;
    }

    public void close() throws IOException {
        // Cleared first, so isConnected is false even when there is no socket to close.
        persistent = false;
        if (socket != null) {
            socket.close();
        }
    }
}
