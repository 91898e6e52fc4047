package com.xk72.proxy.io;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.core.ProxyContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one direction of a connection on its own thread. Waiters on the pump are notified when
 * it stops.
 */
public abstract class Pump implements Runnable {

    protected final InputStream in;
    protected final OutputStream out;
    protected final ProxyContext context;
    protected final ProxyEvent event;

    /**
     * running is set by start and cleared when run ends. stopped asks the loop to end.
     */
    private volatile boolean running;
    private volatile boolean stopped;
    /**
     * Millisecond times used by the drain and idle checks.
     */
    private volatile long lastRead;
    private volatile long lastWrite;
    private volatile IOException exception;

    protected Pump(InputStream in, OutputStream out, ProxyContext context, ProxyEvent event) {
        this.in = in;
        this.out = out;
        this.context = context;
        this.event = event;
    }

    public final void start() {
        running = true;
        // Set at start so that a pump which reads nothing counts as idle only from its start, not
        // from time 0.
        lastRead = System.currentTimeMillis();
        Thread thread = new Thread(this, getClass().getSimpleName() + " " + event);
        // Daemon, so an open pump does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public final void run() {
        try {
            while (!stopped) {
                if (!pumpOnce()) {
                    break;
                }
            }
        } catch (IOException e) {
            // Errors after stop are expected from closing and are not recorded.
            if (!stopped) {
                exception = e;
            }
        } finally {
            // Flushes even after an error, so bytes already written are still sent.
            try {
                out.flush();
            } catch (IOException e) {
                // the other side is gone
            }
            // Cleared and announced under the monitor, so drainSince cannot miss the end.
            synchronized (this) {
                running = false;
                notifyAll();
            }
        }
    }

    /**
     * Moves one piece of data; false at the end of the stream. The default copies bytes as they
     * come.
     */
    protected boolean pumpOnce() throws IOException {
        byte[] buffer = new byte[8192];
        int read = in.read(buffer);
        if (read == -1) {
            return false;
        }
        // Read is marked before the write and written after it, so a lastWrite at or after a read
        // time means that read was passed on.
        markRead();
        transfer(buffer, 0, read);
        out.write(buffer, 0, read);
        // Flushed per piece so nothing waits in a buffer.
        out.flush();
        markWritten();
        return true;
    }

    /**
     * Records bytes passing through before they are written on.
     */
    protected abstract void transfer(byte[] buffer, int offset, int length);

    protected final void markRead() {
        lastRead = System.currentTimeMillis();
    }

    protected final void markWritten() {
        lastWrite = System.currentTimeMillis();
    }

    public final boolean isRunning() {
        return running;
    }

    public final void stop() {
        stopped = true;
    }

    public final IOException getException() {
        return exception;
    }

    /**
     * Waits up to the given time for data already read to be written on; returns the time of
     * the last read.
     */
    public final long drain(long millis) {
        // Waits for the piece read most recently.
        return drainSince(millis, lastRead);
    }

    /**
     * Waits up to the given time, while the pump runs, until it has written everything read
     * since the given time.
     */
    public final long drainSince(long millis, long since) {
        long end = System.currentTimeMillis() + millis;
        synchronized (this) {
            // Stops when the pump ends, when a write at or after the given time has happened, at
            // the deadline, or on interrupt.
            while (running && lastWrite < since && System.currentTimeMillis() < end) {
                try {
                    // At least 1 ms, as wait(0) would wait with no limit.
                    wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // The caller can pass this back as the given time for the next call.
        return lastRead;
    }

    public final boolean isIdleSince(long time) {
        return lastRead <= time;
    }
}
