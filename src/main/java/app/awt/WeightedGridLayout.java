/*
 * Lays out components in a fixed grid of weighted columns and rows, with one component per cell,
 * placed by the CellConstraints given when each is added. Every sizing call first re-measures the
 * components, folding the largest minimum, preferred and maximum size of each cell into its column
 * and row GridTrack, and only then sums the tracks, so measureComponents must run before
 * computeLayoutSize. In layoutContainer the space left over after preferred sizes is handed to the
 * weighted tracks through GridTrack.allocate, and each component is then sized within its cell and
 * aligned by its flags. Track sizes and the sizes cached on entries are shared state that every
 * call rewrites under the container's tree lock.
 */
package app.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

/**
 * A grid layout manager with weighted row/column sizing.
 */

public final class WeightedGridLayout implements LayoutManager2
  {
    /* Cells are stored row by row: the entry for (column, row) is at
       index row * columnCount + column; empty cells are null.

      Entry minimumSize, preferredSize, maximumSize are measured from
      the components and used to size the columns and rows.
    */

    // cell columns/rows counts
    private int columnCount, rowCount;
    /**
     * Row-major cell table of length columnCount * rowCount; measureComponents and layoutContainer
     * walk it with a single running index that depends on this order.
     */
    private ComponentEntry[] entries;
    /**
     * Normalized copies of the caller's tracks, whose measured sizes are overwritten on every
     * measurement pass.
     */
    private GridTrack[] columns;
    private GridTrack[] rows;

    /**
     * Tracks are copied, so later changes to the caller's GridTrack objects do not affect this
     * layout, and the grid dimensions are fixed by the array lengths.
     */
    public WeightedGridLayout(GridTrack[] columnTracks,
      GridTrack[] rowTracks)
      { this(columnTracks, rowTracks, (byte) 0); }

    private WeightedGridLayout(GridTrack[] columnTracks,
      GridTrack[] rowTracks, byte dummy)
      {
        int nR;
        int nC = columnCount = columnTracks.length;
            nR = rowCount    = rowTracks.length;

        columns   = normalizeTracks(columnTracks);
        rows      = normalizeTracks(rowTracks);
        entries   = new ComponentEntry[nC * nR];
      }

    /**
     * Copies the tracks, scaling their weights so that they sum up
     * to the number of tracks with a non-zero weight.
     */
    private static GridTrack[] normalizeTracks(GridTrack[] tracks)
      {
        int length = tracks.length;

        GridTrack[] result = new GridTrack[length];
        float weightSum = 0.0F;
        int activeCount = 0, i;

        for (i=0; i<length; i++)
          {
            // The copy constructor takes only weight and margins, so every copy starts with zero
            // sizes.
            result[i] = new GridTrack(tracks[i]);
            if (result[i].weight != 0.0F)
                activeCount++;
            weightSum += result[i].weight;
          }

        float conv;

        // Example: weights 1, 3 and 0 give a sum of 4 and two active tracks, so conv is 0.5 and
        // the weights become 0.5, 1.5 and 0, which sum to 2.
        conv = (1.0F / weightSum) * activeCount;
        for (i=0; i<length; i++)
            result[i].weight *= conv;

        return result;
      }

    /**
     * Cell constraints are passed as a {@link CellConstraints}
     * instance; this method does nothing.
     */
    @Override
    public void addLayoutComponent(String name, Component comp)
      { // vacuum
      }

    /**
     * Removes the component, clearing its cell entry in the grid.
     */
    @Override
    public void removeLayoutComponent(Component comp)
      {
        ComponentEntry[] cells = entries;
        int n;

        // Stops at the first matching cell, so a component added to two cells keeps its later
        // entry.
        for (n=0; n<cells.length; n++)
            if (cells[n] != null && cells[n].component == comp)
              { cells[n] = null; break; }
      }

    @Override
    public void addLayoutComponent(Component comp, Object constr)
      {
        // Components added without CellConstraints, or with a cell outside the grid, get no entry
        // and never receive bounds from layoutContainer.
        if (!(constr instanceof CellConstraints))
            return;

        CellConstraints cc = (CellConstraints) constr;
        int colIndex = cc.column,
            rowIndex = cc.row;

        if ((colIndex >= 0) && (colIndex < columnCount) &&
            (rowIndex >= 0) && (   rowIndex < rowCount))
          {
            // An occupied cell is overwritten, and the earlier component stays in the container
            // but is no longer positioned. The entry keeps only the flags, so the constraints
            // object can be changed and reused afterwards.
            entries[rowIndex*columnCount + colIndex] =
                new ComponentEntry(comp, cc);
          }
      }

    @Override
    public float getLayoutAlignmentX(Container parent)
        { return 0.5F; }

    @Override
    public float getLayoutAlignmentY(Container parent)
        { return 0.5F; }

    /**
     * Nothing is cached between calls, because every size query and every layout re-measures the
     * components.
     */
    @Override
    public void invalidateLayout(Container parent)
      { // vacuum
      }

    /**
     * Pass bit-flags indicating which size(s) to measure:
     * defined by MINIMUM, PREFERRED, MAXIMUM.
     */
    private void measureComponents(int measureFlags)
      {
        ComponentEntry[] cells = this.entries;
        int cIdx = 0;
        int c, r;

        GridTrack[] rows = this.rows;
        GridTrack[] cols = this.columns;

        for (r=0; r<rowCount; r++)
          {
            // Each row is reset just before its cells are read, and each column only while r is 0.
            // Every track therefore starts from zero once per pass and then keeps the largest size
            // among its cells, and a track with only empty cells stays at 0.
            rows[r].resetSizes();
            for (c=0; c<columnCount; c++)
              {
                if (r == 0)
                    cols[c].resetSizes();

                // cIdx follows the row-major order of entries.
                ComponentEntry entry = cells[cIdx++];
                if (entry != null)
                  {
                    Dimension d1;

                    // Measured sizes are also stored on the entry, where layoutContainer reads
                    // minimumSize.
                    if ((measureFlags & MINIMUM) != 0)
                      {
                        d1 = entry.minimumSize = entry.component.getMinimumSize();

                        if (d1.width  > cols[c].minSize)
                            cols[c].minSize = d1.width;
                        if (d1.height > rows[r].minSize)
                            rows[r].minSize = d1.height;
                      }

                    if ((measureFlags & PREFERRED) != 0)
                      {
                        d1 = entry.preferredSize = entry.component.getPreferredSize();

                        if (d1.width  > cols[c].prefSize)
                            cols[c].prefSize = d1.width;
                        if (d1.height > rows[r].prefSize)
                            rows[r].prefSize = d1.height;
                      }

                    if ((measureFlags & MAXIMUM) != 0)
                      {
                        d1 = entry.maximumSize = entry.component.getMaximumSize();

                        // Track maxima are capped at 32767, so a component that reports
                        // Integer.MAX_VALUE still leaves track sums far from int overflow.
                        if (d1.width  > cols[c].maxSize)
                            cols[c].maxSize = Math.min(d1.width,  32767);
                        if (d1.height > rows[r].maxSize)
                            rows[r].maxSize = Math.min(d1.height, 32767);
                      }
                  }
              }
          }
      }

    /**
     * Adds the insets to each track's sizeFor value, margins included, for one size type. sizeType
     * must be exactly one of MINIMUM, PREFERRED or MAXIMUM, because sizeFor returns 0 for anything
     * else.
     */
    private Dimension computeLayoutSize(Insets insets, int sizeType, Dimension nonStatic)
      {
        int totalW = insets.left + insets.right;
        int totalH = insets.top  + insets.bottom;
        int staticW = 0, staticH = 0;

        for (int c=0; c<columnCount; c++)
          {
            GridTrack col = columns[c];

            int colSize = col.sizeFor(sizeType);
            totalW += colSize;

            // nonStatic collects only the sizes of weighted tracks, which layoutContainer passes
            // to GridTrack.allocate as the sharing denominator.
            if (col.weight != 0.0F)
                staticW += colSize;
          }

        for (int r=0; r<rowCount; r++)
          {
            GridTrack row = rows[r];

            int rowSize = row.sizeFor(sizeType);
            totalH += rowSize;

            if (row.weight != 0.0F)
                staticH += rowSize;
          }

        if (nonStatic != null)
          {
            nonStatic.width  = staticW;
            nonStatic.height = staticH;
          }

        return new Dimension(totalW, totalH);
      }

    @Override
    public Dimension minimumLayoutSize(Container parent)
      {
        Dimension minSize;

        synchronized (parent.getTreeLock())
          {
            // resetSizes clears all three track sizes, so after this pass only the minimum sizes
            // are meaningful.
            measureComponents(MINIMUM);
            minSize = computeLayoutSize(parent.getInsets(), MINIMUM, null);
          }

        return minSize;
      }

    @Override
    public Dimension preferredLayoutSize(Container parent)
      {
        Dimension prefSize;

        synchronized (parent.getTreeLock())
          {
            measureComponents(PREFERRED);
            prefSize = computeLayoutSize(parent.getInsets(), PREFERRED, null);
          }

        return prefSize;
      }

    @Override
    public Dimension maximumLayoutSize(Container parent)
      {
        // No upper bound is reported, so the container may be stretched freely.
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
      }

    @Override
    public void layoutContainer(Container parent)
      {
        synchronized (parent.getTreeLock())
          {
            Dimension parentSize = parent.getSize();
            Insets insets = parent.getInsets();

            Dimension unassigned = new Dimension();
            // All three sizes are needed: preferred sizes for the base track sizes and the extra
            // space, minimum sizes for each component's floor, and maximum sizes for the caps in
            // allocate.
            measureComponents(PREFERRED | MINIMUM | MAXIMUM);

            Dimension prefSize = computeLayoutSize(insets, PREFERRED, unassigned);
            Dimension maxSize  = computeLayoutSize(insets, MAXIMUM,   null);

            int sumW = prefSize.width,
                sumH = prefSize.height;

            // Space beyond the preferred total. It is negative when the container is smaller, and
            // allocate then shrinks the weighted tracks.
            int totalW = parentSize.width  - sumW,
                totalH = parentSize.height - sumH;

            int unassW = unassigned.width,
                unassH = unassigned.height;

            int row, col, x, y, cIdx = 0;
            ComponentEntry[] entries = this.entries;

            y = insets.top;
            for (row=0; row<rowCount; row++)
              {
                x = insets.left;

                // Example: a row with prefSize 40, no margins, weight 1, sharing 80 and totalH 100
                // gets 40 + 100 * 0.5 = 90, which is then capped at its maxSize.
                int rowHeight = rows[row].allocate(totalH, unassH);
                y += rows[row].leadingMargin;

                for (col=0; col<columnCount; col++)
                  {
                    // Column widths are recomputed in every row but depend only on the column, so
                    // every row gets the same widths.
                    int colWidth = columns[col].allocate(totalW, unassW);

                    ComponentEntry entry = entries[cIdx++];

                    x += columns[col].leadingMargin;
                    if (entry != null)
                      {
                        Component cc = entry.component;

                        Dimension pref = entry.preferredSize;
                        Dimension min  = entry.minimumSize;

                        // Without FILL_H or FILL_V the fill factor is 0, so each dimension starts
                        // at the component's minimum size. It is then limited by its maximum size and
                        // finally by the cell, so a minimum larger than the cell is cut down to
                        // fit the cell.
                        int actualW, actualH;

                        // how much space we like to get
                        actualW = (int) (colWidth  * entry.horizontalFill);
                        // bound our willingness by minimum size
                        if (actualW < min.width)
                            actualW = min.width;
                        // but no more than its maximum size
                        if (actualW > entry.maximumSize.width)
                            actualW = entry.maximumSize.width;
                        // don't try taking more than we've got
                        if (actualW > colWidth)
                            actualW = colWidth;

                        actualH = (int) (rowHeight * entry.verticalFill);
                        if (actualH < min.height)
                            actualH = min.height;
                        if (actualH > entry.maximumSize.height)
                            actualH = entry.maximumSize.height;
                        if (actualH > rowHeight)
                            actualH = rowHeight;

                        int bonusW, bonusH, cF;

                        cF = entry.constraintFlags;

                        // LEFT wins over RIGHT. With neither flag the leftover space is halved, so
                        // colWidth 100 and actualW 40 give an offset of 30.
                        if ((cF & CellConstraints.LEFT) != 0)
                            bonusW = 0;
                        else
                        if ((cF & CellConstraints.RIGHT) != 0)
                            bonusW = colWidth - actualW;
                        else
                            bonusW = (colWidth - actualW) >> 1;

                        // TOP wins over BOTTOM, and with neither flag the component is centered
                        // vertically in the same way.
                        if ((cF & CellConstraints.TOP) != 0)
                            bonusH = 0;
                        else
                        if ((cF & CellConstraints.BOTTOM) != 0)
                            bonusH = rowHeight - actualH;
                        else
                            bonusH = (rowHeight - actualH) >> 1;

                        cc.setBounds(x + bonusW, y + bonusH, actualW, actualH);
                      }

                    // x advances by the full cell and its margin even for empty cells, which keeps
                    // later columns aligned.
                    x += colWidth + columns[col].trailingMargin;
                  }

                y += rowHeight + rows[row].trailingMargin;
              }
          }
      }

    /**
     * These are bit values so that measureComponents can take several at once. GridTrack.sizeFor
     * compares for equality and therefore accepts only one.
     */
    static final int MINIMUM   = 0x0001;
    static final int PREFERRED = 0x0002;
    static final int MAXIMUM   = 0x0004;
  }
