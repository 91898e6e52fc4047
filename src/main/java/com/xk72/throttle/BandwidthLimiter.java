package com.xk72.throttle;

import java.io.InterruptedIOException;

/**
 * Holds traffic to a set bandwidth: each use books the line for as long as its bytes take to
 * pass, and acquire waits until the line is free again. Zero or less means no limit.
 */
public class BandwidthLimiter {

    private long bytesPerSecond;
    private double freeAt;

    public synchronized void setBandwidth(long bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    public synchronized void acquire(int bytes) throws InterruptedIOException {
        long wait;
        // Checks again after every wakeup, since the wait can end before freeAt.
        while ((wait = (long) Math.ceil(freeAt - System.currentTimeMillis())) > 0) {
            try {
                wait(wait);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    }

    public synchronized void recordUsage(int bytes, long time) {
        if (bytesPerSecond > 0) {
            // At 1000 bytes/s, 500 bytes at time 10000 on a free line book it until 10500, and the
            // next use starts from there.
            freeAt = Math.max(freeAt, time) + bytes * 1000.0 / bytesPerSecond;
        }
    }
}
