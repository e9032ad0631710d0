package crypto.ssl;

public final class ChunkNode {

    /**
     * The offset into the buffer.
     */
    public int offset;

    /**
     * The length of the buffer.
     */
    public int length;

    public byte[] data;

    public ChunkNode next;
}
