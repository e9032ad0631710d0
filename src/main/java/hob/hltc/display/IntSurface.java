/*
 * Keeps the int array from the latest drawBitmap call and passes it to the session's m_00_0006 for
 * each rectangle fill. Solid fills pass the color unchanged, with no palette, to m_00_0003.
 */
package hob.hltc.display;

import app.fileio.PixelFormat;
import hob.rdpsound.JSSEWIC1;

// Paints int pixel data.
public final class IntSurface extends ClipPainter {
    private int[] pixels;

    protected IntSurface(JSSEWIC1 session, PixelFormat format, String title) {
        super(session, format, title, 3);
    }

    @Override
    public void drawBitmap(Object pixels, int params, int offset) {
        // The cast throws ClassCastException if anything other than an int array is passed.
        this.pixels = (int[]) pixels;
        super.drawBitmap(pixels, params, offset);
    }

    @Override
    protected void fillRect(int x, int y, int width, int height) {
        session.m_00_0006(x, y, width, height, pixels);
    }

    @Override
    protected void fillRectColored(int x, int y, int width, int height, int color) {
        session.m_00_0003(x, y, width, height, color, null);
    }

    @Override
    protected Object getPixelData() {
        return pixels;
    }
}
