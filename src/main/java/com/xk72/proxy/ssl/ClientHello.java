package com.xk72.proxy.ssl;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The server name (SNI) and ALPN protocols of a TLS ClientHello, read from the first record a client sent.
 */
public final class ClientHello {

    private String serverName;
    private final List<String> protocols = new ArrayList<>();

    /**
     * The SNI host name, or null when the client sent none.
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * The ALPN protocols in the client's order, empty when it offered none.
     */
    public List<String> getProtocols() {
        return protocols;
    }

    /**
     * Whether the bytes start a TLS handshake record.
     */
    public static boolean isTlsHandshake(byte[] data, int len) {
        // 0x16 is the TLS handshake record type and 3 the major version byte from SSL 3.0 through
        // TLS 1.3; three bytes are enough to tell, not to parse.
        return len >= 3 && data[0] == 0x16 && data[1] == 3;
    }

    /**
     * Parses the ClientHello in data, or returns null where the bytes are not one or are cut short.
     */
    public static ClientHello parse(byte[] data, int len) {
        if (!isTlsHandshake(data, len)) {
            return null;
        }
        try {
            // slice() makes positions count from data[0], so position 5 is just past the record
            // header, where 1 marks a ClientHello.
            ByteBuffer b = ByteBuffer.wrap(data, 0, len).slice();
            b.position(5);
            if (b.get() != 1) {
                return null;
            }
            // 3-byte handshake length, 2-byte version and 32-byte random, 37 bytes in all.
            skip(b, 3 + 2 + 32); // length, version, random
            skip(b, b.get() & 0xff); // session id
            skip(b, b.getShort() & 0xffff); // cipher suites
            skip(b, b.get() & 0xff); // compression methods
            ClientHello hello = new ClientHello();
            int n = b.getShort() & 0xffff;
            // Limiting to the extensions block ends the loop at its end even when more bytes
            // follow in data.
            b.limit(b.position() + n);
            while (b.hasRemaining()) {
                int type = b.getShort();
                n = b.getShort() & 0xffff;
                // ext is a view of one extension's body, and b moves past it whatever ext reads.
                ByteBuffer ext = b.slice().limit(n);
                skip(b, n);
                if (type == 0) { // server_name: list length, name type, name length, name
                    skip(ext, 3);
                    // Only the first name in the list is read; ISO-8859-1 maps each byte to one
                    // char, so decoding cannot fail.
                    hello.serverName = string(ext, ext.getShort() & 0xffff);
                } else if (type == 16) { // ALPN: list length, then length-prefixed names
                    skip(ext, 2);
                    while (ext.hasRemaining()) {
                        hello.protocols.add(string(ext, ext.get() & 0xff));
                    }
                }
            }
            return hello;
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            return null;
        }
    }

    private static void skip(ByteBuffer b, int n) {
        b.position(b.position() + n);
    }

    private static String string(ByteBuffer b, int n) {
        byte[] bytes = new byte[n];
        b.get(bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
