/*
 * Abstract factory for one codec backend: it reports availability and supported bit depths, builds
 * encoders or decoders for a WaveFormat, and wraps a codec in either a push-style CodecChannel or
 * a pull-style CodecStream.
 */
package app.audio;

abstract class CodecFactory {
	public static int version = 1;
	static final int DIRECTION_CAPTURE = 1;
	public abstract boolean isAvailable();
	public abstract boolean isInitialized();
	public abstract boolean supportsBitDepth (int bitDepth);
	public abstract AudioCodec createEncoder (WaveFormat format);
	public abstract AudioCodec createDecoder (WaveFormat format);
	public abstract boolean canEncode (WaveFormat format);
	public abstract boolean canDecode (WaveFormat format);
	public abstract CodecChannel createChannel (WaveFormat format, 
			AudioCodec cdc) throws Exception;
	public abstract CodecStream createStream (WaveFormat format, 
			AudioCodec cdc) throws Exception;
}
