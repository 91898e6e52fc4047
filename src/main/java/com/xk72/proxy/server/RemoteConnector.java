package com.xk72.proxy.server;

import com.xk72.proxy.ProxyAddress;
import com.xk72.proxy.RemoteSocket;
import com.xk72.proxy.net.HostResolver;
import lombok.SneakyThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens remote sockets, directly or through an external proxy.
 */
public class RemoteConnector {

    /**
     * In milliseconds: 30 seconds.
     */
    private static final int CONNECT_TIMEOUT = 30000;

    protected ProxyAddress proxy;

    public void setProxy(ProxyAddress proxy) {
        this.proxy = proxy;
    }

    /**
     * Whether requests to the host go to the external HTTP proxy, in its form. Decided by protocol
     * and host name alone, as the callers know no more, and connect decides alike.
     */
    public boolean usesProxy(String host, String protocol) {
        // With no proxy set, every request is direct.
        return proxy != null && isProxied(protocol, null, host, -1);
    }

    public Socket connect(String protocol, InetAddress address, String host, int port) throws IOException {
        // Proxied connections go to the proxy's address; the origin's address and port are not
        // used here.
        return usesProxy(host, protocol) ? connectViaProxy(protocol, host, port, proxy) : openSocket(address, host, port, false);
    }

    /**
     * The Proxy-Authorization value for the external HTTP proxy, or null.
     */
    public String getProxyAuthorization() {
        return null;
    }

    /**
     * Whether a destination goes through the external proxy; all do unless a subclass filters.
     */
    protected boolean isProxied(String protocol, InetAddress address, String hostName, int port) {
        return true;
    }

    protected RemoteSocket connectViaProxy(String protocol, String host, int port, ProxyAddress proxy) throws IOException {
        return openSocket(proxy.getInetAddress(), proxy.getHost(), proxy.getPort(), true);
    }

    /**
     * SneakyThrows lets the IOException escape although it is not declared.
     */
    @SneakyThrows
    protected RemoteSocket openSocket(InetAddress address, String host, int port, boolean proxied) {
        RemoteSocket socket = new RemoteSocket(proxied);
        try {
            // A null address is resolved from the host name here.
            socket.connect(new InetSocketAddress(address != null ? address : HostResolver.getByName(host), port), CONNECT_TIMEOUT);
        } catch (IOException e) {
            // The unconnected socket is closed before the error is rethrown.
            socket.close();
            throw e;
        }
        return socket;
    }
}
