package com.xk72.proxy.http;

import java.io.InputStream;

/**
 * A response header from the remote server and its body, framed so that reading it to the end
 * reads exactly the body.
 */
public final class RemoteResponse {

    private final HttpFields header;
    private final InputStream body;
    /**
     * When false, the end of the body is seen only as the connection closing, so the connection
     * cannot carry another response.
     */
    private final boolean framed;

    public RemoteResponse(HttpFields header, InputStream body, boolean framed) {
        this.header = header;
        this.body = body;
        this.framed = framed;
    }

    public HttpFields getHeader() {
        return header;
    }

    public InputStream getBody() {
        return body;
    }

    /**
     * False when the body runs until the server closes the connection.
     */
    public boolean isFramed() {
        return framed;
    }
}
