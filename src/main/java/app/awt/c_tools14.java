/*
 * Extends c_tools13 with thin wrappers over AWT and Swing calls for focus, frame state, screen
 * insets, window-state and mouse-wheel listeners, print services and flavor maps. Listeners follow
 * a token pattern. Each get...Data method wraps the sink in an EventForwarder, registers it and
 * returns it, and the matching set...Data method removes it when given that same object back.
 * Several wrappers always return true after making their call.
 */
package app.awt;

import app.fileio.EventSink;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JTabbedPane;

public class c_tools14 extends c_tools13 {

    public c_tools14() {
        super(0x50bc7e);
    }

    protected c_tools14(int toolFlags) {
        super(toolFlags | 0x50bc7e);
    }

    // === window/component

    public final void setComponentEnabled(Component comp, boolean on) {
        // Toggles only whether the component can take focus.
        comp.setFocusable(on);
    }

    public final void setComponentVisible(Component comp, boolean on) {
        // When off, focus traversal keys reach the component as ordinary key events instead of
        // moving focus.
        comp.setFocusTraversalKeysEnabled(on);
    }

    public final boolean requestComponentFocus(Component comp, boolean now) {
        // Without now, focus is requested only within the window and that call's result is
        // returned. With now, requestFocus is used and true is returned whatever happens.
        if(!now) return comp.requestFocusInWindow();
        comp.requestFocus();
        return true;
    }

    public final int getFocusIndex(Component comp) {
        return comp.isFocusOwner() ? 1:0;
    }

    public final boolean supportsDecorations() {
        // Clears the global focus owner as a side effect before answering true.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
        return true;
    }

    public final int getFrameState(Frame frame) {
        return frame.getExtendedState();
    }

    public final boolean applyFrameAction(Frame frame, int action) {
        // Checks toolkit support first, so an unsupported state is reported as false instead of
        // being set.
        if(!frame.getToolkit().isFrameStateSupported(action)) return false;
        frame.setExtendedState(action);
        return true;
    }

    public final boolean setFrameBounds(Frame frame, Rectangle bounds) {
        frame.setMaximizedBounds(bounds);
        return true;
    }

    public final boolean isFrameMaximized(Frame frame) {
        // Marks the frame undecorated; Frame allows this only while the frame is not displayable.
        frame.setUndecorated(true);
        return true;
    }

    /**
     * Returns null when the monitor index is past the current screens or that screen's bounds no
     * longer equal the caller's rectangle, so insets are only given for an unchanged screen
     * layout.
     */
    public final Insets getInsetsFor(int monitor, Rectangle[] monitorRecs) {
        GraphicsConfiguration[] cfg = getScreenConfigurations();
        GraphicsConfiguration result = monitor >= cfg.length ? null : cfg[monitor];
        if(result == null || !result.getBounds().equals(monitorRecs[monitor])) return null;
        return Toolkit.getDefaultToolkit().getScreenInsets(result);
    }

    public final Object getWindowData(Window window, final EventSink sink) {
        // The returned listener is the token setWindowData needs to unregister it.
        final WindowStateListener listener = new EventForwarder(sink);
        window.addWindowStateListener(listener);
        return listener;
    }

    public final void setWindowData(Window window, Object data) {
        if(data instanceof WindowStateListener) window.removeWindowStateListener((WindowStateListener) data);
    }

    public final boolean installWindowAdapter(Window window, WindowAdapter adapter) {
        window.addWindowFocusListener(adapter);
        return true;
    }

    public final boolean removeWindowAdapter(Window window, WindowAdapter adapter) {
        window.removeWindowFocusListener(adapter);
        return true;
    }

    public final Object getComponentData(Component component, final EventSink sink) {
        final MouseWheelListener listener = new EventForwarder(sink);
        component.addMouseWheelListener(listener);
        return listener;
    }

    public final void setComponentData(Component component, Object data) {
        if(data instanceof MouseWheelListener) component.removeMouseWheelListener((MouseWheelListener) data);
    }

    // === events

    public final int mapWindowEvent(WindowEvent e) {
        return e.getNewState();
    }

    /**
     * Callers must pass a MouseWheelEvent; any other MouseEvent throws ClassCastException.
     */
    public final int mapMouseEvent(MouseEvent e) {
        return ((MouseWheelEvent) e).getWheelRotation();
    }

    public final int mapKeyEvent(KeyEvent e) {
        return e.getKeyLocation();
    }

    /**
     * Final override of the c_tools13 handle lookup, so this class and its subclasses always
     * report 0.
     */
    public final long getComponentHandle(Component comp) {
        return 0L;
    }

    // === components

    public final JTabbedPane createTabbedPane(int policy) {
        return new JTabbedPane(JTabbedPane.TOP, policy);
    }

    // === printing

    public final Object[] getFlavorHandlers() {
        // A null flavor and null attributes match every print service.
        return PrintServiceLookup.lookupPrintServices(null, null);
    }

    public final String toDisplayString(Object o) {
        if(!(o instanceof PrintService)) return null;
        return ((PrintService) o).getName();
    }

    /**
     * Only attaches the service to the job. Objects that are not a PrintService give false, and
     * setPrintService may throw PrinterException.
     */
    public final boolean printPage(PrinterJob job, Object service) throws PrinterException {
        if(!(service instanceof PrintService)) return false;
        job.setPrintService((PrintService) service);
        return true;
    }

    public final Object getPrinterAttributes() {
        return PrintServiceLookup.lookupDefaultPrintService();
    }

    public final Object getPrintSettings(PrinterJob job) {
        return job.getPrintService();
    }

    // === clipboard

    public final List getNativesForFlavor(SystemFlavorMap map, DataFlavor flavor) {
        return map.getNativesForFlavor(flavor);
    }

    public final boolean addFlavorNative(SystemFlavorMap map, DataFlavor flavor, String[] natives) {
        map.setNativesForFlavor(flavor, natives);
        return true;
    }

}
