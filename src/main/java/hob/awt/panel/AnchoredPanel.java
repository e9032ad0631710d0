package hob.awt.panel;

import app.awt.Anchored;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Point;

/**
 * A panel that may be used for {@link Anchored} component construction.
 * 
 */
public class AnchoredPanel extends BasePanel implements Anchored {

  /**
   * Initializes the component.
   * 
   */
  public AnchoredPanel() {
    super();

    this.setLayout(new BorderLayout());
  }

  /**
   * Initializes the panel with a specified {@link LayoutManager}.
   * 
   * @param layout
   *        the layout manager
   */
  public AnchoredPanel(LayoutManager layout) {
    super();

    this.setLayout(layout);
  }

  /* (non-Javadoc)
   * @see app.awt.Anchored#findAnchorPoint()
   */
  public final Point findAnchorPoint() {
    Component component;

    if (this.getComponentCount() != 1) {

      return null;
    }

    if ((component = this.getComponent(0)) instanceof Anchored) {

      return ((Anchored) component).findAnchorPoint();
    }

    return null;
  }
}
