package app.audio;

/**
 * Reads unsigned 8-bit samples, where 128 is silence, into the top byte of each int.
 */
final class Input8Reader extends InputReader {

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
                out[p++] = ((in[offs] & 0xFF) - 128) << 24;
                offs += step;
            }
        } else {
            while (p < end) {
                // Moves the centred byte to 16-bit scale before adding, so byte 255 adds 127 << 8
                // = 32512; the sum is clamped to 16 bits.
                int l = ((out[p] >> 16) + (((in[offs] & 0xFF) - 128) << 8));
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
