/*
 * Interface for a target that takes a PipeBuffer source and pixel bytes.
 */
package app.fileio;

public interface PixelSink {
    void writePixels(byte[] sourceData, int width, int height, int destinationOffset);

    void setSource(PipeBuffer source);
}
