/*
 * A Swing panel that edits an array of ModbusAddressMap entries in a table, either as binary
 * points or as analog registers with extra data type and word order columns, and with the valid
 * period column shown only on request. setModbusAddressMapList loads the entries and installs the
 * inner TableModel, which reads and writes the very ModbusAddressMap objects held in list. The Add
 * and Remove buttons change that list and refresh the model. Every edit sets modified, which only
 * loading clears, and getMapList returns the current entries as an array.
 */
package com.norsavia.memdb.modbus;

import com.norsavia.protocols.modbustcp.ModbusDataUtils;
import com.norsavia.utils.ui.ComboBoxIntegerValueTableColumn;
import com.norsavia.utils.ui.ExcelAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class ModbusAddressMapListEditor extends JPanel {
	
	/**
	 * Holds the same ModbusAddressMap objects that were passed in, so table edits change those
	 * objects directly.
	 */
	ArrayList<ModbusAddressMap> list = new ArrayList<ModbusAddressMap>(); 
	TableModel model;
	ExcelAdapter excelAdapter;
	/**
	 * binaryType switches the column set and forces BOOLEAN entries on Add; showValidPeriod adds
	 * the last column.
	 */
	boolean binaryType = false;
	boolean showValidPeriod = false;
	/**
	 * Set by every remove and cell edit even when nothing changes, and by each confirmed Add.
	 */
	boolean modified = false;
	
	public ModbusAddressMapListEditor(){
		initComponents();
	}
	public boolean isModified(){
		return modified; 
	}
	public void setModified(boolean val){
		this.modified = val;
	}
	
	private transient ComboBoxIntegerValueTableColumn dataTypeColumn;
	private transient ComboBoxIntegerValueTableColumn wordOrderColumn;
	
	/**
	 * Must run before Add or Remove is used, because both call model, which is only assigned here.
	 * Combo box columns go on the data type (3) and word order (4) columns only in analog mode.
	 */
	public void setModbusAddressMapList(ModbusAddressMap[] mapList, boolean binaryType, boolean showValidPeriod){
		this.binaryType = binaryType;
		this.showValidPeriod = showValidPeriod;
		list.clear();
		list.addAll(Arrays.asList(mapList));
		model = new TableModel();
		jTable.setModel(model);
		if(!binaryType){
			dataTypeColumn = new ComboBoxIntegerValueTableColumn(jTable.getColumnModel().getColumn(3), ModbusAddressMap.DATA_TYPE_NAMES);
			wordOrderColumn = new ComboBoxIntegerValueTableColumn(jTable.getColumnModel().getColumn(4), ModbusDataUtils.WordOrderNames);
		}
		modified = false;
		excelAdapter = new ExcelAdapter(jTable);
	}
	
	/**
	 * The four-row placeholder model stays in the table until setModbusAddressMapList installs the
	 * real one.
	 */
	private void initComponents() {

		jScrollPane1 = new JScrollPane();
		jTable = new JTable();
		addB = new JButton();
		removeB = new JButton();

		jTable.setModel(new DefaultTableModel(
				new Object[][] { { null, null, null, null }, { null, null, null, null }, { null, null, null, null }, { null, null, null, null }, },
				new String[] { "Title 1", "Title 2", "Title 3", "Title 4" }));
		jScrollPane1.setViewportView(jTable);

		addB.setText("Add");
		addB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				addBActionPerformed(evt);
			}
		});

		removeB.setText("Remove");
		removeB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				removeBActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addComponent(addB).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(removeB)
						.addContainerGap(243, Short.MAX_VALUE)).addComponent(jScrollPane1,
				GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
								layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(addB).addComponent(removeB)).addContainerGap()));
	}

	private void removeBActionPerformed(ActionEvent evt) {
		int [] rows = jTable.getSelectedRows();
		if(rows != null && rows.length > 0){
			// Rows are removed from the highest index down so each removal leaves lower indices in
			// place; with rows {2, 5}, removing 2 first would make 5 point at what was row 6.
			Arrays.sort(rows);
			for(int i=rows.length-1; i >= 0; i--){
				list.remove(rows[i]);
			}
		}
		modified = true;
		model.fireTableDataChanged();
	}

	private void addBActionPerformed(ActionEvent evt) {
		// Asks for 1 to 65000 entries, default 10.
		JSpinner valS = new JSpinner(new SpinnerNumberModel(10, 1, 65000, 1));
		int option = JOptionPane.showOptionDialog(this, valS, "Number of Entries", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);
		if(option == JOptionPane.CANCEL_OPTION)
			return;
		int numEntries = ((Integer) valS.getValue()).intValue();
		// With an empty list, analog entries start at address 0 as FLOAT32, two registers apart,
		// and binary entries one apart.
		int addressIncrement = 1;
		if(!binaryType) addressIncrement = 2;
		int wordOrder = 0;
		int address = 0; // zero based
		int dataType = ModbusAddressMap.FLOAT32_DATA_TYPE;
		int validPeriod = 60;
		// Otherwise new entries continue after the last one and copy its type, word order and
		// valid period; a last INT64 at address 100 gives 104, 108, and so on.
		if(list.size() > 0){
			addressIncrement = list.get(list.size()-1).numRegisters();
			wordOrder = list.get(list.size()-1).getOrder();
			dataType = list.get(list.size()-1).getDataType();
			address =  list.get(list.size()-1).getAddress() + addressIncrement;
			validPeriod = list.get(list.size()-1).getValidPeriodSeconds();
		}
		// The start address still comes from the last entry's numRegisters, which is 1 when that
		// entry is BOOLEAN.
		if(binaryType){
			dataType = ModbusAddressMap.BOOLEAN_DATA_TYPE;
			addressIncrement = 1;
		}
		// New entries keep the empty tag group and tag defaults.
		for(int i=0; i < numEntries; i++){
			ModbusAddressMap map = new ModbusAddressMap();
			map.setAddress(address);
			map.setDataType(dataType);
			map.setOrder(wordOrder);
			map.setValidPeriodSeconds(validPeriod);
			address += addressIncrement;
			list.add(map);
		}
		model.fireTableDataChanged();
		modified = true;
	}
	
	

	/**
	 * Returns a new array holding the same entry objects as list.
	 */
	public ModbusAddressMap[] getMapList(){
		return list.toArray(new ModbusAddressMap[0]);
	}
	
   /**
    * The valid period column is last in both layouts, so hiding it only shortens the column count.
    */
   class TableModel extends AbstractTableModel {

		private final String [] binColumnNames = {"Address (0 based)", "Tag Group", "Tag", "Valid Period (Seconds)"} ; 
		private final String [] analogColumnNames = {"Address (0 based)", "Tag Group", "Tag", "Data Type", "Word Order", "Valid Period (Seconds)"} ; 

		public int getRowCount() {
			return list.size();
		}

		public int getColumnCount() {
			if(binaryType){
				return showValidPeriod? 4 : 3;
			}
			else{
				return showValidPeriod? 6 : 5;
			}
		}

		/**
		 * Columns outside the current layout return an empty string.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			if(binaryType){
				switch (columnIndex) {
				case 0:
					return list.get(rowIndex).getAddress();
				case 1:
					return list.get(rowIndex).getTagGroup();
				case 2:
					return list.get(rowIndex).getTag();
				case 3:
					return list.get(rowIndex).getValidPeriodSeconds();
				}
				return "";
			}
			else{
				switch (columnIndex) {
				case 0:
					return list.get(rowIndex).getAddress();
				case 1:
					return list.get(rowIndex).getTagGroup();
				case 2:
					return list.get(rowIndex).getTag();
				case 3:
					return list.get(rowIndex).getDataType();
				case 4:
					return list.get(rowIndex).getOrder();
				case 5:
					return list.get(rowIndex).getValidPeriodSeconds();
				}
				return "";
			}
		}

		/**
		 * Address and valid period values are cast straight to Integer, matching getColumnClass.
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if(binaryType){
				switch (columnIndex) {
				case 0:
					list.get(rowIndex).setAddress(((Integer) aValue).intValue());
					break;
				case 1:
					list.get(rowIndex).setTagGroup((String) aValue);
					break;
				case 2:
					list.get(rowIndex).setTag((String) aValue);
					break;
				case 3:
					list.get(rowIndex).setValidPeriodSeconds(((Integer) aValue).intValue());
					break;
				}
			}
			else{
				switch (columnIndex) {
				case 0:
					list.get(rowIndex).setAddress(((Integer) aValue).intValue());
					break;
				case 1:
					list.get(rowIndex).setTagGroup((String) aValue);
					break;
				case 2:
					list.get(rowIndex).setTag((String) aValue);
					break;
				// An Integer code is ignored unless isValidDataType passes; any other value is
				// parsed by name, where unknown names become FLOAT32.
				case 3:
					if (aValue instanceof Integer) {
						if (ModbusAddressMap.isValidDataType(((Integer) aValue).intValue()))
							list.get(rowIndex).setDataType(((Integer) aValue).intValue());
					} else {
						list.get(rowIndex).setDataType(ModbusAddressMap.stringToDataType(aValue.toString()));
					}
					break;
				case 4:
					// Same pattern for word order, validated or parsed by ModbusDataUtils.
					if (aValue instanceof Integer) {
						if (ModbusDataUtils.isValidWordOrder(((Integer) aValue).intValue()))
							list.get(rowIndex).setOrder(((Integer) aValue).intValue());
					} else {
						list.get(rowIndex).setOrder(ModbusDataUtils.stringToWordOrder(aValue.toString()));
					}
					break;
				case 5:
					list.get(rowIndex).setValidPeriodSeconds(((Integer) aValue).intValue());
					break;
				}
			}
			// Set even when a data type or word order value was rejected.
			modified = true;
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// All cells are Editable.
			return true;
		}

		/**
		 * Data type and word order report Integer too, because those cells hold the integer codes.
		 */
		public Class<?> getColumnClass(int columnIndex) {
				if(columnIndex == 1 || columnIndex == 2)	return String.class;
				else											return Integer.class;
		}
		/**
		 * Indexing by column works because getColumnCount never exceeds the length of either name
		 * array.
		 */
		public String getColumnName(int column){
			if(binaryType){
				return binColumnNames[column];
			}
			else{
				return analogColumnNames[column];
			}
		}

	}

	private JButton addB;
	private JScrollPane jScrollPane1;
	private JTable jTable;
	private JButton removeB;
}
