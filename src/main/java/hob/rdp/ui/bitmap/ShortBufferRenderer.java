/*
 * Renderer whose surface is a short array of 15- or 16-bit pixels; each frame's array and size go
 * into surfaceBuffers.
 */
package hob.rdp.ui.bitmap;

import app.fileio.PixelFormat;
import app.fileio.SystemInfo;
import hob.rdp.ui.pixels.ColorModels;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;

final class ShortBufferRenderer extends BufferedRenderer {
    private short[] shortPixels;

    ShortBufferRenderer(RemoteCanvas panel) {
        super(panel);
    }

    /**
     * There are three cases. A 15- or 16-bit DirectColorModel screen supplies both model and
     * format. On a Mac with a requested depth of 16, a 15-bit model with 5-5-5 masks 0x7C00, 0x3E0
     * and 0x1F is used instead. Otherwise the model is null and the requested format is kept;
     * layout code 1 is the short case.
     */
    public final synchronized PixelFormat createSurface(PixelFormat format) {
        ColorModel cm = component.getColorModel();

        if ((cm instanceof DirectColorModel) && (cm.getPixelSize() == 15 || cm.getPixelSize() == 16)) {
            try {
                format = ColorModels.formatOf(cm);
            } catch (Exception e) {
                throw new Error(e.getMessage());
            }
        } else if (SystemInfo.isMac() && format.depth == 16) {
            cm = new DirectColorModel(15, 31744, 992, 31);
            try {
                format = ColorModels.formatOf(cm);
            } catch (Exception e) {
                throw new Error(e.getMessage());
            }
        } else {
            cm = null;
        }

        return super.setFormat(format, cm, 1);
    }

    public final synchronized void drawBitmap(Object pixelBuffer, int width, int height) {
        // The cast runs before super.drawBitmap, so a wrong buffer type fails before the base
        // renderer is touched.
        shortPixels = (short[]) pixelBuffer;
        super.drawBitmap(pixelBuffer, width, height);
        surfaceBuffers.shortPixels = shortPixels;
        surfaceBuffers.frameWidth = width;
        surfaceBuffers.frameHeight = height;
    }

    public final synchronized void reset() {
        super.reset();
        shortPixels = null;
    }
}
