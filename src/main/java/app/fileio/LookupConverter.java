/*
 * Converts 8-bit palette indices by table lookup. The constructor pushes a copy of the source
 * palette through the converter from the palette's parent format to the target, so every method
 * only swaps an index for a precomputed target pixel.
 */
package app.fileio;

class LookupConverter extends ColorConverter {
    /**
     * Holds one entry per palette slot, already in the target format. An index at or beyond its
     * length throws ArrayIndexOutOfBoundsException.
     */
    protected int[] lookupTable;

    public LookupConverter(PixelFormat source, PixelFormat target) {
        // source must be indexed so that parent is set. This gets the conversion from the
        // palette's own layout to the target.
        ColorConverter lookupConversionChain = target.findConverter(source.parent);
        int[] palette = source.getPalette();
        // Converting the cloned palette in place turns it into the lookup table, leaving the
        // source format's palette untouched.
        lookupConversionChain.convertInts(palette, 0, palette.length);
        this.lookupTable = palette;
    }

    public int convertPixel(int density) {
        // Only the low 8 bits pick the entry, so 0x1FF reads slot 255.
        return this.lookupTable[density & 255];
    }

    public void convertBytes(byte[] data, int readIndex, int length) {
        int[] paletteTable = this.lookupTable;
        // readIndex and length are start and end positions in the same array, not a count.
        while (readIndex < length) {
            // The cast keeps only the low 8 bits of the table entry; the short variant below keeps
            // the low 16 bits.
            data[readIndex] = (byte) paletteTable[data[readIndex] & 255];
            readIndex++;
        }
    }

    public void convertShorts(short[] data, int readIndex, int length) {
        int[] paletteTable = this.lookupTable;
        while (readIndex < length) {
            data[readIndex] = (short) paletteTable[data[readIndex] & 255];
            readIndex++;
        }
    }

    public void convertInts(int[] data, int readIndex, int length) {
        int[] paletteTable = this.lookupTable;
        while (readIndex < length) {
            data[readIndex] = paletteTable[data[readIndex] & 255];
            readIndex++;
        }
    }

    public void convertIntsToBytes(int[] data, int readIndex, int length, byte[] outData, int writeIndex) {
        int[] paletteTable = this.lookupTable;
        while (readIndex < length) {
            outData[writeIndex] = (byte) paletteTable[data[readIndex] & 255];
            readIndex++;
            writeIndex++;
        }
    }

    public void convertIntsToShorts(int[] data, int readIndex, int length, short[] outData, int writeIndex) {
        int[] paletteTable = this.lookupTable;
        while (readIndex < length) {
            outData[writeIndex] = (short) paletteTable[data[readIndex] & 255];
            readIndex++;
            writeIndex++;
        }
    }

    public void convertBytesToRgb24(byte[] data, int readIndex, int length) {
        int[] paletteTable = this.lookupTable;
        int rgbValue;
        // Each pass reads the index at readIndex and overwrites that byte and the next two with
        // the entry's low, middle and high bytes. Only bytes at start, start+3, start+6 and so on
        // are read as indices.
        while (readIndex < length) {
            rgbValue = paletteTable[data[readIndex] & 255];
            data[readIndex++] = (byte) rgbValue;
            data[readIndex++] = (byte) (rgbValue >> 8);
            data[readIndex++] = (byte) (rgbValue >> 16);
        }
    }

    public void convertIntsToRgb24(int[] data, int readIndex, int length, byte[] outData, int writeIndex) {
        int[] paletteTable = this.lookupTable;
        int rgbValue;
        // Each int index yields three bytes, low byte first, so indices 0..2 fill outData
        // positions writeIndex to writeIndex+8.
        while (readIndex < length) {
            rgbValue = paletteTable[data[readIndex] & 255];
            readIndex++;
            outData[writeIndex++] = (byte) rgbValue;
            outData[writeIndex++] = (byte) (rgbValue >> 8);
            outData[writeIndex++] = (byte) (rgbValue >> 16);
        }
    }
}
