/*
 * Accepts clients on a port. start binds the ServerSocket and starts an accept thread. That thread
 * hands each socket to its own daemon worker, which builds a new handler through createHandler and
 * closes the socket when handling ends or throws. stop closes the listening socket, which ends the
 * accept loop, and shuts down each connection from getConnections.
 */
package com.xk72.proxy.server;

import com.xk72.proxy.ClientConnection;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ConnectionHandler;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.ssl.SSLProxyHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens on a port and serves each accepted client on its own thread with a new handler. This
 * class serves the HTTP proxy; subclasses serve other protocols through createHandler.
 */
public class ProxyServer extends ProxyContext {

    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.server.ProxyServer");

    private int port;
    private boolean socketMode;
    private ServerSocket serverSocket;

    public int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * In socket mode bytes are relayed as they come, so small writes are not delayed.
     */
    public void setSocketMode(boolean socketMode) {
        this.socketMode = socketMode;
    }

    /**
     * A new handler per connection, so no handler state is shared between clients.
     */
    protected ConnectionHandler createHandler() {
        return new SSLProxyHandler(this);
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(port);
        Thread acceptor = new Thread(this::acceptLoop, getClass().getSimpleName() + " :" + getPort());
        acceptor.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Connection connection : getConnections()) {
            connection.shutdown();
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                // TCP_NODELAY is set from socketMode when a socket is accepted, so changing the
                // mode affects only later connections.
                socket.setTcpNoDelay(socketMode);
                Thread worker = new Thread(() -> serve(socket), "client " + socket.getRemoteSocketAddress());
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // Closing the server socket in stop makes accept throw; this check keeps that from
                // being logged as a warning.
                if (!serverSocket.isClosed()) {
                    LOG.log(Level.WARNING, "Accept failed: " + e, e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try {
            createHandler().handle(new ClientConnection(socket));
        } catch (Exception e) {
            // A failing handler ends only its own client and is logged at FINE.
            LOG.log(Level.FINE, "Connection from " + socket.getRemoteSocketAddress() + " ended: " + e, e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
