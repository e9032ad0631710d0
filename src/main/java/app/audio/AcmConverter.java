/*
 * Adapts a cn_acmsupport stream to the AudioCodec interface by forwarding open, close, reset and
 * combine to it, while counting conversions since the last close or reset.
 */
package app.audio;

/**
 * Codec backed by an ACM stream.
 */

final class AcmConverter extends AudioCodec
{
    private cn_acmsupport codec;
    private int frameIndex;


    public AcmConverter(WaveFormat inputFormat, WaveFormat outputFormat, cn_acmsupport codec)
    {
        super(inputFormat, outputFormat);
        this.codec = codec;
    }

    public final boolean open()
    {
        return codec.ensureOpen();
    }

    public final boolean close()
    {
        frameIndex = 0;
        return codec.close();
    }

    public final boolean reset()
    {   frameIndex = 0;
        return codec.reset();
    }

    public final int combine(AudioBuffer in, AudioBuffer out)
    {
        // The count before incrementing is passed, so the first conversion after construction,
        // close or reset sends 0.
        int rc = codec.convert(in, out, frameIndex);
        frameIndex++;
        return rc;
    }

}
