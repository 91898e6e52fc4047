/*
 * Drives the SOCKS server started next to an HTTP proxy with hand-written SOCKS 4, 4a and 5 byte
 * requests, then sends an HTTP request through the resulting tunnel to TestOrigin. The
 * --socks-http options decide whether traffic to a port is handled as HTTP or relayed raw. The
 * tests tell the two apart by whether the hop-by-hop Proxy-Connection header reaches the origin
 * and is echoed back. Every started server is recorded so the after-each step can stop it.
 */
package com.xk72.proxy.socks;

import com.xk72.proxy.Main;
import com.xk72.proxy.TestOrigin;
import com.xk72.proxy.server.ProxyServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SocksProxyServerTest {

    private final List<ProxyServer> servers = new ArrayList<>();
    private TestOrigin origin;

    @BeforeEach
    void startOrigin() throws Exception {
        origin = new TestOrigin();
    }

    @AfterEach
    void stop() throws Exception {
        for (ProxyServer server : servers) {
            server.stop();
        }
        origin.close();
    }

    /** Starts an HTTP proxy and a SOCKS server with the options; returns the SOCKS port. */
    private int start(String... options) throws Exception {
        List<String> args = new ArrayList<>(List.of("--port", "0", "--socks", "0"));
        args.addAll(List.of(options));
        for (ProxyServer server : Main.createServers(args.toArray(new String[0]))) {
            servers.add(server);
            server.start();
        }
        // The SOCKS server is the last server created, after the HTTP proxy.
        return servers.get(servers.size() - 1).getPort();
    }

    /** Opens a SOCKS connection, sends the request and checks the status byte of the reply. */
    private static Socket socks(int port, String request, int replyLength, int statusAt, int status) throws Exception {
        // replyLength must match the protocol's fixed reply size. readFully blocks until that many
        // bytes arrive or the three-second timeout fires.
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        socket.setSoTimeout(3000);
        socket.getOutputStream().write(request.getBytes(ISO_8859_1));
        byte[] reply = new byte[replyLength];
        new DataInputStream(socket.getInputStream()).readFully(reply);
        assertEquals(status, reply[statusAt]);
        return socket;
    }

    private static String port(int port) {
        // Encodes the port as two big-endian chars that become single bytes under ISO-8859-1. For
        // example, 8080 becomes 0x1F then 0x90.
        return "" + (char) (port >> 8) + (char) (port & 255);
    }

    /** A request through the tunnel; its Proxy-Connection reaches the origin only when relayed raw. */
    private String get(Socket socket) throws Exception {
        socket.getOutputStream().write(("GET /p?q=1 HTTP/1.1\r\nHost: 127.0.0.1:" + origin.getPort()
                + "\r\nProxy-Connection: keep-alive\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
        // Reading to end of stream depends on the Connection: close sent in the request.
        String reply = new String(socket.getInputStream().readAllBytes(), ISO_8859_1);
        assertTrue(reply.contains("GET /p?q=1 host="), reply);
        return reply;
    }

    @Test
    void socks5ToListedPortIsServedAsHttp() throws Exception {
        int socks = start("--socks-http", "--socks-http-ports", "1," + origin.getPort());
        // "\5\1\0" is a SOCKS5 greeting offering only no-authentication, and "\5\1\0\1" begins a
        // CONNECT to the IPv4 address 127.0.0.1. The reply is 2 method-selection bytes plus a
        // 10-byte connect reply, so the status byte sits at index 3.
        try (Socket socket = socks(socks, "\5\1\0\5\1\0\1\177\0\0\1" + port(origin.getPort()), 12, 3, 0)) {
            // The missing header shows the connection was handled as HTTP rather than relayed raw.
            assertFalse(get(socket).contains("X-echo-proxy-connection"));
        }
    }

    @Test
    void portRangeChoosesHttpOrRawRelay() throws Exception {
        int p = origin.getPort();
        // The first range ends at the origin's port and so covers it, while the second starts one
        // port above it and misses it.
        for (String range : new String[] {(p - 1) + "-" + p, (p + 1) + "-" + (p + 2)}) {
            try (Socket socket = socks(start("--socks-http", "--socks-http-port-ranges", range), "\4\1" + port(p) + "\177\0\0\1\0", 8, 1, 90)) {
                assertEquals(range.endsWith("-" + p), !get(socket).contains("X-echo-proxy-connection"));
            }
        }
    }

    @Test
    void socks4aConnectsToTheName() throws Exception {
        try (Socket socket = socks(start(), "\4\1" + port(origin.getPort()) + "\0\0\0\1user\0localhost\0", 8, 1, 90)) {
            get(socket);
        }
    }

    @Test
    void refusedTargetGetsFailureReplyAndUnknownVersionIsClosed() throws Exception {
        int socks = start();
        int refused;
        try (ServerSocket closed = new ServerSocket(0)) {
            refused = closed.getLocalPort();
        }
        // Status 5 in the SOCKS5 reply and 91 in the SOCKS4 reply are the refusal codes each
        // protocol defines.
        socks(socks, "\5\1\0\5\1\0\1\177\0\0\1" + port(refused), 12, 3, 5).close();
        socks(socks, "\4\1" + port(refused) + "\177\0\0\1\0", 8, 1, 91).close();
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), socks)) {
            socket.setSoTimeout(3000);
            // A first byte of 3 is neither SOCKS version 4 nor 5, and the server is expected to
            // close without replying, which shows up as -1.
            socket.getOutputStream().write(3);
            assertEquals(-1, socket.getInputStream().read());
        }
    }
}
