/*
 * Adapts Java Sound format conversion to AudioCodec. Input bytes are written into a pipe stream in
 * the input format, AudioSystem wraps that stream in a converting stream for the output format,
 * and converted bytes are read into the output buffer. open creates the pipe and close discards
 * it, so combine needs open first.
 */
package app.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

final class JsoundCodecAdapter extends AudioCodec {
	private AudioFormat inputFormat2;
	private AudioFormat outputFormat2;
	private AudioBufferStream pipe;
	private static String logTag = "c_audiocodec_jsnd";
	public JsoundCodecAdapter (WaveFormat in, WaveFormat out, 
			AudioFormat inputFormat, AudioFormat outputFormat) {
		super (in, out);
		inputFormat2 = inputFormat;
		outputFormat2 = outputFormat;
	}
	public final boolean open() {
		if (pipe == null)
			pipe = new AudioBufferStream (inputFormat2);
		return true;
	}
	public final boolean close() {
		if (pipe != null) {
			synchronized (pipe) { pipe.close(); }
			pipe = null;
		}
		return true;
	}
	public final boolean reset() {
		if (pipe != null) {
			pipe.clear();
			pipe.reset();
		}
		return true;
	}
	public final int combine (AudioBuffer input, AudioBuffer output) {
		try {
			pipe.write (input.data, input.offset, input.length);
			AudioInputStream audioInputStream 
				= AudioSystem.getAudioInputStream (outputFormat2, pipe);
			byte[] outData = output.data;
			int needed = audioInputStream.available();
			// expected output size scaled from the pending input by the byte rates
			int needed2 = (int) ((long) outputFormat.getAvgBytesPerSecond() * pipe.available()
				/ inputFormat.getAvgBytesPerSecond());
			if (needed < needed2) needed = needed2;
			if (outData == null || outData.length < needed) {
				outData = new byte [needed];
				output.data = outData;
			}
			int startPos;
			int offset = startPos = output.offset;
			int maxOut = outData.length - startPos;
			int bytes;
			while (maxOut > 0 && (bytes = audioInputStream.read (outData,
					offset, maxOut)) > 0) {
				offset += bytes;
				maxOut -= bytes;
				// Reading stops when the output is full, when nothing more converts, or when the
				// pipe is drained.
				if (pipe.available() <= 0) break;
			}
			output.length = offset - startPos;
			// Data left in the pipe marks the input as consumed and returns 2; the remainder stays
			// in the pipe for the next call.
			if (pipe.available() > 0) {
				input.length = 0;
				return 2;
			}
		} catch (Throwable exc) {
			// Any failure empties the output, logs it if logging is on, and returns 1.
			output.length = 0;
			if (AudioManager.log.isEnabled())
				AudioManager.log.error (logTag, "process", "failed", exc);
			return 1;
		}
		return 0;
	}
}
