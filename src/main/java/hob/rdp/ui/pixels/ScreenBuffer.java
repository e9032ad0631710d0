/*
 * Holds what is needed to draw into one component: its color model, device pixel format, cached
 * converters and frame storage. init must run before the converters or colorMode are read. It
 * derives the format from the component's color model, and falls back to 24-bit RGB over int
 * storage when formatOf rejects that model. It then pairs the device format with the caller's
 * format, with rgb888 and with itself. setFrame only records the frame array and its size; it does
 * not copy or convert anything.
 */
package hob.rdp.ui.pixels;

import app.fileio.ColorConverter;
import app.fileio.PixelFormat;
import hob.rdp.ui.ClipRect;

import java.awt.Component;
import java.awt.image.ColorModel;

public final class ScreenBuffer {

    public Component      target;
    public ColorModel     colorModel;
    public int            colorMode;
    public PixelFormat    pixelFormat;
    public ColorConverter paletteConverter;
    public ColorConverter rgbConverter;
    public ColorConverter selfConverter;
    public ColorConverter rgbToPixelConverter;
    public PixelFormat     palette;

    public Painter painter;

    public int[] pixelBuffer;

    public short[] shortPixels;

    // frame pixel storage
    public byte[] frameData;
    public int    frameWidth;
    public int    frameHeight;

    public ClipRect  renderTarget;
    public int[]     scratchPixels;

    public int dirtyX;
    public int dirtyY;

    // binds the buffer to the ui component
    public final void init(Component component, PixelFormat format, Painter painter) {
        this.target = component;

        ColorModel cm = target.getColorModel();
        PixelFormat fmt = null;

        try {
            fmt = ColorModels.formatOf(cm);
        } catch (Exception e) {
            // fall back to rgb888 in 32 bpp int storage
            fmt = new PixelFormat(24, 0xff0000, 0xff00, 0xff, 0x00);
            // Storage type 3 with depth 24 builds a direct model from these masks with no alpha
            // mask, since the depth is not above 24.
            cm  = ColorModels.toColorModel(fmt, 3);
        }

        this.colorModel = cm;
        this.colorMode  = ColorModels.colorModeOf(cm);

        this.pixelFormat = fmt;

        this.palette = format;

        // palette keeps the caller's format. paletteConverter pairs it with the device format, and
        // rgbConverter pairs it with rgb888.
        this.paletteConverter = fmt.findConverter(format);
        this.rgbConverter     = ColorModels.rgb888.findConverter(format);
        this.selfConverter    = fmt.findConverter(fmt);

        this.rgbToPixelConverter = fmt.findConverter(ColorModels.rgb888);

        this.painter = painter;
    }

    public final void setFrame(final byte[] frameData, final int width, final int height) {
        this.frameData   = frameData;
        this.frameWidth  = width;
        this.frameHeight = height;
    }
}
