/*
 * Binds a local UDP port and forwards each client's datagrams to one target, keeping one channel
 * per client address in clients, connected to the target. Every channel gets its own reader
 * thread. Datagrams read on the bound channel are queued as a DatagramSender on the upstream
 * executor with that client's target channel. Replies read on a client's channel are queued on the
 * downstream executor to go out from the bound channel to that client. start must run before
 * getPort or stop, which both use the channel it opens.
 */
package com.xk72.proxy.forwarding;

import com.xk72.throttle.BandwidthLimiter;
import com.xk72.throttle.ThrottleConfig;
import lombok.SneakyThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Forwards UDP datagrams from a local port to one target, and the replies back. Each client gets
 * its own channel to the target, so replies find their way back.
 */
public class DatagramForwardingProxyServer {

    static final Logger logger = Logger.getLogger("com.xk72.proxy.forwarding.DatagramForwardingProxyServer");

    boolean throttlingEnabled;
    ThrottleController throttleController;
    BandwidthLimiter upstreamLimiter = new BandwidthLimiter();
    BandwidthLimiter downstreamLimiter = new BandwidthLimiter();

    private final int localPort;
    private final InetSocketAddress target;
    /**
     * Keyed by the client's source address; computeIfAbsent opens at most one target channel per
     * address. Channels in it are closed by stop.
     */
    private final Map<SocketAddress, DatagramChannel> clients = new ConcurrentHashMap<>();
    /**
     * One thread per direction, so datagrams in each direction are sent in the order their readers
     * queued them.
     */
    private final ExecutorService upstream = Executors.newSingleThreadExecutor();
    private final ExecutorService downstream = Executors.newSingleThreadExecutor();
    private DatagramChannel channel;

    public DatagramForwardingProxyServer(int localPort, String targetHost, int targetPort) {
        this.localPort = localPort;
        this.target = new InetSocketAddress(targetHost, targetPort);
    }

    /**
     * Limits each direction to the given bytes per second.
     */
    public void setThrottle(long upstreamBytesPerSecond, long downstreamBytesPerSecond) {
        ThrottleConfig config = new ThrottleConfig(upstreamBytesPerSecond, downstreamBytesPerSecond);
        // The limiters only change when the controller's refresh runs; this method records the
        // config and turns throttling on.
        throttleController = () -> {
            upstreamLimiter.setBandwidth(config.upstream());
            downstreamLimiter.setBandwidth(config.downstream());
        };
        throttlingEnabled = true;
    }

    public void start() throws IOException {
        // Binding to port 0 lets the system pick a free port, which getPort then reports.
        channel = DatagramChannel.open().bind(new InetSocketAddress(localPort));
        startReader(channel, null);
        logger.info("DatagramForwardingProxyServer listening on port " + getPort() + " to " + target);
    }

    public int getPort() {
        return channel.socket().getLocalPort();
    }

    public void stop() throws IOException {
        channel.close();
        for (DatagramChannel out : clients.values()) {
            out.close();
        }
        upstream.shutdownNow();
        downstream.shutdownNow();
    }

    @SneakyThrows
    private DatagramChannel open(SocketAddress client) {
        DatagramChannel out = DatagramChannel.open().connect(target);
        startReader(out, client);
        return out;
    }

    /**
     * Reads datagrams from clients (client null) or the target's replies to one client, and
     * queues each for sending on.
     */
    private void startReader(DatagramChannel from, SocketAddress client) {
        Thread reader = new Thread(() -> {
            // 65535 bytes holds any datagram, since a UDP length field cannot exceed that.
            ByteBuffer buffer = ByteBuffer.allocate(65535);
            while (from.isOpen()) {
                try {
                    // clear before each receive and flip after it, so the buffer's limit marks the
                    // end of the datagram just read.
                    SocketAddress source = from.receive(buffer.clear());
                    buffer.flip();
                    // A null client marks the reader of the bound channel; any other reader serves
                    // one client's target channel.
                    if (client == null) {
                        upstream.execute(new DatagramSender(this, clients.computeIfAbsent(source, this::open), target, buffer, true));
                    } else {
                        downstream.execute(new DatagramSender(this, channel, client, buffer, false));
                    }
                } catch (IOException e) {
                    // A failed receive is logged at FINE and the loop goes on while the channel is
                    // open; closing the channel in stop ends it.
                    logger.log(Level.FINE, e.toString(), e);
                }
            }
        }, "udp " + (client == null ? localPort : client));
        // Daemon threads, so the readers do not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    interface ThrottleController {
        void refresh();
    }
}
