/*
 * Checks TLS interception end to end. A raw socket sends CONNECT to the proxy, then runs TLS over
 * the same socket while trusting only the proxy's root. The proxy in turn talks HTTPS to an origin
 * whose certificate comes from a separate SslKeyStore. The test checks both pipelined responses
 * and that the certificate the client received was signed by the proxy's root.
 */
package com.xk72.proxy.ssl;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.xk72.proxy.Main;
import com.xk72.proxy.server.ProxyServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SslInterceptionTest {

    @TempDir
    Path dir;

    @Test
    void decryptsConnectWithACertificateOfTheRoot() throws Exception {
        // The proxy keeps its CA in a ca subfolder so that the origin's separate key store, in a
        // sibling folder, has a different root.
        ProxyServer proxy = Main.createServers(new String[] {"--port", "0", "--intercept-tls", "--ca-dir", dir.resolve("ca").toString()}).get(0);
        X509Certificate root = proxy.getSslKeyStore().getRootCertificate();
        HttpsServer origin = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // the origin's certificate comes from another root, which only the proxy accepts
        origin.setHttpsConfigurator(new HttpsConfigurator(new SslKeyStore(dir.resolve("origin").toFile()).getCertificate("localhost").getContext()));
        origin.createContext("/", exchange -> {
            // The response has a fixed 5-byte body, and close ends the exchange so the response is
            // complete.
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes());
            exchange.close();
        });
        origin.start();
        proxy.start();
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), proxy.getPort())) {
            socket.setSoTimeout(10000);
            String target = "localhost:" + origin.getAddress().getPort();
            socket.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes());
            // The header is read one byte at a time so that no byte after the blank line is
            // consumed before the TLS handshake starts on the same stream.
            assertTrue(readHeader(socket.getInputStream()).startsWith("HTTP/1.1 200"));

            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("root", root);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            // The TLS socket is layered over the tunnelled socket, with "localhost" as the peer
            // name, and closing it also closes the underlying socket.
            SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(socket, "localhost", origin.getAddress().getPort(), true);
            SSLParameters parameters = tls.getSSLParameters();
            // HTTPS endpoint identification makes the handshake check that the presented
            // certificate matches "localhost".
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            // a refused WebSocket upgrade on the kept-alive tunnel is answered once and ends it
            tls.getOutputStream().write(("GET /x HTTP/1.1\r\nHost: " + target + "\r\n\r\nGET /x HTTP/1.1\r\nHost: " + target
                    + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n").getBytes());
            String answer = new String(tls.getInputStream().readAllBytes());
            // The answer starts with a 200 and ends with "hello", so splitting on "HTTP/1.1 200"
            // gives a leading empty string plus one piece per response. A length of 3 therefore
            // means exactly two 200 responses.
            assertTrue(answer.startsWith("HTTP/1.1 200") && answer.endsWith("hello") && answer.split("HTTP/1.1 200").length == 3, answer);
            // verify throws if the leaf certificate was not signed by the proxy's root key.
            tls.getSession().getPeerCertificates()[0].verify(root.getPublicKey());
        } finally {
            proxy.stop();
            origin.stop(0);
        }
    }

    /**
     * Appends bytes as chars until the first blank line ends the HTTP header.
     */
    private static String readHeader(InputStream in) throws Exception {
        StringBuilder header = new StringBuilder();
        while (header.indexOf("\r\n\r\n") < 0) {
            header.append((char) in.read());
        }
        return header.toString();
    }
}
