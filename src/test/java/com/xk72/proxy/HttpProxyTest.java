package com.xk72.proxy;

import com.xk72.proxy.server.ProxyServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpProxyTest {

    private final TestOrigin origin = new TestOrigin();
    private List<ProxyServer> servers;

    HttpProxyTest() throws Exception {
    }

    private int start(String... args) throws Exception {
        servers = Main.createServers(args);
        servers.get(0).start();
        return servers.get(0).getPort();
    }

    @AfterEach
    void stop() throws Exception {
        for (ProxyServer server : servers) {
            server.stop();
        }
        origin.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + origin.getPort() + path;
    }

    @Test
    void forwardsRequestsWithBodiesOnOneKeptAliveConnection() throws Exception {
        int port = start("--port", "0");
        String reply = TestOrigin.exchange(port, "GET " + url("/a?q=1") + " HTTP/1.1\r\nHost: x\r\n\r\n"
                + "POST " + url("/p") + " HTTP/1.1\r\nHost: h\r\nContent-Length: 5\r\n\r\nhello"
                + "POST " + url("/c") + " HTTP/1.1\r\nHost: h\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n2\r\nde\r\n0\r\n\r\n"
                + "HEAD " + url("/h") + " HTTP/1.1\r\nHost: h\r\nConnection: close\r\n\r\n");
        assertTrue(reply.contains("GET /a?q=1 host=x body="), reply);
        assertTrue(reply.contains("POST /p host=h body=hello"), reply);
        assertTrue(reply.contains("POST /c host=h body=abcde"), reply);
        assertEquals(4, reply.split("HTTP/1.1 200").length - 1, reply);
        assertTrue(reply.endsWith("\r\n\r\n"), "HEAD answer has no body: " + reply);
    }

    @Test
    void answersUnreachableTargetsWith503() throws Exception {
        int port = start("--port", "0");
        String unknown = TestOrigin.exchange(port, "GET http://no-such-host.invalid/ HTTP/1.1\r\nHost: h\r\n\r\n");
        assertTrue(unknown.startsWith("HTTP/1.1 503") && unknown.contains("could not be resolved"), unknown);
        int closed;
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        String refused = TestOrigin.exchange(port, "GET http://127.0.0.1:" + closed + "/ HTTP/1.1\r\n\r\n");
        assertTrue(refused.startsWith("HTTP/1.1 503") && refused.contains("Failed to connect"), refused);
    }

    @Test
    void acceptsOriginFormOnlyWhenTransparent() throws Exception {
        String request = "GET /t HTTP/1.1\r\nHost: 127.0.0.1:" + origin.getPort() + "\r\n\r\n";
        String refused = TestOrigin.exchange(start("--port", "0"), request);
        assertTrue(refused.startsWith("HTTP/1.1 503") && refused.contains("Malformed request URL"), refused);
        servers.get(0).stop();
        String served = TestOrigin.exchange(start("--port", "0", "--transparent"), request);
        assertTrue(served.contains("GET /t host=127.0.0.1"), served);
    }

    @Test
    void deniesBlockedLocationAndServesTheNextRequest() throws Exception {
        int port = start("--port", "0", "--block", "*.blocked.test");
        String reply = TestOrigin.exchange(port, "POST http://www.blocked.test/ HTTP/1.1\r\nContent-Length: 4\r\n\r\nGET "
                + "GET " + url("/next") + " HTTP/1.1\r\nHost: h\r\nConnection: close\r\n\r\n");
        assertTrue(reply.startsWith("HTTP/1.1 403"), reply);
        assertTrue(reply.contains("GET /next host="), reply);
    }

    @Test
    void tunnelsConnectBothAsHttpAndAsOpaqueBytes() throws Exception {
        int port = start("--port", "0");
        String reply = TestOrigin.exchange(port, "CONNECT 127.0.0.1:" + origin.getPort() + " HTTP/1.1\r\n\r\n"
                + "GET /in1 HTTP/1.1\r\nHost: a\r\n\r\nGET /in2 HTTP/1.1\r\nHost: a\r\nConnection: close\r\n\r\n");
        assertTrue(reply.startsWith("HTTP/1.1 200 Connection established"), reply);
        assertTrue(reply.contains("GET /in1 host=a") && reply.contains("GET /in2 host=a"), reply);

        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    s.getOutputStream().write(s.getInputStream().readNBytes(4));
                } catch (Exception e) {
                    // the test fails on the reply
                }
            });
            server.start();
            String opaque = TestOrigin.exchange(port, "CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\n\r\n\u0016\u0003xy");
            assertTrue(opaque.endsWith("\r\n\r\n\u0016\u0003xy"), opaque);
        }
    }

    @Test
    void speaksTlsToTheOriginOfAnAbsoluteHttpsUrl(@TempDir Path dir) throws Exception {
        int port = start("--port", "0", "--ca-dir", dir.toString(), "--intercept-tls");
        try (ServerSocket tls = servers.get(0).getSslKeyStore().getCertificate("localhost").getContext()
                .getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = tls.accept()) {
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + line.length() + "\r\n\r\n" + line).getBytes(StandardCharsets.ISO_8859_1));
                } catch (Exception e) {
                    // the test fails on the reply
                }
            }).start();
            String reply = TestOrigin.exchange(port, "GET https://localhost:" + tls.getLocalPort() + "/abs HTTP/1.1\r\nHost: h\r\nConnection: close\r\n\r\n");
            assertTrue(reply.startsWith("HTTP/1.1 200") && reply.endsWith("\r\n\r\nGET /abs HTTP/1.1"), reply);
        }
    }
}
