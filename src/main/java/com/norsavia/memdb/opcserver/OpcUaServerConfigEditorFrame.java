package com.norsavia.memdb.opcserver;

import com.norsavia.utils.ui.GFrame;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class OpcUaServerConfigEditorFrame extends GFrame {

    private OpcUaServerConfigEditorPanel opcServerConfigEditorPanel;

    /**
     * Constructor of OpcUaServerConfigEditorFrame
     */
    public OpcUaServerConfigEditorFrame() {
        initComponents();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (opcServerConfigEditorPanel.isModified()) {
                    int option = JOptionPane.showConfirmDialog(opcServerConfigEditorPanel,
                            "Configuration was modified.\n"
                                    + "Do you want to apply your changes before closing?",
                            "Apply?",
                            JOptionPane.YES_NO_CANCEL_OPTION);
                    if (option == JOptionPane.YES_OPTION) {
                        opcServerConfigEditorPanel.applyChanges();
                        // A failed save has shown its error and left the edits marked modified, so
                        // the frame stays open and the next close asks again.
                        if (opcServerConfigEditorPanel.isModified()) {
                            return;
                        }
                    }
                    else if (option != JOptionPane.NO_OPTION) {
                        // Cancel, or closing the prompt without an answer, keeps the frame open with
                        // its edits intact. No skips applyChanges and falls through to dispose.
                        return;
                    }
                }
                OpcUaServerConfigEditorFrame.this.dispose();
            }
        });
    }

    private void initComponents() {
        opcServerConfigEditorPanel = new OpcUaServerConfigEditorPanel();

        // Closing must not hide the frame on its own, so the windowClosing listener decides.
        // Otherwise Cancel could not keep the window open.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("OPC UA Server Configuration");
        getContentPane().add(opcServerConfigEditorPanel, java.awt.BorderLayout.CENTER);

        pack();
    }

    public static void main(String[] args) {


        // use the Nimbus look and feel if available
        try {
            // If Nimbus is not installed, the default look and feel stays. A failure while setting
            // it is only printed, and startup continues.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace(System.err);
        }

        /* Create and display the frame */
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                new OpcUaServerConfigEditorFrame().setVisible(true);
            }
        });
    }
}
