package com.norsavia.memdb.opcserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OpcUaServerConfigEditorPanelTest {

    @Test
    void editsMarkThePanelModifiedAndApplyWritesTheFile() throws Exception {
        OpcUaServerConfigEditorPanel panel = new OpcUaServerConfigEditorPanel();
        assertFalse(panel.isModified());
        boolean signOnly = panel.signCB.isSelected();
        panel.signCB.doClick();
        assertTrue(panel.isModified());
        panel.applyChanges();
        assertFalse(panel.isModified());

        panel.readWriteModel.addRow(new Object[] { "Plant", "PanelGroup", "Flow", true, "Float", 30 });
        panel.userModel.addRow(new Object[] { "Admin", "pw" });
        assertTrue(panel.isModified());
        panel.applyChanges();

        UaServerConfig saved = UaServerConfig.loadConfig();
        assertEquals(!signOnly, saved.isEnableSignOnly());
        GriffinNodeInfo node = saved.getReadWriteNodes()[saved.getReadWriteNodes().length - 1];
        assertEquals("Flow", node.getTag());
        assertTrue(node.isArrayType());
        assertEquals(GriffinNodeInfo.OPC_TYPE_FLOAT, node.getOpcType());
        assertTrue(saved.isValidUserCredential("admin", "pw"));
    }
}
