/*
 * Base for output channels that push audio through an optional codec into a subclass's processData
 * sink, while tracking bytes written, playback position and a per-channel volume. When a codec is
 * present, processInput and flush pass data through the shared inBuffer and outBuffer and hand the
 * codec output to processData. Without a codec, data goes straight to processData. The codec is
 * opened by the constructor or prepare, swapped by setCodec, and closed by closeCodec. initSilence
 * must run before skipSilence, which feeds the silence block through processData.
 */
package app.audio;

import app.fileio.ProtoBuffer;

public abstract class CodecChannel {
	protected WaveFormat inputFormat  = null;
	protected WaveFormat outputFormat = null;
	protected int mode;
	protected AudioCodec codec;
	private AudioBuffer inBuffer;
	private AudioBuffer outBuffer;
	protected long bytesProcessed = 0;
	protected byte[] silence      = null;
	protected long startTime      = -1;
	protected boolean autoStart   = true;
	private boolean paused        = false;
	protected boolean finished;
	/**
	 * 16-bit gain per side, where 0xFFFF is full level; setVolume masks incoming values to this
	 * range.
	 */
	protected int leftVolume      = 0xFFFF;
	protected int rightVolume     = 0xFFFF;
	protected boolean volumeSupported;
	protected CodecChannel (WaveFormat in, WaveFormat out, 
			AudioCodec codec, int mode)
		throws Exception
	{
		inputFormat = in;
		outputFormat = out;
		this.codec = codec;
		this.mode = mode;
		if (codec != null) {
			if (!codec.open())
				throw new Exception ("The codec could not be opened");
			inBuffer = new AudioBuffer();
			outBuffer = new AudioBuffer();
			// Output buffer holds 0.4 s at the output rate, e.g. 176400 bytes/s << 2 = 705600, /
			// 10 = 70560 bytes.
			outBuffer.data = new byte[(outputFormat.getAvgBytesPerSecond() << 2) 
				/ 10];
		}
	}
	public final void setCodec (WaveFormat format, AudioCodec codec) {
		// The old codec is closed only when it is replaced by a different object; the new codec is
		// not opened here, so prepare must run before use.
		if (this.codec != null && this.codec != codec)
			this.codec.close();
		this.codec = codec;
		this.inputFormat = format;
		if (codec != null) {
			if (inBuffer == null)
				inBuffer = new AudioBuffer();
			// Existing buffers are kept, so a buffer sized for an earlier output format stays in
			// place.
			if (outBuffer == null) {
				outBuffer = new AudioBuffer();
				outBuffer.data = new byte[(outputFormat.getAvgBytesPerSecond()
					<< 2) / 10];
			}
		}
	}
	public void prepare (int bufferSize) throws Exception {
		if (codec != null && !codec.open())
			throw new Exception ("The codec could not be opened");
	}
	public final void prepareDefault() throws Exception {
		prepare (outputFormat.getAvgBytesPerSecond());
	}
	public abstract int available();
	public abstract int processData (byte[] buffer, int offset, int length);
	public abstract void close();
	public abstract void reset();
	public abstract void start();
	public final void flush() {
		if (codec != null) {
			inBuffer.offset = 0;
			inBuffer.length = 0;
			// An empty end-of-stream input lets the codec emit whatever it still holds.
			inBuffer.setEndOfStream(true);
			int status;
			// The output is written when the status is zero or has bit 2 or bit 4 set; all other
			// statuses drop it.
			if ((status = codec.combine(inBuffer, outBuffer)) == 0 ||
					(status & 2) != 0 ||
					(status & 4) != 0) 
				processData (outBuffer.data, outBuffer.offset, outBuffer.length);
		}
	}
	public void resetCodec()
		{ if (codec != null) codec.reset(); }
	public void resetCodecOrFail() throws Exception {
		if (codec != null && !codec.reset())
			throw new Exception ("The codec failed on reset");
	}
	public void closeCodec()
		{ if (codec != null) codec.close(); }
	public int processInput (byte[] buffer, int offset, int length) {
		// Rounds the length down to whole blocks, e.g. a block align of 4 and a length of 10 give
		// 8; less than one block returns 0 without touching the codec.
		int alignedSize = length - (length % inputFormat.getBlockAlign());
		if (alignedSize <= 0) return alignedSize;
		if (codec != null) {
			AudioBuffer inBuffer = this.inBuffer;
			byte[] data;
			// A nonzero offset is copied into the reused private array at position 0, growing it
			// only when it is too small; offset 0 lets the codec read the caller's array directly.
			if (offset > 0) {
				if ((data = inBuffer.data) == null 
						|| data.length < alignedSize)
					inBuffer.data = data = new byte[alignedSize];
				System.arraycopy (buffer, offset, data, 0, alignedSize);
				inBuffer.offset = 0;
			} else {
				inBuffer.offset = offset;
				inBuffer.data = buffer;
			}
			inBuffer.length = alignedSize;
			int startPos = inBuffer.offset;
			AudioBuffer outBuffer = this.outBuffer;
			outBuffer.offset = 0;
			outBuffer.length = 0;
			int status;
			if (((status = codec.combine (inBuffer, outBuffer)) 
					& (2 | 1)) != 0) {
				// only part of the input was taken by the codec
				int read;
				// Bits 1 or 2 make the return value the count the codec actually advanced the
				// input offset by; a negative advance returns -1.
				if ((read = inBuffer.offset - startPos) < 0)
					return -1;
				alignedSize = read;
			}
			// Bit 8 returns -2, and bit 4 skips writing any output; a short write by processData
			// returns -1.
			if ((status & 8) != 0)
				return -2;
			else if ((status & 4) == 0) {
				if (outBuffer.length > 0) {
					if (processData (outBuffer.data, outBuffer.offset, 
							outBuffer.length) < outBuffer.length)
						return -1;
				}
			}
		} else 
			return processData (buffer, offset, length);
		return alignedSize;
	}
	public abstract long getLatency();
	public abstract boolean isFinished();
	public void setAutoStart (boolean auto) {
		autoStart = auto;
	}
	public void setPaused (boolean paused) {
		this.paused = paused;
	}
	public boolean isPaused() {
		return paused;
	}
	/**
	 * Only acts once startTime has been set above zero; startTime moves back by 1000 * time /
	 * avgBytesPerSecond ms, e.g. 88200 at 176400 bytes/s gives 500 ms.
	 */
	public void setPositionMillis (long time) {
		if (startTime > 0)
			startTime = System.currentTimeMillis() 
				- 1000L * time
					/ outputFormat.getAvgBytesPerSecond();
	}
	public final WaveFormat getInputFormat()
		{ return inputFormat; }
	public final WaveFormat getOutputFormat()
		{ return outputFormat; }
	public final long getBytesProcessed()
		{ return bytesProcessed; }
	protected final void addBytes (int count) {
		if (count > 0) {
			// startTime starts at -1, so it is stamped at the first counted bytes only if a
			// subclass set it beforehand.
			if (bytesProcessed == 0 && startTime != -1)
				startTime = System.currentTimeMillis();
			bytesProcessed += count;
		}
	}
	protected void initSilence (WaveFormat format) {
		// Accepts only format tag 1 (PCM); any other tag throws.
		if (format.getFormatTag() != 1)
			throw new IllegalArgumentException ("invalid wave format "+format);
		// Builds 100 ms of silence: unsigned 8-bit samples rest at 128, while wider samples rest
		// at 0.
		int length = format.alignSize(format.getAvgBytesPerSecond() 
			/ 10, false);
		byte[] silence = new byte [length];
		byte fill = format.getBitsPerSample() == 8 ? (byte)128 : 0;
		ProtoBuffer.fillBytes (silence, 0, length, fill);
		this.silence = silence;
	}
	public int skipSilence (int millis) {
		if (millis <= 0)
			return 0;
		// Writes the total in chunks of at most silence.length, e.g. 250 ms at 176400 bytes/s is
		// 44100 bytes, sent as 17640, 17640 and 8820 when the block is 17640 bytes.
		int totalSize = outputFormat.alignSize (outputFormat.getAvgBytesPerSecond()
			* millis / 1000, true);
		for (int processed = 0; processed < totalSize; ) {
			int nextSize = totalSize - processed;
			if (nextSize > silence.length)
				nextSize = silence.length;
			int size = processData (silence, 0, nextSize);
			// A sink that accepts nothing ends the loop early and returns the bytes taken so far.
			if (size <= 0)
				return processed;
			processed += size;
		}
		return totalSize;
	}
	public long getPositionMillis() 
		{ return (bytesProcessed - getLatency()) * 1000 / outputFormat.getAvgBytesPerSecond(); }
	public abstract long getBytesAvailable();
	public abstract long getBytesCapacity();
	public void setFinished (boolean finished)
		{ this.finished = finished; }
	public void setVolume (int left, int right) {
		leftVolume = left & 0xFFFF;
		rightVolume = right & 0xFFFF;
	}
	public final int getVolume (int channel) {
		// Channel 0 is left, 1 is right, and any other index reads 0.
		if (channel == 0)
			return leftVolume;
		else if (channel == 1)
			return rightVolume;
		return 0;
	}
	public boolean isVolumeSupported()
		{ return volumeSupported; }
	public boolean hasVolumeControl()
		{ return isVolumeSupported(); }
}
