/*
 * Sends one datagram to a fixed target when run, throttled by the server's upstream or downstream
 * bandwidth limiter when throttling is on. The payload is copied into an array at construction, so
 * the caller's buffer is no longer read after that. run logs any send failure as a warning instead
 * of throwing it.
 */
package com.xk72.proxy.forwarding;

import com.xk72.throttle.BandwidthLimiter;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.logging.Level;

public final class DatagramSender implements Runnable {

    private final DatagramChannel channel;
    private final SocketAddress target;
    private DatagramForwardingProxyServer server;
    private final byte[] payload;
    private final boolean upstream;

    public DatagramSender(DatagramForwardingProxyServer server, DatagramChannel channel, SocketAddress target, ByteBuffer payload, boolean upstream) {
        this.server = server;
        this.channel = channel;
        this.target = target;
        // The copy is sized by the buffer's limit and filled by a relative get from its current
        // position, which advances that position.
        this.payload = new byte[payload.limit()];
        payload.get(this.payload);
        this.upstream = upstream;
    }

    private void send() throws IOException {
        // Refreshes the throttle settings, then charges the payload length to the limiter for this
        // direction before the datagram goes out, recording usage with the time taken after
        // acquire returns.
        if (server.throttlingEnabled) {
            server.throttleController.refresh();
            BandwidthLimiter limiter = upstream ? server.upstreamLimiter : server.downstreamLimiter;
            limiter.acquire(payload.length);
            limiter.recordUsage(payload.length, System.currentTimeMillis());
        }
        channel.send(ByteBuffer.wrap(payload), target);
    }

    @Override
    public void run() {
        try {
            send();
        } catch (IOException ioex) {
            DatagramForwardingProxyServer.logger.log(Level.WARNING, ioex.toString(), ioex);
        }
    }
}
