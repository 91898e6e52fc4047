package com.xk72.proxy.ssl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SslKeyStoreTest {

    @TempDir
    Path dir;

    @Test
    void makesCachedLeafCertificatesSignedByRoot() throws Exception {
        File folder = new File(dir.toFile(), "ca");
        SslKeyStore store = new SslKeyStore(folder);
        assertTrue(store.getRootCertificateFile().isFile());
        X509Certificate root = store.getRootCertificate();

        CertificateEntry entry = store.getCertificate("localhost");
        X509Certificate leaf = entry.getChain()[0];
        leaf.verify(root.getPublicKey());
        leaf.checkValidity();
        assertEquals(root, entry.getChain()[1]);
        assertEquals(List.of(2, "localhost"), List.copyOf(leaf.getSubjectAlternativeNames().iterator().next()));
        assertEquals(-1, leaf.getBasicConstraints());
        assertNotNull(entry.createServerContext());

        assertSame(entry, store.getCertificate("localhost"));
        X509Certificate other = store.getCertificate("127.0.0.1").getChain()[0];
        assertNotEquals(leaf, other);
        assertEquals(List.of(7, "127.0.0.1"), List.copyOf(other.getSubjectAlternativeNames().iterator().next()));

        SslKeyStore reloaded = new SslKeyStore(folder);
        assertEquals(root, reloaded.getRootCertificate());
        reloaded.getCertificate("example.test").getChain()[0].verify(root.getPublicKey());
    }

    @Test
    void parsesClientHelloFromJdkClient() throws Exception {
        byte[] hello;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread client = new Thread(() -> {
                try (SSLSocket socket = (SSLSocket) trustAll().getSocketFactory()
                        .createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                    SSLParameters params = socket.getSSLParameters();
                    params.setServerNames(List.of(new SNIHostName("example.test")));
                    params.setApplicationProtocols(new String[] { "h2", "http/1.1" });
                    socket.setSSLParameters(params);
                    socket.startHandshake();
                } catch (Exception expected) {
                    // the server never answers the handshake
                }
            });
            client.setDaemon(true);
            client.start();
            try (Socket accepted = server.accept()) {
                accepted.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(accepted.getInputStream());
                byte[] header = new byte[5];
                in.readFully(header);
                int length = ((header[3] & 0xff) << 8) | (header[4] & 0xff);
                hello = new byte[5 + length];
                System.arraycopy(header, 0, hello, 0, 5);
                in.readFully(hello, 5, length);
            }
            client.join(10000);
        }

        assertTrue(ClientHello.isTlsHandshake(hello, hello.length));
        ClientHello parsed = ClientHello.parse(hello, hello.length);
        assertNotNull(parsed);
        assertEquals("example.test", parsed.getServerName());
        assertEquals(List.of("h2", "http/1.1"), parsed.getProtocols());
        assertNull(ClientHello.parse(hello, 40));

        byte[] http = "GET / HTTP/1.1\r\n".getBytes(StandardCharsets.US_ASCII);
        assertFalse(ClientHello.isTlsHandshake(http, http.length));
        assertNull(ClientHello.parse(http, http.length));
    }

    private static SSLContext trustAll() throws Exception {
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { trustAll }, null);
        return context;
    }
}
