/*
 * Plays audio through a javax.sound.sampled SourceDataLine as a CodecChannel. The constructor maps
 * the format and obtains the line, and prepare opens it. close() starts it and writes out bytes
 * held while it was stopped, reset() stops it, and start() drains it. Opening and closing wait for
 * the line's OPEN and CLOSE events, which update records in lineState under stateLock. Positions
 * come from the line's frame counter plus basePos, which resetLine adjusts whenever it reopens the
 * line or restarts the count.
 */
package app.audio;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

final class JsndAudioPlayer extends CodecChannel implements LineListener
{
  private SourceDataLine line;
  /**
   * Frame count past which getLatency resynchronises: Integer.MAX_VALUE over the block size, less
   * ten seconds of frames. With 4-byte frames at 44100 per second that is 536870911 - 441000 =
   * 536429911 frames, about 3.4 hours.
   */
  private int overrunThreshold;
  /**
   * Bytes added to the line's frame-based position; carries the total across reopened lines.
   */
  private long basePos;
  private AudioFormat format;
  private boolean started = false;
  private final Object stateLock = new Object();
  private int lineState;
  private int bufferSize;

  private static String AUDIO_PLAYER_TAG = "c_audioplayer_jsnd";
  
  /**
   * Only PCM formats qualify, and only when the audio system lists a PCM target encoding for them.
   * A format with no javax equivalent returns false.
   */
  public static boolean isSupported(WaveFormat waveFormat) throws Exception
  {
    AudioFormat format = c_multimediaapi_jsnd.toJavaFormat(waveFormat);
    if(format == null)
      return false;
    if((format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED) || (format.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED))
    {
      AudioFormat.Encoding[] targetFormats = AudioSystem.getTargetEncodings(format);
      for(int n = 0; n < targetFormats.length; n++)
        if((targetFormats[n] == AudioFormat.Encoding.PCM_SIGNED) || (targetFormats[n] == AudioFormat.Encoding.PCM_UNSIGNED))
          return true;
    }
    return false;
  }
  
  private static final Hashtable encodingByCode = new Hashtable();
  private static final Hashtable codeByEncoding = new Hashtable();
  static
  {
    encodingByCode.put(new Integer(1),AudioFormat.Encoding.PCM_SIGNED);
    encodingByCode.put(new Integer(6),AudioFormat.Encoding.ALAW);
    encodingByCode.put(new Integer(7),AudioFormat.Encoding.ULAW);
    WaveFormat.registerNameTable(encodingByCode);
    
    codeByEncoding.put(AudioFormat.Encoding.PCM_SIGNED.toString().toLowerCase(),new Integer(1));
    codeByEncoding.put(AudioFormat.Encoding.ALAW.toString().toLowerCase(),new Integer(6));
    codeByEncoding.put(AudioFormat.Encoding.ULAW.toString().toLowerCase(),new Integer(7));
    WaveFormat.registerTagTable(codeByEncoding);
  }
  
  public JsndAudioPlayer(WaveFormat inputFormat,WaveFormat format,AudioCodec decompressor) throws Exception
  {
    super(inputFormat,format,decompressor,0);
    AudioFormat jndFormat = c_multimediaapi_jsnd.toJavaFormat(format);
    
    if(jndFormat == null)
      throw new UnsupportedEncodingException(AUDIO_PLAYER_TAG+": Unsupported format tag "+format.getFormatTag());
    
    this.format = jndFormat;
    // Always tag 1 with the line's channels, rate and sample size. Bytes per second is rate times
    // bytes per sample times channels, e.g. 44100 × 2 × 2 = 176400.
    outputFormat = new WaveFormat(1,jndFormat.getChannels(),(int)jndFormat.getSampleRate(),(int)(jndFormat.getSampleRate()*(jndFormat.getSampleSizeInBits()/8)*jndFormat.getChannels()),jndFormat.getFrameSize(),jndFormat.getSampleSizeInBits(),0,null);
    line = openLine();
    // Attached before prepare opens the line, so the OPEN event reaches waitOnLineCommand.
    line.addLineListener(this);
    overrunThreshold = (Integer.MAX_VALUE/outputFormat.getBlockAlign())-((int)(10.0F*outputFormat.getFramesPerSecond()));
    initSilence(getOutputFormat());
  }
  
  private SourceDataLine openLine() throws Exception
  {
    // The class is resolved once and cached. A line from c_multimediaapi_jsnd.getLine is
    // preferred; only when that yields null is AudioSystem asked, failing if it cannot supply the
    // format.
    DataLine.Info info = new DataLine.Info(sourceDataLineClass == null ? (sourceDataLineClass = loadClass("javax.sound.sampled.SourceDataLine")) : sourceDataLineClass,format);
    SourceDataLine l = (SourceDataLine)c_multimediaapi_jsnd.getLine(info,false);
    if(l == null)
    {
      if(!AudioSystem.isLineSupported(info))
        throw new Exception(AUDIO_PLAYER_TAG+": Format not supported "+format);
      l = (SourceDataLine)AudioSystem.getLine(info);
    }
    return l;
  }
  
  public final void prepare(int bufferSize) throws Exception
  {
    // volumeSupported is set below and cleared by closeCodec. A buffer size of -1 opens the line
    // with its default buffer.
    if(isVolumeSupported())
      return;
    if(bufferSize != -1)
      bufferSize = outputFormat.alignSize(bufferSize,false);
    this.bufferSize = bufferSize;
    SourceDataLine line = this.line;
    if(!line.isOpen())
      waitOnLineCommand(line,1);
    volumeSupported = true;
    super.prepare(bufferSize);
    try
    {
      //Raises the priority of the mixer thread, searched from the top-most reachable thread group.
      ThreadGroup tg = Thread.currentThread().getThreadGroup();
      // Stops at the root's child group. Failures are swallowed and printed only when mode exceeds
      // 1.
      while(tg.getParent()!=null && tg.getParent().getParent()!=null){tg=tg.getParent();}
      
      Thread[] threads=new Thread[tg.activeCount()];int count=tg.enumerate(threads);String s="Headspace mixer frame proc thread";
      for(int n=0;n<count;++n)if(threads[n].getName().equals(s)&&threads[n].getPriority()!=7)threads[n].setPriority(7);
    }catch(Throwable t){if(mode>1)System.out.println("RDPSound: LAP.setThreadPriority - "+t);}
  }
  
  public final int available()
  {
    return Math.max(0,line.available()-pendingLength);
  }
  
  /**
   * Bytes the unstarted line refused, sized once to line.available() at the first partial write
   * and written out by close().
   */
  private byte[] pendingBytes;
  private int pendingOffset;
  private int pendingLength;
  
  /**
   * With autoStart, the first write calls close(), which starts the line. Before the line starts,
   * refused bytes go into pendingBytes up to its free space and count as accepted; the remainder
   * is left out of the returned count. Example: 1000 bytes offered, the line takes 600 and pending
   * has room for 300, so 900 is returned.
   */
  public final int processData(byte[] buffer,int start,int numBytes)
  {
    if(bytesProcessed == 0 && autoStart)
      close();
    int bytes = line.write(buffer,start,numBytes);
    if(bytes != numBytes && !started)//Line not started yet, keep the rest
    {
      if(pendingBytes == null)
      {
        pendingBytes = new byte[line.available()];
        pendingOffset = 0;
        pendingLength = 0;
      }
      int capacity = pendingBytes.length-pendingLength;
      int rest = numBytes-bytes;
      int kept = rest < capacity ? rest : capacity;
      System.arraycopy(buffer,start+bytes,pendingBytes,pendingLength,kept);
      pendingLength += kept;
      bytes += kept;
    }
    addBytes(bytes);
    return bytes;
  }
  
  /**
   * Starts the line only once, reapplies the volume, then writes out all held bytes. A write
   * returning zero or less drops the rest and logs an error.
   */
  public final void close()
  {
    if(!started)
    {
      SourceDataLine line = this.line;
      try
      {
        waitOnLineCommand(line,2);
      }
      catch(LineUnavailableException e)
      {
        if(mode>1)
          System.out.println("RDPSound: c_audioplayer_jsnd.start() - "+e);
      }
      setVolume(leftVolume,rightVolume);
      started = true;
      while(pendingLength != 0)
      {
        int length = line.write(pendingBytes,pendingOffset,pendingLength);
        if(length > 0)
        {
          pendingOffset += length;
          pendingLength -= length;
        }
        else
        {
          if(AudioManager.log.isErrorEnabled())
            AudioManager.log.logError(AUDIO_PLAYER_TAG,"start","could not write buffered data");
          pendingLength = 0;
        }
      }
      pendingBytes = null;
    }
  }
  
  public final boolean isFinished()
  {
    return started;
  }

  /**
   * Clears started so the next close() restarts the line.
   */
  public final void reset()
  {
    SourceDataLine line = this.line;
    if(started)
    {
      try
      {
        waitOnLineCommand(line,3);
      }
      catch(LineUnavailableException e)
      {
      }
      started = false;
    }
  }

  public final void start()
  {
    line.drain();
  }

  public final void resetCodec()
  {
    line.flush();
    super.resetCodec();
  }
  
  private long microPosBase;
  /**
   * A hard reset stops, flushes and closes the line, zeros the counters, and opens a fresh line
   * with the listener moved and the volume reapplied; its frame counter restarts at zero. A soft
   * reset keeps the line and sets basePos to minus the current latency, so getLatency reads 0 at
   * the current frame. For example, with basePos 0 and 1000 frames of 4 bytes played, basePos
   * becomes -4000.
   */
  private void resetLine(boolean soft) throws Exception
  {
    super.resetCodecOrFail();
    SourceDataLine line = this.line;
    if(!soft)
    {
      reset();
      line.flush();
      bytesProcessed = 0;
      pendingLength = 0;
      pendingBytes = null;
      basePos = 0;
      microPosBase = 0;
      try
      {
        waitOnLineCommand(line,4);
      }
      catch(LineUnavailableException e)
      {
      }
      line.removeLineListener(this);
      this.line = line = openLine();
      line.addLineListener(this);
      try
      {
        waitOnLineCommand(line,1);
      }
      catch(LineUnavailableException e)
      {
      }
      setVolume(leftVolume,rightVolume);
    }
    else
    {
      reset();
      resetCodec();
      bytesProcessed = 0;
      pendingLength = 0;
      pendingBytes = null;
      basePos -= getLatency();
      microPosBase = this.line.getMicrosecondPosition();
    }
  }
  
  public final void resetCodecOrFail() throws Exception
  {
    // Paused channels get the soft reset and keep their line.
    resetLine(isPaused());
  }
  
  public final void closeCodec()
  {
    volumeSupported = false;
    SourceDataLine line = this.line;
    if(line != null && line.isOpen())
    {
      try
      {
        waitOnLineCommand(line,4);
      }
      catch(LineUnavailableException e)
      {
      }
    }
    super.closeCodec();
  }
  
  /**
   * Gain is 20 times log10 of the louder side over 65535, clamped to the control's range: 32767
   * gives about -6.0 dB, 0 gives negative infinity, 65535 gives 0 dB. Balance is (right - left)
   * over the louder side, so left 65535 and right 32767 give about -0.5. Controls the line lacks
   * are skipped.
   */
  public final void setVolume(int leftVolume,int rightVolume)
  {
    super.setVolume(leftVolume,rightVolume);
    if (line != null)
    {
      int maxVolume = (leftVolume>rightVolume)?leftVolume:rightVolume;
      float balance = 0.f;
      if (maxVolume != 0)
      {
        balance = (float)(rightVolume - leftVolume)/(float)maxVolume;
      }
      float gain;
      double fraction = maxVolume / 65535.0;
      if (fraction == 1.0f)
          gain = 0.0f; // full volume
      else if (fraction == 0.0f)
          gain = Float.NEGATIVE_INFINITY; // no volume
      else
          gain = (float)(20.0f * (Math.log(fraction)/Math.log(10.0f)));
      FloatControl control;
      if (line.isControlSupported(FloatControl.Type.MASTER_GAIN) && (control = (FloatControl)line.getControl(FloatControl.Type.MASTER_GAIN)) != null)
      {
          gain = Math.min(Math.max(gain,control.getMinimum()),control.getMaximum());
          control.setValue(gain);
      }
      if (line.isControlSupported(FloatControl.Type.PAN) && (control = (FloatControl)line.getControl(FloatControl.Type.PAN)) != null)
      {
          balance = Math.min(Math.max(balance,control.getMinimum()),control.getMaximum());
          control.setValue(balance);
      }
    }
  }
  
  public final long getLatency()
  {
    SourceDataLine line = this.line;
    
    int pos = line.getFramePosition();
    // Past the threshold the line is reopened so its counter restarts near zero, while basePos
    // keeps the bytes already counted.
    if (pos > overrunThreshold)//Has overrun, need to resync.
    {
      if(mode>2)System.out.println("RDPSound: c_audioplayer_jsnd.getOutputBytePos() - Overrun, do resynchronize");
      setPositionMillis(basePos+(long)pos*getOutputFormat().getBlockAlign());
      pos = line.getFramePosition();
    }
    return basePos+(long)pos*getOutputFormat().getBlockAlign();
  }

  /**
   * Hard-resets the line, then restores the earlier getBytesProcessed into both bytesProcessed and
   * basePos so positions continue, and close() starts the new line. Errors are printed only when
   * mode exceeds 1.
   */
  public final void setPositionMillis(long byteCount)
  {
    try
    {
      long lastBytesProcessed = getBytesProcessed();
      resetLine(false);//Brings the codec, line and time marks back to zero.
      bytesProcessed = lastBytesProcessed;
      basePos = lastBytesProcessed;
      close();
    }
    catch(Exception e)
    {
      if(mode>1)System.out.println("RDPSound: LAP.resyncTime - Error: "+e);
      return;
    }
  }

  /**
   * Milliseconds of playback since microPosBase, which the soft reset sets.
   */
  public final long getBytesAvailable()
  {
    long cur = line.getMicrosecondPosition();
    return (cur - microPosBase)/(long)1000;
  }
  
  public final long getBytesCapacity()
  {
    return getLatency()/getOutputFormat().getBlockAlign();
  }
  
  public final void setFinished(boolean finished)
  {
    BooleanControl control;
    if(line != null
    && line.isControlSupported(BooleanControl.Type.MUTE)
    && (control = (BooleanControl)line.getControl(BooleanControl.Type.MUTE)) != null)
    {
      control.setValue(finished);
    }
    super.setFinished(finished);
  }
  
  public final boolean hasVolumeControl()
  {
    return isVolumeSupported() && started;
  }
  
  private static Class sourceDataLineClass;
  private static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  /**
   * Commands are 1 open, 2 start, 3 stop and 4 close. Start and stop return at once because update
   * ignores those events; open and close wait on stateLock for the matching state. Each wait lasts
   * up to 250 ms, and a slice with no state change ends it with a warning instead of blocking on.
   */
  private void waitOnLineCommand(SourceDataLine line,int state) throws LineUnavailableException
  {
    if(mode>1)System.out.println("waitOnLineEvent: "+state);
    switch(state)
    {
      case 1:
        if(bufferSize != -1)
          line.open(format,bufferSize);
        else
          line.open(format);
        break;
      case 2:
        line.start();
        return;
      case 3:
        line.stop();
        return;
      case 4:
        line.close();
        break;
      default:
        return;
    }
    synchronized(stateLock)
    {
      int prevState = lineState;
      while(lineState != state)
      {
        try
        {
          stateLock.wait(250);
        }
        catch(InterruptedException e)
        {
          System.out.println("LAP.waitOnLineEvent Error: "+e);
          Thread.currentThread().interrupt();
        }
        if(prevState == lineState)//timeout
        {
          System.out.println("LAP.waitOnLineEvent Warning: Command "+state+" current state "+prevState+" timeout!");
          break;
        }
        prevState = lineState;
      }
    }
  }
  
  /**
   * Only OPEN and CLOSE become states 1 and 4, and every waiter is woken.
   */
  public final void update(LineEvent e)
  {
    LineEvent.Type type = e.getType();
    if(mode>1)
      System.out.println("LineEvent: "+type+" thread="+Thread.currentThread());
    int newState;
    if(type.equals(LineEvent.Type.OPEN))
      newState = 1;
    else if(type.equals(LineEvent.Type.CLOSE))
      newState = 4;
    else
      return;
    synchronized(stateLock)
    {
      lineState = newState;
      stateLock.notifyAll();
    }
    if(mode>1)
      System.out.println("LineEvent: done!");
  }

}
