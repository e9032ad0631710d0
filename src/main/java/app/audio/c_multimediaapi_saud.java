/*
 * Acts as a CodecFactory that offers no encoders, decoders or streams and only builds
 * DirectAudioPlayer channels for uncoded data. It counts as available while the sun.audio
 * AudioPlayer thread is alive. Whether a format can be encoded is decided by
 * DirectAudioPlayer.isSupported; any exception from it is logged at debug level and answered with
 * false.
 */
package app.audio;

import sun.audio.AudioPlayer;

final class c_multimediaapi_saud extends CodecFactory
{
    private static String tag = "c_multimediaapi_saud";


    public c_multimediaapi_saud()
    {
    }

    public final synchronized boolean isAvailable()
    {
        // AudioPlayer.player is treated as a Thread, so availability ends when that thread has
        // finished.
        Thread thread = (Thread) AudioPlayer.player;
        return thread.isAlive();
    }

    public final synchronized boolean isInitialized()
    {
        return false;
    }


    public final AudioCodec createEncoder(WaveFormat format)
    {
        return null;
    }

    public final AudioCodec createDecoder(WaveFormat format)
    {
        return null;
    }

    public final boolean canEncode(WaveFormat format)
    {
        try {
            return DirectAudioPlayer.isSupported(format);
        } catch (Exception e) {
            if (AudioManager.log.isEnabled())
                AudioManager.log.debug(tag, "can_play_direct", "format " + format + " not supported", e);
            return false;
        }
    }

    public final boolean canDecode(WaveFormat format)
    {
        return false;
    }

    public final CodecChannel createChannel(WaveFormat format, AudioCodec codec) throws Exception
    {
        // The direct player takes raw data only, so any codec is refused with an exception.
        if (codec != null)
            throw new Exception("This player can't handle a codec");
        return new DirectAudioPlayer(format);
    }

    public final CodecStream createStream(WaveFormat format, AudioCodec codec) throws Exception
    {
        // not playable
        throw new Exception("not supported");
    }

    public final boolean supportsBitDepth(int bitdepth)
    {
        return false;
    }


}
