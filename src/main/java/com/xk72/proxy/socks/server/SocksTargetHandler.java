/*
 * Processes HTTP(S) traffic that arrives on a SOCKS connection. The SOCKS target, given as a host
 * name or an address plus a port, fills in what the client does not state itself. parseRequestLine
 * points the event at the target and, when no request line has been read, starts from a CONNECT to
 * it. setRequestUrl builds the absolute URL from the Host header first, then the SOCKS host name,
 * then the address's host name.
 */
package com.xk72.proxy.socks.server;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.HttpFieldsException;
import com.xk72.proxy.ssl.SSLProxyHandler;

import java.net.InetAddress;

final class SocksTargetHandler extends SSLProxyHandler {

    private SocksProxyHandler parent;
    private int targetPort;
    private String targetHost;
    private InetAddress remoteAddress;

    SocksTargetHandler(SocksProxyHandler parent, ProxyContext proxy, InetAddress remoteAddress, int targetPort, String targetHost) {
        super(proxy);
        this.remoteAddress = remoteAddress;
        this.targetPort = targetPort;
        this.targetHost = targetHost;
    }

    @Override
    protected final String parseRequestLine(ProxyEvent event) throws HttpFieldsException {
        // Set before parsing so the event's remote endpoint is the SOCKS target.
        event.setRemoteAddress(remoteAddress);
        event.setRemotePort(targetPort);

        HttpFields requestHeader = (HttpFields) event.getRequestHeader();

        String firstLine = requestHeader.getFirstLine();

        if (firstLine == null) {
            if (targetHost != null) {
                requestHeader.setConnect(targetHost, targetPort, "HTTP/1.0");
            } else {
                // getHostName may do a reverse lookup or return the literal address, so the event
                // is marked with HOST_NAME_IS_RAW.
                requestHeader.setConnect(remoteAddress.getHostName(), targetPort, "HTTP/1.0");
                event.setAttribute("HttpProxyHandler.HOST_NAME_IS_RAW", Boolean.TRUE);
            }
        }

        return super.parseRequestLine(event);
    }

    @Override
    protected final void setRequestUrl(ProxyEvent event, String path) throws ProxyException {
        Fields fields = event.getRequestHeader();

        String host = fields.getHost();
        String url;
        if (host != null) {
            // A Host header already carries any non-default port, so nothing is appended here; the
            // inherited upgradeProtocol picks the scheme, starting from http.
            url = upgradeProtocol("http", fields) + "://" + host + path;
        } else if (targetHost != null) {
            // The target port is appended whenever it is not -1, even when it is the default. For
            // example, host "h", port 80 and path /x give h:80/x after the scheme.
            url = upgradeProtocol("http", fields) + "://" + targetHost + ((targetPort != -1) ? (":" + targetPort) : "") + path;
        } else {
            url = upgradeProtocol("http", fields) + "://" + remoteAddress.getHostName() + ((targetPort != -1) ? (":" + targetPort) : "") + path;
        }

        super.setRequestUrl(event, url);
    }
}
