/*
 * Drives the memory-database Browser window end to end against the shared test server. It creates
 * four tags of types 0 to 3 through a pooled client, opens the Browser on the event thread and
 * checks the group list and value table. It then follows a write and a delete through the
 * Browser's refresh, declines two delete confirmations, and disconnects and reconnects from the
 * File menu. Swing components are only touched through onEdt or invokeLater, while the test thread
 * waits and polls.
 */
package com.norsavia.memdb.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;
import com.norsavia.memdb.TestServer;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BrowserTest {

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start();
    }

    /** Runs the call on the event thread, where the windows are built and read. */
    static <T> T onEdt(Callable<T> call) throws Exception {
        // FutureTask brings the result or exception back to the test thread, and the 20 s limit
        // turns a stuck event thread into a test failure instead of a hang.
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    /** The components of a type inside a window, in the order they were added. */
    static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            // Each child is checked before its own children are searched, so a parent comes before
            // the components inside it.
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    static List<Object> items(JList<?> list) {
        List<Object> items = new ArrayList<>();
        ListModel<?> model = list.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            items.add(model.getElementAt(i));
        }
        return items;
    }

    private static String rows(JTable table) {
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            List<String> cells = new ArrayList<>();
            for (int column = 0; column < table.getColumnCount(); column++) {
                // String.valueOf turns a null cell into "null".
                cells.add(String.valueOf(table.getValueAt(row, column)));
            }
            rows.add(String.join(", ", cells));
        }
        // Cells are joined with ", " and rows with " | ", the format the expected strings in the
        // test use.
        return String.join(" | ", rows);
    }

    /** Waits for the Browser's own 5 s auto refresh to show the expected rows. */
    private static String rowsAfterRefresh(JTable table, String expected) throws Exception {
        String shown = null;
        // Polls up to 100 times at 100 ms, about two refresh periods, and returns the last rows
        // shown so that a failed assertion displays them.
        for (int i = 0; i < 100 && !expected.equals(shown); i++) {
            Thread.sleep(100);
            shown = onEdt(() -> rows(table));
        }
        return shown;
    }

    private static void clickFileMenu(Browser browser, String text) throws Exception {
        onEdt(() -> {
            JMenu file = browser.getJMenuBar().getMenu(0);
            for (int i = 0; i < file.getItemCount(); i++) {
                if (text.equals(file.getItem(i).getText())) {
                    // Clicks every item whose text matches, and onEdt waits until the click's
                    // handling returns.
                    file.getItem(i).doClick();
                }
            }
            return null;
        });
    }

    /** Clicks an Edit menu item that asks first, and closes its question without an answer. */
    private static void clickEditMenuAndCloseTheQuestion(Browser browser, String text) throws Exception {
        // invokeLater rather than onEdt, because the menu action opens a modal question and
        // doClick does not return until it closes, which would block onEdt's wait.
        SwingUtilities.invokeLater(() -> {
            JMenu edit = browser.getJMenuBar().getMenu(1);
            for (int i = 0; i < edit.getItemCount(); i++) {
                // the separator has no item
                if (edit.getItem(i) != null && text.equals(edit.getItem(i).getText())) {
                    edit.getItem(i).doClick();
                }
            }
        });
        Window question = null;
        // Polls up to about 10 s for any showing JDialog, and takes the last one found.
        for (int i = 0; i < 100 && question == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    question = window;
                }
            }
        }
        // Copied to an effectively final local so the lambda can use it.
        Window shown = question;
        onEdt(() -> {
            // WINDOW_CLOSING acts like the title-bar close button, closing the question without
            // choosing an option.
            shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        // A further empty round trip on the event thread, so events queued by the close are
        // handled before the test goes on.
        onEdt(() -> null);
    }

    @Test
    void showsGroupValuesFollowsRefreshAndReconnects() throws Exception {
        String group = "BrowserGroup";
        // Types go in order: Level 0, Levels 1, Mode 2, Modes 3. The write gives them a double, a
        // double array, a string and a string array.
        String[] names = { "Level", "Levels", "Mode", "Modes" };
        try (GriffinMemDBConnection client = GriffinMemDBConnectionPool.getInstance().getConnection()) {
            TagInfo level = new TagInfo(group, names[0], (byte) 0, 10);
            level.setDescription("Tank level");
            client.createTags(group, new TagInfo[] { level, new TagInfo(group, names[1], (byte) 1, 10),
                    new TagInfo(group, names[2], (byte) 2, 10), new TagInfo(group, names[3], (byte) 3, 10) });
            client.write(group, names, new Data[] { new Data(1.5), new Data(new double[] { 1, 2 }),
                    new Data("run"), new Data(new String[] { "a", "b" }) });

            Browser browser = onEdt(() -> {
                Browser frame = new Browser();
                frame.setVisible(true);
                return frame;
            });
            try {
                JList<?> groups = find(browser.getContentPane(), JList.class).get(0);
                JTable values = find(browser.getContentPane(), JTable.class).get(0);
                assertTrue(onEdt(() -> items(groups)).contains(group));

                onEdt(() -> {
                    groups.setSelectedValue(group, false);
                    return null;
                });
                // Rows read as name, value, status, description. Only Level has a description, so
                // the other rows end in ", " followed by empty text, and arrays print as [1.0,
                // 2.0].
                String tail = " | Levels, [1.0, 2.0], GOOD,  | Mode, run, GOOD,  | Modes, [a, b], GOOD, ";
                assertEquals("Level, 1.5, GOOD, Tank level" + tail, onEdt(() -> rows(values)));

                // Written through the client and not through the Browser, so only the Browser's
                // refresh can show the change.
                client.write(group, new String[] { "Level" }, new Data[] { new Data(2.5) });
                String updated = "Level, 2.5, GOOD, Tank level" + tail;
                assertEquals(updated, rowsAfterRefresh(values, updated));

                client.deleteTags(group, new String[] { "Mode" });
                // Deleting Mode drops its row, and the rows after it move up.
                String dropped = updated.replace(" | Mode, run, GOOD, ", "");
                assertEquals(dropped, rowsAfterRefresh(values, dropped));

                // closing the confirmation without an answer deletes nothing
                onEdt(() -> {
                    // Selecting the Level row gives the delete actions a target.
                    values.setRowSelectionInterval(0, 0);
                    return null;
                });
                clickEditMenuAndCloseTheQuestion(browser, "Delete Selected Tags");
                clickEditMenuAndCloseTheQuestion(browser, "Delete Selected Tag Groups");
                // Four tags minus Mode leave three, so both declined deletes removed nothing.
                assertEquals(3, client.getTagList(group).length);

                clickFileMenu(browser, "Disconnect");
                // Disconnecting empties both the group list and the table, so the sum is 0.
                assertEquals(0, (int) onEdt(() -> items(groups).size() + values.getRowCount()));
                clickFileMenu(browser, "Connect...");
                assertTrue(onEdt(() -> items(groups)).contains(group));
            }
            finally {
                onEdt(() -> {
                    browser.dispatchEvent(new WindowEvent(browser, WindowEvent.WINDOW_CLOSING));
                    return null;
                });
                // Removes the group from the server, which stays up for the rest of the JVM's
                // tests.
                client.deleteTagGroup(group);
            }
        }
    }
}
