/*
 * Makes every client connection go to one configured target host and port, acting as a reverse
 * proxy on top of the SSL-capable HTTP handler. parseRequestLine supplies a CONNECT line to the
 * target when the client has sent none. setRequestUrl turns the request path into an absolute http
 * URL on the target. prepareRequestHeader stores the client's Host value in an event attribute.
 * Unless host preservation is on, it then rewrites Host to the target and rewrites a Referer that
 * points back at this proxy.
 */
package com.xk72.proxy.reverse;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtocolDefaults;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.HttpFieldsException;
import com.xk72.proxy.net.HostResolver;
import com.xk72.proxy.ssl.SSLProxyHandler;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public final class ReverseProxyHandler extends SSLProxyHandler {

    /**
     * Event attribute key under which the client's Host value is stored; it is set on every
     * request, whether or not the Host is later rewritten.
     */
    private static String ORIGINAL_HOST_KEY = "ReverseProxyHandler.ORIGINAL_HOST";

    private ReverseProxyServer proxy;

    public ReverseProxyHandler(ReverseProxyServer proxy) {
        super(proxy);
        this.proxy = proxy;
    }

    @Override
    protected final String parseRequestLine(ProxyEvent event) throws HttpFieldsException {
        HttpFields requestHeader = (HttpFields) event.getRequestHeader();

        String firstLine = requestHeader.getFirstLine();

        if (firstLine == null) {
            // no request line yet, so connect to the configured target using HTTP/1.0
            requestHeader.setConnect(proxy.getTargetHost(), proxy.getTargetPort(), "HTTP/1.0");
        }

        return super.parseRequestLine(event);
    }

    @Override
    protected final void setRequestUrl(ProxyEvent event, String path) throws ProxyException {
        String url = "http://" +
                proxy.getTargetHost() +
                ((proxy.getTargetPort() != -1 && !ProtocolDefaults.isDefault(proxy.getTargetPort(), "http")) ? (":" + proxy.getTargetPort()) : "") +
                path;

        super.setRequestUrl(event, url);
    }

    @Override
    protected final void prepareRequestHeader(ProxyEvent event) {
        // Stored before the preserve-host return, so the original Host is recorded in both modes.
        event.setAttribute(ORIGINAL_HOST_KEY, event.getRequestHeader().getHost());
        
        if (proxy.isPreserveHost()) {
            // keep the client's Host header untouched
            return;
        }

        // Unlike the URL above, the default-port test uses the event's own protocol, so port 443
        // on an https event is left out of the Host value.
        event.getRequestHeader().setHost(proxy.getTargetHost() +
                ((proxy.getTargetPort() != -1 && !ProtocolDefaults.isDefault(proxy.getTargetPort(), event.getProtocol())) ? (":" + proxy.getTargetPort()) : ""));

        // check any referer, this might contain a reference to the reverse proxy itself which we need to change to the real server
        String referer = event.getRequestHeader().getField("Referer");
        if (referer != null) {
            try {
                URL refererURL = UrlUtil.toURL(referer);
                // Only referers aimed at this proxy's listening port qualify; a referer with no
                // explicit port counts only when the proxy listens on 80.
                if (refererURL.getPort() == proxy.getLocalPort() || (refererURL.getPort() == -1 && proxy.getLocalPort() == 80)) {
                    boolean isHostedHere = false;
                    InetAddress refererAddress = HostResolver.getByName(refererURL.getHost());
                    InetAddress localhost = InetAddress.getLocalHost();
                    // The referer is treated as this proxy if its host and the client both resolve
                    // to the local host address, if it is link-local, or if both it and the client
                    // are loopback.
                    if (refererAddress.equals(localhost) && event.getClientAddress().equals(localhost)) {
                        isHostedHere = true;
                    }
                    else {
                        try {
                            if (refererAddress.isLinkLocalAddress() || (refererAddress.isLoopbackAddress() && event.getClientAddress().isLoopbackAddress())) {
                                isHostedHere = true;
                            }
                        }
                        catch (NoSuchMethodError err) {
                            // these checks are not available on this runtime
                        }
                    }

                    if (isHostedHere) {
                        // Keeps the original scheme plus path and query (getFile) and swaps in the
                        // target host. Here the target port is appended whenever it is not -1,
                        // even when it is the default.
                        String newReferer = refererURL.getProtocol() + "://" + proxy.getTargetHost() +
                                ((proxy.getTargetPort() != -1) ? (":" + proxy.getTargetPort()) : "") +
                                refererURL.getFile();

                        // Removing before adding replaces the Referer rather than leaving two of
                        // them.
                        event.getRequestHeader().removeField("Referer");
                        event.getRequestHeader().addField("Referer", newReferer);
                    }
                }
            }
            catch (MalformedURLException ex) {
                // ignore
            }
            catch (UnknownHostException ex) {
                // ignore
            }
        }
    }
}
