/*
 * Keeps the palette from the format passed to createSurface and sends it with the latest byte
 * array to the session's m_00_0005 for each fill. Solid fills send only the low byte of the color,
 * with the same palette.
 */
package hob.hltc.display;

import app.fileio.PixelFormat;
import hob.rdpsound.JSSEWIC1;

// Paints byte pixel data through the palette of the pixel format.
public final class IndexedSurface extends ClipPainter {
    private int[] palette;
    private byte[] bytes;

    protected IndexedSurface(JSSEWIC1 session, String title) {
        super(session, null, title, 0);
    }

    @Override
    public void drawBitmap(Object pixels, int params, int offset) {
        this.bytes = (byte[]) pixels;
        super.drawBitmap(pixels, params, offset);
    }

    @Override
    public PixelFormat createSurface(PixelFormat format) {
        // Until createSurface runs, palette stays null and fills pass null.
        colorModel = format;
        palette = format.getPalette();
        return format;
    }

    @Override
    protected void fillRect(int x, int y, int width, int height) {
        session.m_00_0005(x, y, width, height, bytes, palette);
    }

    @Override
    protected void fillRectColored(int x, int y, int width, int height, int color) {
        // Masking keeps the value in 0 to 255, so 0x1FF becomes 0xFF.
        session.m_00_0003(x, y, width, height, color & 0xFF, palette);
    }

    @Override
    protected Object getPixelData() {
        return bytes;
    }
}
