/*
 * Panel whose insets can be fixed at construction and which passes on the anchor point of its sole
 * child when that child is Anchored.
 */
package hob.awt.swing;

import java.awt.Component;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;

import javax.swing.JPanel;

import app.awt.Anchored;

final class InsetPanel extends JPanel implements Anchored {

    private final Insets insets;
    
    public InsetPanel() {
        insets = null;
    }
    
    public InsetPanel(LayoutManager lm) {
        this(lm, null);
    }
    
    public InsetPanel(LayoutManager lm, Insets ins) {
        super(lm);
        insets = ins;
    }

    public final Insets getInsets() {
        // A copy is returned so callers cannot change the stored insets.
        if(insets != null)
            return (Insets)insets.clone();
        return super.getInsets();
    }

    public final Point findAnchorPoint() {
        // With zero or several children there is no single anchor, so null is returned.
        if(getComponentCount() != 1)
            return null;
        Component c = getComponent(0);
        return c instanceof Anchored ? ((Anchored)c).findAnchorPoint() : null;
    }   
}
