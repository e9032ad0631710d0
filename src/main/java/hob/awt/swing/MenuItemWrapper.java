/*
 * Adapts a Swing JMenuItem to the ActionItem interface, so callers configure listeners,
 * accelerator, enabled state and action command through ActionItem and the item itself is reached
 * through getHandle.
 */
package hob.awt.swing;

import app.awt.ActionItem;

import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/// A menu entry that delegates to a Swing menu item
class MenuItemWrapper implements ActionItem {

    /// The menu item to which other calls are delegated
    JMenuItem item;

    /// Wrap the given menu item
    MenuItemWrapper(JMenuItem item) {
        // The item is stored as given, with no null check, so every later call fails with a
        // NullPointerException if null was passed.
        this.item = item;
    }

    //----------------------------------------------------------------------------
    // MenuItemWrapper interface
    //----------------------------------------------------------------------------

    /**
     * Return the menu item
     *
     * @return menu item to which all actions are delegated
     */
    public final Object getHandle() {
        // Returns the wrapped JMenuItem as a plain Object, so callers must cast it back to use
        // Swing-specific features.
        return item;
    }

    //----------------------------------------------------------------------------
    // ActionItem interface
    //----------------------------------------------------------------------------

    /**
     * Add an action listener for this menu item
     *
     * @param al action listener
     */
    public final void addActionListener(ActionListener al) {
        // Listeners accumulate on the Swing item; the same listener added twice is notified twice
        // per action.
        item.addActionListener(al);
    }

    /**
     * Set the accelerator of the current menu item, combined with the Ctrl modifier
     *
     * @param accelCode virtual keyboard key code
     */
    public final void setAccelerator(int accelCode) {
        // The second argument is the modifier mask of KeyStroke.getKeyStroke, so the accelerator
        // fires only with that modifier held and never on the bare key code.
        item.setAccelerator(KeyStroke.getKeyStroke(accelCode, 2));
    }

    /**
     * Enable/disable menu item
     *
     * @param enable updated enabled state
     */
    public final void setEnabled(boolean enable) {
        item.setEnabled(enable);
    }

    /**
     * Set an action command corresponding to this menu item
     *
     * @param command action command mnemonic
     */
    public final void setActionCommand(String command) {
        item.setActionCommand(command);
    }

}
