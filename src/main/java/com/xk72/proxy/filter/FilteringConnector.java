/*
 * Decides for each destination whether a remote connector routes through a proxy, by matching
 * protocol, host and port against the location patterns given to setFilters. With no list set,
 * every destination is proxied. Otherwise the host name is tried first, then the numeric address
 * when one is given, and either match is enough.
 */
package com.xk72.proxy.filter;

import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.net.LocationPattern;
import com.xk72.proxy.ProxyAddress;
import com.xk72.proxy.RemoteSocket;
import com.xk72.proxy.server.RemoteConnector;

import java.net.InetAddress;
import java.util.List;

public abstract class FilteringConnector extends RemoteConnector {

    private List<? extends LocationPattern> filters;

    @Override
    protected final boolean isProxied(String protocol, InetAddress host, String hostName, int port) {
        if (this.filters == null) return true;
        if (matches(protocol, hostName, port)) return true;
        if (host != null) {
            if (matches(protocol, host.getHostAddress(), port)) return true;
        }
        return false;
    }

    @Override
    protected final RemoteSocket connectViaProxy(String protocol, String host, int port, ProxyAddress connection) {
        // Passing a null address means only the host name decides the proxied flag handed to
        // openSocket.
        return openSocket(connection.getInetAddress(), connection.getHost(), connection.getPort(), isProxied(protocol, null, host, port));
    }

    public final void setFilters(List<? extends LocationPattern> filters) {
        this.filters = filters;
    }

    private boolean matches(String protocol, String host, int port) {
        return LocationMatcher.matches(new Location(protocol, host, port), filters);
    }

}
