/*
 * A proxy component that handles a ThrottleConfig and carries an active flag.
 */
package com.xk72.proxy.filter;

import com.xk72.proxy.ProxyComponent;
import com.xk72.throttle.ThrottleConfig;

public interface FilterCallback extends ProxyComponent {

    void handle(ThrottleConfig config);

    void setActive(boolean active);

    boolean isActive();

}
