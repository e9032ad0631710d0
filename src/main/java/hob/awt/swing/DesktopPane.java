/*
 * Desktop pane that starts transparent and reports opacity from its own flag, which setOpaque
 * keeps in step.
 */
package hob.awt.swing;

import javax.swing.JDesktopPane;

final class DesktopPane extends JDesktopPane {
    
    private boolean opaque;
    
    DesktopPane() {
        setOpaque(false);
    }

    public final void setOpaque(boolean opaque) {
        this.opaque = opaque;
        super.setOpaque(opaque);
    }

    public final boolean isOpaque() {
        return opaque;
    }
}
