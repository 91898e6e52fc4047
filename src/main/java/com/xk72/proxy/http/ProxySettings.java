/*
 * Holds per-connection settings: a list of names, a title, a key password, certificate entries, an
 * alias and an SslKeyStore, each with a getter and setter. copyFrom copies only some of these
 * fields from another instance.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.ssl.CertificateEntry;
import com.xk72.proxy.ssl.SslKeyStore;

import java.util.ArrayList;
import java.util.List;

public final class ProxySettings {

    /**
     * Names get a fresh list and certificates a cloned array, so later changes to either container
     * in the source don't show here. The key store is shared by reference. A null certificates
     * array in the source throws NullPointerException, while null names stay null.
     */
    public void copyFrom(ProxySettings proxySettings) {
        // title, key password and alias are not copied
        names = proxySettings.names == null ? null : new ArrayList<String>(proxySettings.names);
        certificates = proxySettings.certificates.clone();
        keyStore = proxySettings.keyStore;
    }

    private List<String> names;
    private String title;

    private String keyPassword;
    private CertificateEntry[] certificates;
    private String alias;

    private SslKeyStore keyStore;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public CertificateEntry[] getCertificates() {
        return certificates;
    }

    public void setCertificates(CertificateEntry[] certificates) {
        this.certificates = certificates;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public SslKeyStore getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(SslKeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public List<String> getNames() {
        return names;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }
}
