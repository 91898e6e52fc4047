package com.xk72.proxy.forwarding;

import com.xk72.throttle.BandwidthLimiter;

import java.util.logging.Logger;

/**
 * Forwards UDP datagrams from a local port to one target, and the replies back.
 */
public class DatagramForwardingProxyServer {

    static final Logger logger = Logger.getLogger("com.xk72.proxy.forwarding.DatagramForwardingProxyServer");

    boolean throttlingEnabled;
    ThrottleController throttleController;
    BandwidthLimiter upstreamLimiter;
    BandwidthLimiter downstreamLimiter;

    public DatagramForwardingProxyServer(int localPort, String targetHost, int targetPort) {
    }

    /**
     * Limits each direction to the given bytes per second.
     */
    public void setThrottle(long upstreamBytesPerSecond, long downstreamBytesPerSecond) {
    }

    public void start() throws java.io.IOException {
    }

    interface ThrottleController {
        void refresh();
    }
}
