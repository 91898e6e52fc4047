/*
 * Runs a proxy server in socket mode whose handlers forward raw TCP connections to a configured
 * target host and port. connect fills the event as a CONNECT with protocol "socket" and calls the
 * server's lifecycle callbacks in order: started, headers received, prepare, before connect, DNS,
 * connect started and connected. It then returns a socket to the first address that accepts. relay
 * pumps bytes both ways between the client and a target socket on two pumps. It waits until either
 * pump stops, then reports the failure or the completion through the same callbacks.
 */
package com.xk72.proxy.forwarding;

import com.xk72.proxy.ClientConnection;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ConnectionHandler;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.Pump;
import com.xk72.proxy.net.HostResolver;
import com.xk72.proxy.server.ProxyServer;
import com.xk72.proxy.ssl.ClientTunnelPump;
import com.xk72.proxy.ssl.RemoteTunnelPump;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;

public final class ForwardingConnector extends ProxyServer {

    String targetHost;
    int targetPort;

    public ForwardingConnector() {
        // Every instance is put into socket mode at construction.
        setSocketMode(true);
    }

    @Override
    protected ConnectionHandler createHandler() {
        return new ForwardingHandler(this, this);
    }

    private String getTargetHost() {
        return targetHost;
    }

    public void setTargetHost(String targetHost) {
        this.targetHost = targetHost;
    }

    private int getTargetPort() {
        return targetPort;
    }

    public void setTargetPort(int targetPort) {
        this.targetPort = targetPort;
    }

    @SneakyThrows
    public static Socket connect(ProxyEvent event,
                                 Connection connection,
                                 ClientConnection clientConnection,
                                 String targetHostname,
                                 InetAddress targetAddress,
                                 int targetPort) throws IOException {
        ProxyServer server = (ProxyServer) event.getSource();
        event.setStartTime(new Date());
        event.initWithClientConnection(connection, clientConnection);
        server.requestStarted(event);
        event.setMethod("CONNECT");
        event.setProtocol("socket");
        // A null hostname falls back to the address's host name, so at least one of the two must
        // be non-null.
        event.setHost(targetHostname == null ? targetAddress.getHostName() : targetHostname);
        event.setPort(targetPort);
        // A preset address makes the DNS step below be skipped, unless a callback clears it first.
        if (targetAddress != null) event.setRemoteAddress(targetAddress);
        server.requestHeadersReceived(event);
        server.prepareRequest(event);
        server.beforeConnect(event);
        // When no callback chose a remote port, the requested port is used; for example, target
        // port 8080 gives remote port 8080.
        if (event.getRemotePort() == 0) event.setRemotePort(event.getPort());
        InetAddress[] addresses;
        long start;
        if (event.getRemoteAddress() == null) {
            // no remote address was supplied in advance, need to resolve name
            server.dnsStarted(event);
            start = System.currentTimeMillis();
            try {
                addresses = HostResolver.resolve(event.getHost());
            } finally {
                // The DNS duration is recorded in finally, so it is kept even when resolution
                // throws.
                event.setDnsDuration(System.currentTimeMillis() - start);
            }
        } else {
            addresses = new InetAddress[]{event.getRemoteAddress()};
        }
        server.connectStarted(event);
        start = System.currentTimeMillis();
        IOException e = null;
        Socket socket = null;
        // try each resolved address until one connects; keep the first failure
        for (InetAddress address : addresses) {
            try {
                event.setRemoteAddress(address);
                socket = server.openConnection(event.getProtocol(), address, event.getHost(), event.getRemotePort());
                // Clearing e on success means earlier failures don't make the method throw. If the
                // first of two addresses fails and the second connects, the socket is returned.
                e = null;
                break;
            } catch (IOException e2) {
                if (e == null) e = e2;
            }
        }
        // When every address fails, the first failure is thrown. With an empty address array, e
        // stays null and the null socket is returned after connected fires.
        if (e != null) throw e;
        event.setConnectDuration(System.currentTimeMillis() - start);
        server.connected(event);
        return socket;
    }


    /**
     * Starts a client-to-target and a target-to-client pump, waits until either stops running,
     * then stops both.
     */
    @SneakyThrows
    public static void relay(ProxyEvent event,
                             ClientConnection clientConnection,
                             Socket targetSocket) {
        ProxyServer server = (ProxyServer) event.getSource();
        OutputStream clientOutputStream = clientConnection.getOutput();
        HttpInputStream is = clientConnection.getInput();
        OutputStream targetOutputStream = targetSocket.getOutputStream();
        InputStream targetInputStream = targetSocket.getInputStream();
        Pump c2s = new ClientTunnelPump(is, targetOutputStream, server, event);
        Pump s2c = new RemoteTunnelPump(targetInputStream, clientOutputStream, server, event);
        c2s.start();
        s2c.start();
        // Both monitors are held so that wait can be called on each. Each wait releases only its
        // own monitor, and the 100 ms timeout keeps the loop rechecking isRunning even without a
        // notify.
        synchronized (s2c) {
            synchronized (c2s) {
                while (s2c.isRunning() && c2s.isRunning()) {
                    try {
                        s2c.wait(100);
                    } catch (InterruptedException e) {
                        // No worries
                    }
                    try {
                        c2s.wait(100);
                    } catch (InterruptedException e) {
                        // No worries
                    }
                }
            }
        }
        s2c.stop();
        c2s.stop();
        if (s2c.getException() != null) {
            event.setException(s2c.getException());
            server.exchangeFailed(event);
            // A target-side failure is reported through exchangeFailed. It is rethrown only when
            // the response size is still 0; otherwise the exchange goes on to complete below.
            if (event.getResponseSize() == 0) throw s2c.getException();
        }
        // The receiving buffer is cleared before both the request-complete and the
        // response-complete callbacks.
        event.setReceivingBuffer(null);
        event.setReceivingBufferLength(0);
        server.requestComplete(event);
        // The flushes are ordered: target output before requestFlushed, and client output before
        // exchangeComplete.
        targetOutputStream.flush();
        server.requestFlushed(event);
        event.setEndTime(new Date());
        event.setReceivingBuffer(null);
        event.setReceivingBufferLength(0);
        server.responseComplete(event);
        clientOutputStream.flush();
        server.exchangeComplete(event);
    }
}
