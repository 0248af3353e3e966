/*
 * Supplies the OPC UA server's RSA key pair and certificate chain from a PKCS12 key store. load
 * must run before either getter is used, because both fields stay null until then. If the store
 * file exists it is read back. Otherwise a 2048-bit key pair and a self-signed certificate are
 * made, stored under SERVER_ALIAS and written to the file, so every later start reuses the same
 * identity. In both cases the chain and the key pair are then read back from the store in the same
 * way.
 */
package com.norsavia.memdb.opcserver;

import com.google.common.net.InetAddresses;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.Logger;
import org.eclipse.milo.opcua.sdk.server.util.HostnameUtil;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;

/**
 * Keeps the OPC UA server's key pair and certificate in a key store in the given folder. The first
 * load creates a self-signed certificate whose SAN URI is the server's application URI and which
 * names this host; later loads read the same store back.
 */
public class KeyStoreLoader {

    /**
     * The file name is resolved inside the folder passed to load.
     */
    private static final String KEY_STORE_FILE = "server-keystore.pfx";
    private static final String SERVER_ALIAS = "server";
    private static final char[] PASSWORD = "griffin".toCharArray();
    /**
     * A random UUID is appended to this prefix when a certificate is created, so each new store
     * gets its own application URI.
     */
    private static final String APPLICATION_URI = "urn:griffin:ai-toolkit:opc-ua-server:";

    private final Logger logger;
    private KeyPair serverKeyPair;
    private X509Certificate[] serverCertificateChain;

    public KeyStoreLoader(Logger logger) {
        this.logger = logger;
    }

    public KeyStoreLoader load(Path folder) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        File file = folder.resolve(KEY_STORE_FILE).toFile();

        // Loading an existing file never creates a new certificate, so a changed host name only
        // reaches the certificate once the file is removed.
        if (file.exists()) {
            logger.info("OPC UA Server: Loading key store {}", file);
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, PASSWORD);
            }
        } else {
            logger.info("OPC UA Server: Creating key store {}", file);
            // A null stream initialises an empty store that the new entry can be added to.
            keyStore.load(null, PASSWORD);

            KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
            // A new install gets its own application URI; it stays with the stored certificate.
            SelfSignedCertificateBuilder builder = new SelfSignedCertificateBuilder(keyPair)
                    .setCommonName("Griffin AI Toolkit OPC UA Server")
                    .setApplicationUri(APPLICATION_URI + UUID.randomUUID());

            // A LinkedHashSet drops duplicate names and keeps the local host name first in the
            // certificate.
            Set<String> hostnames = new LinkedHashSet<>();
            hostnames.add(HostnameUtil.getHostname());
            hostnames.addAll(HostnameUtil.getHostnames("0.0.0.0"));
            for (String hostname : hostnames) {
                // IP literals go into the certificate as IP address entries and all other names as
                // DNS entries.
                if (InetAddresses.isInetAddress(hostname))
                    builder.addIpAddress(hostname);
                else
                    builder.addDnsName(hostname);
            }

            // The stored chain has a single element, the self-signed certificate, kept with the
            // private key.
            keyStore.setKeyEntry(SERVER_ALIAS, keyPair.getPrivate(), PASSWORD,
                    new X509Certificate[] { builder.build() });
            try (OutputStream out = new FileOutputStream(file)) {
                keyStore.store(out, PASSWORD);
            }
        }

        Certificate[] chain = keyStore.getCertificateChain(SERVER_ALIAS);
        // Each Certificate is cast to X509Certificate, and the array keeps the order the store
        // returns.
        serverCertificateChain = Arrays.stream(chain).map(X509Certificate.class::cast)
                .toArray(X509Certificate[]::new);
        // The public half comes from the first certificate of the chain and is paired with the
        // private key stored under the same alias.
        serverKeyPair = new KeyPair(serverCertificateChain[0].getPublicKey(),
                (PrivateKey) keyStore.getKey(SERVER_ALIAS, PASSWORD));
        return this;
    }

    public KeyPair getServerKeyPair() {
        return serverKeyPair;
    }

    public X509Certificate[] getServerCertificateChain() {
        return serverCertificateChain;
    }
}
