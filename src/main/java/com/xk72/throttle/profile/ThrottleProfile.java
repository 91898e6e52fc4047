package com.xk72.throttle.profile;

/**
 * A named throttle setting.
 */
public class ThrottleProfile {
}
