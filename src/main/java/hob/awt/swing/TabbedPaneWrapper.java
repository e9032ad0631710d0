/*
 * Adapts a JTabbedPane to selection handling. setNativeHandle selects a tab from an Integer,
 * getDepth reports the selected index, and tab changes reach ItemListeners as ItemEvents. This
 * object registers as the pane's ChangeListener only while at least one item listener is attached,
 * and `itemListener` holds the AWTEventMulticaster chain of listeners. Changes to the chain are
 * synchronized.
 */
package hob.awt.swing;

import app.awt.NativeHandleNode;
import app.awt.NativeWidget;
import container.ContainerWrapper;

import java.awt.AWTEventMulticaster;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/// A concrete class that provides an implementation of a component wrapper for Swing tabbed panes.
public final class TabbedPaneWrapper extends ContainerWrapper implements NativeHandleNode, ItemSelectable, ChangeListener {

    //----------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------

    /**
     * Creates a new tabbed panel component container.
     *
     * @param nwh the NativeWidget this Swing component is part of
     * @param jc the Swing component
     * @param listener the listener to user events on the Swing component
     **/
    public TabbedPaneWrapper(NativeWidget nwh, JTabbedPane jc, Object listener) {
        // The tabbed pane is stored by the superclass as `component`, which every method here
        // casts back to JTabbedPane.
        super(nwh, jc, listener);
    }

    /**
     * Return the index of the selected tab.
     *
     * @return the index of the selected tab, or -1 if none.
     */
    public final int getFlags() {
        // Get the tabbed pane component 
        JTabbedPane pane = (JTabbedPane) component;

        // Return the selected tab index
        return pane.getSelectedIndex();
    }

    //----------------------------------------------------------------------------
    // NativeHandleNode interface
    //----------------------------------------------------------------------------

    /**
     * Set the handle for the current selected value.
     *
     * @param handle an int denoting the tab currently selected
     */
    public final void setNativeHandle(Object handle) {
        // If this object is of the correct type
        if (handle instanceof Integer) {
            // Get the tabbed pane object
            JTabbedPane pane = (JTabbedPane) component;

            // Delegate the operation
            pane.setSelectedIndex(((Integer) handle).intValue());
        }
    }
    //----------------------------------------------------------------------------
    // ChangeListener and ItemSelectable implementation
    //----------------------------------------------------------------------------

    /**
     * Forward a tab selection change to the item listeners
     *
     * @param ce the change event
     */
    public final void stateChanged(ChangeEvent ce) {
        // Forward the tab change selection
        if (itemListener != null) {
            // Use the selection index
            int index = ((JTabbedPane) component).getSelectedIndex();

            // The item is the new selected index boxed as an Integer (-1 if no tab is selected),
            // and SELECTED is passed as the state change value.
            ItemEvent ie = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED,
                    new Integer(index), ItemEvent.SELECTED);
            // One event goes to the multicaster, which forwards it to every registered listener in
            // turn.
            itemListener.itemStateChanged(ie);
        }
    }

    /**
     * Listen for selected objects change.
     *
     * @param itemListener item listener interested into this selection change
     */
    private synchronized void addSelectionListener(ItemListener itemListener) {
        // A null listener is ignored, leaving both the chain and the pane registration unchanged.
        if (itemListener == null) {
            return;
        }

        // Add the change listener
        if (this.itemListener == null) {
            ((JTabbedPane) component).addChangeListener(this);
        }

        // Add the listener to the listener list
        this.itemListener = AWTEventMulticaster.add(this.itemListener, itemListener);
    }

    /**
     * Stop listening for selected objects change.
     *
     * @param itemListener item listener no longer interested into this selection change
     */
    private synchronized void removeSelectionListener(ItemListener itemListener) {
        // A null listener is ignored. When removal empties the chain, the change listener is
        // dropped, so a later add registers it again.
        if (itemListener == null) {
            return;
        }

        // Remove the listener from the listener list
        this.itemListener = AWTEventMulticaster.remove(this.itemListener, itemListener);

        // Remove the change listener
        if (this.itemListener == null) {
            ((JTabbedPane) component).removeChangeListener(this);
        }
    }

    /**
     * Add an item listener to this item
     *
     * @param itemListener listener to the item selection
     */
    public final void addItemListener(ItemListener itemListener) {
        // Delegate to count selection change
        addSelectionListener(itemListener);
    }

    /**
     * Remove an item listener to this item
     *
     * @param itemListener listener to the item selection
     */
    public final void removeItemListener(ItemListener itemListener) {
        // Delegate to count selection change
        removeSelectionListener(itemListener);
    }

    /**
     * Get the selected objects.
     *
     * @return an array containing the selected component
     */
    public final Object[] getSelectedObjects() {
        // The array always has exactly one element, which is null when the pane has no selected
        // tab.
        return new Object[]{((JTabbedPane) component).getSelectedComponent()};
    }

//----------------------------------------------------------------------------
// Data 
//----------------------------------------------------------------------------
    /**
     * Listener of tabs change
     */
    private ItemListener itemListener;
};
