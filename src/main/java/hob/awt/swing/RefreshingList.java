/*
 * List backed by a RefreshingListModel whose mutators count each change. Painting compares the
 * count before and after; if it moved, the model reports the last row as changed so another
 * repaint follows.
 */
package hob.awt.swing;

import java.awt.Graphics;

import javax.swing.JList;

final class RefreshingList extends JList {

    private volatile int changeCount;

    public RefreshingList() {
        super(new RefreshingListModel());
    }
    
    public final synchronized void addItem(String item) {
        RefreshingListModel rlm = (RefreshingListModel)getModel();
        rlm.addElement(item);
        ++changeCount;
    }
    
    public final synchronized void setItemAt(String item, int index) {
        RefreshingListModel rlm = (RefreshingListModel)getModel();
        rlm.setElementAt(item, index);
        ++changeCount;
    }
    
    public final synchronized void clearItems() {
        RefreshingListModel rlm = (RefreshingListModel)getModel();
        rlm.clear();
        ++changeCount;
    }
    
    public final void paintComponent(Graphics g) {
        int cc;
        synchronized(this) {
         cc = changeCount;
        }
        super.paintComponent(g);
        synchronized(this) {
            cc -= changeCount;
        }
        // A nonzero difference means an item was added, set or cleared while painting, so what was
        // just painted may already be stale.
        if(cc != 0) {
            RefreshingListModel rlm = (RefreshingListModel)getModel();
            rlm.fireLastElementChanged();
        }
    }
}
