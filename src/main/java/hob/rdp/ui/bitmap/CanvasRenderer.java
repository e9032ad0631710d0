package hob.rdp.ui.bitmap;

import app.fileio.PixelFormat;
import net.jaldetra.OrderEncoder;
import hob.rdp.ui.ClipRect;
import hob.rdp.ui.DisplayDriver;
import hob.rdp.ui.RegionTest;
import hob.rdp.ui.ScreenUpdater;
import hob.rdp.ui.pixels.ColorModels;
import hob.rdp.ui.pixels.ScreenBuffer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.io.IOException;

/**
 * Draws a pixel surface on the {@link RemoteCanvas} through the AWT and passes the canvas'
 * keyboard and mouse input on to the session.
 */
abstract class CanvasRenderer extends DisplayDriver
        implements MouseListener, MouseMotionListener, MouseWheelListener {

    protected final RemoteCanvas component;

    /** Color model of the pixel buffer, or null to use the component's. */
    protected ColorModel colorModel;

    /** Palette of an indexed surface, or null. */
    protected Color[] colors;

    /** The surface buffer and its format. */
    protected final ScreenBuffer surfaceBuffers;

    /** Size of the pixel buffer. */
    int width;
    int height;

    private PixelFormat format;
    private int bufferType;
    private Cursor blankCursor;
    private OrderEncoder encoder;

    protected CanvasRenderer(RemoteCanvas panel) {
        component = panel;
        surfaceBuffers = new ScreenBuffer();
    }

    /** Takes the pixel format (and the color model matching it) used for the buffer type. */
    protected final PixelFormat setFormat(PixelFormat format, ColorModel cm, int bufferType) {
        if (cm == null)
            cm = ColorModels.toColorModel(format, bufferType);
        this.format = format;
        this.colorModel = cm;
        this.bufferType = bufferType;
        surfaceBuffers.colorModel = cm;
        surfaceBuffers.pixelFormat = format;
        return format;
    }

    /** Pointer images are made from ARGB pixels. */
    public final PixelFormat getSurface() {
        return ColorModels.argb;
    }

    public final int getCapabilities() {
        return 0;
    }

    /** Takes the buffer the surface draws into and makes an image of it. */
    public void drawBitmap(Object pixelBuffer, int width, int height) {
        this.width = width;
        this.height = height;
        recreateImage(pixelBuffer, width, height);
        component.repaint();
    }

    protected abstract void recreateImage(Object pixels, int width, int height);

    protected abstract boolean hasConsumer();

    public abstract void paintArea(Graphics g, int x, int y, int width, int height);

    public abstract Image createSnapshot();

    public void reset() {
        width = 0;
        height = 0;
    }

    /** Repaints the part of the canvas that an update touched. */
    public final void process(ClipRect clip, ScreenUpdater raster) {
        component.repaint(0L, clip.getLeft(), clip.getTop(), clip.getWidth(), clip.getHeight());
    }

    /** The AWT cannot move the pointer of the local desktop. */
    public final void setOrigin(int x, int y) {
    }

    /** Hides the pointer. */
    public final void beginFrame() {
        if (blankCursor == null) {
            Toolkit tk = component.getToolkit();
            blankCursor = tk.createCustomCursor(
                    tk.createImage(new MemoryImageSource(1, 1, new int[1], 0, 1)), new Point(0, 0), "none");
        }
        component.setCursor(blankCursor);
    }

    /** Shows the default pointer. */
    public final void endFrame() {
        component.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Makes a pointer from its ARGB pixels and its AND mask (1 bit per pixel, rows padded to
     * 16 bits, a set bit leaves the screen visible). 32-bit pointers bring their own alpha.
     */
    public final Object createImage2(int depth, int xHot, int yHot, int width, int height, byte[] mask,
            int[] data, int maskLen, int dataLen, Object reuse) {
        if (width <= 0 || height <= 0)
            return null;
        int[] argb = new int[width * height];
        int maskStride = ((width + 7 >>> 3) + 1) & -2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                int pixel = i < dataLen ? data[i] : 0;
                int m = y * maskStride + (x >> 3);
                boolean transparent = m < maskLen && (mask[m] & (0x80 >> (x & 7))) != 0;
                if (depth == 32)
                    argb[i] = transparent ? 0 : pixel;
                else
                    argb[i] = transparent ? 0 : 0xFF000000 | pixel;
            }
        }
        Toolkit tk = component.getToolkit();
        Image image = tk.createImage(new MemoryImageSource(width, height, argb, 0, width));
        return tk.createCustomCursor(image, new Point(xHot, yHot), "rdp");
    }

    public final void putImage(Object image) {
        component.setCursor(image != null ? (Cursor) image : Cursor.getDefaultCursor());
    }

    public final void freeImage(Object image) {
    }

    /** Sends the canvas' keys to the key listener and its mouse input to the encoder. */
    final void attachListeners(KeyListener keys, RegionTest hitTester, OrderEncoder encoder) {
        this.encoder = encoder;
        component.addKeyListener(keys);
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
        component.addMouseWheelListener(this);
    }

    // RDP pointer flags for the AWT buttons: 0x1000 left, 0x2000 right, 0x4000 middle
    private static int buttonFlags(MouseEvent e) {
        switch (e.getButton()) {
            case MouseEvent.BUTTON1:
                return 0x1000;
            case MouseEvent.BUTTON2:
                return 0x4000;
            case MouseEvent.BUTTON3:
                return 0x2000;
            default:
                return 0;
        }
    }

    private void sendButton(MouseEvent e, boolean down) {
        OrderEncoder enc = encoder;
        if (enc == null)
            return;
        int time = (int) e.getWhen();
        int x = e.getX(), y = e.getY();
        try {
            int flags = buttonFlags(e);
            if (flags != 0) {
                if (down)
                    enc.sendOpaqueRect(time, x, y, flags);
                else
                    enc.sendPatternBlt(time, x, y, flags);
            } else if (e.getButton() == 4 || e.getButton() == 5) {
                // extended buttons 1 and 2
                if (down)
                    enc.sendMemBlt(time, x, y, e.getButton() - 3);
                else
                    enc.sendScrBlt(time, x, y, e.getButton() - 3);
            }
        } catch (IOException ignored) {
        }
    }

    public final void mousePressed(MouseEvent e) {
        sendButton(e, true);
    }

    public final void mouseReleased(MouseEvent e) {
        sendButton(e, false);
    }

    public final void mouseClicked(MouseEvent e) {
    }

    public final void mouseEntered(MouseEvent e) {
    }

    public final void mouseExited(MouseEvent e) {
    }

    public final void mouseMoved(MouseEvent e) {
        OrderEncoder enc = encoder;
        if (enc == null)
            return;
        try {
            enc.sendPoint((int) e.getWhen(), e.getX(), e.getY());
        } catch (IOException ignored) {
        }
    }

    public final void mouseDragged(MouseEvent e) {
        mouseMoved(e);
    }

    /** One wheel notch is 120 units; rotation toward the user scrolls down. */
    public final void mouseWheelMoved(MouseWheelEvent e) {
        OrderEncoder enc = encoder;
        if (enc == null)
            return;
        int time = (int) e.getWhen();
        int delta = e.getWheelRotation() * 120;
        try {
            if (delta > 0)
                enc.sendLineTo(time, e.getX(), e.getY(), delta);
            else if (delta < 0)
                enc.sendGlyph(time, e.getX(), e.getY(), delta);
        } catch (IOException ignored) {
        }
    }
}
