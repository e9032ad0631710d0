package hob.rdp.ui.bitmap;

import static org.junit.Assert.assertEquals;

import net.jaldetra.OrderEncoder;
import net.jaldetra.RdpDisplay;

import org.junit.Test;

public class SessionRendererTest {

    @Test
    public void bitmapUpdateLandsInTheSurfacePixels() {
        SessionRenderer renderer = new SessionRenderer(new RemoteCanvas(), null, null, new OrderEncoder(), 0, 0);
        // colour mode 0: an 8-bit surface of palette indices
        RdpDisplay display = renderer.createDisplay(8, 4, 0);
        PixelSurface2 surface = (PixelSurface2) display;
        try {
            int[] palette = new int[256];
            for (int i = 0; i < 256; i++) {
                palette[i] = i * 0x010305;
            }
            surface.updatePalette(palette);

            // a 4x2 bitmap of 8-bit indices, rows bottom-up as the server sends them
            byte[] data = {5, 6, 7, 8, 1, 2, 3, 4};
            surface.drawCompressed(data, 0, data.length, 4, 2, 8, 2, 1, 4, 2);

            byte[] pixels = (byte[]) surface.getBitmap();
            byte[] expected = new byte[32];
            System.arraycopy(new byte[] {1, 2, 3, 4}, 0, expected, 8 + 2, 4);
            System.arraycopy(new byte[] {5, 6, 7, 8}, 0, expected, 16 + 2, 4);
            for (int i = 0; i < 32; i++) {
                assertEquals("pixel " + i, expected[i], pixels[i]);
            }
        } finally {
            display.close();
        }
    }
}
