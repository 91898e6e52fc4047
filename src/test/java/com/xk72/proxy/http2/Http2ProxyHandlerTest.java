/*
 * Tests Http2ProxyHandler in two ways. The first feeds hand-built HTTP/2 frame bytes straight into
 * relay and checks the ProxyEvents reported through exchangeComplete. The second runs a real
 * TLS-intercepting proxy, where the JDK HttpClient negotiates h2 with a minimal origin thread and
 * the test checks the proxy's log output. The helpers build frames byte by byte, so each test
 * controls padding, priority, CONTINUATION and RST_STREAM exactly.
 */
package com.xk72.proxy.http2;

import static org.junit.jupiter.api.Assertions.*;

import com.twitter.hpack.Encoder;
import com.xk72.proxy.Main;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.http.HttpFields;

import java.io.*;
import java.net.*;
import java.net.http.*;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;
import java.util.logging.*;
import javax.net.ssl.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Http2ProxyHandlerTest {

    /**
     * Concatenates the arrays in argument order.
     */
    static byte[] bytes(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Arrays.stream(parts).forEach(out::writeBytes);
        return out.toByteArray();
    }

    /**
     * Builds a 9-byte frame header followed by the payload. The top length byte is always 0, so
     * payloads must stay under 65536 bytes, and only the lowest byte of the stream id is set, so
     * ids must be below 256.
     */
    static byte[] frame(int type, int flags, int id, byte[]... payload) {
        byte[] p = bytes(payload);
        return bytes(new byte[]{0, (byte) (p.length >> 8), (byte) p.length, (byte) type, (byte) flags, 0, 0, 0, (byte) id}, p);
    }

    /**
     * Takes alternating name and value arguments. Because the Encoder is shared across calls, a
     * later block can refer to dynamic-table entries added by an earlier one, exactly as on a real
     * connection.
     */
    static byte[] block(Encoder encoder, String... fields) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            encoder.encodeHeader(out, fields[i].getBytes(), fields[i + 1].getBytes(), false);
        }
        return out.toByteArray();
    }

    @Test
    void reportsEachStreamFromItsFramesAndRelaysThemUnchanged() throws Exception {
        var done = new ArrayList<ProxyEvent>();
        var context = new ProxyContext() {
            @Override
            public void exchangeComplete(ProxyEvent event) {
                done.add(event);
            }
        };
        var connect = new ProxyEvent(context);
        connect.setHost("example.com");
        // Only the context and the CONNECT event are needed to call relay directly in this test.
        var handler = new Http2ProxyHandler(context, connect, null, null, null);
        var requests = new Encoder(4096);
        // Block a is split after its fifth byte. The HEADERS frame for stream 1 has flags 0x29
        // (END_STREAM 0x01, PADDED 0x08, PRIORITY 0x20, without END_HEADERS) and carries pad
        // length 2, a zero dependency, weight 16, the first fragment and two pad bytes. The rest
        // follows in a CONTINUATION with END_HEADERS (4). Stream 3 sends flags 5 (END_STREAM |
        // END_HEADERS) and is then reset by RST_STREAM with a zero error code.
        byte[] a = block(requests, ":method", "GET", ":path", "/a?q", "x-token", "secret");
        // stream 1: HEADERS (padded, priority) + CONTINUATION; stream 3 uses the dynamic table, then is reset
        byte[] client = bytes("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(),
                frame(1, 0x29, 1, new byte[]{2, 0, 0, 0, 0, 16}, Arrays.copyOf(a, 5), new byte[2]),
                frame(9, 4, 1, Arrays.copyOfRange(a, 5, a.length)),
                frame(1, 5, 3, block(requests, ":method", "POST", ":path", "/b", "x-token", "secret")),
                frame(3, 0, 3, new byte[4]));
        var up = new ByteArrayOutputStream();
        handler.relay(new ByteArrayInputStream(client), up, true, () -> { });
        // The upstream copy must equal the client bytes exactly, which shows that parsing the
        // frames never alters what is relayed.
        assertArrayEquals(client, up.toByteArray());
        // The response direction gets its own Encoder because each direction has its own HPACK
        // table. The HEADERS frame has only END_HEADERS, and the 5-byte DATA frame ends the stream
        // with flag 1.
        handler.relay(new ByteArrayInputStream(bytes(frame(1, 4, 1, block(new Encoder(4096), ":status", "404")),
                frame(0, 1, 1, "hello".getBytes()))), up, false, () -> { });

        // Stream 3 is reported first because its reset completes it before stream 1 receives any
        // response. Its response header is still null, and x-token decodes to "secret" even though
        // it was sent as a dynamic-table reference.
        assertEquals("POST https://example.com/b secret null", done.get(0) + " " + done.get(0).getRequestHeader().getField("x-token") + " " + done.get(0).getResponseHeader());
        // Stream 1 is built from the CONNECT host plus :path, and its response size is 5, the
        // length of the "hello" DATA payload.
        assertEquals("GET https://example.com/a?q 404 5", done.get(1) + " " + ((HttpFields) done.get(1).getResponseHeader()).getResponseStatus() + " " + done.get(1).getResponseSize());
    }

    @Test
    void relaysAndLogsH2ExchangesOfAnInterceptedClient(@TempDir Path dir) throws Exception {
        var proxy = Main.createServers(new String[]{"--port", "0", "--intercept-tls", "--ca-dir", dir.toString()}).get(0);
        proxy.start();
        // The origin presents a certificate for "localhost" taken from the proxy's own key store,
        // and listens with a backlog of 1 for a single connection.
        SSLServerSocket origin = (SSLServerSocket) proxy.getSslKeyStore().getCertificate("localhost").getContext()
                .getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        var alpn = origin.getSSLParameters();
        // The origin offers only h2 through ALPN, so an HTTP_2 response proves that h2 was
        // negotiated on both sides of the interception.
        alpn.setApplicationProtocols(new String[]{"h2"});
        origin.setSSLParameters(alpn);
        new Thread(() -> {
            // a minimal h2 origin: SETTINGS, ACKs, "ok" to each request
            try (var s = origin.accept(); var in = s.getInputStream(); var out = s.getOutputStream()) {
                s.setSoTimeout(5000);
                // Skips the 24-byte client connection preface before sending an empty SETTINGS
                // frame.
                in.readNBytes(24);
                out.write(frame(4, 0, 0));
                var encoder = new Encoder(4096);
                // Reads frames until a header comes back short because the stream ended or timed
                // out. Payloads are skipped, a non-ACK SETTINGS is acknowledged with flag 1, and
                // each HEADERS frame is answered on its stream id with :status 200 and an "ok"
                // DATA frame. All other frames get no reply. The single encoder keeps the response
                // HPACK table consistent across streams.
                for (byte[] h; (h = in.readNBytes(9)).length == 9; out.flush()) {
                    in.readNBytes((h[1] & 0xff) << 8 | h[2] & 0xff);
                    out.write(h[3] == 4 && h[4] == 0 ? frame(4, 1, 0) : h[3] == 1 ? bytes(frame(1, 4, h[8], block(encoder, ":status", "200")), frame(0, 1, h[8], "ok".getBytes())) : new byte[0]);
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
        var log = new ByteArrayOutputStream();
        var handler = new StreamHandler(log, new SimpleFormatter());
        // Captures records from the proxy's logger so that each logged exchange line can be
        // checked.
        Logger.getLogger("com.xk72.proxy").addHandler(handler);
        try {
            var trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            // The client trusts only the proxy's root, so the request succeeds only if the proxy
            // presents a certificate issued from that root.
            trust.setCertificateEntry("root", proxy.getSslKeyStore().getRootCertificate());
            var tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(trust);
            var ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            var client = HttpClient.newBuilder().proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", proxy.getPort())))
                    .sslContext(ssl).build();
            String url = "https://localhost:" + origin.getLocalPort();
            for (String path : new String[]{"/a", "/b"}) {
                var response = client.send(HttpRequest.newBuilder(URI.create(url + path)).timeout(java.time.Duration.ofSeconds(5)).build(),
                        HttpResponse.BodyHandlers.ofString());
                assertEquals("HTTP_2 ok", response.version() + " " + response.body());
                // StreamHandler buffers its output, so it is flushed before the captured text is
                // read.
                handler.flush();
                assertTrue(log.toString().contains("GET " + url + path + " 200 2 bytes"), log::toString);
            }
        } finally {
            Logger.getLogger("com.xk72.proxy").removeHandler(handler);
            proxy.stop();
            origin.close();
        }
    }
}
