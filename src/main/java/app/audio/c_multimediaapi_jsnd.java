/*
 * Builds audio converters and device objects on javax.sound.sampled. toJavaFormat maps a
 * WaveFormat with tag 1, 6 or 7 to an AudioFormat. createEncoder and createDecoder use it to pair
 * an A-law or µ-law format with a linear one in a JsoundCodecAdapter, in opposite argument orders.
 * isAvailable and isInitialized each probe the sound system once under the instance lock and cache
 * the answer. createChannel and createStream pass JsndAudioPlayer and AudioRecorder the
 * device-side format, taken from the codec when one is given.
 */
package app.audio;

import app.fileio.StringUtil;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;

final class         c_multimediaapi_jsnd        extends CodecFactory
{
    private static String   LOG_TAG = "c_multimediaapi_jsnd";

    /**
     * Each checked flag is set before its probe runs, so a failed probe is not retried and its
     * supported flag stays false.
     */
    private boolean         outputChecked;
    private boolean         inputChecked;
    private boolean         outputSupported;
    private boolean         inputSupported;

    /**
     * Tag 1 is linear PCM, unsigned at 8 bits and signed otherwise; tags 6 and 7 map to A-law and
     * µ-law, and any other tag gives null. The WaveFormat's variable-output flag is passed as the
     * big-endian argument, and its frames-per-second value as the frame rate.
     */
    static AudioFormat  toJavaFormat
    (
        final WaveFormat    wave
    )
    {
        final AudioFormat.Encoding  encoding;
        
        switch (wave.getFormatTag())
        {
        case 1:
            encoding = wave.getBitsPerSample() == 8 ? AudioFormat.Encoding.PCM_UNSIGNED : AudioFormat.Encoding.PCM_SIGNED;
            break;
        case 6:
            encoding = AudioFormat.Encoding.ALAW;
            break;
        case 7:
            encoding = AudioFormat.Encoding.ULAW;
            break;
        default:
            return null;
        }

        return
            new AudioFormat
            (
                encoding,
                (float) wave.getSampleRate(),
                wave.getBitsPerSample(),
                wave.getChannels(),
                wave.getBlockAlign(),
                (float) wave.getFramesPerSecond(),
                wave.isVariableOutput()
            );
    }

    /**
     * Returns a line for info from the first mixer, in AudioSystem order, that supports it and
     * hands one out. With headSpace set, mixers of class com.sun.media.sound.HeadspaceMixer are
     * passed over. A LineUnavailableException is logged and the next mixer is tried; null means no
     * mixer gave a line.
     */
    static DataLine getLine
    (
        final DataLine.Info     info,
        final boolean           headSpace
    )
    {
        final Mixer.Info []     vMixerInfo;
        
        if ((vMixerInfo = AudioSystem.getMixerInfo()) != null)
        {
            for (int i = 0; i < vMixerInfo.length; i++)
            {
                final Mixer     mixer;

                mixer = AudioSystem.getMixer(vMixerInfo[i]);

                if (headSpace && mixer.getClass().getName().equals("com.sun.media.sound.HeadspaceMixer"))
                {
                    continue;
                }
                
                if (mixer.isLineSupported(info))
                {
                    try
                    {
                        return (DataLine) mixer.getLine(info);
                    }
                    catch (LineUnavailableException e)
                    {
                        if (AudioManager.log.isWarnEnabled())
                        {
                            AudioManager.log.warn(LOG_TAG, "create_line", "failed", e);
                        }
                    }
                }
            }
        }
    
        return null;
    }

    public  c_multimediaapi_jsnd()
    {
    }
    
    /**
     * The probe opens and closes the default mixer; any Throwable is logged and leaves the cached
     * answer false.
     */
    public final synchronized boolean    isAvailable()
    {
        if (outputChecked)
        {
            return outputSupported;
        }

        outputChecked = true;

        try
        {
            final Mixer     mx;
            
            (mx = AudioSystem.getMixer(null)).open();
    
            mx.close();
    
            outputSupported = true;
        }
        catch (Throwable t)
        {
            StringUtil.logThrowable(t);
            if (AudioManager.log.isWarnEnabled())
            {
                AudioManager.log.error(LOG_TAG, "is_output_supported", "failed", t);
            }
        }

        return outputSupported;
    }
    
    /**
     * The probe asks AudioSystem for a capture line of 44100 Hz, 16-bit, stereo, signed
     * little-endian PCM. Getting one is enough: it is closed at once without being opened.
     */
    public final synchronized boolean    isInitialized()
    {
        if (inputChecked)
        {
            return inputSupported;
        }
        
        inputChecked = true;
        
        try
        {
            final AudioFormat   format;
            final Line          line;

            format = 
                new AudioFormat
                (
                    44100.0f,
                    16,
                    2,
                    true,
                    false
                );
                
            // dataLineClass is loaded on first use and kept in the static field. A
            // NoClassDefFoundError from loadClass is caught below and leaves the answer false.
            if
            (
                (
                    line =
                        AudioSystem.getLine
                        (
                            new DataLine.Info(dataLineClass == null ? (dataLineClass = loadClass("javax.sound.sampled.TargetDataLine")) : dataLineClass, format)
                        )
                ) != null
            )
            {
                inputSupported = true;

                line.close();
            }
        }
        catch (Throwable t)
        {
            if (AudioManager.log.isWarnEnabled())
            {
                AudioManager.log.error(LOG_TAG, "is_input_supported", "failed", t);
            }
        }
        
        return inputSupported;
    }
    
    private static Class    dataLineClass;

    /**
     * Rethrows ClassNotFoundException as the unchecked NoClassDefFoundError with the same message.
     */
    private static Class    loadClass
    (
        String      className
    )
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * True for 0 and DIRECTION_CAPTURE without probing the sound system; any other value gives
     * false.
     */
    public final boolean    supportsBitDepth
    (
        final int           depth
    )
    {
        if (depth == 0) return true;
        if (depth == DIRECTION_CAPTURE) return true;

        return false;
    }
    
    /**
     * Only non-linear input is handled: PCM, and tags toJavaFormat cannot map, give null. The
     * first PCM target encoding offered is used, and its first target format becomes the linear
     * side. For example, 8000 Hz 16-bit mono gives 8000 * 2 * 1 = 16000 bytes per second. Byte
     * order is carried in the variable-output flag for toJavaFormat to read back.
     */
    public final AudioCodec createEncoder
    (
        final WaveFormat    misc
    )
    {
        {
            final AudioFormat   original;
            AudioFormat         f;
    
            if ((original = toJavaFormat(misc)) == null)
            {
                return null;
            }
    
            if (original.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED) || original.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED))
            {
                return null;
            }
    
            {
                final AudioFormat.Encoding []   encodings;
        
                encodings = AudioSystem.getTargetEncodings(original);
                for (int i = 0; i < encodings.length; i++)
                {
                    if (encodings[i] == AudioFormat.Encoding.PCM_SIGNED || encodings[i] == AudioFormat.Encoding.PCM_UNSIGNED)
                    {
                        final WaveFormat            linear;
                        final AudioFormat []        vFormats;

                        vFormats = AudioSystem.getTargetFormats(encodings[i], original);
                        
                        f = vFormats[0];
                        
                        linear =
                            new WaveFormat
                            (
                                1,
                                (int) (f.getChannels()),
                                (int) (f.getSampleRate()),
                                (int) (f.getSampleRate() * (f.getSampleSizeInBits() / 8) * f.getChannels()),
                                f.getFrameSize(),
                                f.getSampleSizeInBits(),
                                0,
                                null
                            );
                        
                        linear.setVariableOutput(f.isBigEndian());
                        
                        // Encoded format first, then linear.
                        return new JsoundCodecAdapter(misc, linear, original, f);
                    }
                }
            }

            return null;
        }
    }
    
    /**
     * Conversion from the encoded format to 16-bit signed little-endian PCM is checked first,
     * falling back to 8-bit unsigned. For stereo, the frame sizes are 2 << 1 = 4 bytes and 2
     * bytes. If neither is supported, or the tag is linear or unmapped, the result is null.
     */
    public final AudioCodec createDecoder
    (
        final WaveFormat    misc
    )
    {
        AudioFormat     original;
        AudioFormat     f;

        if (misc.getFormatTag() == 1)
        {
            return null;
        }

        if ((original = toJavaFormat(misc)) == null)
        {
            return null;
        }
        
        f = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, original.getSampleRate(), 16, original.getChannels(), original.getChannels() << 1, original.getSampleRate(), false);

        if (AudioSystem.isConversionSupported(original, f) == false)
        {
            f = new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, original.getSampleRate(), 8, original.getChannels(), original.getChannels(), original.getSampleRate(), false);

            if (AudioSystem.isConversionSupported(original, f) == false)
            {
                return null;
            }
        }

        {
            final WaveFormat    linear;

            linear =
                new WaveFormat
                (
                    1,
                    (int) (f.getChannels()),
                    (int) (f.getSampleRate()),
                    (int) (f.getSampleRate() * (f.getSampleSizeInBits() / 8) * f.getChannels()),
                    f.getFrameSize(),
                    f.getSampleSizeInBits(),
                    0,
                    null
                );

            linear.setVariableOutput(f.isBigEndian());

            // Linear format first here, the reverse of createEncoder.
            return new JsoundCodecAdapter(linear, misc, f, original);
        }
    }
    
    /**
     * Delegates to JsndAudioPlayer.isSupported; an Exception is logged at debug level and reported
     * as false.
     */
    public final boolean    canEncode
    (
        final WaveFormat    dataLine
    )
    {
        try
        {
            return JsndAudioPlayer.isSupported(dataLine);
        }
        catch (Exception uhm)
        {
            if (AudioManager.log.isDebugEnabled())
            {
                AudioManager.log.debug(LOG_TAG, "can_play_direct", "format " + dataLine + " not supported", uhm);
            }
        }
        
        return false;
    }
    
    /**
     * Delegates to AudioRecorder.isPcmFormat, with the same handling of exceptions as canEncode.
     */
    public final boolean    canDecode
    (
        final WaveFormat    dataLine
    )
    {
        try
        {
            return AudioRecorder.isPcmFormat(dataLine);
        }
        catch (Exception uhm)
        {
            if (AudioManager.log.isDebugEnabled())
            {
                AudioManager.log.debug(LOG_TAG, "can_record_direct", "format " + dataLine + " not supported", uhm);
            }
        }
        
        return false;
    }
        
    public final CodecChannel  createChannel
    (
        final WaveFormat        wave,
        final AudioCodec        raw
    )
        throws Exception
    {
        WaveFormat          slaveFormat;
        
        // Without a codec the player's device format is the channel format itself; with one, it is
        // the codec's output.
        slaveFormat = raw == null ? wave : raw.getOutputFormat();
        
        return new JsndAudioPlayer(wave, slaveFormat, raw);
    }
    
    public final CodecStream      createStream
    (
        final WaveFormat        wave,
        final AudioCodec        raw
    )
        throws Exception
    {
        WaveFormat              slaveFormat;
        
        // The recorder's device format is the codec's input, or wave when there is no codec; the
        // recorder takes it before wave, unlike the player.
        slaveFormat = raw == null ? wave : raw.getInputFormat();
                
        return new AudioRecorder(slaveFormat, wave, raw);
    }
}
