/*
 * Connects Eclipse Milo OPC UA clients to the UaServer started with the test server. The saved
 * config refuses anonymous logins, knows one user, and maps tags of one group to read-only and
 * read-write nodes. connect finds the endpoint through discovery and opens a session, and retry
 * repeats a connection that a reload or trust change lets through only later. nodeId builds each
 * node's string id. Values are checked through OPC UA and through a direct database connection.
 * Two tests change server state: one enables anonymous logins through a saved config, the other
 * trusts a client certificate.
 */
package com.norsavia.memdb.opcserver;

import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;
import com.norsavia.memdb.TestServer;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfig;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfigBuilder;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.IdentityProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.X509IdentityProvider;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription;
import org.eclipse.milo.opcua.stack.client.DiscoveryClient;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MonitoringMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemCreateRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoringParameters;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.util.EndpointUtil;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OPC UA server that MemDBServer starts, following a config saved on its own port, with
 * anonymous logins switched off.
 */
class UaServerTest {

    static final int PORT = 14840;
    static final String GROUP = "OpcUaTestGroup";
    static final String CLIENT_URI = "urn:norsavia:memdb:ua-server-test";
    /**
     * The config holds Operator while this logs in as OPERATOR, and the logins below pass, so user
     * names are matched regardless of case.
     */
    static final IdentityProvider OPERATOR = new UsernameProvider("OPERATOR", "secret");

    @BeforeAll
    static void startServer() throws Exception {
        UaServerConfig config = new UaServerConfig();
        config.setEnable(true);
        config.setRestartServer(true);
        config.setTcpPort(PORT);
        config.setHttpsPort(PORT + 1);
        config.setEnableAnonymous(false);
        config.setUserCredentials(new UserCredential[] { new UserCredential("Operator", "secret") });
        // Every node sits in the Plant folder set by node. Missing has no tag behind it, which the
        // failed-write check relies on.
        config.setReadOnlyNodes(new GriffinNodeInfo[] { node("Level", false, GriffinNodeInfo.OPC_TYPE_DOUBLE) });
        config.setReadWriteNodes(new GriffinNodeInfo[] { node("Setpoint", false, GriffinNodeInfo.OPC_TYPE_INT32),
                node("Profile", true, GriffinNodeInfo.OPC_TYPE_DOUBLE), node("Note", false, GriffinNodeInfo.OPC_TYPE_STRING),
                node("Blob", false, GriffinNodeInfo.OPC_TYPE_BYTESTRING), node("Missing", false, GriffinNodeInfo.OPC_TYPE_DOUBLE) });
        UaServerConfig.saveConfig(config);
        TestServer.start();
        try (GriffinMemDBConnection connection = GriffinMemDBConnectionPool.getInstance().getConnection()) {
            // Profile and Blob are created as array tags; Setpoint and Blob get no value here.
            connection.createTags(GROUP, new TagInfo[] { new TagInfo(GROUP, "Level", (byte) 0, 10),
                    new TagInfo(GROUP, "Setpoint", (byte) 0, 10), new TagInfo(GROUP, "Profile", (byte) 1, 10),
                    new TagInfo(GROUP, "Note", (byte) 2, 10), new TagInfo(GROUP, "Blob", (byte) 1, 10) });
            // Note starts as "stale", which the delete-and-recreate test reads before it replaces
            // the tag.
            connection.write(GROUP, new String[] { "Level", "Profile", "Note" },
                    new Data[] { new Data(12.5), new Data(new double[] { 1, 2, 3 }), new Data("stale") });
        }
        // A server that another test class started already follows the new file through its
        // reload, three seconds after the save.
        Thread.sleep(3500);
    }

    static GriffinNodeInfo node(String tag, boolean array, int opcType) {
        GriffinNodeInfo node = new GriffinNodeInfo();
        // The folder name must match the "/Plant/" part that nodeId puts into each node id.
        node.setFolderName("Plant");
        node.setTagGroup(GROUP);
        node.setTag(tag);
        node.setArrayType(array);
        node.setOpcType(opcType);
        return node;
    }

    static OpcUaClient connect(IdentityProvider identity) throws Exception {
        // Uses security policy None and no client certificate.
        return connect(identity, SecurityPolicy.None, null, null);
    }

    /**
     * Connects to the server's own endpoint of the given policy, its URL rewritten to localhost.
     */
    static OpcUaClient connect(IdentityProvider identity, SecurityPolicy policy, KeyPair keyPair,
            X509Certificate certificate) throws Exception {
        EndpointDescription endpoint = null;
        // Discovery is retried up to 100 times, 300 ms apart, while the server is still starting
        // or restarting. orElseThrow sits inside the try, so an endpoint not yet listed is retried
        // too.
        for (int i = 0; endpoint == null; i++) {
            try {
                endpoint = DiscoveryClient.getEndpoints("opc.tcp://localhost:" + PORT + UaServer.SERVER_PATH).get()
                        .stream().filter(e -> e.getSecurityPolicyUri().equals(policy.getUri())
                                && e.getEndpointUrl().endsWith(UaServer.SERVER_PATH))
                        .findFirst().orElseThrow();
            } catch (Exception ex) {
                if (i == 100)
                    throw ex;
                Thread.sleep(300);
            }
        }
        // updateUrl replaces the host the server advertises with localhost, so the session goes
        // where discovery went.
        OpcUaClientConfigBuilder builder = OpcUaClientConfig.builder()
                .setApplicationName(LocalizedText.english("UaServerTest"))
                .setApplicationUri(CLIENT_URI)
                .setEndpoint(EndpointUtil.updateUrl(endpoint, "localhost"))
                .setIdentityProvider(identity)
                .setRequestTimeout(uint(5000));
        // A key pair and certificate are set only when given, as the secured policy needs them.
        if (certificate != null)
            builder.setKeyPair(keyPair).setCertificate(certificate);
        OpcUaClient client = OpcUaClient.create(builder.build());
        try {
            // A refused connect disconnects the client before its ExecutionException goes up, the
            // exception that assertThrows and retry expect.
            client.connect().get();
        } catch (ExecutionException ex) {
            client.disconnect();
            throw ex;
        }
        return client;
    }

    /**
     * Retries a connection that a reload or a trust list update lets through only after a while.
     */
    static OpcUaClient retry(Callable<OpcUaClient> connection) throws Exception {
        // Up to 41 tries, 500 ms apart, about twenty seconds. Only ExecutionException is retried;
        // anything else goes up at once.
        for (int i = 0;; i++) {
            try {
                return connection.call();
            } catch (ExecutionException ex) {
                if (i == 40)
                    throw ex;
                Thread.sleep(500);
            }
        }
    }

    static NodeId nodeId(OpcUaClient client, String tag) {
        // The server assigns the namespace index, so it is looked up in the client's table; the id
        // joins the root folder, Plant and the tag with slashes.
        return new NodeId(client.getNamespaceTable().getIndex(ServerNamespace.NAMESPACE_URI),
                ServerNamespace.GRIFFIN_ROOT_FOLDER + "/Plant/" + tag);
    }

    static Data readTag(String tag) throws Exception {
        try (GriffinMemDBConnection connection = GriffinMemDBConnectionPool.getInstance().getConnection()) {
            return connection.read(GROUP, new String[] { tag })[0];
        }
    }

    @Test
    void readOnlyNodeGivesTheTagValueAndRefusesWrites() throws Exception {
        OpcUaClient client = connect(OPERATOR);
        try {
            // The root folder must show up directly under the Objects folder.
            assertTrue(client.getAddressSpace().browseNodes(Identifiers.ObjectsFolder).stream()
                    .anyMatch(n -> n.getBrowseName().getName().equals(ServerNamespace.GRIFFIN_ROOT_FOLDER)));
            NodeId level = nodeId(client, "Level");
            assertEquals(readTag("Level").getValue(),
                    client.readValue(0, TimestampsToReturn.Both, level).get().getValue().getValue());
            // A write to a read-only node comes back as the operation's status, not as an
            // exception.
            assertEquals(StatusCodes.Bad_NotWritable,
                    client.writeValue(level, new DataValue(new Variant(1.0))).get().getValue());
        } finally {
            client.disconnect().get();
        }
    }

    @Test
    void readWriteNodesChangeTheTags() throws Exception {
        OpcUaClient client = connect(OPERATOR);
        try {
            // The int 42 is stored in the numeric tag and reads back as 42.0.
            assertTrue(client.writeValue(nodeId(client, "Setpoint"), new DataValue(new Variant(42))).get().isGood());
            assertEquals(42.0, readTag("Setpoint").getDoubleValue());

            NodeId profile = nodeId(client, "Profile");
            // Array values arrive boxed as Double[], not as double[].
            assertArrayEquals(new Double[] { 1.0, 2.0, 3.0 },
                    (Double[]) client.readValue(0, TimestampsToReturn.Both, profile).get().getValue().getValue());
            assertTrue(client.writeValue(profile, new DataValue(new Variant(new Double[] { 4.0, 5.0 }))).get()
                    .isGood());
            // Writing two elements replaces the three stored ones, so the tag shrinks to length 2.
            assertArrayEquals(new double[] { 4, 5 }, (double[]) readTag("Profile").getValue());
        } finally {
            client.disconnect().get();
        }
    }

    @Test
    void byteStringWriteIsStoredAndFailedWriteIsReported() throws Exception {
        OpcUaClient client = connect(OPERATOR);
        try {
            NodeId blob = nodeId(client, "Blob");
            assertTrue(client.writeValue(blob, new DataValue(new Variant(ByteString.of(new byte[] { 1, 2, -1 }))))
                    .get().isGood());
            // The bytes are stored as unsigned numbers, so -1 becomes 255, and reading turns them
            // back into the same ByteString.
            assertArrayEquals(new double[] { 1, 2, 255 }, (double[]) readTag("Blob").getValue());
            assertEquals(ByteString.of(new byte[] { 1, 2, -1 }),
                    client.readValue(0, TimestampsToReturn.Both, blob).get().getValue().getValue());

            // the node's tag was never created, so nothing can be stored
            assertTrue(client.writeValue(nodeId(client, "Missing"), new DataValue(new Variant(1.0))).get().isBad());
        } finally {
            client.disconnect().get();
        }
    }

    @Test
    void deletedAndRecreatedTagIsServedAgain() throws Exception {
        OpcUaClient client = connect(OPERATOR);
        try (GriffinMemDBConnection connection = GriffinMemDBConnectionPool.getInstance().getConnection()) {
            NodeId note = nodeId(client, "Note");
            // Read before the tag is deleted, so the node is known to be served already.
            assertEquals("stale", client.readValue(0, TimestampsToReturn.Both, note).get().getValue().getValue());
            connection.deleteTags(GROUP, new String[] { "Note" });
            connection.createTags(GROUP, new TagInfo[] { new TagInfo(GROUP, "Note", (byte) 2, 10) });
            connection.write(GROUP, new String[] { "Note" }, new Data[] { new Data("fresh") });

            // The same NodeId serves the recreated tag, both for this read and for the write
            // below.
            assertEquals("fresh", client.readValue(0, TimestampsToReturn.Both, note).get().getValue().getValue());
            assertTrue(client.writeValue(note, new DataValue(new Variant("typed"))).get().isGood());
            assertEquals("typed", readTag("Note").getValue());
        } finally {
            client.disconnect().get();
        }
    }

    @Test
    void subscriptionReportsTagChanges() throws Exception {
        OpcUaClient client = connect(OPERATOR);
        try {
            // The subscription publishes every 100 ms.
            UaSubscription subscription = client.getSubscriptionManager().createSubscription(100.0).get();
            BlockingQueue<Object> values = new LinkedBlockingQueue<>();
            // Client handle 1, sampling every 100 ms, a queue of 10 with the oldest value
            // discarded first.
            MonitoredItemCreateRequest request = new MonitoredItemCreateRequest(
                    new ReadValueId(nodeId(client, "Level"), AttributeId.Value.uid(), null, QualifiedName.NULL_VALUE),
                    MonitoringMode.Reporting, new MonitoringParameters(uint(1), 100.0, null, uint(10), true));
            // Each reported value is queued so that this thread can wait on it.
            subscription.createMonitoredItems(TimestampsToReturn.Both, List.of(request),
                    (item, i) -> item.setValueConsumer(v -> values.add(v.getValue().getValue()))).get();
            try (GriffinMemDBConnection connection = GriffinMemDBConnectionPool.getInstance().getConnection()) {
                connection.write(GROUP, new String[] { "Level" }, new Data[] { new Data(7.25) });
            }
            Object value;
            // The first report may carry the tag's earlier value, so reports are skipped until
            // 7.25 arrives. A poll that waits ten seconds for nothing gives null, and the
            // assertion fails.
            do {
                value = values.poll(10, TimeUnit.SECONDS);
            } while (value != null && !value.equals(7.25));
            assertEquals(7.25, value);
        } finally {
            client.disconnect().get();
        }
    }

    @Test
    void loginsFollowTheConfigAndItsReload() throws Exception {
        // Anonymous logins are off in the saved config.
        assertThrows(ExecutionException.class, () -> connect(new AnonymousProvider()));
        // HTTPS is off in the config, so its port is not bound
        assertThrows(ConnectException.class, () -> new Socket("localhost", PORT + 1).close());
        assertThrows(ExecutionException.class, () -> connect(new UsernameProvider("Operator", "wrong")));
        // The right password connects, and the client is closed at once.
        connect(OPERATOR).disconnect().get();

        // The running server restarts from a changed file and then lets anonymous clients in.
        UaServerConfig config = UaServerConfig.loadConfig();
        // Starting from the saved file keeps every other setting, so only the anonymous flag
        // changes.
        config.setEnableAnonymous(true);
        UaServerConfig.saveConfig(config);
        // Anonymous connects fail until the server has reloaded, so retry waits for the reload.
        retry(() -> connect(new AnonymousProvider())).disconnect().get();
    }

    @Test
    void refusedClientCertificateIsTrustedThroughTheEditorPanel() throws Exception {
        // A new RSA key pair and a self-signed certificate whose application URI is CLIENT_URI,
        // the same URI the client config uses.
        KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
        X509Certificate certificate = new SelfSignedCertificateBuilder(keyPair).setCommonName("UaServerTest")
                .setApplicationUri(CLIENT_URI).build();
        IdentityProvider x509 = new X509IdentityProvider(certificate, keyPair.getPrivate());
        // The server does not trust the certificate yet, so the secured connect fails.
        assertThrows(ExecutionException.class, () -> connect(x509, SecurityPolicy.Basic256Sha256, keyPair, certificate));

        // The panel reads the rejected certificates' file names when it is built, which is after
        // the refused connect above.
        OpcUaServerConfigEditorPanel panel = new OpcUaServerConfigEditorPanel();
        // Only the file whose bytes equal this certificate's encoding is selected; rejected
        // certificates from earlier runs are left as they are.
        for (int i = 0; i < panel.rejectedModel.size(); i++)
            if (Arrays.equals(certificate.getEncoded(), Files.readAllBytes(
                    new File(UaServer.getRejectedClientCertsDirectory(), panel.rejectedModel.get(i)).toPath())))
                panel.rejectedList.setSelectedIndex(i);
        panel.trustSelectedCertificate();

        // The trust change takes effect only after a while, so the connect is retried.
        retry(() -> connect(x509, SecurityPolicy.Basic256Sha256, keyPair, certificate)).disconnect().get();
    }
}
