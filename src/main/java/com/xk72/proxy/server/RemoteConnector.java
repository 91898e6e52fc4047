package com.xk72.proxy.server;

import com.xk72.proxy.ProxyAddress;
import com.xk72.proxy.RemoteSocket;
import com.xk72.proxy.net.HostResolver;
import lombok.SneakyThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Opens remote sockets, directly or through an external proxy.
 */
public class RemoteConnector {

    private static final int CONNECT_TIMEOUT = 30000;

    private ProxyAddress proxy;

    public void setProxy(ProxyAddress proxy) {
        this.proxy = proxy;
    }

    public boolean usesProxy(String host, String protocol) {
        return proxy != null && isProxied(protocol, null, host, -1);
    }

    public RemoteSocket connect(String protocol, InetAddress address, String host, int port) throws IOException {
        if (proxy != null && isProxied(protocol, address, host, port)) {
            return connectViaProxy(protocol, host, port, proxy);
        }
        return openSocket(address, host, port, false);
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

    @SneakyThrows
    protected RemoteSocket openSocket(InetAddress address, String host, int port, boolean proxied) {
        RemoteSocket socket = new RemoteSocket(proxied);
        try {
            socket.connect(new InetSocketAddress(address != null ? address : HostResolver.getByName(host), port), CONNECT_TIMEOUT);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }
}
