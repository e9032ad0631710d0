/*
 * Builds audio converters on top of the javax.media plug-in registry. At class load it adds two
 * tag-to-name pairs to WavAudioFormat's maps and then passes those maps to WaveFormat.
 * createEncoder asks findPlaybackCodec for an opened codec that turns the given encoded format
 * into LINEAR, and wraps it with a derived linear WaveFormat in a JmfCodecAdapter. createDecoder
 * goes the other way through findCaptureCodec, which searches LINEAR-to-encoding codecs and may
 * rewrite the caller's WaveFormat in place. Both searches start from toJmfFormats and return null
 * rather than throwing when nothing fits; channel and stream creation always throw, and the
 * availability and direct-format queries always report false.
 */
package app.audio;

import app.fileio.ProtoBuffer;
import app.fileio.StringUtil;
import com.sun.media.SimpleGraphBuilder;
import com.sun.media.format.WavAudioFormat;

import java.util.Arrays;
import java.util.Vector;

import javax.media.Codec;
import javax.media.Format;
import javax.media.PlugInManager;
import javax.media.ResourceUnavailableException;
import javax.media.control.BitRateControl;
import javax.media.format.AudioFormat;

final class         c_multimediaapi_jmf         extends CodecFactory
{
    /**
     * Linear sample sizes findCaptureCodec proposes as codec input, 16 bits tried before 8 bits.
     */
    private static final    int []              SAMPLE_SIZES    = { 16, 8 };
    /**
     * Endian values findCaptureCodec tries in turn; they only affect the second and third
     * output-format proposals, not the linear input it builds.
     */
    private static final    int []              ENDIANS         = { 0, 1 };
    
    /**
     * Encoding names for which the plug-in named com.ibm.media.codec.audio.ACMCodec is passed over
     * in both codec searches; filled once in the static block and only read afterwards.
     */
    private static Vector   voxwareFormats;

    /**
     * The two tag/name pairs are registered before the maps are passed to WaveFormat, so at that
     * moment the maps already hold them.
     */
    static
    {
        registerFormat(20, "g723");
        registerFormat(80, "mpegaudio");

        WaveFormat.registerNameTable(WavAudioFormat.formatMapper);
        WaveFormat.registerTagTable(WavAudioFormat.reverseFormatMapper);

        voxwareFormats = new Vector();
        
        voxwareFormats.addElement("voxwareac8");
        voxwareFormats.addElement("voxwareac10");
        voxwareFormats.addElement("voxwareac16");
        voxwareFormats.addElement("voxwareac20");
        voxwareFormats.addElement("voxwaremetasound");
        voxwareFormats.addElement("voxwaremetavoice");
    }

    /**
     * Records a two-way link in WavAudioFormat's shared maps: tag to name, and lower-cased name
     * back to tag. For example, registerFormat(80, "mpegaudio") lets toJmfFormats resolve tag 80
     * to "mpegaudio", and lets the name resolve back to 80. Calling it again with the same tag or
     * name replaces the earlier entry.
     */
    private static void  registerFormat
    (
        final int       wave,
        final String    audio
    )
    {
        WavAudioFormat.formatMapper.put(new Integer(wave), audio);
        WavAudioFormat.reverseFormatMapper.put(audio.toLowerCase(), new Integer(wave));
    }

    public  c_multimediaapi_jmf()
    {
    }
    
    public final boolean    isAvailable()
    {
        return false;
    }
    
    public final boolean    isInitialized()
    {
        return false;
    }

    /**
     * Compares depth against 0 and DIRECTION_CAPTURE only; any other value gives false. A null
     * plug-in list counts the same as an empty one.
     */
    public final boolean    supportsBitDepth
    (
        final int           depth
    )
    {
        final Vector    v;

        // A null input format in getPlugInList matches any input, so this asks whether any
        // registered codec produces LINEAR output at all.
        if (depth == 0) return
            (v = PlugInManager.getPlugInList(null, new AudioFormat("LINEAR"), PlugInManager.CODEC)) != null &&
            v.size() > 0;
        // Here the output is left open instead, so this asks whether any codec accepts LINEAR
        // input.
        if (depth == DIRECTION_CAPTURE) return
            (v = PlugInManager.getPlugInList(new AudioFormat("LINEAR"), null, PlugInManager.CODEC)) != null &&
            v.size() > 0;
    
        return false;
    }

    /**
     * Encoded input, linear output. findPlaybackCodec puts an opened codec in codec[0] and the
     * matched input format in f[0], and returns the codec's output format, from which the linear
     * WaveFormat is derived. For format tag 1 the search returns a format but no codec, so this
     * method returns null; it also returns null when no codec fits.
     */
    public final AudioCodec createEncoder
    (
        final WaveFormat    original
    )
    {
        final Codec []      codec;
        final AudioFormat [] f;
        final AudioFormat   audioFormat;
    
        {
            codec = new Codec[1];
            f = new AudioFormat[1];

            if 
            (
                (audioFormat = findPlaybackCodec(original, codec, f)) != null &&
                codec[0] != null
            )
            {
                final WaveFormat    linear;
                final int           outputBits;
            
                outputBits = audioFormat.getSampleSizeInBits();
                
                // Byte rate and block align use whole bytes per sample times channels. For 16-bit
                // stereo at 44100 Hz, block align is 2 * 2 = 4 and the byte rate is 44100 * 4 =
                // 176400. Format tag 1 marks the result as linear.
                linear =
                    new WaveFormat
                    (
                        1,
                        (int) (audioFormat.getChannels()),
                        (int) (audioFormat.getSampleRate()),
                        (int) (audioFormat.getSampleRate() * ((outputBits / 8) * audioFormat.getChannels())),
                        (outputBits / 8) * audioFormat.getChannels(),
                        outputBits,
                        0,
                        null
                    );
                
                // The variable-output flag is set for output wider than 8 bits when the endian
                // value is anything but 0; c_multimediaapi_jsnd.toJavaFormat passes this flag as
                // AudioFormat's big-endian argument. Eight-bit data keeps the flag clear.
                if
                (
                    audioFormat.getEndian() != 0 &&
                    linear.getBitsPerSample() > 8
                )
                {
                    linear.setVariableOutput(true);
                }
                
                // The adapter takes the encoded format first and the linear one second, the
                // reverse of createDecoder's order.
                return new JmfCodecAdapter(original, linear, codec[0], f[0]);
            }
            
            return null;
        }
    }
    
    /**
     * Linear input, encoded output. findCaptureCodec opens a codec turning LINEAR into the
     * encoding of original, and returns the linear input format that codec accepted; the linear
     * WaveFormat is built from that. The search may overwrite fields of original, so the adapter
     * receives the possibly updated object. A LinkageError, such as a class or native library that
     * cannot be linked, is swallowed and yields null.
     */
    public final AudioCodec createDecoder
    (
        final WaveFormat    original
    )
    {
        try
        {
            final Codec []              codec;
            final WavAudioFormat        audioFormat;
            
            codec = new Codec[1];

            if ((audioFormat = findCaptureCodec(original, codec, new AudioFormat[1])) != null && codec[0] != null)
            {
                {
                    final WaveFormat        linear;
                    
                    // Fields are copied from the chosen linear input. Frame size is held in bits,
                    // so 32 bits becomes block align 4, and the extra-data length is 0 when there
                    // is no codec-specific header.
                    linear =
                        new WaveFormat
                        (
                            audioFormat.getEncoding(),
                            (int) (audioFormat.getChannels()),
                            (int) (audioFormat.getSampleRate()),
                            (int) (audioFormat.getAverageBytesPerSecond()),
                            audioFormat.getFrameSizeInBits() / 8,
                            audioFormat.getSampleSizeInBits(),
                            audioFormat.getCodecSpecificHeader() == null ? 0 : audioFormat.getCodecSpecificHeader().length,
                            audioFormat.getCodecSpecificHeader()
                        );

                    return new JmfCodecAdapter(linear, original, codec[0], audioFormat);
                }
            }
            else
            {
                // Closes any codec left in the handle when the search returned no format, so an
                // unusable plug-in is not kept open.
                if (codec[0] != null)
                {
                    codec[0].close();
                }
            }
        }
        catch (LinkageError e)
        {
        }
        
        return null;
    }

    public final boolean    canEncode
    (
        final WaveFormat    dataLine
    )
    {
        return false;
    }

    public final boolean    canDecode
    (
        final WaveFormat    dataLine
    )
    {
        return false;
    }

    /**
     * Always throws, whatever the arguments, so no playback channel can be obtained from this
     * factory.
     */
    public final CodecChannel  createChannel
    (
        final WaveFormat        wave,
        final AudioCodec        raw
    )
        throws Exception
    {
        throw new Exception("Use JSND instead");
    }

    /**
     * Always throws, like createChannel, so no record stream can be obtained from this factory
     * either.
     */
    public final CodecStream       createStream
    (
        WaveFormat                  misc,
        AudioCodec                  raw
    )
        throws Exception
    {
        throw new Exception("Use JSND instead");
    }

    /**
     * Tries the codecs registered for the input's encoding to LINEAR, in the order PlugInManager
     * lists them. It returns the output format of the first codec that accepts the input, accepts
     * an output format and opens; that codec is stored in codecHandle[0]. Format tag 1
     * short-circuits: the translated format is returned and stored in vFormat[0], and no codec is
     * set. An unmapped tag, or any Exception along the way, ends in null.
     */
    private static AudioFormat  findPlaybackCodec
    (
        final WaveFormat    original,
        final Codec []      codecHandle,
        final AudioFormat [] vFormat
    )
    {
        try
        {
            final WavAudioFormat []     vInputFormat;
            
            if ((vInputFormat = toJmfFormats(original)) == null)
            {
                return null;
            }

            if (original.getFormatTag() == 1)
            {
                vFormat[0] = vInputFormat[0];
                return vInputFormat[0];
            }

            {
                final Vector        codecList;

                if ((codecList = PlugInManager.getPlugInList(new AudioFormat(vInputFormat[0].getEncoding()), new AudioFormat("LINEAR"), PlugInManager.CODEC)) != null)
                {
                    Codec               codec;
                    Format []           fa;
                    Format              format;
                    String              codecName;
                    
                    codec = null;
                    
                    for (int k = 0; k < codecList.size(); k++)
                    {
                        // For encodings listed in voxwareFormats the ACM plug-in is passed over;
                        // other codecs in the list can still handle them.
                        if 
                        (
                            (codecName = (String) codecList.elementAt(k)).equals("com.ibm.media.codec.audio.ACMCodec") &&
                            voxwareFormats.contains(vInputFormat[0].getEncoding())
                        )
                        {
                            continue;
                        }
                        
                        // A plug-in that comes back null is skipped.
                        if ((codec = (Codec) SimpleGraphBuilder.createPlugIn(codecName, PlugInManager.CODEC)) == null)
                        {
                            continue;
                        }
                        
                        try
                        {
                            // An UnsatisfiedLinkError, raised when a codec's native library cannot
                            // be loaded, drops only that candidate.
                            fa = codec.getSupportedInputFormats();
                        }
                        catch (UnsatisfiedLinkError w)
                        {
                            continue;
                        }
                        
                        // The first input format the codec reports as compatible is kept; a null
                        // result means no match, and the codec is skipped.
                        if ((format = SimpleGraphBuilder.matches(vInputFormat, fa, null, codec)) == null)
                        {
                            continue;
                        }

                        if (vFormat != null && vFormat.length > 0)
                        {
                            vFormat[0] = (AudioFormat) format;
                        }
                        
                        // Output formats are requested for the matched input only; a codec that
                        // offers none is skipped.
                        if ((fa = codec.getSupportedOutputFormats(format)) == null ||
                            fa.length == 0)
                        {
                            continue;
                        }

                        {
                            boolean     good;
                            
                            good = false;
               
                            // Outputs are tried in the codec's own order. The first one
                            // setOutputFormat accepts (a non-null result) stays in format and
                            // becomes the return value.
                            for (int m = 0; m < fa.length; m++)
                            {
                                format = fa[m];
                    
                                if (codec.setOutputFormat(format) != null)
                                {
                                    good = true;
                                    break;
                                }
                            }
                            
                            if (!good)
                            {
                                continue;
                            }
                            
                            // Only an opened codec is handed back; one that cannot get its
                            // resources is skipped, and the loop moves on.
                            try
                            {
                                codec.open();
                            }
                            catch (ResourceUnavailableException w)
                            {
                                continue;
                            }
                        }
                        
                        codecHandle[0] = codec;

                        return (AudioFormat) format;
                    }
                }
            }

            return null;
        }
        catch (Exception t)
        {
            return null;
        }
    }

    /**
     * Searches LINEAR-to-encoding codecs for one that turns linear input into the encoding of
     * original at its bit rate. For each candidate it tries each translated format, 16-bit and
     * then 8-bit linear input, and both endian values. The first combination that passes every
     * check is opened and stored in codecHandle[0], the matched format goes into vFormat[0], and
     * the linear input format is returned. Tag 1 returns the translated format without a codec. A
     * single combination's Exception is swallowed and the next is tried; any other Throwable is
     * logged and gives null.
     */
    private static WavAudioFormat   findCaptureCodec
    (
        final WaveFormat            original,
        final Codec []              codecHandle,
        final AudioFormat []        vFormat
    )
    {
        try
        {
            final WavAudioFormat []     vInputFormat;

            if ((vInputFormat = toJmfFormats(original)) == null)
            {
                return null;
            }

            if (original.getFormatTag() == 1)
            {
                vFormat[0] = vInputFormat[0];
                return vInputFormat[0];
            }

            {
                final Vector        deviceList;
                Codec               codec;
                boolean             found;

                if ((deviceList = PlugInManager.getPlugInList(new AudioFormat("LINEAR"), new AudioFormat(vInputFormat[0].getEncoding()), PlugInManager.CODEC)) == null)
                {
                    return null;
                }
                
                codec = null;
                found = false;
                
                for (int k = 0; k < deviceList.size() && !found; k++)
                {
                    if
                    (
                        deviceList.elementAt(k).toString().equals("com.ibm.media.codec.audio.ACMCodec") &&
                        voxwareFormats.contains(vInputFormat[0].getEncoding())
                    )
                    {
                        continue;
                    }

                    if ((codec = (Codec) SimpleGraphBuilder.createPlugIn((String) deviceList.elementAt(k), PlugInManager.CODEC)) == null)
                    {
                        continue;
                    }

                    // try linear input of each sample size and byte order
                    for (int i = 0; i < vInputFormat.length; i++)
                    {
                        for (int j = 0; j < SAMPLE_SIZES.length && !found; j++)
                        {
                            for (int endian = 0; endian < ENDIANS.length; endian++)
                            {
                                // The linear proposal depends only on rate, channels and sample
                                // size. For 16-bit stereo at 8000 Hz: frame size 16 * 2 = 32 bits,
                                // and (16 / 8) * 2 * 8000 = 32000 bytes per second. 16-bit data is
                                // signed, 8-bit unsigned, the endian value is 0, and the header is
                                // empty.
                                final   WavAudioFormat  as;
                                Format      f;
                                Object []   controls;
                        
                                as = new WavAudioFormat
                                (
                                    AudioFormat.LINEAR,
                                    vInputFormat[i].getSampleRate(),
                                    SAMPLE_SIZES[j],
                                    vInputFormat[i].getChannels(),
                                    SAMPLE_SIZES[j] * vInputFormat[i].getChannels(),
                                    (SAMPLE_SIZES[j] / 8) * vInputFormat[i].getChannels() * (int) vInputFormat[i].getSampleRate(),
                                    0,
                                    SAMPLE_SIZES[j] == 8 ? 0 : 1,
                                    (float) vInputFormat[i].getSampleRate(),
                                    Format.byteArray,
                                    new byte[0]
                                );
    
                                // A codec that rejects this linear input moves on to the next
                                // endian value or sample size.
                                if (codec.setInputFormat(as) == null)
                                {
                                    continue;
                                }
                                                    
                                // Three output proposals, from most to least specific. First the
                                // translated format itself; then the same encoding with its sample
                                // size and the current endian value, signedness unspecified; then
                                // sample size unspecified with signed value 1. The first non-null
                                // answer goes into f, and if all three are null the combination is
                                // skipped.
                                if
                                (
                                    ((f = codec.setOutputFormat(vInputFormat[i])) == null) &&
                                    ((f = codec.setOutputFormat(new AudioFormat(vInputFormat[i].getEncoding(), vInputFormat[i].getSampleRate(), vInputFormat[i].getSampleSizeInBits(), vInputFormat[i].getChannels(), ENDIANS[endian], -1))) == null) &&
                                    ((f = codec.setOutputFormat(new AudioFormat(vInputFormat[i].getEncoding(), vInputFormat[i].getSampleRate(), -1, vInputFormat[i].getChannels(), ENDIANS[endian], 1))) == null)
                                )
                                {
                                    continue;
                                }

                                try
                                {
                                    boolean     supportedBitrate;
                                    final AudioFormat   audioFormat;
                                    
                                    // When the codec exposes a BitRateControl, the byte rate times
                                    // 8 must lie within the control's range and be accepted
                                    // exactly by setBitRate. For example, 1650 bytes per second is
                                    // 13200 bits per second. Each such control resets the flag, so
                                    // the last one decides; with no such control, the rate goes
                                    // unchecked.
                                    supportedBitrate = true;
                                    
                                    controls = codec.getControls();

                                    audioFormat = (AudioFormat) f;
                                    
                                    if (controls != null)
                                    {
                                        for (int i1 = 0; i1 < controls.length; i1++)
                                        {
                                            if (controls[i1] instanceof BitRateControl)
                                            {
                                                final BitRateControl    bit;
                                                final int               bitRate;
                        
                                                bit = (BitRateControl) controls[i1];
                
                                                supportedBitrate = false;
                
                                                if
                                                (
                                                    (bitRate = (original.getAvgBytesPerSecond() << 3)) >= bit.getMinSupportedBitRate() &&
                                                    bitRate <= bit.getMaxSupportedBitRate() &&
                                                    bitRate == bit.setBitRate(bitRate)
                                                )
                                                {
                                                    supportedBitrate = true;
                                                }
                                            }
                                        }
                                        
                                        if (!supportedBitrate)
                                        {
                                            // A rejected bit rate skips to the next combination.
                                            continue;
                                        }
                                    }

                                    // Only output matching the translated encoding, channel count
                                    // and sample rate is taken; the branches below decide whether
                                    // original must be rewritten to match what the codec expects.
                                    if
                                    (
                                        audioFormat.getEncoding().equals(vInputFormat[i].getEncoding()) &&
                                        audioFormat.getChannels() == vInputFormat[i].getChannels() &&
                                        audioFormat.getSampleRate() == vInputFormat[i].getSampleRate()
                                    )
                                    {
                                        WaveFormat    overwritable;
                    
                                        overwritable = null;
                                        
                                        // For WavAudioFormat output, a difference from the
                                        // translated format in frame size, sample size, byte rate
                                        // or header bytes prepares a copy of original carrying the
                                        // translated values. The copy is applied only after open
                                        // succeeds.
                                        if (audioFormat instanceof WavAudioFormat)
                                        {
                                            final WavAudioFormat    wavAudioFormat;
                                            final byte []           neededHeaderBytes;
                                            final byte []           haveHeaderBytes;
                                        
                                            wavAudioFormat = (WavAudioFormat) audioFormat;

                                            // A null header is treated as empty so the comparisons
                                            // below never touch null.
                                            haveHeaderBytes =
                                                wavAudioFormat.getCodecSpecificHeader() == null ?
                                                    new byte[0] :
                                                    wavAudioFormat.getCodecSpecificHeader();
                            
                                            neededHeaderBytes =
                                                vInputFormat[i].getCodecSpecificHeader() == null ?
                                                    new byte[0] :
                                                    (byte []) vInputFormat[i].getCodecSpecificHeader();
                            
                                            if
                                            (
                                                (
                                                    audioFormat.getFrameSizeInBits() != vInputFormat[i].getFrameSizeInBits() ||
                                                    audioFormat.getSampleSizeInBits() != vInputFormat[i].getSampleSizeInBits() ||
                                                    wavAudioFormat.getAverageBytesPerSecond() != vInputFormat[i].getAverageBytesPerSecond() ||
                                                    haveHeaderBytes.length != neededHeaderBytes.length ||
                                                    !Arrays.equals(haveHeaderBytes, neededHeaderBytes)
                                                )
                                            )
                                            {
                                                (overwritable = original.copy()).update
                                                (
                                                    original.getFormatTag(),
                                                    (int) vInputFormat[i].getChannels(),
                                                    (int) vInputFormat[i].getSampleRate(),
                                                    (int) vInputFormat[i].getAverageBytesPerSecond(),
                                                    (int) vInputFormat[i].getFrameSizeInBits() / 8,
                                                    (int) vInputFormat[i].getSampleSizeInBits(),
                                                    neededHeaderBytes.length,
                                                    neededHeaderBytes
                                                );
                                            }
                                        }
                                        else
                                        {
                                            // Output that is not a WavAudioFormat is accepted for
                                            // only two encodings; any other is skipped.
                                            if (vInputFormat[i].getEncoding().equals("mpeglayer3"))
                                            {
                                                final int   bitRate;
                                                final byte []   b;
                            
                                                bitRate = original.getAvgBytesPerSecond();

                                                // For mpeglayer3, a 12-byte little-endian header is
                                                // built from fixed values plus a computed block
                                                // size, and it replaces the extra data in the copy
                                                // of original, with sample size 0 and the original
                                                // byte rate.
                                                b = new byte[12];

                                                {
                                                    float   blockSize;

                                                    // This reduces to 72 * bitRate * 8 / sampleRate,
                                                    // truncated when stored. With 16000 bytes per second
                                                    // at 44100 Hz: 9216000 / 44100 ≈ 208.98, stored as
                                                    // 208.
                                                    blockSize = (float) (72f * bitRate * 8f / 8000f * (8000.0 / vInputFormat[i].getSampleRate()));

                                                    ProtoBuffer.writeShortLE(b, 0, 1);
                                                    ProtoBuffer.writeIntLE(b, 2, 2);
                                                    ProtoBuffer.writeShortLE(b, 6, (int) blockSize);
                                                    ProtoBuffer.writeShortLE(b, 8, 1);
                                                    ProtoBuffer.writeShortLE(b, 10, 1393);

                                                }

                                                (overwritable = original.copy()).update
                                                (
                                                    original.getFormatTag(),
                                                    (int) vInputFormat[i].getChannels(),
                                                    (int) vInputFormat[i].getSampleRate(),
                                                    (int) bitRate,
                                                    (int) vInputFormat[i].getFrameSizeInBits() / 8,
                                                    0,
                                                    b.length,
                                                    b
                                                );

                                            }
                                            else
                                            if
                                            (
                                                vInputFormat[i].getEncoding().equals("ima4/ms") &&
                                                audioFormat.getEncoding().equals("ima4/ms") &&
                                                audioFormat.getChannels() == vInputFormat[i].getChannels() &&
                                                audioFormat.getSampleRate() == vInputFormat[i].getSampleRate() &&
                                                audioFormat.getSampleSizeInBits() == vInputFormat[i].getSampleSizeInBits() &&
                                                audioFormat.getEndian() == 0
                                            )
                                            {
                                                // matching IMA ADPCM output is accepted as is
                                            }
                                            else
                                            {
                                                continue;
                                            }
                                        }
            
                                        // open comes before any write to original or the handle.
                                        // If it throws, the catch below drops this combination and
                                        // leaves the caller's state untouched.
                                        codec.open();

                                        found = true;

                                        // original is overwritten only after the codec opened, and
                                        // only when the copy reports a change.
                                        if (overwritable != null && overwritable.hasChanged())
                                        {
                                            original.overwrite(overwritable);
                                        }

                                        codecHandle[0] = codec;
                                        vFormat[0] = vInputFormat[i];
            
                                        // Returns the linear input the codec accepted, not its
                                        // encoded output.
                                        return as;
                                    }
                                }
                                catch (Exception t)
                                {
                                }
                            }
                        }
                    }
                }
            }
            
            return null;
        }
        catch (Throwable t)
        {
            // Errors outside the per-combination try, such as those from toJmfFormats or the
            // plug-in lookup, are logged here.
            StringUtil.logThrowable(t);
        }
        
        return null;
    }

    /**
     * Translates a WaveFormat into a one-element WavAudioFormat array, naming the encoding through
     * WavAudioFormat.formatMapper. A tag that has no entry gives null.
     */
    private static WavAudioFormat []    toJmfFormats
    (
        final WaveFormat            wave
    )
        throws Exception
    {
        final Object                m;
        final WavAudioFormat []     vWavAudioFormat;
        
        if ((m = WavAudioFormat.formatMapper.get(new Integer(wave.getFormatTag()))) == null)
        {
            return null;
        }
        
        vWavAudioFormat = new WavAudioFormat[1];

        switch(wave.getFormatTag())
        {
        // Only this exact block align and byte rate become "gsm", with -1 leaving sample size,
        // frame size and byte rate unspecified. Other values of this tag fall through to the
        // general case.
        case 0x0031:
            if (wave.getBlockAlign() == 0x21 &&
                wave.getAvgBytesPerSecond() == 1650)
            {
                vWavAudioFormat[0] = new WavAudioFormat("gsm", wave.getSampleRate(),
                    -1, wave.getChannels(), -1, -1, null
                );

                return vWavAudioFormat;
            }
            
        default:
            break;
        }
        
        {
            final int   signed;
            
            // Data wider than 8 bits is marked signed. Block align is turned into bits, so 4 bytes
            // becomes 32. Frame rate is left unspecified at -1.0, and the extra data travels as
            // the codec-specific header.
            signed = wave.getBitsPerSample() > 8 ? 1 : 0;
            
            vWavAudioFormat[0] = new WavAudioFormat
            (
                m.toString(), 
                wave.getSampleRate(),
                wave.getBitsPerSample(),
                wave.getChannels(),
                wave.getBlockAlign() << 3,
                wave.getAvgBytesPerSecond(),
                0,
                signed,
                -1.0f,
                Format.byteArray,
                wave.getExtraData()
            );
            
            if (vWavAudioFormat.length > 1)
            {
                vWavAudioFormat[1] = new WavAudioFormat
                (
                    m.toString(), 
                    wave.getSampleRate(),
                    wave.getBitsPerSample(),
                    wave.getChannels(),
                    wave.getBlockAlign() << 3,
                    wave.getAvgBytesPerSecond(),
                    0,
                    signed == 1 ? 0 : 1,
                    -1.0f,
                    Format.byteArray,
                    wave.getExtraData()
                );
            }
        }
        
        return vWavAudioFormat;
    }
}
