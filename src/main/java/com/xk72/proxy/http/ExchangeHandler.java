package com.xk72.proxy.http;

import com.xk72.proxy.ClientConnection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.io.CapturingOutputStream;
import com.xk72.proxy.io.ChunkedInputStream;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Carries one HTTP/1 request from the client to the remote connection and its response back.
 */
public class ExchangeHandler implements HttpConstants {

    private final ProxyContext context;
    private final ProxyEvent event;
    private final ClientConnection client;
    private final HttpOutputStream clientOutput;
    private final RemoteConnection remote;
    private final boolean proxyConnection;
    private final boolean sendConnectionClose;

    public ExchangeHandler(ProxyContext context, ProxyEvent event, ClientConnection client, RemoteConnection remote, boolean proxyConnection, boolean sendConnectionClose) {
        this(context, event, client, client.getOutput(), remote, proxyConnection, sendConnectionClose);
    }

    /**
     * @param proxyConnection the remote is an external proxy, so the request goes in absolute form
     * @param sendConnectionClose ask the remote to close the connection after the response
     */
    public ExchangeHandler(ProxyContext context, ProxyEvent event, ClientConnection client, HttpOutputStream clientOutput, RemoteConnection remote, boolean proxyConnection, boolean sendConnectionClose) {
        this.context = context;
        this.event = event;
        this.client = client;
        this.clientOutput = clientOutput;
        this.remote = remote;
        // a tunnel's requests reach the origin through it, so they go in origin form
        this.proxyConnection = proxyConnection && !(remote instanceof ConnectRemoteConnection);
        this.sendConnectionClose = sendConnectionClose;
    }

    /**
     * Returns 1 when the client connection stays open for another request, 2 when it is to be
     * closed.
     */
    public int handleExchange() throws IOException {
        HttpFields request = (HttpFields) event.getRequestHeader();
        RemoteResponse response = sendRequest(request);
        // Decided before writing, since writeResponse must tell the client when the connection
        // closes after this response.
        boolean keepClient = shouldPersist(request, response.getHeader(), true, !response.isFramed());
        writeResponse(request, response.getHeader(), response.getBody(), keepClient);
        // Marked only after the whole body was copied, so a reused remote connection starts at a
        // message boundary.
        if (shouldPersist(request, response.getHeader(), false, !response.isFramed())) {
            remote.markPersistent();
        } else {
            remote.close();
        }
        return keepClient ? 1 : 2;
    }

    /**
     * Sends the request header and body to the remote connection and reads the response header.
     */
    public RemoteResponse sendRequest(HttpFields request) throws IOException {
        HttpFields outgoing = new HttpFields();
        // An external proxy needs the absolute URL, an origin only the path; an empty path is sent
        // as "/".
        String target = proxyConnection ? event.getURL() : event.getFile();
        outgoing.setRequest(event.getMethod(), target.isEmpty() ? "/" : target, request.getRequestProtocolVersion());
        outgoing.getFields().addAll(request.getFields());
        // Proxy-Connection is never forwarded; Proxy-Authorization goes only to an external proxy.
        outgoing.removeField(HEADER_PROXY_CONNECTION);
        if (!proxyConnection) {
            outgoing.removeField(HEADER_PROXY_AUTHORIZATION);
        } else {
            ProxyAuthenticator.authorize(context, outgoing);
        }
        // Upgrade requests are left alone, since setting Connection to close would replace the
        // Connection: Upgrade they need.
        if (sendConnectionClose && request.getField("Upgrade") == null) {
            outgoing.setField(HEADER_CONNECTION, CLOSE);
        }
        if ("100-continue".equalsIgnoreCase(request.getField("Expect")) && clientOutput != null) {
            // the body is sent on at once, so the client is told to go ahead
            outgoing.removeField("Expect");
            clientOutput.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            clientOutput.flush();
        }
        writeRequestHeader(outgoing, false);
        // Without a client only the header is sent, with no body.
        if (client != null) {
            HttpOutputStream remoteOut = remote.getOutputStream();
            event.setRequestSize(copyBody(bodyOf(request, client.getInput()), remoteOut, isChunked(request)));
        }
        // Flushed before waiting for the response, or the remote may never see the end of the
        // request.
        remote.getOutputStream().flush();
        context.requestComplete(event);
        context.requestFlushed(event);

        HttpFields responseHeader = readResponseHeader(false);
        event.setResponseHeader(responseHeader);
        int status = responseHeader.getResponseStatus();
        HttpInputStream remoteIn = remote.getInputStream();
        // These responses never carry a body, whatever their headers say; after a 101 the
        // connection speaks the upgraded protocol.
        if (METHOD_HEAD.equals(event.getMethod()) || status == STATUS_NO_CONTENT || status == STATUS_NOT_MODIFIED || status == STATUS_SWITCHING_PROTOCOLS) {
            return new RemoteResponse(responseHeader, new ByteArrayInputStream(new byte[0]), true);
        } else if (isChunked(responseHeader) || responseHeader.getLongField(HEADER_CONTENT_LENGTH) >= 0) {
            return new RemoteResponse(responseHeader, bodyOf(responseHeader, remoteIn), true);
        }
        // Neither chunked nor sized, so the body runs until the connection closes; it is marked
        // unframed, and neither side is kept open.
        return new RemoteResponse(responseHeader, remoteIn, false);
    }

    public void writeRequestHeader(HttpFields header, boolean flush) throws IOException {
        remote.getOutputStream().writeHeader(header, flush);
    }

    /**
     * Reads the remote's response header, passing any interim 1xx response other than 101 on
     * to the client. With capture, the header's bytes are also written to the client output.
     */
    public HttpFields readResponseHeader(boolean capture) throws IOException {
        HttpInputStream remoteIn = remote.getInputStream();
        while (true) {
            HttpFields header;
            try {
                remoteIn.prepareHeader();
                header = remoteIn.readHeader();
            } catch (EOFException e) {
                throw new RemoteServerClosedConnectionException("Remote server closed the connection before sending a response");
            }
            int status = header.getResponseStatus();
            // With capture, a line without a status is passed on rather than rejected.
            if (status == -1 && !capture) {
                throw new IOException("Malformed response from remote server: " + header.getFirstLine());
            }
            // Interim 1xx responses are forwarded and skipped; 101 ends the loop, since the
            // protocol changes after it.
            if (capture || (status >= 100 && status < 200 && status != STATUS_SWITCHING_PROTOCOLS)) {
                if (clientOutput != null) {
                    clientOutput.writeHeader(header, true);
                }
                if (!capture) {
                    continue;
                }
            }
            return header;
        }
    }

    /**
     * Writes the response to the client; without keepAlive the client is told that the
     * connection closes after it.
     */
    public void writeResponse(HttpFields request, HttpFields response, InputStream body, boolean keepAlive) throws IOException {
        context.responseStarted(event);
        HttpFields outgoing = new HttpFields();
        outgoing.setFirstLine(response.getFirstLine());
        outgoing.getFields().addAll(response.getFields());
        if (!keepAlive) {
            outgoing.setField(HEADER_CONNECTION, CLOSE);
        } else if (request.getField(HEADER_PROXY_CONNECTION) != null) {
            // A client that sent Proxy-Connection gets keep-alive confirmed in the same header.
            outgoing.setField(HEADER_PROXY_CONNECTION, KEEP_ALIVE);
        }
        clientOutput.writeHeader(outgoing, false);
        // The size counts content bytes only; chunked framing is written by copyBody and is not
        // counted.
        event.setResponseSize(copyBody(body, clientOutput, isChunked(response)));
        clientOutput.flush();
        event.setEndTime(new Date());
        context.responseComplete(event);
        context.exchangeComplete(event);
    }

    /**
     * Answers a 407 from an external proxy once with the configured credentials. Returns true
     * when the retried request was accepted and nothing more is to be done.
     */
    public boolean authenticate(HttpFields request, boolean reconnect, HttpFields response) throws IOException {
        event.setResponseHeader(response);
        if (!ProxyAuthenticator.authorize(context, request)) {
            return false;
        }
        if (reconnect) {
            // With reconnect a fresh connection carries the retry; otherwise the 407's body is
            // drained so the retry starts at a message boundary.
            remote.close();
            remote.handleConnect(event);
        } else {
            bodyOf(response, remote.getInputStream()).transferTo(OutputStream.nullOutputStream());
        }
        // Discards the captured bytes of the refused attempt, so the client output holds only the
        // retry's reply.
        if (clientOutput instanceof CapturingOutputStream capture) {
            capture.reset();
        }
        writeRequestHeader(request, true);
        HttpFields reply = readResponseHeader(true);
        event.setResponseHeader(reply);
        // Only 200 counts as accepted.
        return reply.getResponseStatus() == STATUS_OK;
    }

    /**
     * Whether the client (clientSide) or the remote connection can carry another request after
     * this exchange.
     */
    public boolean shouldPersist(HttpFields request, HttpFields response, boolean clientSide, boolean unframedBody) {
        // HTTP/1.0 persists only with an explicit Connection: keep-alive; an unframed body never
        // does.
        if (unframedBody || response.getHttpVersion() < 1.1 && !KEEP_ALIVE.equalsIgnoreCase(response.getField(HEADER_CONNECTION))) {
            return false;
        }
        // Connection: close from either side ends persistence on both connections.
        if (CLOSE.equalsIgnoreCase(response.getField(HEADER_CONNECTION)) || CLOSE.equalsIgnoreCase(request.getField(HEADER_CONNECTION))) {
            return false;
        }
        if (clientSide) {
            // An HTTP/1.0 client is always closed here, even when it asked for keep-alive.
            return request.getHttpVersion() >= 1.1 && !CLOSE.equalsIgnoreCase(request.getField(HEADER_PROXY_CONNECTION));
        }
        // The remote is kept only when it was not asked to close.
        return !sendConnectionClose;
    }

    private static boolean isChunked(HttpFields fields) {
        String encoding = fields.getField(HEADER_TRANSFER_ENCODING);
        // A substring match ignoring case, so "gzip, chunked" counts as chunked.
        return encoding != null && encoding.toLowerCase().contains(TRANSFER_CHUNKED);
    }

    /**
     * The body that follows a header: chunked, of a given length, or empty.
     */
    private static InputStream bodyOf(HttpFields fields, InputStream in) {
        if (isChunked(fields)) {
            return new ChunkedInputStream(in);
        }
        // A negative length gives an empty body.
        long length = Math.max(0, fields.getLongField(HEADER_CONTENT_LENGTH));
        return new InputStream() {
            private long remaining = length;

            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Reading stops at the declared length, so the next message on the connection is
                // left unread.
                if (remaining == 0) {
                    return -1;
                }
                // Never asks for more than remains, e.g. len 8192 and 100 remaining reads at most
                // 100; the cast is safe because the result is at most len.
                int read = in.read(b, off, (int) Math.min(len, remaining));
                if (read == -1) {
                    // The connection ending before the length is reached is an error, not a short
                    // body.
                    throw new EOFException("Connection closed inside a message body");
                }
                remaining -= read;
                return read;
            }
        };
    }

    /**
     * Copies a body, in chunks when it was chunked; returns the bytes of content copied.
     */
    private static long copyBody(InputStream in, OutputStream out, boolean chunked) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (chunked) {
                // Each read becomes one chunk, e.g. 300 bytes are written as "12c\r\n", the data,
                // then "\r\n".
                out.write((Integer.toHexString(read) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            out.write(buffer, 0, read);
            if (chunked) {
                out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            // Flushed after each read, so a streamed response reaches the client as it arrives.
            out.flush();
            total += read;
        }
        if (chunked) {
            // The last chunk, of size zero, with no trailers.
            out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        return total;
    }
}
