/*
 * Positions one tracked component at its preferred size inside a container, at the point
 * AudioBuffer.getAlignedLocation derives from the alignment code, the insets, the container size
 * and that preferred size. The last addLayoutComponent call decides which component that is, and
 * the container's own child list is never read. The minimum, preferred and maximum sizes are the
 * matching size of that component plus the insets, or just the insets when no component is
 * tracked.
 */
package app.awt;

import app.audio.AudioBuffer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;

// places a single component at its preferred size

public final class SingleComponentLayout implements LayoutManager2 {
    private int alignment;
    /**
     * The component being laid out, or null; each add replaces it, and removing that same
     * component clears it.
     */
    private Component comp;

    public SingleComponentLayout() {
        this(36);
    }

    public SingleComponentLayout(int align) {
        this.alignment = align;
    }

    // ignore name
    public final void addLayoutComponent(String name, Component comp) {
        this.comp = comp;
    }

    /**
     * The component always gets its preferred width and height, whatever the container size; only
     * its location depends on the container.
     */
    public final void layoutContainer(Container target) {
        synchronized (target.getTreeLock()) {
            Dimension size = target.getSize();
            if(comp != null) {
                Dimension pref = comp.getPreferredSize();
                Point at = AudioBuffer.getAlignedLocation(alignment, target.getInsets(), size, pref);
                comp.setBounds(at.x, at.y, pref.width, pref.height);
            }
        }
    }

    public final Dimension minimumLayoutSize(Container target) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int horizontal = insets.left + insets.right;
            int vertical = insets.top + insets.bottom;
            if(comp != null) {
                Dimension dim = comp.getMinimumSize();
                horizontal += dim.width;
                vertical += dim.height;
            }
            return new Dimension(horizontal, vertical);
        }
    }

    public final Dimension preferredLayoutSize(Container target) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int horizontal = insets.left + insets.right;
            int vertical = insets.top + insets.bottom;
            if(comp != null) {
                Dimension dim = comp.getPreferredSize();
                horizontal += dim.width;
                vertical += dim.height;
            }
            return new Dimension(horizontal, vertical);
        }
    }

    public final Dimension maximumLayoutSize(Container target) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int horizontal = insets.left + insets.right;
            int vertical = insets.top + insets.bottom;
            if(comp != null) {
                Dimension dim = comp.getMaximumSize();
                horizontal += dim.width;
                vertical += dim.height;
            }
            return new Dimension(horizontal, vertical);
        }
    }

    /**
     * Compares by identity, so removing any other component leaves the tracked one in place.
     */
    public final void removeLayoutComponent(Component _comp) {
        if(comp == _comp) comp = null;
    }

    public final void addLayoutComponent(Component _comp, Object constraints) {
        this.comp = _comp;
    }

    /**
     * Nothing is cached between calls, so there is nothing to clear.
     */
    public final void invalidateLayout(Container target) {
    }

    public final float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    public final float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

}
