/*
 * Checks the TCP and UDP forwarding servers end to end. The TCP test builds an HTTP proxy plus two
 * forwards with Main.createServers and relies on the list order, with the HTTP proxy first and the
 * forwards after it in argument order. One forward reaches a live TestOrigin and the other reaches
 * a port where nothing listens. The UDP test places a DatagramForwardingProxyServer in front of an
 * echo socket and checks that two clients each get back their own datagram.
 */
package com.xk72.proxy.forwarding;

import com.xk72.proxy.Main;
import com.xk72.proxy.TestOrigin;
import com.xk72.proxy.server.ProxyServer;
import org.junit.jupiter.api.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ForwardingTest {

    @Test
    void tcpForwardRelaysAndClosesWhenTargetRefuses() throws Exception {
        int closed;
        // Binding and then releasing an ephemeral port yields a port number where nothing listens,
        // so connecting to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        try (TestOrigin origin = new TestOrigin()) {
            List<ProxyServer> servers = Main.createServers(new String[]{"--port", "0",
                    "--forward", "0:127.0.0.1:" + origin.getPort(), "--forward", "0:127.0.0.1:" + closed});
            try {
                for (ProxyServer server : servers) {
                    server.start();
                }
                String reply = TestOrigin.exchange(servers.get(1).getPort(), "GET /a HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
                assertTrue(reply.startsWith("HTTP/1.1 200") && reply.endsWith("GET /a host=x body="), reply);
                // An empty reply means the forward closed the client without writing anything once
                // its target refused the connection.
                assertEquals("", TestOrigin.exchange(servers.get(2).getPort(), "GET / HTTP/1.1\r\n\r\n"));
            } finally {
                for (ProxyServer server : servers) {
                    server.stop();
                }
            }
        }
    }

    @Test
    void udpForwardEchoesToEachClient() throws Exception {
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket a = new DatagramSocket(); DatagramSocket b = new DatagramSocket()) {
            Thread echoer = new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[100], 100);
                    while (true) {
                        echo.receive(p);
                        echo.send(p);
                        // receive shrinks the packet length to the size of the datagram it got, so
                        // the length is reset to 100 before the next receive to avoid truncating
                        // longer datagrams.
                        p.setLength(100);
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            echoer.setDaemon(true);
            echoer.start();
            DatagramForwardingProxyServer udp = new DatagramForwardingProxyServer(0, "127.0.0.1", echo.getLocalPort());
            udp.start();
            try {
                // Both clients send before either one receives, so each reply can only reach its
                // own sender if the forwarder tracks which upstream traffic belongs to which
                // client.
                send(a, udp.getPort(), "from a");
                send(b, udp.getPort(), "from b");
                assertEquals("from b", receive(b));
                assertEquals("from a", receive(a));
            } finally {
                udp.stop();
            }
        }
    }

    private static void send(DatagramSocket socket, int port, String text) throws Exception {
        // text.length() is used as the byte count, which matches only because the test strings are
        // ASCII.
        socket.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getLoopbackAddress(), port));
    }

    private static String receive(DatagramSocket socket) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[100], 100);
        socket.setSoTimeout(3000);
        socket.receive(p);
        return new String(p.getData(), 0, p.getLength());
    }
}
