package app.audio;

import java.util.Hashtable;
import java.util.Vector;

import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;

/**
 * Represents a WaveForm or compatible header.
 */
public final class WaveFormat {

private static final byte[] header = {
  (byte)0x52, (byte)0x49, (byte)0x46, (byte)0x46, (byte)0x52, (byte)0xb8,
  (byte)0x06, (byte)0x00, (byte)0x57, (byte)0x41, (byte)0x56, (byte)0x45,
  (byte)0x66, (byte)0x6d, (byte)0x74, (byte)0x20
};

private static final Vector encodingNames = new Vector();
private static final Vector tagTables = new Vector();

private int formatTag;
private int channels;
private int sampleRate;
private int avgBytesPerSecond;
private int blockAlign;
private int bitsPerSample;
private int extraSize;
private byte[] extraData;

private float framesPerSecond;
private boolean changed;
private boolean variableOutput;

/**
 * Parses a <coded>WaveFormat</coded> header.
 */
public static WaveFormat parseHeader(byte[] b, int off, int len)
    throws Exception
 {
  int headerLength = 16;
  if (off + headerLength > len) {
    throw new Exception("The header is incomplete.");
  }
  ReadBuffer rb = new ReadBuffer (b, off, len);
  return readHeader(rb, false);
} // parseHeader

/**
 * Reads a <coded>WaveFormat</coded> header.
 */
public static WaveFormat readHeader(ReadBuffer b, boolean variableOutput)
 {
  int formatTag = b.readUShortLE();
  int channels = b.readUShortLE();
  int sampleRate = b.readIntLE();
  int avgBytesPerSecond = b.readIntLE();
  int blockAlign = b.readUShortLE();
  int bitsPerSample = b.readUShortLE();
  byte[] extraData;
  int extraSize;
  if (variableOutput || formatTag != 1) {
    extraSize = b.readUShortLE();
    extraData = new byte[extraSize];
    b.readFully (extraData, 0, extraSize);
  } else {
    extraData = new byte[0];
    extraSize = 0;
  }
  return new WaveFormat (formatTag, channels, sampleRate, avgBytesPerSecond,
      blockAlign, bitsPerSample, extraSize, extraData);
} // readHeader

/**
 * Creates a new <coded>WaveFormat</coded> with the specified parameters.
 */
public WaveFormat(int formatTag, int channels, int sampleRate,
    int avgBytesPerSecond, int blockAlign, int bitsPerSample, int extraSize,
    byte[] extraData)
 {
  this.formatTag = formatTag;
  this.channels = channels;
  this.sampleRate = sampleRate;
  this.avgBytesPerSecond = avgBytesPerSecond;
  this.blockAlign = blockAlign;
  this.bitsPerSample = bitsPerSample;
  this.extraSize = extraSize;
  this.extraData = extraData;
  framesPerSecond = (float) avgBytesPerSecond / blockAlign;
  changed = false;
} // WaveFormat(int formatTag,)

/**
 * Creates a new <coded>WaveFormat</coded> with the specified parameters.
 */
public WaveFormat(String encoding, int channels, int sampleRate,
    int avgBytesPerSecond, int blockAlign, int bitsPerSample, int extraSize,
    byte[] extraData)
    throws IllegalArgumentException
 {
  this(tagForEncoding(encoding), channels, sampleRate, avgBytesPerSecond, blockAlign,
      bitsPerSample, extraSize, extraData);
} // WaveFormat(String encoding,)

protected final void overwrite(WaveFormat f)
 {
  update(f.formatTag, f.channels, f.sampleRate, f.avgBytesPerSecond, f.blockAlign,
      f.bitsPerSample, f.extraSize, f.extraData);
} // overwrite

protected final void update(int formatTag, int channels, int sampleRate,
    int avgBytesPerSecond, int blockAlign, int bitsPerSample, int extraSize,
    byte[] extraData)
 {
  if (this.formatTag != 0) {
    changed = (this.formatTag != formatTag) ||
        (this.channels != channels) ||
        (this.sampleRate != sampleRate) ||
        (this.avgBytesPerSecond != avgBytesPerSecond) ||
        (this.blockAlign != blockAlign) ||
        (this.bitsPerSample != bitsPerSample) ||
        (this.extraSize != extraSize);
    if (!changed) {
      byte[] extraData1;
      byte[] extraData2;
      if (this.extraData == null) {
        extraData1 = new byte[0];
      } else {
        extraData1 = this.extraData;
      }
      if (extraData == null) {
        extraData2 = new byte[0];
      } else {
        extraData2 = extraData;
      }
      if (extraData1.length != extraData2.length) {
        changed = true;
      } else {
        if (extraData1.length > 0) {
          for (int i = 0; i < extraData1.length; i++) {
            if (extraData1[i] != extraData2[i]) {
              changed = true;
              break;
            }
          }
        }
      }
    }
  }
  this.formatTag = formatTag;
  this.channels = channels;
  this.sampleRate = sampleRate;
  this.avgBytesPerSecond = avgBytesPerSecond;
  this.blockAlign = blockAlign;
  this.bitsPerSample = bitsPerSample;
  this.extraSize = extraSize;
  this.extraData = extraData;
  framesPerSecond = (float) avgBytesPerSecond / blockAlign;
} // update

/**
 * Returns true if this format has changed since it was last created or overwritten.
 */
public final boolean hasChanged()
 {
  return changed;
} // hasChanged

private static int tagForEncoding(String encoding)
    throws IllegalArgumentException
 {
  Object obj = null;
  for (int i = 0; i < tagTables.size() && obj == null; i++) {
    obj = ((Hashtable) tagTables.elementAt(i)).get(encoding.toLowerCase());
  }
  if (obj != null && obj instanceof Integer) {
    return ((Integer)obj).intValue();
  } else {
    throw new IllegalArgumentException("The format tag for encoding " + encoding +
        " is unknown.");
  }
} // tagForEncoding

/**
 * Adds a set of integer format tags and their names.
 */
public static void registerNameTable(Hashtable nameTable)
 {
  if (nameTable != null) {
    if (!encodingNames.contains(nameTable)) {
      encodingNames.insertElementAt(nameTable, 0);
    }
  }
} // registerNameTable

/**
 * Adds a set of string encodings and their format tags.
 */
public static void registerTagTable(Hashtable tagTable)
 {
  if (tagTable != null) {
    if (!tagTables.contains(tagTable)) {
      tagTables.insertElementAt(tagTable, 0);
    }
  }
} // registerTagTable

/**
 * Gets the format tag.
 */
public final int getFormatTag()
 {
  return formatTag;
} // getFormatTag

/**
 * Gets the number of channels.
 */
public final int getChannels()
 {
  return channels;
} // getChannels

/**
 * Gets the sampling rate.
 */
public final int getSampleRate()
 {
  return sampleRate;
} // getSampleRate

/**
 * Gets the average bytes per second.
 */
public final int getAvgBytesPerSecond()
 {
  return avgBytesPerSecond;
} // getAvgBytesPerSecond

/**
 * Gets the block alignment.
 */
public final int getBlockAlign()
 {
  return blockAlign;
} // getBlockAlign

/**
 * Gets the bits per sample.
 */
public final int getBitsPerSample()
 {
  return bitsPerSample;
} // getBitsPerSample

/**
 * Gets the extra data.
 */
public final byte[] getExtraData()
 {
  return extraData;
} // getExtraData

/**
 * Gets the number of frames per second.
 */
public final float getFramesPerSecond()
 {
  return framesPerSecond;
} // getFramesPerSecond

/**
 * Determines whether the output of the codec using this format is variable.
 */
public final void setVariableOutput(boolean variableOutput)
 {
  this.variableOutput = variableOutput;
} // setVariableOutput

/**
 * Returns true if the output of the codec using this format is variable.
 */
public final boolean isVariableOutput()
 {
  return variableOutput;
} // isVariableOutput

/**
 * Gets the absolute size of this header in bytes.
 */
public final int getHeaderSize(boolean variableOutput)
 {
  if (variableOutput || formatTag != 1) {
    return 16 + 2 + extraSize;
  }
  return 16;
} // getHeaderSize

/**
 * Aligns a size in bytes to the boundary specified by the block alignment
 * parameter of this format.
 */
public final int alignSize(int sizeInBytes, boolean roundUp)
 {
  int ba = blockAlign;
  int size = sizeInBytes;
  if (size > 0) {
    int r = size % ba;
    if (r != 0) {
      size -= r;
      if (roundUp) {
        size += ba;
      }
    }
  }
  if (size < ba) {
    size = ba;
  }
  return size;
} // alignSize

/**
 * Writes this format's header out to an array.
 */
public final int writeHeader(byte[] b, int off, boolean variableOutput)
    throws ArrayIndexOutOfBoundsException
 {
  int off2 = off;
  int l = getHeaderSize(variableOutput);
  if (off + l > b.length) {
    throw new ArrayIndexOutOfBoundsException("Array too short.");
  }
  ProtoBuffer.writeShortLE (b, off2, formatTag);
  off2 += 2;
  ProtoBuffer.writeShortLE (b, off2, channels);
  off2 += 2;
  ProtoBuffer.writeIntLE (b, off2, sampleRate);
  off2 += 4;
  ProtoBuffer.writeIntLE (b, off2, avgBytesPerSecond);
  off2 += 4;
  ProtoBuffer.writeShortLE (b, off2, blockAlign);
  off2 += 2;
  ProtoBuffer.writeShortLE (b, off2, bitsPerSample);
  off2 += 2;
  if (variableOutput || formatTag != 1) {
    ProtoBuffer.writeShortLE (b, off2, extraSize);
    off2 += 2;
    if (extraSize > 0) {
      System.arraycopy (extraData, 0, b, off2, extraSize);
      off2 += extraSize;
    }
  }
  return off2 - off;
} // writeHeader

/**
 * Gets a printable representation of this format's parameters.
 */
public final String toString()
 {
  Object obj = null;
  for (int i = 0; i < encodingNames.size() && obj == null; i++) {
    obj = ((Hashtable) encodingNames.elementAt(i)).get(new Integer(formatTag));
  }
  String s;
  if (obj == null) {
    s = "Format=0x" + Integer.toString(formatTag, 16) + ", ";
  } else {
    s = "Format=" + obj + ", ";
  }
  s += Integer.toString(sampleRate) + " Hz, ";
  if (channels == 1) {
    s += "Mono, ";
  } else if (channels == 2) {
    s += "Stereo, ";
  } else {
    s += Integer.toString(channels) + " channels, ";
  }
  s += Integer.toString(bitsPerSample) + "-bit, ";
  s += Integer.toString(avgBytesPerSecond) + " bytes/s";
  return s;
} // toString

/**
 * Creates a copy of this WAVE format and its parameters.
 */
public final WaveFormat copy()
 {
  return new WaveFormat(formatTag, channels, sampleRate, avgBytesPerSecond,
      blockAlign, bitsPerSample, extraSize, extraData);
} // copy

/**
 * Compares the parameters of this format with another format.
 */
public final boolean matches(WaveFormat format)
 {
  if (formatTag == format.formatTag &&
      channels == format.channels &&
      sampleRate == format.sampleRate &&
      avgBytesPerSecond == format.avgBytesPerSecond &&
      blockAlign == format.blockAlign &&
      bitsPerSample == format.bitsPerSample &&
      extraSize == format.extraSize) {
    if (extraSize > 0) {
      for (int i = 0; i < extraSize; i++) {
        if (extraData[i] != format.extraData[i]) {
          return false;
        }
      }
    }
    if (variableOutput != format.variableOutput) {
      if (formatTag != 1) {
        return false;
      } else {
        if (bitsPerSample > 8) {
          return false;
        }
      }
    }
    return true;
  }
  return false;
} // matches

} // class WaveFormat
