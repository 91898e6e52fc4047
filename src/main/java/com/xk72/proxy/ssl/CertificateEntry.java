/*
 * Wraps one private key and its certificate chain in an in-memory PKCS12 key store, then builds a
 * TLS context whose key managers present that chain. getChain returns the same array that was
 * passed in, and the context is ready as soon as the constructor returns.
 */
package com.xk72.proxy.ssl;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One host's key and certificate chain (leaf first), with the TLS server context that presents them.
 */
public final class CertificateEntry {

    private final X509Certificate[] chain;
    private final SSLContext context;

    public CertificateEntry(PrivateKey key, X509Certificate[] chain) throws Exception {
        this.chain = chain;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        // The empty password here must match the one given to kmf.init, or the key manager cannot
        // recover the key.
        keyStore.setKeyEntry("host", key, new char[0], chain);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, new char[0]);
        context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
    }

    public X509Certificate[] getChain() {
        return chain;
    }

    public SSLContext getContext() {
        return context;
    }
}
