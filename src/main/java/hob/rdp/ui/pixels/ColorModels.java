/*
 * Translates between PixelFormat descriptions and AWT color models, and wraps raw pixel arrays in
 * BufferedImages. Shared presets back the converter helpers and formatFor: 15-, 16-, 24- and
 * 32-bit RGB, plus a default palette whose parent is a 32-bit ARGB format. formatOf reads masks or
 * a palette out of an existing ColorModel, and toColorModel goes the other way for a chosen
 * storage type. convertBuffer turns int pixels into the array kind for a storage type, and
 * createImage wraps such an array. createImage returns null when the array kind does not fit the
 * model.
 */
package hob.rdp.ui.pixels;

import app.awt.DisplayHelper;
import app.fileio.ColorConverter;
import app.fileio.PixelFormat;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public final class ColorModels {

    // pixel format presets

    public static final PixelFormat rgb555 = new PixelFormat(15, 0x7c00, 0x03e0, 0x01f, 0x0);
    public static final PixelFormat rgb565 = new PixelFormat(16, 0xf800, 0x07e0, 0x01f, 0x0);
    public static final PixelFormat rgb888 = new PixelFormat(24, 0xff0000, 0x00ff00, 0x0000ff, 0x0);

    /**
     * Same depth and masks as rgb888 but a separate instance. formatFor and rgb888Converter choose
     * between the two, so code that compares formats by reference, as CursorCache does, treats
     * them as different formats.
     */
    public static final PixelFormat rgb888Copy = new PixelFormat(24, 0xff0000, 0x00ff00, 0x0000ff, 0x0);

    /**
     * Assigned inside the argbFormat initializer below, so argb and argbFormat are one object, and
     * argbConverter and argbFormatConverter ask for the same target.
     */
    public static final PixelFormat argb;

    // shares its instance with argb
    private static final PixelFormat argbFormat = argb = new PixelFormat(32, 0xff0000, 0x00ff00, 0x0000ff, 0xff000000);

    public static final PixelFormat rgb888Alt = new PixelFormat(24, 0xff0000, 0x00ff00, 0x0000ff, 0x0);

    /**
     * Parent format for palettes read from an IndexColorModel in formatOf. argbScratchJ plays that
     * role for the default palette. Both have the same 32-bit ARGB masks as argb but are distinct
     * objects.
     */
    private static PixelFormat argbScratchI = new PixelFormat(32, 0xff0000, 0x00ff00, 0x0000ff, 0xff000000);
    private static PixelFormat argbScratchJ = new PixelFormat(32, 0xff0000, 0x00ff00, 0x0000ff, 0xff000000);

    // default 8 bpp palette
    private static final int[] paletteColors = new int[] {
            -16777216, -8388608, -16744448, -8355840, -16777088, -8388480, -16744320, -4144960,
            -4137792, -2830136, -16514044, -16250872, -15987700, -15658735, -15329770, -14935012, -14540254, -14079703,
            -11184811, -11711155, -12434878, -13027015, -33664, -44976, -2752365, -3347201, -1059130, -1579050,
            -5396080, -13434880, -10092544, -6750208, -3407872, -16764160, -13421824, -10079488, -6737152, -3394816,
            -52480, -16751104, -13408768, -10066432, -6724096, -3381760, -39424, -16738048, -13395712, -10053376,
            -6711040, -3368704, -26368, -16724992, -13382656, -10040320, -6697984, -3355648, -13312, -10027264,
            -6684928, -3342592, -16777165, -13434829, -10092493, -6750157, -3407821, -65485, -16764109, -13421773,
            -10079437, -6737101, -3394765, -52429, -16751053, -13408717, -10066381, -6724045, -3381709, -39373,
            -16737997, -13395661, -10053325, -6710989, -3368653, -26317, -16724941, -13382605, -10040269, -6697933,
            -3355597, -13261, -13369549, -10027213, -6684877, -3342541, -205, -16777114, -13434778, -10092442, -6750106,
            -3407770, -65434, -16764058, -13421722, -10079386, -6737050, -3394714, -52378, -16751002, -13408666,
            -10066330, -6723994, -3381658, -16737946, -13395610, -10053274, -6710938, -3368602, -26266, -16724890,
            -13382554, -6697882, -3355546, -13210, -16711834, -13369498, -6684826, -3342490, -65332, -3407617,
            -16737895, -6736999, -6750055, -3407719, -16777063, -13421671, -10092391, -3394663, -65383, -16750951,
            -13408615, -10079335, -6723943, -3381607, -52327, -13395559, -10053223, -6710887, -3368551, -26215,
            -16724839, -13382503, -10040218, -6697831, -3355495, -13159, -16711783, -13369447, -10040167, -6684775,
            -3342439, -103, -16777012, -13434727, -10092340, -6750004, -3407668, -16764007, -13421620, -10079284,
            -6736948, -3394612, -52276, -16750900, -13408564, -10066279, -6723892, -3381556, -39271, -16737844,
            -13395508, -10053172, -6710836, -3368500, -26164, -16724788, -13382452, -10040116, -6697780, -3355444,
            -13108, -16711732, -13369396, -10027111, -6684724, -3342388, -52, -13434676, -10092289, -6749953, -16763956,
            -13421569, -10079233, -6736897, -3394561, -52225, -16750849, -13408513, -10066228, -6723841, -3381505,
            -39220, -16737793, -13395457, -10053121, -6710785, -3368449, -26113, -16724737, -13382401, -10040065,
            -6697729, -3355393, -13057, -13369345, -10027060, -6684673, -3342337, -39322, -10027162, -154, -10066177,
            -39169, -10027009, -5963743, -10526881, -8947849, -7960954, -6908266, -3421237, -5066062, -2631721,
            -2236963, -1842205, -1381654, -921103, -460552, -1040, -12947803, -8355712, -65536, -16711936, -256,
            -16776961, -65281, -16711681, -1
    };

    // default palette pixel format instance
    // for 8 bpp
    public static final PixelFormat paletteFormat =
        new PixelFormat(argbScratchJ, paletteColors, 0, paletteColors.length);

    // preset converters

    public static ColorConverter argbConverter(PixelFormat fmt) {
        return fmt.findConverter(argbFormat);
    }

    public static ColorConverter paletteConverter(PixelFormat fmt) {
        // Builds a new palette format on every call instead of reusing paletteFormat, although
        // both wrap paletteColors with argbScratchJ as the parent.
        return fmt.findConverter(new PixelFormat(argbScratchJ, paletteColors, 0, paletteColors.length));
    }

    public static ColorConverter indexedConverter(PixelFormat fmt, int[] palette, int colors) {
        // Here the palette's parent is rgb888, not an ARGB format. colors sets how many entries of
        // palette are used, counting from index 0.
        return fmt.findConverter(new PixelFormat(rgb888, palette, 0, colors));
    }

    public static ColorConverter rgb555Converter(PixelFormat fmt) {
        return fmt.findConverter(rgb555);
    }

    public static ColorConverter rgb565Converter(PixelFormat fmt) {
        return fmt.findConverter(rgb565);
    }

    public static ColorConverter rgb888Converter(PixelFormat fmt, boolean alpha) {
        // true picks rgb888 and false picks rgb888Copy; their masks are identical, so only the
        // instance passed to findConverter differs.
        return fmt.findConverter(alpha ? rgb888 : rgb888Copy);
    }

    public static ColorConverter argbFormatConverter(PixelFormat fmt) {
        return fmt.findConverter(argb);
    }

    // buffer type to be used for a color mode
    public static int channelCount(int colorMode, boolean hasAlpha) {
        // Maps modes 0 to 4 onto 0, 1, 1, 2 or 3 channels. For mode 3 the result is 3 only when
        // hasAlpha is set, which is the value formatFor(3, ...) needs to return rgb888. For
        // example, channelCount(3, false) gives 2, so formatFor returns rgb888Copy.
        switch (colorMode) {
        case 0 : return 0;
        case 1 :
        case 2 : return 1;
        case 3 : return hasAlpha ? 3 : 2;
        case 4 : return 3;
        default          : throw new IllegalArgumentException("unsupported color mode " + colorMode);
        }
    }

    /**
     * Bits per pixel for buffer types 0 to 3: 8, 16, 24, 32. These line up with the byte, short,
     * three-byte and int storage that convertBuffer allocates for the same type codes.
     */
    public static int bitsForBufferType(int bufferType) {
        switch (bufferType) {
        case 0 : return 8;
        case 1 : return 16;
        case 2 : return 24;
        case 3 : return 32;
        default          : throw new IllegalArgumentException("unsupported buffer type " + bufferType);
        }
    }

    /**
     * Mode 0 returns the shared paletteFormat itself. For mode 3, any channelCount other than 3
     * falls to rgb888Copy.
     */
    public static PixelFormat formatFor(int colorMode, int channelCount) {
        switch (colorMode) {
        case 0 : return paletteFormat;
        case 1 : return rgb555;
        case 2 : return rgb565;
        case 3 : return (channelCount == 3) ? rgb888 : rgb888Copy;
        case 4 : return argb;
        default          : throw new IllegalArgumentException("unsupported color mode " + colorMode);
        }
    }

    public static PixelFormat formatOf(final ColorModel colorModel) throws Exception {
        if(colorModel instanceof DirectColorModel) {
            final DirectColorModel dcm = (DirectColorModel)colorModel;

            final int rm = dcm.getRedMask();
            final int gm = dcm.getGreenMask();
            final int bm = dcm.getBlueMask();

            final int am = dcm.getAlphaMask();

            // Depth and masks are copied straight from the model. For example,
            // ColorModel.getRGBdefault() gives depth 32 with masks 0xff0000, 0xff00, 0xff and
            // 0xff000000, and toColorModel relies on this for its palette conversion.
            return new PixelFormat(colorModel.getPixelSize(), rm, gm, bm, am);
        } else

        if(colorModel instanceof IndexColorModel) {
            final IndexColorModel icm = (IndexColorModel)colorModel;

            // The palette array is sized to the model's map size, and DisplayHelper fills it. The
            // resulting format takes argbScratchI as its parent.
            final int[] colors = new int[icm.getMapSize()];

            final DisplayHelper helper = DisplayHelper.getInstance();

            helper.readColorMap(icm, colors);

            return new PixelFormat(argbScratchI, colors, 0, colors.length);
        } else

        if(colorModel instanceof ComponentColorModel) {
            final ComponentColorModel ccm = (ComponentColorModel)colorModel;

            // calculate masks
            final int n = ccm.getNumComponents();
            // Probe pixel whose components hold 0, 8, 16, 24 and so on. Each component carries a
            // shift count, so each byte of the RGB value read back gives the shift for one mask.
            final byte[] buffer = new byte[n];

            for(int c=0;c<n;c++) {
                buffer[c] = (byte)(c << 3);
            }

            // in void of something more sane
            final int modes = ccm.getRGB(buffer);

            // Worked case: an 8-bit sRGB model with alpha turns the probe into 0x18000810. This
            // gives shifts 16, 8, 0 and 24, which yield the masks 0xff0000, 0xff00, 0xff and
            // 0xff000000.
            final int rm = 0xff << (modes & 0xff);
            final int gm = 0xff << ((modes >> 8) & 0xff);
            final int bm = 0xff << ((modes >> 16) & 0xff);

            // The unsigned shift keeps the top byte positive. A model without alpha gets an alpha
            // mask of 0.
            final int am = ccm.hasAlpha() ? (0xff << (modes >>> 24)) : 0;

            return new PixelFormat(colorModel.getPixelSize(), rm, gm, bm, am);
        }

        // Any other ColorModel kind throws a checked Exception. ScreenBuffer.init catches it and
        // falls back to a 24-bit format.
        throw new Exception("not supported");
    }

    // internal buffer type & pixel format
    // to build color
    public static ColorModel toColorModel(final PixelFormat fmt, final int storageType) {
        return toColorModel(fmt, storageType, false);
    }

    public static ColorModel toColorModel(final PixelFormat fmt, final int storageType, boolean premultiplied) {
        final int depth = fmt.depth;

        // Depth 8 always yields an IndexColorModel over fmt.getPalette(), whatever storageType is,
        // and the palette length sets the map size.
        if(depth == 8) {
            // special case
            // indexed color model based on
            // fmt.getPalette()

            final int[] colors = fmt.getPalette();

            final PixelFormat rgb = fmt.parent;

            try {
                PixelFormat ifmt = formatOf(ColorModel.getRGBdefault());

                final ColorConverter c;

                // The palette entries are converted from the parent format into the 32-bit ARGB
                // layout only when that converter reports alpha output. Otherwise they are passed
                // on unchanged. Any conversion runs in place on the array that getPalette
                // returned.
                if((c = ifmt.findConverter(rgb)).hasAlphaOutput) {
                    c.convertInts(colors, 0, colors.length);
                }

                final DisplayHelper helper = DisplayHelper.getInstance();
                return helper.createIndexColorModel(depth, colors.length, colors);

            } catch(Exception s) {
                // Failures, including the checked Exception from formatOf, are rethrown as an
                // Error that carries only the message; the original exception is not attached as a
                // cause.
                throw new Error(s.getLocalizedMessage());
            }
        }

        final boolean hasAlpha = fmt.hasAlpha();
        int colorMode;

        // Premultiplication has no effect without an alpha channel, so it is dropped before any
        // model is built.
        if(!hasAlpha) {
            premultiplied = false;
        }

        switch(storageType) {
        case 0 : colorMode = 0; break;
        case 1 : colorMode = 1; break;

        // Storage 2 returns an sRGB byte ComponentColorModel with three or four 8-bit components,
        // translucent when fmt has alpha. fmt's masks are not used here; createImage's reversed
        // offsets decide the byte order. Any other depth throws an Error.
        case 2:
            if(depth == 24 || depth == 32) {
                // byte interleaved component storage
                final int[] bits;

                if(!hasAlpha) {
                    bits = new int[] { 8, 8, 8 };
                } else {
                    bits = new int[] { 8, 8, 8, 8 };
                }

                final int comp   = ColorSpace.CS_sRGB;
                final int bufft  = DataBuffer.TYPE_BYTE;

                return new ComponentColorModel(ColorSpace.getInstance(comp), bits, hasAlpha, premultiplied, hasAlpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, bufft);
            }

            throw new Error("not supported");

        case 3 : colorMode = 3; break;

        default:
            throw new IllegalArgumentException("unsupported buffer type " + storageType);
        }

        final DisplayHelper helper = DisplayHelper.getInstance();
        // Storage types 0, 1 and 3 become direct models with fmt's masks. The alpha mask is passed
        // only for depths above 24, so rgb888 (24) gets 0 while argb (32) keeps 0xff000000.
        return helper.createDirectColorModel(depth, fmt.redMask, fmt.greenMask, fmt.blueMask, ((depth > 24) ? fmt.alphaMask : 0), premultiplied, colorMode);
    }

    // buffer type matching the color model
    public static int colorModeOf(final ColorModel model) {
        // Direct models are sorted by pixel size: above 16 gives 3, 9 to 16 gives 1, and 8 or less
        // gives 0. For example, rgb565 at 16 bits gives 1.
        if(model instanceof DirectColorModel) {
            final int bpp = model.getPixelSize();

            if(bpp > 16) {
                return 3;
            } else if(bpp > 8) {
                return 1;
            }

            return 0;
        }

        if(model instanceof IndexColorModel) {
            return 0;
        }

        // Only a 24-bit ComponentColorModel gives 2. A 32-bit one with alpha falls through to the
        // exception.
        if(model instanceof ComponentColorModel) {
            if(model.getPixelSize() == 24) {
                return 2;
            }
        }

        throw new IllegalArgumentException("unsupported color model " + model + " pixelsize=" + model.getPixelSize());
    }

    public static Object convertBuffer(final int[] data, final ColorConverter c, final int type, final int size) {
        final Object result;

        // Type 3 returns the data array itself, without copying or converting it, and c is not
        // used.
        if(type == 3) {
            // int storage is used as is
            return data;
        }

        // allocate the storage
        switch(type) {
        // Only the first size pixels of data are converted, so data must hold at least size ints.
        case 0 : result = new byte[size]; break;
        case 1 : result = new short[size]; break;
        // Three bytes per pixel; for example, size 100 allocates 300 bytes for convertIntsToRgb24
        // to fill.
        case 2 : result = new byte[size + size + size]; break;
        case 3 : result = new int[size]; break;
        default          : throw new IllegalArgumentException("unsupported buffer type " + type);
        }

        switch(type) {
        case 0 : c.convertIntsToBytes(data, 0, size, (byte[])result, 0); break;
        case 1 : c.convertIntsToShorts(data, 0, size, (short[])result, 0); break;
        case 2 : c.convertIntsToRgb24(data, 0, size, (byte[])result, 0); break;
        default          : throw new IllegalArgumentException("unsupported buffer type " + type);
        }

        return result;
    }

    public static BufferedImage createImage(ColorModel model, final Object data, final int width, final int height, final boolean hasAlpha) {
        final WritableRaster raster;

        if(model instanceof DirectColorModel) {
            DirectColorModel dcm = (DirectColorModel)model;

            final int[] masks;

            if(dcm.hasAlpha()) {
                masks = new int[4];
                masks[3] = dcm.getAlphaMask();
            } else {
                masks = new int[3];
            }

            masks[0] = dcm.getRedMask();
            masks[1] = dcm.getGreenMask();
            masks[2] = dcm.getBlueMask();

            // Above 16 bits, an int[] becomes a packed raster with scanline stride width. It uses
            // three masks, or four when the model has alpha.
            if(dcm.getPixelSize() > 16) {

                if(data instanceof int[]) {
                    final int[] ints = (int[])data;
                    raster = Raster.createPackedRaster(new DataBufferInt(ints, ints.length), width, height, width, masks, null);
                } else

                if(data instanceof byte[]) {
                    // A byte[] here is read as three bytes per pixel, the layout convertBuffer
                    // type 2 produces. The direct model is replaced by an opaque sRGB component
                    // model.
                    final byte[] bytes = (byte[])data;

                    ColorSpace space = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    int[] strap = new int[] { 8, 8, 8 };

                    model = new ComponentColorModel(space, strap, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

                    int[] offsets = new int[] { 2, 1, 0 };
                    // Offsets 2, 1, 0 put red in the third byte of each pixel and blue in the
                    // first, with a stride of 3 * width bytes per row.
                    raster = Raster.createInterleavedRaster(new DataBufferByte(bytes, bytes.length), width, height, 3 * width, 3, offsets, null);
                } else {
                    // An array kind that does not fit the model returns null instead of throwing,
                    // so callers must check the result.
                    return null;
                }
            } else if(dcm.getPixelSize() > 8) {
                if(data instanceof short[]) {
                    final short[] shorts = (short[])data;
                    raster = Raster.createPackedRaster(new DataBufferUShort(shorts, shorts.length), width, height, width, masks, null);
                } else {
                    return null;
                }
            } else {
                if(data instanceof byte[]) {
                    final byte[] bytes = (byte[])data;
                    raster = Raster.createPackedRaster(new DataBufferByte(bytes, bytes.length), width, height, width, masks, null);
                } else {
                    return null;
                }
            }
        } else

        if(model instanceof IndexColorModel) {
            if(data instanceof byte[]) {
                final byte[] bytes = (byte[])data;
                // One byte per pixel holding the palette index, with the stride equal to width.
                raster = Raster.createInterleavedRaster(new DataBufferByte(bytes, bytes.length), width, height, width, 1, new int[] { 0 }, null);
            } else {
                return null;
            }
        } else

        if(model instanceof ComponentColorModel) {

            if(data instanceof byte[]) {
                // components stored in reverse order
                final int n = model.getNumComponents();
                final int[] offsets = new int[model.getNumComponents()];

                for(int c=0;c<n;c++) {
                    // For example, n = 3 gives offsets 2, 1, 0 and n = 4 gives 3, 2, 1, 0, so the
                    // model's last component is the first byte of each pixel.
                    offsets[c] = n - c - 1;
                }

                final byte[] bytes = (byte[])data;
                raster = Raster.createInterleavedRaster(new DataBufferByte(bytes, bytes.length), width, height, n * width, n, offsets, null);
            } else {
                return null;
            }
        } else {
            return null;
        }

        // The third argument of this constructor is isRasterPremultiplied, so hasAlpha is what
        // tells BufferedImage whether the raster data is premultiplied.
        return new BufferedImage(model, raster, hasAlpha, null);
    }
}
