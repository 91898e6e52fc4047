/*
 * Checks that the bandwidth limiter holds throughput near the set rate when fifteen 1000-byte
 * chunks are each acquired and then recorded.
 */
package com.xk72.throttle;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class BandwidthLimiterTest {

    @Test
    void holdsTheRate() throws Exception {
        BandwidthLimiter limiter = new BandwidthLimiter();
        limiter.setBandwidth(10000);
        long start = System.currentTimeMillis();
        for (int i = 0; i < 15; i++) {
            limiter.acquire(1000);
            // Recording the usage after each acquire is what lets the next acquire wait for the
            // rate.
            limiter.recordUsage(1000, System.currentTimeMillis());
        }
        long took = System.currentTimeMillis() - start;
        // the first 1000 bytes pass at once, the other 14000 take 1.4 s
        assertTrue(took >= 1390 && took < 3000, "took " + took + " ms");
    }
}
