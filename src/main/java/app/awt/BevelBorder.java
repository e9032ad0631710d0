package app.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

/** Paints a two pixel bevel border on selected sides of a component. */

public final class BevelBorder extends BorderPainter {

  /**
   * Create a bevelborder around an area, drawn on all sides.
   *
   * @param bevelType An integer identifying the type of bevel (0 to 2).
   * @param highlight The highlight colour
   * @param shadow    The shadow colour
   */
  public BevelBorder(int bevelType, Color highlight, Color shadow) {
    this(bevelType, highlight, shadow, 240);
  }

  /**
   * Create a bevelborder around an area.
   *
   * @param bevelType An integer identifying the type of bevel (0 to 2).
   * @param highlight The highlight colour
   * @param shadow    The shadow colour
   * @param sides     Bit mask of the sides to draw (0x10 top, 0x20 left, 0x40 bottom, 0x80 right)
   */
  public BevelBorder(int bevelType, Color highlight, Color shadow, int sides) {
    super(new Insets(2, 2, 2, 2));
    if (bevelType >= 0 && bevelType < 3) {
      this.highlight = highlight;
      this.shadow = shadow;
      this.style = (sides & 0xFFF0) | bevelType;
    } else {
      throw new IllegalArgumentException("unknown type " + bevelType);
    }
  }

  /**
   * Draws the border on the given component. Missing colours are derived from the component's
   * background.
   */
  public final void paintBorder(Component c, Graphics g, int w, int h) {
    int bevelStyle;
    int kind;
    Color oldColor, highlightColor, highlightBrighter, shadowColor, shadowDarker;
    boolean drawTop, drawLeft, drawBottom, drawRight;

    oldColor = g.getColor();
    g.translate(0, 0);

    highlightColor = (highlight != null) ? highlight : c.getBackground().brighter();

    highlightBrighter = highlightColor.brighter();

    shadowColor = (shadow != null) ? shadow : c.getBackground().darker();

    shadowDarker = shadowColor.darker();

    bevelStyle = style;

    drawTop = (bevelStyle & 0x10) != 0;
    drawLeft = (bevelStyle & 0x20) != 0;
    drawBottom = (bevelStyle & 0x40) != 0;
    drawRight = (bevelStyle & 0x80) != 0;

    // One pixel inset for each drawn side, two for the inner lines.
    int left = drawLeft ? 1 : 0;
    int top = drawTop ? 1 : 0;
    int right = drawRight ? 1 : 0;
    int bottom = drawBottom ? 1 : 0;
    int left2 = left << 1;
    int right2 = right << 1;
    int bottom2 = bottom << 1;

    kind = bevelStyle & 0xF;
    if (kind != 0 && kind != 2) {
      // Type 1 is drawn on all sides: shadow on top and left, highlight on bottom and right.
      g.setColor(shadowColor);
      g.drawLine(0, 0, 0, h - 1);
      g.drawLine(1, 0, w - 1, 0);

      g.setColor(shadowDarker);
      g.drawLine(1, 1, 1, h - 2);
      g.drawLine(2, 1, w - 2, 1);

      g.setColor(highlightBrighter);
      g.drawLine(1, h - 1, w - 1, h - 1);
      g.drawLine(w - 1, 1, w - 1, h - 2);

      g.setColor(highlightColor);
      g.drawLine(2, h - 2, w - 2, h - 2);
      g.drawLine(w - 2, 2, w - 2, h - 3);
    } else {
      // Draw highlight; type 2 has no inner highlight lines.
      g.setColor(highlightBrighter);
      if (drawLeft) g.drawLine(0, 0, 0, h - bottom - 1);

      if (drawTop) g.drawLine(left, 0, w - right - 1, 0);

      g.setColor(highlightColor);
      if (drawLeft && kind != 2) {
        g.drawLine(1, top, 1, h - bottom2 - 1);
      }
      if (drawTop && kind != 2) {
        g.drawLine(left2, 1, w - right2 - 1, 1);
      }

      // Draw shadow.
      g.setColor(shadowDarker);
      if (drawBottom) g.drawLine(0, h - 1, w - 1, h - 1);

      if (drawRight) g.drawLine(w - 1, 0, w - 1, h - bottom - 1);

      g.setColor(shadowColor);
      if (drawBottom) {
        g.drawLine(left, h - bottom - 1, w - right - 1, h - bottom - 1);
      }
      if (drawRight) {
        g.drawLine(w - right - 1, top, w - right - 1, h - bottom2 - 1);
      }
    }

    g.translate(0, 0);
    g.setColor(oldColor);
  }

  private Color highlight;
  private Color shadow;
  private int style;
}
