/*
 * Keeps the byte array from the latest drawBitmap call and hands it, with a null palette, to the
 * session's m_00_0005 for each rectangle fill. Solid fills pass the color unchanged to m_00_0003.
 */
package hob.hltc.display;

import app.fileio.PixelFormat;
import hob.rdpsound.JSSEWIC1;

// Paints byte pixel data without a palette.
public final class ByteSurface extends ClipPainter {
    private byte[] buffer;

    protected ByteSurface(JSSEWIC1 session, PixelFormat format, String title) {
        super(session, format, title, 2);
    }

    @Override
    public void drawBitmap(Object pixels, int params, int offset) {
        // Cached here because fillRect receives only coordinates and must read the most recent
        // array.
        buffer = (byte[]) pixels;
        super.drawBitmap(pixels, params, offset);
    }

    @Override
    protected void fillRect(int x, int y, int width, int height) {
        session.m_00_0005(x, y, width, height, buffer, null);
    }

    @Override
    protected void fillRectColored(int x, int y, int width, int height, int color) {
        session.m_00_0003(x, y, width, height, color, null);
    }

    @Override
    protected Object getPixelData() {
        return buffer;
    }
}
