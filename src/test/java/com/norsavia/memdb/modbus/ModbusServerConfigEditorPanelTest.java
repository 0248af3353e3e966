/*
 * Drives ModbusServerConfigEditorFrame and ModbusServerConfigEditorPanel as a user would and
 * checks the config file they write. find walks a component tree, pressKey fires a table's Ctrl
 * key bindings directly, and awaitOptionPane polls for a modal JOptionPane. Actions that open a
 * modal dialog are posted with invokeLater, since invokeAndWait would block until the dialog
 * closed. The dialog is then answered through invokeAndWait. Both tests first save a default
 * ModbusServerConfig so they start from the same file.
 */
package com.norsavia.memdb.modbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.protocols.modbustcp.ModbusDataUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The config editor as a user drives it: Add through the list editor, paste and pick names in the
 * analog table, Apply.
 */
class ModbusServerConfigEditorPanelTest {
    /**
     * Collects every component of the given type depth-first, the root included, into found and
     * returns that same list.
     */
    static <T> List<T> find(Component component, Class<T> type, List<T> found) {
        if (type.isInstance(component))
            found.add(type.cast(component));
        if (component instanceof Container)
            for (Component child : ((Container)component).getComponents())
                find(child, type, found);
        return found;
    }

    /**
     * Runs the action bound to Ctrl+key in the table's ancestor-of-focused input map. The binding
     * fires without the table having focus and without a real key event going through the queue.
     */
    static void pressKey(JTable table, int key) {
        KeyStroke stroke = KeyStroke.getKeyStroke(key, KeyEvent.CTRL_DOWN_MASK);
        KeyEvent event = new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK, key, KeyEvent.CHAR_UNDEFINED);
        SwingUtilities.notifyAction(table.getActionMap().get(table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(stroke)), stroke, event, table, event.getModifiersEx());
    }

    /** Waits for a modal JOptionPane dialog to show. */
    static JOptionPane awaitOptionPane() throws InterruptedException {
        // Polls every 100 ms for about ten seconds across all windows. It must run off the event
        // thread, which sits in the dialog's modal loop meanwhile.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows())
                if (window.isShowing() && !find(window, JOptionPane.class, new ArrayList<>()).isEmpty())
                    return find(window, JOptionPane.class, new ArrayList<>()).get(0);
        }
        throw new AssertionError("no dialog showed");
    }

    @Test
    void frameWithUnsavedEditsStaysOpenWhenThePromptIsClosedOrTheSaveFails() throws Exception {
        ModbusServerConfig.saveConfig(new ModbusServerConfig());
        // The file's bytes are kept so the finally block can restore them after a folder has taken
        // the file's place.
        byte[] saved = Files.readAllBytes(ModbusServerConfig.CONFIG_FILE.toPath());
        ModbusServerConfigEditorFrame frame = new ModbusServerConfigEditorFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.setVisible(true);
            // Toggling this checkbox leaves an unsaved edit, so closing the frame asks whether to
            // save.
            find(frame, AbstractButton.class, new ArrayList<>()).stream()
                    .filter(b -> "Enable Server".equals(b.getText())).findFirst().get().doClick();
        });
        try {
            // Posted rather than waited on, since the close handler blocks in the modal prompt.
            SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            Window prompt = SwingUtilities.getWindowAncestor(awaitOptionPane());
            // Closing the prompt window gives no answer at all, which must keep the frame open.
            SwingUtilities.invokeAndWait(() -> prompt.dispatchEvent(new WindowEvent(prompt, WindowEvent.WINDOW_CLOSING)));
            // the frame's own close handler goes on once the prompt's modal loop has ended
            SwingUtilities.invokeAndWait(() -> { });
            assertTrue(frame.isDisplayable());

            // the config file cannot be written while a folder stands in its place
            ModbusServerConfig.CONFIG_FILE.delete();
            ModbusServerConfig.CONFIG_FILE.mkdir();
            SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            JOptionPane question = awaitOptionPane();
            // Answering yes tries to save into the folder, which fails and raises an error dialog.
            SwingUtilities.invokeAndWait(() -> question.setValue(JOptionPane.YES_OPTION));
            JOptionPane error = awaitOptionPane();
            assertEquals(JOptionPane.ERROR_MESSAGE, error.getMessageType());
            SwingUtilities.invokeAndWait(() -> error.setValue(JOptionPane.OK_OPTION));
            SwingUtilities.invokeAndWait(() -> { });
            assertTrue(frame.isDisplayable());
        } finally {
            // delete removes the folder, which is empty, before the saved bytes are written back.
            ModbusServerConfig.CONFIG_FILE.delete();
            Files.write(ModbusServerConfig.CONFIG_FILE.toPath(), saved);
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void entryAddedPastedAndAppliedIsWrittenToTheConfigFile() throws Exception {
        ModbusServerConfig.saveConfig(new ModbusServerConfig());
        // A one-element array lets the lambda hand the panel built on the event thread back to the
        // caller.
        ModbusServerConfigEditorPanel[] panel = new ModbusServerConfigEditorPanel[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = new ModbusServerConfigEditorPanel());
        // coils, holding registers, discrete inputs, input registers, in the order of their tabs
        ModbusAddressMapListEditor holdingRegisters = find(panel[0], ModbusAddressMapListEditor.class, new ArrayList<>()).get(1);
        JTable table = find(holdingRegisters, JTable.class, new ArrayList<>()).get(0);

        // Add opens a modal dialog, so its click is posted and the dialog is answered from this
        // thread.
        SwingUtilities.invokeLater(() -> find(holdingRegisters, AbstractButton.class, new ArrayList<>()).stream()
                .filter(b -> "Add".equals(b.getText())).findFirst().get().doClick());
        JOptionPane dialog = awaitOptionPane();
        // Accepts the dialog as it opens; the ten holding registers checked at the end come from
        // this Add.
        SwingUtilities.invokeAndWait(() -> dialog.setValue(JOptionPane.OK_OPTION));

        String[] cells = new String[3];
        // All table work runs in one event-thread task, so each key action and edit has finished
        // before the next step.
        SwingUtilities.invokeAndWait(() -> {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new StringSelection("Pumps\tFlow\tINT32\t" + ModbusDataUtils.WordOrderNames[2] + "\n"), null);
            // Selecting column 1 of row 0 makes the paste start at the group column, after the
            // address.
            table.changeSelection(0, 1, false, false);
            pressKey(table, KeyEvent.VK_V);
            // rows are selected whole, so the whole row is copied
            pressKey(table, KeyEvent.VK_C);
            try {
                cells[0] = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            // Columns 3 and 4 render names, while the copied row shows them as codes: INT32 as 3
            // and order 2 as 2.
            cells[1] = ((JLabel)table.prepareRenderer(table.getCellRenderer(0, 3), 0, 3)).getText();
            cells[2] = ((JLabel)table.prepareRenderer(table.getCellRenderer(0, 4), 0, 4)).getText();
            // Puts row 1's data type cell into edit mode so that its combo box editor can be
            // reached.
            table.editCellAt(1, 3);
            // picking a name commits the edit, as a click in the list does
            ((JComboBox<?>)table.getEditorComponent()).setSelectedIndex(ModbusAddressMap.FLOAT64_DATA_TYPE);
            // Apply writes the panel's maps to the config file that loadConfig reads back below.
            find(panel[0], AbstractButton.class, new ArrayList<>()).stream()
                    .filter(b -> "Apply".equals(b.getText())).findFirst().get().doClick();
        });
        // The copied row is address 0, the pasted values with type and order as numbers, and a
        // last column of 60.
        assertEquals("0\tPumps\tFlow\t3\t2\t60\n", cells[0]);
        assertEquals("INT32", cells[1]);
        assertEquals(ModbusDataUtils.WordOrderNames[2], cells[2]);

        ModbusAddressMap[] maps = ModbusServerConfig.loadConfig().getHoldingRegisters();
        assertEquals(10, maps.length);
        assertEquals("Pumps", maps[0].getTagGroup());
        assertEquals("Flow", maps[0].getTag());
        assertEquals(ModbusAddressMap.INT32_DATA_TYPE, maps[0].getDataType());
        assertEquals(2, maps[0].getOrder());
        // The second entry sits at address 2 and has the type picked in the combo box.
        assertEquals(2, maps[1].getAddress());
        assertEquals(ModbusAddressMap.FLOAT64_DATA_TYPE, maps[1].getDataType());
    }
}
