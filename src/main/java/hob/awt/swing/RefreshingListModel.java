/*
 * List model that can raise a contents-changed event for its last element, and raises nothing when
 * empty.
 */
package hob.awt.swing;

import javax.swing.DefaultListModel;

final class RefreshingListModel extends DefaultListModel {
    
    final void fireLastElementChanged() {
        int last;
        if((last = getSize()-1) >= 0)
            fireContentsChanged(this, last, last);
    }
};
