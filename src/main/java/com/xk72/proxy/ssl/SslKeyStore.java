package com.xk72.proxy.ssl;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.util.IPAddress;

/**
 * The root certificate authority used for TLS interception. The root key and certificate are kept as PEM files in a
 * folder (created on first use); leaf certificates for intercepted hosts are made on demand and cached per host.
 */
public final class SslKeyStore {

    private static final String ROOT_CERT_FILE = "root-ca.pem";
    private static final String ROOT_KEY_FILE = "root-ca-key.pem";
    private static final String ROOT_SUBJECT = "CN=Proxy Interception Root CA, O=Local Proxy";
    private static final int KEY_SIZE = 2048;
    private static final Duration ROOT_VALIDITY = Duration.ofDays(3650);
    private static final Duration LEAF_VALIDITY = Duration.ofDays(365);
    private static final Duration BACKDATE = Duration.ofDays(1);

    private final SecureRandom random = new SecureRandom();
    private final File rootCertificateFile;
    private final PrivateKey rootKey;
    private final X509Certificate rootCertificate;
    private final Map<String, CertificateEntry> leaves = new HashMap<>();
    private KeyPair leafKeyPair;

    /**
     * Loads the root CA from {@code dir}, or creates the folder and a new root CA when none is there yet.
     */
    public SslKeyStore(File dir) throws IOException, GeneralSecurityException {
        File certFile = new File(dir, ROOT_CERT_FILE);
        File keyFile = new File(dir, ROOT_KEY_FILE);
        this.rootCertificateFile = certFile;

        if (certFile.isFile() && keyFile.isFile()) {
            this.rootCertificate = readCertificate(certFile);
            this.rootKey = readPrivateKey(keyFile);
            checkKeyMatches(rootKey, rootCertificate.getPublicKey());
        } else {
            if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
                throw new IOException("Cannot create folder " + dir);
            }
            KeyPair pair = generateKeyPair();
            this.rootKey = pair.getPrivate();
            this.rootCertificate = createRootCertificate(pair);
            writeKey(keyFile.toPath(), rootKey);
            writePem(certFile.toPath(), rootCertificate);
        }
    }

    /**
     * @return the PEM file holding the root certificate, which a client must trust (e.g. curl --cacert)
     */
    public File getRootCertificateFile() {
        return rootCertificateFile;
    }

    public X509Certificate getRootCertificate() {
        return rootCertificate;
    }

    /**
     * Returns the leaf certificate for {@code host}, signed by the root, making it on first request.
     */
    public synchronized CertificateEntry getCertificate(String host) throws GeneralSecurityException {
        String name = normaliseHost(host);
        CertificateEntry entry = leaves.get(name);
        if (entry == null) {
            if (leafKeyPair == null) {
                leafKeyPair = generateKeyPair();
            }
            X509Certificate leaf = createLeafCertificate(name, leafKeyPair.getPublic());
            entry = new CertificateEntry(leafKeyPair.getPrivate(), new X509Certificate[] { leaf, rootCertificate });
            leaves.put(name, entry);
        }
        return entry;
    }

    private static String normaliseHost(String host) {
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("host is required");
        }
        String name = host.trim();
        if (name.startsWith("[") && name.endsWith("]")) {
            name = name.substring(1, name.length() - 1);
        }
        int zone = name.indexOf('%');
        if (zone > 0 && name.indexOf(':') >= 0) {
            name = name.substring(0, zone);
        }
        if (name.endsWith(".") && name.length() > 1) {
            name = name.substring(0, name.length() - 1);
        }
        return name.toLowerCase(Locale.ROOT);
    }

    private KeyPair generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(KEY_SIZE, random);
        return generator.generateKeyPair();
    }

    private X509Certificate createRootCertificate(KeyPair pair) throws GeneralSecurityException {
        X500Name subject = new X500Name(ROOT_SUBJECT);
        Instant now = Instant.now();
        Date notBefore = Date.from(now.minus(BACKDATE));
        Date notAfter = Date.from(now.plus(ROOT_VALIDITY));
        try {
            JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, newSerial(), notBefore,
                    notAfter, subject, pair.getPublic());
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            builder.addExtension(Extension.subjectKeyIdentifier, false,
                    utils.createSubjectKeyIdentifier(pair.getPublic()));
            return sign(builder, pair.getPrivate());
        } catch (CertIOException e) {
            throw new GeneralSecurityException("Cannot build root certificate", e);
        }
    }

    private X509Certificate createLeafCertificate(String host, PublicKey publicKey) throws GeneralSecurityException {
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, host).build();
        Instant now = Instant.now();
        Date notBefore = Date.from(now.minus(BACKDATE));
        Date notAfter = Date.from(now.plus(LEAF_VALIDITY));
        GeneralName altName = IPAddress.isValid(host)
                ? new GeneralName(GeneralName.iPAddress, host)
                : new GeneralName(GeneralName.dNSName, host);
        try {
            JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(rootCertificate, newSerial(),
                    notBefore, notAfter, subject, publicKey);
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            builder.addExtension(Extension.keyUsage, true,
                    new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(altName));
            builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(publicKey));
            builder.addExtension(Extension.authorityKeyIdentifier, false,
                    utils.createAuthorityKeyIdentifier(rootCertificate));
            return sign(builder, rootKey);
        } catch (CertIOException e) {
            throw new GeneralSecurityException("Cannot build certificate for " + host, e);
        }
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key)
            throws GeneralSecurityException {
        String algorithm = "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
        try {
            ContentSigner signer = new JcaContentSignerBuilder(algorithm).build(key);
            X509CertificateHolder holder = builder.build(signer);
            return new JcaX509CertificateConverter().getCertificate(holder);
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException("Cannot sign certificate", e);
        }
    }

    private BigInteger newSerial() {
        return new BigInteger(64, random).add(BigInteger.ONE);
    }

    private static X509Certificate readCertificate(File file) throws IOException, GeneralSecurityException {
        Object object = readPemObject(file);
        if (!(object instanceof X509CertificateHolder)) {
            throw new GeneralSecurityException("No certificate found in " + file);
        }
        return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) object);
    }

    private static PrivateKey readPrivateKey(File file) throws IOException, GeneralSecurityException {
        Object object = readPemObject(file);
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        if (object instanceof PEMKeyPair) {
            return converter.getKeyPair((PEMKeyPair) object).getPrivate();
        }
        if (object instanceof PrivateKeyInfo) {
            return converter.getPrivateKey((PrivateKeyInfo) object);
        }
        throw new GeneralSecurityException("No unencrypted private key found in " + file);
    }

    private static Object readPemObject(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.US_ASCII);
                PEMParser parser = new PEMParser(reader)) {
            return parser.readObject();
        }
    }

    private static void checkKeyMatches(PrivateKey key, PublicKey publicKey) throws GeneralSecurityException {
        if (key instanceof RSAKey && publicKey instanceof RSAKey
                && !((RSAKey) key).getModulus().equals(((RSAKey) publicKey).getModulus())) {
            throw new GeneralSecurityException("Root key does not match the root certificate");
        }
    }

    private static void writeKey(Path path, PrivateKey key) throws IOException {
        Files.deleteIfExists(path);
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            Files.createFile(path, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        } else {
            Files.createFile(path);
            File file = path.toFile();
            file.setReadable(false, false);
            file.setWritable(false, false);
            file.setReadable(true, true);
            file.setWritable(true, true);
        }
        writePem(path, key);
    }

    private static void writePem(Path path, Object object) throws IOException {
        try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.US_ASCII);
                JcaPEMWriter pem = new JcaPEMWriter(writer)) {
            pem.writeObject(object);
        }
    }
}
