package com.xk72.net;

/**
 * A place a request goes to: protocol, host and port.
 */
public final class Location {

    private final String protocol;
    private final String host;
    private final int port;

    /**
     * Values are kept as given, without checks. A null host never matches a LocationPattern.
     */
    public Location(String protocol, String host, int port) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
