package app.audio;

import java.util.Arrays;

import sun.audio.AudioPlayer;

/**
 * Plays 8 kHz mono mu-law audio through the sun.audio player thread. Written data is queued on a
 * WaitingInputStream, which the player thread reads and which applies this channel's volume.
 */
final class DirectAudioPlayer extends CodecChannel
{
  /** Lets the player thread wait for queued data and wakes it up. */
  static final WaitableQueue dataSignal = AudioManager.useAudioThread ? (WaitableQueue)new c_sunaudiodevice_macos9() : new c_sunaudiodevice_win();
  /** Set to fill silence instead of waiting when no data is queued. */
  static boolean noWait = false;
  /** Mu-law byte to linear 16-bit sample. */
  static final int[] expandTable = new int[256];
  /** Mu-law segment of a biased magnitude shifted right by 7. */
  static final int[] compressTable = new int[256];
  static
  {
    for(int n = 0; n < 256; n++)
    {
      int u = ~n & 0xFF;
      int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
      expandTable[n] = (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
      compressTable[n] = n < 2 ? 0 : 31 - Integer.numberOfLeadingZeros(n);
    }
  }

  int[] sampleBuffer;
  long idleStart;
  long idleDuration;
  int debugLevel;
  private WaitingInputStream stream;
  private boolean playing;

  public static boolean isSupported(WaveFormat format)
  {
    return format.getFormatTag() == 7 && format.getChannels() == 1 && format.getSampleRate() == 8000 && format.getBitsPerSample() == 8;
  }

  public DirectAudioPlayer(WaveFormat format) throws Exception
  {
    super(format,format,null,0);
    if(!isSupported(format))
      throw new Exception("The format is not supported");
    sampleBuffer = new int[format.getAvgBytesPerSecond()];
    stream = new WaitingInputStream(this);
    silence = new byte[format.getAvgBytesPerSecond()/10];
    Arrays.fill(silence,(byte)0xFF);
    volumeSupported = true;
  }

  public final int available()
  {
    return Integer.MAX_VALUE;
  }

  public final int processData(byte[] data,int offset,int size)
  {
    if(bytesProcessed == 0 && autoStart)
      close();
    int n = stream.enqueue(data,offset,size);
    addBytes(n);
    return n;
  }

  public final void close()
  {
    if(!playing)
    {
      AudioPlayer.player.start(stream);
      playing = true;
    }
  }

  public final void reset()
  {
    if(playing)
    {
      AudioPlayer.player.stop(stream);
      playing = false;
    }
  }

  public final void start()
  {
    try
    {
      while(playing && stream.available() > 0)
        Thread.sleep(10);
    }
    catch(InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  public final void resetCodecOrFail() throws Exception
  {
    reset();
    stream.close();
    stream = new WaitingInputStream(this);
    bytesProcessed = 0;
    super.resetCodecOrFail();
  }

  public final void closeCodec()
  {
    reset();
    stream.close();
    super.closeCodec();
  }

  public final long getLatency()
  {
    return stream.bytesRead;
  }

  public final boolean isFinished()
  {
    return playing;
  }

  public final long getBytesAvailable()
  {
    return getLatency()*1000/outputFormat.getAvgBytesPerSecond();
  }

  public final long getBytesCapacity()
  {
    return getLatency()/outputFormat.getBlockAlign();
  }

}
