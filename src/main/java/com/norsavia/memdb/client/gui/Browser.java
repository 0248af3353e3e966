/*
 * Swing window that lists the connected database's tag groups on the left and shows the selected
 * group's tags, with value, status and description, on the right. The constructor builds the
 * widgets, listens for group selections, takes a pooled connection and starts a five-second timer.
 * Selection changes and timer ticks both go through refreshValuesTable. That method refreshes the
 * current table model in place while it still shows the selected group, and builds a new model
 * otherwise. The dbClient field is shared by all these paths. disconnect sets it to null, and the
 * refresh methods then empty the views instead of calling the server.
 */
package com.norsavia.memdb.client.gui;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;
import com.norsavia.memdb.client.DBCallException;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.utils.ui.GFrame;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class Browser extends GFrame implements ActionListener, ListSelectionListener {

	/**
	 * Null while disconnected; refreshGroupList and refreshValuesTable test for this before using
	 * it.
	 */
	private transient GriffinMemDBConnection dbClient;

	/** 
     * Creates new form Browser 
     */
    public Browser() {
        initComponents();
        // initComponents sets DO_NOTHING_ON_CLOSE, so closing the window only runs close(), which
        // disconnects before disposing.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
            	close();
            }
		});
        // This registers on the selection model rather than the list model, so it survives
        // refreshGroupList replacing the list model.
        groupJList.getSelectionModel().addListSelectionListener(this);

        // A failed connect only shows a dialog, so the window still opens, with empty and disabled
        // views.
        connect();
        
        // The timer starts even when connect failed; its ticks then find no connection and keep
        // the values table empty.
        enableAutoRefresh();
        
        setTitle("Griffin Database Browser");
    }

    /** 
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jSplitPane1 = new JSplitPane();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        groupJList = new JList<>();
        jPanel2 = new JPanel();
        jScrollPane2 = new JScrollPane();
        valuesJTable = new JTable();
        topMenuBar = new JMenuBar();
        fileMenu = new JMenu();
        connectMenuItem = new JMenuItem();
        disconnectMenuItem = new JMenuItem();
        closeMenuItem = new JMenuItem();
        editMenu = new JMenu();
        autoRefreshMenuItem = new JCheckBoxMenuItem();
        jSeparator1 = new JSeparator();
        deleteTagsMenuItem = new JMenuItem();
        deleteTagGroupMenuItem = new JMenuItem();

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        jPanel1.setBorder(BorderFactory.createTitledBorder("Griffin Tag Groups"));
        jPanel1.setLayout(new BorderLayout());

        // Only one group can be selected, so the values table always shows at most one group.
        groupJList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Both views start disabled and are enabled only once a connection has supplied data.
        groupJList.setEnabled(false);
        jScrollPane1.setViewportView(groupJList);

        jPanel1.add(jScrollPane1, BorderLayout.CENTER);

        jSplitPane1.setLeftComponent(jPanel1);

        jPanel2.setBorder(BorderFactory.createTitledBorder("Group Tag Values"));
        jPanel2.setLayout(new BorderLayout());

        valuesJTable.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        valuesJTable.setEnabled(false);
        jScrollPane2.setViewportView(valuesJTable);

        jPanel2.add(jScrollPane2, BorderLayout.CENTER);

        jSplitPane1.setRightComponent(jPanel2);

        getContentPane().add(jSplitPane1, BorderLayout.CENTER);

        fileMenu.setText("File");

        connectMenuItem.setText("Connect...");
        connectMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                connectMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(connectMenuItem);

        disconnectMenuItem.setText("Disconnect");
        disconnectMenuItem.setEnabled(false);
        disconnectMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                disconnectMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(disconnectMenuItem);

        closeMenuItem.setText("Close");
        closeMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                closeMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(closeMenuItem);

        topMenuBar.add(fileMenu);

        editMenu.setText("Edit");

        // Starts checked to match the timer that the constructor starts.
        autoRefreshMenuItem.setSelected(true);
        autoRefreshMenuItem.setText("Auto Refresh");
        autoRefreshMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                autoRefreshMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(autoRefreshMenuItem);
        editMenu.add(jSeparator1);

        // Delete alone removes the selected tag rows; Ctrl+Delete removes whole groups.
        deleteTagsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        deleteTagsMenuItem.setText("Delete Selected Tags");
        deleteTagsMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                deleteTagsMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(deleteTagsMenuItem);

        deleteTagGroupMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_DOWN_MASK));
        deleteTagGroupMenuItem.setText("Delete Selected Tag Groups");
        deleteTagGroupMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                deleteTagGroupMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(deleteTagGroupMenuItem);

        topMenuBar.add(editMenu);

        setJMenuBar(topMenuBar);

        pack();
    }

 
    private void closeMenuItemActionPerformed(ActionEvent evt) {
    	close();
    }

    private void connectMenuItemActionPerformed(ActionEvent evt) {
    	connect();
    }

    private void disconnectMenuItemActionPerformed(ActionEvent evt) {
    	disconnect();
    }
    
    private void autoRefreshMenuItemActionPerformed(ActionEvent evt) {
    	// The checkbox state after the click decides whether the timer is started or stopped.
    	boolean selected = ((AbstractButton) evt.getSource()).isSelected();
    	if (selected) {
    		enableAutoRefresh();
    	}
    	else {
    		disableAutoRefresh();
    	}
    }

    private void deleteTagsMenuItemActionPerformed(ActionEvent evt) {
    	// These indexes are passed straight to the model's tagNames array.
    	int[] rows = valuesJTable.getSelectedRows();
    	if (rows==null || rows.length<1) {
    		JOptionPane.showMessageDialog(this, 
    				                      "No tags selected to delete.", 
    				                      "Delete Error", 
    				                      JOptionPane.ERROR_MESSAGE);
    		return;
    	}
    	
    	if (JOptionPane.showConfirmDialog(this, 
    			                          "Are you sure you want to delete " + rows.length +" tags?", 
    			                          "Delete tags?",
    			                          JOptionPane.YES_NO_OPTION,
    			                          JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
    		return;
    	}
    	
    	// Selected rows exist only when a group is shown, because the empty DefaultTableModels set
    	// elsewhere have no rows, so this cast holds.
    	ValuesTableModel model = (ValuesTableModel) valuesJTable.getModel();
    	try {
    		model.deleteTags(rows);
    	}
    	catch (Exception ex) {
    	   JOptionPane.showMessageDialog(this, "Error deleting tags : " + ex.getMessage() , "Error deleting", JOptionPane.ERROR_MESSAGE);
    	   ex.printStackTrace();
    	}
    }
    
    private void deleteTagGroupMenuItemActionPerformed(ActionEvent evt) {
    	// With single selection this array holds at most one group, but each group is still
    	// confirmed and deleted separately.
    	Object[] selections = groupJList.getSelectedValues();
    	if (selections==null || selections.length<1) {
    		JOptionPane.showMessageDialog(this, 
    				                      "No tag groups selected to delete.", 
    				                      "Delete Error", 
    				                      JOptionPane.ERROR_MESSAGE);
    		return;
    	}

    	for (int i=0; i<selections.length; i++) {
    		
    		String groupName = selections[i].toString();
    
	    	if (JOptionPane.showConfirmDialog(this, 
	    			                          "Are you sure you want to delete group " + groupName + "?", 
	    			                          "Delete " +groupName+" ?",
	    			                          JOptionPane.YES_NO_OPTION,
	    			                          JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
	    		// Declining skips only this group; the remaining selections are still asked.
	    		continue;
	    	}
	    	try {
				dbClient.deleteTagGroup( groupName );
				// The rebuilt list has no selection, so the values table is emptied as well.
				refreshGroupList();
			} 
	    	catch (Exception ex) {
				JOptionPane.showMessageDialog(this, "Error deleting tag group: " + ex.getMessage());
				ex.printStackTrace(System.err);
			}
    	}
    }

    // Listen for selection changes on the group list.
	@Override
	public void valueChanged(ListSelectionEvent e) {
		try {
			// This fires on every selection change, including the clear when the list is rebuilt;
			// refreshValuesTable reads the current selection instead of the event.
			refreshValuesTable();
		} 
		catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Error fetching values: " + ex.getMessage());
			ex.printStackTrace(System.err);
		}
	}
	
	    
    private void connect() {
    	// The old connection is closed before a new one is taken, so reconnecting never holds two
    	// connections.
    	if (dbClient!=null) {
    		dbClient.close();
    	}
    	try {
	    	dbClient = GriffinMemDBConnectionPool.getInstance().getConnection();
	    	refreshGroupList();
	    	
	    	// The menu items swap only after both the connection and the first group fetch
	    	// succeed; if either throws, Connect stays enabled.
	    	connectMenuItem.setEnabled(false);
	    	disconnectMenuItem.setEnabled(true);
    	}
    	catch (Exception ex) {
    		JOptionPane.showMessageDialog(this, 
    				                      "Error connecting to server", 
    				                      ex.getMessage(), 
    				                      JOptionPane.ERROR_MESSAGE);
    		ex.printStackTrace();
    	}
    }
    
    private void disconnect() {
    	// The timer is stopped and the checkbox cleared together so the menu matches the timer.
    	// connect does not restart the timer, so auto refresh stays off until the item is checked
    	// again.
    	if (refreshTimer != null) {
    		refreshTimer.stop();
    	}
    	autoRefreshMenuItem.setSelected(false);
    	// The connection goes back to the pool; connect() takes one again.
    	if (dbClient != null) {
    		dbClient.close();
    	}
    	dbClient = null;
    	groupJList.setModel(new DefaultListModel<String>());
    	groupJList.setEnabled(false);
    	valuesJTable.setModel(new DefaultTableModel());
    	valuesJTable.setEnabled(false);
    	
    	connectMenuItem.setEnabled(true);
    	disconnectMenuItem.setEnabled(false);
    }

    private void close() {
    	// Disconnecting first stops the timer and closes the connection before the frame is
    	// disposed.
    	disconnect();
    	dispose();
    }

	private void refreshGroupList() throws DBCallException {
		// With no connection, the list is cleared and disabled, then refreshValuesTable empties
		// the table too.
		if (dbClient == null) {
			groupJList.setModel(new DefaultListModel<String>());
			groupJList.setEnabled(false);
			refreshValuesTable();
			return;
		}
		// Groups appear in the order the server returns them.
		String[] groupNames = dbClient.getTagGroups();
		DefaultListModel<String> model = new DefaultListModel<String>();
		for (int i=0; i<groupNames.length; i++) {
			model.addElement(groupNames[i]);
		}
		groupJList.setModel(model);
		groupJList.setEnabled(true);
		// The new list model has no selection, so this empties and disables the values table until
		// a group is picked.
		refreshValuesTable();
	}
	
	private void refreshValuesTable() throws DBCallException { 
		String groupName = (String) groupJList.getSelectedValue();
		// Null when no group is selected, which includes every time the group list has just been
		// rebuilt.
		if (groupName==null || dbClient==null) {
			valuesJTable.setModel(new DefaultTableModel() );
			valuesJTable.setEnabled(false);
			return;
		}
		
		valuesJTable.setEnabled(true);
		AbstractTableModel model = (AbstractTableModel) valuesJTable.getModel();
		// For the same group the model is reused, so refresh can keep the table structure when the
		// tag set is unchanged. A different group gets a new model, whose constructor fetches the
		// data.
		if (model instanceof ValuesTableModel && 
			((ValuesTableModel)model).getGroupName().equals(groupName)) {
			((ValuesTableModel)model).refresh();
		}
		else {
			valuesJTable.setModel(new ValuesTableModel(dbClient, groupName));
		}
	}
    
    /**
     * Timer takes milliseconds, so 5 becomes a 5000 ms period.
     */
    private final int refreshInterval = 5; // seconds
    private javax.swing.Timer refreshTimer = null;
    
    private void enableAutoRefresh() {
    	// The timer is created once and reused, so enabling again restarts it instead of adding a
    	// second timer.
    	if (refreshTimer == null) {
    		refreshTimer = new Timer(refreshInterval * 1000, this);
    	}
    	refreshTimer.start();
    }
    
    private void disableAutoRefresh() {
    	// refreshTimer is non-null here because the constructor always calls enableAutoRefresh.
    	refreshTimer.stop();
    }

	@Override
	public void actionPerformed(ActionEvent evt) {
		// The frame is the timer's listener; this check limits refreshing to timer ticks, which
		// Swing delivers on the event dispatch thread.
		if (evt.getSource() == refreshTimer) {
			try {
				refreshValuesTable();
			} 
			catch (DBCallException ex) {
				JOptionPane.showMessageDialog(this, 
						                      "Error refreshing values: " + ex.getMessage(), 
						                      "Error", 
						                      JOptionPane.ERROR_MESSAGE);
				ex.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Holds one group's tags in three parallel arrays indexed by row. refresh swaps them under the
	 * model's lock, and the readers take the same lock.
	 */
	private class ValuesTableModel extends AbstractTableModel {
		
		GriffinMemDBConnection client;
		String  groupName;
		/**
		 * These start empty so the table can query the model before the first refresh, and refresh
		 * compares against a length of zero.
		 */
		String[] tagNames = new String[0];
		Data[] tagValues = new Data[0];
		String[] tagDescriptions = new String[0];
		
		String[] columnNames = { "Name", "Value", "Status", "Description" };
		
		public ValuesTableModel(GriffinMemDBConnection client, String groupName) throws DBCallException {
			this.client = client;
			this.groupName = groupName;
			refresh();
		}

		@Override
		public int getRowCount() {
			// The lock matches the one in refresh, so the row count is read consistently with the
			// arrays being replaced.
			synchronized (this) {
				return tagNames.length;
			}
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		// NOTE: All values are returned as strings.
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			synchronized (this) {
				switch (columnIndex) {
				case 0:
					return tagNames[rowIndex];
				case 1:
					return tagValues[rowIndex].valueString();
				case 2:
					return tagValues[rowIndex].statusString();
				case 3:
					return tagDescriptions[rowIndex];
				default:
					// Any other column index falls back to the status text.
					return tagValues[rowIndex].statusString();
				}
			}
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// All values returned as strings.
			return String.class;
		}
		
		@Override
		public String getColumnName(int column) {
			return columnNames[column];
		}
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Table entries are not editable.
			return false;
		}
		
		public String getGroupName() {
			return groupName;
		}
		
		/**
		 * Returns descriptions in the same order as names; tags without a description get "", so
		 * the column never shows null.
		 */
		private String[] descriptionsFor(String[] names, HashMap<String,String> descriptionByTag) {
			String[] retval = new String[names.length];
			for (int i=0; i<names.length; i++) {
				String description = descriptionByTag.get(names[i]);
				retval[i] = (description == null) ? "" : description;
			}
			return retval;
		}
		
		public void deleteTags(int[] rows) throws DBCallException {
			ArrayList<String> tagsToDelete = new ArrayList<String>();
			for (int i=0; i<rows.length; i++) {
				// Names are taken before the server call, because the refresh that follows
				// replaces tagNames.
				tagsToDelete.add( tagNames[rows[i]] );
			}

			String[] tags = tagsToDelete.toArray( new String[ tagsToDelete.size() ] );
			client.deleteTags(groupName, tags);
			// After a delete the tag count shrinks, so refresh takes the tagsChanged branch and
			// fires a structure change.
			refresh();
		}
		
		public void refresh() throws DBCallException {
			TagInfo[] tags = client.getTagList(groupName);
			// Sorting in TagInfo's natural order gives the same rows for the same tags on every
			// refresh.
			Arrays.sort(tags);
			boolean tagsChanged = false;
			// The set counts as changed when the count differs or any server tag has no local
			// match. For example, local {a,b} against server {a,c} has equal lengths, but c is
			// unmatched, so tagsChanged is true.
			if (tags.length != tagNames.length) {
				tagsChanged = true;
			}
			else {
				for (TagInfo tag : tags) {
					boolean matchFound = false;
					for (String tagName : tagNames) {
						if (tag.getTagName().equals(tagName)) {
							matchFound = true;
							break;
						}
					}
					if (matchFound == false) {
						tagsChanged = true;
						break;
					}
				}
			}
			
			// Rebuilt on every refresh, so changed descriptions appear even when the tag set is
			// unchanged.
			HashMap<String,String> descriptionByTag = new HashMap<String,String>();
			for (TagInfo tag : tags) {
				if (tag.getDescription() != null) {
					descriptionByTag.put(tag.getTagName(), tag.getDescription());
				}
			}

			if (tagsChanged) {
				String[] newTagNames = new String[tags.length];
				for (int i=0; i<tags.length; i++) {
					newTagNames[i] = tags[i].getTagName();
				}
				// Values are read in the new sorted name order, so row i of every array refers to
				// the same tag.
				Data[] newTagValues = client.read(groupName, newTagNames);

				String[] newTagDescriptions = descriptionsFor(newTagNames, descriptionByTag);

				synchronized (this) {
					tagNames = newTagNames;
					tagValues = newTagValues;
					tagDescriptions = newTagDescriptions;
				}
				// A structure change, because the row count and order may differ; the table
				// re-reads everything.
				fireTableStructureChanged();
			}
			else {
		        // With an unchanged set, the existing tagNames order is kept and only values and
		        // descriptions are replaced.
		        Data[] newTagValues = client.read(groupName, tagNames);
				
			    String[] newTagDescriptions = descriptionsFor(tagNames, descriptionByTag);
			    
				synchronized (this) {
					tagValues = newTagValues;
					tagDescriptions = newTagDescriptions;
				}
				// Marks rows 0 to length-1 as updated; with no tags this becomes (0, -1).
				fireTableRowsUpdated(0, newTagValues.length - 1);
			}
		}
	}
	
    private JCheckBoxMenuItem autoRefreshMenuItem;
    private JMenuItem closeMenuItem;
    private JMenuItem connectMenuItem;
    private JMenuItem deleteTagGroupMenuItem;
    private JMenuItem deleteTagsMenuItem;
    private JMenuItem disconnectMenuItem;
    private JMenu editMenu;
    private JMenu fileMenu;
    private JList groupJList;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JSeparator jSeparator1;
    private JSplitPane jSplitPane1;
    private JMenuBar topMenuBar;
    private JTable valuesJTable;


    /** 
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Create and display the form */
        EventQueue.invokeLater(() -> {
            // Constructing the frame also connects and starts the timer, all on the event thread
            // through invokeLater.
            new Browser().setVisible(true);
        });
    }

}
