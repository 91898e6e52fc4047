package com.xk72.proxy;

import java.io.IOException;

/**
 * Serves one accepted client connection until it is finished.
 */
public interface ConnectionHandler {

    /**
     * Returns once the client connection needs no more serving. Failures come out as
     * ProxyException or IOException.
     */
    void handle(ClientConnection connection) throws ProxyException, IOException;
}
