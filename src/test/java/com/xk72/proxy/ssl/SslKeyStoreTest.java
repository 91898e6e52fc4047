/*
 * Checks that the key store makes a leaf certificate for each host, caches it and signs it with a
 * root that it keeps in its folder. It also checks that a real TLS client hello from the JDK's
 * engine is parsed for its server name and protocols, and that truncated or non-TLS input gives
 * null.
 */
package com.xk72.proxy.ssl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SslKeyStoreTest {

    @TempDir
    Path dir;

    @Test
    void makesOneCertificatePerHostSignedByTheKeptRoot() throws Exception {
        File folder = dir.resolve("ca").toFile();
        SslKeyStore store = new SslKeyStore(folder);
        X509Certificate root = store.getRootCertificate();
        CertificateEntry entry = store.getCertificate("localhost");
        X509Certificate leaf = entry.getChain()[0];
        leaf.verify(root.getPublicKey());
        // SAN type 2 is a DNS name in X.509, so the first alternative name must be the DNS entry
        // for the requested host.
        assertEquals(List.of(2, "localhost"), List.copyOf(leaf.getSubjectAlternativeNames().iterator().next()));
        // A second request for the same host returns the cached entry itself, not a new one.
        assertSame(entry, store.getCertificate("localhost"));
        assertNotEquals(leaf, store.getCertificate("127.0.0.1").getChain()[0]);
        // A fresh store over the same folder loads the same root, so the root must be saved there
        // and not made anew.
        assertEquals(root, new SslKeyStore(folder).getRootCertificate());
    }

    @Test
    void parsesServerNameAndProtocolsOfAClientHello() throws Exception {
        SSLEngine engine = SSLContext.getDefault().createSSLEngine("example.test", 443);
        engine.setUseClientMode(true);
        SSLParameters parameters = engine.getSSLParameters();
        parameters.setApplicationProtocols(new String[] {"h2", "http/1.1"});
        engine.setSSLParameters(parameters);
        // The buffer is sized to the session's packet buffer so that one whole handshake record
        // fits.
        ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        // Wrapping no application data still makes a client-mode engine emit its first handshake
        // record, the client hello.
        engine.wrap(ByteBuffer.allocate(0), out);
        ClientHello hello = ClientHello.parse(out.array(), out.position());
        assertEquals("example.test", hello.getServerName());
        assertEquals(List.of("h2", "http/1.1"), hello.getProtocols());
        // Only the first 40 bytes, too few for a whole hello, must give null rather than an
        // exception.
        assertNull(ClientHello.parse(out.array(), 40));
        assertNull(ClientHello.parse("GET / HTTP/1.1\r\n".getBytes(), 16));
    }
}
