/*
 * Builds converters and device objects on the cn_mmsupport and cn_acmsupport classes. Device
 * presence is probed once per direction through cn_mmsupport.getDeviceCount and cached under the
 * instance lock; isAvailable and canEncode pass 1, while isInitialized and canDecode pass 2. The
 * converter factories pair the given format with a suggested or 16-bit linear format in an
 * AcmConverter. Those factories and the format checks return null or false whenever
 * cn_mmsupport.isAvailable() is false.
 */
package app.audio;


final class         c_multimediaapi_mms         extends CodecFactory
{
    private static String   LOG_TAG = "c_multimediaapi_mms";

    /**
     * Each checked flag is set before its device count is read, so the answer is computed once and
     * then returned from cache.
     */
    private boolean         outputChecked;
    private boolean         inputChecked;
    private boolean         outputSupported;
    private boolean         inputSupported;

    public                          c_multimediaapi_mms
    (
    )
    {
    }
    
    public final synchronized boolean   isAvailable
    (
    )
    {
        if (outputChecked)
        {
            return outputSupported;
        }
        
        outputChecked = true;
        
        if (cn_mmsupport.getDeviceCount(1) > 0)
        {
            outputSupported = true;
        }

        return outputSupported;
    }
    
    public final synchronized boolean   isInitialized
    (
    )
    {
        if (inputChecked)
        {
            return inputSupported;
        }
        
        inputChecked = true;
        
        if (cn_mmsupport.getDeviceCount(2) > 0)
        {
            inputSupported = true;
        }

        return inputSupported;
    }
    
    /**
     * Ignores depth and reports only whether cn_mmsupport is available.
     */
    public final boolean    supportsBitDepth
    (
        final int           depth
    )
    {
        return
            cn_mmsupport.isAvailable();
    }

    /**
     * linear starts as a tag-1 placeholder with zero channels, rate and sizes. suggestFormat
     * receives it with original before open, and both must succeed or null is returned. The
     * converter takes original first, then linear.
     */
    public final AudioCodec createEncoder
    (
        final WaveFormat    original
    )
    {
        if (!cn_mmsupport.isAvailable())
        {
            return null;
        }
        
        {
            final cn_acmsupport         acm;
            final WaveFormat            linear;
            
            acm = new cn_acmsupport();
            linear = new WaveFormat(1, 0, 0, 0, 0, 0, 0, null);
            
            if (!acm.suggestFormat(original, linear) ||
                !acm.open(original, linear))
            {
                return null;
            }
            else
            {
                return
                    new AcmConverter
                    (
                        original,
                        linear,
                        acm
                    );
            }
        }
    }
    
    public final AudioCodec createDecoder
    (
        final WaveFormat    original
    )
    {
        if (!cn_mmsupport.isAvailable())
        {
            return null;
        }
        
        {
            final cn_acmsupport         acm;
            final WaveFormat            linear;
            
            // The linear side is 16-bit with original's channels and rate. With 2 channels at 8000
            // Hz, the multiplication binds before the shift: 2 * 8000 << 1 = 32000 bytes per
            // second, and block align (2 << 4) / 8 = 4.
            linear =
                new WaveFormat
                (
                    1,
                    original.getChannels(),
                    original.getSampleRate(), 
                    original.getChannels() * original.getSampleRate() << 1, 
                    (original.getChannels() << 4) / 8,
                    16,
                    0,
                    null
                );
            
            acm = new cn_acmsupport();
            
            // The linear format is the source passed to open, so it goes first here and also first
            // to the converter.
            if (!acm.open(linear, original))
            {
                return null;
            }
            else
            {
                return
                    new AcmConverter
                    (
                        linear,
                        original,
                        acm
                    );
            }
        }
    }

    /**
     * Checks library availability and a positive device count for argument 1 before building a
     * cn_mmsupport to test the format. Exceptions are logged at debug level and give false.
     */
    public final boolean    canEncode
    (
        final WaveFormat    dataLine
    )
    {
        try
        {
            if (!cn_mmsupport.isAvailable())
            {
                return false;
            }
        
            if (cn_mmsupport.getDeviceCount(1) <= 0)
            {
                return false;
            }
        
            return (new cn_mmsupport(1)).isFormatSupported(dataLine);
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
     * Same steps as canEncode, with argument 2 for both the device count and the cn_mmsupport
     * instance.
     */
    public final boolean    canDecode
    (
        final WaveFormat    dataLine
    )
    {
        try
        {
            if (!cn_mmsupport.isAvailable() ||
                cn_mmsupport.getDeviceCount(2) <= 0
            )
            {
                return false;
            }
        
            return (new cn_mmsupport(2)).isFormatSupported(dataLine);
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
        
        return new NativeAudioPlayer(wave, slaveFormat, raw);
    }
    
    public final CodecStream      createStream
    (
        final WaveFormat        wave,
        final AudioCodec        raw
    )
        throws Exception
    {
        WaveFormat              slaveFormat;
        
        // The recorder's device format is the codec's input, or wave when there is no codec, and
        // it is passed before wave.
        slaveFormat = raw == null ? wave : raw.getInputFormat();
                
        return new MultimediaRecorder(slaveFormat, wave, raw);
    }
}
