package app.audio;

/**
 * Reads little-endian 16-bit samples into the top half of each int, advancing pos by stride and
 * remaining by the count returned.
 */
final class Input16SwapReader extends InputReader {

    final int readSamples(int[] out, int p, int num) {
        int left;
        int offs = pos;
        int remain = remaining;
        int step = stride;
        byte[] in = data;
        left = ((remain > num) ? num : remain);
        int end = p + left;
        if (!mix) {
            while (p < end) {
                out[p++] = ((in[offs] & 0xFF) << 16) | ((in[offs + 1] & 0xFF) << 24);
                offs += step;
            }
        } else {
            while (p < end) {
                int l = out[p] >> 16;
                // Low byte comes first and the high byte keeps its sign; the sum is clamped to 16
                // bits, so -30000 plus -10000 gives -32768.
                l += (in[offs] & 0xFF | (in[offs + 1] << 8));
                if (l > 32767)
                    l = 32767;
                else if (l < -32768)
                    l = -32768;
                out[p++] = l << 16;
                offs += step;
            }
        }
        this.pos = offs;
        this.remaining -= left;
        return left;
    }
}
