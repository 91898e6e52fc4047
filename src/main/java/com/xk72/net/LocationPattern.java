/*
 * Compiles a text pattern into an optional protocol, a case-insensitive host regex and an optional
 * port, then tests Location values against all three. A null protocol or a port of -1 stands for
 * "any" in matches.
 */
package com.xk72.net;

import java.util.regex.Pattern;

/**
 * A pattern of locations written as [protocol://]host[:port], where the host may hold * and ?
 * wildcards; a missing protocol or port matches any.
 */
public class LocationPattern {

    private final String protocol;
    private final Pattern host;
    private final int port;

    public LocationPattern(String pattern) {
        int scheme = pattern.indexOf("://");
        // The protocol is kept as written; matches compares it ignoring case.
        protocol = scheme == -1 ? null : pattern.substring(0, scheme);
        String rest = scheme == -1 ? pattern : pattern.substring(scheme + 3);
        int colon = rest.lastIndexOf(':');
        // The port is split off only when the last colon is also the first and comes after any
        // ']', so "*.example.com:8080" gives port 8080, while "::1" keeps both colons in the host.
        if (colon != -1 && rest.indexOf(']') < colon && rest.indexOf(':') == colon) {
            // A non-numeric port such as "host:abc" makes the constructor throw
            // NumberFormatException.
            port = Integer.parseInt(rest.substring(colon + 1));
            rest = rest.substring(0, colon);
        } else {
            port = -1;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : rest.toCharArray()) {
            // Each '*' becomes ".*", each '?' becomes ".", and every other character is quoted.
            // For example, "a?.com" becomes 'a', '.', then a quoted ".com". Because matches()
            // needs the whole host, "*.com" will not match "x.com.au".
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        host = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }

    public boolean matches(Location location) {
        // A location with a null host never matches, even a pattern of "*".
        return (protocol == null || protocol.equalsIgnoreCase(location.getProtocol()))
                && (port == -1 || port == location.getPort())
                && location.getHost() != null && host.matcher(location.getHost()).matches();
    }
}
