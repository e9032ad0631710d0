/*
 * Widens 15-bit pixels to 24 bits, either as one int, in place over an int array, or written as
 * three bytes per pixel, least significant first. Byte output, 24-bit in-place conversion and the
 * short methods all throw. Each five-bit field moves to the top of its byte, and its top three
 * bits are copied into the low three bits, so 0 stays 0 and 31 becomes 255.
 */
package app.fileio;

/**
 * Expands 15-bit rgb555 pixels to 24-bit rgb, filling the low bits
 * of each channel with its top bits. So,
 * 0rrrrrgg gggbbbbb becomes:
 * rrrrrrrr gggggggg bbbbbbbb
 */
final class Rgb555Reorder extends AbstractNoShortMapper {
    public final int convertPixel(int px){
      // Bits 10-14 go to 19-23 and bits 12-14 to 16-18; a field value of 16 (0x4000) becomes 0x80
      // | 0x04 = 0x84. Bit 15 is ignored.
      int res = (px & 0x7c00) << 9;
      res |= (px & 0x7000) << 4;
      // Bits 5-9 go to 11-15 and bits 7-9 to 8-10.
      res |= (px & 0x3e0) << 6;
      res |= (px & 0x380) << 1;
      // Bits 0-4 go to 3-7 and bits 2-4 to 0-2.
      res |= (px & 0x1f) << 3;
      res |= (px & 0x1c) >> 2;
      return res;
    }

    @Override
    public final void convertInts(int[] imageData, int i, int end){
      for (; i < end; i++) {
        int px = imageData[i];
        int res = (px & 0x7c00) << 9;
        res |= (px & 0x7000) << 4;
        res |= (px & 0x3e0) << 6;
        res |= (px & 0x380) << 1;
        res |= (px & 0x1f) << 3;
        res |= (px & 0x1c) >> 2;
        imageData[i] = res;
      }
    }

    @Override
    public final void convertIntsToBytes(int[] input, int i, int end, byte[] output, int j){
      throw new Error("impossible");
    }

    @Override
    public final void convertIntsToRgb24(int[] input, int i, int end, byte[] output, int j){
      while (i < end) {
        int px = input[i++];
        int res = (px & 0x7c00) << 9;
        res |= (px & 0x7000) << 4;
        res |= (px & 0x3e0) << 6;
        res |= (px & 0x380) << 1;
        res |= (px & 0x1f) << 3;
        res |= (px & 0x1c) >> 2;
        output[j++] = (byte) res;
        output[j++] = (byte) (res >> 8);
        output[j++] = (byte) (res >> 16);
      }
    }

    @Override
    public final void convertBytesToRgb24(byte[] imageData, int i, int end){
      throw new Error("impossible");
    }
}
