/*
 * Describes a pixel layout by depth and per-channel bit masks, or as an 8-bit palette over a
 * parent format, and builds converters between layouts. findConverter compares the source with
 * this format, the target, and tries specialised rules in a fixed order before falling back to a
 * generic mask-shifting converter. A rule may produce an intermediate layout, from which the
 * search repeats until this format is reached. One step is returned directly and two are combined
 * in a ChainedMapper. The identity and channel-swap converters are shared instances created on
 * first use.
 */
package app.fileio;

public final class PixelFormat
{
    /**
     * These two are created lazily under the class lock and shared by all formats.
     */
    private static IdentityMapper identityInstance;
    private static ChannelSwapMapper channelSwapInstance;
    public int depth;
    public int redMask;
    public int greenMask;
    public int blueMask;
    public int alphaMask;
    /**
     * This is the OR of all four channel masks, or 255 for a palette format; the 15-bit, 16-bit
     * and 8-bit rules in findConverter test it.
     */
    public int combinedMask;
    /**
     * This is null for direct formats; isIndexed checks only this field.
     */
    public int[] palette;
    /**
     * This is the layout the palette entries are written in. Only the palette constructor sets it,
     * and LookupConverter converts from it.
     */
    public PixelFormat parent;

    /**
     * Because the method is synchronized on the class, concurrent first calls still create a
     * single instance.
     */
    private static synchronized IdentityMapper identityMapper() {
        if (identityInstance == null) {
            identityInstance = new IdentityMapper();
        }
        return identityInstance;
    }

    private static synchronized ChannelSwapMapper channelSwapMapper() {
        if (channelSwapInstance == null) {
            channelSwapInstance = new ChannelSwapMapper();
        }
        return channelSwapInstance;
    }

    public PixelFormat(int depth, int redMask, int greenMask, int blueMask, int alphaMask) {
        this.depth = depth;
        this.redMask = redMask;
        this.greenMask = greenMask;
        this.blueMask = blueMask;
        this.alphaMask = alphaMask;
        // Example: masks 0xF800, 0x07E0, 0x1F and 0 give combinedMask 0xFFFF.
        this.combinedMask = redMask | greenMask | blueMask | alphaMask;
    }

    /**
     * Copies length entries from startIndex, so later changes to paletteData do not reach this
     * format. The masks stay zero, and depth 8 with combinedMask 255 marks an index format.
     */
    public PixelFormat(PixelFormat parent, int[] paletteData, int startIndex, int length) {
        this.parent = parent;
        int[] paletteCopy = new int[length];
        System.arraycopy(paletteData, startIndex, paletteCopy, 0, length);
        this.palette = paletteCopy;
        this.depth = 8;
        this.combinedMask = 255;
    }

    /**
     * Only depth and the four masks are compared; palettes and parents are ignored, so any two
     * palette formats match each other.
     */
    private boolean matches(PixelFormat other) {
        if (this.depth == other.depth && this.redMask == other.redMask
                && this.greenMask == other.greenMask && this.blueMask == other.blueMask
                && this.alphaMask == other.alphaMask) {
            return true;
        }
        return false;
    }

    public final boolean hasAlpha() {
        if (this.alphaMask != 0) {
            return true;
        }
        return false;
    }

    public final int colorMask() {
        return this.redMask | this.greenMask | this.blueMask;
    }

    /**
     * Returns the slot holding exactly this mask: 0 red, 1 green, 2 blue, 3 alpha, or -1 for none.
     * When masks repeat, the earliest slot wins.
     */
    private int indexOfMask(int mask) {
        if (mask == this.redMask) {
            return 0;
        } else if (mask == this.greenMask) {
            return 1;
        } else if (mask == this.blueMask) {
            return 2;
        } else if (mask == this.alphaMask) {
            return 3;
        } else {
            return -1;
        }
    }

    public final boolean isIndexed() {
        if (this.palette != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns a copy, so callers such as LookupConverter can convert it in place. Without a
     * palette, the NullPointerException from clone is rethrown unchanged.
     */
    public final int[] getPalette() {
        try {
            return (int[]) this.palette.clone();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Builds the converter from source pixels to this format. It throws Error when an indexed
     * format is involved and no rule fits, or when more than two steps would be needed.
     */
    public final ColorConverter findConverter(PixelFormat source) {
        // Holds the steps found so far; only one or two are ever returned.
        ColorConverter[] chain = new ColorConverter[3];
        PixelFormat currentSink = this;
        PixelFormat currentSource = source;
        int index = 0;
        // One-slot holder for the layout the current step produces. After the do block it becomes
        // the next source, or ends the loop.
        PixelFormat[] scratch = new PixelFormat[1];

        // Each pass adds one converter; passes go on from the intermediate format until this format is reached
        while (true) {
            // The do-while(false) block lets each rule break out as soon as it adds a step, so
            // rules are tried in order and the first fit wins.
            do {
                boolean paletteMatch;
                // Two indexed formats agree only if both palettes exist, have equal length, are
                // equal entry by entry, and their parents match.
                if (currentSource.isIndexed()) {
                    int[] srcPalette = currentSource.palette;
                    int[] dstPalette = currentSink.palette;
                    paletteMatch = false;
                    if (srcPalette != null && dstPalette != null) {
                        int paletteLength = srcPalette.length;
                        if (dstPalette.length == paletteLength
                                && currentSource.parent.matches(currentSink.parent)) {
                            paletteMatch = true;
                            for (int entry = 0; entry < paletteLength; entry++) {
                                if (srcPalette[entry] != dstPalette[entry]) {
                                    paletteMatch = false;
                                    break;
                                }
                            }
                        }
                    }
                } else if (currentSource.redMask == currentSink.redMask
                        && currentSource.greenMask == currentSink.greenMask
                        && currentSource.blueMask == currentSink.blueMask
                        && (currentSource.alphaMask == currentSink.alphaMask
                        || currentSink.alphaMask == 0)) {
                    paletteMatch = true;
                } else {
                    paletteMatch = false;
                }

                scratch[0] = paletteMatch ? currentSink : null;

                if (scratch[0] != null && matches(scratch[0])) {
                    chain[index++] = identityMapper();
                    break;
                }

                scratch[0] = null;
                // Applies when the colour masks are equal, the source has no alpha and the sink
                // has alpha; MaskOrMapper is built from the sink format.
                if (currentSource.redMask == currentSink.redMask
                        && currentSource.greenMask == currentSink.greenMask
                        && currentSource.blueMask == currentSink.blueMask
                        && currentSource.alphaMask == 0
                        && currentSink.alphaMask != 0) {
                    scratch[0] = currentSink;
                }

                if (scratch[0] != null && matches(scratch[0])) {
                    chain[index++] = new MaskOrMapper(scratch[0]);
                    break;
                }

                scratch[0] = null;
                // A 15-bit source whose masks cover 0x7FFF is first widened to 24 bits, keeping
                // the field order. Whichever channel holds 0x7C00 gets 0xFF0000, 0x3E0 gets
                // 0xFF00, and 0x1F gets 0xFF.
                if (currentSource.depth == 15 && currentSource.combinedMask == 32767) {
                    int[] components = new int[3];
                    int redIndex = currentSource.indexOfMask(31744);
                    components[redIndex] = 16711680;
                    int greenIndex = currentSource.indexOfMask(992);
                    components[greenIndex] = 65280;
                    int blueIndex = currentSource.indexOfMask(31);
                    components[blueIndex] = 255;
                    scratch[0] = new PixelFormat(24, components[0], components[1], components[2], 0);
                }

                // No matches test is made here: this step is always taken, and the 24-bit
                // intermediate becomes the next source.
                if (scratch[0] != null) {
                    chain[index++] = new Rgb555Reorder();
                    break;
                }

                scratch[0] = null;
                // Same for a 16-bit 5-6-5 source with green at 0x07E0, whose 6-bit field maps to
                // the middle byte.
                if (currentSource.depth == 16 && currentSource.combinedMask == 65535
                        && currentSource.greenMask == 2016) {
                    int[] components = new int[3];
                    int redIndex = currentSource.indexOfMask(63488);
                    components[redIndex] = 16711680;
                    int greenIndex = currentSource.indexOfMask(2016);
                    components[greenIndex] = 65280;
                    int blueIndex = currentSource.indexOfMask(31);
                    components[blueIndex] = 255;
                    scratch[0] = new PixelFormat(24, components[0], components[1], components[2], 0);
                }

                if (scratch[0] != null) {
                    chain[index++] = new Rgb565Reorder();
                    break;
                }

                scratch[0] = null;
                // For two 24/32-bit formats, the source's byte fields are mirrored while top-byte
                // alpha stays. For example, red 0xFF, green 0xFF00, blue 0xFF0000 becomes red
                // 0xFF0000, green 0xFF00, blue 0xFF. If that mirrored layout is this format, the
                // shared channel-swap converter is used.
                if ((currentSource.depth == 24 || currentSource.depth == 32)
                        && (currentSink.depth == 24 || currentSink.depth == 32)) {
                    int[] components = new int[4];
                    int redIndex = currentSource.indexOfMask(255);
                    components[redIndex] = 16711680;
                    int greenIndex = currentSource.indexOfMask(65280);
                    components[greenIndex] = 65280;
                    int blueIndex = currentSource.indexOfMask(16711680);
                    components[blueIndex] = 255;
                    int alphaIndex = currentSource.indexOfMask(-16777216);
                    if (alphaIndex >= 0) {
                        components[alphaIndex] = -16777216;
                    }
                    scratch[0] = new PixelFormat(currentSource.depth, components[0], components[1],
                            components[2], components[3]);
                }

                if (scratch[0] != null && matches(scratch[0])) {
                    chain[index++] = channelSwapMapper();
                    break;
                }

                scratch[0] = null;
                // Applies to a 24-bit source, or a 32-bit one with colour in the low three bytes
                // and green at 0xFF00. It is mapped to 5-5-5 in the same field order, and
                // Rgb24To15Mapper is used when that equals this format.
                if (currentSource.depth == 24 || (currentSource.depth == 32
                        && currentSource.colorMask() == 16777215
                        && currentSource.greenMask == 65280)) {
                    int[] components = new int[3];
                    int redIndex = currentSource.indexOfMask(16711680);
                    components[redIndex] = 31744;
                    int greenIndex = currentSource.indexOfMask(65280);
                    components[greenIndex] = 992;
                    int blueIndex = currentSource.indexOfMask(255);
                    components[blueIndex] = 31;
                    scratch[0] = new PixelFormat(15, components[0], components[1], components[2], 0);
                }

                if (scratch[0] != null && matches(scratch[0])) {
                    chain[index++] = new Rgb24To15Mapper();
                    break;
                }

                scratch[0] = null;
                // Same test for a 5-6-5 target, which uses Rgb24To16Mapper.
                if (currentSource.depth == 24 || (currentSource.depth == 32
                        && currentSource.colorMask() == 16777215
                        && currentSource.greenMask == 65280)) {
                    int[] components = new int[3];
                    int redIndex = currentSource.indexOfMask(16711680);
                    components[redIndex] = 63488;
                    int greenIndex = currentSource.indexOfMask(65280);
                    components[greenIndex] = 2016;
                    int blueIndex = currentSource.indexOfMask(255);
                    components[blueIndex] = 31;
                    scratch[0] = new PixelFormat(16, components[0], components[1], components[2], 0);
                }

                if (scratch[0] != null && matches(scratch[0])) {
                    chain[index++] = new Rgb24To16Mapper();
                    break;
                }

                scratch[0] = null;
                // combinedMask 255 at depth 8 is what the palette constructor sets, so palette
                // sources go through a LookupConverter table.
                if (currentSource.depth == 8 && currentSource.combinedMask == 255) {
                    scratch[0] = currentSink;
                }

                if (scratch[0] != null && matches(scratch[0])) {
                    chain[index++] = new LookupConverter(currentSource, scratch[0]);
                    break;
                }

                scratch[0] = null;
                // Any other 8-bit source reaches ShiftLookupMapper.
                if (currentSource.depth == 8) {
                    scratch[0] = currentSink;
                }

                if (scratch[0] != null && matches(scratch[0])) {
                    chain[index++] = new ShiftLookupMapper(currentSource, scratch[0]);
                    break;
                }

                scratch[0] = null;
                // A 24/32-bit source going into an 8-bit sink uses PaletteIndexer.
                if (currentSource.depth == 24 || currentSource.depth == 32) {
                    PixelFormat sinkFormat = currentSink;
                    if (sinkFormat.depth == 8) {
                        scratch[0] = sinkFormat;
                    }
                }

                if (scratch[0] != null && matches(scratch[0])) {
                    chain[index++] = new PaletteIndexer(currentSource, scratch[0]);
                    break;
                }

                // Beyond the specific rules, an indexed format on either side has no generic path,
                // so the search fails with an Error naming both formats.
                if (currentSource.isIndexed() || currentSink.isIndexed()) {
                    throw new Error(new StringBuffer("No matching converter could be found, source ")
                            .append(currentSource).append(", destination ").append(currentSink).toString());
                }

                // The slot is reserved now and filled after the mask analysis below.
                int converterIndex = index++;

                int srcRed = currentSource.redMask;
                int srcGreen = currentSource.greenMask;
                int srcBlue = currentSource.blueMask;
                int srcAlpha = currentSource.alphaMask;
                int dstRed = currentSink.redMask;
                int dstGreen = currentSink.greenMask;
                int dstBlue = currentSink.blueMask;
                int dstAlpha = currentSink.alphaMask;
                int srcRedShift = 0;
                int dstRedShift = 0;
                int srcGreenShift = 0;
                int dstGreenShift = 0;
                int srcBlueShift = 0;
                int dstBlueShift = 0;
                int srcAlphaShift = 0;
                int dstAlphaShift = 0;
                int redDiff = 0;
                int greenDiff = 0;
                int blueDiff = 0;
                int alphaDiff = 0;

                // Each channel repeats this pattern. The maskShift result is the shift that brings
                // the mask down before maskWidth measures it. diff is the source width minus the
                // target width, and each stored shift is 32 minus that shift minus the width. A
                // negative maskShift result leaves the channel's shifts and diff at zero.
                int redShiftStart = StringUtil.maskShift(srcRed);
                int redShiftEnd = StringUtil.maskShift(dstRed);
                if (redShiftStart >= 0 && redShiftEnd >= 0) {
                    int srcWidth = StringUtil.maskWidth(srcRed >>> redShiftStart);
                    int dstWidth = StringUtil.maskWidth(dstRed >>> redShiftEnd);
                    redDiff = srcWidth - dstWidth;
                    srcRedShift = 32 - redShiftStart - srcWidth;
                    dstRedShift = 32 - redShiftEnd - dstWidth;
                }

                int greenShiftStart = StringUtil.maskShift(srcGreen);
                int greenShiftEnd = StringUtil.maskShift(dstGreen);
                if (greenShiftStart >= 0 && greenShiftEnd >= 0) {
                    int srcWidth = StringUtil.maskWidth(srcGreen >>> greenShiftStart);
                    int dstWidth = StringUtil.maskWidth(dstGreen >>> greenShiftEnd);
                    greenDiff = srcWidth - dstWidth;
                    srcGreenShift = 32 - greenShiftStart - srcWidth;
                    dstGreenShift = 32 - greenShiftEnd - dstWidth;
                }

                int blueShiftStart = StringUtil.maskShift(srcBlue);
                int blueShiftEnd = StringUtil.maskShift(dstBlue);
                if (blueShiftStart >= 0 && blueShiftEnd >= 0) {
                    int srcWidth = StringUtil.maskWidth(srcBlue >>> blueShiftStart);
                    int dstWidth = StringUtil.maskWidth(dstBlue >>> blueShiftEnd);
                    blueDiff = srcWidth - dstWidth;
                    srcBlueShift = 32 - blueShiftStart - srcWidth;
                    dstBlueShift = 32 - blueShiftEnd - dstWidth;
                }

                int alphaShiftStart = StringUtil.maskShift(srcAlpha);
                int alphaShiftEnd = StringUtil.maskShift(dstAlpha);
                if (alphaShiftStart >= 0 && alphaShiftEnd >= 0) {
                    int srcWidth = StringUtil.maskWidth(srcAlpha >>> alphaShiftStart);
                    int dstWidth = StringUtil.maskWidth(dstAlpha >>> alphaShiftEnd);
                    alphaDiff = srcWidth - dstWidth;
                    srcAlphaShift = 32 - alphaShiftStart - srcWidth;
                    dstAlphaShift = 32 - alphaShiftEnd - dstWidth;
                } else {
                    srcAlpha = 0;
                    dstAlpha = 0;
                }

                // If no channel loses bits, WidenMapper is chosen; if none gains bits,
                // NarrowMapper; a mix gives BitPermuteMapper. When every diff is zero the first
                // branch wins. Widen gets the source masks, Narrow the target masks, and
                // BitPermute both.
                if (redDiff <= 0 && greenDiff <= 0 && blueDiff <= 0 && alphaDiff <= 0) {
                    chain[converterIndex] = new WidenMapper(srcRedShift, dstRedShift, srcGreenShift,
                            dstGreenShift, srcBlueShift, dstBlueShift, srcAlphaShift, dstAlphaShift,
                            srcRed, srcGreen, srcBlue, srcAlpha);
                } else if (redDiff >= 0 && greenDiff >= 0 && blueDiff >= 0 && alphaDiff >= 0) {
                    chain[converterIndex] = new NarrowMapper(srcRedShift, dstRedShift, srcGreenShift,
                            dstGreenShift, srcBlueShift, dstBlueShift, srcAlphaShift, dstAlphaShift,
                            dstRed, dstGreen, dstBlue, dstAlpha);
                } else {
                    chain[converterIndex] = new BitPermuteMapper(srcRedShift, dstRedShift,
                            srcGreenShift, dstGreenShift, srcBlueShift, dstBlueShift, srcAlphaShift,
                            dstAlphaShift, srcRed, srcGreen, srcBlue, srcAlpha, dstRed, dstGreen,
                            dstBlue, dstAlpha);
                }
                // The generic step always outputs the sink layout, so the matches test below ends
                // the loop.
                scratch[0] = currentSink;
            } while (false);

            // After a step without alpha output the search stops. If an earlier step exists, the
            // step just added is dropped and the chain so far is returned.
            if (!chain[index - 1].hasAlphaOutput) {
                if (index >= 2) {
                    index--;
                }
                break;
            }
            // The search stops once the step's output layout equals this format; otherwise that
            // output becomes the next source.
            if (matches(scratch[0])) {
                break;
            }
            currentSource = scratch[0];
        }

        // One step is returned as is and two are wrapped in a ChainedMapper; any other count ends
        // in an Error.
        if (index == 1) {
            return chain[0];
        } else if (index == 2) {
            return new ChainedMapper(chain[0], chain[1]);
        } else {
            throw new Error(new StringBuffer("todo: ").append(index).toString());
        }
    }

    /**
     * Lists the depth and the four masks in decimal; findConverter's error message uses this text.
     */
    public final String toString() {
        return new StringBuffer("depth=").append(this.depth).append(" redmask=").append(this.redMask).append(" greenmask=").append(this.greenMask).append(" bluemask=").append(this.blueMask).append(" alphamask=").append(this.alphaMask).toString();
    }

    /**
     * Rethrows any Throwable, checked ones included, without declaring it. The return type only
     * lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
        {
            throw (T) t;
        }
}
