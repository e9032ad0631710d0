/*
 * AWT panel that shows the remote desktop. Painting goes through the current CanvasRenderer while
 * locked on it, unless a back-buffer snapshot exists, in which case the snapshot is drawn instead.
 * onResize switches between two modes: mode 0 takes a snapshot, shows the filtered container over
 * the canvas and posts an event; mode 1 hides the container, drops the snapshot and posts again.
 * From the switch until accept(Object, Object), the busy flag suppresses repaints and filtering.
 * The panel also tracks keyboard focus and asks for it on a mouse press.
 */
package hob.rdp.ui.bitmap;

import app.awt.ComponentPredicate;
import app.awt.ContainerHandle;
import app.awt.DisplayHelper;
import app.awt.FilteredContainer;
import app.awt.ResizeListener;
import app.awt.TextChangeEvent;
import app.awt.Widget;
import app.fileio.EventSink;
import net.jaldetra.ScreenSurface;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public final class RemoteCanvas extends Panel
        implements ComponentPredicate, ResizeListener, EventSink, ScreenSurface {

    /**
     * Used only as the source object of the TextChangeEvents posted from onResize.
     */
    private final Object lock;
    private int width;
    private int height;
    private CanvasRenderer renderer;
    private ContainerHandle listener;
    /**
     * Set by setBlackWhenDisabled; when true, onResize takes no snapshot, so no back buffer is
     * drawn.
     */
    private boolean scaled;
    /**
     * Snapshot taken in onResize mode 0; while it is non-null, paint and accept(Widget, Object)
     * draw it instead of the live renderer.
     */
    private Image backBuffer;
    /**
     * Set by SessionRenderer's constructor; isReady reports whether it is non-zero.
     */
    int state;
    /**
     * True from onResize until accept(Object, Object); while it is set, repaint requests are
     * dropped and accept(Widget, Object) returns false.
     */
    private boolean busy;
    private boolean focused;

    public RemoteCanvas() {
        super(null);
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
        DisplayHelper.getInstance().setComponentEnabled(this, true);
        DisplayHelper.getInstance().setComponentVisible(this, false);
        setBackground(Color.black);
        setForeground(Color.black);
        lock = new Object();
    }

    synchronized final void setRenderer(CanvasRenderer renderer) {
        this.renderer = renderer;
    }

    public final void setBlackWhenDisabled(boolean scaled) {
        this.scaled = scaled;
    }

    public final void setDesktopSize(int w, int h) {
        this.width = w;
        this.height = h;
        invalidate();
    }

    /**
     * Overridden Panel method; returns the desired panel size
     */
    public final Dimension getPreferredSize() {
        return new Dimension(width, height);
    }

    protected final void processFocusEvent(FocusEvent fe) {
        switch (fe.getID()) {
            case FocusEvent.FOCUS_GAINED:
                focused = true;
                break;
            case FocusEvent.FOCUS_LOST:
                focused = false;
                break;
            default:
                break;
        }
        super.processFocusEvent(fe);
    }

    protected final void processMouseEvent(MouseEvent me) {
        super.processMouseEvent(me);
        if (me.getID() == MouseEvent.MOUSE_PRESSED && !focused) {
            DisplayHelper.getInstance().requestComponentFocus(this, true);
        }
    }

    protected final void processKeyEvent(KeyEvent e) {
        super.processKeyEvent(e);
    }

    public final boolean isFocusTraversable() {
        return true;
    }

    /**
     * Paints straight from the renderer once it has an image; otherwise
     * falls back to <code>Panel.update()</code>.
     *
     * @param g the AWT graphics context
     */
    public final void update(Graphics g) {
        CanvasRenderer r = this.renderer;
        if (r != null) {
            // Locks on the renderer, the same lock paint takes; the lock is reentrant, so paint
            // can take it again.
            synchronized (r) {
                if (r.hasConsumer()) {
                    paint(g);
                    return;
                }
            }
        }
        super.update(g);
    }

    public final void paint(Graphics g) {
        Rectangle clip = g.getClipBounds();
        if (clip == null) {
            clip = new Rectangle(this.getSize());
        }

        int x = clip.x;
        int y = clip.y;
        int w = clip.width;
        int h = clip.height;

        // Negative clip origins are trimmed: a clip of (-10, 0, 50, 20) becomes x=0, w=40.
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }

        Image img = backBuffer;
        if (img != null) {
            // The snapshot is drawn whole at the origin, ignoring the trimmed clip.
            g.drawImage(img, 0, 0, null);
        } else {
            CanvasRenderer r = this.renderer;
            if (r != null) {
                synchronized (r) {
                    if (r.hasConsumer()) {
                        // Clamps to the renderer's surface: with width 800, x=780 and w=40, w
                        // becomes 20. An empty result, as when the clip lies past the surface,
                        // paints nothing but still returns.
                        if (x + w > r.width) {
                            w = r.width - x;
                        }
                        if (y + h > r.height) {
                            h = r.height - y;
                        }

                        if (w > 0 && h > 0) {
                            r.paintArea(g, x, y, w, h);
                        }
                        return;
                    }
                }
            }
            super.paint(g);
        }
    }

    public final void setPanelHandle(ContainerHandle listener) {
        this.listener = listener;
        if (listener instanceof FilteredContainer) {
            FilteredContainer fc = (FilteredContainer) listener;
            fc.setFilter(this);
            fc.setVisible(false);
        }
        listener.setLayout(this);
    }

    public final ContainerHandle getContainerHandle() {
        return listener;
    }

    /**
     * Filter installed on the FilteredContainer in setPanelHandle; p must be a Graphics, and c's
     * native object must be a Component when the clip is null.
     */
    public final boolean accept(Widget c, Object p) {
        if (busy) {
            return false;
        }

        Graphics g = (Graphics) p;
        Rectangle clip = g.getClipBounds();
        if (clip == null) {
            clip = new Rectangle(((Component) c.getNative()).getSize());
        }

        Image img = backBuffer;
        if (img != null) {
            g.drawImage(img, 0, 0, null);
        }

        return true;
    }

    public final void repaint(long tm, int x, int y, int width, int height) {
        if (busy) {
            return;
        }
        super.repaint(tm, x, y, width, height);
    }

    public final void onResize(int mode, int init) {
        Widget container = this.listener;
        // Only mode 0 with init 1 and mode 1 with init 0 go on; every other pairing returns with
        // no change.
        switch (mode) {
            case 0:
                if (init != 1) {
                    return;
                }
                break;
            case 1:
                if (init != 0) {
                    return;
                }
                break;
            default:
                return;
        }

        switch (mode) {
            case 0:
                busy = true;
                CanvasRenderer renderer = this.renderer;
                if (renderer != null && !scaled) {
                    // The snapshot is taken before the container becomes visible.
                    backBuffer = renderer.createSnapshot();
                }
                if (container instanceof FilteredContainer) {
                    container.setSize(getSize());
                    container.setVisible(true);
                    container.requestFocus();
                }
                DisplayHelper.getInstance().setComponentVisible(this, true);
                DisplayHelper.getInstance().postEvent(new TextChangeEvent(lock, this, new Integer(mode)));
                break;
            case 1:
                busy = true;
                if (container instanceof FilteredContainer) {
                    container.setVisible(false);
                }
                Image bb = backBuffer;
                if (bb != null) {
                    bb.flush();
                    bb = null;
                }
                // backBuffer ends null here whether or not a snapshot existed.
                backBuffer = bb;
                DisplayHelper.getInstance().setComponentVisible(this, false);
                DisplayHelper.getInstance().postEvent(new TextChangeEvent(lock, this, new Integer(mode)));
                DisplayHelper.getInstance().requestComponentFocus(this, false);
                break;
        }
    }

    public final void accept(Object source, Object extra) {
        // extra must be an Integer mode, as onResize posts. Mode 0 with a filtered container
        // repaints that container; anything else repaints this canvas, which busy no longer
        // blocks.
        busy = false;
        int mode = ((Integer) extra).intValue();

        Widget container = this.listener;
        if (mode == 0 && (container instanceof FilteredContainer)) {
            Component comp = (Component) container.getNative();
            comp.repaint();
        } else {
            repaint();
        }
    }

    public final boolean ownsFocus() {
        // A focus index of 1 from DisplayHelper counts as owning focus even if no FOCUS_GAINED was
        // seen.
        if (DisplayHelper.getInstance().getFocusIndex(this) == 1) {
            return true;
        }
        return focused;
    }

    public final boolean isReady() {
        return state != 0;
    }
}
