package hob.awt.panel;

import java.awt.Dimension;
import java.awt.Label;

/**
 * A Label subclass whose preferred height is never negative. Used with
 * WrappedTextPanel.
 * 
 */
final class ClippedLabel extends Label {

  /**
   * Creates a label instance with the specified text and the specified
   * alignment.
   * 
   * @param text
   *        the text of the label
   * @param alignment
   *        the alignment of the label
   */
  ClippedLabel(String text, int alignment) {
    super(text, alignment);
  }

  /* (non-Javadoc)
   * @see java.awt.Component#getPreferredSize()
   */
  public final Dimension getPreferredSize() {
    Dimension preferredSize;

    preferredSize = super.getPreferredSize();
    preferredSize.height = preferredSize.height;

    if (preferredSize.height < 0) {
      preferredSize.height = 0;
    }

    return preferredSize;
  }
}
