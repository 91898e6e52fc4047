/*
 * Wraps an accepted client socket with HTTP input and output streams and exposes the socket's
 * addresses and negotiated ALPN protocol. A caller may pass an input stream that already holds
 * bytes read from the socket, so those bytes stay readable, while output is always a new stream on
 * the socket. sendError builds a plain-text body with errorText and writes a status line, headers
 * and that body. It then records the header and body size on the exchange, even when writing to
 * the client failed.
 */
package com.xk72.proxy;

import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;

/**
 * The socket of an accepted client, plain or TLS.
 */
public class ClientConnection {

    private final Socket socket;
    private final HttpInputStream input;
    private final HttpOutputStream output;

    public ClientConnection(Socket socket) throws IOException {
        this(socket, new HttpInputStream(socket.getInputStream()));
    }

    /**
     * Uses an input that may already hold bytes read from the socket.
     */
    public ClientConnection(Socket socket, HttpInputStream input) throws IOException {
        this.socket = socket;
        this.input = input;
        // The output stream is made here whichever constructor ran.
        this.output = new HttpOutputStream(socket.getOutputStream());
    }

    public Socket getSocket() {
        return socket;
    }

    public HttpInputStream getInput() {
        return input;
    }

    public HttpOutputStream getOutput() {
        return output;
    }

    /**
     * The protocol agreed by ALPN on a TLS connection, else null.
     */
    public String getApplicationProtocol() {
        if (socket instanceof SSLSocket) {
            String protocol = ((SSLSocket) socket).getApplicationProtocol();
            // SSLSocket gives null before the handshake has settled the protocol and an empty
            // string when ALPN was not used; both map to null so callers test a single value.
            return protocol == null || protocol.isEmpty() ? null : protocol;
        }
        return null;
    }

    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public InetAddress getRemoteAddress() {
        // The peer of the accepted socket, that is, the client.
        return socket.getInetAddress();
    }

    public int getRemotePort() {
        return socket.getPort();
    }

    public void close() throws IOException {
        socket.close();
    }

    /**
     * Answers the client with an error page whose text follows the error key. The event, when
     * given, is the exchange that the error answers.
     */
    public void sendError(ProxyEvent event, int status, String errorKey, Exception exception, boolean closeTransaction, boolean transparent) throws ProxyException {
        String text = errorText(errorKey, exception) + "\n";
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        HttpFields header = new HttpFields();
        // Only 403 gets the reason "Forbidden"; any other status gets "Service Unavailable".
        header.setResponseStatus("HTTP/1.1", status, status == 403 ? "Forbidden" : "Service Unavailable");
        header.addField("Content-Type", "text/plain; charset=utf-8");
        // The length counts UTF-8 bytes, so for a message with non-ASCII characters it exceeds the
        // character count.
        header.addField("Content-Length", String.valueOf(body.length));
        if (closeTransaction) {
            // The flag picks which header carries "close": Connection when transparent,
            // Proxy-Connection otherwise.
            header.addField(transparent ? "Connection" : "Proxy-Connection", "close");
        }
        // Write failures are swallowed, so the event below is still filled in and the caller sees
        // no exception from a vanished client.
        try {
            output.writeHeader(header, false);
            output.write(body);
            output.flush();
        } catch (IOException e) {
            // the client has gone
        }
        // With a null event the response goes out but nothing is recorded.
        if (event != null) {
            event.setResponseHeader(header);
            event.setResponseSize(body.length);
        }
    }

    private static String errorText(String errorKey, Exception exception) {
        // The detail is ": " plus the message, or empty when there is no exception or it has no
        // message. For example, an exception with message "foo.test" under "unknownhost" gives
        // "The host name could not be resolved: foo.test".
        String detail = exception == null || exception.getMessage() == null ? "" : ": " + exception.getMessage();
        if ("unknownhost".equals(errorKey)) {
            return "The host name could not be resolved" + detail;
        } else if ("unknownhost.externalproxy".equals(errorKey)) {
            return "The external proxy could not be found" + detail;
        } else if ("connect".equals(errorKey)) {
            return "Failed to connect to the remote host" + detail;
        } else if ("connect.externalproxy".equals(errorKey)) {
            return "Failed to connect to the external proxy" + detail;
        } else if ("deny".equals(errorKey)) {
            // The deny text never includes the exception detail.
            return "Access to this location is blocked by the proxy";
        }
        // Any other key uses the exception's toString, which carries its class name, for example
        // "...: java.io.IOException: reset".
        return "The proxy failed to complete the request" + (exception == null ? "" : ": " + exception);
    }
}
