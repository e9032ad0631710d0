/*
 * Plays audio through the native cn_mmsupport player as a CodecChannel, mapping each channel
 * operation onto one native call.
 */
package app.audio;

final class NativeAudioPlayer extends CodecChannel
{
  private cn_mmsupport nativePlayer = new cn_mmsupport(1);
  private boolean volumeOverridden;
  
  public NativeAudioPlayer(WaveFormat inputFormat,WaveFormat format,AudioCodec decompressor) throws Exception
  {
    super(inputFormat,format,decompressor,0);
    if (!nativePlayer.isFormatSupported(format))
      throw new Error("The format is not supported"); 
    initSilence(format);
  }
  
  public final void prepare(int bufferSize) throws Exception
  {
    if(isVolumeSupported())
      return;
    super.prepare(bufferSize);
    if (! nativePlayer.open(outputFormat))
      throw new Exception("The player could not be opened.");
    // Unless setVolume was called first, the volumes come from the device: the low 16 bits are
    // left and the high 16 bits right, e.g. 0x8000FFFF gives left 65535 and right 32768.
    if (!volumeOverridden)
    {
      int volume = nativePlayer.getVolume();
      leftVolume = volume & 0x0000ffff;
      rightVolume = ((volume >> 16) & 0x0000ffff);
    }
    // A finished channel stays muted at 0,0.
    if(finished)
      nativePlayer.setVolume(0,0);
    else
      nativePlayer.setVolume(leftVolume,rightVolume);
    volumeSupported = true;
  }
  
  public final int available()
  {
    return nativePlayer.available();
  }
  
  public final int processData(byte[] data,int offset,int size)
  {
    if (bytesProcessed == 0)
      if (autoStart)
        close();
    if(outputFormat.isVariableOutput() && (outputFormat.getBitsPerSample() == 16))
    {//swap the bytes of each 16-bit sample
      byte tmp;
      int off = offset+size;
      for(int i = offset;i < off;i++)
      {
        tmp = data[i];
        // The left index is taken before i++, so data[i] receives data[i+1]; the loop's own i++
        // then moves to the next pair.
        data[i++] = data[i];
        data[i] = tmp;
      }
    }
    int nwrit = nativePlayer.write(data,offset,size);
    // Only positive counts are added; a negative return is passed back unchanged.
    if(nwrit > 0)
      addBytes(nwrit);
    return(nwrit);
  }
  
  public final void close()
  {
    nativePlayer.start();
  }
  
  public final void reset()
  {
    nativePlayer.stop();
  }
  
  public final void start()
  {
    nativePlayer.drain();
  }

  public final void resetCodec()
  {
    nativePlayer.flush();
    super.resetCodec();
  }
  
  public final void resetCodecOrFail() throws Exception
  {
    // bytesProcessed is zeroed even when the native reset fails.
    boolean result = nativePlayer.reset();
    bytesProcessed = 0;
    if(!result)
      throw new Exception("Could not reset the player.");
    super.resetCodecOrFail();
  }
  
  public final void closeCodec()
  {
    volumeSupported = false;
    nativePlayer.close();
    super.closeCodec();
  }
  
  public final long getLatency()
  {
    return nativePlayer.getPosition();
  }
  
  public final boolean isFinished()
  {
    return nativePlayer.isPlaying();
  }
  
  public final long getBytesAvailable()
  {
    return nativePlayer.getTimePosition();
  }
  
  public final long getBytesCapacity()
  {
    return getLatency()/getOutputFormat().getBlockAlign();
  }
  
  public final void setFinished(boolean finished)
  {
    super.setFinished(finished);
    if(nativePlayer.isOpen())
    {
      if(finished)
        nativePlayer.setVolume(0,0);
      else
        nativePlayer.setVolume(leftVolume,rightVolume);
    }
  }
  
  public final void setVolume(int leftVolume,int rightVolume)
  {
    super.setVolume(leftVolume,rightVolume);
    if(nativePlayer.isOpen() && !finished)
      nativePlayer.setVolume(leftVolume,rightVolume);
    // Marks the volume as chosen, so prepare does not replace it with the device volume.
    volumeOverridden = true;
  }

}
