package app.fileio;

/**
 * Packet buffer of the protocol code: the byte layout and the writers of Codec2, plus the
 * forms its callers use. Data runs from start to limit; pos is the write position, moving
 * up for the write methods and down for the prepend methods.
 */
public class ProtoBuffer extends Codec2 {

    public ProtoBuffer() {
    }

    public ProtoBuffer(int capacity) {
        super(capacity);
    }

    public ProtoBuffer(byte ignored) {
        super(ignored);
    }

    // One char in the 7-bit groups that encodedSizeRange counts (1 to 3 bytes).
    public static int writeCharUtf8(byte[] target, int pos, char ch) {
        return writeVarint32Forward(target, pos, ch);
    }

    public final void writeShortLE(int v) {
        writeShortLEAt(v);
    }

    public final void writeIntLE(int v) {
        writeIntLEAt(v);
    }

    // UTF-16LE chars with the terminating zero char.
    public final void writeUtf16(String s) {
        writeCharsTerminated(s);
    }
}
