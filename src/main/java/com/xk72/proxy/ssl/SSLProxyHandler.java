package com.xk72.proxy.ssl;

import com.xk72.proxy.ClientConnection;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.HttpProxyHandler;
import com.xk72.proxy.http.ProxySettings;
import com.xk72.proxy.io.HttpInputStream;
import lombok.SneakyThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * The HTTP proxy handler that decrypts the TLS inside CONNECT tunnels when interception is on.
 */
public class SSLProxyHandler extends HttpProxyHandler {

    public SSLProxyHandler(ProxyContext context) {
        super(context);
    }

    /**
     * Where interception is on and the client starts TLS, peeks its hello and records the server
     * name, the offered ALPN protocols and the host's certificate.
     */
    @Override
    @SneakyThrows
    public ProxySettings createNegotiator(ProxyEvent event, ClientConnection clientConnection) {
        ProxySettings settings = new ProxySettings();
        settings.setNames(new ArrayList<>());
        settings.setCertificates(new CertificateEntry[0]);
        SslKeyStore keyStore = context.getSslKeyStore();
        // Without a key store interception is off, and the empty names and certificates put no TLS
        // on the tunnel.
        if (keyStore == null) {
            return settings;
        }
        HttpInputStream in = clientConnection.getInput();
        // The peek holds at most 8192 bytes; a hello cut off inside it fails to parse, and the
        // CONNECT host is used.
        byte[] data = new byte[8192];
        int len = 0;
        try {
            // read the whole first record: 5 header bytes, then the length they give
            int read = 0;
            // The loop ends at end of stream, once the bytes are not TLS, or at the record's end:
            // header 16 03 01 02 00 gives 5 + 0x0200 = 517 bytes.
            while (read >= 0 && (len < 5 || ClientHello.isTlsHandshake(data, len)
                    && len < Math.min(data.length, 5 + ((data[3] & 0xff) << 8 | data[4] & 0xff)))) {
                read = in.read(data, len, data.length - len);
                len += Math.max(read, 0);
            }
        } finally {
            // All peeked bytes go back even on failure, so the tunnel later relays or handshakes
            // from the first byte.
            in.unread(data, 0, len);
        }
        if (!ClientHello.isTlsHandshake(data, len)) {
            return settings;
        }
        ClientHello hello = ClientHello.parse(data, len);
        // Without SNI the certificate is made for the CONNECT host.
        String host = hello != null && hello.getServerName() != null ? hello.getServerName() : event.getHost();
        if (hello != null) {
            settings.getNames().addAll(hello.getProtocols());
        }
        settings.setTitle(host);
        settings.setAlias(event.getHost());
        settings.setKeyStore(keyStore);
        // Exactly one certificate is stored; wrapClientConnection uses element 0.
        settings.setCertificates(new CertificateEntry[] {keyStore.getCertificate(host)});
        return settings;
    }

    /**
     * Completes TLS with the client as the origin host, giving it the protocol the origin chose.
     */
    @Override
    public ClientConnection wrapClientConnection(ConnectRemoteConnection remoteConnection, ProxyEvent event, ClientConnection clientConnection, Connection connection) throws IOException {
        // Only a remote that did TLS with the origin has a protocol to mirror; otherwise the
        // client connection is returned as it is.
        if (!(remoteConnection instanceof SslRemoteConnection) || !((SslRemoteConnection) remoteConnection).isSslEnabled()) {
            return clientConnection;
        }
        long start = System.currentTimeMillis();
        ProxySettings settings = remoteConnection.getExchangeConfig();
        String protocol = ((SslRemoteConnection) remoteConnection).getApplicationProtocol();
        HttpInputStream in = clientConnection.getInput();
        SSLSocket socket = (SSLSocket) settings.getCertificates()[0].getContext().getSocketFactory()
                .createSocket(clientConnection.getSocket(), new ByteArrayInputStream(in.readNBytes(in.available())), true);
        SSLParameters parameters = socket.getSSLParameters();
        // Offering only the origin's choice, or none, keeps the client and the origin on the same
        // protocol.
        parameters.setApplicationProtocols(protocol == null ? new String[0] : new String[] {protocol});
        socket.setSSLParameters(parameters);
        socket.startHandshake();
        // This time is kept apart from the origin handshake's time on the event.
        event.setClientSslDuration(System.currentTimeMillis() - start);
        // a reconnect inside this tunnel offers the origin only the protocol the client now speaks
        settings.setNames(protocol == null ? new ArrayList<>() : new ArrayList<>(List.of(protocol)));
        return new ClientConnection(socket);
    }
}
