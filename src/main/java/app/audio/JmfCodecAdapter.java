/*
 * Adapts a JMF Codec to AudioCodec. Each combine copies the AudioBuffer fields into two reused JMF
 * Buffers, runs process, and copies data, offset and length back. The JMF plug-in status is
 * returned unchanged, so 0 means processed, 1 failed, 2 input not consumed, 4 output not filled
 * and 8 terminated. The adapter starts marked opened, so open calls the JMF codec only after
 * close.
 */
package app.audio;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

final class JmfCodecAdapter extends AudioCodec {
	private Codec codec;
	private AudioFormat format;
	private Buffer inBuffer;
	private Buffer outBuffer;
	private int sequenceNumber;
	private boolean opened;
	public JmfCodecAdapter (WaveFormat inFormat, WaveFormat outFormat,
			Codec codec, AudioFormat format) {
		super (inFormat, outFormat);
		this.codec = codec;
		this.format = format;
		inBuffer = new Buffer();
		outBuffer = new Buffer();
		opened = true;
	}
	public final boolean open() {
		if (!opened) {
			try {
				codec.open();
				opened = true;
			} catch (ResourceUnavailableException exc) {
				return false;
			}
		}
		return true;
	}
	public final boolean close() {
		if (opened) {
			codec.close();
			opened = false;
		}
		return true;
	}
	public final boolean reset() {
		if (opened) codec.reset();
		sequenceNumber = 0;
		return true;
	}
	public final int combine (AudioBuffer input, AudioBuffer output) {
		inBuffer.setFormat (format);
		inBuffer.setData (input.data);
		inBuffer.setOffset (input.offset);
		inBuffer.setLength (input.length);
		// Sequence numbers rise on every call and restart at 0 on reset.
		inBuffer.setSequenceNumber (sequenceNumber++);
		inBuffer.setEOM (input.isEndOfStream());
		outBuffer.setData (output.data);
		outBuffer.setOffset (output.offset);
		outBuffer.setLength (output.length);
		int process = codec.process (inBuffer, outBuffer);
		input.data = (byte[])inBuffer.getData();
		input.offset = inBuffer.getOffset();
		input.length = inBuffer.getLength();
		output.data = (byte[])outBuffer.getData();
		output.offset = outBuffer.getOffset();
		output.length = outBuffer.getLength();
		return process;
	}
}
