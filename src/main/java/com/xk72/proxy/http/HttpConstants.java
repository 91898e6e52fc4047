package com.xk72.proxy.http;

/**
 * Header names, methods, schemes and status codes shared by the HTTP proxy code.
 */
public interface HttpConstants {

    /**
     * The constant representing HTTP version 1.0: "HTTP/1.0".
     */
    String HTTP_1_0 = "HTTP/1.0";

    /**
     * The constant representing HTTP 1.1: "HTTP/1.1".
     */
    String HTTP_1_1 = "HTTP/1.1";

    /**
     * The constant representing HTTP 2.0: "HTTP/2.0".
     */
    String HTTP_2_0 = "HTTP/2.0";

    /**
     * Authorization HTTP header: "Authorization".
     */
    String HEADER_AUTHORIZATION = "Authorization";

    /**
     * Proxy-Authorization HTTP header: "Proxy-Authorization".
     */
    String HEADER_PROXY_AUTHORIZATION = "Proxy-Authorization";

    /**
     * Proxy-Authenticate HTTP header: "Proxy-Authenticate".
     */
    String HEADER_PROXY_AUTHENTICATE = "Proxy-Authenticate";

    /**
     * WWW-Authenticate HTTP header: "WWW-Authenticate".
     */
    String HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";

    /**
     * The constant representing a keep-alive connection: "Keep-alive".
     */
    String KEEP_ALIVE = "Keep-alive";

    /**
     * The constant representing a close connection: "Close".
     */
    String CLOSE = "Close";

    /**
     * The "Proxy-Connection" header.
     */
    String HEADER_PROXY_CONNECTION = "Proxy-Connection";

    /**
     * The "Connection" header.
     */
    String HEADER_CONNECTION = "Connection";

    /**
     * The "Content-Encoding" header.
     */
    String HEADER_CONTENT_ENCODING = "Content-Encoding";

    /**
     * The HTTP OPTIONS method: "OPTIONS".
     */
    String METHOD_OPTIONS = "OPTIONS";

    /**
     * The HTTP GET method: "GET".
     */
    String METHOD_GET = "GET";

    /**
     * The HTTP HEAD method: "HEAD".
     */
    String METHOD_HEAD = "HEAD";

    /**
     * The HTTP POST method: "POST".
     */
    String METHOD_POST = "POST";

    /**
     * The HTTP PUT method: "PUT".
     */
    String METHOD_PUT = "PUT";

    /**
     * The HTTP DELETE method: "DELETE".
     */
    String METHOD_DELETE = "DELETE";

    /**
     * The HTTP TRACE method: "TRACE".
     */
    String METHOD_TRACE = "TRACE";

    /**
     * The HTTP CONNECT method: "CONNECT".
     */
    String METHOD_CONNECT = "CONNECT";

    /**
     * The chunked HTTP transfer encoding coding: "chunked".
     */
    String TRANSFER_CHUNKED = "chunked";

    /**
     * The Content-Length HTTP header: "Content-Length".
     */
    String HEADER_CONTENT_LENGTH = "Content-Length";

    /**
     * The Transfer-Encoding HTTP header: "Transfer-Encoding".
     */
    String HEADER_TRANSFER_ENCODING = "Transfer-Encoding";

    /**
     * The Accept-Encoding HTTP header: "Accept-Encoding".
     */
    String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    /**
     * The HTTP Content-Type header: "Content-Type".
     */
    String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * The HTTP Host header: "Host".
     */
    String HEADER_HOST = "Host";

    /**
     * The HTTP User-Agent header: "User-Agent".
     */
    String HEADER_USER_AGENT = "User-Agent";

    /**
     * The HTTP scheme for HTTP.
     */
    String SCHEME_HTTP = "http";

    /**
     * The HTTP scheme for secure HTTP communication.
     */
    String SCHEME_HTTPS = "https";

    /**
     * WebSockets
     */
    String SCHEME_WS = "ws";

    /**
     * WebSockets (secure)
     */
    String SCHEME_WSS = "wss";

    /**
     * Proxy Authentication Required.
     */
    int STATUS_PROXY_AUTH_REQUIRED = 407;

    /**
     * OK
     */
    int STATUS_OK = 200;

    /**
     * Not Modified
     */
    int STATUS_NOT_MODIFIED = 304;

    /**
     * No Content
     */
    int STATUS_NO_CONTENT = 204;

    /**
     * Reset Content
     */
    int STATUS_RESET_CONTENT = 205;

    /**
     * Continue
     */
    int STATUS_CONTINUE = 100;

    /**
     * Switching Protocols
     */
    int STATUS_SWITCHING_PROTOCOLS = 101;

    /**
     * Location HTTP header: "Location".
     */
    String HEADER_LOCATION = "Location";
}
