package com.xk72.throttle;

/**
 * Bandwidth settings for throttling.
 */
public class ThrottleConfig {
}
