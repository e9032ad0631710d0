package app.audio;

/**
 * Writes the top byte of each int as unsigned 8-bit; the lower 24 bits are dropped.
 */
final class Output8Writer extends OutputWriter {

    final void writeSamples(int[] in, int offset, int n) {
        int i = offset, s;
        int offs = pos;
        int step = stride;
        byte[] out = data;

        if (remaining < n) {
            throw new Error("Buffer too small");
        }

        while (i < offset + n) {
            s = in[i++];
            // Adding 128 shifts signed to unsigned: top byte -128 becomes 0 and 0 becomes 128.
            out[offs] = (byte) ((s >> 24) + 128);
            offs += step;
        }

        pos = offs;
        remaining -= n;

    }
}
