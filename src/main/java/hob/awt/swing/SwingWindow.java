package hob.awt.swing;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Window;

import javax.swing.JWindow;

final class SwingWindow extends JWindow{
    
    SwingWindow(Window owner) {
        super(owner);
    }

    protected final void addImpl(Component comp, Object constr, int index) {
        //children go to the content pane while root pane checking is enabled
        if(isRootPaneCheckingEnabled())
            getContentPane().add(comp, constr, index);
        else
            super.addImpl(comp, constr, index);
    }

    public final void setLayout(LayoutManager mgr) {
        //the layout goes to the content pane while root pane checking is enabled
        if(isRootPaneCheckingEnabled())
            getContentPane().setLayout(mgr);
        else
            super.setLayout(mgr);
    }
}
