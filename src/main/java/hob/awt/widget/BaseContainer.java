package hob.awt.widget;

import app.awt.BorderPainter;
import app.awt.Skinnable;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.util.Hashtable;

/**
 * An extended Container.
 * 
 */
public abstract class BaseContainer extends Container implements Skinnable {

  private BorderPainter border;

  private boolean fixedSizeSet;

  private Dimension fixedSize;

  private Insets fixedInsets;

  /**
   * Whether {@link #paint(Graphics) paint} should fill the background with the
   * current component background.
   * 
   */
  public boolean opaque;

  private Hashtable clientProperties;

  public final Object getClientProperty(String key) {
    Hashtable clientProperties;

    clientProperties = this.clientProperties;

    if (clientProperties == null) {

      return null;
    }

    return clientProperties.get(key);
  }

  public final Object putClientProperty(String key, Object value) {
    Hashtable clientProperties;

    clientProperties = this.clientProperties;

    if (value == null) {

      return (clientProperties == null) ? null : clientProperties.remove(key);
    }

    if (clientProperties == null) {

      this.clientProperties = clientProperties = new Hashtable();
    }

    return clientProperties.put(key, value);
  }

  public final boolean isFocusTraversable() {

    return super.isFocusTraversable();
  }

  /**
   * Sets the border graphics object.
   * 
   * @param border
   *        the border object
   * @see #paint
   */
  public void setBorder(BorderPainter border) {
    this.border = border;
  }

  /**
   * Returns the border painter, if any.
   * 
   * @return the border painter
   */
  public BorderPainter getBorder() {

    return this.border;
  }

  /**
   * Sets a fixed value to be returned by {@link #preferredSize}.
   * 
   * @param preferredSize
   *        new value for <code>fixedSize</code>, or null to compute it again
   * @see #computePreferredSize
   */
  public final void setFixedSize(Dimension preferredSize) {
    this.fixedSize = preferredSize;
    this.fixedSizeSet = preferredSize != null;
  }

  /**
   * Computes the preferred size of this container. This method is called
   * internally by {@link #preferredSize}.
   * 
   * @return the preferred size
   */
  public Dimension computePreferredSize() {

    return super.preferredSize();
  }

  public void invalidate() {

    if (!this.fixedSizeSet) {
      // a size fixed by 'setFixedSize' is kept
      this.fixedSize = null;
    }

    super.invalidate();
  }

  public void revalidate() {
    invalidate();
    repaint();
  }

  /**
   * Returns the preferred geometry of this container. The preferred size may be
   * overridden by client code by calling {@link #setFixedSize(Dimension)};
   * otherwise a computed size is reused only while the container is valid.
   * 
   * @return the preferred size
   * @see #setFixedSize(Dimension)
   */
  public Dimension preferredSize() {
    Dimension fixedSize;

    fixedSize = this.fixedSize;
    if (fixedSize != null && (this.fixedSizeSet || this.isValid())) {

      return fixedSize;
    }

    fixedSize = this.computePreferredSize();
    this.fixedSize = fixedSize;

    return fixedSize;
  }

  /**
   * Sets the value returned by {@link #insets} when no border is set.
   * 
   * @param insets
   *        new value for <code>fixedInsets</code>
   */
  public final void setFixedInsets(Insets insets) {
    this.fixedInsets = insets;
  }

  /**
   * 
   * @return the insets of this container
   */
  public Insets insets() {
    BorderPainter border;

    if ((border = this.border) != null) {

      return border.getBorderInsets(this);
    }

    if (this.fixedInsets != null) {

      return this.fixedInsets;
    }

    return super.insets();
  }

  public void reshape(int arg0, int arg1, int arg2, int arg3) {
    boolean sizeChange;

    sizeChange = this.getWidth() != arg2 || this.getHeight() != arg3;

    super.reshape(arg0, arg1, arg2, arg3);
  }

  /**
   * Marks this container opaque, i.e., wishing immediate background filling.
   * 
   */
  public final void makeOpaque() {

    this.opaque = true;
  }

  /**
   * Adds the insets of this container, if any, to the specified dimension.
   * 
   * @param size
   *        the dimension to modify
   */
  public final void addInsets(Dimension size) {
    Insets insets;

    if ((insets = this.insets()) != null) {
      size.width += insets.left + insets.right;
      size.height += insets.top + insets.bottom;
    }
  }

  /**
   * Paints this component. If the container is {@link #opaque}, the
   * background is filled first. Then the painting of the border graphics is
   * delegated to the border object, if any, and finally the ancestor's
   * <code>paint</code> method is called.
   * 
   * @param g
   *        graphics context
   * @see #setBorder
   * @see Container#paint
   */
  public void paint(Graphics g) {
    BorderPainter border;

    if (this.opaque) {
      Dimension size;

      size = this.getSize();

      g.setColor(this.getBackground());
      g.fillRect(0, 0, size.width, size.height);
    }

    if ((border = this.getBorder()) != null) {
      Dimension size;

      size = this.getSize();
      border.paintBorder(this, g, size.width, size.height);
    }

    super.paint(g);
  }

  /**
   * Finds the topleft point for the given anchor inside this container. If the
   * insets are null, inset dimensions are assumed zero.
   * 
   * @param anchor
   *        the anchor flags: horizontally 1 for left, 2 for right, otherwise
   *        centered; vertically 8 for top, 16 for bottom, otherwise centered
   * @param width
   *        the width of the item to anchor
   * @param height
   *        the height of the item to anchor
   * @return the topleft point with coordinates relative to this container
   */
  protected final Point alignInside(int anchor, int width, int height) {
    Dimension size;
    Insets insets;
    int x, y;
    int left, right, top, bottom;

    left = 0;
    top = 0;
    right = 0;
    bottom = 0;

    if ((insets = this.getInsets()) != null) {
      left = insets.left;
      top = insets.top;
      right = insets.right;
      bottom = insets.bottom;
    }

    switch (anchor & 7) {

      case 2: {
        size = this.getSize();
        x = size.width - right - width;

        break;
      }

      case 1: {
        size = null;
        x = left;

        break;
      }

      default: {
        size = this.getSize();
        x = left + (size.width - left - right - width) / 2;
      }
    }

    switch (anchor & 0x38) {

      case 8: {
        y = top;

        break;
      }

      case 16: {

        if (size == null) {
          size = this.getSize();
        }

        y = size.height - bottom - height;

        break;
      }

      default: {

        if (size == null) {
          size = this.getSize();
        }

        y = top + (size.height - top - bottom - height) / 2;
      }
    }

    return new Point(x, y);
  }

  /**
   * Returns a valid font metrics object for the current component font.
   * 
   * @return the font metrics object, or null if no font has been set
   */
  protected final FontMetrics currentFontMetrics() {
    Font font;

    if ((font = this.getFont()) == null) {

      return null;
    }

    return this.getFontMetrics(font);
  }
}
