/*
 * Abstract pixel converter. Subclasses map one packed int pixel and convert runs of int, short or
 * byte pixels, in place or into another array, including output as three bytes per pixel; the base
 * class only turns three-byte pixels into converted ints.
 */
package app.fileio;

public abstract class ColorConverter
{
    /**
     * This is false only when the byte-taking constructor is used. findConverter stops adding
     * steps after a converter whose flag is false.
     */
    public boolean hasAlphaOutput;

    protected ColorConverter(byte dummy) {
        this.hasAlphaOutput = false;
    }

    protected ColorConverter() {
        this.hasAlphaOutput = true;
    }

    public abstract int convertPixel(int density);

    public abstract void convertInts(int[] data, int index, int length);

    public abstract void convertShorts(short[] data, int index, int length);

    public abstract void convertBytes(byte[] data, int index, int length);

    public abstract void convertBytesToRgb24(byte[] data, int index, int length);

    public abstract void convertIntsToBytes(int[] data, int index, int length, byte[] outData, int outIndex);

    public abstract void convertIntsToShorts(int[] data, int index, int length, short[] outData, int outIndex);

    public abstract void convertIntsToRgb24(int[] data, int index, int length, byte[] outData, int outIndex);

    public void convertRgb24ToInts(byte[] data, int start, int length, int[] destData, int destStart) {
        int index = start;
        int outIndex = destStart;
        // length is an end position in data, not a count. Each pixel is read low byte first, so
        // bytes 0x10, 0x20, 0x30 form 0x302010 before convertPixel sees it.
        while (index < length) {
            destData[outIndex] = convertPixel((data[index] & 255)
                    | ((data[index + 1] & 255) << 8) | ((data[index + 2] & 255) << 16));
            outIndex++;
            index += 3;
        }
    }
}
