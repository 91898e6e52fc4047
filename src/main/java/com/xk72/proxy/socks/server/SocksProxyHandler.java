/*
 * Serves SOCKS4, SOCKS4A and SOCKS5 clients on an accepted connection, supporting only the CONNECT
 * command and no authentication. handle reads the version byte and dispatches to a version parser,
 * which reads the target as an address or a host name plus a port. The parser passes these to
 * connectOrForward. When the server has HTTP proxying enabled and the port matches, a success
 * reply is sent and the same connection is handed to SocksTargetHandler for HTTP(S) processing.
 * Otherwise connectDirect opens a socket to the target, replies and relays. Replies go through a
 * buffered stream, so each flush sends one complete message.
 */
package com.xk72.proxy.socks.server;

import com.xk72.proxy.ClientConnection;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.forwarding.ForwardingConnector;
import com.xk72.proxy.handler.ConnectionHandler;
import com.xk72.proxy.core.ProxyContext;
import com.xk72.proxy.net.HostResolver;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public final class SocksProxyHandler extends ConnectionHandler {

    private SOCKSProxyServer server;

    public SocksProxyHandler(SOCKSProxyServer server, ProxyContext proxy) {
        super(proxy);
        this.server = server;
    }

    @Override
    public final void handle(ClientConnection connection) throws ProxyException, IOException {
        // Buffered so each reply leaves as one piece at flush; every reply path must flush or the
        // client sees nothing.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(connection.getOutput()));
        DataInputStream in = new DataInputStream(connection.getInput());

        int version = in.readUnsignedByte();

        // Any version byte of 5 or more takes the SOCKS5 path.
        if (version >= 5) {
            handleSocks5(connection, in, out);
        } else if (version == 4) {
            handleSocks4(connection, in, out);
        } else {
            throw new ProxyException("Unsupported SOCKS client version: " + version);
        }
    }

    private void handleSocks5(ClientConnection connection, DataInputStream in, DataOutputStream out) throws ProxyException, IOException {
        String targetHost = null;
        InetAddress targetAddress = null;
        int targetPort;
        int command;

        // The client's offered methods are read only to advance the stream; the reply always
        // selects method 0 (no authentication), whatever was offered.
        int authMethods = in.readUnsignedByte();
        for (int i = 0; i < authMethods; i++) {
            in.readUnsignedByte();
        }

        // NB: this server does not support any form of SOCKS authentication

        out.writeByte(5);
        out.writeByte(0);
        out.flush();

        // we only know the CONNECT command of SOCKS version 5

        int requestVersion = in.readUnsignedByte();

        // The request's version byte above is read only to advance the stream; any command but
        // CONNECT (1) ends the exchange with an exception and no reply.
        command = in.readUnsignedByte();
        if (command != 1) {
            throw new ProxyException("SOCKS implementation only supports CONNECT command");
        }

        in.readUnsignedByte();  // reserved

        // destination address/host

        int dstType = in.readUnsignedByte();
        // Type 1 is a 4-byte IPv4 address, 3 a length-prefixed host name, and 4 a 16-byte IPv6
        // address; only one of targetHost or targetAddress ends up set.
        switch (dstType) {
            case 1:
                byte[] address = new byte[4];
                for (int i = 0; i < 4; i++) {
                    address[i] = in.readByte();
                }
                targetAddress = HostResolver.getByAddress(address);
                break;
            case 3:
                int domainLength = in.readUnsignedByte();
                StringBuffer hostName = new StringBuffer();
                for (int i = 0; i < domainLength; i++) {
                    // Each byte is cast straight to a char, so the name is taken byte-for-byte as
                    // Latin-1 without other decoding.
                    hostName.append((char) in.readUnsignedByte());
                }
                targetHost = hostName.toString();
                break;
            case 4:
                address = new byte[16];
                for (int i = 0; i < 16; i++) {
                    address[i] = in.readByte();
                }
                targetAddress = HostResolver.getByAddress(address);
                break;
            default:
                throw new ProxyException("SOCKS proxy; unsupported address type: " + dstType);
        }

        // Big-endian unsigned, so the port ranges over 0 to 65535.
        targetPort = in.readUnsignedShort();

        connectOrForward(connection, in, out, targetHost, targetAddress, targetPort, 5);
    }

    /**
     * After the version byte, SOCKS4 sends the command, port, a 4-byte address and a
     * null-terminated user id, in that order. The user id is skipped.
     */
    private void handleSocks4(ClientConnection connection, DataInputStream in, DataOutputStream out) throws ProxyException, IOException {
        String targetHost = null;
        InetAddress targetAddress = null;
        int targetPort;
        int command;

        command = in.readUnsignedByte();
        if (command != 1) {
            throw new ProxyException("SOCKS implementation only supports CONNECT command");
        }

        targetPort = in.readUnsignedShort();

        // destination address/host

        byte[] address = new byte[4];
        for (int i = 0; i < 4; i++) {
            address[i] = in.readByte();
        }

        while (in.readUnsignedByte() != 0) {
            ;
        }  // skip user id from SOCKS4 handshake

        if (address[0] == 0 && address[1] == 0 && address[2] == 0 && address[3] != 0) {
            // SOCKS4A extension to SOCKS4 protocol
            StringBuffer hostName = new StringBuffer();
            int data = in.readUnsignedByte();
            while (data != 0) {
                hostName.append((char) data);
                data = in.readUnsignedByte();
            }
            targetHost = hostName.toString();
        } else {
            targetAddress = HostResolver.getByAddress(address);
        }

        connectOrForward(connection, in, out, targetHost, targetAddress, targetPort, 4);
    }

    private void connectOrForward(
            ClientConnection connection, DataInputStream in, DataOutputStream out,
            String targetHost, InetAddress targetAddress, int targetPort,
            int clientVersion) throws ProxyException, IOException {
        // With HTTP proxying off, or a port that matches nothing, the request falls through to a
        // plain direct connection.
        if (server.httpProxyingEnabled) {
            // check HTTP proxying restrictions
            if (isAllowedPort(targetPort)) {
                forwardViaHttp(connection, out, targetHost, targetAddress, targetPort, clientVersion);
                return;
            }
        }

        connectDirect(connection, out, targetHost, targetAddress, targetPort, clientVersion);
    }

    /**
     * httpPortRanges is read as consecutive inclusive low/high pairs. For example, {1000, 2000,
     * 3000, 3100} allows 1000 to 2000 and 3000 to 3100. Because the loop starts at index 1 and
     * steps by 2, an odd trailing element is never used.
     */
    private boolean isAllowedPort(int targetPort) {
        // forward to an HTTP(S) handler for the default HTTP(S) ports or the configured ports and ranges

        if (server.defaultHttpPorts && (targetPort == 80 || targetPort == 8080 || targetPort == 443 || targetPort == 8443)) {
            return true;
        }

        if (server.httpPorts != null) {
            for (int p : server.httpPorts) {
                if (p == targetPort) {
                    return true;
                }
            }
        }

        if (server.httpPortRanges != null) {
            for (int i = 1; i < server.httpPortRanges.length; i += 2) {
                if (server.httpPortRanges[i - 1] <= targetPort && server.httpPortRanges[i] >= targetPort) {
                    return true;
                }
            }
        }

        return false;
    }

    private void forwardViaHttp(
            ClientConnection connection, DataOutputStream out,
            String targetHost, InetAddress targetAddress, int targetPort,
            int clientVersion) throws ProxyException, IOException {
        // the request on this connection is handled by a secondary HTTP(S) handler
        writeReply(out, connection.getLocalAddress(), connection.getLocalPort(), clientVersion);

        // The reply has already been sent using this connection's own local endpoint, since no
        // outbound socket exists yet. The new handler then reads the client's HTTP traffic from
        // the same connection.
        SocksTargetHandler handler = new SocksTargetHandler(this, this.proxyService, targetAddress, targetPort, targetHost);
        handler.handle(connection);
    }

    private void connectDirect(
            ClientConnection connection, DataOutputStream out,
            String targetHost, InetAddress targetAddress, int targetPort,
            int clientVersion) throws ProxyException, IOException {
        // Registered so the proxy service tracks the connection; the outer finally always closes
        // and unregisters it, including on the failure return.
        Connection con = new Connection(this.proxyService, null, connection, null);
        proxyService.addConnection(con);
        try {
            ProxyEvent event = new ProxyEvent(this.proxyService);

            Socket forward;
            try {
                forward = ForwardingConnector.connect(event, con, connection, targetHost, targetAddress, targetPort);
            } catch (IOException ex) {
                if (clientVersion == 5) {
                    // connection refused
                    out.writeByte(5);
                    out.writeByte(5);
                    out.writeByte(0);
                    out.writeByte(1);
                    out.writeInt(0);
                    out.writeShort(0);
                } else {
                    // connection rejected
                    out.writeByte(0);
                    // SOCKS4 failure reply of 8 bytes: a zero byte, 91 (rejected), port zero and a
                    // zero address.
                    out.writeByte(91);
                    out.writeShort(0);
                    out.writeInt(0);
                }
                out.flush();
                // The connect exception is reported through the event before returning.
                event.setException(ex);
                proxyService.exchangeFailed(event);
                return;
            }
            // Marked as a SOCKS connection only once the outbound socket exists.
            con.setType(Connection.Type.SOCKS);

            try {
                // The success reply reports the outbound socket's local address and port as the
                // bound endpoint, and it must be sent before relaying starts.
                writeReply(out, forward.getLocalAddress(), forward.getLocalPort(), clientVersion);

                ForwardingConnector.relay(event, connection, forward);
            }
            finally {
                try {
                    // The outbound socket is closed after relay, whether relay returns normally or
                    // throws.
                    forward.close();
                }
                catch (IOException ex) {
                    // ignore
                }
            }
        }
        finally {
            try {
                connection.close();
            }
            catch (IOException ex) {
                // ignore
            }

            con.close();
            this.proxyService.removeConnection(con);
        }
    }

    /**
     * Both formats are success replies. SOCKS5 writes version, reply 0, reserved, address type,
     * the address and the port. SOCKS4 writes a zero byte, 90 (granted), the port, then the first
     * 4 address bytes; for a 16-byte address, only its first 4 bytes are written.
     */
    private static void writeReply(DataOutputStream out, InetAddress localAddress, int localPort, int clientVersion) throws ProxyException, IOException {
        if (clientVersion == 5) {
            out.writeByte(5);
            out.writeByte(0);
            out.writeByte(0);

            byte[] buf = localAddress.getAddress();
            // The raw address length picks the SOCKS5 address type: 4 bytes give type 1 and 16
            // bytes give type 4.
            if (buf.length == 4) {
                out.writeByte(1);    // localAddress type 32bit
            } else if (buf.length == 16) {
                out.writeByte(4);    // localAddress type 128bit
            } else {
                throw new ProxyException("Unsupported localAddress byte length: " + buf.length);
            }

            out.write(buf);
            out.writeShort(localPort);
        }
        else {
            out.writeByte(0);
            out.writeByte(90);
            out.writeShort(localPort);
            out.write(localAddress.getAddress(), 0, 4);
        }

        out.flush();
    }

    private static void writeFailureReply(DataOutputStream out, int clientVersion) throws IOException {
        if (clientVersion == 5) {
            // connection refused
            out.writeByte(5);
            out.writeByte(5);
            out.writeByte(0);
            out.writeByte(1);
            out.writeInt(0);
            out.writeShort(0);
        }
        else {
            // connection rejected
            out.writeByte(0);
            out.writeByte(91);
            out.writeShort(0);
            out.writeInt(0);
        }

        out.flush();
    }

}
