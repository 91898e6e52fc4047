/*
 * Holds an external proxy's host and port. getInetAddress asks HostResolver for the host on every
 * call, and Lombok's SneakyThrows rethrows any checked exception from that lookup without
 * declaring it.
 */
package com.xk72.proxy;

import com.xk72.proxy.net.HostResolver;
import lombok.SneakyThrows;

import java.net.InetAddress;

/**
 * The address of an external proxy.
 */
public final class ProxyAddress {

    private final String host;
    private final int port;

    public ProxyAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @SneakyThrows
    public InetAddress getInetAddress() {
        return HostResolver.getByName(host);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
