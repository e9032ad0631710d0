/*
 * Packs 24-bit pixels into 15 bits: bits 19-23 move to 10-14, bits 11-15 to 5-9, and bits 3-7 to
 * 0-4. It handles single pixels, int arrays in place, ints written as shorts, and three-byte
 * groups read into ints. Byte output, 24-bit output and short in-place conversion all throw.
 */
package app.fileio;

/**
 * This converter reduces 24-bit rgb to 15-bit rgb555 by keeping
 * the top 5 bits of each channel.
 */
final class Rgb24To15Mapper extends AbstractIntMapper {
	public final int convertPixel(int px){
		// Example: 0xFF8040 gives 0x7C00 | 0x200 | 0x08 = 0x7E08.
		return (px >> 9) & 0x7C00 | (px >> 6) & 0x3E0 | (px >> 3) & 0x1F;
	}

	public final void convertInts(int[] imageData, int i, int end){
		for (; i < end; i++) {
			int px = imageData[i];
			imageData[i] = (px >> 9) & 0x7C00 | (px >> 6) & 0x3E0 | (px >> 3) & 0x1F;
		}
	}

	@Override
	public final void convertIntsToShorts(int[] input, int i, int end, short[] output, int j){
		while (i < end) {
			int px = input[i++];
			output[j++] = (short) ((px >> 9) & 0x7C00 | (px >> 6) & 0x3E0 | (px >> 3) & 0x1F);
		}
	}

	/**
	 * read 24-bit rgb bytes into 15-bit rgb ints
	 */
	@Override
	public final void convertRgb24ToInts(byte[] input, int i, int end, int[] output, int j){
		while (i < end) {
			// The third byte is not masked, so it is sign-extended, but those extra bits lie above
			// bit 23 and the masks drop them. Each pixel consumes the bytes at i, i + 1 and i + 2,
			// least significant first, and yields one int.
			int lum = (input[i] & 0xff) | ((input[i + 1] & 0xff) << 8) | (input[i + 2] << 16);
			i += 3;
			output[j++] = (lum >> 9) & 0x7C00 | (lum >> 6) & 0x3E0 | (lum >> 3) & 0x1F;
		}
	}

	@Override
	public final void convertIntsToBytes(int[] input, int i, int end, byte[] output, int j){
		throw new Error("impossible");
	}

	@Override
	public final void convertIntsToRgb24(int[] input, int i, int end, byte[] output, int j){
		throw new Error("impossible");
	}

	@Override
	public final void convertBytesToRgb24(byte[] imageData, int i, int end){
		throw new Error("impossible");
	}

	@Override
	public final void convertShorts(short[] imageData, int i, int end){
		throw new Error("impossible");
	}
}
