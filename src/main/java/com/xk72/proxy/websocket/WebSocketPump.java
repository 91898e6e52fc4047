/*
 * Each pumpOnce reads one frame header from in, writes the header and then the payload in chunks
 * of up to 8192 bytes to out, counts each chunk through transfer, flushes, and returns whether to
 * keep pumping. The two pumps share the event, and a close frame marks it so that the second close
 * ends the exchange.
 */
package com.xk72.proxy.websocket;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.io.Pump;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Relays whole WebSocket frames unchanged, one per pumpOnce, and ends after the closing handshake.
 */
abstract class WebSocketPump extends Pump {

    private static final String CLOSED = "WebSocketPump.CLOSED";

    private final boolean deflate;

    WebSocketPump(InputStream in, OutputStream out, ProxyContext context, ProxyEvent event, WebSocketExtension[] extensions) {
        super(in, out, context, event);
        deflate = Arrays.stream(extensions).anyMatch(e -> "permessage-deflate".equalsIgnoreCase(e.getName()));
    }

    @Override
    protected final boolean pumpOnce() throws IOException {
        byte[] b = new byte[8192];
        // No first byte means end of stream, so pumping stops.
        if (in.readNBytes(b, 0, 1) == 0) {
            return false;
        }
        markRead();
        int first = b[0];
        // RSV1 marks a compressed message: only on a data frame and with permessage-deflate
        if ((first & 0x40) != 0 && (!deflate || (first & 0x08) != 0)) {
            throw new IOException("WebSocket frame has RSV1 set without permessage-deflate");
        }
        read(b, 1, 1);
        int length7 = b[1] & 0x7f;
        // Two base bytes, plus 2 or 8 extended length bytes, plus 4 mask bytes when the top bit of
        // b[1] is set; for example, 0xFE gives 2+2+4=8.
        int size = 2 + (length7 == 126 ? 2 : length7 == 127 ? 8 : 0) + (b[1] < 0 ? 4 : 0);
        read(b, 2, size - 2);
        long length = length7 < 126 ? length7 : 0;
        // Big-endian extended length in bytes 2–3 (or 2–9); the mask key that follows is not part
        // of it.
        for (int i = 2; length7 >= 126 && i < (length7 == 126 ? 4 : 10); i++) {
            length = length << 8 | b[i] & 0xff;
        }
        write(b, size);
        while (length > 0) {
            int n = (int) Math.min(length, b.length);
            read(b, 0, n);
            write(b, n);
            length -= n;
        }
        out.flush();
        markWritten();
        if ((first & 0x0f) != 8) {
            return true;
        }
        // the close that answers the other side's close ends the exchange; the first awaits it
        synchronized (event) {
            boolean answer = event.getAttribute(CLOSED) != null;
            event.setAttribute(CLOSED, Boolean.TRUE);
            return !answer;
        }
    }

    private void read(byte[] b, int offset, int length) throws IOException {
        if (in.readNBytes(b, offset, length) < length) {
            throw new EOFException("WebSocket frame cut short");
        }
    }

    private void write(byte[] b, int length) throws IOException {
        transfer(b, 0, length);
        out.write(b, 0, length);
    }
}
