/*
 * Swing panel that edits the OPC UA server's UaServerConfig. The constructor loads the config, or
 * falls back to defaults, fills the controls and table models from it, and only then attaches
 * listeners. Each checkbox or spinner change copies every control into config through
 * settingsChanged. The node and user tables are converted back into config only by applyChanges,
 * which also saves the file. The modified flag joins config's own flag in isModified. A separate
 * tab lists the files in the rejected client certificate folder and moves a chosen file into the
 * trusted folder.
 */
package com.norsavia.memdb.opcserver;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;

/**
 * Editor for UaServerConfig. The checkboxes and port spinners write into config immediately. The
 * node and user tables stay in their table models until Apply writes everything to CONFIG_FILE.
 * The rejected client certificates tab moves a refused client's certificate into the trusted
 * folder.
 */
public class OpcUaServerConfigEditorPanel extends JPanel {

    /**
     * Indexed by GriffinNodeInfo's OPC type code less one.
     */
    static final String[] OPC_TYPE_NAMES = { "Boolean", "SByte", "Byte", "Int16", "UInt16", "Int32", "UInt32",
            "Int64", "UInt64", "Float", "Double", "String", "DateTime", "Guid", "ByteString" };
    /**
     * The code relies on these column positions: column 3 is the Boolean array flag, 4 holds an
     * OPC type name and 5 the Integer valid period.
     */
    private static final String[] NODE_COLUMN_NAMES = { "Folder", "Tag Group", "Tag", "Array", "OPC Type",
            "Valid Period (Seconds)" };

    UaServerConfig config;
    /**
     * Set by any control change or table model event, and cleared only after a successful save.
     */
    boolean modified = false;

    JCheckBox enableCB = new JCheckBox("Enable Server");
    JCheckBox debugCB = new JCheckBox("Debug");
    JCheckBox restartCB = new JCheckBox("Restart Server on Change");
    JCheckBox tcpCB = new JCheckBox("TCP");
    /**
     * The range keeps ports within 1 to 65535; the default value is replaced by the port loaded
     * from config.
     */
    JSpinner tcpPortS = new JSpinner(new SpinnerNumberModel(4840, 1, 65535, 1));
    JCheckBox httpsCB = new JCheckBox("HTTPS");
    JSpinner httpsPortS = new JSpinner(new SpinnerNumberModel(8443, 1, 65535, 1));
    JCheckBox anonymousCB = new JCheckBox("Anonymous");
    JCheckBox userAuthCB = new JCheckBox("User Name");
    JCheckBox certAuthCB = new JCheckBox("Certificate");
    JCheckBox noSecurityCB = new JCheckBox("None");
    JCheckBox signCB = new JCheckBox("Sign");
    JCheckBox signEncryptCB = new JCheckBox("Sign & Encrypt");
    /**
     * Both node models are built in the constructor from config's read-only and read-write node
     * arrays.
     */
    DefaultTableModel readOnlyModel;
    DefaultTableModel readWriteModel;
    DefaultTableModel userModel = new DefaultTableModel(new String[] { "User Name", "Password" }, 0);
    DefaultListModel<String> rejectedModel = new DefaultListModel<>();
    JList<String> rejectedList = new JList<>(rejectedModel);

    public OpcUaServerConfigEditorPanel() {
        // Any load failure (missing file, unreadable data, class mismatch) starts from defaults.
        try {
            config = UaServerConfig.loadConfig();
        } catch (Exception ex) {
            config = new UaServerConfig();
        }
        enableCB.setSelected(config.isEnable());
        debugCB.setSelected(config.isDebug());
        restartCB.setSelected(config.isRestartServer());
        tcpCB.setSelected(config.isEnableTCP());
        tcpPortS.setValue(config.getTcpPort());
        httpsCB.setSelected(config.isEnableHTTPS());
        httpsPortS.setValue(config.getHttpsPort());
        anonymousCB.setSelected(config.isEnableAnonymous());
        userAuthCB.setSelected(config.isEnableUserAuth());
        certAuthCB.setSelected(config.isEnableCertAuth());
        noSecurityCB.setSelected(config.isEnableNoSignOrEncrypt());
        signCB.setSelected(config.isEnableSignOnly());
        signEncryptCB.setSelected(config.isEnableSignAndEncrypt());
        readOnlyModel = createNodeModel(config.getReadOnlyNodes());
        readWriteModel = createNodeModel(config.getReadWriteNodes());
        // A null credential array simply leaves the user table empty.
        if (config.getUserCredentials() != null)
            for (UserCredential credential : config.getUserCredentials())
                userModel.addRow(new Object[] { credential.getUsername(), credential.getPassword() });
        // Listeners are attached only now, so filling the controls leaves the panel unmodified.
        initComponents();
        refreshRejectedCertificates();
    }

    private void initComponents() {
        // All eleven checkboxes share one listener, because settingsChanged rewrites every setting
        // from the current controls.
        for (AbstractButton button : new AbstractButton[] { enableCB, debugCB, restartCB, tcpCB, httpsCB,
                anonymousCB, userAuthCB, certAuthCB, noSecurityCB, signCB, signEncryptCB })
            button.addActionListener(evt -> settingsChanged());
        // Ports are shown without digit grouping.
        tcpPortS.setEditor(new JSpinner.NumberEditor(tcpPortS, "#"));
        httpsPortS.setEditor(new JSpinner.NumberEditor(httpsPortS, "#"));
        // The spinners report each value change, so config follows the port as soon as the spinner
        // commits a new value.
        tcpPortS.addChangeListener(evt -> settingsChanged());
        httpsPortS.addChangeListener(evt -> settingsChanged());

        JButton applyB = new JButton("Apply");
        applyB.addActionListener(evt -> applyChanges());

        // Three rows: server switches, transports with their ports, and login and security
        // options.
        JPanel settingsP = new JPanel(new GridLayout(3, 1));
        settingsP.add(row(enableCB, debugCB, restartCB));
        settingsP.add(row(tcpCB, new JLabel("Port :"), tcpPortS, httpsCB, new JLabel("Port :"), httpsPortS));
        settingsP.add(row(new JLabel("Login :"), anonymousCB, userAuthCB, certAuthCB, new JLabel("   Security :"),
                noSecurityCB, signCB, signEncryptCB));
        JPanel northP = new JPanel(new BorderLayout());
        northP.add(settingsP, BorderLayout.CENTER);
        northP.add(row(applyB), BorderLayout.EAST);

        JButton trustB = new JButton("Trust Selected");
        trustB.addActionListener(evt -> trustSelectedCertificate());
        JButton refreshB = new JButton("Refresh");
        refreshB.addActionListener(evt -> refreshRejectedCertificates());
        JPanel certificatesP = new JPanel(new BorderLayout());
        certificatesP.add(new JScrollPane(rejectedList), BorderLayout.CENTER);
        certificatesP.add(row(trustB, refreshB), BorderLayout.SOUTH);

        JTabbedPane tabs = new JTabbedPane();
        // The node tables get the OPC type combo box editor; the user table does not.
        tabs.addTab("Read Only Nodes", createTablePanel(readOnlyModel, true));
        tabs.addTab("Read Write Nodes", createTablePanel(readWriteModel, true));
        tabs.addTab("Users", createTablePanel(userModel, false));
        tabs.addTab("Rejected Client Certificates", certificatesP);

        setLayout(new BorderLayout());
        add(northP, BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
    }

    private static JPanel row(JComponent... components) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (JComponent component : components)
            panel.add(component);
        return panel;
    }

    private JPanel createTablePanel(DefaultTableModel model, boolean nodes) {
        JTable table = new JTable(model);
        // An edit still open when Apply is pressed is committed rather than lost.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        if (nodes)
            table.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(new JComboBox<>(OPC_TYPE_NAMES)));
        // Rows added before this listener existed, during construction, do not mark the panel
        // modified; later adds, removes and edits do.
        model.addTableModelListener(evt -> modified = true);

        JButton addB = new JButton("Add");
        // A node row starts from a new GriffinNodeInfo's defaults; a user row starts with an empty
        // name and password.
        addB.addActionListener(evt -> model.addRow(nodes ? nodeRow(new GriffinNodeInfo()) : new Object[] { "", "" }));
        JButton removeB = new JButton("Remove");
        removeB.addActionListener(evt -> {
            // Rows are removed from the highest index down so earlier removals do not shift later
            // ones.
            int[] rows = table.getSelectedRows();
            for (int i = rows.length - 1; i >= 0; i--)
                model.removeRow(rows[i]);
        });

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(table), BorderLayout.CENTER);
        panel.add(row(addB, removeB), BorderLayout.SOUTH);
        return panel;
    }

    private static DefaultTableModel createNodeModel(GriffinNodeInfo[] nodes) {
        // Column classes choose the JTable renderer and editor: a checkbox for Array, a number
        // editor for the period, text for the rest.
        DefaultTableModel model = new DefaultTableModel(NODE_COLUMN_NAMES, 0) {
            @Override
            public Class<?> getColumnClass(int column) {
                return column == 3 ? Boolean.class : column == 5 ? Integer.class : String.class;
            }
        };
        for (GriffinNodeInfo node : nodes)
            model.addRow(nodeRow(node));
        return model;
    }

    private static Object[] nodeRow(GriffinNodeInfo node) {
        // The OPC type code is 1-based, so code 1 shows "Boolean" and code 11 shows "Double".
        return new Object[] { node.getFolderName(), node.getTagGroup(), node.getTag(), node.isArrayType(),
                OPC_TYPE_NAMES[node.getOpcType() - 1], node.getValidPeriodSec() };
    }

    /**
     * Rebuilds nodes from table rows in row order, the inverse of nodeRow.
     */
    private static GriffinNodeInfo[] getNodes(DefaultTableModel model) {
        GriffinNodeInfo[] nodes = new GriffinNodeInfo[model.getRowCount()];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = new GriffinNodeInfo();
            nodes[i].setFolderName((String) model.getValueAt(i, 0));
            nodes[i].setTagGroup((String) model.getValueAt(i, 1));
            nodes[i].setTag((String) model.getValueAt(i, 2));
            nodes[i].setArrayType((Boolean) model.getValueAt(i, 3));
            // The name is mapped back to its 1-based code, so "Double" at index 10 becomes 11, and
            // a name not in the list gives 0.
            nodes[i].setOpcType(Arrays.asList(OPC_TYPE_NAMES).indexOf(model.getValueAt(i, 4)) + 1);
            nodes[i].setValidPeriodSec((Integer) model.getValueAt(i, 5));
            // The first invalid row throws for the whole table, so applyChanges catches it and
            // does not save.
            if (!nodes[i].isValid())
                throw new IllegalArgumentException("Every node needs a folder, a tag group and a tag.");
        }
        return nodes;
    }

    /**
     * Copies every control, not just the one that changed, so config always mirrors the whole
     * settings area.
     */
    private void settingsChanged() {
        config.setEnable(enableCB.isSelected());
        config.setDebug(debugCB.isSelected());
        config.setRestartServer(restartCB.isSelected());
        config.setEnableTCP(tcpCB.isSelected());
        // SpinnerNumberModel built from int arguments holds Integer values, which makes this cast
        // hold.
        config.setTcpPort((Integer) tcpPortS.getValue());
        config.setEnableHTTPS(httpsCB.isSelected());
        config.setHttpsPort((Integer) httpsPortS.getValue());
        config.setEnableAnonymous(anonymousCB.isSelected());
        config.setEnableUserAuth(userAuthCB.isSelected());
        config.setEnableCertAuth(certAuthCB.isSelected());
        config.setEnableNoSignOrEncrypt(noSecurityCB.isSelected());
        config.setEnableSignOnly(signCB.isSelected());
        config.setEnableSignAndEncrypt(signEncryptCB.isSelected());
        modified = true;
    }

    /**
     * Copies the tables into config and writes the file, which a running UaServer follows. On
     * failure an error dialog is shown and the panel stays modified.
     */
    public void applyChanges() {
        try {
            // If the read-write table fails after this line, config in memory already holds the
            // new read-only nodes, but nothing is written to the file.
            config.setReadOnlyNodes(getNodes(readOnlyModel));
            config.setReadWriteNodes(getNodes(readWriteModel));
            UserCredential[] credentials = new UserCredential[userModel.getRowCount()];
            for (int i = 0; i < credentials.length; i++)
                credentials[i] = new UserCredential((String) userModel.getValueAt(i, 0),
                        (String) userModel.getValueAt(i, 1));
            config.setUserCredentials(credentials);
            UaServerConfig.saveConfig(config);
            // Cleared only after saveConfig returns; any exception skips this line, so the panel
            // stays modified.
            modified = false;
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "Error saving config: " + ex.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(System.err);
        }
    }

    public boolean isModified() {
        // Config's own flag is also consulted, so isModified is true when either the panel or
        // config reports a change.
        return modified || config.isModified();
    }

    void refreshRejectedCertificates() {
        rejectedModel.clear();
        // File.list returns null when the folder is missing or cannot be read, which leaves the
        // list empty.
        String[] names = UaServer.getRejectedClientCertsDirectory().list();
        if (names != null) {
            // Names are sorted so the list order does not depend on the file system.
            Arrays.sort(names);
            for (String name : names)
                rejectedModel.addElement(name);
        }
    }

    /**
     * Lets a refused client in: its certificate file moves into the folder the server's trust
     * list reads.
     */
    void trustSelectedCertificate() {
        // Only the single selected value is used; with nothing selected the method returns without
        // changes.
        String name = rejectedList.getSelectedValue();
        if (name == null)
            return;
        try {
            File trustedDir = UaServer.getTrustedClientCertsDirectory();
            // The trusted folder is created first so the move has a target even on a fresh
            // install.
            trustedDir.mkdirs();
            // A trusted file with the same name is overwritten.
            Files.move(new File(UaServer.getRejectedClientCertsDirectory(), name).toPath(),
                    new File(trustedDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "Error trusting certificate: " + ex.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
        // The list is refreshed even after a failed move, so it always shows what is now in the
        // rejected folder.
        refreshRejectedCertificates();
    }
}
