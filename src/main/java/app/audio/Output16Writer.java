package app.audio;

/**
 * Writes the top 16 bits of each int big-endian, one sample every stride bytes.
 */
final class Output16Writer extends OutputWriter {

	final void writeSamples(int[] in, int offset, int n) {
		int i = offset, s, end = offset + n;
		int offs = pos;
		int step = stride;
		byte[] out = data;

		// Throws before writing anything when capacity is short.
		if (remaining < n) {
			throw new Error("Buffer too small");
		}

		while (i < end) {
			s = in[i++];
			out[offs] = (byte) (s >> 24);
			out[offs + 1] = (byte) (s >> 16);
			offs += step;
		}

		pos = offs;
		remaining -= n;

	}
}
