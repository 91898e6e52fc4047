/*
 * Adds to Fields' name and value pairs the header's first line, its raw size and its receive time.
 * The first line is split again on each call rather than kept in parts. The status and version
 * accessors return -1 and 1.0 when the line cannot be read, while the request accessors throw
 * HttpFieldsException on a malformed line. toBytes writes the header back out as wire bytes.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.Fields;

import java.nio.charset.StandardCharsets;

/**
 * An HTTP/1 header: the request or status line, then the fields.
 */
public class HttpFields extends Fields {

    private String firstLine;
    private long rawSize;
    /**
     * Defaults to the time the header object was created.
     */
    private long receiveTime = System.currentTimeMillis();

    public final String getFirstLine() {
        return firstLine;
    }

    public final void setFirstLine(String firstLine) {
        this.firstLine = firstLine;
    }

    public final void setConnect(String host, int port, String version) {
        firstLine = "CONNECT " + host + ":" + port + " " + version;
    }

    public final void setRequest(String method, String target, String version) {
        firstLine = method + " " + target + " " + version;
    }

    public final void setResponseStatus(String version, int status, String message) {
        // A null version falls back to HttpConstants.HTTP_1_1.
        firstLine = (version == null ? HttpConstants.HTTP_1_1 : version) + " " + status + " " + message;
    }

    /**
     * The status of a response header, or -1 when there is no status line.
     */
    public final int getResponseStatus() {
        if (firstLine == null || !firstLine.startsWith("HTTP/")) {
            return -1;
        }
        // Limit 3 keeps a reason phrase with spaces in one part: "HTTP/1.1 404 Not Found" gives
        // parts[1] "404", so 404; a bare "HTTP/1.1" gives one part, so -1.
        String[] parts = firstLine.split(" ", 3);
        try {
            return parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String[] requestLine() throws HttpFieldsException {
        // Trims and splits on runs of spaces, so "GET  /a  HTTP/1.1" still gives three parts,
        // while a target containing a space gives four and is rejected.
        String[] parts = firstLine == null ? new String[0] : firstLine.trim().split(" +");
        if (parts.length != 3 || !parts[2].startsWith("HTTP/")) {
            throw new HttpFieldsException("Malformed request line \"" + firstLine + "\"");
        }
        return parts;
    }

    public final String getRequestMethod() throws HttpFieldsException {
        return requestLine()[0];
    }

    public final String getRequestString() throws HttpFieldsException {
        return requestLine()[1];
    }

    public final String getRequestProtocolVersion() throws HttpFieldsException {
        return requestLine()[2];
    }

    /**
     * The version of the request or status line, e.g. 1.1; 1.0 when it cannot be read.
     */
    public final double getHttpVersion() {
        if (firstLine != null) {
            // Takes the first part starting with "HTTP/", which serves both line kinds: "GET /
            // HTTP/1.1" gives 1.1 and "HTTP/2 200 OK" gives 2.0. An unreadable number stops the
            // search and yields 1.0.
            for (String part : firstLine.split(" ")) {
                if (part.startsWith("HTTP/")) {
                    try {
                        return Double.parseDouble(part.substring(5));
                    } catch (NumberFormatException e) {
                        break;
                    }
                }
            }
        }
        return 1.0;
    }

    public final long getRawSize() {
        return rawSize;
    }

    public final void setRawSize(long rawSize) {
        this.rawSize = rawSize;
    }

    public final long getReceiveTime() {
        return receiveTime;
    }

    public final void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    public final byte[] toBytes() {
        StringBuilder sb = new StringBuilder();
        // Each line ends in CRLF and an empty line ends the header; ISO-8859-1 writes one byte per
        // character.
        sb.append(firstLine).append("\r\n");
        for (String[] field : getFields()) {
            sb.append(field[0]).append(": ").append(field[1]).append("\r\n");
        }
        sb.append("\r\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
