/*
 * Wraps a JTable in a scroll pane as a sortable, image-capable list, keeping a Vector `rows` of
 * per-row data whose indices must stay aligned with the rows of the table's DefaultTableModel data
 * vector. Every method that adds, replaces, removes, clears or reorders model rows updates `rows`
 * in the same step. Column 0 holds either a plain String or a CellValue carrying text plus a
 * scaled icon and its original image, and this class is registered as the Object renderer so it
 * can draw that icon. Header clicks update sortColumn and sortDescending and then call
 * ensureVisible(-1), which permutes model data and `rows` together. Selection changes on the table
 * are turned into ItemEvents for registered item listeners.
 */
package hob.awt.swing;

import app.awt.ImageListComponent;
import app.awt.NativeWidget;
import app.awt.AwtUtils;
import container.WrappedComponent;
import app.fileio.Pair;

import java.awt.AWTEventMulticaster;
import java.awt.Component;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/// A class that provides an implementation of a component wrapper for sortable Swing tables.
final class SortableTable extends WrappedComponent implements ImageListComponent, ItemSelectable, KeyListener,
        MouseListener, ListSelectionListener, TableCellRenderer {

    //----------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------
    /**
     * Create a new sortable table.
     *
     * @param nwh the NativeWidget this Swing component is part of
     * @param jc the Swing component
     * @param lsn the listener to user events on the Swing component
     * @param table the table used as a backend for this wrapper
     **/
    public SortableTable(NativeWidget nwh, JScrollPane jc, Object lsn, JTable table) {
        // The constructor registers this object as mouse listener on the header, so header clicks
        // drive sorting. It also makes it the default renderer for Object cells, loading that
        // class once and caching it in the static objectClass. The 36-pixel row height leaves room
        // for the 32-pixel icons set by iconSize.
        super(nwh, jc, lsn);

        // Get the table backend
        this.table = table;

        // Set the size of the row icons
        iconSize = 32;

        // Initialize the rows storage
        rows = new Vector();

        // Listen to the sort columns trigger events
        table.getTableHeader().addMouseListener(this);

        // Set the default cell renderer
        table.setDefaultRenderer(objectClass != null ? objectClass : (objectClass = loadClass("java.lang.Object")), this);

        // Set the table row height 
        table.setRowHeight(36);
    }

    //----------------------------------------------------------------------------
    // Swing Table specific interface
    //----------------------------------------------------------------------------
    /**
     * Get the column index for an item.
     *
     * @param ids array of item identifiers (column names)
     * @param col array for retrieving column indices
     * @return number of found columns
     */
    public final int lookupIndices(String[] ids, int[] col) {
        // The column model must be a VisibleColumnModel; with any other model this cast throws
        // ClassCastException.
        return ((VisibleColumnModel) table.getColumnModel()).copyColumnState(ids, col);
    }

    /**
     * Set the order of items and their size.
     *
     * @param ids identifiers (column names)
     * @param signedWidth array of signed item widths (+/- denotes whether an item is enabled and its width
     */
    public final void setSelectionIndices(String[] ids, int[] signedWidth) {
        // ids and signedWidth are parallel arrays, so signedWidth must be at least as long as ids
        // or an ArrayIndexOutOfBoundsException is thrown for a found identifier.
        VisibleColumnModel colModel = (VisibleColumnModel) table.getColumnModel();

        // Set the column order and state
        for (int i = 0; i < ids.length; i++) {
            // Find the index 
            int index = colModel.indexOfIdentifier(ids[i]);
            // Identifiers not found in the column model return a negative index and are skipped,
            // leaving both the order and the width at that position untouched.
            if (index >= 0) {
                // Move the column to its new location
                if (index != i) {
                    // Columns are placed in ascending target order, so positions before i have
                    // already been handled when position i is filled, and no call is made when the
                    // column is already in place.
                    colModel.reorderColumn(index, i);
                }

                // Set the column width
                colModel.setColumnWidth(i, signedWidth[i]);
            }
        }
    }

    /**
     * Set the specified item state.
     *
     * @param id item identifier (column names)
     * @param disabled updated state
     */
    public final void setItemEnabled(String id, boolean disabled) {
        ((VisibleColumnModel) table.getColumnModel()).setColumnVisible(id, disabled);
    }

    //----------------------------------------------------------------------------
    // Row content
    //----------------------------------------------------------------------------
    /**
     * Insert a new row at the end of the table
     *
     * @param  contents the array of items to be included in the row
     * @param  data the associated item data
     * @return the position of the newly inserted item
     */
    public final int lookupItems(String[] contents, Object data) {
        // Insert the new list item
        DefaultTableModel model = (NonEditableTableModel) table.getModel();
        // The new row gets the next model index, and the data is appended to `rows` at the same
        // moment, so row n of the model and element n of `rows` stay paired.
        model.addRow(contents);

        // Add the associated item data 
        rows.addElement(data);

        // Return the added row
        return model.getRowCount() - 1;
    }

    /**
     * Replace the row at provided index in the table, or append it if the index equals the row count
     *
     * @param  row the array of items to be included in the row
     * @param  data the associated row data
     * @param  index the index of the row to replace
     * @return index of the row
     */
    public final int lookupItems(String[] row, Object data, int index) {
        // An index equal to the current row count appends through lookupItems, but the method
        // still returns the index it was given, which then equals the new row's position.
        if (index == rows.size()) {
            lookupItems(row, data);
        } else {
            // Any other index replaces in place; a negative or too large index makes setValueAt or
            // setElementAt throw ArrayIndexOutOfBoundsException.
            DefaultTableModel model = (NonEditableTableModel) table.getModel();
            // Only the first row.length cells are overwritten, so a shorter array leaves trailing
            // cells unchanged, while a longer one than the column count fails inside the model.
            for (int i = 0; i < row.length; i++) {
                // Writing a plain String into column 0 replaces any CellValue there, so the row's
                // image is dropped by this update.
                model.setValueAt(row[i], index, i);
            }

            // Set the associated item data 
            rows.setElementAt(data, index);
        }

        // Return the row index 
        return index;
    }

    /**
     * Retrieve the image set for the row at specified index
     *
     * @param  index the index of the row whose image is returned
     * @return the row image
     */
    public final Image getImage(int index) {
        // Get the cell holding the image
        NonEditableTableModel model = (NonEditableTableModel) table.getModel();

        // Column 0 holds a CellValue only after setImage gave the row an image, so rows without
        // one yield null here.
        Object cell = model.getValueAt(index, 0);
        return (cell instanceof CellValue) ? ((CellValue) cell).image : null;
    }

    /**
     * Set a new image for the row at specified index
     *
     * @param  img the image for the row
     * @param  index the index of the row whose image must be set or updated
     */
    public final void setImage(Image img, int index) {
        // Get the cell and update the image
        NonEditableTableModel model = (NonEditableTableModel) table.getModel();

        Object cell = model.getValueAt(index, 0);
        // The image is scaled once here to iconSize for drawing, while the unscaled original is
        // kept in CellValue.image, which is what getImage returns.
        Image icon = (img == null) ? null : AwtUtils.scaleImage(img, iconSize);
        // A CellValue cell is updated or unwrapped, a plain String cell gets wrapped in a new
        // CellValue, and a plain cell with a null image is left as is.
        if (cell instanceof CellValue) {
            CellValue value = (CellValue) cell;
            // Clearing the image turns the cell back into its plain text, so getImage then returns
            // null for the row.
            if (img == null) {
                model.setValueAt(value.text, index, 0);
            } else {
                // Update the cell icon 
                value.icon = icon;
                // The existing CellValue is mutated in place, which the model cannot detect, so
                // the explicit fireTableCellUpdated below is needed for the view to repaint.
                value.image = img;

                // Update the table model
                model.fireTableCellUpdated(index, 0);
            }
        } else if (img != null) {
            // Create a new CellValue object
            model.setValueAt(new CellValue((String) cell, icon, img), index, 0);
        }
    }

    /**
     * Retrieve rows number
     *
     * @return the number of inserted rows
     */
    public final int getImageCount() {
        // The count is taken from the JTable rather than from `rows`; both match as long as every
        // insertion goes through this class.
        return table.getRowCount();
    }

//----------------------------------------------------------------------------
// Selection and sorting
//----------------------------------------------------------------------------
    /**
     * Retrieve the index of the selected row
     *
     * @return the selected row, or -1 if none
     */
    public final int getFirstVisible() {
        // Return current selected row
        return table.getSelectedRow();
    }

    /**
     * Retrieve the column id for stored sorting criteria
     *
     * @return the column id for sorting, with the highest bit set for descending order
     */
    public final int getLastVisible() {
        // The sort criteria are packed into one int, e.g. column 2 descending gives 0x80000002, a
        // negative value; ensureVisible accepts the same encoding.
        return sortDescending ? (sortColumn | 0x80000000) : sortColumn;
    }

//----------------------------------------------------------------------------
// Row text and data
//----------------------------------------------------------------------------
    /**
     * Retrieve the name of the item at the specified table row
     *
     * @param  index the index of the row whose name must be returned
     * @return the name of the item at specified index
     */
    public final String getItemText(int index) {
        // Retrieve the cell at row index position
        Object cell = table.getValueAt(index, 0);
        // Cells are expected to be Strings or CellValues; any other cell type makes the String
        // cast throw ClassCastException.
        return (cell instanceof CellValue) ? ((CellValue) cell).text : (String) cell;
    }

    /**
     * Retrieve the data of the item at the specified table row
     *
     * @param  index the index of the row whose data is to be returned
     * @return return data at row index position
     */
    public final Object getItemData(int index) {
        // Return the associated item data
        return rows.elementAt(index);
    }

    /**
     * Remove the row at the specified index.
     *
     * @param index index of item to remove
     */
    public final void removeItem(int index) {
        // Get the table model and row data
        NonEditableTableModel model = (NonEditableTableModel) table.getModel();

        // Remove the table row
        model.removeRow(index);

        // Remove the item data
        rows.removeElementAt(index);
    }

    /**
     * Clear all items and their associated data.
     */
    public final void clearItems() {
        // Get the table model 
        NonEditableTableModel model = (NonEditableTableModel) table.getModel();
        // The upcast changes nothing at run time; fireTableDataChanged on it is the model's own
        // notification.
        AbstractTableModel aModel = model;

        // Clean up items and data
        model.getDataVector().removeAllElements();
        // The data vector is emptied directly, which sends no model event, so the model and `rows`
        // are both cleared before fireTableDataChanged refreshes the view once.
        rows.removeAllElements();

        // Flush table state
        aModel.fireTableDataChanged();
    }

    /**
     * Set sorting criteria for this table and sort the rows
     *
     * @param column the table column that determine the sorting, with the highest bit set
     *               for descending order, or -1 to keep the current criteria
     */
    public final void ensureVisible(int column) {
        // Masking drops the sign bit, so the >= 0 test always holds and only the upper bound
        // filters. E.g. 0x80000001 with 3 columns selects column 1, descending. An out-of-range or
        // -1 value keeps the stored criteria, but the rows are still re-sorted.
        if ((column != -1)
                && ((column & 0x7fffffff) >= 0)
                && ((column & 0x7fffffff) < table.getColumnCount())) {
            // Fields start as column 0 and ascending, so a first call with -1 sorts ascending on
            // column 0.
            sortColumn = column & 0x7fffffff;
            sortDescending = (column & 0x80000000) != 0;
        }

        // Sort the items
        //----------------------------------------------------------------------------
        // Create an array containing the order value at the specified column 
        int col = sortColumn;

        // Get the table model and row data
        NonEditableTableModel model = (NonEditableTableModel) table.getModel();

        // Collect the sort value for each row
        Pair[] colValues = new Pair[model.getRowCount()];
        // index always equals row here, so each Pair remembers the row's position before sorting.
        int index = 0;

        // Loop the rows fetching the item for each one
        for (int row = 0; row < colValues.length; row++) {
            Object cell = model.getValueAt(row, col);
            // The sort key is the cell's toString, which for a CellValue is its text, and a null
            // cell gives a null key. Arrays.sort on objects is stable, so rows with equal keys
            // keep their current relative order.
            colValues[index] = new Pair(cell != null ? cell.toString() : null, new Integer(index));
            index += 1;
        }

        // Sort the item order array 
        Arrays.sort(colValues, new RowComparator(!sortDescending));

        // Create a new vector with row re-ordered
        Vector tableData = model.getDataVector();
        // setSize fills the vector with nulls so that setElementAt can write any position; on an
        // empty Vector it would throw.
        Vector rawValues = new Vector(colValues.length);
        rawValues.setSize(colValues.length);
        // reorder stays false when the sorted order equals the current one, which skips the copy
        // into the model and the data-changed event.
        boolean reorder = false;

        // Rebuild the row order for each row and its data
        Vector sortedRows = new Vector(colValues.length);
        sortedRows.setSize(colValues.length);
        // Sorted position row takes the row that was at srcIndex. E.g. keys {"b","a"} sort to
        // sources {1,0}, so row 0 takes old row 1 and the reverse.
        for (int row = 0; row < colValues.length; row++) {
            // Refresh data model to new order
            int srcIndex = ((Integer) colValues[row].getSecond()).intValue();
            if (srcIndex != row) {
                reorder = true;
            }
            // The model's own data vector is overwritten element by element, because the model
            // keeps a reference to that Vector. `rows` is replaced outright with the permuted
            // copy, applying the same permutation to both.
            rawValues.setElementAt(tableData.elementAt(srcIndex), row);
            sortedRows.setElementAt(rows.elementAt(srcIndex), row);
        }

        // Reorder labels and values
        if (reorder) {
            // Change model content
            for (int row = 0; row < colValues.length; row++) {
                // Change model content
                tableData.setElementAt(rawValues.elementAt(row), row);
            }

            // Change rows
            rows = sortedRows;

            // Update table model
            model.fireTableDataChanged();
        }
    }

    /**
     * Sort the items, the same as ensureVisible.
     *
     * @param column the sort column with the highest bit set for descending order, or -1
     */
    public final void setItemDefault(int column) {
        ensureVisible(column);
    }

    /**
     * Return the sort criteria, the same as getLastVisible.
     *
     * @return the sort column, with the highest bit set for descending order
     */
    public final int getSortState() {
        return getLastVisible();
    }

    /**
     * Copy the column order and widths, the same as lookupIndices.
     *
     * @param ids array of item identifiers (column names)
     * @param col array for retrieving column indices
     * @return number of found columns
     */
    public final int getImageList(String[] ids, int[] col) {
        return lookupIndices(ids, col);
    }

//----------------------------------------------------------------------------
// ItemSelectable implementation (for list selection)
//----------------------------------------------------------------------------
    /**
     * Check whether an item event originates from this table
     *
     * @param evt the item event to be checked
     * @return true if this table is the source of the event, false otherwise
     */
    public final boolean handleItem(ItemEvent evt) {
        // Only events built in valueChanged use this object as source, so this identifies them.
        return evt.getSource() == this;
    }

    /**
     * Listen for selected objects change.
     *
     * @param itemListener item listener interested into this selection change
     */
    public final synchronized void addSelectionListener(ItemListener itemListener) {
        // A null listener is ignored and registers nothing.
        if (itemListener == null) {
            return;
        }

        // Add the list selection listener
        if (this.itemListener == null) {
            // This object registers on the selection model only when the first item listener
            // arrives, so there is one registration however many item listeners are added.
            table.getSelectionModel().addListSelectionListener(this);
        }

        // Add the listener to the listener list
        this.itemListener = AWTEventMulticaster.add(this.itemListener, itemListener);
    }

    /**
     * Stop listening for selected objects change.
     *
     * @param itemListener item listener no longer interested into this selection change
     */
    private synchronized void removeSelectionListener(ItemListener itemListener) {
        // A null listener is ignored, leaving both the listener chain and the selection
        // registration unchanged.
        if (itemListener == null) {
            return;
        }

        // Remove the listener from the listener list
        this.itemListener = AWTEventMulticaster.remove(this.itemListener, itemListener);

        // Remove the list selection listener
        if (this.itemListener == null) {
            // The selection model registration is dropped once the last item listener is removed,
            // so a later add registers again.
            table.getSelectionModel().removeListSelectionListener(this);
        }
    }
//----------------------------------------------------------------------------
// ListSelectionListener implementation 
//----------------------------------------------------------------------------

    /**
     * Handle a table selection of one or multiple elements
     *
     * @param evt listener event with details of the selected elements
     */
    public final synchronized void valueChanged(ListSelectionEvent evt) {
        // Distribute the value change only if someone is listening to it 
        if (itemListener != null) {
            // Avoid duplicate selection events 
            if (!evt.getValueIsAdjusting()) {
                // Create the ItemEvent corresponding to the selected element and send to distribute to listeners
                ItemEvent ie = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED,
                        null, (table.getSelectedRow() >= 0) ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
                // Events with getValueIsAdjusting true are skipped, so a drag across rows notifies
                // once when it ends. The event carries no item, and its state is SELECTED if any
                // row is selected, otherwise DESELECTED.
                itemListener.itemStateChanged(ie);
            }
        }
    }

//----------------------------------------------------------------------------
// ItemSelectable implementation 
//----------------------------------------------------------------------------
    /**
     * Add an item listener to this item
     *
     * @param itemListener listener to the item selection
     */
    public final void addItemListener(ItemListener itemListener) {
        // Delegate to count selection change
        addSelectionListener(itemListener);
    }

    /**
     * Selected objects are not provided by this table.
     *
     * @return always null
     */
    public final Object[] getSelectedObjects() {
        // The table never reports selected objects; callers must use getFirstVisible for the
        // selected row.
        return null;
    }

    /**
     * Remove an item listener to this item
     *
     * @param itemListener listener to the item selection
     */
    public final void removeItemListener(ItemListener itemListener) {
        // Delegate to count selection change
        removeSelectionListener(itemListener);
    }
//----------------------------------------------------------------------------
// MouseListener implementation 
//----------------------------------------------------------------------------

    /**
     * Change the table row ordering when a column header is clicked
     *
     * @param e the MouseEvent
     */
    public final void mouseClicked(MouseEvent e) {
        // Set the sort criteria according to the clicked header
        if (table.getTableHeader() == e.getComponent() || table.getTableHeader().isAncestorOf(e.getComponent())) {
            // Get the table column id associated to the selected column
            JTableHeader header = table.getTableHeader();

            // Get the column from point index
            int col = header.columnAtPoint(e.getPoint());
            // columnAtPoint returns -1 for clicks beyond the last column, which are ignored.
            if (col < 0) {
                return;
            }

            // Get the id value
            String id = (String) header.getColumnModel().getColumn(col).getIdentifier();

            // Get the column from id
            NonEditableTableModel model = (NonEditableTableModel) table.getModel();
            // The header column's identifier is matched against model column names, because a
            // header position can differ from the model index after columns were reordered, and
            // sortColumn must be a model index.
            int columnCount = model.getColumnCount();

            // Get the column index whose id matches this one
            boolean updated = false;
            // The loop stops at the first name match, so duplicate column names always resolve to
            // the lowest model index.
            for (int i = 0; (i < columnCount) && !updated; i++) {
                if (id.equals(model.getColumnName(i))) {
                    // Set the new sortDescending and sortColumn values
                    if (sortColumn == i) {
                        // A click on the current sort column toggles its direction, and a click on
                        // another column sorts it ascending. E.g. clicking column 1 twice gives
                        // ascending, then descending.
                        sortDescending = !sortDescending;
                    } else {
                        sortColumn = i;
                        sortDescending = false;
                    }
                    // ensureVisible(-1) below re-sorts with the criteria just set, without
                    // changing them again.
                    updated = true;

                    // Sort items using column comparator
                    ensureVisible(-1);
                }
            }
        } else if (e.getClickCount() == 2) {
            // A double click on a row triggers no action
            int row = table.rowAtPoint(e.getPoint());
            if (row >= 0) {
                return;
            }
        }
    }

    /**
     * Ignored mouse entered event.
     *
     * @param e the MouseEvent
     */
    public final void mouseEntered(MouseEvent e) {
    }

    /**
     * Ignored mouse exited event.
     *
     * @param e the MouseEvent
     */
    public final void mouseExited(MouseEvent e) {
    }

    /**
     * Ignored mouse pressed event.
     *
     * @param e the MouseEvent
     */
    public final void mousePressed(MouseEvent e) {
    }

    /**
     * Ignored mouse released event.
     *
     * @param e the MouseEvent
     */
    public final void mouseReleased(MouseEvent e) {
    }
//----------------------------------------------------------------------------
// KeyListener implementation 
//----------------------------------------------------------------------------

    /**
     * Check for the Enter key on a selected row; no action is taken.
     *
     * @param e the KeyEvent
     */
    public final void keyPressed(KeyEvent e) {
        // Only the Enter key is considered
        if (e.getKeyCode() != KeyEvent.VK_ENTER) {
            return;
        }

        // Test if a row is selected
        int idx = table.getSelectedRow();
        if (idx >= 0) {
        }
    }

    /**
     * Ignore key released event
     *
     * @param e the KeyEvent
     */
    public final void keyReleased(KeyEvent e) {
    }

    /**
     * Ignore key typed event
     *
     * @param e the KeyEvent
     */
    public final void keyTyped(KeyEvent e) {
    }

//----------------------------------------------------------------------------
// TableCellRenderer implementation 
//----------------------------------------------------------------------------

    /**
     * Return the component to be rendered at the specified cell
     *
     * @param table the table to be rendered
     * @param value the cell value
     * @param isSelected true if the cell is selected
     * @param hasFocus true if the cell has the focus
     * @param row the cell row
     * @param column the cell column
     * @return the rendered component
     */
    public final Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        // Build the default renderer only once
        if (cellRenderer == null) {
            // One renderer is created lazily and shared by every cell, so its icon and text must
            // be reset on each call.
            cellRenderer = new DefaultTableCellRenderer();
        }

        // Draw the item icon too 
        String label;
        // Only column 0 ever holds CellValues, so other columns always take the plain-text branch.
        if (value instanceof CellValue) {
            CellValue cell = (CellValue) value;

            // Show the scaled image as the cell icon
            if (cell.icon != null) {
                // A single ImageIcon is reused by swapping its image, which avoids a new icon
                // object per painted cell.
                if (cellIcon == null) {
                    cellIcon = new ImageIcon(cell.icon);
                } else {
                    cellIcon.setImage(cell.icon);
                }
                // The shared renderer keeps the icon from the previously painted cell, so it is
                // set explicitly here and cleared in every branch without an icon.
                cellRenderer.setIcon(cellIcon);
            } else {
                cellRenderer.setIcon(null);
            }
            label = cell.text;
        } else {
            // Just clear the cell image
            cellRenderer.setIcon(null);
            // Non-CellValue values must be Strings or null; any other type makes this cast throw
            // ClassCastException.
            label = (String) value;
        }

        // Forward rendering to the table default renderer
        return cellRenderer.getTableCellRendererComponent(table,
                label, isSelected, hasFocus, row, column);
    }

    /// Loads the specified class, given by its fully qualified name
    private static Class loadClass(String fqn) {
        // The checked ClassNotFoundException is rethrown as NoClassDefFoundError, so callers need
        // no try block.
        try {
            return Class.forName(fqn);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

//----------------------------------------------------------------------------
// Private interface 
//----------------------------------------------------------------------------
    /// The table that maps the model to the view
    private JTable table;

    /// The table row icon size
    private int iconSize;

    /// Data associated to each table row
    private Vector rows;

    /// The item listeners of this table
    private ItemListener itemListener;

    /// The current sorting column and order, changed by clicking on a column header
    private int sortColumn;
    /**
     * Together with sortColumn, defaults to column 0 ascending until a header click or
     * ensureVisible changes them.
     */
    private boolean sortDescending;

    /// Default renderer used to draw the cells
    private DefaultTableCellRenderer cellRenderer;

    /// Cached image icon to draw the row image in the cell rendering
    private ImageIcon cellIcon;

    /// Cached class of java.lang.Object
    private static Class objectClass;
}
