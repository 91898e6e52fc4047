package com.xk72.throttle;

/**
 * Holds traffic to a set bandwidth.
 */
public class BandwidthLimiter {

    public void acquire(int bytes) {
    }

    public void recordUsage(int bytes, long time) {
    }
}
