/*
 * Tests the WebSocket relay. Extension headers are parsed into names and parameters, and a client
 * pump forwards frames byte for byte through a 16-bit and a 64-bit length into the closing
 * handshake. RSV1 is accepted only when permessage-deflate is negotiated, and a real upgrade and
 * echo go end to end through a proxy server against a local origin.
 */
package com.xk72.proxy.websocket;

import com.xk72.proxy.Main;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.server.ProxyServer;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class WebSocketTest {

    @Test
    void parsesExtensions() {
        // A comma splits extensions and a semicolon splits parameters; a bare parameter is a key
        // with no value, and the quotes around "1" are removed.
        WebSocketExtension[] e = WebSocketExtensions.parse(new String[]{"permessage-deflate; client_max_window_bits, x-a; b=\"1\""});
        assertEquals("permessage-deflate", e[0].getName());
        assertTrue(e[0].getParameters().containsKey("client_max_window_bits"));
        assertEquals(Map.of("b", "1"), e[1].getParameters());
        assertEquals(0, WebSocketExtensions.parse(null).length);
    }

    @Test
    void relaysFramesUnchangedUntilTheClosingHandshake() throws IOException {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        // 0x81 is FIN plus the text opcode; 0xfe sets the mask bit with length 126, so the length
        // is the next two bytes, 1*256+44 = 300, followed by the mask key 1,2,3,4.
        in.write(new byte[]{(byte) 0x81, (byte) 0xfe, 1, 44, 1, 2, 3, 4}); // masked text, 16-bit length 300
        in.write(new byte[300]);
        // Length 127 means an 8-byte length follows; 0,0,0,0,0,1,0,0 is 65536, and this frame has
        // no mask key.
        in.write(new byte[]{(byte) 0x82, 127, 0, 0, 0, 0, 0, 1, 0, 0}); // binary, 64-bit length 65536
        in.write(new byte[65536]);
        // A close frame with an empty payload.
        in.write(new byte[]{(byte) 0x88, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProxyEvent event = new ProxyEvent(null);
        WebSocketClientPump client = new WebSocketClientPump(new ByteArrayInputStream(in.toByteArray()), out, null, event, new WebSocketExtension[0]);
        // Each call relays one frame and returns true while the relay goes on.
        assertTrue(client.pumpOnce() && client.pumpOnce());
        assertTrue(client.pumpOnce(), "the first close awaits its answer");
        // Every header, mask key and payload byte reaches the output unchanged.
        assertArrayEquals(in.toByteArray(), out.toByteArray());
        assertEquals(in.size(), event.getRequestSize());
        // With the same event, a close from the remote side ends the relay, so pumpOnce returns
        // false.
        assertFalse(pump(new byte[]{(byte) 0x88, 0}, event).pumpOnce());
    }

    @Test
    void rsv1NeedsPermessageDeflate() throws IOException {
        // 0xc1 is FIN, RSV1 and the text opcode, with a one-byte payload.
        byte[] frame = {(byte) 0xc1, 1, 0};
        assertTrue(pump(frame, new ProxyEvent(null), "permessage-deflate").pumpOnce());
        assertThrows(IOException.class, () -> pump(frame, new ProxyEvent(null)).pumpOnce());
    }

    @Test
    void echoesThroughTheProxy() throws Exception {
        // Port 0 makes the proxy bind to a free port, read back below with getPort.
        List<ProxyServer> servers = Main.createServers(new String[]{"--port", "0"});
        servers.get(0).start();
        try (ServerSocket origin = new ServerSocket(0); Socket client = new Socket("127.0.0.1", servers.get(0).getPort())) {
            Thread echo = new Thread(() -> {
                try (Socket s = origin.accept()) {
                    // The pattern needs Connection: Upgrade before the key header and keeps only
                    // the key's value.
                    String key = head(s.getInputStream()).replaceAll("(?s).*Connection: Upgrade.*Sec-WebSocket-Key: (\\S+).*", "$1");
                    // The accept value is the Base64 SHA-1 of the key joined with the fixed RFC
                    // 6455 GUID.
                    String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes()));
                    s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                            + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes());
                    // Two header bytes, a four-byte mask key and two payload bytes make up the one
                    // masked frame expected.
                    byte[] f = s.getInputStream().readNBytes(8);
                    for (int i = 0; i < 2; i++) {
                        // Payload byte i is unmasked with mask byte i, that is f[2] and f[3].
                        f[6 + i] ^= f[2 + i];
                    }
                    // The echo keeps the first byte, sends length 2 with no mask bit and the
                    // unmasked payload.
                    s.getOutputStream().write(new byte[]{f[0], 2, f[6], f[7]});
                } catch (Exception e) {
                    // the test fails on its side
                }
            });
            echo.start();
            client.setSoTimeout(5000);
            client.getOutputStream().write(("GET http://127.0.0.1:" + origin.getLocalPort() + "/ws HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                    + "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
            // This is the accept value for the RFC 6455 sample key sent below, so the origin's 101
            // reply has passed through the proxy.
            assertTrue(head(client.getInputStream()).contains("s3pPLMBiTxaQ9kYGzzhZRbK+xOo="));
            // 0x82 here is the mask bit with length 2; the payload is 'h' and 'i' masked with 1
            // and 2.
            client.getOutputStream().write(new byte[]{(byte) 0x81, (byte) 0x82, 1, 2, 3, 4, 'h' ^ 1, 'i' ^ 2});
            assertArrayEquals(new byte[]{(byte) 0x81, 2, 'h', 'i'}, client.getInputStream().readNBytes(4));
        } finally {
            servers.get(0).stop();
        }
    }

    /**
     * Builds a remote-side pump over in-memory streams, with the negotiated extensions parsed from
     * plain names.
     */
    private static WebSocketPump pump(byte[] in, ProxyEvent event, String... extensions) {
        return new WebSocketRemotePump(new ByteArrayInputStream(in), new ByteArrayOutputStream(), null, event, WebSocketExtensions.parse(extensions));
    }

    private static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        // Reads one byte at a time and stops at the blank line, so no byte after the header is
        // consumed.
        for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1; ) {
            head.append((char) c);
        }
        return head.toString();
    }
}
