/*
 * Base for the renderers that keep the remote screen in a BufferedImage built from a subclass's
 * pixel array and the inherited colour model. recreateImage builds that image and paintArea copies
 * a rectangle of it to a Graphics. createSnapshot returns a grey copy of it. The image field is
 * shared with subclasses and is null before it is built and after reset, which is what hasConsumer
 * reports.
 */
package hob.rdp.ui.bitmap;

import app.fileio.SystemInfo;
import hob.rdp.ui.pixels.ColorModels;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;

abstract class BufferedRenderer extends CanvasRenderer {
    protected BufferedImage image;

    public BufferedRenderer(RemoteCanvas panel) {
        super(panel);
    }

    /**
     * Flushes the old image before building the new one. A null from ColorModels.createImage means
     * the model and buffer don't fit, and it becomes an IllegalArgumentException naming both.
     */
    protected void recreateImage(Object pixelDataFlip, int width, int height) {
        BufferedImage i = image;
        if (i != null) {
            i.flush();
        }
        ColorModel cm = colorModel;
        BufferedImage newImage = ColorModels.createImage(cm, pixelDataFlip, width, height, true);
        if (newImage == null) {
            throw new IllegalArgumentException(
                    new StringBuffer("The colormodel (").
                            append(cm).
                            append(") is not supported or is incompatible with buffer (").
                            append(pixelDataFlip).
                            append(")").
                            toString());
        }
        image = newImage;
    }

    protected final boolean hasConsumer() {
        return image != null;
    }

    /**
     * The whole image is drawn at the origin and the clip limits it to the rectangle;
     * setClip(null) then leaves g with no clip at all, not the clip the caller had.
     */
    public void paintArea(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.drawImage(image, 0, 0, null);
        g.setClip(null);
    }

    public void reset() {
        super.reset();
        if (image != null) {
            image.flush();
            image = null;
        }
    }

    public void startProduction(ImageConsumer ic) {
    }

    /**
     * Makes a grey copy by converting to CS_GRAY into a destination made compatible with the image
     * under dcm.
     */
    public Image createSnapshot() {
        ColorModel dcm = image.getColorModel();

        // Use an opaque 24-bit model in place of a 32-bit direct model with alpha
        if (dcm.hasAlpha() && dcm.getPixelSize() == 32 &&
                dcm instanceof DirectColorModel && !SystemInfo.isJava14OrLater()) {
            // The swap happens only when SystemInfo reports a runtime older than 1.4.
            DirectColorModel dcm2 = (DirectColorModel) image.getColorModel();
            dcm = new DirectColorModel(24,
                    dcm2.getRedMask(),
                    dcm2.getGreenMask(),
                    dcm2.getBlueMask());
        }

        ColorConvertOp ci = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
        BufferedImage dst = ci.createCompatibleDestImage(image, dcm);

        return ci.filter(image, dst);
    }
}
