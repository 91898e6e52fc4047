/*
 * For each client of a port forward, registers a Connection with the context, connects to the
 * forward's fixed target host and port through ForwardingConnector, and relays bytes both ways.
 */
package com.xk72.proxy.forwarding;

import com.xk72.proxy.ClientConnection;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.handler.ConnectionHandler;

import java.io.IOException;
import java.net.Socket;

/**
 * Joins each client of a port forward to the forward's target and relays bytes both ways.
 */
final class ForwardingHandler extends ConnectionHandler {

    private final ForwardingConnector connector;

    ForwardingHandler(ForwardingConnector connector, ProxyContext context) {
        super(context);
        this.connector = connector;
    }

    @Override
    public void handle(ClientConnection client) throws IOException {
        Connection connection = new Connection(proxyService, null, client, null);
        proxyService.addConnection(connection);
        ProxyEvent event = new ProxyEvent(proxyService);
        // Try-with-resources closes the target socket once relay returns or throws.
        try (Socket target = ForwardingConnector.connect(event, connection, client, connector.targetHost, null, connector.targetPort)) {
            connection.setType(Connection.Type.SOCKS);
            ForwardingConnector.relay(event, client, target);
        } catch (IOException e) {
            // An IOException from connecting or relaying is recorded on the event and reported as
            // a failed exchange.
            event.setException(e);
            proxyService.exchangeFailed(event);
        } finally {
            // Runs on success and failure alike, so the client is closed and the connection always
            // leaves the context's set.
            client.close();
            connection.close();
            proxyService.removeConnection(connection);
        }
    }
}
