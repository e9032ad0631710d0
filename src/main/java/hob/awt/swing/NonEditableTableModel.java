/*
 * Table model with named columns and no initial rows, in which every cell refuses edits.
 */
package hob.awt.swing;

final class NonEditableTableModel extends javax.swing.table.DefaultTableModel
{
	NonEditableTableModel(String[] columnNames)
	{
		super(columnNames,0);
	}

	public final boolean isCellEditable(int row, int column)
	{
		return false;
	}
}
