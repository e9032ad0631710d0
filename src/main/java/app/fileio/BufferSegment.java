/*
 * Describes a byte range as array, start offset and exclusive end, plus a reusable spare array
 * that ReadBuffer.readInto fills.
 */
package app.fileio;

public final class BufferSegment {

    protected byte[] spare, bytes;
    protected int offset, end;

    public final byte[] getBytes() {
        return bytes;
    }

    public final int getOffset() {
        return offset;
    }

    public final int getLength() {
        return end - offset;
    }
}
