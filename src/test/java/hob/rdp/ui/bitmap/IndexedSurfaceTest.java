package hob.rdp.ui.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import app.fileio.PixelFormat;
import hob.rdp.ui.ClipRect;
import hob.rdp.ui.DisplayDriver;
import hob.rdp.ui.ScreenUpdater;
import net.jaldetra.OrderEncoder;

import org.junit.Test;

public class IndexedSurfaceTest {

    // A driver that takes the surface's format and draws nothing.
    private static final class NullDriver extends DisplayDriver {
        public int getCapabilities() { return 0; }
        public void drawBitmap(Object image, int x, int y) { }
        public PixelFormat getSurface() { return null; }
        public PixelFormat createSurface(PixelFormat model) { return model; }
        public void process(ClipRect clip, ScreenUpdater raster) { }
        public Object createImage2(int i, int w, int h, int iw, int ih, byte[] mask, int[] data, int ml, int dl,
                Object reuse) { return null; }
        public void putImage(Object image) { }
        public void setOrigin(int x, int y) { }
        public void beginFrame() { }
        public void freeImage(Object image) { }
        public void endFrame() { }
        public void reset() { }
    }

    // A solid fill that starts left of and reaches below a 4x3 target is clipped to it.
    @Test
    public void solidFillIsClippedToTheTarget() {
        IndexedSurface surface = new IndexedSurface(new NullDriver(), new OrderEncoder(), 4, 3, 4);
        try {
            int[] target = new int[12];
            surface.copyBitmap(target, 4, 3);
            surface.drawLineFlagged(-1, 1, 3, 5, 0x123456, false);

            int filled = target[4];
            assertNotEquals(0, filled);
            int[] expected = {0, 0, 0, 0, filled, filled, 0, 0, filled, filled, 0, 0};
            for (int i = 0; i < expected.length; i++)
                assertEquals("pixel " + i, expected[i], target[i]);
        } finally {
            surface.close();
        }
    }
}
