package com.xk72.proxy;

/**
 * The stages of one exchange, in the order they happen.
 */
public enum ProxyEventStatus {
    NEW,
    STARTED,
    PREPARED,
    REQUEST_HEADERS,
    BEFORE_CONNECT,
    DNS,
    CONNECTING,
    CONNECTED,
    REQUEST_COMPLETE,
    REQUEST_FLUSHED,
    RESPONSE_STARTED,
    RESPONSE_COMPLETE,
    COMPLETE,
    EXCEPTION;

    /**
     * True when this stage comes earlier in the declared order, so reordering the constants
     * changes every comparison.
     */
    public boolean before(ProxyEventStatus status) {
        return ordinal() < status.ordinal();
    }
}
