/*
 * Scroll pane that sets its scroll bars' unit increments on each layout from the anchor point of
 * an Anchored view, so one arrow click moves by that distance. It falls back to the increments the
 * bars had when the pane was created.
 */
package hob.awt.swing;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JScrollPane;

import app.awt.Anchored;

final class AutoScrollPane extends JScrollPane {

    /**
     * These are read once at construction, before doLayout changes anything, so they stay
     * available as fallbacks.
     */
    private final int defaultHorizontalIncrement = getHorizontalScrollBar().getUnitIncrement();
    private final int defaultVerticalIncrement = getVerticalScrollBar().getUnitIncrement();

    AutoScrollPane(Component view, int verticalScrollBarPolicy, int horizontalScrollBarPolicy) {
        super(view, verticalScrollBarPolicy, horizontalScrollBarPolicy);
    }
    
    public final void doLayout() {
        super.doLayout();
        if(getComponentCount() > 0) {
            Component view = getViewport().getView();
            if(view instanceof Anchored) {
                Point delta = ((Anchored)view).findAnchorPoint();
                int dx = defaultHorizontalIncrement;
                int dy = defaultVerticalIncrement;
                // Only positive components replace a default; for example, an anchor of (0, 14)
                // keeps the horizontal default and scrolls vertically by 14 pixels.
                if(delta != null) {
                    if(delta.x > 0)
                        dx = delta.x;
                    if(delta.y > 0)
                        dy = delta.y;
                }
                getHorizontalScrollBar().setUnitIncrement(dx);
                getVerticalScrollBar().setUnitIncrement(dy);
            }
        }
    }
    
    public final void reshape(int x, int y, int width, int height) {
        super.reshape(x, y, width, height);
    }
}
