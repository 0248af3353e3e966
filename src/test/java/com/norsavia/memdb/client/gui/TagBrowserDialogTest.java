/*
 * Drives TagBrowserDialog against the shared test server. A group with three tags is created, and
 * the dialog is built but not shown. Its two lists and first button are reached by walking the
 * content pane, and every Swing call goes through onEdt. Selecting the group fills the tag list,
 * and picking two tags and clicking the button sets the values the dialog hands back.
 */
package com.norsavia.memdb.client.gui;

import static com.norsavia.memdb.client.gui.BrowserTest.find;
import static com.norsavia.memdb.client.gui.BrowserTest.items;
import static com.norsavia.memdb.client.gui.BrowserTest.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsavia.common.TagInfo;
import com.norsavia.memdb.TestServer;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;

import java.awt.Frame;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TagBrowserDialogTest {

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    void listsGroupsAndSortedTagsAndReturnsTheSelection() throws Exception {
        String group = "DialogGroup";
        try (GriffinMemDBConnection client = GriffinMemDBConnectionPool.getInstance().getConnection()) {
            client.createTags(group, new TagInfo[] { new TagInfo(group, "Zeta", (byte) 0, 10),
                    new TagInfo(group, "alpha", (byte) 2, 10), new TagInfo(group, "Mid", (byte) 0, 10) });
            // Built but never shown: setVisible(true) would block on the modal dialog.
            TagBrowserDialog dialog = onEdt(() -> new TagBrowserDialog((Frame) null));
            // The first JList found is the group list and the second the tag list, in the order
            // the content pane holds them.
            List<JList> lists = find(dialog.getContentPane(), JList.class);
            JList<?> groups = lists.get(0);
            JList<?> tags = lists.get(1);
            // The group list must match getTagGroups item for item and in the same order.
            assertEquals(Arrays.asList((Object[]) client.getTagGroups()), onEdt(() -> items(groups)));

            // onEdt takes a lambda that returns a value, so these void Swing calls end with return
            // null.
            onEdt(() -> {
                groups.setSelectedValue(group, false);
                return null;
            });
            // The names come back in case-insensitive order; plain String order would give [Mid,
            // Zeta, alpha].
            assertEquals("[alpha, Mid, Zeta]", onEdt(() -> items(tags)).toString());

            onEdt(() -> {
                tags.setSelectedIndices(new int[] { 0, 2 });
                // The first button in the content pane confirms the choice, as the RET_OK check
                // below shows.
                find(dialog.getContentPane(), JButton.class).get(0).doClick();
                return null;
            });
            assertEquals(TagBrowserDialog.RET_OK, dialog.getReturnStatus());
            assertEquals(group, dialog.getSelectedGroup());
            assertEquals("[alpha, Zeta]", Arrays.toString(dialog.getSelectedTags()));
            // Reached only when every assertion above passes.
            client.deleteTagGroup(group);
        }
    }
}
