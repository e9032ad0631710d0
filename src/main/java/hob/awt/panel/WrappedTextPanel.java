package hob.awt.panel;

import app.awt.AwtUtils;
import app.awt.DisplayHelper;
import app.awt.TextChangeEvent;
import hob.awt.widget.LayoutPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.LayoutManager;

/**
 * A panel that shows one-line text elements wrapped in order to fit its
 * available width.
 * 
 * Newline ('\n') characters delimit explicit line breaks. Carriage-return
 * ('\r') characters are treated as spaces during line wrapping, but as line
 * breaks when the natural size of the text is measured.
 * 
 */
public class WrappedTextPanel extends LayoutPanel implements Runnable {

  private final LayoutPanel textPanel;

  private final Container linesPanel;

  private String text;

  private String flatText;

  private String lineText;

  private final int columns;

  private final int rows;

  private int lastWidth;

  private boolean layingOut;

  /**
   * Creates a new container for the lower half of the panel.
   * 
   * @param layout
   *        the layout manager
   * @return the container instance
   */
  protected Container createContainer(LayoutManager layout) {

    return new AnchoredPanel(layout);
  }

  /**
   * Creates a new wrapped text panel. If both <code>columns</code> and
   * <code>lines</code> are zero, the size is measured from the text.
   * 
   * @param text
   *        the text to be displayed
   * @param columns
   *        the number of desired columns
   * @param lines
   *        the number of desired lines
   */
  public WrappedTextPanel(String text, int columns, int lines) {
    super();

    this.setLayout(new BorderLayout());
    this.textPanel = new LayoutPanel(new GridLayout(0, 1));
    this.linesPanel = this.createContainer(new GridLayout(0, 1));
    this.linesPanel.setVisible(false);
    this.add(this.textPanel, BorderLayout.NORTH);
    this.add(this.linesPanel, BorderLayout.SOUTH);

    DisplayHelper.getInstance().setComponentEnabled(this, false);

    if (text == null) {
      text = "";
    }

    this.text = text;
    this.flatText = text.replace('\r', ' ');
    this.lineText = text.replace('\n', '\r');
    this.columns = columns;
    this.rows = lines;
  }

  /**
   * Sets the text to be displayed and lays out the panel again.
   * 
   * @param text
   *        the new text (may be null)
   */
  public final void setText2(String text) {

    if (this.text.equals(text)) {

      return;
    }

    if (text == null) {
      text = "";
    }

    this.text = text;
    this.flatText = text.replace('\r', ' ');
    this.lineText = text.replace('\n', '\r');
    this.invalidate();
    this.validate();
  }

  public Insets getInsets() {
    Insets insets;

    insets = super.getInsets();

    return new Insets(insets.top, insets.left, insets.bottom, insets.right);
  }

  private Dimension measureLines(Container container) {
    int maxWidth, summedHeight;
    int componentCount;
    Component component;
    String lineText, lineString;
    int stringIndex, stringLength, newIndex;

    summedHeight = 0;
    maxWidth = 0;
    componentCount = container.getComponentCount();

    lineText = this.lineText;

    stringIndex = 0;
    stringLength = lineText.length();

    while (stringIndex < stringLength) {
      newIndex = lineText.indexOf('\r', stringIndex);

      if (newIndex == -1) {
        newIndex = stringLength;
      }

      lineString = lineText.substring(stringIndex, newIndex);

      stringIndex = newIndex + 1;

      // every line is measured with the same label
      if (componentCount > 0) {
        component = this.makeLabel(
          container.getComponent(0),
          lineString,
          0);
      } else {
        component = this.makeLabel(null, lineString, 0);
        container.add(component);
        componentCount++;
      }

      Dimension preferredSize = component.getPreferredSize();

      maxWidth = Math.max(maxWidth, preferredSize.width);
      summedHeight += preferredSize.height;

    }

    return new Dimension(maxWidth, summedHeight);
  }

  /**
   * Fills the container with one label per wrapped line and removes the
   * surplus labels.
   * 
   * @param container
   *        the container for the labels
   * @param containerWidth
   *        the available width
   * @return the number of lines
   */
  private int wrapLines(Container container, int containerWidth) {
    String flatText;
    int componentCount, componentIndex;
    Component component;
    String lineText, lineString;
    int stringIndex, stringLength, newIndex;
    int i;
    String bestText;
    int trialWidth, textIndex;
    int textLength;
    int estimatedIndex;

    componentCount = container.getComponentCount();
    componentIndex = 0;

    stringIndex = 0;

    flatText = this.flatText;

    stringLength = flatText.length();

    while (stringIndex < stringLength) {
      newIndex = flatText.indexOf('\n', stringIndex);

      if (newIndex == -1) {
        newIndex = stringLength;
      }

      lineString = flatText.substring(stringIndex, newIndex);
      stringIndex = newIndex + 1;

      do {

        if (componentIndex < componentCount) {
          component =
            this.makeLabel(container.getComponent(componentIndex), lineString, 0);
        } else {
          component = this.makeLabel(null, lineString, 0);
          container.add(component);
        }
        componentIndex++;

        trialWidth = component.getPreferredSize().width;

        if (trialWidth <= containerWidth) {

          break;
        }

        textLength = lineString.length();

        estimatedIndex = ((containerWidth != 0) ?
          (trialWidth * textLength / containerWidth) :
          0);

        // keep the longest prefix that fits, searching forward
        lineText = null;
        textIndex = estimatedIndex;

        do {
          i = lineString.indexOf(' ', textIndex);

          if (i == -1) {

            break;
          }

          bestText = lineString.substring(0, i);

          this.setLabelText(component, bestText);

          if (component.getPreferredSize().width > containerWidth) {

            break;
          }

          lineText = bestText;
          textIndex = i + 1;

        } while (true);

        if (lineText == null) {
          // accept the first shorter prefix that fits, searching backward
          bestText = null;
          textIndex = estimatedIndex;

          for (; textIndex > 0; textIndex = i) {
            i = lineString.lastIndexOf(' ', textIndex - 1);

            if (i <= 0) {

              break;
            }

            bestText = lineString.substring(0, i);

            this.setLabelText(component, bestText);

            if (component.getPreferredSize().width <= containerWidth) {
              lineText = bestText;

              break;
            }
          }

          if (lineText == null) {
            // nothing fits: cut at the next space, if any
            i = lineString.indexOf(' ', textIndex);
            lineText =
              lineString.substring(0, i != -1 ? i : lineString.length());
          }
        }

        this.setLabelText(component, lineText);

        textIndex = lineText.length() + 1;

        if (textIndex >= lineString.length()) {

          break;
        }

        lineString = lineString.substring(textIndex);

      } while (true);

    }

    while (--componentCount >= componentIndex) {

      container.remove(componentCount);
    }

    return componentIndex;
  }

  /* (non-Javadoc)
   * @see java.awt.Component#minimumSize()
   */
  public Dimension minimumSize() {

    return this.preferredSize();
  }

  /* (non-Javadoc)
   * @see java.awt.Component#invalidate()
   */
  public void invalidate() {

    if (this.layingOut) {

      return;
    }

    super.invalidate();
  }

  /* (non-Javadoc)
   * @see hob.awt.widget.BaseContainer#computePreferredSize()
   */
  public final Dimension computePreferredSize() {
    int parentSize;
    Dimension maxSize;
    Dimension pairSize;
    Container linesPanel;
    Insets insets;

    insets = this.getInsets();

    parentSize = this.getWidth();
    parentSize -= insets.left;
    parentSize -= insets.right;

    linesPanel = this.linesPanel;

    this.layingOut = true;

    if (this.columns == 0 && this.rows == 0) {
      maxSize = this.measureLines(linesPanel);
    } else {
      char[] chars;
      Component component;

      chars = new char[this.columns];

      for (int i = 0; i < chars.length; i++) {
        chars[i] = '0';
      }

      component = this.makeLabel(null, new String(chars), 0);
      component.setVisible(false);
      linesPanel.add(component);
      maxSize = component.getPreferredSize();
      maxSize.height *= this.rows;
    }

    if (parentSize < maxSize.width) {
      parentSize = maxSize.width;
    }

    this.wrapLines(linesPanel, parentSize);
    linesPanel.validate();
    pairSize = linesPanel.getPreferredSize();
    linesPanel.removeAll();
    this.layingOut = false;

    if (pairSize.width < maxSize.width) {
      pairSize.width = maxSize.width;
    }

    if (pairSize.height < maxSize.height) {
      pairSize.height = maxSize.height;
    }

    this.addInsets(pairSize);

    return pairSize;
  }

  public void reshape(int arg0, int arg1, int arg2, int arg3) {

    super.reshape(arg0, arg1, arg2, arg3);

    this.validate();
  }

  /**
   * Creates a new label (or reuses an existing one). For efficiency purposes,
   * the given label should be returned if non-null.
   * 
   * @param component
   *        the label to reuse (may be null)
   * @param text
   *        the text of the label
   * @param flags
   *        flags for the label
   * @return the label instance
   */
  protected Component makeLabel(Component component, String text, int flags) {
    Label label;

    if (component != null) {
      label = (Label) component;

      label.setText(text);
      label.setAlignment(Label.LEFT);

      return label;

    } else {

      return new ClippedLabel(text, Label.LEFT);
    }
  }

  /**
   * Fills in the given label with the given text.
   * 
   * @param component
   *        the label to configure
   * @param text
   *        the text for the label
   */
  protected void setLabelText(Component component, String text) {

    ((Label) component).setText(text);
  }

  /**
   * Wraps the text into lines that fit the available width and lays out the
   * panel. Posts a {@link TextChangeEvent} when the number of lines changed.
   * 
   */
  public void doLayout() {
    int parentSize;
    Insets insets;

    insets = this.getInsets();

    parentSize = this.getWidth();
    parentSize -= insets.left;
    parentSize -= insets.right;

    int width = this.lastWidth;

    int newWidth = this.wrapLines(this.textPanel, parentSize);
    this.lastWidth = newWidth;

    super.doLayout();

    if (width != newWidth) {

      DisplayHelper.getInstance().postEvent(new TextChangeEvent(
        this.text,
        this));
    }
  }

  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  public void run() {
    Container container;

    if (this.isValid() && (container = AwtUtils.findAncestorWindow(this)) != null) {
      this.invalidate();
      container.validate();
    }
  }
}
