/*
 * ByteArrayOutputStream that exposes its internal array and fill count without copying, and can
 * drop bytes from the front by shifting the rest down.
 */
package app.fileio;

import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
    public ExposedByteArrayOutputStream() {
        super();
    }

    public ExposedByteArrayOutputStream(int initialCapacity) {
        super(initialCapacity);
    }

    public final byte[] getBuffer() {
        // This is the live array, which can be longer than getCount and is replaced whenever the
        // stream grows.
        return this.buf;
    }

    public final int getCount() {
        return this.count;
    }

    /**
     * Example: with count 10, discardLeading(4) moves bytes 4..9 to 0..5 and leaves count 6. A
     * zero or negative argument does nothing.
     */
    public final void discardLeading(int byteCount) {
        if (byteCount <= 0) {
            return;
        }
        if (byteCount >= this.count) {
            this.count = 0;
        } else {
            System.arraycopy(this.buf, byteCount, this.buf, 0, this.count - byteCount);
            this.count -= byteCount;
        }
    }
}
