/*
 * Lays out all children of a container left to right with a fixed gap, as one row whose overall
 * origin AudioBuffer.getAlignedLocation places from the alignment code. Each child is measured
 * from the container on every pass, so the add and remove hooks keep no state. Widths become equal
 * cells when they fit across the container and fall back to each child's preferred width when they
 * do not. Heights likewise become the tallest child's height or each child's own height.
 */
package app.awt;

import app.audio.AudioBuffer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;

// lays out the components in one row; each gets an equal cell while the container is big enough

public final class SpacedRowLayout implements LayoutManager2 {
    private int alignment, gap;

    public SpacedRowLayout() {
        this(36, 0);
    }

    public SpacedRowLayout(int align, int gap) {
        this.alignment = align;
        this.gap = gap;
    }

    /**
     * Example with gap 5 and preferred sizes 40x20 and 10x10: the cell candidates are max(40, 32)
     * = 40 and max(10, 16) = 16, so maxW is 40 and equal cells need 2*40 + 5 = 85. If that plus
     * the insets exceeds the width, the widths become 40 and 10 across a row of 55.
     */
    public final void layoutContainer(Container target) {
        synchronized (target.getTreeLock()) {
            final int last = target.getComponentCount();
            if(last == 0) return;
            Dimension size = target.getSize();
            Insets insets = target.getInsets();
            int maxW = 0, maxH = 0, sumW = 0, sumH = 0, g = this.gap;
            int[] avW = new int[last], truH = new int[last];
            for(int m=0; m<last; m++) {
                Component comp = target.getComponent(m);
                Dimension pref = comp.getPreferredSize();
                // A cell candidate is the larger of the clamped width and the height times 1.618,
                // truncated to int; a negative preferred width counts as 0.
                int w1 = (pref.width < 0) ? 0 : pref.width, w2 = (int) (pref.height * 1.618F);
                if(w2 < w1) w2 = w1; // take bigger
                sumW += w1; avW[m] = w1; if(w2 > maxW) maxW = w2;
                int h1 = (pref.height < 0) ? 0 : pref.height;
                sumH += h1; truH[m] = h1; if(h1 > maxH) maxH = h1;
                if(m > 0) {
                    sumW += g;
                    sumH += g;
                }
            }
            // fall back to the preferred sizes where the equal cells do not fit
            int totalW = (last * maxW) + ((last - 1) * g);
            int totalH = maxH;
            if((totalW + insets.left + insets.right) > size.width) {
                maxW = -1;
                totalW = sumW;
            }
            // When the tallest height does not fit, each child keeps its own height, but the row
            // is still aligned as if it were maxH tall.
            if((totalH + insets.top + insets.bottom) > size.height) {
                totalH = maxH;
                maxH = -1;
            }
            Point at = AudioBuffer.getAlignedLocation(alignment, insets, size, new Dimension(totalW, totalH));
            int pos_x = at.x, pos_y = at.y;
            for (int m=0; m<last; m++) {
                Component comp = target.getComponent(m); int w = (maxW < 0 ? avW[m] : maxW);
                comp.setBounds(pos_x, pos_y, w, (maxH < 0 ? truH[m] : maxH));
                pos_x += w + g;
            }
        }
    }

    /**
     * Adds up the positive widths plus one gap between each neighbouring pair, takes the tallest
     * positive height, then adds the insets; the 1.618 cell rule is not applied here.
     */
    private Dimension computeLayoutSize(Container target, boolean minimum) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int horizontal = insets.left + insets.right;
            int vertical = insets.top + insets.bottom;
            int w = 0, maxH = 0, last = target.getComponentCount();
            for(int m=0; m<last; m++) {
                Component comp = target.getComponent(m);
                Dimension dim = (minimum ? comp.getMinimumSize() : comp.getPreferredSize());
                int w1 = dim.width;
                if(w1 > 0) w += w1;
                if(dim.height > 0 && maxH < dim.height) maxH = dim.height;
                if(m > 0) w += this.gap;
            }
            return new Dimension(w + horizontal, maxH + vertical);
        }
    }

    public final Dimension minimumLayoutSize(Container target) {
        return computeLayoutSize(target, true);
    }

    public final Dimension preferredLayoutSize(Container target) {
        return computeLayoutSize(target, false);
    }

    public final Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public final void addLayoutComponent(String name, Component comp) {
    }

    public final void removeLayoutComponent(Component comp) {
    }

    public final void addLayoutComponent(Component comp, Object constraints) {
    }

    public final void invalidateLayout(Container target) {
    }

    public final float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    public final float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

}
