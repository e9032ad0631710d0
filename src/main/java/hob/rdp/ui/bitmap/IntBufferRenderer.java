/*
 * Renderer whose surface is an int array of direct-colour pixels, using the screen's model when it
 * is a DirectColorModel of at least 24 bits; each frame's array and size go into surfaceBuffers.
 */
package hob.rdp.ui.bitmap;

import app.fileio.PixelFormat;
import hob.rdp.ui.pixels.ColorModels;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;

final class IntBufferRenderer extends BufferedRenderer {
    private int[] intPixels;

    IntBufferRenderer(RemoteCanvas panel) {
        super(panel);
    }

    public final synchronized PixelFormat createSurface(PixelFormat format) {
        ColorModel cm = component.getColorModel();

        if (!(cm instanceof DirectColorModel) || cm.getPixelSize() < 24) {
            // Fallback: a 24-bit model with red, green and blue masks 0xFF0000, 0xFF00 and 0xFF
            // and no alpha; layout code 3 is the int case.
            cm = new DirectColorModel(24, 16711680, 65280, 255, 0);
        }

        try {
            format = ColorModels.formatOf(cm);
            return super.setFormat(format, cm, 3);
        } catch (Exception e) {
            throw new Error(e.getMessage());
        }
    }

    public final synchronized void drawBitmap(Object pixelBuffer, int width, int height) {
        intPixels = (int[]) pixelBuffer;
        super.drawBitmap(pixelBuffer, width, height);
        surfaceBuffers.pixelBuffer = intPixels;
        surfaceBuffers.frameWidth = width;
        surfaceBuffers.frameHeight = height;
    }

    public final synchronized void reset() {
        super.reset();
        intPixels = null;
    }
}
