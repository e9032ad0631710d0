package hob.awt.swing;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

final class ModalDialog extends JDialog implements ActionListener {

    ModalDialog(Dialog dial, String text) {
        super(dial, text, false);
    }

    ModalDialog(Frame frame, String text) {
        super(frame, text, false);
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
