/*
 * An empty final ThrottleProfile subclass with only a no-argument constructor.
 */
package com.xk72.proxy.filter;

import com.xk72.throttle.profile.ThrottleProfile;

public final class FilterBase extends ThrottleProfile {

    public FilterBase() {
    }
}
