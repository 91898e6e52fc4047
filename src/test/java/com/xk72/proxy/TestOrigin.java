/*
 * Runs an in-process HTTP server on a free loopback port so tests can see exactly what a proxy
 * forwarded. The server echoes the method, request URI, Host header and body in the response body,
 * and mirrors every request header back as an X-Echo-* response header. A test creates it, points
 * a proxy at getPort(), and closes it when done. The static exchange helper writes raw bytes to
 * any loopback port and collects the reply, so proxies can be driven without an HTTP client.
 */
package com.xk72.proxy;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A loopback HTTP origin for tests. Each answer is "METHOD /path?query host=HOST body=BODY";
 * the request's headers come back as X-Echo-* headers.
 */
public final class TestOrigin implements AutoCloseable {

    private final HttpServer server;

    public TestOrigin() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 selects the default queue
        // length.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            // Repeated values are joined with commas. Headers normalises names to a capital first
            // letter followed by lower case, so Referer comes back as "X-echo-referer", which is
            // the spelling the tests search for.
            exchange.getRequestHeaders().forEach((name, values) -> exchange.getResponseHeaders().add("X-Echo-" + name, String.join(",", values)));
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " host=" + exchange.getRequestHeaders().getFirst("Host")
                    + " body=" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, which is the form a HEAD
            // response needs.
            exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!"HEAD".equals(exchange.getRequestMethod())) {
                    out.write(answer);
                }
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Sends raw bytes to a port on loopback and reads the reply until the other side closes or
     * the read times out.
     */
    public static String exchange(int port, String request) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // A peer that keeps the connection open ends the read loop only by timing out after
            // three seconds, so each such call costs that delay.
            socket.setSoTimeout(3000);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().flush();
            StringBuilder reply = new StringBuilder();
            byte[] buffer = new byte[8192];
            try {
                int read;
                while ((read = socket.getInputStream().read(buffer)) != -1) {
                    reply.append(new String(buffer, 0, read, StandardCharsets.ISO_8859_1));
                }
            } catch (java.net.SocketTimeoutException e) {
                // the connection was kept open
            }
            return reply.toString();
        }
    }
}
