package hob.awt.widget;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

/**
 * A concrete {@link BaseContainer} with a layout manager.
 * 
 */
public class LayoutPanel extends BaseContainer {

  /**
   * Initializes the container with a {@link BorderLayout}.
   * 
   */
  public LayoutPanel() {
    this.setLayout(new BorderLayout());
  }

  /**
   * Initializes this container with a specified layout manager.
   * 
   * @param layout
   *        the layout manager
   */
  public LayoutPanel(LayoutManager layout) {
    this.setLayout(layout);
  }
}
