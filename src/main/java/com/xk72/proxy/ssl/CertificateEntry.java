package com.xk72.proxy.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One private key with its certificate chain (leaf first), used to answer an intercepted client as the origin host.
 */
public final class CertificateEntry {

    private static final String ALIAS = "proxy";
    private static final char[] PASSWORD = "proxy".toCharArray();

    private final PrivateKey privateKey;
    private final X509Certificate[] chain;

    public CertificateEntry(PrivateKey key, X509Certificate[] chain) {
        if (key == null || chain == null || chain.length == 0) {
            throw new IllegalArgumentException("A private key and a non-empty certificate chain are required");
        }
        this.privateKey = key;
        this.chain = chain.clone();
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * @return a copy of the certificate chain, leaf first
     */
    public X509Certificate[] getChain() {
        return chain.clone();
    }

    /**
     * Builds a TLS server context presenting this key and chain.
     */
    public SSLContext createServerContext() throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try {
            keyStore.load(null, null);
        } catch (IOException e) {
            throw new GeneralSecurityException("Cannot initialise in-memory key store", e);
        }
        keyStore.setKeyEntry(ALIAS, privateKey, PASSWORD, chain);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
