package com.xk72.proxy.http;

import java.io.IOException;

/**
 * The remote server closed the connection before it answered.
 */
public class RemoteServerClosedConnectionException extends IOException {

    /**
     * An IOException, so ordinary I/O error handling also catches it.
     */
    public RemoteServerClosedConnectionException(String message) {
        super(message);
    }
}
