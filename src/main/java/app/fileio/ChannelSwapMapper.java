/*
 * Exchanges byte 0 and byte 2 of each pixel and leaves bytes 1 and 3 as they are. It handles
 * single pixels, int arrays in place, ints written as 24-bit bytes and 24-bit byte arrays in
 * place, while int-to-byte output throws.
 */
package app.fileio;

/**
 * swaps the lowest and the third byte of each pixel (RGB <-> BGR)
 */
final class ChannelSwapMapper extends AbstractNoShortMapper {

	public ChannelSwapMapper() {
	}

	@Override
	public final int convertPixel(int input) {
		// Example: 0x11223344 keeps 0x11003300, gains 0x44 at byte 2 and 0x22 at byte 0, giving
		// 0x11443322; the 0xff mask after >> 16 drops any sign bits.
		int res = input & 0xff00ff00;
		res |= (input & 0xff) << 16;
		res |= (input >> 16) & 0xff;
		return res;
	}

	@Override
	public final void convertInts(int[] imageData, int off, int end) {
		for (int i = off; i < end; i++) {
			int input = imageData[i];
			int res = input & 0xff00ff00;
			res |= (input & 0xff) << 16;
			res |= (input >> 16) & 0xff;
			imageData[i] = res;
		}
	}

	@Override
	public final void convertIntsToBytes(int[] input, int off, int end, byte[] output, int j) {
		throw new Error("impossible");
	}

	@Override
	public final void convertIntsToRgb24(int[] input, int off, int end, byte[] output, int j) {
		while (off < end) {
			int px = input[off++];
			// The swap comes from the write order alone: byte 2 is written first, then byte 1,
			// then byte 0, and byte 3 is dropped.
			output[j++] = (byte) (px >> 16);
			output[j++] = (byte) (px >> 8);
			output[j++] = (byte) px;
		}
	}

	@Override
	public final void convertBytesToRgb24(byte[] imageData, int off, int end) {
		// end must equal off plus a multiple of three, because each step touches the bytes at i
		// and i + 2.
		for (int i = off; i < end; i+=3) {
			byte r = imageData[i];
			imageData[i] = imageData[i + 2];
			imageData[i + 2] = r;
		}
	}
}
