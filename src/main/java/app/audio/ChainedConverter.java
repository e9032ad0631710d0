/*
 * Runs a sequence of codecs as one, with the caller's in buffer feeding the first stage and out
 * receiving the last. Between them two scratch buffers alternate, so each stage reads what the
 * previous one wrote. For each stage, bytes it left unconsumed are copied aside (carry, sized by
 * pending) and put in front of its input on the next combine call; close and reset clear them
 * after closing or resetting every stage. The result joins the first stage's bits 1 and 2 with bit
 * 4 from the last stage or from an early stop.
 */
package app.audio;

/**
 * Chains an array of codecs to a combined codec.
 */

final class ChainedConverter extends AudioCodec
{
    private byte[][] carry;
    private int[] pending;
    private AudioBuffer[] buffers;
    private int stageCount;
    private AudioCodec[] stages;


    public ChainedConverter(AudioCodec[] codecs)
    {
        // At least one codec is required; an empty array throws here.
        super(codecs[0].getInputFormat(), codecs[codecs.length - 1].getOutputFormat());

        this.stageCount = codecs.length;
        this.stages = codecs;

        // Stage i reads buffers[i % 2] and writes buffers[(i + 1) % 2], so the buffer a stage
        // writes is the one the next reads: stage 0 reads in and writes buffers[1], stage 1 reads
        // buffers[1] and writes buffers[0].
        this.buffers = new AudioBuffer[2];
        this.buffers[0] = new AudioBuffer();
        this.buffers[1] = new AudioBuffer();

        this.pending = new int[stageCount];
        this.carry = new byte[stageCount][];
    }

    /**
     * Stops at the first stage that fails to open, leaving earlier stages open.
     */
    public final boolean open()
    {
        for (int i = 0; i < stageCount; i++) {
            if (!stages[i].open()) {
                return false;
            }
        }
        return true;
    }

    public final boolean close()
    {
        boolean ok = true;
        for (int i = 0; i < stageCount; i++) {
            ok &= stages[i].close();
            pending[i] = 0;
            carry[i] = null;
        }
        return ok;
    }

    public final boolean reset()
    {
        boolean ok = true;
        for (int i = 0; i < stageCount; i++) {
            ok &= stages[i].reset();
            pending[i] = 0;
            carry[i] = null;
        }
        return ok;
    }

    public final int combine(AudioBuffer in, AudioBuffer out)
    {
        AudioCodec codec;
        AudioBuffer buf, obuf;
        int i, rc, lrc = 0, frc = 0;
        boolean first, last;

        for (i = 0; i < stageCount; i++) {
            codec = stages[i];

            if (i == 0) {
                buf = in;
                first = true;
            } else {
                buf = buffers[i % 2];
                first = false;
            }

            if (i + 1 == stageCount) {
                obuf = out;
                last = true;
            } else {
                obuf = buffers[(i + 1) % 2];
                last = false;
            }

            // The new bytes are shifted right by the carried count, into a larger array if needed,
            // before the carry is copied to index 0. Doing it the other way round would overwrite
            // new bytes when the same array is reused. Example: 3 carried plus 10 new bytes gives
            // length 13 at offset 0.
            if (pending[i] > 0) {
    // prepend the input left over from the previous call
    byte[] xcarry = carry[i];
    int pendingBytes = pending[i];
    byte[] refInBuf = xcarry;
    AudioBuffer thisBuf = buf;
    byte[] thisBufData = buf.data;
    byte[] source = thisBufData;

    int offset = pendingBytes;
    // sink only grows
    if (thisBufData == null || thisBufData.length < thisBuf.length + offset) {
        thisBufData = new byte[thisBuf.length + offset];
        thisBuf.data = thisBufData;
    }
    if (thisBuf.length > 0) System.arraycopy(source, thisBuf.offset, thisBufData, offset, thisBuf.length);

    System.arraycopy(refInBuf, 0, thisBufData, 0, pendingBytes);

    thisBuf.offset = 0;
    thisBuf.length += pendingBytes;
            }
            // Every stage inherits the end-of-stream flag of the chain input.
            buf.setEndOfStream(in.isEndOfStream());

            // With nothing to convert and more input still to come, the chain stops and reports
            // bit 4, plus bit 1 when it is the first stage.
            if (buf.length == 0 && !buf.isEndOfStream()) {
                if (first) {
                    lrc |= 1;
                }
                frc |= 4;
                break;
            }

            obuf.offset = 0;
            obuf.length = 0;

            WaveFormat xfmt = codec.getInputFormat();
            WaveFormat yfmt = codec.getOutputFormat();

            // Estimates output capacity by scaling the input array length, not its filled length,
            // by the ratio of byte rates. The result is clamped to at least one output block and
            // at most one second of output, and otherwise padded by one block. Example: a
            // 4000-byte array from 16000 to 8000 bytes per second with block 4 gives 2000 + 4 =
            // 2004.
            int freq = (int) ((long) yfmt.getAvgBytesPerSecond() * ((buf.data).length) / xfmt.getAvgBytesPerSecond());
            if (freq < yfmt.getBlockAlign()) {
                freq = yfmt.getBlockAlign();      // truncation guard
            } else if (freq > yfmt.getAvgBytesPerSecond()) {
                freq = yfmt.getAvgBytesPerSecond();     // max fmt.
            } else {
                freq += yfmt.getBlockAlign();    // safety buffer
            }

            // The output array only grows; a larger existing one is reused.
            if (obuf.data == null || obuf.data.length < freq) {
                obuf.data = new byte[freq];
            }

            rc = codec.combine(buf, obuf);
            if (first) {
                lrc = rc;
            }
            if (last) {
                frc = rc;
            }

            // bit 8 aborts the whole chain
            if ((rc & 8) != 0) {
                // Returns at once, without storing leftovers for this stage or running the later
                // ones.
                return 8;
            } else if ((rc & 2) != 0 || (rc & 1) != 0) {
    // keep the unconsumed input for the next call
    byte[] xstash;
    // Bits 1 or 2 mean input remains: it is copied from buf.offset into this stage's carry array,
    // which is reused when large enough.
    byte[] rinBuf = buf.data;
    int rsize = buf.length;
    if (rsize > 0) {
        if ((xstash = carry[i]) == null || xstash.length < rsize) {
            xstash = new byte[rsize];
            carry[i] = xstash;
        }
        System.arraycopy(rinBuf, buf.offset, xstash, 0, rsize);
    }
                pending[i] = rsize;
            } else {
                pending[i] = 0;
            }

            // Bit 4 from a stage stops the chain unless the input has ended, in which case later
            // stages still run to flush.
            if ((rc & 4) != 0 && !in.isEndOfStream()) {
                frc |= 4;
                break;
            }
        }
        return (lrc & 3) | (frc & 4);
    }

}
