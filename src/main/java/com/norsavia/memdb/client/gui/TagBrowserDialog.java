/*
 * Modal dialog that lets a user pick a tag group and then one or more tags from it, loading both
 * lists through a connection taken from the shared pool. Construction builds the widgets, fetches
 * the connection and fills the group list; each change of group reloads the tag list, sorted, from
 * that same connection. OK copies the chosen tags into selectedTags, while Cancel or closing the
 * window leaves them as they were; every path ends in doClose, which records the return status and
 * disposes the dialog. Callers read getReturnStatus, getSelectedTags and getSelectedGroup after
 * the modal call returns.
 */
package com.norsavia.memdb.client.gui;

import com.norsavia.common.TagInfo;
import com.norsavia.memdb.client.DBCallException;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;

import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;

public class TagBrowserDialog extends javax.swing.JDialog {

    /**
     * Values stored in returnStatus; a caller compares getReturnStatus against these once the
     * dialog has closed.
     */
    public final static int RET_CANCEL = 0;
    public final static int RET_OK = 1;
    /**
     * Used by initGroups and by every group selection change; it stays null if init fails before
     * the pool hands out a connection.
     */
    private GriffinMemDBConnection client;
    /**
     * Set only by the OK handler: null when OK is pressed with no group selected, and an empty
     * array when a group is selected but no tag is.
     */
    private TagInfo[] selectedTags;
    /**
     * Creates new form TagBrowserDialog
     */
    public TagBrowserDialog(java.awt.Frame parent) {
        // Passing true makes the dialog modal, so the caller's setVisible(true) blocks until
        // doClose hides it.
        super(parent, true);
        init();
    }

    /**
     * Creates new modal form TagBrowserDialog owned by a dialog
     */
    public TagBrowserDialog(java.awt.Dialog parent) {
        super(parent, true);
        init();
    }

    /**
     * Shared by both constructors. The widgets must exist before initGroups runs, because it sets
     * the model on groupJList. Any failure, in getting the connection or in listing the groups, is
     * shown in a message box and the dialog still opens, possibly with an empty group list.
     */
    private void init(){
        try {
            initComponents();
            client = GriffinMemDBConnectionPool.getInstance().getConnection();
            initGroups();
        } catch (Exception ex){
            JOptionPane.showMessageDialog(this, "Error connection to database: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * @return the return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public int getReturnStatus() {
        // Reports RET_CANCEL unless OK was pressed, since the field starts at RET_CANCEL and both
        // cancel paths set it again.
        return returnStatus;
    }

    /**
     * Fills the group list with the tag groups known to the database.
     */
    private void initGroups() throws DBCallException {
        String[] groups = client.getTagGroups();
        // Groups appear in the order the server returns them, unsorted, unlike the tags; an empty
        // array leaves an empty list.
        DefaultListModel model = new DefaultListModel();
        for (int i = 0; i < groups.length; i++) {
            model.addElement(groups[i]);
        }
        groupJList.setModel(model);
    }
    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        jSplitPane1 = new javax.swing.JSplitPane();
        groupsPanel = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        groupJList = new javax.swing.JList();
        tagsPanel = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        tagJList = new javax.swing.JList();

        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jSplitPane1.setBorder(null);
        // The groups pane starts 230 pixels wide; the tags pane takes the rest.
        jSplitPane1.setDividerLocation(230);

        groupsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Tag Groups"));
        groupsPanel.setLayout(new java.awt.BorderLayout());

        // Single selection, so groupJListValueChanged deals with at most one group at a time.
        groupJList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        groupJList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                groupJListValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(groupJList);

        groupsPanel.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jSplitPane1.setLeftComponent(groupsPanel);

        tagsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Tags"));
        tagsPanel.setLayout(new java.awt.BorderLayout());

        // The tag list keeps the default JList selection mode, which allows several tags to be
        // chosen before pressing OK.
        jScrollPane2.setViewportView(tagJList);

        tagsPanel.add(jScrollPane2, java.awt.BorderLayout.CENTER);

        jSplitPane1.setRightComponent(tagsPanel);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(371, Short.MAX_VALUE)
                .addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 67, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelButton)
                .addContainerGap())
            .addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE)
        );

        // Forces OK and Cancel to the same width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {cancelButton, okButton});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 383, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(okButton))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        // The group decides whether any tags count as chosen: with no group, selectedTags becomes
        // null even though the dialog still closes with RET_OK.
        String groupName = (String)groupJList.getSelectedValue();
        if (groupName == null){
            selectedTags = null;
        } else {
            // getSelectedValues returns Object[], so each element is cast back to TagInfo, the
            // type groupJListValueChanged puts into the model.
            Object[] tags = tagJList.getSelectedValues();
            selectedTags = new TagInfo[tags.length];
            for (int i=0; i<tags.length; i++){
                selectedTags[i] = (TagInfo) tags[i];
            }
        }
        doClose(RET_OK);
    }//GEN-LAST:event_okButtonActionPerformed

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        // Cancel leaves selectedTags as it was, so callers should check the return status before
        // using it.
        doClose(RET_CANCEL);
    }//GEN-LAST:event_cancelButtonActionPerformed

    /** Closes the dialog */
    private void closeDialog(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_closeDialog
        // Closing the window from its title bar is handled exactly like Cancel.
        doClose(RET_CANCEL);
    }//GEN-LAST:event_closeDialog


    private void groupJListValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_groupJListValueChanged
        String selectedGroup = (String) groupJList.getSelectedValue();
        // A cleared group selection empties the tag list rather than leaving the previous group's
        // tags.
        if (selectedGroup == null) {
            tagJList.setModel(new DefaultListModel<TagInfo>());
        } else {
            try {
                TagInfo[] tags = client.getTagList(selectedGroup);
                // Sorted by TagInfo's natural ordering, so the displayed order does not depend on
                // the order the server returns.
                Arrays.sort(tags);
                DefaultListModel<TagInfo> model = new DefaultListModel<TagInfo>();
                for (TagInfo tag : tags) {
                    model.addElement(tag);
                }
                tagJList.setModel(model);
            } catch (DBCallException ex) {
                // The list is emptied before the error box appears, so tags from the previously
                // selected group are never shown under the new one.
                tagJList.setModel(new DefaultListModel<TagInfo>());
                JOptionPane.showMessageDialog(this,
                        "Error getting tags for group " + selectedGroup + " : " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

            }
        }
    }//GEN-LAST:event_groupJListValueChanged

    private void doClose(int retStatus) {
        // The status is recorded before the dialog is hidden, so it is already set when the
        // caller's blocked setVisible(true) returns.
        returnStatus = retStatus;
        setVisible(false);
        // After dispose the list models and selections still hold their values, so the getters can
        // be called afterwards.
        dispose();
    }

    public TagInfo[] getSelectedTags() {
        return selectedTags;
    }

    public String getSelectedGroup() {
        // Read from the list at call time, so it reflects the group selected when the dialog
        // closed, whichever button closed it.
        return (String) groupJList.getSelectedValue();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    private javax.swing.JList groupJList;
    private javax.swing.JPanel groupsPanel;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JButton okButton;
    private javax.swing.JList tagJList;
    private javax.swing.JPanel tagsPanel;
    // End of variables declaration//GEN-END:variables
    private int returnStatus = RET_CANCEL;
}
