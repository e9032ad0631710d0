/*
 * Internal frame that is always resizable and closable and routes children and layout into its
 * content pane. It turns an action event, such as the escape binding installed by SwingFactory,
 * into an internal closing notification, and it can hide and empty itself when disposed.
 */
package hob.awt.swing;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;

final class InternalFrameWindow extends JInternalFrame implements ActionListener {

    private boolean hideOnDispose;
    
    InternalFrameWindow(String text, boolean maximizable, boolean iconifiable, boolean disposingHidden) {
        // The two true arguments make every instance resizable and closable; only maximize and
        // iconify vary.
        super(text, true, true, maximizable, iconifiable);
        hideOnDispose = disposingHidden;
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
    
    public final void dispose() {
        // With hideOnDispose set, the frame is hidden and its content pane emptied before the
        // normal dispose runs.
        if(hideOnDispose) {
            setVisible(false);
            getContentPane().removeAll();
        }
        super.dispose();
    }

    public final void actionPerformed(ActionEvent ae) {
        // This only notifies internal frame listeners of a closing request; the frame itself is
        // not closed here.
        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);    
    }
}
