package com.xk72.proxy;

/**
 * Marks a part that plugs into the proxy.
 */
public interface ProxyComponent {
}
