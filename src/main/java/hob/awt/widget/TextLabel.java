package hob.awt.widget;

import app.awt.AwtUtils;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;

/**
 * A panel that displays text, possibly aligned and clipped.
 * 
 */
public final class TextLabel extends BaseContainer {

  private String text;

  private int ascent;

  private int textWidth;

  private int textHeight;

  private int alignment;

  private int widthChars;

  /**
   * Creates a new <code>TextLabel</code> with the given string text and default
   * properties.
   * 
   * @param text
   *        the label's text
   */
  public TextLabel(String text) {
    this(text, 33);
  }

  /**
   * Creates a text label.
   * 
   * @param text
   *        the label's initial text (may be null)
   * @param alignment
   *        the label's alignment
   */
  public TextLabel(String text, int alignment) {
    super();

    this.setText(text);
    this.alignment = alignment;

    this.widthChars = -1;
  }

  /**
   * Makes the preferred width of this label at least 20 character widths plus
   * a margin of 20 pixels.
   * 
   */
  public final void setWideWidth() {
    if (this.widthChars == 20) {

      return;
    }

    this.widthChars = 20;

    this.invalidate();
  }

  /**
   * Sets the text for this label.
   * 
   * @param text
   *        the text to set
   */
  public final void setText(String text) {

    if (text == null) {
      text = "";
    }

    if (text.equals(this.text)) {

      return;
    }

    this.text = text;

    this.revalidate();
  }

  public final Dimension computePreferredSize() {
    FontMetrics fontMetrics;
    Dimension preferredSize;
    int textHeight;

    if ((fontMetrics = this.currentFontMetrics()) != null) {
      int viewportWidth, textWidth;

      textHeight = fontMetrics.getHeight();

      if (this.widthChars >= 0) {
        viewportWidth = fontMetrics.charWidth('0') * this.widthChars;
        viewportWidth += 20;
      } else {

        viewportWidth = 0;
      }

      textWidth = fontMetrics.stringWidth(this.text);

      preferredSize =
        new Dimension(Math.max(textWidth, viewportWidth), textHeight);

      this.ascent = fontMetrics.getAscent();
      this.textWidth = textWidth;
      this.textHeight = textHeight;

    } else {
      preferredSize = new Dimension();
    }

    this.addInsets(preferredSize);

    return preferredSize;
  }

  /* (non-Javadoc)
   * @see java.awt.Component#invalidate()
   */
  public final void invalidate() {

    super.invalidate();

    this.textWidth = -1;
  }

  public final void paint(Graphics g) {
    super.paint(g);

    String text;
    int avail, width, textWidth;

    text = this.text;

    textWidth = this.textWidth;

    if (textWidth < 0) {
      this.computePreferredSize();
      textWidth = this.textWidth;
    }

    width = this.getWidth();

    Dimension insets;

    insets = new Dimension();
    this.addInsets(insets);

    avail = width - insets.width;

    if (avail <= 0) {

      return;
    }

    if (textWidth > avail) {
      FontMetrics fontMetrics;

      if ((fontMetrics = this.currentFontMetrics()) == null) {

        return;
      }

      text =
        AwtUtils.fitStringToWidth(
          text,
          "...",
          fontMetrics,
          textWidth,
          avail,
          insets);

      textWidth = insets.width;
    }

    Point topLeft;

    topLeft = this.alignInside(
      this.alignment,
      textWidth,
      this.textHeight);

    if (this.isEnabled()) {
      g.setColor(this.getForeground());
    } else {
      g.setColor(this.getBackground().brighter());
    }

    g.drawString(text, topLeft.x, topLeft.y + this.ascent);
  }
}
