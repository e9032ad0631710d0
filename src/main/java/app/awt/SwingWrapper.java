/*
 * Adapts one Swing component to the ActionItem interface. Calls that need a button or a menu item
 * are forwarded only when the component is one, and otherwise do nothing.
 */
package app.awt;

import java.awt.event.ActionListener;
import java.awt.event.InputEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/** Wraps a Swing component as an {@link ActionItem}. */

public final class SwingWrapper implements ActionItem {

  private JComponent component;

  public SwingWrapper(JComponent component) {
    super();
    this.component = component;
  }

  public Object getHandle() {
    return component;
  }

  public void addActionListener(ActionListener listener) {
    if (component instanceof AbstractButton) {
      ((AbstractButton) component).addActionListener(listener);
    }
  }

  /**
   * The key code is bound together with the Ctrl modifier, so an accelerator of KeyEvent.VK_S
   * becomes Ctrl+S.
   */
  public void setAccelerator(int accelerator) {
    if (component instanceof JMenuItem) {
      ((JMenuItem) component).setAccelerator(KeyStroke.getKeyStroke(accelerator, InputEvent.CTRL_MASK));
    }
  }

  /**
   * Every JComponent supports this call, so no type check is needed.
   */
  public void setEnabled(boolean value) {
    component.setEnabled(value);
  }

  public void setActionCommand(String command) {
    if (component instanceof AbstractButton) {
      ((AbstractButton) component).setActionCommand(command);
    }
  }
}
