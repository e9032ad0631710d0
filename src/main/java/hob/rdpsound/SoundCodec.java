/*
 * Base for sound codecs that hold a stream's channel count, stereo flag, sample rate, bits per
 * sample, volume and file, with subclasses supplying decoding, encoding, header parsing, packet
 * building, file lookup and seeking.
 */
package hob.rdpsound;

import app.fileio.ReadBuffer;
import hob.tools.OutputBuffer;
import java.io.File;

abstract class SoundCodec {
	protected int volume;
	protected int channelCount;
	protected int bitsPerSample;
	protected boolean stereo;
	protected int sampleRate;
	public File file;

	/**
	 * Volume is not set here and stays 0 until setVolume is called.
	 */
	public SoundCodec(int channelCount, boolean stereo, File file, int sampleRate, int bitsPerSample) {
		this.channelCount = channelCount;
		this.stereo = stereo;
		this.file = file;
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
	}

	public final void setVolume(int a_volume) {
		this.volume = a_volume;
	}

	abstract int readSample(int nSamples);

	abstract boolean applyFlag(boolean flag);

	/**
	 * The default sets stereo to true as a side effect and returns
	 * DriveRedirector.SUCCESS_RESPONSE; subclasses may override it.
	 */
	byte[] getHeader() {
		this.stereo = true;
		return DriveRedirector.SUCCESS_RESPONSE;
	}

	abstract byte[] decode(long offset, int count, ReadBuffer buf, OutputBuffer helper);

	/**
	 * Does nothing unless a subclass overrides it.
	 */
	protected void release2() {
	}

	abstract byte[] encode(ReadBuffer buf, int count, long offset, OutputBuffer helper);

	abstract boolean setMuted(boolean b_mute);

	abstract boolean open(String a_filePath);

	abstract boolean seek(long offset);

	abstract File findFile(String name, String[] candidates);

	abstract File findFileByFlag(boolean flag, String[] candidates);

	abstract byte[] buildPacket(byte type, short second, OutputBuffer helper);

	abstract byte[] parseHeader(ReadBuffer buf, OutputBuffer helper);

	abstract void setPosition(long position);

	abstract long getDuration();
}
