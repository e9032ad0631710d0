/*
 * Renderer for 8-bit indexed surfaces. When the screen's colour model and the requested format are
 * both indexed and their converter has alpha output, createSurface builds a 256-entry indexMap.
 * paintArea then translates the session's pixel bytes through that map, tile by tile, into a small
 * BufferedImage that uses the screen's IndexColorModel. Without a map it paints the base image
 * directly. recreateImage sizes the tile from the surface size, and reset drops the map so
 * painting falls back to the direct path.
 */
package hob.rdp.ui.bitmap;

import app.fileio.ColorConverter;
import app.fileio.PixelFormat;
import hob.rdp.ui.pixels.ColorModels;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

final class IndexedRenderer extends BufferedRenderer {
    /**
     * Backing array of tileImage, so writing into it changes what tileImage draws; one buffer is
     * reused for every tile of a paint.
     */
    private byte[] tileBuffer;
    private BufferedImage tileImage;
    private byte[] pixels;
    private int tileWidth;
    private int tileHeight;
    /**
     * Maps a session pixel index (0..255, read unsigned) to an index in indexColorModel; null
     * means no translation and direct painting.
     */
    private byte[] indexMap;
    private ColorModel indexColorModel;

    IndexedRenderer(RemoteCanvas panel) {
        super(panel);
    }

    public final synchronized PixelFormat createSurface(PixelFormat format) {
        ColorModel cm = component.getColorModel();

        // Only a screen with an IndexColorModel updates indexMap, colors and indexColorModel;
        // otherwise they keep their earlier values.
        if (cm instanceof IndexColorModel) {
            try {
                byte[] newMap = null;

                PixelFormat format1 = ColorModels.formatOf(cm);
                PixelFormat format2 = format;

                if (format2.isIndexed() && format1.isIndexed()) {
                    ColorConverter conv = format1.findConverter(format2);

                    if (conv.hasAlphaOutput) {
                        // Running the identity table 0..255 through convertBytes yields the
                        // converted value of every index in one pass.
                        newMap = new byte[256];

                        int i = 0;
                        while (i < 256) {
                            newMap[i] = (byte) i++;
                        }

                        conv.convertBytes(newMap, 0, 256);
                    }
                }

                this.indexMap = newMap;
                Color[] palette;

                if (!format.isIndexed()) {
                    palette = null;
                } else {
                    PixelFormat src = format;
                    // entries must hold at least 256 values; each is passed through the converter
                    // between rgb888Alt and the format's parent and wrapped in an opaque Color,
                    // since Color(int) ignores the top byte.
                    int[] entries = src.getPalette();
                    Color[] c = new Color[256];
                    ColorConverter conv = ColorModels.rgb888Alt.findConverter(src.parent);

                    int i = 0;
                    while (i < 256) {
                        int v = conv.convertPixel(entries[i]);
                        c[i] = new Color(v);
                        ++i;
                    }

                    palette = c;
                }

                colors = palette;
                this.indexColorModel = cm;
            } catch (Exception e) {
                throw new Error(e.getMessage());
            }
        }

        // A null colour model is passed here, unlike the other renderers, and the requested format
        // is returned unchanged.
        setFormat(format, null, 0);

        // A surface that already has pixels is rebuilt at its current size once a map is set, so
        // the tile image matches the new map.
        if (pixels != null) {
            byte[] map = indexMap;
            if (map != null) {
                int w = width;
                int h = height;
                byte[] tag = pixels;
                recreateImage(tag, w, h);
            }
        }

        return format;
    }

    public final synchronized void drawBitmap(Object pixelBuffer, int width, int height) {
        pixels = (byte[]) pixelBuffer;
        super.drawBitmap(pixelBuffer, width, height);
        surfaceBuffers.setFrame(pixels, width, height);
    }

    protected final void recreateImage(Object pix, int w, int h) {
        if (indexMap != null) {
            // Tile about a tenth of the screen per side, rounded down to 64 and at least 64
            int w2 = (w + 9) / 10;
            int h2 = (h + 9) / 10;
            int w2b = w2 - (w2 % 64);
            int w3 = w2b < 64 ? 64 : w2b;
            int h2b = h2 - (h2 % 64);
            int h3 = h2b < 64 ? 64 : h2b;
            // For 1920×1080: 1929/10 = 192 stays 192 and 1089/10 = 108 rounds down to 64, giving a
            // 192×64 tile of 12288 bytes; a 300-pixel side gives 30, rounds to 0 and is raised to
            // 64.
            int tmpSize = w3 * h3;

            byte[] tmp = tileBuffer;
            if (tmp == null || tmp.length != tmpSize) {
                tmp = new byte[tmpSize];
                tileBuffer = tmp;
            }

            DataBufferByte db = new DataBufferByte(tmp, tmp.length);
            // One band with pixel stride 1 and scanline stride w3, so tile row r starts at r * w3
            // in tileBuffer, which is the layout paintArea writes.
            WritableRaster raster = Raster.createInterleavedRaster(db, w3, h3, w3, 1, new int[]{0}, null);
            tileImage = new BufferedImage(indexColorModel, raster, true, null);
            tileWidth = w3;
            tileHeight = h3;
        }

        // The tile image is built before the base image; without a map only the base image is
        // rebuilt.
        super.recreateImage(pix, w, h);
    }

    public final void paintArea(Graphics g, int x, int y, int w, int h) {
        if (indexMap == null) {
            g.setClip(x, y, w, h);
            g.drawImage(image, 0, 0, null);
            g.setClip(null);
        } else {
            // The rectangle must lie inside the width × height surface, which RemoteCanvas.paint
            // ensures by clamping; start is the offset of its top-left pixel in the row-major
            // pixel array.
            byte[] pix = pixels;
            int i = width;
            int start = (i * y) + x;
            byte[] brImage8 = tileBuffer;
            int tileStride = tileWidth;
            int tileHeight0 = tileHeight;
            int tw = Math.min(tileStride, w);
            int th = Math.min(tileHeight0, h);
            int imgStride = i;

            int tileRow = y;
            int end_x = x + w;
            int end_y = y + h;

            // Map the indexed pixels tile by tile into the tile image and draw each tile
            while (tileRow < end_y) {
                // Example: x=10, y=5, w=100, h=70 with 64×64 tiles gives a 64-row band of tiles 64
                // and 36 wide, then a 6-row band of the same widths.
                int currentRows = Math.min(end_y - tileRow, th);
                int tileCol = x;
                int rowStart = start;
                int imgStartCol = start;

                while (tileCol < end_x) {
                    int currentCols = Math.min(end_x - tileCol, tw);

                    int dest = 0;
                    for (int row = 0; row < currentRows; row++) {
                        int end = dest + currentCols;
                        while (dest < end) {
                            int idx = pix[imgStartCol++];
                            // Java bytes are signed, so adding 256 turns -128..-1 into 128..255
                            // before indexing the map.
                            if (idx < 0) idx += 256;
                            brImage8[dest++] = indexMap[idx];
                        }
                        // Moves to the next row: the tile keeps its full stride though only
                        // currentCols are filled, and the source skips the rest of the surface
                        // row.
                        dest += tileStride - currentCols;
                        imgStartCol += imgStride - currentCols;
                    }

                    // The clip shows only the filled part of the tile and hides leftover bytes
                    // from earlier tiles; each tile must be drawn before the next one overwrites
                    // tileBuffer.
                    g.setClip(tileCol, tileRow, currentCols, currentRows);
                    g.drawImage(tileImage, tileCol, tileRow, null);
                    // Moves to the next tile's top-left pixel in the same band.
                    imgStartCol = rowStart += currentCols;
                    tileCol += currentCols;
                }

                start = (start + (imgStride * currentRows));
                tileRow += currentRows;
            }

            g.setClip(null);
        }
    }

    public final Image createSnapshot() {
        // With a map, the surface is first painted through paintArea into an image under
        // indexColorModel so the translated colours are captured, and that image is then converted
        // to grey in place.
        if (indexMap == null) {
            return super.createSnapshot();
        } else {
            ColorConvertOp colorConvert = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
            BufferedImage dst = colorConvert.createCompatibleDestImage(image, indexColorModel);
            Graphics g = dst.getGraphics();
            paintArea(g, 0, 0, width, height);
            g.dispose();
            return colorConvert.filter(dst, dst);
        }
    }

    public final synchronized void reset() {
        // Clearing indexMap makes later paintArea and createSnapshot calls take the direct path.
        pixels = null;
        tileBuffer = null;
        indexMap = null;
        if (tileImage != null) {
            tileImage.flush();
        }
        super.reset();
    }
}
