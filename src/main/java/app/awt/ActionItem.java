/*
 * Abstracts a clickable item that exposes its handle, accelerator, enabled state, command and
 * action listeners.
 */
package app.awt;

import java.awt.event.ActionListener;

public interface ActionItem {
  Object getHandle();
  void setAccelerator(int accelerator);
  void setEnabled(boolean enabled);
  void setActionCommand(String cmd);
  void addActionListener(ActionListener listener);
}
