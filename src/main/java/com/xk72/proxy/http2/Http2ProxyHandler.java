package com.xk72.proxy.http2;

import com.twitter.hpack.Decoder;
import com.xk72.proxy.ClientConnection;
import com.xk72.proxy.Connection;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.http.HttpFields;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Relays an HTTP/2 connection between an intercepted client and the origin, frame by frame and
 * unchanged, and reports each stream as an exchange.
 */
public class Http2ProxyHandler {

    /**
     * HTTP/2 frame type codes. Other types, such as SETTINGS, are relayed without being followed.
     */
    private static final int DATA = 0, HEADERS = 1, RST_STREAM = 3, PUSH_PROMISE = 5, CONTINUATION = 9;

    private final ProxyContext context;
    private final ProxyEvent event;
    private final Connection connection;
    private final ClientConnection client;
    private final RemoteConnection remote;
    /**
     * Open exchanges by stream id. The client thread adds entries and either thread removes them,
     * so the map must be concurrent.
     */
    private final Map<Integer, ProxyEvent> streams = new ConcurrentHashMap<Integer, ProxyEvent>();
    // per direction (0 from the client, 1 from the origin): the sender's HPACK state and the
    // header block being read, with the type and flags of the frame that opened it
    private final Decoder[] decoders = {new Decoder(1 << 20, 1 << 16), new Decoder(1 << 20, 1 << 16)};
    private final ByteArrayOutputStream[] blocks = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
    private final int[] blockTypes = new int[2];
    private final int[] blockFlags = new int[2];

    public Http2ProxyHandler(ProxyContext context, ProxyEvent event, Connection connection, ClientConnection client, RemoteConnection remote) {
        this.context = context;
        this.event = event;
        this.connection = connection;
        this.client = client;
        this.remote = remote;
    }

    /**
     * Relays both directions until either side closes; streams still open then fail.
     */
    public void run() {
        context.connectComplete(event);
        // The client-to-origin direction runs on a daemon thread. When it ends it closes the
        // remote side, which also ends the relay below.
        Thread up = new Thread(() -> relay(client.getInput(), remote.getOutputStream(), true, remote::close), "HTTP/2 " + event);
        up.setDaemon(true);
        up.start();
        // This thread relays origin to client. When it ends it closes the client side, which ends
        // the other direction.
        relay(remote.getInputStream(), client.getOutput(), false, client::close);
        try {
            // Streams are failed only after both directions have stopped changing the map.
            up.join();
        } catch (InterruptedException e) {
            // closing anyway
        }
        // Streams that no END_STREAM or RST_STREAM ended before the close are reported as failed.
        for (ProxyEvent ev : streams.values()) {
            ev.setException(new IOException("HTTP/2 connection closed"));
            context.exchangeFailed(ev);
        }
    }

    /**
     * Copies one direction (the client's starts with the connection preface) frame by frame until
     * it ends, then closes the other side.
     */
    void relay(InputStream in, OutputStream out, boolean fromClient, Closeable other) {
        try {
            if (fromClient) {
                // The 24-byte client preface is not a frame, so it is copied before frame parsing
                // starts.
                out.write(in.readNBytes(24));
            }
            byte[] head;
            // The 9-byte frame header holds a 24-bit length, the type, the flags and a 31-bit
            // stream id. A short read means the input has ended.
            while ((head = in.readNBytes(9)).length == 9) {
                // Bytes 00 40 00 give a length of 16384.
                byte[] payload = in.readNBytes(((head[0] & 0xff) << 16) | ((head[1] & 0xff) << 8) | (head[2] & 0xff));
                // The frame is followed before it is forwarded. An HPACK error ends the relay
                // without forwarding this frame.
                frame(fromClient, head, payload);
                out.write(head);
                out.write(payload);
                // Flushes only when nothing more is buffered, so frames that arrive together go
                // out in one flush.
                if (in.available() == 0) {
                    out.flush();
                }
            }
        } catch (IOException e) {
            // this side closed or sent what HPACK cannot decode
        } finally {
            // Closing the other side stops the opposite relay, so both directions end when either
            // one does.
            try (other) {
                out.flush();
            } catch (IOException e) {
                // gone already
            }
        }
    }

    /**
     * Follows one frame's effect on its stream's exchange.
     */
    void frame(boolean fromClient, byte[] head, byte[] p) throws IOException {
        int type = head[3], flags = head[4], d = fromClient ? 0 : 1;
        // The reserved top bit is masked off. Bytes 80 00 00 05 give stream 5.
        int id = ((head[5] & 0x7f) << 24) | ((head[6] & 0xff) << 16) | ((head[7] & 0xff) << 8) | (head[8] & 0xff);
        // Flag 8 is PADDED, which only these three types define.
        boolean padded = (flags & 8) != 0 && (type == DATA || type == HEADERS || type == PUSH_PROMISE);
        // The content starts after a 1-byte pad length if padded, 5 priority bytes on HEADERS with
        // flag 0x20, and 4 promised-id bytes on PUSH_PROMISE. A padded HEADERS frame with priority
        // starts at 6.
        int start = (padded ? 1 : 0) + (type == HEADERS && (flags & 0x20) != 0 ? 5 : 0) + (type == PUSH_PROMISE ? 4 : 0);
        // Padding is excluded. A padded 100-byte DATA frame with pad length 10 counts 100 - 1 - 10
        // = 89 bytes.
        int length = p.length - start - (padded ? p[0] & 0xff : 0);
        ProxyEvent ev = streams.get(id);
        if (type == DATA && ev != null) {
            if (fromClient) {
                ev.setRequestSize(ev.getRequestSize() + length);
            } else {
                ev.setResponseSize(ev.getResponseSize() + length);
            }
        } else if (type == HEADERS || type == PUSH_PROMISE || type == CONTINUATION) {
            // CONTINUATION keeps the type and flags of the frame that opened the block, because
            // END_STREAM is only carried there.
            if (type != CONTINUATION) {
                blockTypes[d] = type;
                blockFlags[d] = flags;
            }
            blocks[d].write(p, start, length);
            // Without END_HEADERS (flag 4), the block goes on in CONTINUATION frames.
            if ((flags & 4) == 0) {
                return;
            }
            // every block is decoded, in order, so that the dynamic table follows the sender's
            Fields fields = fromClient ? new Fields() : new HttpFields();
            decoders[d].decode(new ByteArrayInputStream(blocks[d].toByteArray()),
                    (name, value, sensitive) -> fields.addField(new String(name, StandardCharsets.UTF_8), new String(value, StandardCharsets.UTF_8)));
            decoders[d].endHeaderBlock();
            blocks[d].reset();
            // Promised requests open no exchange. Their block is decoded only to keep the table in
            // step.
            if (blockTypes[d] == PUSH_PROMISE) {
                return;
            }
            // The finished block counts as one HEADERS frame with its opening flags, so END_STREAM
            // there ends the stream even after CONTINUATION frames.
            type = HEADERS;
            flags = blockFlags[d];
            ev = headers(fromClient, id, ev, fields);
        }
        // A stream ends only on RST_STREAM, or on DATA or HEADERS with END_STREAM (flag 1).
        if (ev == null || (type != RST_STREAM && ((type != DATA && type != HEADERS) || (flags & 1) == 0))) {
            return;
        }
        // The client's END_STREAM completes the request. The origin's END_STREAM, or RST_STREAM
        // from either side, completes the exchange.
        if (fromClient && type != RST_STREAM) {
            context.requestComplete(ev);
        } else {
            // Removed before it is reported, so the close in run does not fail it again.
            streams.remove(id);
            ev.setEndTime(new Date());
            context.responseComplete(ev);
            context.exchangeComplete(ev);
        }
    }

    /**
     * A request header block opens a stream's exchange; a response block with a status starts
     * its response. Trailers change nothing.
     */
    private ProxyEvent headers(boolean fromClient, int id, ProxyEvent ev, Fields fields) {
        // Only a client block on an unknown id opens an exchange. A later client block on that id
        // is a trailer. Origin blocks on unknown ids are ignored, and HTTP/2 has no reason phrase,
        // so an empty one is set.
        if (fromClient && ev == null) {
            ev = new ProxyEvent(context);
            ev.initWithTransaction(connection, event);
            ev.setProtocol("https");
            ev.setHost(event.getHost());
            ev.setPort(event.getPort());
            ev.setDefaultPort(event.getDefaultPort());
            ev.setProtocolVersion("HTTP/2.0");
            ev.setSslInfo(event);
            ev.setStartTime(new Date());
            ev.setMethod(fields.getField(":method"));
            String path = fields.getField(":path");
            // A request without :path gets an empty file.
            ev.setFile(path == null ? "" : path);
            ev.setRequestHeader(fields);
            streams.put(id, ev);
            context.requestStarted(ev);
            context.requestHeadersReceived(ev);
        } else if (!fromClient && ev != null && fields.getField(":status") != null) {
            ((HttpFields) fields).setResponseStatus("HTTP/2.0", Integer.parseInt(fields.getField(":status")), "");
            ev.setResponseHeader(fields);
            context.responseStarted(ev);
        }
        return ev;
    }
}
