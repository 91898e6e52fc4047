/*
 * Holds a proxy server's settings and its set of open connections, opens remote sockets through
 * its RemoteConnector, and moves each ProxyEvent through its ProxyEventStatus stages. Each stage
 * notification goes through advance, which only moves a status forward, so a late or repeated
 * notification cannot set an exchange back. The four finishing methods go through finish, which
 * ends an exchange at most once. Both lock the event while they check and set its status, so
 * several threads can notify the same event. A finished exchange that read a request is logged
 * with its status code and response size, and a failed or aborted one with its exception.
 */
package com.xk72.proxy.core;

import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.net.LocationPattern;
import com.xk72.proxy.Connection;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.server.RemoteConnector;
import com.xk72.proxy.ssl.SslKeyStore;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * What a handler or a remote connection asks of the server it runs in: its settings, the
 * connections it has open, remote sockets, and the notifications that move each exchange
 * through its stages. A finished or failed exchange is logged in one line.
 */
public abstract class ProxyContext {

    private static final Logger LOG = Logger.getLogger("com.xk72.proxy");

    private boolean transparent;
    private boolean allowRelativeUrls;
    /**
     * Starts empty, so checkAccess blocks nothing until setBlockedLocations runs; the setter keeps
     * the caller's list itself, so later changes to that list take effect.
     */
    private List<LocationPattern> blockedLocations = new ArrayList<LocationPattern>();
    private RemoteConnector remoteConnector = new RemoteConnector();
    private SslKeyStore sslKeyStore;
    /**
     * A concurrent key set, so connections can be added, removed and iterated from different
     * threads without further locking.
     */
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public boolean allowsRelativeUrls() {
        return allowRelativeUrls;
    }

    public void setBlockedLocations(List<LocationPattern> blockedLocations) {
        this.blockedLocations = blockedLocations;
    }

    public RemoteConnector getRemoteConnector() {
        return remoteConnector;
    }

    public void setRemoteConnector(RemoteConnector remoteConnector) {
        this.remoteConnector = remoteConnector;
    }

    /**
     * The root certificate authority for TLS interception, or null where interception is off.
     */
    public SslKeyStore getSslKeyStore() {
        return sslKeyStore;
    }

    public void setSslKeyStore(SslKeyStore sslKeyStore) {
        this.sslKeyStore = sslKeyStore;
    }

    /**
     * Throws ProxyDenyException when the event's location is blocked.
     */
    public void checkAccess(ProxyEvent event) {
        // Matches on protocol, host and port; getPortOrDefault gives a port number even when the
        // event's URL names none.
        if (LocationMatcher.matches(new Location(event.getProtocol(), event.getHost(), event.getPortOrDefault()), blockedLocations)) {
            throw new ProxyDenyException("Access to " + event.getURL() + " is blocked");
        }
    }

    public boolean usesExternalProxy(String host, String protocol) {
        return remoteConnector.usesProxy(host, protocol);
    }

    /**
     * Opens a socket to the given host, directly or through the external proxy.
     */
    public Socket openConnection(String protocol, InetAddress address, String host, int port) throws IOException {
        // Whether the socket goes direct or through an external proxy is decided by the
        // RemoteConnector, the same one that usesExternalProxy asks.
        return remoteConnector.connect(protocol, address, host, port);
    }

    public void addConnection(Connection connection) {
        connections.add(connection);
    }

    public void removeConnection(Connection connection) {
        connections.remove(connection);
    }

    protected Set<Connection> getConnections() {
        return connections;
    }

    public void requestStarted(ProxyEvent event) {
        advance(event, ProxyEventStatus.STARTED);
    }

    public void prepareRequest(ProxyEvent event) {
        advance(event, ProxyEventStatus.PREPARED);
    }

    public void requestHeadersReceived(ProxyEvent event) {
        advance(event, ProxyEventStatus.REQUEST_HEADERS);
    }

    public void beforeConnect(ProxyEvent event) {
        advance(event, ProxyEventStatus.BEFORE_CONNECT);
    }

    public void dnsStarted(ProxyEvent event) {
        advance(event, ProxyEventStatus.DNS);
    }

    public void connectStarted(ProxyEvent event) {
        advance(event, ProxyEventStatus.CONNECTING);
    }

    public void connected(ProxyEvent event) {
        advance(event, ProxyEventStatus.CONNECTED);
    }

    public void requestComplete(ProxyEvent event) {
        advance(event, ProxyEventStatus.REQUEST_COMPLETE);
    }

    public void requestFlushed(ProxyEvent event) {
        advance(event, ProxyEventStatus.REQUEST_FLUSHED);
    }

    public void responseStarted(ProxyEvent event) {
        advance(event, ProxyEventStatus.RESPONSE_STARTED);
    }

    /**
     * An opened WebSocket has no stage of its own and counts as a started response.
     */
    public void webSocketOpened(ProxyEvent event) {
        advance(event, ProxyEventStatus.RESPONSE_STARTED);
    }

    public void responseComplete(ProxyEvent event) {
        advance(event, ProxyEventStatus.RESPONSE_COMPLETE);
    }

    public void tunnelClosed(ProxyEvent event) {
        // A closed tunnel likewise counts as a completed response.
        advance(event, ProxyEventStatus.RESPONSE_COMPLETE);
    }

    /**
     * The CONNECT that opened a tunnel is finished: the client left, or its requests are now
     * exchanges of their own.
     */
    public void connectComplete(ProxyEvent event) {
        // Ends the event exactly as exchangeComplete does.
        finish(event, ProxyEventStatus.COMPLETE, null);
    }

    public void exchangeComplete(ProxyEvent event) {
        finish(event, ProxyEventStatus.COMPLETE, null);
    }

    public void exchangeFailed(ProxyEvent event) {
        finish(event, ProxyEventStatus.EXCEPTION, "failed");
    }

    public void exchangeAborted(ProxyEvent event) {
        finish(event, ProxyEventStatus.EXCEPTION, "aborted");
    }

    private static void advance(ProxyEvent event, ProxyEventStatus status) {
        synchronized (event) {
            // Only a later stage replaces the current one: an event at CONNECTED given DNS stays
            // at CONNECTED. No advance target is later than RESPONSE_COMPLETE, so an event at
            // COMPLETE or EXCEPTION is never changed here.
            if (event.getStatus().before(status)) {
                event.setStatus(status);
            }
        }
    }

    private static void finish(ProxyEvent event, ProxyEventStatus status, String failure) {
        synchronized (event) {
            // An event already at COMPLETE or EXCEPTION is left alone and not logged again, so
            // exchangeComplete followed by exchangeFailed keeps COMPLETE and logs one line.
            if (!event.getStatus().before(ProxyEventStatus.COMPLETE)) {
                return;
            }
            event.setStatus(status);
        }
        // Logging runs outside the lock, after the status has been set.
        if (event.getMethod() == null) {
            // no request was read: the client left between exchanges
            return;
        }
        if (failure != null) {
            LOG.info(event + " " + failure + ": " + event.getException());
        } else {
            Fields response = event.getResponseHeader();
            // The code is -1 when the response header is not an HttpFields or has no status line,
            // and is then printed as "-".
            int code = response instanceof HttpFields ? ((HttpFields) response).getResponseStatus() : -1;
            LOG.info(event + " " + (code == -1 ? "-" : String.valueOf(code)) + " " + event.getResponseSize() + " bytes");
        }
    }
}
