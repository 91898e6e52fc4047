package com.xk72.proxy.socks;

import com.xk72.proxy.ProxySocket;
import lombok.SneakyThrows;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * This class provides the basis for a SOCKS version 5 client capable of authentication via username and password only. Subclasses may
 * replace the {@link #createConnection(String, InetAddress, String, int)} method to change the output stream.
 */
public class SOCKSProxyClient {

    /**
     * These byte values go on the wire as they are and must match the SOCKS version 5 handshake.
     */
    private static int SOCKS_VERSION = 5;
    private static int AUTH_NONE = 0;
    private static int AUTH_USER_PASS = 2;
    private static int AUTH_GSSAPI = 1;
    private static int REPLY_SUCCESS = 0;

    private InetAddress proxyAddress;
    private int proxyPort;

    private String username;
    private String password;

    public SOCKSProxyClient() {
        super();
    }

    public SOCKSProxyClient(InetAddress proxyAddress, int proxyPort) {
        this.proxyAddress = proxyAddress;
        this.proxyPort = proxyPort;
    }

    @SneakyThrows
    public final ProxySocket connect(String remoteName, InetAddress remoteAddress, String remoteHost, int remotePort) {
        ProxySocket connection = createConnection(remoteName, proxyAddress, remoteHost, proxyPort);

        // A refusal or failed read closes the socket, which the caller never gets.
        try {
            // buffered, so each message goes out whole at flush: some servers read one message per read
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
            DataInputStream in = new DataInputStream(connection.getInputStream());

            // send initial request
            out.writeByte(SOCKS_VERSION);
            // Username/password is offered only when both values are set. No-auth is always offered
            // too, so the server may choose either.
            if (username != null && password != null) {
                out.writeByte(2);  // number of methods
                out.writeByte(AUTH_NONE);
                out.writeByte(AUTH_USER_PASS);
            } else {
                out.writeByte(1);  // number of methods
                out.writeByte(AUTH_NONE);
            }
            out.flush();

            // The server answers with two bytes: its version, then the method it chose.
            int serverVersion = in.readUnsignedByte();
            // test the version of the SOCKS server
            if (serverVersion != SOCKS_VERSION) {
                throw new IOException("External SOCKS proxy version is incompatible: " + serverVersion);
            }

            int authMethod = in.readUnsignedByte();
            // test if server is NONE or USER_PASS
            if (authMethod != AUTH_NONE && authMethod != AUTH_USER_PASS) {
                throw new IOException("Authentication required for external SOCKS proxy: " + authMethod);
            }

            // send client authentication request unless authMethod is NONE
            if (authMethod == AUTH_USER_PASS) {
                // The sub-negotiation is version 1, then a length-prefixed username and a
                // length-prefixed password. Each length is a single byte and writeBytes sends only the
                // low byte of each char, so both values must be ASCII and no longer than 255
                // characters.
                out.writeByte(1);
                out.writeByte(username.length());
                out.writeBytes(username);
                out.writeByte(password.length());
                out.writeBytes(password);
                out.flush();

                // The version byte is read only to consume it; any nonzero status means failure.
                int authVersion = in.readUnsignedByte();
                int status = in.readUnsignedByte();

                if (status != 0) {
                    throw new IOException("Authentication failed for external SOCKS proxy");
                }
            }

            // send connection request
            out.writeByte(SOCKS_VERSION);
            out.writeByte(1);  // connect
            out.writeByte(0);  // reserved

            // A resolved address wins over a name. Type 1 carries 4 IPv4 bytes, type 4 carries 16 IPv6
            // bytes, and type 3 carries a name after a one-byte length.
            if (remoteAddress != null) {
                if (remoteAddress instanceof Inet4Address) {
                    out.writeByte(1);
                    out.write(remoteAddress.getAddress());
                } else if (remoteAddress instanceof Inet6Address) {
                    out.writeByte(4);
                    out.write(remoteAddress.getAddress());
                } else {
                    throw new IllegalArgumentException("Invalid host address class provided to SOCKSProxyClient: " + remoteAddress.getClass().getName());
                }
            } else if (remoteHost != null) {
                out.writeByte(3);
                out.writeByte(remoteHost.length());
                out.writeBytes(remoteHost);
            } else {
                throw new IllegalArgumentException("Neither host address or name were provided to SOCKSProxyClient");
            }

            // The port goes out as two big-endian bytes. For example, 443 is sent as 0x01 0xBB.
            out.writeShort(remotePort);
            out.flush();

            // The version byte of the reply is read but not checked; only the status decides.
            int connectVersion = in.readUnsignedByte();
            int reply = in.readUnsignedByte();
            if (reply != REPLY_SUCCESS) // succeeded
            {
                switch (reply) {
                    case 1: //  X'01' general SOCKS server failure
                        throw new IOException("External SOCKS proxy reports: general SOCKS server failure");
                    case 2: //  X'02' connection not allowed by ruleset
                        throw new IOException("External SOCKS proxy reports: connection not allowed by ruleset");
                    case 3: //  X'03' Network unreachable
                        throw new IOException("External SOCKS proxy reports: Network unreachable");
                    case 4: //  X'04' Host unreachable
                        throw new IOException("External SOCKS proxy reports: Host unreachable");
                    case 5: //  X'05' Connection refused
                        throw new IOException("External SOCKS proxy reports: Connection refused");
                    case 6: //  X'06' TTL expired
                        throw new IOException("External SOCKS proxy reports: TTL expired");
                    case 7: //  X'07' Command not supported
                        throw new IOException("External SOCKS proxy reports: Command not supported");
                    case 8: //  X'08' Address type not supported
                        throw new IOException("External SOCKS proxy reports: Address type not supported");
                    case 9:
                        throw new IOException("External SOCKS proxy reports: unknown error: " + reply);
                    default:
                        throw new IOException("External SOCKS proxy rejected connection with status: " + reply);
                }
            }

            // The rest of the reply (reserved byte, bound address and port) must be consumed here, so
            // that the stream handed back carries only relayed data.
            int reserved = in.readUnsignedByte();
            int addressType = in.readUnsignedByte();

            // skip BND.ADDR
            switch (addressType) {
                case 1:
                    for (int i = 0; i < 4; i++) {
                        in.readUnsignedByte();
                    }
                    break;
                case 3: {
                    int length = in.readUnsignedByte();
                    for (int i = 0; i < length; i++) {
                        in.readUnsignedByte();
                    }
                    break;
                }
                case 4:
                    for (int i = 0; i < 16; i++) {
                        in.readUnsignedByte();
                    }
                    break;
                default:
                    throw new IOException("Unsupported address type in connect reply: " + addressType);
            }

            in.readUnsignedShort(); // BND.PORT

            return connection;
        } catch (IOException | RuntimeException e) {
            connection.close();
            throw e;
        }
    }

    /**
     * Subclasses override this to change how the underlying socket is made.
     */
    protected ProxySocket createConnection(String remoteName, InetAddress remoteAddress, String remoteHost, int remotePort) {
        return new ProxySocket(remoteAddress, remotePort);
    }

    /**
     * Returns the password.
     *
     * @return the password
     */
    private String getPassword() {
        return password;
    }

    /**
     * Sets the password.
     *
     * @param password the password to set
     */
    public final void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns the username.
     *
     * @return the username
     */
    private String getUsername() {
        return username;
    }

    /**
     * Sets the username.
     *
     * @param username the username to set
     */
    public final void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns the proxyAddress.
     *
     * @return the proxyAddress
     */
    private InetAddress getProxyAddress() {
        return proxyAddress;
    }

    /**
     * Sets the proxyAddress.
     *
     * @param proxyAddress the proxyAddress to set
     */
    private void setProxyAddress(InetAddress proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    /**
     * Returns the proxyPort.
     *
     * @return the proxyPort
     */
    private int getProxyPort() {
        return proxyPort;
    }

    /**
     * Sets the proxyPort.
     *
     * @param proxyPort the proxyPort to set
     */
    private void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

}
