/*
 * Renderer whose surface is a byte array of 24-bit RGB pixels. It keeps the screen's 24-bit
 * ComponentColorModel or builds an opaque sRGB 8-8-8 one, and it hands each frame's array to both
 * the base renderer and surfaceBuffers.
 */
package hob.rdp.ui.bitmap;

import app.fileio.PixelFormat;
import hob.rdp.ui.pixels.ColorModels;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;

final class ByteBufferRenderer extends BufferedRenderer {
    private byte[] bytePixels;

    ByteBufferRenderer(RemoteCanvas panel) {
        super(panel);
    }

    /**
     * The format argument is replaced by the one derived from cm; layout code 2 matches the
     * RGB-byte case in SessionRenderer.
     */
    public final synchronized PixelFormat createSurface(PixelFormat format) {
        ColorModel cm = component.getColorModel();

        if (cm.getPixelSize() != 24 || !(cm instanceof ComponentColorModel)) {
            cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[]{8, 8, 8}, false, false, 1, 0);
        }

        try {
            format = ColorModels.formatOf(cm);
        } catch (Exception e) {
            throw new Error(e.getMessage());
        }

        return super.setFormat(format, cm, 2);
    }

    public final synchronized void drawBitmap(Object pixelBuffer, int width, int height) {
        // The cast runs first, so a buffer that isn't a byte[] throws before the base renderer
        // sees it.
        bytePixels = (byte[]) pixelBuffer;
        super.drawBitmap(pixelBuffer, width, height);
        surfaceBuffers.setFrame(bytePixels, width, height);
    }

    public final synchronized void reset() {
        super.reset();
        bytePixels = null;
    }
}
