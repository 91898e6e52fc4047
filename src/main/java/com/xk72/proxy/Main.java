/*
 * Turns command-line options into a list of proxy servers, and main starts each one and logs its
 * port. Options are read left to right, and those that take a value consume the next argument.
 * Settings shared by all servers (transparency, blocked locations, TLS key store and upstream
 * connector) are only gathered while parsing. They are applied to every server afterwards, so
 * their position on the line does not matter. A UDP forwarder, when asked for, is started inside
 * createServers and is not part of the returned list.
 */
package com.xk72.proxy;

import com.xk72.net.LocationPattern;
import com.xk72.proxy.forwarding.DatagramForwardingProxyServer;
import com.xk72.proxy.forwarding.ForwardingConnector;
import com.xk72.proxy.reverse.ReverseProxyServer;
import com.xk72.proxy.server.HttpProxyConnector;
import com.xk72.proxy.server.ProxyServer;
import com.xk72.proxy.server.RemoteConnector;
import com.xk72.proxy.server.SocksProxyConnector;
import com.xk72.proxy.socks.server.SOCKSProxyServer;
import com.xk72.proxy.ssl.SslKeyStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Starts the servers that the command line asks for. See README.md for the options.
 */
public final class Main {

    private static final Logger LOG = Logger.getLogger("com.xk72.proxy");

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        // SimpleFormatter's fields here are the time (1), the message (5) and any thrown exception
        // (6). The property is set before the first log record is written.
        System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tT %5$s%6$s%n");
        // Servers start in list order, with the HTTP proxy first, followed by others in the order
        // their options appeared and then reverse proxies.
        for (ProxyServer server : createServers(args)) {
            server.start();
            LOG.info(server.getClass().getSimpleName() + " listening on port " + server.getPort());
        }
    }

    /**
     * Makes the servers from the options, each with the shared settings, without starting them.
     */
    public static List<ProxyServer> createServers(String[] args) throws Exception {
        List<ProxyServer> servers = new ArrayList<ProxyServer>();
        ProxyServer http = new ProxyServer();
        // 8888 is used unless --port is given.
        http.setPort(8888);
        servers.add(http);
        boolean transparent = false;
        boolean preserveHost = false;
        List<LocationPattern> blocked = new ArrayList<LocationPattern>();
        List<LocationPattern> upstreamOnly = null;
        File caDir = new File("proxy-ca");
        boolean intercept = false;
        String[] upstreamHttp = null;
        String[] upstreamHttpAuth = null;
        String[] upstreamSocks = null;
        String[] upstreamSocksAuth = null;
        List<String[]> reverse = new ArrayList<String[]>();
        SOCKSProxyServer socks = null;
        DatagramForwardingProxyServer udp = null;
        long[] udpThrottle = null;

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // Value is null when the option is last; any option needing a value then throws while
            // parsing.
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (arg) {
                // The extra i++ skips the value this option consumed.
                case "--port": http.setPort(Integer.parseInt(value)); i++; break;
                case "--transparent": transparent = true; break;
                case "--block": blocked.add(new LocationPattern(value)); i++; break;
                case "--intercept-tls": intercept = true; break;
                case "--ca-dir": caDir = new File(value); i++; break;
                // Expects "host:port"; createConnector reads parts 0 and 1.
                case "--upstream-http": upstreamHttp = value.split(":"); i++; break;
                // The limit of 2 lets the password hold colons: "user:pa:ss" gives "user" and
                // "pa:ss".
                case "--upstream-http-auth": upstreamHttpAuth = value.split(":", 2); i++; break;
                case "--upstream-http-only":
                    // The list stays null unless the option appears, and repeated occurrences add
                    // to it.
                    upstreamOnly = upstreamOnly == null ? new ArrayList<LocationPattern>() : upstreamOnly;
                    upstreamOnly.add(new LocationPattern(value)); i++; break;
                case "--upstream-socks": upstreamSocks = value.split(":"); i++; break;
                case "--upstream-socks-auth": upstreamSocksAuth = value.split(":", 2); i++; break;
                case "--reverse": reverse.add(value.split(":")); i++; break;
                case "--preserve-host": preserveHost = true; break;
                case "--socks":
                    socks = new SOCKSProxyServer();
                    socks.setPort(Integer.parseInt(value)); i++;
                    servers.add(socks); break;
                // The socks options require an earlier --socks, because socks is null until then.
                case "--socks-http": socks.setHttpProxyingEnabled(true); break;
                case "--socks-http-ports": socks.setHttpPorts(parseInts(value)); i++; break;
                // Ranges become a flat list of bounds: "1000-2000,3000-3100" gives [1000, 2000,
                // 3000, 3100].
                case "--socks-http-port-ranges": socks.setHttpPortRanges(parseInts(value.replace('-', ','))); i++; break;
                case "--forward": {
                    // Expects "listenPort:host:targetPort"; "9000:localhost:5432" listens on 9000
                    // and forwards to localhost:5432.
                    String[] target = value.split(":"); i++;
                    ForwardingConnector forward = new ForwardingConnector();
                    forward.setPort(Integer.parseInt(target[0]));
                    forward.setTargetHost(target[1]);
                    forward.setTargetPort(Integer.parseInt(target[2]));
                    servers.add(forward); break;
                }
                case "--udp-forward": {
                    String[] target = value.split(":"); i++;
                    // Only one UDP forwarder is kept; a later --udp-forward replaces an earlier
                    // one.
                    udp = new DatagramForwardingProxyServer(Integer.parseInt(target[0]), target[1], Integer.parseInt(target[2]));
                    break;
                }
                case "--udp-throttle": {
                    String[] rates = value.split(":"); i++;
                    // Expects two numbers, "a:b", which are passed to setThrottle in that order.
                    udpThrottle = new long[]{Long.parseLong(rates[0]), Long.parseLong(rates[1])};
                    break;
                }
                // An unknown option throws before any server exists or is started.
                default: throw new IllegalArgumentException("Unknown option " + arg + "; see README.md");
            }
        }
        // Reverse servers are built after the loop, so --preserve-host applies wherever it
        // appears.
        for (String[] target : reverse) {
            servers.add(new ReverseProxyServer(Integer.parseInt(target[0]), target[1], Integer.parseInt(target[2]), preserveHost));
        }

        SslKeyStore keyStore = null;
        // The key store is only loaded with --intercept-tls; otherwise every server gets null.
        if (intercept) {
            keyStore = new SslKeyStore(caDir);
            LOG.info("TLS interception on; clients trust " + keyStore.getRootCertificateFile());
        }
        // Every server receives the same blocked-locations list object.
        for (ProxyServer server : servers) {
            server.setTransparent(transparent);
            server.setBlockedLocations(blocked);
            server.setSslKeyStore(keyStore);
            // Each server gets its own connector, built from the same options.
            server.setRemoteConnector(createConnector(upstreamHttp, upstreamHttpAuth, upstreamOnly, upstreamSocks, upstreamSocksAuth));
        }
        if (udp != null) {
            if (udpThrottle != null) {
                udp.setThrottle(udpThrottle[0], udpThrottle[1]);
            }
            // The UDP forwarder starts before main starts the returned servers.
            udp.start();
        }
        return servers;
    }

    private static RemoteConnector createConnector(String[] http, String[] httpAuth, List<LocationPattern> httpOnly, String[] socks, String[] socksAuth) {
        // An HTTP upstream takes precedence when both an HTTP and a SOCKS upstream are given.
        if (http != null) {
            HttpProxyConnector connector = new HttpProxyConnector();
            connector.setProxy(new ProxyAddress(http[0], Integer.parseInt(http[1])));
            connector.setFilters(httpOnly);
            if (httpAuth != null) {
                connector.setCredentials(httpAuth[0], httpAuth[1]);
            }
            return connector;
        } else if (socks != null) {
            SocksProxyConnector connector = new SocksProxyConnector();
            connector.setProxy(new ProxyAddress(socks[0], Integer.parseInt(socks[1])));
            if (socksAuth != null) {
                connector.setCredentials(socksAuth[0], socksAuth[1]);
            }
            return connector;
        }
        // With no upstream, servers connect directly through a plain RemoteConnector.
        return new RemoteConnector();
    }

    private static int[] parseInts(String value) {
        // "80,443" gives [80, 443]; an empty element such as "80,,443" throws
        // NumberFormatException.
        return Arrays.stream(value.split(",")).mapToInt(Integer::parseInt).toArray();
    }
}
