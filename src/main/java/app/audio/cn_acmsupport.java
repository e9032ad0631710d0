package app.audio;

/**
 * Encapsulates a Win32 ACM (Audio Compression Manager) stream.
 * The ACM is accessed via native function calls.
 *
 * @see AcmConverter
 */

final class cn_acmsupport
{
    private static String tag = "cn_acmsupport";

    private WaveFormat sourceFormat, targetFormat;
    private int lastInputSize, lastOutputSize;
    private long streamHandle;


    public cn_acmsupport()
    {
    }


    /**
     * Queries the ACM suggested format for a given stream format.
     * @param srcFormat source format
     * @param dstFormat format object that receives the destination format
     * @return true if the ACM can provide a destination format
     */

    public final boolean suggestFormat(WaveFormat srcFormat, WaveFormat dstFormat)
    {
        byte[] src = new byte[512];
        byte[] dst = new byte[512];

        srcFormat.writeHeader(src, 0, true);
        dstFormat.writeHeader(dst, 0, true);

        boolean suggested;
        try {
            suggested = n_acmfmtsuggest(src, dst);
        } catch (UnsatisfiedLinkError e) {
            if (AudioManager.log.isEnabled()) AudioManager.log.error(tag, "find_suggested", "JNI call failed", e);
            return false;
        }
        if (suggested) {
            try {
                dstFormat.overwrite(WaveFormat.parseHeader(dst, 0, dst.length));
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Opens an ACM stream.
     * @param srcFormat source format
     * @param dstFormat destination format
     * @return true if ACM stream could be obtained
     */

    public final boolean open(WaveFormat srcFormat, WaveFormat dstFormat)
    {
        byte[] src = new byte[512];
        byte[] dst = new byte[512];

        srcFormat.writeHeader(src, 0, true);
        dstFormat.writeHeader(dst, 0, true);

        streamHandle = n_acmstreamopen(src, dst);
        if (streamHandle != 0) {
            byte[] codecName = new byte[128];
            sourceFormat = srcFormat;
            targetFormat = dstFormat;
            n_getname(streamHandle, codecName);
            lastInputSize = -1;
            lastOutputSize = -1;
            return true;
        } else {
            return false;
        }
    }

    public final boolean ensureOpen()
    {
        if (streamHandle != 0) {
            return true;
        } else {
            return open(sourceFormat, targetFormat);
        }
    }

    public final boolean reset()
    {
        if (streamHandle != 0)
            n_reset(streamHandle);
        return true;
    }

    /**
     * Converts an input buffer to an output buffer.
     * @param in input buffer
     * @param out output buffer
     * @param frameIndex number of conversions since the stream was opened or reset
     * @return return code (bit flags)
     */

    public final int convert(AudioBuffer in, AudioBuffer out, int frameIndex)
    {
        int limit = in.length;
        if (limit < sourceFormat.getBlockAlign()) {
            return 1;
        }

        int convSize;
        if (limit > lastInputSize) {
            // double the input size until the ACM reports a usable output size
            for (;;) {
                convSize = n_getoutbuffersize(streamHandle, limit);
                lastInputSize = limit;
                lastOutputSize = convSize;
                if (convSize != 0 || limit >= sourceFormat.getAvgBytesPerSecond()) break;
                limit <<= 1;
            }
        } else {
            convSize = lastOutputSize;
        }

        int outLen = convSize;
        if (outLen == 0) {
            return 8;
        }
        byte[] sa = out.data;
        int[] meta = new int[4];
        if (sa != null && outLen <= sa.length) {
        } else {
            sa = new byte[outLen];
            out.data = sa;
        }
        out.offset = 0;
        out.length = outLen;

        int flags = out.length;
        meta[0] = in.offset;
        meta[1] = in.length;
        meta[2] = out.offset;
        meta[3] = flags;

        boolean success = n_convert(streamHandle, in.data, sa, meta, frameIndex == 0, in.isEndOfStream());
        if (!success) {
            return 1;
        }

        in.offset = meta[0];
        in.length = meta[1];
        out.offset = meta[2];
        out.length = meta[3];

        int rc = 0;
        if (out.length == 0)
            rc |= 4;
        if (meta[1] > 0)
            rc |= 2;
        return rc;
    }

    public final boolean close()
    {
        if (streamHandle != 0) {
            n_close(streamHandle);
            streamHandle = 0;
        }
        return true;
    }

    protected final void finalize()
    {
        if (streamHandle != 0) {
            n_close(streamHandle);
            streamHandle = 0;
        }
    }

    private native boolean n_acmfmtsuggest(byte[] src, byte[] dst);
    private native long n_acmstreamopen(byte[] src, byte[] dst);
    private native int n_getname(long handle, byte[] buf);
    private native void n_reset(long handle);
    private native void n_close(long handle);
    private native int n_getoutbuffersize(long handle, int inbytes);
    private native boolean n_convert(long streamHandle, byte[] in, byte[] out,
                    int[] inbytes, boolean start, boolean finish);
}
