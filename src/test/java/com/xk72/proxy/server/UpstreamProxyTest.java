package com.xk72.proxy.server;

import com.xk72.net.LocationPattern;
import com.xk72.proxy.Main;
import com.xk72.proxy.ProxyAddress;
import com.xk72.proxy.TestOrigin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import org.junit.jupiter.api.function.ThrowingConsumer;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

class UpstreamProxyTest {

    private static final String AUTH = "Proxy-Authorization: Basic dXNlcjpwYXNz";
    private static final String OK = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok";
    private static final String DENY = "HTTP/1.1 407 Denied\r\nContent-Length: 4\r\nConnection: close\r\n\r\ndeny";
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final List<AutoCloseable> open = new ArrayList<>();
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @AfterEach
    void stop() throws Exception {
        for (AutoCloseable c : open) c.close();
    }

    private int proxy(int upstream, String auth) throws Exception {
        ProxyServer server = Main.createServers(new String[]{"--port", "0", "--upstream-http", "127.0.0.1:" + upstream, "--upstream-http-auth", auth}).get(0);
        server.start();
        open.add(server::stop);
        return server.getPort();
    }

    private int fake(ThrowingConsumer<Socket> talk) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, LOOPBACK);
        open.add(server);
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(3000);
                    talk.accept(s);
                } catch (Throwable e) { // next connection
                }
            }
        }).start();
        return server.getLocalPort();
    }

    /** An upstream HTTP proxy: answers each request header with reply(header), until "close". */
    private int upstream(Function<String, String> reply) throws IOException {
        return fake(s -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
            for (String answer = ""; !answer.contains("close"); ) {
                StringBuilder header = new StringBuilder();
                for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                    header.append(line).append('\n');
                }
                seen.add(header.toString());
                answer = reply.apply(header.toString());
                s.getOutputStream().write(answer.getBytes(ISO_8859_1));
            }
        });
    }

    /** A SOCKS 5 proxy that takes user:pass, answers CONNECT (IPv4) with code, then says "hi". */
    private int socks(int code) throws IOException {
        return fake(s -> {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            in.readNBytes(4);
            out.write(new byte[]{5, 2});
            out.write(new byte[]{1, (byte) (new String(in.readNBytes(11), ISO_8859_1).equals("\1\4user\4pass") ? 0 : 1)});
            in.readNBytes(10);
            out.write(new byte[]{5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0, 'h', 'i'});
            seen.add(code + " then " + in.read());
        });
    }

    @Test
    void plainRequestsGoInAbsoluteFormWithCredentials() throws Exception {
        int port = proxy(upstream(h -> h.startsWith("GET http://origin.test/x ") && h.contains(AUTH) ? OK : DENY), "user:pass");
        assertTrue(TestOrigin.exchange(port, "GET http://origin.test/x HTTP/1.1\r\nHost: origin.test\r\n\r\n").endsWith("\r\n\r\nok"));
    }

    @Test
    void connectAnswers407OnceThenTunnelsOrPassesTheRefusalOn() throws Exception {
        int upstream = upstream(h -> !h.startsWith("CONNECT") ? OK : h.contains(AUTH) ? "HTTP/1.1 200 Connection established\r\n\r\n" : DENY);
        String request = "CONNECT origin.test:80 HTTP/1.1\r\nHost: origin.test:80\r\n\r\n";
        String reply = TestOrigin.exchange(proxy(upstream, "user:pass"), request + "GET /t HTTP/1.1\r\nHost: origin.test\r\nConnection: close\r\n\r\n");
        assertTrue(reply.startsWith("HTTP/1.1 200 Connection established") && reply.endsWith("ok"), reply);
        assertTrue(!seen.get(0).contains(AUTH) && seen.get(1).contains(AUTH) && seen.get(2).startsWith("GET /t "), seen.toString());
        reply = TestOrigin.exchange(proxy(upstream, "user:wrong"), request); // read until timeout: the client is kept
        assertTrue(reply.startsWith("HTTP/1.1 407") && reply.endsWith("\r\n\r\ndeny") && reply.lastIndexOf("HTTP/") == 0, reply);
    }

    @Test
    void webSocketUpgradeGoesThroughAConnectTunnelInOriginForm() throws Exception {
        int upstream = upstream(h -> h.startsWith("CONNECT origin.test:80 ") ? "HTTP/1.1 200 Connection established\r\n\r\n"
                : "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n\u0081\u0005close");
        String reply = TestOrigin.exchange(proxy(upstream, "user:pass"), "GET http://origin.test/chat HTTP/1.1\r\nHost: origin.test\r\n"
                + "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n");
        assertTrue(reply.startsWith("HTTP/1.1 101") && reply.endsWith("\r\n\r\n\u0081\u0005close"), reply);
        assertTrue(seen.get(1).startsWith("GET /chat "), seen.toString());
    }

    @Test
    void filtersMatchHostNamesAndAddressOnlyMatchesConnectDirectly() throws Exception {
        HttpProxyConnector connector = new HttpProxyConnector();
        connector.setProxy(new ProxyAddress("127.0.0.1", fake(s -> { })));
        connector.setFilters(List.of(new LocationPattern("*.example.com"), new LocationPattern("127.0.0.1")));
        assertTrue(connector.usesProxy("www.example.com", "http"));
        assertFalse(connector.usesProxy("example.org", "http"));
        int origin = fake(s -> { });
        try (Socket direct = connector.connect("http", LOOPBACK, "localhost", origin);
             Socket proxied = connector.connect("http", LOOPBACK, "127.0.0.1", origin)) {
            assertEquals(origin, direct.getPort());
            assertNotEquals(origin, proxied.getPort());
        }
    }

    @Test
    void socksHandshakeWithCredentialsAndFailureReply() throws Exception {
        SocksProxyConnector connector = new SocksProxyConnector();
        connector.setCredentials("user", "pass");
        connector.setProxy(new ProxyAddress("127.0.0.1", socks(0)));
        assertFalse(connector.usesProxy("origin.test", "http"));
        try (Socket socket = connector.connect("http", LOOPBACK, "origin.test", 80)) {
            assertEquals("hi", new String(socket.getInputStream().readNBytes(2), ISO_8859_1));
        }
        connector.setProxy(new ProxyAddress("127.0.0.1", socks(5)));
        assertTrue(assertThrows(IOException.class, () -> connector.connect("http", LOOPBACK, "origin.test", 80)).getMessage().contains("refused"));
        for (long end = System.currentTimeMillis() + 2000; !seen.contains("5 then -1") && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(seen.contains("5 then -1"), "a refused connection is closed: " + seen);
    }
}
