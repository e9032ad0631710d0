/*
 * Base for painters that draw around a component's content area and declare the margins that
 * drawing takes up.
 */
package app.awt;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

/**
 * Simple helper for drawing extra information around
 * the content area of a component.
 */
public abstract class BorderPainter
  {
    private Insets margins;

    public BorderPainter(Insets margins)
      {
        this.margins = margins;
      }

    /**
     * Returns a copy of this painter's margins.
     */
    public Insets getBorderInsets(Component parent)
        { return (Insets) margins.clone(); }

    /**
     * Subclasses draw into gc for a component of size w by h.
     */
    public abstract void paintBorder(Component parent, Graphics gc, int w, int h);
  }
