package app.audio;

/**
 * Writes the top 16 bits of each int little-endian, one sample every stride bytes.
 */
final class Output16SwapWriter extends OutputWriter {

	final void writeSamples(int[] in, int offset, int n) {
		int i = offset, s;
		int offs = pos;
		int step = stride;
		byte[] out = data;

		// Throws before writing anything when capacity is short.
		if (remaining < n) {
			throw new Error("Buffer too small this.im_sc" + "ount=" + remaining);
		}

		while (i < offset + n) {
			s = in[i++];
			out[offs] = (byte) (s >> 16);
			out[offs + 1] = (byte) (s >> 24);
			offs += step;
		}

		pos = offs;
		remaining -= n;

	}
}
