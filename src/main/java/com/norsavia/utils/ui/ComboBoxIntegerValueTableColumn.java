/*
 * Puts a renderer and a combo-box editor on one table column, and both map an integer code to its
 * name through nameOf. The editor selects the name of the cell's current code and, on commit,
 * returns the selected index. The names must therefore be listed in code order.
 */
package com.norsavia.utils.ui;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Makes a table column whose model values are integer codes show the name for each code, and edit
 * with a combo box of the names that gives the chosen index back to the model as an Integer.
 */
public class ComboBoxIntegerValueTableColumn
{
	private final String[] names;

	public ComboBoxIntegerValueTableColumn( TableColumn column, String[] names )
	{
		this.names = names;
		column.setCellRenderer( new DefaultTableCellRenderer()
		{
			@Override
			protected void setValue( Object value )
			{
				setText( nameOf( value ) );
			}
		} );
		final JComboBox<String> comboBox = new JComboBox<>( names );
		column.setCellEditor( new DefaultCellEditor( comboBox )
		{
			@Override
			public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row,
					int column )
			{
				Component editor = super.getTableCellEditorComponent( table, value, isSelected, row, column );
				// This is set after super so that the combo shows the name, rather than the raw
				// Integer that DefaultCellEditor would try to select.
				comboBox.setSelectedItem( nameOf( value ) );
				return editor;
			}

			@Override
			public Object getCellEditorValue()
			{
				// Returns an index rather than a name, so the model receives a code.
				return comboBox.getSelectedIndex();
			}
		} );
	}

	/** The name for a code, or the value as it is when it is not a code in range. */
	private String nameOf( Object value )
	{
		// Example with names {"Off","On"}: 1 shows "On", while 5 or "x" show "5" and "x".
		if( value instanceof Integer && (Integer)value >= 0 && (Integer)value < names.length )
			return names[(Integer)value];
		return value == null ? "" : value.toString();
	}
}
