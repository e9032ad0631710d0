/*
 * Declares the contract for a codec that turns PCM data in one WaveFormat into another: the input
 * and output formats are set once at construction and read through final getters, while subclasses
 * implement open, close, reset and combine.
 */
package app.audio;

/**
 * Transforms a stream of PCM data.
 */
public abstract class AudioCodec {

protected WaveFormat inputFormat;
protected WaveFormat outputFormat;

public AudioCodec(WaveFormat inputFormat, WaveFormat outputFormat)
 {
  this.inputFormat = inputFormat;
  this.outputFormat = outputFormat;
} // AudioCodec

public abstract boolean open();

public final WaveFormat getInputFormat()
 {
  return inputFormat;
} // getInputFormat

public final WaveFormat getOutputFormat()
 {
  return outputFormat;
} // getOutputFormat

public abstract boolean close();

public abstract boolean reset();

public abstract int combine(AudioBuffer inputBuffer, AudioBuffer outputBuffer);

} // class AudioCodec
