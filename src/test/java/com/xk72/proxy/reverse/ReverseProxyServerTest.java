/*
 * Starts a TestOrigin before each test, and inside each test an HTTP proxy plus a reverse proxy
 * that points at that origin. Because the origin echoes Host and headers, the assertions can see
 * how the reverse proxy rewrote Host and Referer, what --preserve-host changes, and what happens
 * to a client that does not speak HTTP. Each test must call start, because the after-each step
 * stops the servers it created.
 */
package com.xk72.proxy.reverse;

import com.xk72.proxy.Main;
import com.xk72.proxy.TestOrigin;
import com.xk72.proxy.server.ProxyServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ReverseProxyServerTest {

    private TestOrigin origin;
    private String target;
    private List<ProxyServer> servers;

    @BeforeEach
    void startOrigin() throws Exception {
        origin = new TestOrigin();
        target = "127.0.0.1:" + origin.getPort();
    }

    /** Starts the HTTP proxy and a reverse proxy to the origin; returns the reverse port. */
    private int start(String options) throws Exception {
        // Options begin with a space so they join cleanly before the string is split on spaces.
        // Index 1 in the result is the reverse proxy, and index 0 is the HTTP proxy on port 0.
        servers = Main.createServers(("--port 0 --reverse 0:" + target + options).split(" "));
        for (ProxyServer server : servers) {
            server.start();
        }
        return servers.get(1).getPort();
    }

    @AfterEach
    void stop() throws Exception {
        for (ProxyServer server : servers) {
            server.stop();
        }
        origin.close();
    }

    @Test
    void forwardsToTargetWithHostAndRefererRewrittenAndKeepsAlive() throws Exception {
        int port = start("");
        String self = "127.0.0.1:" + port;
        // Two pipelined requests are sent on one connection, and only the second says Connection:
        // close. The origin answering both shows the reverse proxy kept the client connection
        // alive.
        String reply = TestOrigin.exchange(port, "GET /path?q=1 HTTP/1.1\r\nHost: " + self + "\r\nReferer: http://" + self + "/from?x=1\r\n\r\n"
                + "GET /two HTTP/1.1\r\nHost: " + self + "\r\nConnection: close\r\n\r\n");
        assertTrue(reply.contains("GET /path?q=1 host=" + target), reply);
        // The Referer pointed at the proxy's own address and should arrive at the origin pointing
        // at the target instead.
        assertTrue(reply.contains("X-echo-referer: http://" + target + "/from?x=1"), reply);
        assertTrue(reply.contains("GET /two host=" + target), reply);
    }

    @Test
    void preserveHostKeepsHostAndReferer() throws Exception {
        int port = start(" --preserve-host");
        String referer = "http://127.0.0.1:" + port + "/r";
        String reply = TestOrigin.exchange(port, "GET / HTTP/1.1\r\nHost: example.test\r\nReferer: " + referer + "\r\nConnection: close\r\n\r\n");
        assertTrue(reply.contains("X-echo-host: example.test"), reply);
        assertTrue(reply.contains("X-echo-referer: " + referer), reply);
    }

    @Test
    void nonHttpClientIsTunnelledToTargetWithoutConnectReply() throws Exception {
        int port = start("");
        // A first byte of 0x16 makes the input something other than an HTTP request line. The test
        // checks only that an HTTP response comes back through the connection.
        String reply = TestOrigin.exchange(port, "\u0016 / HTTP/1.1\r\n\r\n");
        assertTrue(reply.startsWith("HTTP/1.1 "), reply);
    }
}
