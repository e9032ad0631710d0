package hob.rdp.ui.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import app.fileio.PixelFormat;
import hob.rdp.ui.ClipRect;
import hob.rdp.ui.DisplayDriver;
import hob.rdp.ui.ScreenUpdater;
import net.jaldetra.CacheSlot;
import net.jaldetra.OrderEncoder;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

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

    // A tile brush that starts inside its tile, and a restore order left of the clip, draw on every surface.
    @Test
    public void offsetTileAndOffClipRestoreDrawOnEverySurface() {
        PixelSurface2[] surfaces = {
            new IndexedSurface(new NullDriver(), new OrderEncoder(), 8, 3, 4),
            new PixelSurface(new NullDriver(), new OrderEncoder(), 8, 3, 2),
            new PaletteSurface(new NullDriver(), new OrderEncoder(), 8, 3, 0),
            new RgbBitmap(new NullDriver(), new OrderEncoder(), 8, 3, 3) };
        for (PixelSurface2 surface : surfaces) {
            try {
                surface.copyBitmap(surface.getBitmap(), 8, 3);
                int[] tile = new int[8];
                java.util.Arrays.fill(tile, 0xff00ff00);
                // five pixels from a tile of eight, starting at its fifth pixel, with alpha
                surface.drawRect(0, 0, 5, 1, tile, 0, 0, 8, 1, 8, 4, 0, 4, 0);
                surface.clear();
                surface.drawBitmapOrder(0, 0, 0, 7, 2);
                surface.drawRectOrder(0, -5, 0, -2, 1);
            } finally {
                surface.close();
            }
        }
    }

    // A bitmap from the cache drawn at row 1 lands in row 1 of the 16-bit and 8-bit surfaces.
    @Test
    public void cachedBitmapLandsInItsRow() throws Exception {
        Constructor<CacheSlot> make = CacheSlot.class.getDeclaredConstructor(int.class, int.class);
        make.setAccessible(true);
        PixelSurface2[] surfaces = {
            new PixelSurface(new NullDriver(), new OrderEncoder(), 8, 3, 2),
            new PaletteSurface(new NullDriver(), new OrderEncoder(), 8, 3, 0) };
        for (PixelSurface2 surface : surfaces) {
            try {
                Object pixels = surface.getBitmap();
                surface.copyBitmap(pixels, 8, 3);
                surface.clear();
                CacheSlot slot = make.newInstance(4, 1);
                slot.value = surface instanceof PaletteSurface ? (Object) new byte[] {1, 2, 3, 4} : new short[] {1, 2, 3, 4};
                // two pixels of the 4x1 slot, from its second, to (2, 1)
                surface.drawCacheSlot(2, 1, 2, 1, 12, slot, 1, 0);
                for (int i = 0; i < 24; i++) {
                    int expected = i == 10 ? 2 : i == 11 ? 3 : 0;
                    assertEquals(surface.getClass().getSimpleName() + " pixel " + i, expected, ((Number) Array.get(pixels, i)).intValue());
                }
            } finally {
                surface.close();
            }
        }
    }
}
