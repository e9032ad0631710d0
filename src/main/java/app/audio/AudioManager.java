/*
 * Probes once which audio back-ends can load, keeps them in a fixed priority order, and serves
 * play and record requests by walking that order. getInstance builds the single instance. Its
 * constructor checks each back-end's classes with allClassesLoadable, creates the back-end
 * reflectively, and notes the first back-ends that pass the play and capture checks. The create
 * and can methods try each back-end in turn, falling back to a converter from findPlayerConverter
 * or findRecorderConverter. getConverterChain links up to three codecs between two formats.
 */
package app.audio;

import app.fileio.SystemInfo;
import hob.logging.Logger;

import java.util.Hashtable;
import java.util.Vector;

public final class AudioManager
{
  /**
   * The constructor registers a back-end only if every class in its array resolves. The mms, jmf,
   * jsnd and saud arrays also list the back-end class itself, so its absence rules that back-end
   * out.
   */
  private static final String[] mmsClassNames = {"app.audio.c_multimediaapi_mms"};
  private static final String[] jmfClassNames = {"javax.media.Codec","javax.media.format.AudioFormat","com.sun.media.SimpleGraphBuilder","javax.sound.sampled.AudioSystem","app.audio.c_multimediaapi_jmf"};
  private static final String[] jsndClassNames = {"javax.sound.sampled.AudioFormat","javax.sound.sampled.SourceDataLine","javax.sound.sampled.AudioSystem","app.audio.c_multimediaapi_jsnd"};
  private static final String[] saudClassNames = {"sun.audio.AudioPlayer","app.audio.c_multimediaapi_saud"};
  /**
   * These two arrays decide useAudioThread. The device class is tested first and wins when both
   * exist; with neither, the sun.audio back-end is not created.
   */
  private static final String[] saudThreadClassNames = {"sun.audio.AudioThread"};
  private static final String[] saudDeviceClassNames = {"sun.audio.AudioDevice"};
  private static final String[] qtimeClassNames = {"quicktime.QTSession","quicktime.std.sg.SequenceGrabber","quicktime.std.sg.SGChannel","quicktime.std.sg.SGDataProc","quicktime.std.sg.SGSoundChannel"};
  private static final String[] gsmClassNames = {"com.ibm.media.codec.audio.gsm.GsmEncoder","com.ibm.media.codec.audio.gsm.GsmDecoder"};
  
  static boolean useAudioThread = false;
  /**
   * Set only by the native high-resolution counter init in the constructor, so getTimeMillis
   * returns wall-clock time until getInstance has run.
   */
  private static boolean hpfcEnabled = false;

  private static AudioManager instance = null;

  /**
   * Maps a library name to a Boolean that forces isLibraryLoadable's answer; created on the first
   * override.
   */
  private static Hashtable libraryOverrides = null;
  
  static final Logger log = Logger.getLogger("hob.audio");
  
  public static synchronized void setLibraryOverride(String file,boolean loadable)
  {
    if(libraryOverrides == null)
      libraryOverrides = new Hashtable();
    libraryOverrides.put(file,new Boolean(loadable));
  }
  
  /**
   * Without an override the library is really loaded, and any Throwable such as
   * UnsatisfiedLinkError yields false. Nothing is remembered, so each call without an override
   * tries the load again.
   */
  static synchronized boolean isLibraryLoadable(String file)
  {
    if(libraryOverrides != null)
    {
      Boolean o = (Boolean)libraryOverrides.get(file);
      if(o != null)
        return o.booleanValue();
    }
    try
    {
      System.loadLibrary(file);
      return true;
    }
    catch(Throwable t)
    {
      return false;
    }
  }
  
  /**
   * Lazy creation is synchronised, so the back-end probing in the constructor runs once even with
   * concurrent first callers.
   */
  public static synchronized AudioManager getInstance()
  {
    if(instance == null)
      instance = new AudioManager();
    return instance;
  }
  
  /**
   * Stops at the first class that fails to load or initialise; an empty array passes.
   */
  private static boolean allClassesLoadable(String[] classNames)
  {
    for(int n = 0; n < classNames.length; n++)
    {
      try
      {
        Class.forName(classNames[n]);
      }
      catch(Throwable t)
      {
        return false;
      }
    }
    return true;
  }
  
  public static long getTimeMillis()
  {
    if(hpfcEnabled)
      return cn_mmsupport.n_get_hpfctick();
    return System.currentTimeMillis();
  }
  
  /**
   * Kind code (2, 1 or 0) of the earliest back-end that passed the play or capture check; -1 when
   * none did.
   */
  private int playerApiIndex    = -1;
  private int recorderApiIndex  = -1;
  /**
   * Back-ends in probe order, which is the priority every lookup below follows.
   */
  private CodecFactory[] apis;
  
  /**
   * Probe order is native on Windows, then JMF and javax.sound on Java 1.3 or later, then
   * sun.audio, then the GSM-codec back-end. A back-end whose instantiation throws is skipped
   * silently. The index fields are only set while still -1.
   */
  private AudioManager()
  {
    final int MAX_APIS = 6;
    CodecFactory api;
    CodecFactory[] _apis = new CodecFactory[MAX_APIS];
    int count = 0;
    
    if(SystemInfo.isWindows() && allClassesLoadable(mmsClassNames))
    {
      try
      {
        api = (CodecFactory)Class.forName("app.audio.c_multimediaapi_mms").newInstance();
        // As the first probe, its slot is always 0. count rises only after newInstance succeeded,
        // and a throw in the later checks leaves the back-end registered.
        count++;
        _apis[0] = api;
        if(playerApiIndex == -1 && api.supportsBitDepth(0))
          playerApiIndex = 2;//like 'hob'
        if(recorderApiIndex == -1 && api.supportsBitDepth(CodecFactory.DIRECTION_CAPTURE))
          recorderApiIndex = 2;//like 'hob'
        if(cn_mmsupport.isAvailable())
          hpfcEnabled = cn_mmsupport.n_init_hpfc();
      }
      catch(Throwable e)
      {
      }
    }
    
    if(SystemInfo.isJava13OrLater())
    {
      if(allClassesLoadable(jmfClassNames))
      {
        try
        {
          api = (CodecFactory)Class.forName("app.audio.c_multimediaapi_jmf").newInstance();
          _apis[count++] = api;
          if(playerApiIndex == -1 && api.supportsBitDepth(0))
            playerApiIndex = 2;//like 'hob'
          if(recorderApiIndex == -1 && api.supportsBitDepth(CodecFactory.DIRECTION_CAPTURE))
            recorderApiIndex = 2;//like 'hob'
        }
        catch(Throwable e)
        {
        }
      }
      
      if(allClassesLoadable(jsndClassNames))
      {
        try
        {
          api = (CodecFactory)Class.forName("app.audio.c_multimediaapi_jsnd").newInstance();
          _apis[count++] = api;
          if(playerApiIndex == -1 && api.supportsBitDepth(0))
            playerApiIndex = 1;
          if(recorderApiIndex == -1 && api.supportsBitDepth(CodecFactory.DIRECTION_CAPTURE))
            recorderApiIndex = 1;
        }
        catch(Throwable e)
        {
        }
      }
    }
    
    if(allClassesLoadable(saudClassNames))
    {
      boolean ok = true;
      if(allClassesLoadable(saudDeviceClassNames))
        useAudioThread = false;
      else if(allClassesLoadable(saudThreadClassNames))
        useAudioThread = true;
      else
        ok = false;
      if(ok)
      {
        try
        {
          api = (CodecFactory)Class.forName("app.audio.c_multimediaapi_saud").newInstance();
          _apis[count++] = api;
          if(playerApiIndex == -1 && api.supportsBitDepth(0))
            playerApiIndex = 0;
          if(recorderApiIndex == -1 && api.supportsBitDepth(CodecFactory.DIRECTION_CAPTURE))
            recorderApiIndex = 0;
        }
        catch(Throwable e)
        {
        }
      }
    }
    
    if(allClassesLoadable(gsmClassNames))
    {
      try
      {
        api = (CodecFactory)Class.forName("app.audio.c_multimediaapi_hob").newInstance();
        _apis[count++] = api;
        if(playerApiIndex == -1 && api.supportsBitDepth(0))
          playerApiIndex = 2;
        if(recorderApiIndex == -1 && api.supportsBitDepth(CodecFactory.DIRECTION_CAPTURE))
          recorderApiIndex = 2;
      }
      catch(Throwable e)
      {
      }
    }
    
    // Trims the array to the registered back-ends; with none, every query below returns false or
    // null.
    apis = new CodecFactory[count];
    System.arraycopy(_apis,0,apis,0,count);
    
    System.out.println("Supported Multimedia API's:");
    for(int n = 0; n < count; n++)
      System.out.println("   "+(n+1)+": "+apis[n]);
  }
  
  public final boolean canPlay()
  {
    for(int n = 0; n < apis.length; n++)
      if(apis[n].isAvailable())
        return true;
    return false;
  }
  
  public final int getPlayerApiIndex()
  {
    return playerApiIndex;
  }
  
  public final int getRecorderApiIndex()
  {
    return recorderApiIndex;
  }
  
  /**
   * Recording is judged by isInitialized, the same test createRecorderWith applies.
   */
  public final boolean canRecord()
  {
    for(int n = 0; n < apis.length; n++)
      if(apis[n].isInitialized())
        return true;
    return false;
  }
  
  /**
   * The converter is created only to learn its output format and is closed again. The result is
   * true if some available back-end can play what the converter produces.
   */
  public final boolean canPlayFormat(WaveFormat format)
  {
    if(canPlayDirect(format))
      return true;
    
    AudioCodec converter;
    if((converter = findPlayerConverter(format)) != null)
    {
      boolean result = canPlayDirect(converter.getOutputFormat());
      converter.close();
      return result;
    }
    return false;
  }
  
  public final boolean canRecordFormat(WaveFormat format)
  {
    if(canRecordDirect(format))
      return true;
    
    AudioCodec converter;
    if((converter = findRecorderConverter(format)) != null)
    {
      boolean result = canRecordDirect(converter.getInputFormat());
      converter.close();
      return result;
    }
    return false;
  }
  
  private boolean canPlayDirect(WaveFormat format)
  {
    for(int n = 0; n < apis.length; n++)
      if(apis[n].isAvailable() && apis[n].canEncode(format))
        return true;
    return false;
  }
  
  private boolean canRecordDirect(WaveFormat format)
  {
    for(int n = 0; n < apis.length; n++)
      if(apis[n].isInitialized() && apis[n].canDecode(format))
        return true;
    return false;
  }
  
  public final CodecChannel createPlayer(WaveFormat format)
  {
    return createPlayerWith(format);
  }
  
  /**
   * The first available back-end that takes the format directly gets a channel with no converter.
   * Otherwise one converter is looked up, on the first back-end that needs it, and offered to each
   * later back-end. A back-end that throws is logged and skipped; the result is null when none
   * fits.
   */
  private CodecChannel createPlayerWith(WaveFormat format)
  {
    CodecChannel channel = null;
    AudioCodec converter = null;
    boolean converterSet = false;
    boolean converterUsed = false;
    
    for(int n = 0; n < apis.length; n++)
    {
      try
      {
        if(!apis[n].isAvailable())
          continue;
        else if(apis[n].canEncode(format))
        {
          channel = apis[n].createChannel(format,null);
          break;
        }
        else
        {
          if(!converterSet)
          {
            converter = findPlayerConverter(format);
            // Set even when the lookup returned null, so a failed search is not repeated for each
            // back-end.
            converterSet = true;
          }
          if(converter != null && apis[n].canEncode(converter.getOutputFormat()))
          {
            channel = apis[n].createChannel(format,converter);
            converterUsed = true;
            break;
          }
        }
      }
      catch(Exception e)
      {
        if(log.isErrorEnabled())
          log.logErrorBrief("c_audiomanager","create_player","failed",e);
        channel = null;
      }
    }
    // A converter passed to createChannel is left open for the channel.
    if(converter != null && !converterUsed)
      converter.close();
    return channel;
  }
  
  public final CodecStream createRecorder(WaveFormat format)
  {
    return createRecorderWith(format);
  }
  
  private CodecStream createRecorderWith(WaveFormat format)
  {
    CodecStream stream = null;
    AudioCodec converter = null;
    boolean converterSet = false;
    boolean converterUsed = false;
    
    for(int n = 0; n < apis.length; n++)
    {
      try
      {
        if(!apis[n].isInitialized())
          continue;
        else if(apis[n].canDecode(format))
        {
          stream = apis[n].createStream(format,null);
          break;
        }
        else
        {
          if(!converterSet)
          {
            converter = findRecorderConverter(format);
            converterSet = true;
          }
          if(converter != null && apis[n].canDecode(converter.getInputFormat()))
          {
            stream = apis[n].createStream(format,converter);
            converterUsed = true;
            break;
          }
        }
      }
      catch(Exception e)
      {
        if(log.isErrorEnabled())
          log.logErrorBrief("c_audiomanager","create_recorder","failed",e);
        stream = null;
      }
    }
    if(converter != null && !converterUsed)
      converter.close();
    return stream;
  }
  
  private AudioCodec findPlayerConverter(WaveFormat format)
  {
    AudioCodec converter;
    for(int n = 0; n < apis.length; n++)
      if((converter = apis[n].createEncoder(format)) != null)
        return converter;
    return null;
  }
  
  /**
   * Slot 0 gets a converter for a source whose tag is not 1, and slot 2 gets one into such a
   * target. Slot 1 gets a resampler between two tag-1 formats; the javax.sound player maps tag 1
   * to signed PCM. The method then recurses on any gap before the converter's input or after its
   * output. Example: tag 6 at 8000 Hz to tag 1 at 44100 Hz first fills slot 0. If that converter
   * yields tag 1 at 8000 Hz, the recursion adds a resampler in slot 1.
   */
  private boolean buildConverterChain(WaveFormat format,WaveFormat targetFormat,AudioCodec[] codecs)
  {
    AudioCodec converter;
    
    if(format.getFormatTag() != 1)
    {
      if((converter = findPlayerConverter(format)) == null)
        return false;
      codecs[0] = converter;
    }
    else if(targetFormat.getFormatTag() != 1)
    {
      if((converter = findRecorderConverter(targetFormat)) == null)
        return false;
      codecs[2] = converter;
    }
    else
    {
      converter = new ResamplingCodec(format,targetFormat);
      codecs[1] = converter;
    }
    
    if(!format.matches(converter.getInputFormat()))
      if(!buildConverterChain(format,converter.getInputFormat(),codecs))
        return false;
    if(!targetFormat.matches(converter.getOutputFormat()))
      if(!buildConverterChain(converter.getOutputFormat(),targetFormat,codecs))
        return false;
    
    return true;
  }
  
  /**
   * Returns null both when no conversion is needed and when the chain fails; in the failing case
   * every codec created is closed. A single codec is returned as is, while two or three are
   * wrapped in slot order and opened here.
   */
  public final AudioCodec getConverterChain(WaveFormat format,WaveFormat targetFormat)
  {
    if(targetFormat.matches(format))
      return null;
    
    AudioCodec[] codecs = new AudioCodec[3];
    boolean ok = buildConverterChain(format,targetFormat,codecs);
    
    Vector finishCodecs = new Vector();
    AudioCodec codec;
    for(int n = 0; n < codecs.length; n++)
    {
      if(codecs[n] != null)
      {
        codec = codecs[n];
        if(ok)
          finishCodecs.addElement(codec);
        else
          codec.close();
      }
    }
    
    if(!ok)
      return null;
    
    AudioCodec codecChain;
    int code = finishCodecs.size();
    if(code > 1)
    {
      AudioCodec[] adc = new AudioCodec[code];
      finishCodecs.copyInto(adc);
      codecChain = new ChainedConverter(adc);
      codecChain.open();
    }
    else
      codecChain = (AudioCodec)finishCodecs.elementAt(0);
    return codecChain;
  }
  
  private AudioCodec findRecorderConverter(WaveFormat format)
  {
    AudioCodec converter;
    for(int n = 0; n < apis.length; n++)
      if((converter = apis[n].createDecoder(format)) != null)
        return converter;
    return null;
  }

}
