package com.xk72.proxy.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves host names and addresses for the proxy.
 */
public final class HostResolver {

    private HostResolver() {
    }

    public static InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    /**
     * No lookup is made; the array must be 4 or 16 bytes long.
     */
    public static InetAddress getByAddress(byte[] address) throws UnknownHostException {
        return InetAddress.getByAddress(address);
    }

    /**
     * All the addresses of a host, to be tried in turn.
     */
    public static InetAddress[] resolve(String host) throws UnknownHostException {
        // Every address of the host, such as IPv4 and IPv6 ones, where getByName gives only the
        // first.
        return InetAddress.getAllByName(host);
    }
}
