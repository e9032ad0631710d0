package hob.hltc.display;

import app.fileio.PixelFormat;
import hob.rdp.ui.ClipRect;
import hob.rdp.ui.DisplayDriver;
import hob.rdp.ui.FillClip;
import hob.rdp.ui.ScreenUpdater;
import hob.rdpsound.JSSEWIC1;

/**
 * Display driver that hands the updated areas of the session's pixel buffer to the native
 * TrueWindows session, which paints them into the local windows.
 */
public abstract class ClipPainter extends DisplayDriver {

    protected final JSSEWIC1 session;

    /** Pixel format of the buffer. */
    protected PixelFormat colorModel;

    /** Set while the local windows are clipped to the remote ones. */
    public boolean clipEnabled;

    private int width;
    private int height;

    protected ClipPainter(JSSEWIC1 session, PixelFormat format, String title, int bufferType) {
        this.session = session;
        this.colorModel = format;
    }

    public final int getCapabilities() {
        return 0;
    }

    /** Takes the buffer that the surface draws into. */
    public void drawBitmap(Object pixels, int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final PixelFormat getSurface() {
        return colorModel;
    }

    public PixelFormat createSurface(PixelFormat format) {
        return colorModel != null ? colorModel : format;
    }

    /** Paints an area of the buffer; the area is clipped to the buffer. */
    protected abstract void fillRect(int x, int y, int width, int height);

    /** Paints an area in one color. */
    protected abstract void fillRectColored(int x, int y, int width, int height, int color);

    protected abstract Object getPixelData();

    /** Passes one update of the surface on: a solid fill as a color, anything else as pixels. */
    public final synchronized void process(ClipRect clip, ScreenUpdater raster) {
        int x = clip.getLeft(), y = clip.getTop(), w = clip.getWidth(), h = clip.getHeight();
        if (x + w > width)
            w = width - x;
        if (y + h > height)
            h = height - y;
        if (w <= 0 || h <= 0 || getPixelData() == null)
            return;
        if (clip.getType() == 1)
            fillRectColored(x, y, w, h, ((FillClip) clip).getColor());
        else
            fillRect(x, y, w, h);
    }

    public Object createImage2(int depth, int xHot, int yHot, int width, int height, byte[] mask, int[] data,
            int maskLen, int dataLen, Object reuse) {
        return null;
    }

    public void putImage(Object image) {
    }

    public void setOrigin(int x, int y) {
    }

    public void beginFrame() {
    }

    public void freeImage(Object image) {
    }

    public void endFrame() {
    }

    public void reset() {
        width = 0;
        height = 0;
    }
}
