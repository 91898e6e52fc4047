/*
 * Opens a remote connection for a CONNECT exchange. When the server context routes the host
 * through an external proxy, it sends a CONNECT request upstream and reads the reply. A 200 reply
 * returns normally. A 407 sent without credentials triggers one authentication attempt. Every
 * other outcome ends in an exception carrying the response body. handleConnect opens or rebinds
 * the connection and guards negotiate with the negotiating flag, while prepareEvent hands the
 * stored settings to bindExchange for each event.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.io.CapturingOutputStream;
import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ConnectRemoteConnection extends RemoteConnection {

    private ProxyEvent requestEvent;
    /**
     * prepareEvent passes this current value back to bindExchange for every event it prepares.
     */
    private ProxySettings exchangeConfig;

    public ConnectRemoteConnection(final ProxyContext serverContext) {
        super(serverContext);
    }

    /*
    Event whose headers are used for the CONNECT negotiation; when unset the connecting event is used
     */
    public final void setRequestEvent(ProxyEvent requestEvent) {
        this.requestEvent = requestEvent;
    }

    public final ProxySettings getExchangeConfig() {
        return exchangeConfig;
    }

    @Override
    @SneakyThrows
    public final void prepareEvent(ProxyEvent event) {
        super.prepareEvent(event);
        bindExchange(event, this.exchangeConfig);
    }

    @Override
    @SneakyThrows
    public void handleConnect(ProxyEvent event) {
        // An already open connection is reused by binding it to the new event instead of
        // connecting again.
        if (!isOpen()) super.handleConnect(event);
        else {
            bindToEvent(event);
        }
        // The flag stops handleConnect, if reached again while negotiate runs, from starting a
        // nested negotiation. finally resets it even when negotiate throws.
        if (!negotiating) {
            this.negotiating = true;
            try {
                negotiate(event);
            } finally {
                this.negotiating = false;
            }
        }
    }

    protected boolean isConnectRequest(ProxyEvent event) {
        return event.getMethod().equalsIgnoreCase(HttpConstants.METHOD_CONNECT);
    }

    protected boolean negotiating;

    private void negotiate(ProxyEvent event) throws ProxyException, IOException {
        // Only CONNECT methods, compared case-insensitively, are negotiated.
        if (!isConnectRequest(event)) throw new IllegalStateException("I don't believe this will ever happen");
        // With no external proxy for this host and protocol, nothing is sent upstream.
        if (serverContext.usesExternalProxy(event.getHost(), event.getProtocol())) {
            ProxyEvent requestEvent = this.requestEvent == null ? event : this.requestEvent;
            String remoteHost = event.getHost();
            if (event.getRemoteAddress() != null) remoteHost = event.getRemoteAddress().getHostAddress();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The handler gets a capturing stream over baos, and any body read below is appended
            // to the same buffer before it becomes the exception's data.
            ExchangeHandler connectHandler = new ExchangeHandler(serverContext, requestEvent, null, new CapturingOutputStream(baos), this, true, false);
            HttpFields connectHeader = buildRequestHeaders(requestEvent);
            connectHeader.setConnect(remoteHost, event.getPortOrDefault(), event.getProtocolVersion());
            connectHeader.setHost(remoteHost);
            connectHandler.writeRequestHeader(connectHeader, true);
            HttpFields requestHeaderResponse = connectHandler.readResponseHeader(true);
            int status = requestHeaderResponse.getResponseStatus();
            // A 200 reply means the upstream tunnel is open, and nothing more is read here.
            if (status == HttpConstants.STATUS_OK) return;
            else {
                // Status -1 is treated as the proxy closing before any response header arrived.
                if (status == -1) throw new IOException("External proxy closed the connection before a response was received");
                else {
                    // the external proxy refused the CONNECT; authenticate once if no credentials were sent yet
                    boolean alreadyAuthenticated = ProxyAuthenticator.hasCredentials(connectHeader);
                    if (status == HttpConstants.STATUS_PROXY_AUTH_REQUIRED && !alreadyAuthenticated) {
                        // authenticate!
                        // The connection is closed after authentication unless the proxy answered
                        // with Proxy-Connection exactly "Keep-alive".
                        boolean terminate = connectHandler.authenticate(connectHeader, requestHeaderResponse.getField(HttpConstants.HEADER_PROXY_CONNECTION) == null ||
                                !requestHeaderResponse.getField(HttpConstants.HEADER_PROXY_CONNECTION).equals(HttpConstants.KEEP_ALIVE),
                                requestHeaderResponse);
                        // When authenticate says to terminate, the method returns without
                        // throwing. Otherwise the response header stored on the request event,
                        // when present, replaces the 407 that is reported.
                        if (terminate) return;
                        else if (requestEvent.getResponseHeader() != null) requestHeaderResponse = (HttpFields) requestEvent.getResponseHeader();
                    }
                    // The refusal is reported to the server context as a completed request and a
                    // started response on the request event, which then carries the proxy's
                    // header.
                    serverContext.requestComplete(requestEvent);
                    serverContext.responseStarted(requestEvent);
                    requestEvent.setResponseHeader(requestHeaderResponse);
                    // Persistence decides both whether the connection is kept and how much of the
                    // body is read.
                    boolean persist = connectHandler.shouldPersist(connectHeader, requestHeaderResponse, false, false);
                    if (persist) markPersistent();
                    // Every status other than 200 ends in this exception, including a 407 that
                    // remains after the credentials were sent; it carries the body too.
                    long length = requestHeaderResponse.getLongField(HttpConstants.HEADER_CONTENT_LENGTH);
                    // A Content-Length reads exactly that many bytes; for example, 512 reads 512.
                    // With a negative length, a persistent connection reads nothing and a
                    // non-persistent one reads to end of stream.
                    baos.write(length >= 0 ? getInputStream().readNBytes((int) length) : persist ? new byte[0] : getInputStream().readAllBytes());
                    throw new ExternalProxyNegotiationException(baos.toByteArray());
                }
            }
        }
    }


    /**
     * Builds the upstream CONNECT header from up to seven request headers copied by name, and
     * every other header is dropped. The copied Host value is later replaced by setHost in
     * negotiate.
     */
    private HttpFields buildRequestHeaders(ProxyEvent requestEvent) {
        Fields requestHeader = requestEvent.getRequestHeader();
        HttpFields connectHeader = new HttpFields();
        copyHeader(requestHeader, connectHeader, HttpConstants.HEADER_HOST);
        copyHeader(requestHeader, connectHeader, HttpConstants.HEADER_USER_AGENT);
        copyHeader(requestHeader, connectHeader, HttpConstants.HEADER_CONNECTION);
        copyHeader(requestHeader, connectHeader, HttpConstants.HEADER_PROXY_CONNECTION);
        copyHeader(requestHeader, connectHeader, HttpConstants.HEADER_PROXY_AUTHORIZATION);
        copyHeader(requestHeader, connectHeader, "Pragma");
        copyHeader(requestHeader, connectHeader, "Cache-Control");
        return connectHeader;
    }

    /**
     * Absent headers are skipped, so the target never receives a null value.
     */
    private static void copyHeader(Fields source, HttpFields target, String header) {
        String value = source.getField(header);
        if (value != null) target.setField(header, value);
    }

    /**
     * Stores the settings used for this connection.
     *
     * @param event - event
     * @param config - settings
     */
    public void bindExchange(ProxyEvent event, ProxySettings config) throws IOException {
        this.exchangeConfig = config;
    }

    /**
     * Being an inner class, each instance is tied to a connection. The byte array holds the
     * captured response bytes.
     */
    public class ExternalProxyNegotiationException extends ProxyException {
        public ExternalProxyNegotiationException(byte[] responseData) {
            super(null, responseData);
        }
    }
}
