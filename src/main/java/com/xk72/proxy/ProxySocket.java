package com.xk72.proxy;

import lombok.SneakyThrows;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A plain socket to an external proxy.
 */
public class ProxySocket extends Socket {

    /**
     * A failed connect is thrown unchecked, though the constructor declares no exception.
     */
    @SneakyThrows
    public ProxySocket(InetAddress address, int port) {
        connect(new InetSocketAddress(address, port));
    }
}
