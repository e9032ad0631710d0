/*
 * Records the cell a component occupies in a WeightedGridLayout and how the component is aligned
 * and filled within that cell.
 */
package app.awt;

// User-specified cell constraints

public final class CellConstraints
  {
    public int column, row, flags;

    /**
     * Bit flags combined into flags: LEFT/RIGHT and TOP/BOTTOM choose the alignment, and
     * FILL_H/FILL_V stretch the component toward the cell size.
     */
    public static final int LEFT       = 0x0001;
    public static final int RIGHT      = 0x0004;
    public static final int TOP        = 0x0008;
    public static final int BOTTOM     = 0x0020;
    public static final int FILL_H     = 0x0040;
    public static final int FILL_V     = 0x0080;

    public CellConstraints(int col, int row, int flags)
      {
        this.column = col;
        this.row    = row;
        this.flags  = flags;
      }

    /**
     * Moves to column 0 of the next row. This lets one instance be reused, because the layout
     * reads the cell position and flags when the component is added.
     */
    public final void advanceRow()
      {
        row++; column = 0;
      }
  }
