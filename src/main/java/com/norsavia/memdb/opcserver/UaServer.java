/*
 * Runs an OPC UA server (Eclipse Milo) over the in-memory database and keeps it in step with a
 * serialized config file. start watches the config file's directory. Each create, modify, delete
 * or overflow event for that file reschedules reloadConfig three seconds later, so a burst of
 * events ends in a single reload. reloadConfig reads the file and then starts, rebuilds or closes
 * the server. startServer builds keys, certificates, the trust list and the username validator,
 * and restartServer reuses them with newly built endpoints. close cancels a pending reload before
 * shutting down the server and the watcher.
 */
package com.norsavia.memdb.opcserver;

import com.google.common.collect.Lists;
import com.norsavia.common.PlatformSettings;
import com.norsavia.memdb.server.MemDBServer;
import com.norsavia.utils.ScheduledTaskExecutor;
import com.norsavia.utils.file.FileEvent;
import com.norsavia.utils.file.FileListener;
import com.norsavia.utils.file.FileWatcher;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.Session;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.CompositeValidator;
import org.eclipse.milo.opcua.sdk.server.identity.IdentityValidator;
import org.eclipse.milo.opcua.sdk.server.identity.UsernameIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.identity.X509IdentityValidator;
import org.eclipse.milo.opcua.sdk.server.util.HostnameUtil;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaRuntimeException;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.DefaultTrustListManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.transport.TransportProfile;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.structured.BuildInfo;
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedHttpsCertificateBuilder;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;
import org.eclipse.milo.opcua.stack.server.security.DefaultServerCertificateValidator;

public class UaServer implements Closeable {

    /**
     * Subfolder of the platform config directory that holds the key store and the client
     * certificate folders.
     */
    private static final String SERVER_CFG_DIR = "opcuaserver";

    /**
     * Product URI, manufacturer, name and version go into the BuildInfo the server reports, and
     * PRODUCT_URI is also set as the server's product URI.
     */
    private static final String PRODUCT_URI = "urn:griffin:ai-toolkit:opc-ua-server";
    private static final String MFG_NAME = "Griffin Open Systems, LLC";
    private static final String PRODUCT_NAME = "Griffin AI Toolkit OPC UA Server";
    private static final String PRODUCT_VER = "1.0.0";

    /**
     * Endpoint path for sessions; discovery endpoints append DISCOVERY_PATH to it, giving
     * /griffin/discovery.
     */
    public static final String SERVER_PATH = "/griffin";
    public static final String DISCOVERY_PATH = "/discovery";

    /**
     * The config last accepted by reloadConfig. Until the first load it holds the defaults, which
     * is what the listener's debug checks read before then.
     */
    UaServerConfig serverConfig;
    /**
     * server and serverNamespace are null whenever no server runs; closeServer sets both back to
     * null, and reloadConfig uses that to pick between a start and a restart.
     */
    OpcUaServer server;
    Logger logger;
    MemDBServer dbServer;
    FileWatcher fileWatcher;
    ServerNamespace serverNamespace;

    public UaServer(MemDBServer dbServer, Logger logger) {
        this.dbServer = dbServer;
        this.logger = logger;
        this.serverConfig = new UaServerConfig();
    }

    /**
     * lastModified time of the config file at the last accepted load, zero before any load; an
     * equal timestamp makes reloadConfig skip the file.
     */
    private long configLastModified = 0;
    /**
     * The pending delayed reload, replaced on each matching file event so that only the latest one
     * runs.
     */
    ScheduledFuture<?> scheduledRestartTask;

    public void start() {
        // The watcher covers the whole parent directory, so events for other files arrive too and
        // are filtered in checkConfigFile.
        fileWatcher = new FileWatcher(UaServerConfig.CONFIG_FILE.getParentFile());
        // Every event kind, including overflow, goes to checkConfigFile, which itself decides
        // whether the file is the config file.
        fileWatcher.addListener(new FileListener() {
            @Override
            public void onCreated(FileEvent event) {
                if (serverConfig.isDebug())
                    logger.debug("OPC UA server config file created.");
                checkConfigFile(event.getFile());
            }

            @Override
            public void onModified(FileEvent event) {
                if (serverConfig.isDebug())
                    logger.debug("OPC UA server config file modified.");
                checkConfigFile(event.getFile());
            }

            @Override
            public void onDeleted(FileEvent event) {
                if (serverConfig.isDebug())
                    logger.debug("OPC UA server config file deleted.");
                checkConfigFile(event.getFile());
            }

            @Override
            public void onOverflow(FileEvent event) {
                if (serverConfig.isDebug())
                    logger.debug("OPC UA server config file overflow event.");
                checkConfigFile(event.getFile());
            }
        });
        fileWatcher.start();

        // The first load runs at once instead of waiting for a file event, so an existing config
        // takes effect on start.
        reloadConfig();
    }

    /**
     * Debounces reloads. Each matching event cancels a task that has not yet run, without
     * interrupting one already running, and schedules a new one three seconds out. For example,
     * events at 0 s and 2 s leave only the reload at 5 s.
     */
    private void checkConfigFile(File file) {
        try {
            // Canonical paths are compared so that relative or symlinked forms of the same file
            // still match.
            if (file.getCanonicalPath().equals(UaServerConfig.CONFIG_FILE.getCanonicalPath())) {
                if (scheduledRestartTask != null && !scheduledRestartTask.isDone())
                    scheduledRestartTask.cancel(false);
                scheduledRestartTask = ScheduledTaskExecutor.getInstance().schedule(this::reloadConfig, 3,
                        TimeUnit.SECONDS);
            }
        } catch (IOException ex) {
            logger.error("OPCUAServer:checkConfigFile: {}", ex.getMessage(), ex);
        }
    }

    /**
     * Security objects made once by startServer and reused by restartServer; closeServer does not
     * clear them.
     */
    KeyStoreLoader keyStoreLoader;
    DefaultCertificateManager certificateManager;
    DefaultTrustListManager trustListManager;
    DefaultServerCertificateValidator certificateValidator;
    X509Certificate httpsCertificate;
    UsernameIdentityValidator identityValidator;
    X509Certificate serverCertificate;

    /**
     * Synchronized with close, so a scheduled reload and a close never interleave their start and
     * stop steps.
     */
    private synchronized void reloadConfig() {
        // An unchanged timestamp skips the reload. A missing file does nothing either, so deleting
        // the file leaves a running server as it is.
        if (UaServerConfig.CONFIG_FILE.exists() && UaServerConfig.CONFIG_FILE.lastModified() == configLastModified)
            return; // nothing changed

        if (UaServerConfig.CONFIG_FILE.exists()) {
            try {
                UaServerConfig newConfig = UaServerConfig.loadConfig();
                // While a server runs, a new file takes effect only if its restartServer flag is
                // set. Otherwise it is dropped and configLastModified keeps its old value, so the
                // same file is read again on the next event.
                if (server != null && !newConfig.isRestartServer())
                    return;
                serverConfig = newConfig;
                // The timestamp is recorded before the start attempt, so a start that throws is
                // not tried again until the file changes.
                configLastModified = UaServerConfig.CONFIG_FILE.lastModified();
                // shut down when disabled or no transport is enabled
                if (!serverConfig.isEnable()
                        || (!serverConfig.isEnableTCP() && !serverConfig.isEnableHTTPS())) {
                    // Disabled, or neither TCP nor HTTPS on: the server stops. Since server is
                    // then null, a later enabling config goes through startServer.
                    closeServer();
                    return;
                }
                if (server == null) {
                    logger.info("OPC UA Server: Starting OPC UA Server");
                    startServer();
                    logger.info("OPC UA Server: Started OPC UA Server");
                } else {
                    logger.info("OPC UA Server: Restarting OPC UA Server");
                    restartServer();
                    logger.info("OPC UA Server: Restarted OPC UA Server");
                }
            } catch (Exception ex) {
                logger.error("OpcUaServer:reloadConfig: {}", ex.getMessage(), ex);
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Root of the client certificate store under the server config folder; the trust list manager
     * is built on this directory.
     */
    public static File getClientCertsDirectory() {
        Path serDir = Paths.get(PlatformSettings.GetCfgDirectory().getAbsolutePath(), SERVER_CFG_DIR);
        return serDir.resolve("clientcerts").toFile();
    }

    /**
     * The trusted/certs folder under the client certificate root.
     */
    public static File getTrustedClientCertsDirectory() {
        return new File(new File(getClientCertsDirectory(), "trusted"), "certs");
    }

    /**
     * The rejected folder under the client certificate root.
     */
    public static File getRejectedClientCertsDirectory() {
        return new File(getClientCertsDirectory(), "rejected");
    }

    /**
     * Ensures the config folders exist and takes the key pair and chain from KeyStoreLoader. It
     * builds the managers, the HTTPS certificate and the validators, then derives the application
     * URI and the endpoints. It starts the OPC UA server and waits for it, and only then starts
     * the namespace. Any failure propagates to reloadConfig.
     */
    private void startServer() throws Exception {
        Path securityTempDir = Paths.get(PlatformSettings.GetCfgDirectory().getAbsolutePath(), SERVER_CFG_DIR);
        Files.createDirectories(securityTempDir);
        if (!Files.exists(securityTempDir)) {
            throw new Exception("unable to create security temp dir: " + securityTempDir);
        }

        File pkiDir = getClientCertsDirectory();
        if (!pkiDir.exists()) {
            pkiDir.mkdirs();
        }

        keyStoreLoader = new KeyStoreLoader(logger).load(securityTempDir);
        certificateManager = new DefaultCertificateManager(
                keyStoreLoader.getServerKeyPair(),
                keyStoreLoader.getServerCertificateChain());
        // isTrustedUserCertificate also reads this manager's trusted certificates for X.509 user
        // logins.
        trustListManager = new DefaultTrustListManager(pkiDir);

        certificateValidator = new DefaultServerCertificateValidator(trustListManager);
        SelfSignedHttpsCertificateBuilder httpsCertificateBuilder = new SelfSignedHttpsCertificateBuilder(
                keyStoreLoader.getServerKeyPair());
        httpsCertificateBuilder.setCommonName(HostnameUtil.getHostname());
        HostnameUtil.getHostnames("0.0.0.0").forEach(httpsCertificateBuilder::addDnsName);
        httpsCertificate = httpsCertificateBuilder.build();
        // Anonymous logins are accepted only while the config enables them, whichever endpoint
        // offers the anonymous token policy. This and the lambda read serverConfig at each login
        // rather than a copy, so the settings come from whichever config reloadConfig last
        // accepted. A null credential list rejects every username.
        identityValidator = new UsernameIdentityValidator(true,
                authChallenge -> {
                    String username = authChallenge.getUsername();
                    String password = authChallenge.getPassword();
                    UserCredential[] credentials = serverConfig.getUserCredentials();
                    if (credentials == null) {
                        logger.info("OPC UA Server: User doesn't exists. Rejecting authentication");
                        return false;
                    }
                    // Names are matched ignoring case and findAny takes one match;
                    // isValidCredential then checks the given username and password against that
                    // entry.
                    Optional<UserCredential> user = Arrays.stream(credentials)
                            .filter(c -> c.getUsername().equalsIgnoreCase(username)).findAny();
                    if (user.isPresent()) {
                        boolean success = user.get().isValidCredential(username, password);
                        if (success)
                            logger.info("OPC UA Server: Successfully authenticated user {}.", username);
                        else
                            logger.info("OPC UA Server: Invalid password for user {}.", username);
                        return success;
                    }
                    
                    logger.info("OPC UA Server: User doesn't exists. Rejecting authentication");
                    return false;
                }) {
            @Override
            protected String authenticateAnonymous(Session session) {
                return serverConfig.isEnableAnonymous() ? super.authenticateAnonymous(session) : null;
            }
        };

        // X.509 user tokens pass only for certificates present in the trust list.
        X509IdentityValidator x509IdentityValidator = new X509IdentityValidator(this::isTrustedUserCertificate);

        // The configured application URI must match the one in the certificate(s)
        serverCertificate = certificateManager.getCertificates()
                .stream()
                .findFirst()
                .orElseThrow(() -> new UaRuntimeException(StatusCodes.Bad_ConfigurationError, "no certificate found"));

        // getSanUri reads the URI subject alternative name; a certificate without one stops the
        // start with a configuration error.
        String applicationUri = CertificateUtil.getSanUri(serverCertificate)
                .orElseThrow(() -> new UaRuntimeException(StatusCodes.Bad_ConfigurationError,
                        "certificate is missing the application URI"));

        // Built after serverCertificate is set, because every endpoint carries that certificate.
        Set<EndpointConfiguration> endpointConfigurations = createEndpointConfigurations();

        // Logins go through a CompositeValidator of the username/anonymous validator and the X.509
        // validator. The BuildInfo date is DateTime.now(), so it records the start time.
        OpcUaServerConfig config = OpcUaServerConfig.builder()
                .setApplicationUri(applicationUri)
                .setApplicationName(LocalizedText.english(PRODUCT_NAME))
                .setEndpoints(endpointConfigurations)
                .setBuildInfo(
                        new BuildInfo(
                                PRODUCT_URI,
                                MFG_NAME,
                                PRODUCT_NAME,
                                PRODUCT_VER,
                                "",
                                DateTime.now()))
                .setCertificateManager(certificateManager)
                .setTrustListManager(trustListManager)
                .setCertificateValidator(certificateValidator)
                .setHttpsKeyPair(keyStoreLoader.getServerKeyPair())
                .setHttpsCertificateChain(new X509Certificate[] { httpsCertificate })
                .setIdentityValidator(new CompositeValidator(new IdentityValidator[] { identityValidator,
                        x509IdentityValidator }))
                .setProductUri(PRODUCT_URI)
                .build();

        server = new OpcUaServer(config);
        // The namespace gets the config accepted at this point, and each restart builds a new
        // namespace for the new config.
        serverNamespace = new ServerNamespace(server, dbServer, serverConfig, logger);

        // get() blocks until startup finishes, so the namespace starts only on a running server; a
        // startup failure reaches reloadConfig as an ExecutionException.
        server.startup().get();
        serverNamespace.startup();
    }

    /**
     * Stops the current server and builds a new one from the current serverConfig. It reuses the
     * server certificate, managers, HTTPS certificate and username validator from startServer, so
     * startServer must have run first. Only the endpoints, the X.509 validator and the namespace
     * are new.
     */
    private void restartServer() throws Exception {
        closeServer();

        // The server certificate is unchanged, so this yields the same application URI as at
        // start.
        String applicationUri = CertificateUtil.getSanUri(serverCertificate)
                .orElseThrow(() -> new UaRuntimeException(StatusCodes.Bad_ConfigurationError,
                        "certificate is missing the application URI"));

        Set<EndpointConfiguration> endpointConfigurations = createEndpointConfigurations();

        X509IdentityValidator x509IdentityValidator = new X509IdentityValidator(this::isTrustedUserCertificate);

        OpcUaServerConfig config = OpcUaServerConfig.builder()
                .setApplicationUri(applicationUri)
                .setApplicationName(LocalizedText.english(PRODUCT_NAME))
                .setEndpoints(endpointConfigurations)
                .setBuildInfo(
                        new BuildInfo(
                                PRODUCT_URI,
                                MFG_NAME,
                                PRODUCT_NAME,
                                PRODUCT_VER,
                                "",
                                DateTime.now()))
                .setCertificateManager(certificateManager)
                .setTrustListManager(trustListManager)
                .setCertificateValidator(certificateValidator)
                .setHttpsKeyPair(keyStoreLoader.getServerKeyPair())
                .setHttpsCertificateChain(new X509Certificate[] { httpsCertificate })
                .setIdentityValidator(new CompositeValidator(new IdentityValidator[] { identityValidator,
                        x509IdentityValidator }))
                .setProductUri(PRODUCT_URI)
                .build();

        server = new OpcUaServer(config);
        serverNamespace = new ServerNamespace(server, dbServer, serverConfig, logger);

        server.startup().get();
        serverNamespace.startup();
    }

    @Override
    public synchronized void close() {
        // A reload still pending from a recent config change would start the server again.
        if (scheduledRestartTask != null)
            scheduledRestartTask.cancel(false);
        closeServer();

        // fileWatcher is set in start, so close expects start to have been called.
        fileWatcher.close();
    }

    /**
     * Shuts the namespace down before the server, waiting for the server to finish. Both fields
     * end null whether or not shutdown succeeded, since interruption and execution errors are
     * caught and the server is dropped anyway.
     */
    public void closeServer() {
        if (serverNamespace != null) {
            serverNamespace.shutdown();
            serverNamespace = null;
        }

        if (server != null) {
            try {
                server.shutdown().get();
            } catch (InterruptedException | ExecutionException e) {
            }
            server = null;
        }
    }

    /**
     * For each bind address and hostname, builds a base with the enabled user token policies, then
     * adds one endpoint per enabled security mode and transport, plus discovery. For example, with
     * only TCP, one hostname and all modes on, that gives None, Basic256Sha256 Sign,
     * Basic256Sha256 SignAndEncrypt, Aes128_Sha256_RsaOaep SignAndEncrypt and discovery, five in
     * all. The LinkedHashSet keeps them in build order.
     */
    private Set<EndpointConfiguration> createEndpointConfigurations() {
        Set<EndpointConfiguration> endpointConfigurations = new LinkedHashSet<>();

        List<String> bindAddresses = Lists.newArrayList();
        // Only the wildcard address is bound; the hostnames change only the host part of each
        // endpoint URL.
        bindAddresses.add("0.0.0.0");

        Set<String> hostnames = new LinkedHashSet<>();
        // The set drops any hostname that appears both as the local name and among the interface
        // names.
        hostnames.add(HostnameUtil.getHostname());
        hostnames.addAll(HostnameUtil.getHostnames("0.0.0.0"));

        for (String bindAddress : bindAddresses) {
            for (String hostname : hostnames) {
                EndpointConfiguration.Builder builder = EndpointConfiguration.newBuilder()
                        .setBindAddress(bindAddress)
                        .setHostname(hostname)
                        .setPath(SERVER_PATH)
                        .setCertificate(serverCertificate);

                // Token policies go on the shared base, so every endpoint for this hostname,
                // discovery included, offers the same login kinds.
                if (serverConfig.isEnableAnonymous())
                    builder.addTokenPolicy(
                            OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS);

                if (serverConfig.isEnableUserAuth())
                    builder.addTokenPolicy(
                            OpcUaServerConfig.USER_TOKEN_POLICY_USERNAME);

                if (serverConfig.isEnableCertAuth())
                    builder.addTokenPolicy(
                            OpcUaServerConfig.USER_TOKEN_POLICY_X509);

                if (serverConfig.isEnableNoSignOrEncrypt()) {
                    EndpointConfiguration.Builder noSecurityBuilder = builder.copy()
                            .setSecurityPolicy(SecurityPolicy.None)
                            .setSecurityMode(MessageSecurityMode.None);
                    if (serverConfig.isEnableTCP())
                        endpointConfigurations
                                .add(buildTcpEndpoint(noSecurityBuilder));
                    if (serverConfig.isEnableHTTPS())
                        endpointConfigurations
                                .add(buildHttpsEndpoint(noSecurityBuilder));
                }

                if (serverConfig.isEnableSignOnly()) {
                    EndpointConfiguration.Builder signSecurityBuilder = builder.copy()
                            .setSecurityPolicy(SecurityPolicy.Basic256Sha256)
                            .setSecurityMode(MessageSecurityMode.Sign);
                    if (serverConfig.isEnableTCP())
                        endpointConfigurations
                                .add(buildTcpEndpoint(signSecurityBuilder));
                    if (serverConfig.isEnableHTTPS())
                        endpointConfigurations
                                .add(buildHttpsEndpoint(signSecurityBuilder));
                }

                // Sign-and-encrypt endpoints are made only for TCP, with two policies each; HTTPS
                // gets none of them.
                if (serverConfig.isEnableSignAndEncrypt() && serverConfig.isEnableTCP()) {
                    EndpointConfiguration.Builder signEncryptSecurityBuilder = builder.copy()
                            .setSecurityPolicy(SecurityPolicy.Basic256Sha256)
                            .setSecurityMode(MessageSecurityMode.SignAndEncrypt);
                    endpointConfigurations
                            .add(buildTcpEndpoint(signEncryptSecurityBuilder));

                    signEncryptSecurityBuilder = builder.copy()
                            .setSecurityPolicy(SecurityPolicy.Aes128_Sha256_RsaOaep)
                            .setSecurityMode(MessageSecurityMode.SignAndEncrypt);
                    endpointConfigurations
                            .add(buildTcpEndpoint(signEncryptSecurityBuilder));
                }

                // Discovery endpoint without security, at the "/discovery" suffix of the base path
                EndpointConfiguration.Builder discoveryBuilder = builder.copy()
                        .setPath(SERVER_PATH + DISCOVERY_PATH)
                        .addTokenPolicy(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS)
                        .setSecurityPolicy(SecurityPolicy.None)
                        .setSecurityMode(MessageSecurityMode.None);

                // The discovery copy keeps the token policies above, adds anonymous, and uses path
                // /griffin/discovery, on the enabled transports only.
                if (serverConfig.isEnableTCP())
                    endpointConfigurations.add(buildTcpEndpoint(discoveryBuilder));
                if (serverConfig.isEnableHTTPS())
                    endpointConfigurations.add(buildHttpsEndpoint(discoveryBuilder));
            }
        }

        return endpointConfigurations;
    }

    /**
     * A null certificate or a trust list not yet built is rejected. Membership uses certificate
     * equality, which compares encoded forms.
     */
    private boolean isTrustedUserCertificate(X509Certificate certificate) {
        boolean trusted = certificate != null && trustListManager != null
                && trustListManager.getTrustedCertificates().contains(certificate);
        if (!trusted)
            logger.info("OPC UA Server: User certificate is not in the trust list. Rejecting authentication");
        return trusted;
    }

    /**
     * copy() leaves the passed builder untouched, so the same base can also feed the HTTPS
     * variant; the port comes from the current serverConfig.
     */
    private EndpointConfiguration buildTcpEndpoint(EndpointConfiguration.Builder base) {
        return base.copy()
                .setTransportProfile(TransportProfile.TCP_UASC_UABINARY)
                .setBindPort(serverConfig.getTcpPort())
                .build();
    }

    private EndpointConfiguration buildHttpsEndpoint(EndpointConfiguration.Builder base) {
        return base.copy()
                .setTransportProfile(TransportProfile.HTTPS_UABINARY)
                .setBindPort(serverConfig.getHttpsPort())
                .build();
    }

}
