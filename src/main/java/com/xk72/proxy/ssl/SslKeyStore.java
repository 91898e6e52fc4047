/*
 * Loads a root CA (an RSA key and a self-signed certificate) from a folder, or creates one, then
 * issues host certificates signed by that root and caches them by host name. The constructor reads
 * root-ca.pem and root-ca-key.pem when both exist, and otherwise generates, signs and writes both.
 * getCertificate makes a single RSA key pair on first use, signs a one-year certificate naming the
 * host, and wraps it with the root in a CertificateEntry. Both paths go through sign, where a null
 * host yields the CA certificate.
 */
package com.xk72.proxy.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.IPAddress;

/**
 * The root CA for TLS interception, kept as PEM files in a folder (made on first use), and the
 * per-host certificates it signs, made on demand and cached.
 */
public final class SslKeyStore {

    /**
     * Milliseconds in a day, used to compute validity dates.
     */
    private static final long DAY = 86400000L;

    private final File rootCertificateFile;
    private final PrivateKey rootKey;
    private final X509Certificate rootCertificate;
    private final Map<String, CertificateEntry> leaves = new HashMap<>();
    /**
     * One key pair, created on the first getCertificate call and reused for every host; the
     * synchronized method guards it.
     */
    private KeyPair leafKeys;

    /**
     * Loads the root CA from dir, or makes and saves a new one when there is none yet.
     */
    public SslKeyStore(File dir) throws Exception {
        rootCertificateFile = new File(dir, "root-ca.pem");
        File keyFile = new File(dir, "root-ca-key.pem");
        // Both files are required; if only one is present, a new root is created and both files
        // are written again.
        if (rootCertificateFile.isFile() && keyFile.isFile()) {
            try (InputStream in = new FileInputStream(rootCertificateFile)) {
                rootCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
            // Strips the BEGIN/END lines; the MIME decoder skips line breaks, and the remaining
            // bytes must be a PKCS#8 RSA key, which is the form writePem stores.
            String pem = Files.readString(keyFile.toPath()).replaceAll("-----[^-]*-----", "");
            rootKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
        } else {
            dir.mkdirs();
            KeyPair pair = newKeyPair();
            X500Name name = new X500Name("CN=Proxy Interception Root CA");
            rootKey = pair.getPrivate();
            // Subject equals issuer, so the certificate is self-signed; sign reads rootKey, so
            // rootKey must be assigned first.
            rootCertificate = sign(name, name, pair.getPublic(), null, 3650);
            writePem(keyFile, "PRIVATE KEY", rootKey.getEncoded());
            // Removes read access for everyone, then grants read back to the owner alone.
            keyFile.setReadable(false, false);
            keyFile.setReadable(true, true);
            writePem(rootCertificateFile, "CERTIFICATE", rootCertificate.getEncoded());
        }
    }

    /**
     * The PEM file of the root certificate, which clients trust (e.g. curl --cacert).
     */
    public File getRootCertificateFile() {
        return rootCertificateFile;
    }

    public X509Certificate getRootCertificate() {
        return rootCertificate;
    }

    /**
     * The certificate for host, signed by the root; made on first request, then reused.
     */
    public synchronized CertificateEntry getCertificate(String host) throws Exception {
        CertificateEntry entry = leaves.get(host);
        if (entry == null) {
            if (leafKeys == null) {
                leafKeys = newKeyPair();
            }
            // The issuer is built from the root's encoded subject, so it matches the CA name byte
            // for byte when clients build the chain.
            X509Certificate leaf = sign(new X500Name("CN=" + host), X500Name.getInstance(rootCertificate.getSubjectX500Principal().getEncoded()),
                    leafKeys.getPublic(), host, 365);
            // Leaf first, then root, in the order a TLS server sends them.
            entry = new CertificateEntry(leafKeys.getPrivate(), new X509Certificate[] {leaf, rootCertificate});
            leaves.put(host, entry);
        }
        return entry;
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Makes a certificate signed by the root key: a CA when host is null, else a server certificate for host.
     */
    private X509Certificate sign(X500Name subject, X500Name issuer, PublicKey key, String host, int days) throws Exception {
        long now = System.currentTimeMillis();
        // Serial is now×1000 plus the cache size; for example, now=5000 with 3 cached hosts gives
        // 5,000,003. Validity starts one day before now, and DAY is a long, so 365×DAY does not
        // overflow int.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now * 1000 + leaves.size()),
                new Date(now - DAY), new Date(now + days * DAY), subject, key);
        // Critical basic constraints, with the CA flag set only for the root.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(host == null));
        if (host == null) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        } else {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(IPAddress.isValid(host) ? GeneralName.iPAddress : GeneralName.dNSName, host)));
        }
        // Every certificate, the root included, is signed with the root key using SHA-256 with
        // RSA.
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKey)));
    }

    private static void writePem(File file, String type, byte[] der) throws IOException {
        // Base64 split into 64-character lines separated by a bare newline.
        String body = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der);
        Files.writeString(file.toPath(), "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n", StandardCharsets.US_ASCII);
    }
}
