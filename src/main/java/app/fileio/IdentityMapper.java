/*
 * Passes pixels through unchanged. Every in-place method does nothing, and the methods that write
 * to a narrower array only cut each int down to the size of that array.
 */
package app.fileio;

/**
 * A color converter which just passes the pixels through,
 * doing nothing.
 */
final class IdentityMapper extends ColorConverter {
    public IdentityMapper(){
      super((byte)0);
    }

    public final int convertPixel(int px){
      return px;
    }

    public final void convertBytes(byte[] imageData, int i, int end){
    }

    public final void convertBytesToRgb24(byte[] imageData, int i, int end){
    }

    public final void convertShorts(short[] imageData, int i, int end){
    }

    public final void convertInts(int[] imageData, int i, int end){
    }

    public final void convertIntsToBytes(int[] input, int i, int end, byte[] output, int j){
      while (i < end) {
        // The cast keeps the low 8 bits, so 0x1234 is stored as 0x34.
        output[j++] = (byte) input[i++];
      }
    }

    public final void convertIntsToRgb24(int[] input, int i, int end, byte[] output, int j){
      while (i < end) {
        int px = input[i++];
        // Three bytes are written per pixel, least significant first; byte 3 of the int is
        // dropped.
        output[j++] = (byte) px;
        output[j++] = (byte) (px >> 8);
        output[j++] = (byte) (px >> 16);
      }
    }

    public final void convertIntsToShorts(int[] input, int i, int end, short[] output, int j){
      while (i < end) {
        output[j++] = (short) input[i++];
      }
    }
}
