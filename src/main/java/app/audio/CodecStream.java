/*
 * Pull-style source that reads raw data through a subclass's processData, scales it by the volume,
 * optionally runs it through a codec, and copies the result into the caller's buffer. Codec output
 * that does not fit in one read stays in outBuffer and is handed out first on the next read.
 * Unconsumed input stays at the front of inBuffer across calls. Volume scaling uses format flags
 * whose defaults describe 8-bit signed mono big-endian data until updateFormatFlags refreshes them
 * from format.
 */
package app.audio;

public abstract class CodecStream {
	protected WaveFormat format   = null;
	public WaveFormat outputFormat= null;
	private AudioCodec codec;
	private AudioBuffer inBuffer;
	private AudioBuffer outBuffer;
	private int leftVolume        = 0xFFFF;
	private int rightVolume       = 0xFFFF;
	public boolean muted          = false;
	private boolean is16Bit       = false;
	private boolean bigEndian     = true;
	private boolean signed        = true;
	private boolean mono          = true;
	protected CodecStream (WaveFormat format, WaveFormat outputFormat,
			AudioCodec codec)
		throws Exception
	{
		this.format = format;
		this.outputFormat = outputFormat;
		this.codec = codec;
		if (codec != null) {
			if (!codec.open())
				throw new Exception ("The cdc could not be opened");
			inBuffer = new AudioBuffer();
			outBuffer = new AudioBuffer();
			// Codec output is staged in a buffer holding one second at the output rate.
			outBuffer.data = new byte[outputFormat.getAvgBytesPerSecond()];
		}
	}
	public void prepare (int bufferSize) throws Exception {
		if (codec != null && !codec.open())
			throw new Exception ("The codec could not be opened");
	}
	public final void prepareDefault() throws Exception {
		// Uses 50 ms of input, e.g. 176400 bytes/s / 20 = 8820 bytes.
		prepare (format.getAvgBytesPerSecond() / 20);
	}
	protected abstract int processData (byte[] buffer, int offset, int length);
	public final int read(byte[] buffer, int offset, int length, int wanted) {
		int read = 0;
		int alignedWanted = format.alignSize(wanted, false);
		if (codec == null) {
			// Without a codec the aligned wanted size is read straight into the caller's buffer,
			// and length is not used.
			read = processData (buffer, offset, alignedWanted);	
			if (read > 0) applyVolume (buffer, offset, read);
		} else {
			int delivered        = 0;
			int currentOffset    = offset;
			int currentLength    = length;
			// Codec output left over from the previous call is handed out before any new input is
			// read.
			if (outBuffer.length > 0) {
				delivered = outBuffer.length;
				if (length < delivered) delivered = length;
				System.arraycopy (outBuffer.data, outBuffer.offset, buffer, 
					currentOffset, delivered);
				currentOffset += delivered;
				read = delivered;
				currentLength -= delivered;
				outBuffer.offset += delivered;
				outBuffer.length -= delivered;
				if (currentLength <= 0) return read;
			}
			int currentSize      = inBuffer.length;
			byte[] nextData;
			if ((nextData = inBuffer.data) == null) {
				inBuffer.data = nextData = new byte[alignedWanted];
				inBuffer.length = 0;
			} else if (nextData.length < (alignedWanted + currentSize)) {
				byte[] newBuffer = new byte[alignedWanted + currentSize];
				if (currentSize > 0) 
					System.arraycopy(nextData, 0, newBuffer, 0, currentSize);
				inBuffer.data = nextData = newBuffer;
			}
			int available        = nextData.length - inBuffer.length;
			// The request is clipped to the free space after the pending bytes and realigned.
			alignedWanted = format.alignSize(alignedWanted > available
				? available : alignedWanted, false);
			// Try to read to the input buffer
			int got;
			if ((got = processData(nextData, inBuffer.length, 
					alignedWanted)) == -1) {
				return -1;
			} else if (got > 0) {
				// The volume is applied to the raw input before the codec sees it, and only to the
				// newly read bytes.
				applyVolume (nextData, inBuffer.length, got);
			} else 
				return read;
			inBuffer.offset = 0;
			inBuffer.length += got;
			int startOffset, status, startLength, endOffset, outAvailable;
			do {
				outBuffer.offset = 0;
				outBuffer.length = 0;
				startOffset = inBuffer.offset;
				startLength = inBuffer.length;
				status = codec.combine (inBuffer, outBuffer);
				endOffset = inBuffer.offset;
				available = inBuffer.length;
				outAvailable = outBuffer.length;
				// Bits 2 or 4 shift the unconsumed input to index 0, so the next combine and the
				// next read append after it.
				if ((status & (2 | 4)) != 0) {
					// move the unconsumed input to the start of the buffer
					int rest = startLength == inBuffer.length 
						? startLength - inBuffer.offset : inBuffer.length;
					if (rest > 0) {
						System.arraycopy (nextData, inBuffer.offset, 
							nextData, 0, rest);
						inBuffer.offset = 0;
						inBuffer.length = rest;
					}
				}
				if (outBuffer.length > 0) {
					delivered = outBuffer.length;
					if (currentLength < delivered) delivered = currentLength;
					System.arraycopy (outBuffer.data, outBuffer.offset, buffer, 
						currentOffset, delivered);
					currentOffset += delivered;
					read += delivered;
					currentLength -= delivered;
					outBuffer.offset += delivered;
					outBuffer.length -= delivered;
					if (currentLength <= 0) return read;
				}
				if ((status & 8) != 0) 
					return -2;
				// Bit 1 discards all pending input and returns what was copied; bit 8 returns -2
				// even if bytes were copied.
				if ((status & 1) != 0) {
					inBuffer.offset = 0;
					inBuffer.length = 0;
					return read;
				}
				if ((status & 2) == 0) break;
			} while (startLength != available);
			if (status == 0) {
				// Rollover means output was produced while the input offset and length stayed
				// unchanged; that input is then dropped rather than compacted.
				boolean rollover = outAvailable > 0 && startOffset == endOffset
					&& startLength == available;
				if (inBuffer.length > 0 && !rollover) {
					System.arraycopy (inBuffer.data, inBuffer.offset,
						inBuffer.data, 0, inBuffer.length);
				} else
					inBuffer.length = 0;
				inBuffer.offset = 0;
			}
		}
		return read;
	}
	public abstract void start();
	public abstract void stop();
	public void resetCodec()
		{ if (codec != null) codec.reset(); }
	public void resetStream() throws Exception {
		if (codec != null) {
			if (!codec.reset())
				throw new Exception ("The codec failed on reset");
			inBuffer.offset = 0;
			inBuffer.length = 0;
			outBuffer.offset = 0;
			outBuffer.length = 0;
		}
	}
	public void closeCodec()
		{ if (codec != null) codec.close(); }
	/**
	 * Gains are 16-bit fixed point: each sample is multiplied and then shifted right by 16. Full
	 * gain on both sides returns early, so 0xFFFF passes data through unchanged.
	 */
	private void applyVolume (byte[] buffer, int offset, int length) {
		int left, right;
		int max = offset + length;
		if (muted)
			left = right = 0;
		else {
			left = leftVolume;
			right = rightVolume;
		}
		// Mono uses the larger of the two gains.
		if (mono) {
			if (left > right)
				right = left;
			else
				left = right;
		}
		if (left == 0xFFFF && right == 0xFFFF) return;
		if (!is16Bit) {
			if (!signed) {
				// An even length is treated as interleaved left/right pairs, and an odd length
				// scales every byte by the left gain. Unsigned bytes are centred first, e.g. gain
				// 0x8000 on 200 gives 32768 * 72 >> 16 = 36, stored as 164.
				if (length % 2 == 0) {
					while (offset < max) {
						buffer[offset] = (byte)((left 
							* ((buffer[offset] & 0xFF) - 128) >> 16) + 128);
						buffer[++offset] = (byte)((right 
							* ((buffer[offset] & 0xFF) - 128) >> 16) + 128);
						++offset;
					}
				} else {
					while (offset < max) {
						buffer[offset] = (byte)((left 
							* ((buffer[offset] & 0xFF) - 128) >> 16) + 128);
						++offset;
					}
				}
			} else {
				if (length % 2 == 0) {
					while (offset < max) {
						buffer[offset] = (byte)(left * buffer[offset] >> 16);
						buffer[++offset] = (byte)(right * buffer[offset] >> 16);
						++offset;
					}
				} else {
					while (offset < max) {
						buffer[offset] = (byte)(left * buffer[offset] >> 16);
						++offset;
					}
				}
			}
		} else if (!bigEndian) {
			if (!signed) {
				// Unsigned little-endian 16-bit data is only reported, not scaled.
				System.out.println ("emulateVolume: 16-Bit+LittleEndian+unsigned"
					+" length="+length);
			} else {
				if (length % 4 == 0) {
					while (offset < max) {
						// Little-endian: the low byte is masked and the high byte keeps its sign.
						int sample = ((buffer[offset] & 0xff) 
								| buffer[offset + 1] << 8);
						sample = left * sample >> 16;
						buffer[offset++] = (byte)sample;
						buffer[offset++] = (byte)(sample >> 8);
						sample = ((buffer[offset] & 0xff)
							| buffer[offset + 1] << 8);
						sample = right * sample >> 16;
						buffer[offset++] = (byte)sample;
						buffer[offset++] = (byte)(sample >> 8);
					}
				} else {
					while (offset < max) {
						int sample = ((buffer[offset] & 0xff) 
								| buffer[offset + 1] << 8);
						sample = left * sample >> 16;
						buffer[offset++] = (byte)sample;
						buffer[offset++] = (byte)(sample >> 8);
					}
				}
			}
		} else {
			if (signed) {
				if (length % 4 == 0) {
					while (offset < max) {
						int sample = ((buffer[offset] & 0xff) << 8 
								| (buffer[offset + 1] & 0xff));
						// The cast to short restores the sign of the big-endian sample before
						// scaling.
						sample = ((short)sample) * left >> 16;
						buffer[offset++] = (byte)((short)sample >> 8);
						buffer[offset++] = (byte)sample;
						sample = ((buffer[offset] & 0xff) << 8 
								| (buffer[offset + 1] & 0xff));
						sample = ((short)sample) * right >> 16;
						buffer[offset++] = (byte)((short)sample >> 8);
						buffer[offset++] = (byte)sample;
					}
				} else {
					while (offset < max) {
						int sample = ((buffer[offset] & 0xff) << 8 
								| (buffer[offset + 1] & 0xff));
						sample = ((short)sample) * left >> 16;
						buffer[offset++] = (byte)((short)sample >> 8);
						buffer[offset++] = (byte)sample;
					}
				}
			}
		}
	}
	public final void setVolume (int hwLeft, int hwRight) {
		leftVolume = hwLeft & 0xFFFF;
		rightVolume = hwRight & 0xFFFF;
	}
	public final void setPackedVolume (int packedVolume) {
		// Low 16 bits set left and high 16 bits set right, e.g. 0x8000FFFF gives left 0xFFFF and
		// right 0x8000; getVolumeLevels packs them the same way.
		setVolume (packedVolume & 0xFFFF, packedVolume >> 16 & 0xFFFF);
	}
	public final int getVolumeLevels() {
		return leftVolume | rightVolume << 16;
	}
	public final WaveFormat getFormat()
		{ return format; }
	protected final void updateFormatFlags() {
		is16Bit = format.getBitsPerSample() == 16;
		// bigEndian is taken from isVariableOutput, and signed holds for every depth above 8 bits.
		bigEndian = format.isVariableOutput();
		signed = format.getBitsPerSample() > 8;
		mono = format.getChannels() == 1;
	}
}
