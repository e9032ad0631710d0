package hob.awt.panel;

import app.awt.BorderPainter;
import app.awt.DisplayHelper;
import app.awt.Skinnable;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.util.Hashtable;

/**
 * An extended Panel.
 * 
 */
public abstract class BasePanel extends Panel implements Skinnable {

  /**
   * The border painter, if any.
   * 
   */
  public BorderPainter border;

  private Dimension fixedSize;

  private boolean fixedSizeSet;

  private Insets fixedInsets;

  private int focusMode;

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

  public final void disableFocus() {
    final int DISABLED = -1;

    this.focusMode = DISABLED;

    DisplayHelper.getInstance().setComponentEnabled(this, false);
  }

  public final boolean isFocusTraversable() {
    final int DEFAULT = 0;
    final int ENABLED = 1;

    return (this.focusMode == DEFAULT) ?
      super.isFocusTraversable() :
      ((this.focusMode == ENABLED) ? true : false);
  }

  /**
   * Sets the border graphics object.
   * 
   * @param border
   *        the border object
   * @see #paint
   */
  public final void setBorder(BorderPainter border) {
    this.border = border;
  }

  public void reshape(int x, int y, int width, int height) {

    super.reshape(x, y, width, height);

    validate();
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
   * Computes the preferred size of this panel. This method is called internally
   * by {@link #preferredSize}.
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
   * Returns the preferred geometry of this panel in pixels. The preferred size
   * may be overridden by client code by calling
   * {@link #setFixedSize(Dimension)}.
   * 
   * @return the preferred size
   * @see #setFixedSize(Dimension)
   */
  public Dimension preferredSize() {
    Dimension fixedSize;

    fixedSize = this.fixedSize;

    if (fixedSize != null) {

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

  /**
   * Paints this component. The painting of the border graphics is delegated to
   * the {@link #border} object, if any; then the ancestor's
   * <code>paint</code> method is called.
   * 
   * @param g
   *        graphics context
   * @see #setBorder
   * @see Panel#paint
   */
  public void paint(Graphics g) {
    BorderPainter border;

    if ((border = this.border) != null) {
      Dimension size;

      size = this.getSize();
      border.paintBorder(this, g, size.width, size.height);
    }

    super.paint(g);
  }

}
