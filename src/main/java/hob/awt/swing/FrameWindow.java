package hob.awt.swing;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

final class FrameWindow extends JFrame implements ActionListener {

    FrameWindow(String text) {
        super(text);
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

    public final void actionPerformed(ActionEvent ae) {
        processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }
}
