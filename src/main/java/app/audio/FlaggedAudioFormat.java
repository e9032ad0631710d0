package app.audio;

import javax.sound.sampled.AudioFormat;

/**
 * A copy of an AudioFormat that is flagged while a line is being opened with it.
 */

final class FlaggedAudioFormat extends AudioFormat
{
    private boolean opening;


    public FlaggedAudioFormat(AudioFormat format)
    {
        super(format.getEncoding(), format.getSampleRate(), format.getSampleSizeInBits(),
            format.getChannels(), format.getFrameSize(), format.getFrameRate(), format.isBigEndian());
    }

    public final void setOpening(boolean opening)
    {
        this.opening = opening;
    }

}
