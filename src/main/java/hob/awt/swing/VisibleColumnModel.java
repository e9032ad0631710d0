package hob.awt.swing;

final class VisibleColumnModel extends javax.swing.table.DefaultTableColumnModel
{
	VisibleColumnModel(int size)
	{
		columns = new java.util.Vector(size);
	}

	private java.util.Vector columns; // contains more columns than the superclass vector (hidden ones too)

	public final void addColumn(javax.swing.table.TableColumn column)
	{
		super.addColumn(column);
		columns.addElement(column);
	}

	public final void removeColumn(javax.swing.table.TableColumn column)
	{
		super.removeColumn(column);
		columns.removeElement(column);
	}

	public final void moveColumn(int sourceIndex, int targetIndex)
	{
		// sourceIndex equal to targetIndex: no move is needed, the superclass handles it.
		if (sourceIndex == targetIndex)
		{
			super.moveColumn(sourceIndex,targetIndex);
			return;
		}
		// First, collect pointers to both the source and the target column.
		javax.swing.table.TableColumn source = getColumn(sourceIndex);
		javax.swing.table.TableColumn target = getColumn(targetIndex);
		// Next, we should use the vector to locate source and target indices:
		int vectorSourceIndex = columns.indexOf(source);
		int vectorTargetIndex = columns.indexOf(target);		
		// Direction in which the range of columns between source and target is shifted.
		int direction = (vectorSourceIndex < vectorTargetIndex) ? 1 : -1;
		// In a simple vector copy loop, shift the vector elements in the right direction. But
		// do skip hidden columns:
		int writeIndex = vectorSourceIndex;
		for (int readIndex = vectorSourceIndex + direction; readIndex != (vectorTargetIndex + direction); readIndex += direction)
		{
			javax.swing.table.TableColumn column = (javax.swing.table.TableColumn)columns.elementAt(readIndex);
			if (column.getMinWidth() != 0)
			{
				columns.setElementAt(column,writeIndex);
				writeIndex = readIndex;
			}
		}
		// Now finally, write the source at the target position:
		columns.setElementAt(source,vectorTargetIndex);		
		// Perform the visible move:
		super.moveColumn(sourceIndex,targetIndex);
	}

	final int indexOfIdentifier(String id)
	{
		java.util.Vector c = columns;
		int cc = c.size();
		for (int l = 0; l < cc; l++)
		{
			javax.swing.table.TableColumn column = (javax.swing.table.TableColumn)c.elementAt(l);
			if (column.getIdentifier().equals(id))
			{
				return l;
			}
		}
		return -1;
	}

	final void setColumnVisible(String id, boolean visible)
	{
		int index = indexOfIdentifier(id);
		if (index < 0)
		{
			return; // Column has not been created. 
		}
		// Now get column and check actual visibility:
		javax.swing.table.TableColumn column = (javax.swing.table.TableColumn)columns.elementAt(index);
		if ((column.getMinWidth() != 0) == visible)
		{
			return; // Column already in the right state.
		}
		// Toggle visibility:
		if (visible)
		{
			int superTableIndex = getColumnCount();
			int superColumnIndex = 0;
			for (int l = 0; l < index; l++)
			{
				if (((javax.swing.table.TableColumn)columns.elementAt(l)).getMinWidth() != 0)
				{
					superColumnIndex++;
				}
			}
			column.setMinWidth(15);
			super.addColumn(column);
			if (superTableIndex != superColumnIndex)
			{
				super.moveColumn(superTableIndex,superColumnIndex);
			}
		}
		else
		{
			column.setMinWidth(0);
			super.removeColumn(column);
		}
	}

	final int copyColumnState(String[] ids, int[] widths)
	{
		java.util.Vector c = columns;
		int cc = c.size();
		if (cc > widths.length)
		{
			cc = widths.length;
		}
		if (cc > ids.length)
		{
			cc = ids.length;
		}
		for (int l = 0;  l < cc; l++)
		{
			javax.swing.table.TableColumn column = (javax.swing.table.TableColumn)c.elementAt(l);
			ids[l] = (String)column.getIdentifier();
			widths[l] = column.getWidth();
		}
		return cc;
	}

	final void reorderColumn(int src, int dest)
	{
		java.util.Vector c = columns;
		javax.swing.table.TableColumn column = (javax.swing.table.TableColumn)c.elementAt(src);
		c.removeElementAt(src);
		c.insertElementAt(column,dest);
		// If the column is visible, reorder columns in table too
		if (column.getMinWidth() != 0)
		{
			int supertableIndex = getColumnIndex(column.getIdentifier());
			int desttableIndex = 0;
			for (int l = 0; l < dest; l++)
			{
				if (((javax.swing.table.TableColumn)c.elementAt(l)).getMinWidth() != 0)
				{
					desttableIndex++;
				}
			}
			if (supertableIndex != desttableIndex)
			{
				super.moveColumn(supertableIndex,desttableIndex);
			}
		}
	}

	final void setColumnWidth(int index, int width)
	{
		javax.swing.table.TableColumn column = (javax.swing.table.TableColumn)columns.elementAt(index);
		column.setPreferredWidth(width);
		column.setWidth(width);
	}
}
