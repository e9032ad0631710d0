/*
 * Creates the display for a session. From the panel's colour depth and the session mode,
 * createDisplay picks one of four renderer and surface pairs, wires the renderer into the panel
 * and attaches the input listeners. The constructor also sets panel.state and the static ClipRect
 * cost values.
 */
package hob.rdp.ui.bitmap;

import app.fileio.TraceWriter;
import net.jaldetra.DisplayProvider;
import net.jaldetra.OrderEncoder;
import net.jaldetra.RdpDisplay;
import hob.rdp.ui.ClipRect;
import hob.rdp.ui.RegionTest;
import hob.rdp.ui.pixels.ColorModels;

import java.awt.event.KeyListener;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;

public final class SessionRenderer extends DisplayProvider {
    private final RemoteCanvas panel;
    private final KeyListener keyListener;
    private final RegionTest mouseHandler;
    private final OrderEncoder target;
    private final int depthMode;
    public TraceWriter tracer;
    public int traceMode;

    public SessionRenderer(RemoteCanvas panel, KeyListener keyListener, RegionTest mouseHandler,
                           OrderEncoder target, int depthMode, int state) {
        this.panel = panel;
        this.keyListener = keyListener;
        this.mouseHandler = mouseHandler;
        this.target = target;
        this.depthMode = depthMode;

        panel.state = state;

        // These are static fields, so each construction resets them for every ClipRect user.
        ClipRect.SLOW_COST.calls = 180000;
        ClipRect.SLOW_COST.pixels = 76;
        ClipRect.FAST_COST.calls = 180000;
        ClipRect.FAST_COST.pixels = 1;

        ClipRect.FILL_COST.calls = 5000;
        ClipRect.FILL_COST.pixels = 5;
        ClipRect.COPY_COST.calls = 5000;
        ClipRect.COPY_COST.pixels = 1;
    }

    public final RdpDisplay createDisplay(int width, int height, int mode) {
        ColorModel cm = panel.getColorModel();
        CanvasRenderer renderer;
        PixelSurface2 surface;

        int bpp = cm.getPixelSize();
        int channels = ColorModels.channelCount(mode, false);

        // Pixel layout: 0 indexed bytes, 1 shorts, 2 RGB bytes, 3 ints
        int screenType;
        switch (bpp) {
            case 8:
                screenType = 0;
                break;
            case 15:
            case 16:
                screenType = 1;
                break;
            case 24:
            case 32:
                // Only a ComponentColorModel gets the byte layout; any other 24- or 32-bit model
                // uses ints.
                screenType = cm instanceof ComponentColorModel ? 2 : 3;
                break;
            default:
                screenType = 3;
                break;
        }

        int producedType;
        // With mode 0 the layout is capped by the channel count: channels 1 on a 32-bit direct
        // screen gives min(1, 3) = 1, the short renderer.
        switch (mode != 0 ? 2 : 1) {
            case 1:
                producedType = Math.min(channels, screenType);
                break;
            default:
                producedType = screenType;
                break;
        }

        // An indexed result is replaced by any non-zero channel count: an 8-bit screen with a
        // non-zero mode and channels 2 gets the byte RGB renderer.
        if (producedType == 0 && channels != 0) {
            producedType = channels;
        }

        switch (producedType) {
            case 0:
                renderer = new IndexedRenderer(panel);
                surface = new PaletteSurface(renderer, target, width, height, mode);
                break;
            case 1:
                renderer = new ShortBufferRenderer(panel);
                surface = new PixelSurface(renderer, target, width, height, mode);
                break;
            case 2:
                renderer = new ByteBufferRenderer(panel);
                surface = new RgbBitmap(renderer, target, width, height, mode);
                break;
            case 3:
                renderer = new IntBufferRenderer(panel);
                surface = new IndexedSurface(renderer, target, width, height, mode);
                break;
            // Any value outside 0..3, such as a channel count above 3 copied in just above, yields
            // null.
            default:
                return null;
        }

        surface.setDelayLimit(depthMode);
        surface.raisePriority();
        surface.setStatsSink(tracer, traceMode);

        // From here on the panel paints through this renderer; the surface's cache goes to the
        // renderer along with the listeners.
        panel.setRenderer(renderer);
        renderer.attachListeners(keyListener, mouseHandler, surface.getCache());

        return surface;
    }

    public final void open() {
    }

    public final void close() {
    }
}
