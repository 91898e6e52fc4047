package com.xk72.throttle;

/**
 * Bandwidth settings for throttling, in bytes per second each way.
 */
public record ThrottleConfig(long upstream, long downstream) {
}
