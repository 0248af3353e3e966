/*
 * Checks that OpcUaServerConfigEditorPanel tracks unsaved edits and that applyChanges writes them
 * to the file that UaServerConfig.loadConfig reads. It also checks that the editor frame stays
 * open when its save prompt is closed without an answer. The panel's checkbox and table models are
 * reached directly as package-visible fields, so edits need no rows or dialogs on screen.
 */
package com.norsavia.memdb.opcserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class OpcUaServerConfigEditorPanelTest {

    @Test
    void editsMarkThePanelModifiedAndApplyWritesTheFile() throws Exception {
        OpcUaServerConfigEditorPanel panel = new OpcUaServerConfigEditorPanel();
        assertFalse(panel.isModified());
        // The checkbox's starting state depends on the saved file, so the later check compares
        // against its opposite.
        boolean signOnly = panel.signCB.isSelected();
        panel.signCB.doClick();
        assertTrue(panel.isModified());
        // Applying clears the modified flag.
        panel.applyChanges();
        assertFalse(panel.isModified());

        // Adding rows to the table models also counts as an edit.
        panel.readWriteModel.addRow(new Object[] { "Plant", "PanelGroup", "Flow", true, "Float", 30 });
        panel.userModel.addRow(new Object[] { "Admin", "pw" });
        assertTrue(panel.isModified());
        panel.applyChanges();

        UaServerConfig saved = UaServerConfig.loadConfig();
        assertEquals(!signOnly, saved.isEnableSignOnly());
        // The added row is last among the read-write nodes; "Float" becomes OPC_TYPE_FLOAT and
        // true becomes the array flag.
        GriffinNodeInfo node = saved.getReadWriteNodes()[saved.getReadWriteNodes().length - 1];
        assertEquals("Flow", node.getTag());
        assertTrue(node.isArrayType());
        assertEquals(GriffinNodeInfo.OPC_TYPE_FLOAT, node.getOpcType());
        // The user saved as Admin is accepted as admin, so the name is matched regardless of case.
        assertTrue(saved.isValidUserCredential("admin", "pw"));
    }

    @Test
    void frameWithUnsavedEditsStaysOpenWhenThePromptIsClosedWithoutAnAnswer() throws Exception {
        OpcUaServerConfigEditorFrame frame = new OpcUaServerConfigEditorFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.setVisible(true);
            ((OpcUaServerConfigEditorPanel) frame.getContentPane().getComponent(0)).signCB.doClick();
        });
        try {
            // Posted rather than waited on, since the close handler blocks in the modal prompt.
            SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            Window prompt = null;
            // Polls every 100 ms for up to ten seconds and takes a showing JDialog as the prompt.
            for (int i = 0; i < 100 && prompt == null; i++) {
                Thread.sleep(100);
                for (Window window : Window.getWindows())
                    if (window instanceof JDialog && window.isShowing())
                        prompt = window;
            }
            Window shown = prompt;
            SwingUtilities.invokeAndWait(() -> shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING)));
            // the frame's own close handler goes on once the prompt's modal loop has ended
            SwingUtilities.invokeAndWait(() -> { });
            assertTrue(frame.isDisplayable());
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
