package app.awt;

import hob.logging.Logger;
import app.fileio.JSLinJni;
import app.fileio.EventSink;
import app.fileio.c_winjni;
import app.fileio.StringUtil;
import app.fileio.SystemInfo;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;

/**
 * Helper for screen geometry, keyboard lock states and other platform
 * specific AWT functions. The shared instance is the most specific
 * implementation that could be loaded for the running Java version.
 */
public class DisplayHelper {

    private static String logTag = "c_tools";
    final static Logger logger = Logger.getLogger("hob.awt");

    private final static DisplayHelper instance;

    static {
        SystemInfo.initialize();
        DisplayHelper implInstance = null;

        // try the implementations for the newest supported Java version first
        if (SystemInfo.isJava17OrLater()) {
            implInstance = loadImpl("c_tools17");
        }

        if (implInstance == null && SystemInfo.isJava15OrLater()) {
            implInstance = loadImpl("c_tools15");
        }

        if (implInstance == null && SystemInfo.isJava14OrLater()) {
            implInstance = loadImpl("c_tools14");
        }

        if (implInstance == null && SystemInfo.isJava13OrLater()) {
            implInstance = loadImpl("c_tools13");
        }

        // fall back to the default implementation
        if (implInstance == null) {
            implInstance = new CursorToolkit();
        }

        instance = implInstance;
    }

    private static DisplayHelper loadImpl(String pakClassName) {

        DisplayHelper result = null;

        try {
            Class clazz = StringUtil.loadClass("app.awt", pakClassName);
            result = (DisplayHelper)clazz.newInstance();
        }
        catch (Throwable th) {
            StringUtil.logThrowable(th);

            if (logger.isErrorEnabled()) {
                logger.logErrorWithTrace(logTag, "load", "failed to instantiate app.awt."
                    + pakClassName, th);
            }
        }

        return result;
    }

    /**
     * Returns the shared instance.
     *
     * @return the one and only DisplayHelper instance
     */
    public static DisplayHelper getInstance() {
        return instance;
    }

    /* -----------------------------------------------------------------------
     * static convenience methods
     * --------------------------------------------------------------------- */

    public static Rectangle combineRects(Rectangle r1, Rectangle r2) {
        // check trivial cases first
        Rectangle ru = r1.union(r2);
        if (r1.width + r2.width < ru.width || r1.height + r2.height < ru.height) {
            if (r1.width * r1.height >= r2.width * r2.height) {
                return r1;
            }
            else {
                return r2;
            }
        }
        // try cases with partial intersections
        int i1x0 = ru.x;
        int i1x1 = ru.x + ru.width;
        int i1y0 = Math.max(r1.y, r2.y);
        int i1y1 = Math.min(r1.y + r1.height, r2.y + r2.height);
        int i1ay = (i1x1 - i1x0) * (i1y1 - i1y0);
        int i2x0 = Math.max(r1.x, r2.x);
        int i2x1 = Math.min(r1.x + r1.width, r2.x + r2.width);
        int i2y0 = ru.y;
        int i2y1 = ru.y + ru.height;
        int i2ay = (i2x1 - i2x0) * (i2y1 - i2y0);
        if (i1ay >= i2ay) {
            if (r1.width * r1.height >= i1ay) {
                return r1;
            }
            else if (r2.width * r2.height >= i1ay) {
                return r2;
            }
            return new Rectangle(i1x0, i1y0, i1x1 - i1x0, i1y1 - i1y0);
        }
        else {
            if (r1.width * r1.height >= i2ay) {
                return r1;
            }
            else if (r2.width * r2.height >= i2ay) {
                return r2;
            }
            return new Rectangle(i2x0, i2y0, i2x1 - i2x0, i2y1 - i2y0);
        }
    }

    public static Rectangle insetRect(Rectangle r, Insets i) {
        Rectangle trect = new Rectangle();
        trect.setBounds(r);

        if (i == null) {
            return trect;
        }

        int dx = i.left;
        int dy = i.top;
        trect.x += dx;
        trect.y += dy;
        trect.width -= dx + i.right;
        trect.height -= dy + i.bottom;
        return trect;
    }

    public static int getComponentX(Component c) {
        return c.getX();
    }
    public static int getComponentY(Component c) {
        return c.getY();
    }
    public static int getComponentWidth(Component c) {
        return c.getWidth();
    }
    public static int getComponentHeight(Component c) {
        return c.getHeight();
    }
    public static boolean hasPeer(Component c) {
        if (c.isDisplayable()) {
            return true;
        }
        else {
            return false;
        }
    }

    /* -----------------------------------------------------------------------
     * DisplayHelper
     * --------------------------------------------------------------------- */

    private int state;
    private boolean pinned;
    private FrameHandler frameHandler;
    private c_winjni cursorDevice;
    private JSLinJni jniDevice;

    private DisplayHelper() {}

    protected DisplayHelper(int flags) {
        state = flags;
        pinned = (flags & 32) != 0;
    }

    public final synchronized FrameHandler setFrameHandler(FrameHandler handler) {
        FrameHandler prev = frameHandler;
        frameHandler = handler;
        if (handler != null) {
            state |= (1<<5);
        }
        else if (!pinned) {
            state &= ~(1<<5);
        }
        return prev;
    }

    public final synchronized void setCursorDevice(c_winjni device) {
        cursorDevice = device;
        if (device != null) {
            state |= (1<<17) | (1<<18);
        }
    }

    public final synchronized void setJniDevice(JSLinJni device) {
        jniDevice = device;
        if (device != null && device.hasBaseFlag()) {
            state |= (1<<17);
        }
    }

    /**
     * Returns the full screen bounds for all monitors, the primary monitor
     * at array index 0. This implementation returns the whole screen size
     * as the only entry.
     * @return the full screen (Desktop) bounds for the monitors
     */
    public Rectangle[] getScreenBounds() {
        Rectangle[] bounds = new Rectangle[1];
        bounds[0] = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        return bounds;
    }

    /**
     * Returns the bounds for the specified monitor.
     * @return the full bounds for the specified monitor
     */
    public Rectangle getMonitorBounds(int index) {
        return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    }

    /**
     * Returns the insets, such as Taskbar sizes, for the specified screen.
     * @param screenIndex index of a monitor
     * @param monitorBounds full 'in'-session Monitor bounds
     * @return monitor insets or 'null' if not available
     */
    public Insets getInsetsFor(int screenIndex, Rectangle[] monitorBounds) {
        return null;
    }

    /**
     * Returns the visible bounds for the specified screen.
     * This is the monitor area minus its insets.
     * @param screenIndex index of a monitor
     * @param monitorBounds full 'in'-session Monitor bounds
     * @return visible bounds or 'null' if not available
     */
    public final Rectangle getVisibleArea(int screenIndex, Rectangle[] monitorBounds) {
        Rectangle bounds = monitorBounds[screenIndex];
        if (bounds == null) {
            return null;
        }
        Insets insets = getInsetsFor(screenIndex, monitorBounds);
        if (insets == null) {
            return null;
        }
        int x = bounds.x;
        int y = bounds.y;
        bounds = new Rectangle(x + insets.left, y + insets.top,
            bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
        // calculate intersection
        return monitorBounds[screenIndex].intersection(bounds);
    }

    /**
     * Answer primary monitors 'in'-session screen bounds.
     * @return primary monitors 'in'-session screen boundaries
     */
    public final Rectangle getPrimaryBounds() {
        return getMonitorBounds(0);
    }

    public static Rectangle getBestMonitor(Rectangle boundsInRoot, Rectangle[] monitorBounds) {
        return monitorBounds[indexOfBestMonitor(boundsInRoot, monitorBounds)];
    }

    /**
     * Find best assigned screen monitor for given 'in'-session component bounds.
     * The 'in'-session component boundaries are the location and size relative
     * to the topleft corner 0|0 of the virtual screen including all monitors.
     * The screen bounds may be retrieved using getScreenBounds() or
     * getMonitorBounds().
     * @param componentBounds 'in'-session bounds of an independend java component
     * @param monitorBounds list of monitor bounds as consisten to 'in'-session
     * @return index of best assigned monitor
     */
    public static int indexOfBestMonitor(Rectangle componentBounds, Rectangle[] monitorBounds) {
        // try to find a moniter overlapping
        Rectangle intersection = componentBounds.intersection(monitorBounds[0]);
        int bestSize = intersection.isEmpty() ? 0 : intersection.width * intersection.height;
        int bestMons = 0;
        for (int i=1; i< monitorBounds.length; i++) {
            intersection = componentBounds.intersection(monitorBounds[i]);
            if (!intersection.isEmpty()) {
                int size = intersection.width * intersection.height;
                if (size > bestSize) {
                    bestSize = size;
                    bestMons = i;
                }
            }
        }
        if (bestSize > 0) {
            return bestMons;
        }
        // no overlapping found - try to find a monitor by "best unifying"
        int minWidth = componentBounds.width + componentBounds.height;
        Rectangle union = componentBounds.union(monitorBounds[0]);
        int bestDist = union.width * union.height - minWidth
            - monitorBounds[0].width * monitorBounds[0].height;
        bestMons = 0;
        for (int i=1; i< monitorBounds.length; i++) {
            union = componentBounds.union(monitorBounds[i]);
            int dist = union.width * union.height - minWidth
                - monitorBounds[i].width * monitorBounds[i].height;
            if (dist < bestDist) {
                bestDist = dist;
                bestMons = i;
            }
        }
        return bestMons;
    }

    /**
     * Compute centered location of window depending on owner and virtual screen
     * geometry.
     * @param bounds bounds of the component to center on
     * @param size size of the component to center
     * @return centered location, clamped to the visible monitor area
     */
    public final Point computeCenteredLocation(Rectangle bounds, Dimension size) {
        // find the visible area of the best matching monitor
        Rectangle[] mbounds = getScreenBounds();
        int index = indexOfBestMonitor(bounds, mbounds);
        Rectangle vbounds = getVisibleArea(index, mbounds);
        if (vbounds == null) {
            vbounds = mbounds[index];
        }
        return clampToBounds(bounds, size, vbounds);
    }

    /**
     * Compute location of an object of given size centered in the given bounds.
     * If the result location would exceed the given viewport, the location will
     * be clamped to fit into the viewport.
     * @param bounds bounds of the component to center on
     * @param size size of the component to align
     * @param viewport rectangle bounds of viewport
     * @return corrected location
     */
    public static Point clampToBounds(Rectangle bounds, Dimension size, Rectangle viewport) {
        // clamp object within parent bounds
        Rectangle target = new Rectangle(
            bounds.x + ((bounds.width - size.width) >> 1),
            bounds.y + ((bounds.height - size.height) >> 1),
            size.width,
            size.height
        );
        int x1 = target.x;
        int y1 = target.y;
        // check if object location is inside if viewport
        if (!target.isEmpty() && viewport.contains(x1, y1)
            && viewport.contains(x1 + target.width -1, y1 + target.height -1)) {
            return target.getLocation();
        }
        // clamp
        int vx1 = target.x;
        int vx2 = vx1 + target.width - 1;
        int vy1 = target.y;
        int vy2 = vy1 + target.height - 1;
        x1 = viewport.x;
        int x2 = x1 + viewport.width - 1;
        y1 = viewport.y;
        int y2 = y1 + viewport.height - 1;
        vx1 = ((vx1 = x1 - vx1) < 0 ? 0 : vx1);
        vx2 = ((vx2 = x2 - vx2) > 0 ? 0 : vx2);
        x1 = vx1 > -vx2 ? vx1 : vx2;
        vy1 = ((vy1 = y1 - vy1) < 0 ? 0 : vy1);
        vy2 = ((vy2 = y2 - vy2) > 0 ? 0 : vy2);
        y1 = vy1 > -vy2 ? vy1 : vy2;
        return new Point(target.x + x1, target.y + y1);
    }

    public Cursor createCustomCursor2(int width, int height, int spotX, int spotY,
            int[] rgba, ColorModel colorModel) {
        return null;
    }

    /**
     * Sets the enabled state of a component; this implementation does nothing.
     */
    public void setComponentEnabled(Component component, boolean flag) {}

    /**
     * Sets the visible state of a component; this implementation does nothing.
     */
    public void setComponentVisible(Component component, boolean flag) {}

    /**
     * Request focus for component.
     * @param c Component to be focused
     * @param ifNotClaimed ignored
     * @return 'true'
     */
    public boolean requestComponentFocus(Component c, boolean ifNotClaimed) {
        c.requestFocus();
        return true;
    }

    /**
     * @return focus index of component, -1 if not available
     */
    public int getFocusIndex(Component c) {
        return -1;
    }

    public boolean supportsDecorations() {
        return false;
    }

    public boolean isComponentTransparent(Component c) {
        return false;
    }

    /**
     * Extract window state for given frame.
     * @param frame frame to query
     * @return frame state or -1 if not available
     */
    public int getFrameState(Frame frame) {
        return -1;
    }

	 /**
     * @see app.awt.FrameHandler#handleFrame(java.awt.Window, int)
     */
    public synchronized boolean applyFrameAction(Frame frame, int action) {
    	if (frameHandler != null) {
    		return frameHandler.handleFrame(frame, action);
		}
		return false;
    }
    
    public final synchronized boolean applyDialogAction(Dialog dialog) {
		if (frameHandler != null) {
			return frameHandler.handleFrame(dialog, 1);
		}
		return false;
	}

    public boolean setFrameBounds(Frame frame, Rectangle bounds) {
        return false;
    }

    /**
     * Determines if frame is in maximized view.
     * @param frame
     * @return 'false' if not maximized or not implemented
     */
    public boolean isFrameMaximized(Frame frame) {
        return false;
    }

    /** Check if we are on Java EventThread. */
    public boolean isOnEventThread() {
        String name = Thread.currentThread().getName();
        if (name != null && name.startsWith("AWT-EventQueue-")) {
            return true;
        }
        return false;
    }

    /**
     * Post event on Java EventQueue.
     * @param event AWTEvent instance to be posted
     */
    public static void postEvent2(AWTEvent event) {
        java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
        java.awt.EventQueue eventQueue = toolkit.getSystemEventQueue();
        eventQueue.postEvent(event);
    }

    /**
     * Post event on Java EventQueue, the same as {@link #postEvent2(AWTEvent)}.
     * @param event AWTEvent instance to be posted
     */
    public static void postEvent(AWTEvent event) {
        postEvent2(event);
    }

    public int getDefaultColorBits() {
        return 0x01000000;
    }

    public DirectColorModel createDirectColorModel(int format, int rmask, int gmask,
        int bmask, int amask, boolean rgba, int redBits) {
        return new DirectColorModel(format, rmask, gmask, bmask, amask);
    }

    public IndexColorModel createIndexColorModel(int format, int mapSize, int[] rgbMap) {
        byte[] rvals = new byte[mapSize];
        byte[] gvals = new byte[mapSize];
        byte[] bvals = new byte[mapSize];
        for (int i=0; i< mapSize; i++) {
            int color = rgbMap[i];
            rvals[i] = (byte)(color >> 16);
            gvals[i] = (byte)(color >> 8);
            bvals[i] = (byte)color;
        }
        int trans255 = -1;
        return new IndexColorModel(format, mapSize, rvals, gvals, bvals, trans255);
    }

    public void readColorMap(IndexColorModel cm, int[] rgbMap) {
        int mapSize = cm.getMapSize();
        for (int i=0; i< mapSize; i++) {
            rgbMap[i] = cm.getRGB(i);
        }
    }

    public Object getWindowData(Window c, EventSink sink) {
        return null;
    }

    public void setWindowData(Window c, Object obj) {
    }

    public Object getComponentData(Component c, EventSink sink) {
        return null;
    }

    public void setComponentData(Component c, Object obj) {
    }

    public boolean installWindowAdapter(Window win, WindowAdapter wa) {
        return false;
    }

    /**
     * Removes a WindowAdapter if it exists or does nothing.
     */
    public boolean removeWindowAdapter(Window win, WindowAdapter wa) {
        return false;
    }

    /* -----------------------------------------------------------------------
     * the same functions under the names their callers use
     * --------------------------------------------------------------------- */

    public final boolean addFocusWatcher(Window win, WindowAdapter watcher) {
        return installWindowAdapter(win, watcher);
    }

    public final boolean removeFocusWatcher(Window win, WindowAdapter watcher) {
        return removeWindowAdapter(win, watcher);
    }

    public final boolean disableInputMethods(Component c) {
        return isComponentTransparent(c);
    }

    public static Rectangle findScreen(Rectangle bounds, Rectangle[] monitorBounds) {
        return getBestMonitor(bounds, monitorBounds);
    }

    public final int getMouseButtonCount() {
        return getCursorMode();
    }

    public final Rectangle[] getScreens() {
        return getScreenBounds();
    }

    public final boolean prepareFrame(Frame frame) {
        return isFrameMaximized(frame);
    }

    public final void prepareKeyCapture(Component c) {
        setComponentVisible(c, false);
    }

    public final boolean setFrameState(Frame frame, int state) {
        return applyFrameAction(frame, state);
    }

    public Object getClipboardData(Clipboard clipboard, EventSink sink) {
        return null;
    }

    public void setClipboardData(Clipboard clipboard, Object obj) {
    }

    public int mapWindowEvent(WindowEvent e) {
        return -1;
    }

    public int mapKeyEvent(KeyEvent e) {
        return -1;
    }

    public int getKeyEventFlags(KeyEvent e) {
        return 0;
    }

    public int mapInputEvent(InputEvent e) {
        return -1;
    }

    public int mapMouseEvent(MouseEvent evt) {
        return 0;
    }

    public double getMouseEventWeight(MouseEvent evt) {
        return 0;
    }

    /**
     * Queries the toggle state of lock keys.
     * @param mask keys to query: 1 Num Lock, 2 Caps Lock, 4 Scroll Lock, 8 Kana
     * @return the toggled keys in the same bits, and from bit 16 up the keys
     *      that were queried
     */
    public int getKeyModifiers(int mask) {
        c_winjni device;

        if (cursorDevice != null) {
            device = cursorDevice;
        }
        else if (jniDevice != null) {
            int mods = getJniKeyModifiers(jniDevice, mask);
            return mods;
        }
        else {
            return 0;
        }

        int modifiers = 0;

        if ((mask & 1) != 0) {
            int state = device.getKeyState(144); // VK_NUMLOCK
            if ((state & 0x1) != 0) {
                modifiers |= 1;
            }
            modifiers |= (1<<16);
        }
        if ((mask & 2) != 0) {
            int state = device.getKeyState(20); // VK_CAPITAL
            if ((state & 0x1) != 0) {
                modifiers |= 2;
            }
            modifiers |= (1<<17);
        }
        if ((mask & 4) != 0) {
            int state = device.getKeyState(145); // VK_SCROLL
            if ((state & 0x1) != 0) {
                modifiers |= 4;
            }
            modifiers |= (1<<18);
        }
        if ((mask & 8) != 0) {
            int state = device.getKeyState(21); // VK_KANA
            if ((state & 0x1) != 0) {
                modifiers |= 8;
            }
            modifiers |= (1<<19);
        }
        return modifiers;
    }

    private static int getJniKeyModifiers(JSLinJni device, int mask) {
        if (!device.hasBaseFlag()) {
            // 'invalid' device
            return 0;
        }
        // start open session to X-server
        long display = JSLinJni.openDisplay();
        try {
            // get current keybord stat
            long root = JSLinJni.rootWindow(
                display, JSLinJni.defaultScreen(display));
            int stateBits = JSLinJni.getKeyState(display, root);
            if (stateBits < 0) {
                return 0;
            }
            int[] masks = JSLinJni.getModifierMasks(display);
            if (masks == null) {
                return 0;
            }
            // set modifier states
            int modifiers = 0;
            int num = masks[7];
            if ((mask & 1) != 0 && num != 0) {
                modifiers |= (stateBits & num) != 0 ? 1 : 0;
                modifiers |= (1<<16);
            }
            int caps = masks[5];
            caps |= masks[6];
            if ((mask & 2) != 0 && caps != 0) {
                modifiers |= (stateBits & caps) != 0 ? 2 : 0;
                modifiers |= (1<<17);
            }
            int scroll = masks[8];
            if ((mask & 4) != 0 && scroll != 0) {
                modifiers |= (stateBits & scroll) != 0 ? 4 : 0;
                modifiers |= (1<<18);
            }
            return modifiers;
        }
        finally {
            JSLinJni.closeDisplay(display);
        }
    }

    /**
     * Updates the toggle state of a lock key.
     * @param device peer to get key state for
     * @param vkey windows virtual key code to get/set state
     * @param caps desired toggle state
     * @return status of status change; 'true' state was changed
     */
    private static boolean syncKeyToggle(c_winjni device, int vkey, boolean caps) {
        int stat = device.getKeyState(vkey);
        if (((stat & 1) != 0) != caps) {
            device.keybdEvent(vkey, 1);
            device.keybdEvent(vkey, 3);
            return true;
        }
        return false;
    }

    private static int setJniKeyState(JSLinJni device, int modifiers, int state) {
        if (device == null || !device.hasBaseFlag()) {
            // 'invalid' device
            return 0;
        }
        // start open session to X-server
        long display = JSLinJni.openDisplay();
        try {
            // get current keybord stat
            long root = JSLinJni.rootWindow(
                display, JSLinJni.defaultScreen(display));
            int stateBits = JSLinJni.getKeyState(display, root);
            if (stateBits < 0) {
                return 0;
            }
            int[] masks = JSLinJni.getModifierMasks(display);
            if (masks == null) {
                return 0;
            }
            // set modifier states
            int mask = 0;
            int target = 0;
            int modflags = 0;
            int num = masks[7];
            if ((modifiers & 1) != 0 && num != 0) {
                mask |= num;
                target |= (state & 1) != 0 ? num : 0;
                modflags |= (1<<16);
            }
            int caps = masks[5];
            caps |= masks[6];
            if ((modifiers & 2) != 0 && caps != 0) {
                mask |= caps;
                target |= (state & 2) != 0 ? caps : 0;
                modflags |= (1<<17);
            }
            int scroll = masks[8];
            if ((modifiers & 4) != 0 && scroll != 0) {
                mask |= scroll;
                target |= (state & 4) != 0 ? scroll : 0;
                modflags |= (1<<18);
            }
            // finally lock eventual changes
            if (JSLinJni.lockModifiers(display, mask, target)) {
                return modflags;
            }
            return 0;
        }
        finally {
            JSLinJni.closeDisplay(display);
        }
    }

    /**
     * Sets the keyboard state for the indicated modifiers.
     *
     * @param modifiers keys to set: 1 Num Lock, 2 Caps Lock, 4 Scroll Lock, 8 Kana
     * @param state desired toggle states in the same bits
     * @return bit flags of the changed and handled keys
     */
    public int setKeyState(int modifiers, int state) {
        c_winjni device;

        if (cursorDevice != null) {
            device = cursorDevice;
        }
        else if (jniDevice != null) {
            return setJniKeyState(jniDevice, modifiers, state);
        }
        else {
            return 0;
        }

        int modflags = 0;
        if ((modifiers & 1) != 0) {
            if (syncKeyToggle(device, 144, (state & 1) != 0)) {
                modflags |= (1<<0);
            }
            modflags |= (1<<16);
        }
        if ((modifiers & 2) != 0) {
            if (syncKeyToggle(device, 20, (state & 2) != 0)) {
                modflags |= (1<<1);
            }
            modflags |= (1<<17);
        }
        if ((modifiers & 4) != 0) {
            if (syncKeyToggle(device, 145, (state & 4) != 0)) {
                modflags |= (1<<2);
            }
            modflags |= (1<<18);
        }
        if ((modifiers & 8) != 0) {
            if (syncKeyToggle(device, 21, (state & 8) != 0)) {
                modflags |= (1<<3);
            }
            modflags |= (1<<19);
        }
        return modflags;
    }

    public boolean setCursorPos(int x, int y) {
        if (cursorDevice != null) {
            return cursorDevice.setCursorPos(x, y);
        }
        return false;
    }

    public int getCursorMode() {
        return -1;
    }

    public long getComponentHandle(Component c) {
        return 0;
    }

    /**
     * Wait for a given Image and return it's pixels without any component
     * attachment.
     */
    public static Object grabImagePixels(Image img, ColorModel[] model) {
        final int width = img.getWidth(null);
        final int height = img.getHeight(null);
        try {
            PixelGrabber grabber = new PixelGrabber(img, 0, 0, width, height, false);
            if (grabber.grabPixels()) {
                model[0] = grabber.getColorModel();
                return grabber.getPixels();
            }
        }
        catch (Throwable th) {
            StringUtil.logThrowable(th);
        }
        return null;
    }

}
