package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.ProxySettings;
import lombok.SneakyThrows;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A tunnel's remote connection, which speaks TLS to the origin where the client's TLS is
 * intercepted, or where an https request came to the proxy without CONNECT.
 */
public class SslRemoteConnection extends ConnectRemoteConnection {

    private static final SSLContext ORIGIN_CONTEXT = originContext();

    private final boolean originTls;
    private boolean sslEnabled;

    /**
     * @param originTls TLS to the origin for an https request sent without CONNECT, whose tunnel
     *                  has no client TLS to follow
     */
    public SslRemoteConnection(ProxyContext serverContext, boolean originTls) {
        super(serverContext);
        this.originTls = originTls;
    }

    public boolean isOriginTls() {
        return originTls;
    }

    /**
     * Every request on this connection runs inside the tunnel that a CONNECT opened.
     */
    @Override
    protected boolean isConnectRequest(ProxyEvent event) {
        return true;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    /**
     * The protocol the origin chose by ALPN, else null.
     */
    public String getApplicationProtocol() {
        // Before TLS the socket is plain, so there is nothing to ask; an empty string means no
        // protocol was agreed and becomes null.
        String protocol = sslEnabled ? ((SSLSocket) getSocket()).getApplicationProtocol() : null;
        return protocol == null || protocol.isEmpty() ? null : protocol;
    }

    /**
     * Where the settings carry a key store, or for an https request sent without CONNECT, layers
     * TLS over the connected socket once, offering the client's ALPN protocols if any, and records
     * the session on the event.
     */
    @Override
    public void bindExchange(ProxyEvent event, ProxySettings config) throws IOException {
        super.bindExchange(event, config);
        // Nothing more is done without settings, or when there is no key store and this is not an
        // https request sent without CONNECT.
        if (config == null || config.getKeyStore() == null && !originTls) {
            return;
        }
        // The socket is wrapped once; later exchanges on the same connection only record the
        // session.
        if (!sslEnabled) {
            long start = System.currentTimeMillis();
            Socket plain = getSocket();
            // The title (the client's SNI name when it sent one) is the name the origin sees, and
            // the port is the plain socket's remote port; true closes the plain socket with the
            // TLS one.
            SSLSocket socket = (SSLSocket) ORIGIN_CONTEXT.getSocketFactory().createSocket(plain, config.getTitle() == null ? event.getHost() : config.getTitle(), plain.getPort(), true);
            SSLParameters parameters = socket.getSSLParameters();
            // Offering the client's own ALPN list lets the origin choose one the client also
            // speaks.
            parameters.setApplicationProtocols(config.getNames() == null ? new String[0] : config.getNames().toArray(new String[0]));
            socket.setSSLParameters(parameters);
            socket.startHandshake();
            // Set only after the handshake, so a failed handshake leaves sslEnabled false and the
            // plain socket in place.
            setSocket(socket);
            sslEnabled = true;
            event.setSslDuration(System.currentTimeMillis() - start);
        }
        SSLSession session = ((SSLSocket) getSocket()).getSession();
        event.setSslSession(session.getProtocol(), session.getCipherSuite());
    }

    /**
     * Origin certificates are not verified: any certificate the origin presents is accepted.
     */
    @SneakyThrows
    private static SSLContext originContext() {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context;
    }
}
