package com.xk72.proxy.ssl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The parts of a TLS ClientHello the proxy needs (SNI host name and ALPN protocols), read from the first bytes a
 * client sent. Only the first TLS record is examined.
 */
public final class ClientHello {

    private static final int CONTENT_TYPE_HANDSHAKE = 0x16;
    private static final int HANDSHAKE_CLIENT_HELLO = 1;
    private static final int EXTENSION_SERVER_NAME = 0;
    private static final int EXTENSION_ALPN = 16;
    private static final int SERVER_NAME_TYPE_HOST = 0;

    private final String serverName;
    private final List<String> protocols;

    private ClientHello(String serverName, List<String> protocols) {
        this.serverName = serverName;
        this.protocols = Collections.unmodifiableList(protocols);
    }

    /**
     * @return the SNI host name, or null when the client did not send one
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * @return the ALPN protocol names in the client's order; empty when the client offered none
     */
    public List<String> getProtocols() {
        return protocols;
    }

    /**
     * @return true when the bytes start like a TLS handshake record
     */
    public static boolean isTlsHandshake(byte[] data, int len) {
        return data != null && Math.min(len, data.length) >= 3
                && (data[0] & 0xff) == CONTENT_TYPE_HANDSHAKE && data[1] == 3;
    }

    /**
     * Parses the ClientHello in the first TLS record of {@code data}.
     *
     * @return the hello, or null when the bytes are not a TLS ClientHello or are truncated before its extensions
     */
    public static ClientHello parse(byte[] data, int len) {
        if (data == null) {
            return null;
        }
        int available = Math.min(len, data.length);
        // record header (5) + handshake header (4)
        if (available < 9 || !isTlsHandshake(data, available)) {
            return null;
        }
        int recordEnd = Math.min(available, 5 + u16(data, 3));
        if ((data[5] & 0xff) != HANDSHAKE_CLIENT_HELLO) {
            return null;
        }
        int helloEnd = 9 + u24(data, 6);
        int end = Math.min(recordEnd, helloEnd);

        int pos = 9 + 2 + 32; // client_version, random
        if (pos + 1 > end) {
            return null;
        }
        pos += 1 + (data[pos] & 0xff); // session_id
        if (pos + 2 > end) {
            return null;
        }
        pos += 2 + u16(data, pos); // cipher_suites
        if (pos + 1 > end) {
            return null;
        }
        pos += 1 + (data[pos] & 0xff); // compression_methods
        if (pos == helloEnd) {
            return new ClientHello(null, new ArrayList<>()); // a hello without extensions
        }
        if (pos + 2 > end) {
            return null;
        }
        int extensionsEnd = Math.min(end, pos + 2 + u16(data, pos));
        pos += 2;

        String serverName = null;
        List<String> protocols = new ArrayList<>();
        while (pos + 4 <= extensionsEnd) {
            int type = u16(data, pos);
            int length = u16(data, pos + 2);
            pos += 4;
            if (pos + length > extensionsEnd) {
                break;
            }
            if (type == EXTENSION_SERVER_NAME && serverName == null) {
                serverName = readServerName(data, pos, pos + length);
            } else if (type == EXTENSION_ALPN && protocols.isEmpty()) {
                readProtocols(data, pos, pos + length, protocols);
            }
            pos += length;
        }
        return new ClientHello(serverName, protocols);
    }

    private static String readServerName(byte[] data, int pos, int end) {
        if (pos + 2 > end) {
            return null;
        }
        int listEnd = Math.min(end, pos + 2 + u16(data, pos));
        pos += 2;
        while (pos + 3 <= listEnd) {
            int nameType = data[pos] & 0xff;
            int nameLength = u16(data, pos + 1);
            pos += 3;
            if (pos + nameLength > listEnd) {
                return null;
            }
            if (nameType == SERVER_NAME_TYPE_HOST && nameLength > 0) {
                return new String(data, pos, nameLength, StandardCharsets.US_ASCII);
            }
            pos += nameLength;
        }
        return null;
    }

    private static void readProtocols(byte[] data, int pos, int end, List<String> protocols) {
        if (pos + 2 > end) {
            return;
        }
        int listEnd = Math.min(end, pos + 2 + u16(data, pos));
        pos += 2;
        while (pos + 1 <= listEnd) {
            int length = data[pos] & 0xff;
            pos += 1;
            if (length == 0 || pos + length > listEnd) {
                return;
            }
            protocols.add(new String(data, pos, length, StandardCharsets.ISO_8859_1));
            pos += length;
        }
    }

    private static int u16(byte[] data, int pos) {
        return ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
    }

    private static int u24(byte[] data, int pos) {
        return ((data[pos] & 0xff) << 16) | ((data[pos + 1] & 0xff) << 8) | (data[pos + 2] & 0xff);
    }

    @Override
    public String toString() {
        return "ClientHello[serverName=" + serverName + ", protocols=" + protocols + "]";
    }
}
