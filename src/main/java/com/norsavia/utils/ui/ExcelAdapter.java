/*
 * Both keys are registered for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT and arrive at actionPerformed,
 * which tells them apart by command name. Copy walks the selected rows and keeps only the selected
 * cells. Paste cancels any open edit, then writes cell by cell from the lead selection, clipped to
 * the table's edges, converting each cell through toColumnValue.
 */
package com.norsavia.utils.ui;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Excel-style copy and paste on a table, also while a cell editor has the focus. Ctrl+C puts the
 * selected cells on the system clipboard as tab-separated lines; Ctrl+V pastes such text from the
 * selected cell on, giving an Integer where the column's class is Integer and the text parses, and
 * the text otherwise.
 */
public class ExcelAdapter implements ActionListener
{
	private final JTable table;

	public ExcelAdapter( JTable table )
	{
		this.table = table;
		table.registerKeyboardAction( this, "Copy", KeyStroke.getKeyStroke( KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK ),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
		table.registerKeyboardAction( this, "Paste", KeyStroke.getKeyStroke( KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK ),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		if( "Copy".equals( e.getActionCommand() ) )
		{
			StringBuilder text = new StringBuilder();
			for( int row : table.getSelectedRows() )
			{
				String separator = "";
				for( int column = 0; column < table.getColumnCount(); column++ )
				{
					if( table.isCellSelected( row, column ) )
					{
						Object value = table.getValueAt( row, column );
						// A null cell is copied as empty text, so it still takes its tab-separated
						// position.
						text.append( separator ).append( value == null ? "" : value );
						separator = "\t";
					}
				}
				// Every row ends with a newline, including the last.
				text.append( "\n" );
			}
			StringSelection selection = new StringSelection( text.toString() );
			clipboard.setContents( selection, selection );
		}
		else if( "Paste".equals( e.getActionCommand() ) && table.getSelectedRow() >= 0 && table.getSelectedColumn() >= 0 )
		{
			String text;
			try
			{
				text = (String)clipboard.getData( DataFlavor.stringFlavor );
			}
			catch( Exception ex )
			{
				// If the clipboard holds no text or cannot be read, paste does nothing.
				return;
			}
			// Cancelled first, so an open editor cannot later write its old text over the pasted
			// value.
			if( table.isEditing() )
				table.getCellEditor().cancelCellEditing();
			int startRow = table.getSelectedRow();
			int startColumn = table.getSelectedColumn();
			// split drops trailing empty strings, so the final newline that copy adds makes no
			// extra row, and \r?\n also accepts Windows line ends.
			String[] lines = text.split( "\r?\n" );
			for( int i = 0; i < lines.length && startRow + i < table.getRowCount(); i++ )
			{
				// Limit -1 keeps trailing empty cells, so "a\t\t" gives three cells and sets the
				// two cells after a to empty text.
				String[] cells = lines[i].split( "\t", -1 );
				// Cells past the last column are dropped, as the rows past the last row are above.
				for( int j = 0; j < cells.length && startColumn + j < table.getColumnCount(); j++ )
					table.setValueAt( toColumnValue( cells[j].trim(), startColumn + j ), startRow + i, startColumn + j );
			}
			table.repaint();
		}
	}

	private Object toColumnValue( String text, int column )
	{
		// Text that is not a number in an Integer column is stored as the text itself.
		if( table.getColumnClass( column ) == Integer.class )
		{
			try
			{
				return Integer.valueOf( text );
			}
			catch( NumberFormatException ex )
			{
				/* the text itself */
			}
		}
		return text;
	}
}
