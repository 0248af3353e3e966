/*
 * Publishes configured database tags as OPC UA variable nodes under a single root folder in a Milo
 * namespace. The constructor registers the data type dictionary and subscription model with the
 * lifecycle manager and schedules setupNodes as a startup task, so nodes are built when the
 * namespace starts rather than when it is constructed. setupNodes creates the root folder, links
 * it under the server's Objects folder, then adds read-only tags before read-write tags. Each tag
 * is grouped under a per-folder node cached in folderNodes, and its value is served through a
 * GriffinDBValueAttributeDelegate bound to the database server. The data item callbacks hand
 * subscription work to the SubscriptionModel.
 */
package com.norsavia.memdb.opcserver;

import com.norsavia.memdb.server.MemDBServer;

import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.core.ValueRank;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.dtd.DataTypeDictionaryManager;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;

public class ServerNamespace extends ManagedNamespaceWithLifecycle {

    public static final String NAMESPACE_URI = "urn:griffin:aitoolkit";
    public static final String GRIFFIN_ROOT_FOLDER = "GriffinDB";

    private final Logger logger;
    private final SubscriptionModel subscriptionModel;
    private final DataTypeDictionaryManager dictionaryManager;

    private final MemDBServer dbServer;
    private UaServerConfig config;

    ServerNamespace(OpcUaServer server, MemDBServer dbServer, UaServerConfig config, Logger logger) {
        super(server, NAMESPACE_URI);
        this.dbServer = dbServer;
        this.config = config;
        this.logger = logger;

        subscriptionModel = new SubscriptionModel(server, this);
        this.dictionaryManager = new DataTypeDictionaryManager(getNodeContext(), NAMESPACE_URI);

        getLifecycleManager().addLifecycle(dictionaryManager);
        getLifecycleManager().addLifecycle(subscriptionModel);
        // setupNodes reads config when the lifecycle starts, so the config passed in here must
        // already hold the node lists by then.
        getLifecycleManager().addStartupTask(this::setupNodes);
    }

    private void setupNodes() {
        try {


            // create the root folder node
            NodeId rootNodeId = newNodeId(GRIFFIN_ROOT_FOLDER);
            UaFolderNode rootNode = new UaFolderNode(
                    getNodeContext(),
                    rootNodeId,
                    newQualifiedName(GRIFFIN_ROOT_FOLDER),
                    LocalizedText.english(GRIFFIN_ROOT_FOLDER));
            // The root folder is registered before any child, so folder and tag node ids can be
            // derived from its identifier.
            getNodeManager().addNode(rootNode);

            // Make sure our new folder shows up under the server's Objects folder.
            rootNode.addReference(new Reference(
                    rootNode.getNodeId(),
                    Identifiers.Organizes,
                    Identifiers.ObjectsFolder.expanded(),
                    false
            ));

            // Read-only tags are added first, so a folder name that appears in both lists is
            // created during this pass and reused by the read-write pass.
            addNodes(rootNode, config.getReadOnlyNodes(), false);
            addNodes(rootNode, config.getReadWriteNodes(), true);
        }

        catch (Exception ex) {
            // This catch only sees failures in building the root folder, because addNodes catches
            // per-tag errors itself; when it fires, no tag nodes are added at all.
            logger.error("OPC UA Server: Error setting up namespace: {}", ex.getMessage(), ex);
        }
    }

    /**
     * Keyed by folder name alone and shared by both addNodes calls, so tags from either list with
     * the same folder name land in one folder node.
     */
    HashMap<String, UaFolderNode> folderNodes = new HashMap<>();

    private void addNodes(UaFolderNode parentNode, GriffinNodeInfo[] nodeInfos, boolean readWrite) {
        // A null or empty array adds nothing, not even folders.
        if (nodeInfos == null || nodeInfos.length == 0) {
            return;
        }

        for (GriffinNodeInfo ni : nodeInfos) {
            try {
                // find the folder
                UaFolderNode folderNode = folderNodes.get(ni.getFolderName());
                if (folderNode == null) {
                    // derive the folder node id from the parent's id
                    String idStr = parentNode.getNodeId().getIdentifier().toString() + "/" + ni.getFolderName();
                    folderNode = new UaFolderNode(
                            getNodeContext(),
                            newNodeId(idStr),
                            newQualifiedName(ni.getFolderName()),
                            LocalizedText.english(ni.getFolderName()));
                    getNodeManager().addNode(folderNode);

                    parentNode.addOrganizes(folderNode);
                    // Cached only after the node is added and linked, so a failure above leaves no
                    // entry and the next tag in that folder tries again.
                    folderNodes.put(ni.getFolderName(), folderNode);
                }

                String name = ni.getTag();
                // A tag "Speed" in folder "Pumps" gets the id "GriffinDB/Pumps/Speed".
                String nodeIdstr = folderNode.getNodeId().getIdentifier().toString() + "/" + name;
                NodeId typeId = GriffinNodeInfo.getTypeNodeId(ni.getOpcType());
                UaVariableNode.UaVariableNodeBuilder builder = new UaVariableNode.UaVariableNodeBuilder(getNodeContext());
                builder.setNodeId(newNodeId(nodeIdstr));
                // The same flag sets both the node's access level and the user access level.
                builder.setAccessLevel(readWrite ? AccessLevel.READ_WRITE : AccessLevel.READ_ONLY);
                builder.setUserAccessLevel(readWrite ? AccessLevel.READ_WRITE : AccessLevel.READ_ONLY);
                builder.setBrowseName(newQualifiedName(name));
                builder.setDisplayName(LocalizedText.english(name));
                builder.setDataType(typeId);
                builder.setTypeDefinition(Identifiers.BaseDataVariableType);

                // check if it is an array type
                if(ni.isArrayType()) {
                    builder.setValueRank(ValueRank.OneDimension.getValue());
                    // One dimension of length 0, which OPC UA reads as a length not fixed in
                    // advance.
                    builder.setArrayDimensions(new UInteger[] {Unsigned.uint(0)});
                }

                UaVariableNode node = builder.build();
                // The third argument is false for both read-only and read-write tags; access is
                // set only by the builder above.
                GriffinDBValueAttributeDelegate attrDelegate = new GriffinDBValueAttributeDelegate(dbServer, ni, false, logger);
                // The current database value is copied onto the node before the delegate is
                // attached, so the node starts with a value.
                DataValue value = attrDelegate.getNodeValue();
                node.setValue(value);
                node.setAttributeDelegate(attrDelegate);
                getNodeManager().addNode(node);

                folderNode.addOrganizes(node);
            } catch (Exception ex) {
                // A failing tag is logged and skipped, and the loop goes on with the remaining
                // tags; a folder created for it stays in place.
                logger.error("OPC UA Server: Error setting up node: " + ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void onDataItemsCreated(List<DataItem> dataItems) {
        // Each data item and monitoring callback passes its list unchanged to the subscription
        // model created in the constructor.
        subscriptionModel.onDataItemsCreated(dataItems);
    }

    @Override
    public void onDataItemsModified(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsModified(dataItems);
    }

    @Override
    public void onDataItemsDeleted(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsDeleted(dataItems);
    }

    @Override
    public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
        subscriptionModel.onMonitoringModeChanged(monitoredItems);
    }
}
