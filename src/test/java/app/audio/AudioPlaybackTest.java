package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import org.junit.Assume;
import org.junit.Test;

public class AudioPlaybackTest
{
	private static final WaveFormat PCM22 = new WaveFormat(1, 1, 22050, 44100, 2, 16, 0, null);

	/** One second of a 1 kHz sine with the given peak, 16-bit little-endian or 8-bit unsigned. */
	private static byte[] sine(int rate, int bits, int peak)
	{
		byte[] b = new byte[rate * bits / 8];
		for (int i = 0; i < rate; i++)
		{
			int v = (int) Math.round(peak * Math.sin(2 * Math.PI * 1000 * i / rate));
			if (bits == 8)
			{
				b[i] = (byte) (v + 128);
			}
			else
			{
				b[2 * i] = (byte) v;
				b[2 * i + 1] = (byte) (v >> 8);
			}
		}
		return b;
	}

	/** Feeds the data through the codec in blocks of about 0.1 s, as CodecChannel.processInput does. */
	private static byte[] convert(AudioCodec codec, byte[] data)
	{
		WaveFormat f = codec.getInputFormat();
		int block = f.alignSize(f.getAvgBytesPerSecond() / 10, false);
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		AudioBuffer in = new AudioBuffer();
		AudioBuffer out = new AudioBuffer();
		for (int pos = 0; pos + f.getBlockAlign() <= data.length;)
		{
			int n = Math.min(block, data.length - pos);
			n -= n % f.getBlockAlign();
			in.data = new byte[n];
			System.arraycopy(data, pos, in.data, 0, n);
			in.offset = 0;
			in.length = n;
			out.offset = 0;
			out.length = 0;
			int rc = codec.combine(in, out);
			assertEquals(0, rc & 8);
			result.write(out.data, out.offset, out.length);
			pos += (rc & 3) != 0 ? in.offset : n;
		}
		return result.toByteArray();
	}

	/** Checks stereo 16-bit frames: both channels equal, a 1 kHz tone with the given peak. */
	private static void assertStereoTone(byte[] pcm, int rate, boolean bigEndian, int peak)
	{
		int frames = pcm.length / 4;
		int max = 0, crossings = 0, first = -1, last = -1, previous = 0;
		for (int i = 0; i < frames; i++)
		{
			int hi = bigEndian ? 0 : 1;
			int left = (pcm[4 * i + hi] << 8) | (pcm[4 * i + 1 - hi] & 0xFF);
			int right = (pcm[4 * i + 2 + hi] << 8) | (pcm[4 * i + 3 - hi] & 0xFF);
			assertEquals("frame " + i, left, right);
			// skip the filter's start-up
			if (i >= frames / 10)
			{
				max = Math.max(max, Math.abs(left));
				if (previous < 0 && left >= 0)
				{
					crossings++;
					last = i;
					if (first < 0)
					{
						first = i;
					}
				}
			}
			previous = left;
		}
		double hz = (crossings - 1) * (double) rate / (last - first);
		assertEquals(1000.0, hz, 5.0);
		assertEquals(peak, max, peak / 10);
	}

	@Test
	public void adpcmIsDecodedAndResampledToTheLineFormat()
	{
		AudioManager manager = AudioManager.getInstance();
		WaveFormat ima = new WaveFormat(0x11, 1, 22050, 11177, 256, 4, 2, new byte[] {(byte) 0xF9, 0x01});
		WaveFormat line = new WaveFormat(1, 2, 44100, 176400, 4, 16, 0, null);

		byte[] adpcm = convert(manager.getConverterChain(PCM22, ima), sine(22050, 16, 12000));
		AudioCodec decoder = manager.getConverterChain(ima, line);
		assertTrue(decoder instanceof ChainedConverter);
		byte[] pcm = convert(decoder, adpcm);

		// 505 samples per ADPCM block, twice the rate on the line
		assertEquals(adpcm.length / 256 * 505 * 2, pcm.length / 4, 1000);
		assertStereoTone(pcm, 44100, false, 12000);
	}

	@Test
	public void unsigned8BitMonoIsResampledToBigEndianStereo()
	{
		WaveFormat u8 = new WaveFormat(1, 1, 11025, 11025, 1, 8, 0, null);
		WaveFormat line = new WaveFormat(1, 2, 48000, 192000, 4, 16, 0, null);
		line.setVariableOutput(true);

		AudioCodec codec = AudioManager.getInstance().getConverterChain(u8, line);
		assertTrue(codec instanceof ResamplingCodec);
		byte[] pcm = convert(codec, sine(11025, 8, 100));

		assertEquals(48000, pcm.length / 4, 1000);
		assertStereoTone(pcm, 48000, true, 100 << 8);
	}

	@Test
	public void javaSoundPlayerOpensALineAndPlays() throws Exception
	{
		Assume.assumeTrue("no audio output line",
				AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class, new AudioFormat(22050f, 16, 1, true, false))));
		CodecChannel player = AudioManager.getInstance().createPlayer(PCM22);
		assertTrue(player instanceof JsndAudioPlayer);
		byte[] tone = sine(22050, 16, 12000);
		try
		{
			player.prepareDefault();
			assertEquals(tone.length, player.processInput(tone, 0, tone.length));
			player.start();
			assertEquals(tone.length, player.getBytesProcessed());
		}
		finally
		{
			player.closeCodec();
		}
	}
}
