/*
 * PixelSink whose methods ignore every pixel block and source given.
 */
package app.fileio;

public final class DefaultChunkSink implements PixelSink {

    public final void writePixels(final byte[] pixels, final int offset, final int width, final int height) {
    }

    public final void setSource(final PipeBuffer b) {
    }

}
