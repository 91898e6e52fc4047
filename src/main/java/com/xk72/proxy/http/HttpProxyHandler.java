/*
 * Serves one client connection of an HTTP proxy. It reads HTTP/1 requests in a keep-alive loop and
 * forwards ordinary requests upstream. For CONNECT it does one of three things: it opens a raw
 * byte tunnel, hands the connection to an HTTP/2 handler, or serves the tunnelled requests itself
 * when the first bytes look like an HTTP/1 request. The mutable field currentEvent holds the event
 * for the request in progress; each new request replaces it, and sendErrorResponse, closeOnReset
 * and handleSocketReset report through it. clientConnection can be replaced after a CONNECT by
 * wrapClientConnection, and all later reads, writes and the final close use the new value.
 * Progress reaches the ProxyContext in the order requestStarted, prepareRequest,
 * requestHeadersReceived, checkAccess, then the response and exchange callbacks.
 */
package com.xk72.proxy.http;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtocolDefaults;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.proxy.ClientConnection;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ConnectionHandler;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.core.AbstractProxyHandler;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.http2.Http2ProxyHandler;
import com.xk72.proxy.http2.Http2RemoteConnection;
import com.xk72.proxy.io.ChunkedInputStream;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.io.Pump;
import com.xk72.proxy.ssl.ClientTunnelPump;
import com.xk72.proxy.ssl.RemoteTunnelPump;
import com.xk72.proxy.ssl.SslRemoteConnection;
import com.xk72.proxy.websocket.WebSocketClientPump;
import com.xk72.proxy.websocket.WebSocketExtension;
import com.xk72.proxy.websocket.WebSocketExtensions;
import com.xk72.proxy.websocket.WebSocketRemotePump;
import com.xk72.throttle.ProxyAbortIOException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

/**
 * An instance must not serve two connections at once, because serve keeps per-connection state in
 * the instance fields currentEvent and clientConnection and overwrites them on each call.
 */
public class HttpProxyHandler extends AbstractProxyHandler implements ConnectionHandler {

    /**
     * ALPN protocol names. filterProtocols keeps only these two, and usesHttp2 compares the
     * client's negotiated protocol against h2.
     */
    private static String HTTP_1_PROTOCOL = "http/1.1";
    private static String HTTP_2_PROTOCOL = "h2";

    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.http.HttpProxyHandler");

    /**
     * Event for the request being handled now. It is replaced for each plain request and each
     * tunnelled request, and every error report in sendErrorResponse, closeOnReset and
     * handleSocketReset is made against it.
     */
    protected ProxyEvent currentEvent;

    /**
     * Set by serve and possibly replaced in handleConnect by wrapClientConnection; the final close
     * in serve uses whatever value the field holds by then.
     */
    private ClientConnection clientConnection;

    /**
     * Attribute key checked on the CONNECT event. When the attribute is present, each tunnelled
     * request takes its host from its own Host header instead of the CONNECT target.
     */
    private static String HOST_NAME_IS_RAW_KEY = "HttpProxyHandler.HOST_NAME_IS_RAW";
    /**
     * The fixed 24-byte HTTP/2 connection preface, all ASCII. readRequestHeader compares the first
     * bytes a tunnelled client sends against it.
     */
    private static final byte[] HTTP2_PREFACE = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(Charset.forName("UTF-8"));

    public HttpProxyHandler(ProxyContext proxy) {
        super(proxy);
    }

    @Override
    public final void handle(ClientConnection connection) throws ProxyException {
        // Entry point for a fresh client connection: no upstream connection is supplied and there
        // is no parent connection.
        serve(connection, null, null);
    }

    /**
     * Runs the whole life of one client connection on the calling thread and returns only after
     * the client connection is closed and removed from the context. Each exception caught below
     * becomes an error report or a normal completion. A ProxyException thrown while reporting
     * still leaves, after the finally block has closed everything.
     */
    public final void serve(ClientConnection clientConnection, RemoteConnection upstreamConnection, Connection parentConnection) throws ProxyException {
        // The first event is created before any read so that error reporting has an event to use.
        // Until readRequest gives the event a start time, sendErrorResponse reports nothing for
        // it.
        currentEvent = new ProxyEvent(context);
        this.clientConnection = clientConnection;

        // Registered with the context for the life of the loop and removed in the outer finally,
        // after both sides are closed.
        Connection connection = new Connection(context, parentConnection, clientConnection, upstreamConnection);
        context.addConnection(connection);
        try {
            currentEvent.initWithClientConnection(connection, clientConnection);
            try {

                // loop to support keep alive
                while (true) {
                    try {
                        // Checked before each request read, so a shutdown ends the loop between
                        // requests rather than in the middle of one.
                        if (connection.isShuttingDown(true)) {
                            // cancelled by shutdown
                            break;
                        }
                        readRequest(currentEvent, clientConnection.getInput());
                    } catch (EOFException e) {
                        // client closed the connection while we were waiting for the request
                        break;
                    } finally {
                        // Runs after every read attempt, including one that threw, so the
                        // connection's activity mark follows the last read.
                        connection.markActive();
                    }

                    // parseRequestLine also stores the method and protocol version on the event.
                    // The returned target is split as host:port for CONNECT and parsed as a URL
                    // otherwise.
                    String url = parseRequestLine(currentEvent);
                    String method = currentEvent.getMethod();
                    if (method.equals("CONNECT")) {
                        // The last colon is used so that a host containing colons keeps them; e.g.
                        // "example.com:443" gives host "example.com" and port 443. An empty or
                        // non-numeric port is refused like a missing one.
                        int index = url.lastIndexOf(':');
                        if (index == -1) {
                            throw new ProxyException("CONNECT request didn't include a port: " + url);
                        }

                        String host = url.substring(0, index);
                        int port;
                        try {
                            port = Integer.parseInt(url.substring(index + 1));
                        } catch (NumberFormatException e) {
                            throw new ProxyException("CONNECT request has an invalid port: " + url);
                        }
                        // The CONNECT port is stored as both the port and the default port, so the
                        // two stay equal until handleConnect maps a well-known port to a protocol.
                        // The request header size is recorded as zero for the CONNECT event.
                        currentEvent.setHost(host);
                        currentEvent.setPort(port);
                        currentEvent.setDefaultPort(port);
                        currentEvent.setRequestHeaderSize(0);
                        // handleConnect returns true only when an external proxy refused
                        // negotiation and its reply was relayed. Every tunnel, intercepted or raw,
                        // ends the client connection.
                        if (!handleConnect(connection)) {
                            break;
                        }
                    } else {
                        // Order matters: the URL fills host, port and protocol before
                        // prepareRequest and the header hook run, and checkAccess sees the event
                        // only after requestHeadersReceived.
                        setRequestUrl(currentEvent, url);

                        context.prepareRequest(currentEvent);
                        prepareRequestHeader(currentEvent);
                        context.requestHeadersReceived(currentEvent);
                        try {
                            context.checkAccess(currentEvent);

                            // A false result ends the loop: either the exchange did not leave the
                            // client open for another request, or a WebSocket took over the
                            // connection.
                            if (!forwardRequest(connection)) {
                                break;
                            }
                        } catch (ProxyDenyException e) {
                            // The denied request's body is read and discarded so that the next
                            // request on the same connection starts at a header. drainRequestBody
                            // also decides whether the client must be closed.
                            boolean closeClient = drainRequestBody(currentEvent.getRequestHeader(), clientConnection.getInput());
                            // Writes a 403 deny response (closeClient is false). The transaction
                            // is closed only if the client must close, and the event is reported
                            // as aborted.
                            sendErrorResponse(e, 403, "deny", false, closeClient, true);
                            if (closeClient) {
                                break;
                            }
                        }
                    }
                    // The next event is linked to the finished one through initWithTransaction and
                    // marked as arriving on a kept-alive client connection.
                    ProxyEvent lastEvent = currentEvent;
                    currentEvent = new ProxyEvent(context);
                    currentEvent.initWithTransaction(connection, lastEvent);
                    currentEvent.setClientKeptAlive(true);
                }
            } finally {
                try {
                    // Closes the upstream side on every way out of the loop, before the catches
                    // below report anything; a failure to close is only logged.
                    connection.closeRemote();
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + e, e);
                }
            }
        } catch (UnknownHostException e) {
            reportError(e, context.usesExternalProxy(currentEvent.getHost(), currentEvent.getProtocol()) ?
                    "unknownhost.externalproxy" : "unknownhost");
        } catch (ConnectException e) {
            reportError(e, context.usesExternalProxy(currentEvent.getHost(), currentEvent.getProtocol()) ?
                    "connect.externalproxy" : "connect");
        } catch (NoRouteToHostException e) {
            reportError(e, context.usesExternalProxy(currentEvent.getHost(), currentEvent.getProtocol()) ?
                    "connect.externalproxy" : "connect");
        } catch (ProxyDenyException e) {
            // Handles a denial that escapes the inner deny handler, such as one from checkAccess
            // in handleTunnel or handleTunnelledRequest. It is reported as a 403 that closes the
            // transaction; whether a page is written follows the CONNECT rule in
            // sendErrorResponse.
            sendErrorResponse(e, 403, "deny", false, true, true);
        } catch (ProxyAbortException e) {
            // ProxyAbortException is reported as aborted and ProxyAbortIOException as failed. Both
            // pass closeClient true, so nothing is written to the client.
            reportError(e, null, true, true);
        } catch (ProxyAbortIOException e) {
            reportError(e, null, true, false);
        } catch (ProxyException e) {
            reportError(e);
        } catch (RemoteServerClosedConnectionException e) {
            // Closes the client without an error response and reports the exchange as failed.
            reportError(e, true);
        } catch (SocketException e) {
            // a connection reset indicates the remote dropped the connection
            try {
                // A reset counts as the remote ending the exchange, which is then completed
                // normally. Any other SocketException is rethrown by handleSocketReset and
                // reported as a 503.
                handleSocketReset(e);
            } catch (SocketException e1) {
                reportError(e1, null);
            }
        } catch (IOException e) {
            try {
                // Other I/O errors are handled the same way, except that a broken pipe also counts
                // as a reset. When closeOnReset rethrows, the original exception is the one
                // reported.
                closeOnReset(e);
            } catch (IOException e1) {
                reportError(e, null);
            }
        } finally {
            try {
                // Uses the field rather than the parameter, so a connection replaced by
                // wrapClientConnection is the one closed.
                this.clientConnection.close();
            } catch (IOException e) {
                // ignore
            }
            connection.close();
            context.removeConnection(connection);
        }
    }

    /**
     * Decides whether the client connection must close after a denied request, reading and
     * discarding the request body first. Closing is needed for HTTP versions below 1.1, or in
     * non-transparent mode when Proxy-Connection is Close in any letter case.
     */
    private boolean drainRequestBody(Fields fields, HttpInputStream in) throws IOException {
        boolean close = false;
        if (fields instanceof HttpFields && ((HttpFields) fields).getHttpVersion() < 1.1) {
            close = true;
        } else if (context.isTransparent() == false && fields.getField("Proxy-Connection") != null &&
                fields.getField("Proxy-Connection").equalsIgnoreCase("Close")) {
            close = true;
        }

        // A chunked body is read through ChunkedInputStream with no length limit, until that
        // stream reports its end. Otherwise Content-Length bounds the read, and a length of zero
        // or less means there is nothing to drain.
        boolean chunked = fields.getField("Transfer-Encoding") != null && fields.getField("Transfer-Encoding").equalsIgnoreCase("chunked");
        InputStream src = in;
        long contentLength;
        if (chunked) {
            contentLength = Long.MAX_VALUE;
            src = new ChunkedInputStream(in);
        } else {
            contentLength = fields.getLongField("Content-Length");
            if (contentLength <= 0) {
                return close;
            }
        }

        byte[] transfer = new byte[1024];
        long totalRead = 0;
        // Reads in blocks of at most 1024 bytes and stops early if the stream ends. For example,
        // Content-Length 2500 asks for 1024, then 1024, then 452 bytes; a short read simply leaves
        // more rounds.
        while (totalRead < contentLength) {
            int thisRead = (int) Math.min(contentLength - totalRead, transfer.length);
            int read = src.read(transfer, 0, thisRead);
            if (read == -1) {
                break;
            }
            totalRead += read;
        }
        return close;
    }

    /**
     * Sends a generic 503 and keeps the client connection open so the error response can be
     * written.
     */
    private void reportError(Exception e) throws ProxyException {
        reportError(e, null);
    }

    /**
     * @param e the exception.
     * @param errorKey the error key, or null for a generic error.
     */
    private void reportError(Exception e, String errorKey) throws ProxyException {
        reportError(e, errorKey, false, false);
    }

    /**
     * Closes the client connection without writing an error response and reports a non-aborted
     * failure with the generic key.
     */
    private void reportError(Exception e, boolean closeClient) throws ProxyException {
        reportError(e, null, true, false);
    }

    /**
     * Every report made through these overloads uses status 503 and closes the transaction; only
     * the deny paths use 403.
     */
    private void reportError(Exception e, String errorKey, boolean closeClient, boolean aborted) throws ProxyException {
        sendErrorResponse(e, 503, errorKey, closeClient, true, aborted);
    }

    /**
     * Marks the end of the current event, may write an error response to the client, records the
     * exception, then tells the context whether the exchange was aborted or failed.
     */
    private void sendErrorResponse(Exception e, int status, String errorKey, boolean closeClient, boolean closeTransaction, boolean aborted) throws ProxyException {
        // An event with no start time never had a request header read into it, so there is no
        // exchange to report.
        if (currentEvent.getStartTime() == null) {
            return;
        }

        markTransactionEnd(currentEvent);

        // The error response is written only when closeClient is false. For CONNECT it is written
        // only before the tunnel reaches CONNECTED, or in transparent mode. Once a non-transparent
        // tunnel is up, the client stream carries tunnelled bytes rather than HTTP from the proxy.
        if (!closeClient && ("CONNECT".equals(currentEvent.getMethod()) == false || currentEvent.getStatus().before(ProxyEventStatus.CONNECTED) || context.isTransparent())) {
            ProxyEvent handshakeEvent = null;
            // Only a pre-CONNECTED event is passed to sendError. For that event, responseStarted
            // and responseComplete are fired here so listeners see the handshake answered.
            if (currentEvent.getStatus().before(ProxyEventStatus.CONNECTED)) {
                handshakeEvent = currentEvent;
            }
            clientConnection.sendError(handshakeEvent, status, errorKey, e, closeTransaction, context.isTransparent());
            if (handshakeEvent != null) {
                context.responseStarted(handshakeEvent);
                context.responseComplete(handshakeEvent);
            }
        }
        currentEvent.setException(e);
        if (aborted) {
            context.exchangeAborted(currentEvent);
        } else {
            context.exchangeFailed(currentEvent);
        }
    }

    /**
     * Sends the current non-CONNECT request upstream and returns whether the client connection may
     * carry another request.
     */
    private boolean forwardRequest(Connection connection) throws SocketException, UnknownHostException, IOException, ProxyException {
        RemoteConnection remoteConnection = connection.getRemoteConnection(currentEvent);
        // An upstream still connected from an earlier request is reused and the event is marked
        // kept alive. Otherwise a new connection is opened; a ConnectRemoteConnection is also
        // bound to the exchange with fresh default ProxySettings.
        if (remoteConnection.isConnected()) {
            currentEvent.setKeptAlive(true);
            remoteConnection.reuse(currentEvent);
        } else if (remoteConnection instanceof ConnectRemoteConnection) {
            remoteConnection.handleConnect(currentEvent);
            ConnectRemoteConnection connectRemoteConnection = (ConnectRemoteConnection) remoteConnection;
            connectRemoteConnection.bindExchange(currentEvent, new ProxySettings());
        } else {
            remoteConnection.handleConnect(currentEvent);
        }

        // A WebSocket upgrade takes over both connections, so false is returned and serve leaves
        // its loop.
        if (isWebSocketUpgrade(currentEvent.getRequestHeader())) {
            connection.setType(Connection.Type.WEBSOCKET);
            handleWebSocket(remoteConnection, connection);
            return false;
        } else {
            connection.setType(Connection.Type.HTTP_1);
            connection.setProtocolVersion(currentEvent.getProtocolVersion());

            // Both flags are off for an HTTP/2 upstream. proxyConnection marks a request routed
            // through an external proxy; sendConnectionClose is set in transparent mode.
            boolean proxyConnection = !(remoteConnection instanceof Http2RemoteConnection) && context.usesExternalProxy(currentEvent.getHost(), currentEvent.getProtocol());
            boolean sendConnectionClose = !(remoteConnection instanceof Http2RemoteConnection) && context.isTransparent();
            int status = new ExchangeHandler(context, currentEvent, clientConnection, remoteConnection, proxyConnection, sendConnectionClose).handleExchange();
            // 1 means the client connection stays open for another request
            return status == 1;
        }
    }

    /**
     * Handles a CONNECT after serve has stored its host and port. It opens the upstream, answers
     * the client, then inspects what the client sends through the tunnel to choose HTTP/2, a raw
     * tunnel or intercepted HTTP/1 requests. It returns true only when an external proxy refused
     * negotiation; otherwise the client connection is finished when it returns.
     */
    protected boolean handleConnect(final Connection connection) throws ProxyException, IOException {

        ProxyEvent event = currentEvent;

        // derive protocol and default port from well-known CONNECT ports
        String protocol = protocolForPort(event);
        if (protocol != null) {
            event.setProtocol(protocol);

            try {
                int defaultPort = ProtocolDefaults.defaultPort(protocol);
                event.setDefaultPort(defaultPort);
                if (defaultPort == event.getPort()) {
                    event.setPort(-1);
                }
            } catch (HttpUtils.UnsupportedProtocolException uce) {
                // ignore
            }
        }
        // These values are captured once and reused for every request read from the tunnel,
        // including those served by handleKeepAlive.
        protocol = event.getProtocol();
        int defaultPort = event.getDefaultPort();
        String host = event.getHost();
        int port = event.getPort();

        context.prepareRequest(event);

        // The upstream for a CONNECT event is cast to ConnectRemoteConnection, and setRequestEvent
        // ties it to the CONNECT event before connecting.
        ConnectRemoteConnection remoteConnection = (ConnectRemoteConnection) connection.getRemoteConnection(event);
        remoteConnection.setRequestEvent(event);
        try {
            remoteConnection.handleConnect(event);
        } catch (ConnectRemoteConnection.ExternalProxyNegotiationException e) {
            HttpOutputStream clientOut = clientConnection.getOutput();
            clientOut.write(e.getBuffer());
            clientOut.flush();
            context.exchangeComplete(event);
            return true;
        }

        // In transparent mode, or where the CONNECT was made up for a TLS client (reverse proxy,
        // SOCKS: no header bytes read), the client never sent one, so no 200 reply is sent.
        if (!context.isTransparent() && ((HttpFields) event.getRequestHeader()).getRawSize() > 0) {
            HttpFields responseHeader = new HttpFields();
            responseHeader.setResponseStatus(event.getProtocolVersion(), HttpConstants.STATUS_OK, "Connection established");

            HttpOutputStream clientOut = clientConnection.getOutput();
            clientOut.writeHeader(responseHeader, false);
            clientOut.flush();

            event.setResponseHeader(responseHeader);
        }

        // createNegotiator is a public hook that returns default settings here. Its list of
        // advertised protocol names is trimmed in place to h2 and http/1.1. The same settings
        // object is bound to the upstream below and later copied for upstreams opened per
        // tunnelled request.
        ProxySettings recordingSslConnector = createNegotiator(event, clientConnection);
        List<String> advertisedProtocols = recordingSslConnector.getNames();
        filterProtocols(advertisedProtocols);

        // connect to the remote server and create the tunnel
        try {
            // Connects upstream. The default handleIoFailure rethrows, so the return of false
            // below happens only when an override absorbs the failure.
            remoteConnection.bindExchange(event, recordingSslConnector);
        } catch (IOException ex) {
            handleIoFailure(event, ex);
            return false;
        }

        try {
            // Hook that may replace the client connection. The result is stored in the field, so
            // all later reads and writes, and the final close in serve, use it.
            clientConnection = wrapClientConnection(remoteConnection, event, clientConnection, connection);
        } catch (IOException ioe) {
            // The default onClientReadFailure completes the CONNECT event for socket errors and
            // end of stream, and rethrows any other IOException.
            onClientReadFailure(event, ioe);
            return false;
        }

        try {
            // Peeks at the first bytes. A header comes back only if they look like an HTTP/1
            // request line; null means an HTTP/2 preface, non-HTTP bytes, no bytes, or a read
            // failure that was already handled.
            HttpFields httpRequestHeader = readRequestHeader(event, clientConnection.getInput());

            // When the client negotiated h2, any HTTP/1 header is a protocol error. Otherwise the
            // connection goes to the HTTP/2 handler, which runs on this thread until it finishes.
            if (usesHttp2(clientConnection)) {
                if (httpRequestHeader != null) {
                    throw new ProxyException("Received a HTTP/1 header " + httpRequestHeader.getFirstLine() + " over a HTTP/2.0 connection");
                } else {
                    connection.setType(Connection.Type.HTTP_2);
                    startHttp2(remoteConnection, connection);
                }
            } else if (httpRequestHeader == null) {
                connection.setType(Connection.Type.CONNECT);

                ProxyEventStatus status = event.getStatus();
                if (status != ProxyEventStatus.COMPLETE &&
                        status != ProxyEventStatus.EXCEPTION) {
                    handleTunnel(remoteConnection, connection);
                }
            } else {
                // For HTTP/1 inside the tunnel, the CONNECT event is closed out first and each
                // request becomes its own event. When the port gave no protocol, the scheme
                // follows whether TLS is enabled on the upstream connection.
                context.connectComplete(event);

                boolean isSsl = remoteConnection instanceof SslRemoteConnection;
                isSsl = isSsl && ((SslRemoteConnection) remoteConnection).isSslEnabled();
                if (protocol == null) {
                    protocol = isSsl ? "https" : "http";
                }

                // The first tunnelled request inherits the CONNECT's start time, DNS, connect and
                // TLS timings and handshake sizes, so the tunnel setup cost is charged to it.
                // Later requests built in handleKeepAlive do not copy these timings.
                currentEvent = new ProxyEvent(context);
                currentEvent.initWithTransaction(connection, event);
                currentEvent.setProtocol(upgradeProtocol(protocol, httpRequestHeader));
                currentEvent.setDefaultPort(defaultPort);
                currentEvent.setHost(host);
                currentEvent.setPort(port);
                currentEvent.setStartTime(event.getStartTime());
                currentEvent.setDnsDuration(event.getDnsDuration());
                currentEvent.setConnectDuration(event.getConnectDuration());
                currentEvent.setSslDuration(event.getSslDuration());
                currentEvent.setClientSslDuration(event.getClientSslDuration());
                currentEvent.setRequestHandshakeSize(event.getRequestHandshakeSize());
                currentEvent.setResponseHandshakeSize(event.getResponseHandshakeSize());
                currentEvent.setKeptAlive(false);
                currentEvent.setClientKeptAlive(false);
                currentEvent.setSslInfo(event);
                context.requestStarted(currentEvent);

                // With the raw-host attribute set, the request's own Host header overrides the
                // CONNECT host.
                handleTunnelledRequest(httpRequestHeader, event.getAttribute(HOST_NAME_IS_RAW_KEY) != null);

                try {
                    // Opening this upstream may again meet an external proxy that refuses
                    // negotiation; the catch below relays that reply to the client.
                    RemoteConnection remoteHttpConnection = createUpstream(recordingSslConnector, connection, event);

                    if (isWebSocketUpgrade(currentEvent.getRequestHeader())) {
                        connection.setType(Connection.Type.WEBSOCKET);
                        handleWebSocket(remoteHttpConnection, connection);
                    } else {
                        // The connection type is HTTPS when TLS is enabled upstream and CONNECT
                        // otherwise. handleKeepAlive then serves this request and any further ones
                        // until the client or the exchange closes.
                        connection.setType(isSsl ? Connection.Type.HTTPS : Connection.Type.CONNECT);
                        handleKeepAlive(event, recordingSslConnector, remoteHttpConnection, connection, protocol, defaultPort, host, port);
                    }
                } catch (ConnectRemoteConnection.ExternalProxyNegotiationException e) {
                    // failure to negotiate with external proxy!
                    HttpOutputStream clientOut = clientConnection.getOutput();
                    clientOut.write(e.getBuffer());
                    clientOut.flush();
                }
            }
        } finally {
            try {
                // The upstream is closed whichever branch ran, including after an exception. A
                // SocketException whose message is exactly "Socket is closed" is not logged; any
                // other close failure is.
                connection.closeRemote();
            } catch (SocketException se) {
                if (!"Socket is closed".equals(se.getMessage())) {
                    LOG.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + se, se);
                }
            } catch (IOException ioe) {
                // other IOExceptions
                LOG.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + ioe, ioe);
            }
        }

        // The client connection is not reused after a CONNECT, even when its tunnelled requests
        // ended cleanly.
        return false;
    }

    /**
     * Removes entries in place through the iterator, keeping only h2 and http/1.1; a null list is
     * left alone.
     */
    private void filterProtocols(List<String> protocols) {
        if (protocols == null) {
            return;
        }
        for (Iterator<String> it = protocols.iterator(); it.hasNext(); ) {
            String next = it.next();
            if (!isSupportedProtocol(next)) {
                it.remove();
            }
        }
    }

    private static boolean isSupportedProtocol(String next) {
        return HTTP_2_PROTOCOL.equals(next) || (HTTP_1_PROTOCOL.equals(next));
    }

    /**
     * Overridable: supplies the settings used to negotiate the upstream, together with the
     * protocol list filtered in handleConnect. The default is a plain instance.
     */
    public ProxySettings createNegotiator(ProxyEvent event, ClientConnection clientConnection) {
        return new ProxySettings();
    }

    /**
     * Compares the application protocol negotiated on the client connection with h2; a null value
     * is simply not h2.
     */
    private static boolean usesHttp2(ClientConnection clientConnection) {
        return HTTP_2_PROTOCOL.equals(clientConnection.getApplicationProtocol());
    }

    private void startHttp2(ConnectRemoteConnection remoteConnection, Connection connection) throws IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Establishing HTTP/2 channel to " + currentEvent);
        }
        // run() blocks until the HTTP/2 session ends; the finally block in handleConnect then
        // closes the upstream.
        Http2ProxyHandler http2Handler = new Http2ProxyHandler(context, currentEvent, connection, clientConnection, remoteConnection);
        http2Handler.run();
    }

    /**
     * Default policy for an upstream connect failure in handleConnect: rethrow the exception
     * unchanged, though it is checked and undeclared, so the catches in serve classify it.
     * sneakyThrow throws by itself; the outer throw only makes the statement end the method.
     */
    public void handleIoFailure(ProxyEvent event, IOException ex) {
        throw sneakyThrow(ex);
    }

    /**
     * Returns the same connection by default. An override may return a different connection, which
     * handleConnect then uses for everything after.
     */
    public ClientConnection wrapClientConnection(ConnectRemoteConnection remoteConnection, ProxyEvent proxyEvent, ClientConnection clientConnection, Connection connection) throws IOException {
        return clientConnection;
    }

    /**
     * Rethrows ioe only to dispatch on its runtime type. A SocketException or EOFException means
     * the client stopped, so the CONNECT is marked complete and handling continues. Any other
     * IOException leaves unchanged through sneakyThrow. The two specific catches must stay before
     * the IOException catch.
     */
    public void onClientReadFailure(ProxyEvent proxyEvent, IOException ioe) {
        try {
            throw ioe;
        } catch (SocketException se) {
            context.connectComplete(proxyEvent);
        } catch (EOFException eof) {
            context.connectComplete(proxyEvent);
        } catch (IOException other) {
            throw sneakyThrow(other);
        }
    }

    /**
     * Default policy for I/O errors while reading the peeked header: rethrow the exception
     * unchanged.
     */
    public void handleUnexpectedIOException(ProxyEvent proxyEvent, IOException ioe) {
        throw sneakyThrow(ioe);
    }

    /**
     * Decides what the client sent first through the tunnel. It reads up to 32 bytes, pushes them
     * back and checks them, so the bytes stay available to whichever handler takes over.
     */
    private HttpFields readRequestHeader(ProxyEvent proxyEvent, HttpInputStream clientIn) {
        try {
            byte[] firstBytes = new byte[32];
            int len;
            try {
                // A negative read means end of stream. It is routed through onClientReadFailure as
                // an EOFException, which by default completes the CONNECT event.
                if ((len = clientIn.read(firstBytes)) < 0) {
                    throw new EOFException();
                }
            } catch (IOException ex) {
                onClientReadFailure(proxyEvent, ex);
                return null;
            }
            if (len == 0) {
                return null;
            }

            // Unread is required so the HTTP/2 handler, the tunnel pumps or readHeader see the
            // stream from its first byte.
            clientIn.unread(firstBytes, 0, len);

            // The preface check must come first: the preface begins with uppercase letters and a
            // space, which the request-line scan below would accept as a method.
            if (matchesHttp2Preface(firstBytes, 0, len)) {
                return null;
            } else {
                // check if it looks like the start of an HTTP header i.e. "GET /result-page HTTP..."
                boolean errors = true;
                // Leading CR and LF are skipped, uppercase ASCII letters form the method, and a
                // space after at least one letter ends the scan with a match. Any other byte
                // returns null; that includes a lowercase letter, a digit or a byte above 127,
                // which casts to a char outside A to Z. Examples: "GET / HTTP/1.1" passes at the
                // space after GET, "\r\nPOST /x" also passes, and "get /" fails at g.
                for (int i = 0; i < len; i++) {
                    char ch = (char) firstBytes[i];
                    if (errors && (ch == '\r' || ch == '\n')) {
                        // skip blank lines before the method
                        continue;
                    }
                    if (ch >= 'A' && ch <= 'Z') {
                        errors = false;
                        continue;
                    }
                    if (!errors && ch == ' ') {
                        // end of the method
                        break;
                    }
                    return null;
                }
                // errors is still true only if every peeked byte was CR or LF. If all peeked bytes
                // were uppercase letters with no space yet, errors is false and the header is read
                // anyway.
                if (errors) {
                    return null;
                } else {
                    // consistent with a HTTP request
                    clientIn.prepareHeader();
                    return clientIn.readHeader();
                }
            }
        } catch (IOException ex) {
            handleUnexpectedIOException(proxyEvent, ex);
            return null;
        }
    }

    /**
     * Compares only as many bytes as were read, up to the preface's 24, so a short read that
     * agrees so far counts as a match. For example, the 3 bytes PRI match, while PRO fails at the
     * third byte. offset is only the starting index into both arrays.
     */
    private static boolean matchesHttp2Preface(byte[] firstBytes, int offset, int len) {
        for (int i = offset; i < Math.min(len, HTTP2_PREFACE.length); i++) {
            if (firstBytes[i] != HTTP2_PREFACE[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns a request read from inside a CONNECT tunnel into the current event. Its request target
     * is combined with the tunnel's host, port and protocol into a full URL, then the usual
     * preparation, header hook and access check run. A ProxyDenyException from checkAccess
     * propagates out of handleConnect.
     */
    private void handleTunnelledRequest(HttpFields httpRequestHeader, boolean useHostHeader) throws HttpFieldsException, IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Received tunnelled request " + httpRequestHeader.getFirstLine());
        }

        String url;

        // Proxy-Connection belongs only on requests addressed to a proxy. Inside a tunnel it is
        // removed, and the removal is recorded in a notes list attribute on the event.
        if (httpRequestHeader.getField("Proxy-Connection") != null) {
            // remove this header completely
            currentEvent.addToListAttribute("com.xk72.charles.NOTES", "Removed invalid header: Proxy-Connection: " + httpRequestHeader.getField("Proxy-Connection"));
            httpRequestHeader.removeField("Proxy-Connection");
        }

        currentEvent.setRequestHeader(httpRequestHeader);
        currentEvent.setRequestHeaderSize((int) httpRequestHeader.getRawSize());

        url = parseRequestLine(currentEvent);

        // A host taken from the Host header drops everything from the first colon, so
        // api.example.com:8443 becomes api.example.com. The CONNECT port stays in use.
        if (useHostHeader) {
            String hostDomain = httpRequestHeader.getHost();
            if (hostDomain != null) {
                if (hostDomain.indexOf(':') != -1) {
                    hostDomain = hostDomain.substring(0, hostDomain.indexOf(':'));
                }
                currentEvent.setHost(hostDomain);
            }
        }

        context.prepareRequest(currentEvent);

        String protocol = currentEvent.getProtocol();
        String urlString = (protocol != null ? protocol : "http") + "://" + currentEvent.getHost() +
                (currentEvent.getPort() != -1 ? ":" + currentEvent.getPort() : "") +
                (url.startsWith("/") == false ? "/" : "") + url;

        URL fullUrl;
        try {
            fullUrl = UrlUtil.toURL(urlString);
        } catch (MalformedURLException e) {
            throw new IOException("Malformed HTTP URL \"" + urlString + "\"");
        }

        // Host and port are re-read from the parsed URL rather than kept from the inputs.
        currentEvent.setHost(fullUrl.getHost());
        currentEvent.setPort(fullUrl.getPort());

        // A slash added above is removed again from the stored file, so the target * is stored as
        // *, and an empty file stays empty.
        if (url.startsWith("/")) {
            currentEvent.setFile(fullUrl.getFile());
        } else {
            currentEvent.setFile(fullUrl.getFile().length() > 0 ?
                    fullUrl.getFile().substring(1) : "");
        }

        // A null protocol stays null on the event, even though http was used to build the URL.
        if (protocol != null) {
            currentEvent.setProtocol(fullUrl.getProtocol());
        } else {
            currentEvent.setProtocol(null);
        }

        if (currentEvent.getPath().length() == 0) {
            currentEvent.setPath("/");
        }

        prepareRequestHeader(currentEvent);

        context.requestHeadersReceived(currentEvent);
        context.checkAccess(currentEvent);
    }

    /**
     * Returns the upstream for currentEvent, reusing it when it is still connected. A new
     * ConnectRemoteConnection gets a fresh copy of the recorded settings, so each new upstream
     * repeats the CONNECT's negotiation without sharing that object. setRequestEvent ties it to
     * the CONNECT event, while handleConnect and bindExchange use the current request's event.
     */
    private RemoteConnection createUpstream(ProxySettings recordingSslConnector, Connection connection, ProxyEvent event) throws IOException {
        RemoteConnection remoteHttpConnection = connection.getRemoteConnection(currentEvent);
        if (remoteHttpConnection.isConnected()) {
            remoteHttpConnection.reuse(currentEvent);
        } else {
            if (remoteHttpConnection instanceof ConnectRemoteConnection) {
                ConnectRemoteConnection remoteConnectConnection = (ConnectRemoteConnection) remoteHttpConnection;
                remoteConnectConnection.setRequestEvent(event);
                remoteConnectConnection.handleConnect(currentEvent);
                // reuse existing negotiation
                ProxySettings copy = new ProxySettings();
                copy.copyFrom(recordingSslConnector);
                remoteConnectConnection.bindExchange(currentEvent, copy);
            } else {
                remoteHttpConnection.handleConnect(currentEvent);
            }
        }
        return remoteHttpConnection;
    }

    /**
     * Keeps serving HTTP/1 requests inside the intercepted tunnel until the exchange reports a
     * close (status 2), the client stops, the connection shuts down, or a WebSocket upgrade has been
     * handled: as for the first request, the tunnel ends with it. Each further request gets
     * a new event that shares the host, port and protocol of the CONNECT.
     */
    private void handleKeepAlive(final ProxyEvent proxyEvent, ProxySettings recordingSslConnector, RemoteConnection remoteHttpConnection, Connection connection, String protocol, int defaultPort, String host, int port) throws HttpFieldsException, IOException, ProxyException {
        // loop to support keep-alive for HTTP over SSL
        while (true) {
            // On the first pass currentEvent is the request prepared by handleConnect; later
            // passes use the event built at the bottom of the loop. proxyConnection is false and
            // sendConnectionClose is true for every tunnelled exchange.
            int status = new ExchangeHandler(context, currentEvent, clientConnection, remoteHttpConnection, false, true).handleExchange();
            // 2 means the connection was closed
            if (status == 2) {
                break;
            }
            HttpFields sslRequestHeader;
            try {
                HttpInputStream clientSslReader = clientConnection.getInput();
                try {
                    // isShuttingDown is checked before each header read, so a shutdown stops the
                    // loop between requests; markActive runs after the attempt either way.
                    if (connection.isShuttingDown(true)) {
                        // shutting down
                        break;
                    }
                    clientSslReader.prepareHeader();
                    sslRequestHeader = clientSslReader.readHeader();
                } finally {
                    connection.markActive();
                }
            } catch (EOFException e) {
                // End of stream or a socket error on the client side simply ends the loop. A TLS
                // error is recorded as a failure of the CONNECT event, not of the current request.
                break;
            } catch (SocketException e) {
                break;
            } catch (SSLException e) {
                proxyEvent.setException(e);
                context.exchangeFailed(proxyEvent);
                break;
            }

            // Each new request event shares the CONNECT's host, port and default port, and its
            // protocol, upgraded to ws or wss when the header asks for a WebSocket. It takes its
            // start time from when its own header arrived, and its TLS info from the previous
            // request's event.
            ProxyEvent nextEvent = new ProxyEvent(context);
            nextEvent.initWithTransaction(connection, proxyEvent);
            nextEvent.setProtocol(upgradeProtocol(protocol, sslRequestHeader));
            nextEvent.setDefaultPort(defaultPort);
            nextEvent.setHost(host);
            nextEvent.setPort(port);
            nextEvent.setStartTime(new Date(sslRequestHeader.getReceiveTime()));
            nextEvent.setKeptAlive(true);
            nextEvent.setClientKeptAlive(true);
            nextEvent.setSslInfo(currentEvent);
            currentEvent = nextEvent;
            context.requestStarted(currentEvent);

            // The same host-header rule as for the first tunnelled request applies, decided by the
            // attribute on the CONNECT event.
            handleTunnelledRequest(sslRequestHeader, proxyEvent.getAttribute(HOST_NAME_IS_RAW_KEY) != null);
            // The upstream is fetched again for each request and reconnected if it is no longer
            // connected. A WebSocket upgrade ends the loop once the socket has been handled.
            remoteHttpConnection = createUpstream(recordingSslConnector, connection, proxyEvent);
            if (isWebSocketUpgrade(currentEvent.getRequestHeader())) {
                handleWebSocket(remoteHttpConnection, connection);
                break;
            }
        }
    }

    /**
     * Relays raw bytes in both directions for a CONNECT whose tunnel is not intercepted, then
     * fires tunnelClosed, responseComplete and exchangeComplete. checkAccess runs before any byte
     * is moved, so a denial leaves the tunnel unopened.
     */
    private void handleTunnel(RemoteConnection tunnelConnection, Connection connection) throws ProxyException, IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Establishing HTTP tunnel to " + currentEvent);
        }

        currentEvent.setTunnel(true);

        context.requestHeadersReceived(currentEvent);
        context.checkAccess(currentEvent);

        HttpInputStream clientIn = clientConnection.getInput();
        HttpOutputStream clientOut = clientConnection.getOutput();
        HttpOutputStream tunnelOut = tunnelConnection.getOutputStream();
        HttpInputStream tunnelIn = tunnelConnection.getInputStream();

        // One pump per direction: client to upstream and upstream to client. Both are started
        // before the response is marked as started.
        Pump clientPump = new ClientTunnelPump(clientIn, tunnelOut, context, currentEvent);
        Pump tunnelPump = new RemoteTunnelPump(tunnelIn, clientOut, context, currentEvent);

        clientPump.start();
        tunnelPump.start();

        context.responseStarted(currentEvent);
        // Polls until either pump stops or pumpWhileOpen reports that a shutdown has been handled.
        // Each pass waits up to 100 ms on each pump before the state is checked again.
        synchronized (tunnelPump) {
            synchronized (clientPump) {
                while (tunnelPump.isRunning() && clientPump.isRunning() && !pumpWhileOpen(tunnelPump, clientPump, connection)) {
                    // wait for both pumps to terminate
                    try {
                        tunnelPump.wait(100);
                    } catch (InterruptedException ie) {
                    }
                    try {
                        clientPump.wait(100);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }
        // Both pumps are stopped even when only one ended, so one side closing ends the whole
        // tunnel.
        tunnelPump.stop();
        clientPump.stop();

        // Only the exception of the upstream-to-client pump is examined. With no response bytes
        // counted it is rethrown for serve to report. Once data has flowed, a closed connection or
        // a reset or broken pipe is ignored, and anything else is only logged.
        if (tunnelPump.getException() != null) {
            if (currentEvent.getResponseSize() == 0) {
                throw tunnelPump.getException();
            } else if (connection.isClosed() || isConnectionReset(tunnelPump.getException())) {
                // ignore
            } else {
                LOG.log(Level.WARNING, currentEvent + ": " + tunnelPump.getException(), tunnelPump.getException());
            }
        }
        currentEvent.setReceivingBuffer(null);
        currentEvent.setReceivingBufferLength(0);

        context.tunnelClosed(currentEvent);
        tunnelOut.flush();

        currentEvent.setEndTime(new Date());
        currentEvent.setReceivingBuffer(null);
        currentEvent.setReceivingBufferLength(0);

        // fire the exchange complete event so it is the last thing seen
        context.responseComplete(currentEvent);
        context.exchangeComplete(currentEvent);

        clientOut.flush();
    }

    /**
     * Forwards a WebSocket upgrade request and, if the server answers 101, relays data in both
     * directions until one side stops. Any other status is written back to the client as a normal
     * response, and the method returns.
     */
    private void handleWebSocket(RemoteConnection remoteHttpConnection, Connection connection) throws ProxyException, IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Handling WebSocket request to " + currentEvent);
        }

        currentEvent.setWebSocket(true);
        /*
         * HTTP 1.1 WebSocket protocol => follow HTTP headers with WebSocket data in both directions until client or remote closes
         * connection
         */

        ExchangeHandler exchangeHandler = new ExchangeHandler(context, currentEvent, clientConnection, remoteHttpConnection, false, true);
        // The request header goes upstream through the ExchangeHandler, and the response header is
        // read before anything is sent to the client.
        RemoteResponse remoteHttpIn = exchangeHandler.sendRequest((HttpFields) currentEvent.getRequestHeader());
        int status = remoteHttpIn.getHeader().getResponseStatus();

        if (status != HttpConstants.STATUS_SWITCHING_PROTOCOLS) {
            exchangeHandler.writeResponse((HttpFields) currentEvent.getRequestHeader(), remoteHttpIn.getHeader(), remoteHttpIn.getBody(), false);
            return;
        }

        context.responseStarted(currentEvent);

        HttpInputStream clientWebSocketIn = clientConnection.getInput();
        HttpOutputStream wsClientOut = clientConnection.getOutput();
        // The 101 header reaches the client before webSocketOpened fires.
        wsClientOut.writeHeader(remoteHttpIn.getHeader(), true);
        wsClientOut.flush();

        context.webSocketOpened(currentEvent);

        // Extensions are parsed from the server's response header, that is, what was negotiated.
        // Both pumps receive the same parsed list.
        String[] metaData = remoteHttpIn.getHeader().getFieldValues("Sec-WebSocket-Extensions");
        WebSocketExtension[] extensions = WebSocketExtensions.parse(metaData);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Negotiated WebSocket extensions: " + Arrays.toString(metaData));
        }

        OutputStream inboundWebSocketOut = remoteHttpConnection.getOutputStream();
        InputStream outboundWebSocketIn = remoteHttpConnection.getInputStream();

        // clientPump moves client bytes to the upstream; remotePump moves upstream bytes to the
        // client.
        Pump clientPump = new WebSocketClientPump(clientWebSocketIn, inboundWebSocketOut, context, currentEvent, extensions);
        Pump remotePump = new WebSocketRemotePump(outboundWebSocketIn, wsClientOut, context, currentEvent, extensions);

        clientPump.start();
        remotePump.start();

        synchronized (remotePump) {
            synchronized (clientPump) {
                while (remotePump.isRunning() && clientPump.isRunning() && !pumpWhileOpen(remotePump, clientPump, connection)) {
                    // wait for both pumps to terminate
                    try {
                        remotePump.wait(100);
                    } catch (InterruptedException ie) {
                    }
                    try {
                        clientPump.wait(100);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }

        // After stopping, drain(250) is called on each pump. Then all four streams are closed,
        // each close failure ignored so that every close is attempted.
        remotePump.stop();
        clientPump.stop();

        remotePump.drain(250);
        clientPump.drain(250);

        try {
            clientWebSocketIn.close();
        } catch (IOException e) {
            // ignore
        }
        try {
            outboundWebSocketIn.close();
        } catch (IOException e) {
            // ignore
        }
        try {
            inboundWebSocketOut.close();
        } catch (IOException e) {
            // ignore
        }
        try {
            wsClientOut.close();
        } catch (IOException e) {
            // ignore
        }

        // Same rule as for a tunnel: only the upstream pump's exception counts, and it is rethrown
        // only if no response bytes were recorded.
        if (remotePump.getException() != null) {
            if (currentEvent.getResponseSize() == 0) {
                throw remotePump.getException();
            } else if (connection.isClosed() || isConnectionReset(remotePump.getException())) {
                // ignore
            } else {
                LOG.log(Level.WARNING, currentEvent + ": " + remotePump.getException(), remotePump.getException());
            }
        }

        currentEvent.setEndTime(new Date());
        currentEvent.setReceivingBuffer(null);
        currentEvent.setReceivingBufferLength(0);

        // fire the exchange complete event so it is the last thing seen
        context.responseComplete(currentEvent);
        context.exchangeComplete(currentEvent);
    }

    /**
     * Matches the Upgrade header against websocket without regard to case; a null header or a
     * missing field gives false.
     */
    public static boolean isWebSocketUpgrade(Fields requestHeader) {
        return requestHeader != null &&
                ("websocket".equalsIgnoreCase(requestHeader.getField("Upgrade")));
    }

    /**
     * Same mapping as the start of handleConnect: sets the protocol and default port from a
     * well-known port, and clears the port to -1 when it equals that default.
     */
    private void applyPortProtocol(ProxyEvent proxyEvent) {
        String protocol;
        if ((protocol = protocolForPort(proxyEvent)) != null) {
            proxyEvent.setProtocol(protocol);
            try {
                int port = ProtocolDefaults.defaultPort(protocol);
                proxyEvent.setDefaultPort(port);
                if (port == proxyEvent.getPort()) {
                    proxyEvent.setPort(-1);
                }
            } catch (HttpUtils.UnsupportedProtocolException ue) {
                // ignore
            }
        }
    }

    /**
     * Overridable mapping from the event's port to a scheme: 80 and 8080 give http, 443 and 8443
     * give https, and any other port gives null.
     */
    protected String protocolForPort(ProxyEvent event) {
        int port = event.getPort();
        switch (port) {
            case 80:
                return "http";
            case 8080:
                return "http";
            case 443:
                return "https";
            case 8443:
                return "https";
            default:
                return null;
        }
    }

    /**
     * For a WebSocket upgrade, http becomes ws, https becomes wss and null becomes ws. Any other
     * protocol, or any request without the upgrade, is returned unchanged.
     */
    protected final String upgradeProtocol(String protocol, Fields requestHeader) {
        // check for upgrades
        if (isWebSocketUpgrade(requestHeader)) {
            if ("https".equals(protocol)) {
                protocol = "wss";
            } else if ("http".equals(protocol)) {
                protocol = "ws";
            } else if (protocol == null) {
                protocol = "ws";
            }
        }

        return protocol;
    }

    /**
     * Called from the pump wait loops with the upstream pump first and the client pump second. It
     * returns false while the connection is not shutting down. During shutdown it keeps draining:
     * drain(250) on the client pump returns a time, and the upstream pump drains since that time.
     * It returns true once the client pump has been idle since then or either pump stops, so the
     * waiting loop exits.
     */
    private static boolean pumpWhileOpen(Pump writePump, Pump readPump, Connection connection) {
        // once the connection is shutting down, keep both pumps going until the read side goes idle
        if (connection.isShuttingDown(false)) {
            while (writePump.isRunning() && readPump.isRunning()) {
                long lastRead = readPump.drain(250);
                writePump.drainSince(250, lastRead);

                if (readPump.isIdleSince(lastRead)) {
                    // timeout on reading => remote is dead
                    return true;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Classifies by message text: a message containing "Connection reset" or "Broken pipe" counts
     * as a reset, and a null message never does.
     */
    private static boolean isConnectionReset(IOException ioException) {
        String message = ioException.getMessage();
        if (message != null) {
            if (message.indexOf("Connection reset by peer") != -1) {
                return true;
            } else if (message.indexOf("Connection reset") != -1) {
                return true;
            } else if (message.indexOf("Broken pipe") != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A reset or broken pipe counts as the remote ending the exchange: the event gets its end time
     * and is reported complete. Anything else is rethrown for serve to report as an error.
     */
    private void closeOnReset(IOException e) throws IOException {
        if (isConnectionReset(e)) {
            // a connection reset indicates the remote dropped the connection
            markTransactionEnd(currentEvent);
            context.exchangeComplete(currentEvent);
        } else {
            throw e;
        }
    }

    /**
     * Like isConnectionReset but without the broken-pipe case, so a broken-pipe SocketException
     * reaches the error path in serve.
     */
    private static boolean isSocketReset(SocketException ioException) {
        String message = ioException.getMessage();
        if (message != null) {
            if (message.indexOf("Connection reset by peer") != -1) {
                return true;
            } else if (message.indexOf("Connection reset") != -1) {
                return true;
            }
        }
        return false;
    }

    private void handleSocketReset(SocketException e) throws SocketException {
        if (isSocketReset(e)) {
            // a connection reset indicates the remote dropped the connection
            markTransactionEnd(currentEvent);
            context.exchangeComplete(currentEvent);
        } else {
            throw e;
        }
    }

    /**
     * An end time that is already recorded on the event is kept.
     */
    private static void markTransactionEnd(ProxyEvent event) {
        // record the end of the transaction unless already set
        event.setTransactionEndIfUnset(new Date());
    }

    /**
     * Reads the next request header. An EOFException from reading propagates to serve, which
     * treats it as the client closing while idle. The start time is the header's receive time.
     * requestStarted fires before the header is stored, so at that callback the event does not yet
     * hold this header.
     */
    private void readRequest(ProxyEvent proxyEvent, HttpInputStream clientReader) throws IOException {
        clientReader.prepareHeader();
        HttpFields requestHeader = clientReader.readHeader();
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Received request " + requestHeader.getFirstLine());
        }

        proxyEvent.setStartTime(new Date(requestHeader.getReceiveTime()));

        context.requestStarted(proxyEvent);

        proxyEvent.setRequestHeader(requestHeader);
        proxyEvent.setRequestHeaderSize((int) requestHeader.getRawSize());
    }

    /**
     * Copies the method and protocol version from the request line onto the event and returns the
     * request target; for CONNECT, serve expects host:port.
     */
    protected String parseRequestLine(ProxyEvent event) throws HttpFieldsException {
        event.setMethod(((HttpFields) event.getRequestHeader()).getRequestMethod());
        event.setProtocolVersion(((HttpFields) event.getRequestHeader()).getRequestProtocolVersion());

        return ((HttpFields) event.getRequestHeader()).getRequestString();
    }

    protected void setRequestUrl(ProxyEvent event, String url) throws ProxyException {
        URL fullUrl;
        try {
            fullUrl = UrlUtil.toURL(url);
        } catch (MalformedURLException e) {
            if (!url.startsWith("/")) {
                throw new ProxyException("Malformed request URL \"" + url + "\"");
            }

            if (context.isTransparent() || context.allowsRelativeUrls()) {
                Fields fields = event.getRequestHeader();
                String host = fields.getHost();
                String urlWithDomain = upgradeProtocol("http", fields) + "://" + host + url;

                try {
                    fullUrl = UrlUtil.toURL(urlWithDomain);
                } catch (MalformedURLException e1) {
                    throw new ProxyException("Malformed request URL \"" + urlWithDomain + "\"");
                }
            } else {
                throw new ProxyException("Malformed request URL \"" + url + "\". Consider enabling Transparent proxying.");
            }
        }

        String protocol = fullUrl.getProtocol();

        event.setHost(fullUrl.getHost());
        event.setPort(fullUrl.getPort());
        event.setFile(fullUrl.getFile());
        event.setProtocol(protocol);
        event.setDefaultPort(UrlUtil.getDefaultPort(fullUrl));

        // An empty file means no path was given, so the path becomes /.
        if (fullUrl.getFile().length() == 0) {
            event.setPath("/");
        }
    }

    /**
     * Called once the request headers have been read.
     */
    protected void prepareRequestHeader(ProxyEvent event) {
        // do nothing
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic type arguments are erased, so this cast checks nothing and the original
        // throwable leaves unchanged. Callers infer T as an unchecked type and need not declare
        // the exception.
        throw (T) thrown;
    }

}
