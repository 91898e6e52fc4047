/*
 * Records one request/response exchange: the request line parts, client and remote addresses,
 * headers, byte counts, timings, TLS details, outcome flags and named attributes. Handler code
 * fills it in through setters as the exchange goes on. Each event is tied to the Connection that
 * serves it. The first event on a connection takes the client address from the socket, while a
 * kept-alive follow-on copies it from the previous event. getURL rebuilds a URL string from the
 * stored parts, with a bare host:port form for CONNECT.
 */
package com.xk72.proxy;

import com.xk72.proxy.core.ProxyContext;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One exchange: a request, its response and how they went.
 */
public final class ProxyEvent {

    private final ProxyContext source;
    private Connection connection;
    /**
     * Volatile, so a status set on one thread is seen by another thread calling getStatus.
     */
    private volatile ProxyEventStatus status = ProxyEventStatus.NEW;

    private String method;
    private String protocol;
    private String protocolVersion;
    private String host;
    /**
     * -1 means the request named no explicit port; getPortOrDefault and getURL both test for it.
     */
    private int port = -1;
    private int defaultPort = -1;
    /**
     * The path starts empty, and a null query means there was no '?' at all, which differs from an
     * empty query.
     */
    private String path = "";
    private String query;
    private InetAddress remoteAddress;
    private int remotePort;
    private InetAddress clientAddress;
    private int clientPort;

    private Fields requestHeader;
    private Fields responseHeader;
    private int requestHeaderSize;
    private long requestSize;
    private long responseSize;
    private int requestHandshakeSize;
    private int responseHandshakeSize;

    private Date startTime;
    private Date endTime;
    private Date transactionEnd;
    private long dnsDuration;
    private long connectDuration;
    private long sslDuration;
    private long clientSslDuration;
    private String sslProtocol;
    private String sslCipherSuite;

    private Exception exception;
    private boolean keptAlive;
    private boolean clientKeptAlive;
    private boolean tunnel;
    private boolean webSocket;
    /**
     * A plain HashMap with no synchronisation.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private byte[] receivingBuffer;
    private int receivingBufferLength;

    public ProxyEvent(ProxyContext source) {
        this.source = source;
    }

    public ProxyContext getSource() {
        return source;
    }

    /**
     * The client address is the socket's remote end, as seen by the proxy.
     */
    public void initWithClientConnection(Connection connection, ClientConnection client) {
        this.connection = connection;
        this.clientAddress = client.getRemoteAddress();
        this.clientPort = client.getRemotePort();
    }

    /**
     * Starts the next exchange on the same client connection as the previous one.
     */
    public void initWithTransaction(Connection connection, ProxyEvent previous) {
        // Copying from the previous event means a follow-on exchange needs no ClientConnection.
        this.connection = connection;
        this.clientAddress = previous.clientAddress;
        this.clientPort = previous.clientPort;
    }

    public ProxyEventStatus getStatus() {
        return status;
    }

    public void setStatus(ProxyEventStatus status) {
        this.status = status;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getDefaultPort() {
        return defaultPort;
    }

    public void setDefaultPort(int defaultPort) {
        this.defaultPort = defaultPort;
    }

    public int getPortOrDefault() {
        // For example, port -1 with defaultPort 443 gives 443; when both are -1 the result is -1.
        return port != -1 ? port : defaultPort;
    }

    /**
     * The path with its query, as in a request line.
     */
    public String getFile() {
        // Path "/a" with query "x=1" gives "/a?x=1", with an empty query "/a?", and with a null
        // query "/a".
        return query == null ? path : path + "?" + query;
    }

    public void setFile(String file) {
        // Splits at the first '?', so "/a?b?c" gives path "/a" and query "b?c"; getFile then
        // rebuilds the same string.
        int q = file.indexOf('?');
        path = q == -1 ? file : file.substring(0, q);
        query = q == -1 ? null : file.substring(q + 1);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        // The query is left as it was, so getFile still appends it.
        this.path = path;
    }

    public InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(InetAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public InetAddress getClientAddress() {
        return clientAddress;
    }

    public Fields getRequestHeader() {
        return requestHeader;
    }

    public void setRequestHeader(Fields requestHeader) {
        this.requestHeader = requestHeader;
    }

    public Fields getResponseHeader() {
        return responseHeader;
    }

    public void setResponseHeader(Fields responseHeader) {
        this.responseHeader = responseHeader;
    }

    public void setRequestHeaderSize(int requestHeaderSize) {
        this.requestHeaderSize = requestHeaderSize;
    }

    public long getRequestSize() {
        return requestSize;
    }

    public void setRequestSize(long requestSize) {
        this.requestSize = requestSize;
    }

    public long getResponseSize() {
        return responseSize;
    }

    public void setResponseSize(long responseSize) {
        this.responseSize = responseSize;
    }

    public int getRequestHandshakeSize() {
        return requestHandshakeSize;
    }

    public void setRequestHandshakeSize(int requestHandshakeSize) {
        this.requestHandshakeSize = requestHandshakeSize;
    }

    public int getResponseHandshakeSize() {
        return responseHandshakeSize;
    }

    public void setResponseHandshakeSize(int responseHandshakeSize) {
        this.responseHandshakeSize = responseHandshakeSize;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * The first call wins and later ones are ignored, so the earliest end time is kept.
     */
    public void setTransactionEndIfUnset(Date transactionEnd) {
        if (this.transactionEnd == null) {
            this.transactionEnd = transactionEnd;
        }
    }

    public long getDnsDuration() {
        return dnsDuration;
    }

    public void setDnsDuration(long dnsDuration) {
        this.dnsDuration = dnsDuration;
    }

    public long getConnectDuration() {
        return connectDuration;
    }

    public void setConnectDuration(long connectDuration) {
        this.connectDuration = connectDuration;
    }

    public long getSslDuration() {
        return sslDuration;
    }

    public void setSslDuration(long sslDuration) {
        this.sslDuration = sslDuration;
    }

    public long getClientSslDuration() {
        return clientSslDuration;
    }

    public void setClientSslDuration(long clientSslDuration) {
        this.clientSslDuration = clientSslDuration;
    }

    public void setSslSession(String sslProtocol, String sslCipherSuite) {
        this.sslProtocol = sslProtocol;
        this.sslCipherSuite = sslCipherSuite;
    }

    /**
     * Copies the TLS details of the exchange that opened the connection.
     */
    public void setSslInfo(ProxyEvent event) {
        // Only the protocol and cipher suite are copied; the handshake durations and sizes stay
        // this event's own.
        this.sslProtocol = event.sslProtocol;
        this.sslCipherSuite = event.sslCipherSuite;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public void setKeptAlive(boolean keptAlive) {
        this.keptAlive = keptAlive;
    }

    public void setClientKeptAlive(boolean clientKeptAlive) {
        this.clientKeptAlive = clientKeptAlive;
    }

    public void setTunnel(boolean tunnel) {
        this.tunnel = tunnel;
    }

    public void setWebSocket(boolean webSocket) {
        this.webSocket = webSocket;
    }

    public Object getAttribute(String name) {
        // Returns null for a missing name.
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @SuppressWarnings("unchecked")
    public void addToListAttribute(String name, Object value) {
        ((List<Object>) attributes.computeIfAbsent(name, k -> new ArrayList<Object>())).add(value);
    }

    public void setReceivingBuffer(byte[] receivingBuffer) {
        this.receivingBuffer = receivingBuffer;
    }

    public void setReceivingBufferLength(int receivingBufferLength) {
        this.receivingBufferLength = receivingBufferLength;
    }

    /**
     * The URL of the exchange; host and port alone for a CONNECT or a relayed socket.
     */
    public String getURL() {
        if ("CONNECT".equals(method)) {
            return ("socket".equals(protocol) ? "socket://" : "") + host + ":" + getPortOrDefault();
        }
        return (protocol == null ? "http" : protocol) + "://" + host + (port != -1 ? ":" + port : "") + getFile();
    }

    @Override
    public String toString() {
        return method + " " + getURL();
    }
}
