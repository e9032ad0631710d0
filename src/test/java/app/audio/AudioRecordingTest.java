package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

import org.junit.Assume;
import org.junit.Test;

public class AudioRecordingTest
{
	@Test(timeout = 20000)
	public void recorderReadsTheInputLineAndDeliversAdpcm() throws Exception
	{
		Assume.assumeTrue("no audio input line",
				AudioSystem.isLineSupported(new DataLine.Info(TargetDataLine.class, new AudioFormat(22050f, 16, 1, true, false))));
		WaveFormat ima = new WaveFormat(0x11, 1, 22050, 11177, 256, 4, 2, new byte[] {(byte) 0xF9, 0x01});

		CodecStream recorder = AudioManager.getInstance().createRecorder(ima);
		assertTrue(recorder instanceof AudioRecorder);
		// the line is read as PCM and encoded on the way out
		assertEquals(1, recorder.getFormat().getFormatTag());
		assertEquals(ima, recorder.outputFormat);

		byte[] buffer = new byte[4096];
		int got = 0;
		try
		{
			recorder.prepareDefault();
			recorder.start();
			while (got < 512)
			{
				int n = recorder.read(buffer, got, buffer.length - got, 4410);
				assertTrue(n >= 0);
				got += n;
			}
			recorder.stop();
		}
		finally
		{
			recorder.closeCodec();
		}
		// whole ADPCM blocks, each starting with the block header of a mono stream (reserved byte 0)
		assertEquals(0, got % 256);
		assertEquals(0, buffer[3]);
		assertEquals(0, buffer[256 + 3]);
	}
}
