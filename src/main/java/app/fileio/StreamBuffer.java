/*
 * Serves bytes from an InputStream as windows set on a caller's ReadBuffer. It works in streaming
 * mode through a reusable scratch array, or in memory mode once available() has loaded the whole
 * stream or hasCapacity has seen its end. A negative position means streaming; otherwise position
 * and limit bound the unread part of data. Windows are handed out with setBuffer, so they share
 * this object's arrays, and I/O failures and early end of stream surface as Error.
 */
package app.fileio;

import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamBuffer extends PipeEndpoint {
    private InputStream input;

    /**
     * This is the scratch array for streaming reads; readInto replaces it with a larger one when
     * needed.
     */
    private byte[] buffer;

    /**
     * Holds the whole stream after loading; only the first limit bytes are valid.
     */
    private byte[] data;

    /**
     * This is -1 while streaming; after loading it is the index of the next unread byte in data.
     */
    private int position;

    private int limit;

    public StreamBuffer(InputStream source, int capacity) {
        this.input = source;
        this.buffer = new byte[capacity];
        this.position = -1;
    }

    final void close() {
        try {
            this.input.close();
        } catch (IOException e) {
            // ignore close errors
        }
    }

    /**
     * In memory mode the count is exact; otherwise it is the stream's own available() estimate,
     * with IOException turned into Error.
     */
    private int available2() {
        if (this.position >= 0) {
            return this.limit - this.position;
        }

        try {
            return this.input.available();
        } catch (IOException e) {
            throw new Error(e.getMessage());
        }
    }

    // Reads the whole stream into memory on first use and returns the bytes left
    final int available() {
        if (this.position < 0) {
            // The stream's estimate only sets the starting capacity; the buffer grows as the copy
            // needs.
            ExposedByteArrayOutputStream buffer = new ExposedByteArrayOutputStream(available2());
            try {
                FileIoPlatform.copy(this.input, buffer);
                // Takes the backing array without copying; bytes past size() are unused.
                this.data = buffer.getBuffer();
                this.position = 0;
                this.limit = buffer.size();
            } catch (IOException e) {
                throw new Error(e.getMessage());
            }
        }
        return this.limit - this.position;
    }

    /**
     * Reports whether any byte remains. While streaming it may read one byte to find out; that
     * byte is stored in the scratch array and set as the ReadBuffer's window. At end of stream it
     * switches to an empty memory mode with position 0 and limit 0.
     */
    final boolean hasCapacity(ReadBuffer buffer) {
        int count;

        if (this.position >= 0) {
            return this.position < this.limit;
        }

        try {
            if (this.input.available() > 0) {
                return true;
            }

            count = this.input.read();
            if (count < 0) {
                this.position = 0;
                return false;
            } else {
                this.buffer[0] = (byte) count;
                buffer.setBuffer(this.buffer, 0, 1);
                return true;
            }
        } catch (IOException e) {
            throw new Error(e.getMessage());
        }
    }

    /**
     * offset bytes from the ReadBuffer's pos are carried to the front of the scratch array, and
     * then bytes are added up to length. With offset 0 no carry is made. The do-while needs offset
     * to be positive.
     */
    final void readInto(ReadBuffer buffer, int offset, int length) {
        int i = 0;
        byte[] target;
        byte[] source;
        int index;
    
        target = this.buffer;

        if (offset != 0) {
            // Grows the scratch array so the carried bytes and the new ones fit in a single window
            // of length bytes.
            if (target.length < length) {
                target = new byte[length];
                this.buffer = target;
            }

            source = buffer.data;
            index = buffer.pos;

            do {
                target[i++] = source[index++];
            } while (--offset != 0);

            if ((index = this.position) >= 0) {
                // In memory mode a shortfall is an Error; otherwise exactly length bytes are
                // assembled. For example, 3 carried and length 8 copies 5 more and advances
                // position by 5.
                if (i + (this.limit - index) < length) {
                    throw new Error("eof reached");
                }

                source = this.data;
                this.position += length - i;

                while (i < length) {
                    target[i++] = source[index++];
                }

                buffer.setBuffer(target, 0, i);
                return;
            }
        } else {
            // With nothing carried, the ReadBuffer points straight into data. All remaining bytes
            // are handed over and position jumps to limit, as long as at least length bytes
            // remain.
            if (this.position >= 0) {
                index = this.position;
                offset = this.limit;

                if (offset - index < length) {
                    throw new Error("eof reached");
                }

                buffer.setBuffer(this.data, index, offset);
                this.position = offset;
                return;
            }
        }

        InputStream is = this.input;

        try {
            // Streaming makes a single read, which can return fewer than length bytes. The window
            // then holds the carried bytes plus whatever arrived, and a read of zero or end of
            // stream is an Error.
            if ((offset = is.read(target, i, target.length - i)) <= 0) {
                throw new Error("eof reached");
            }

            buffer.setBuffer(target, 0, i + offset);
        } catch (IOException e) {
            throw new Error(e.getMessage());
        }
    }

    /**
     * Copies length bytes to output, either with one write from memory or through read loops
     * capped at the scratch size. The ReadBuffer argument is unused, and end of stream before
     * length bytes is an Error.
     */
    public final void writeTo(ReadBuffer buffer, OutputStream output, int length) throws IOException {
        int count;
        InputStream is;

        is = this.input;

        if (this.position >= 0) {
            if (this.limit - this.position < length) {
                throw new Error("read out of bounds");
            }

            output.write(this.data, this.position, length);
            this.position += length;
            return;
        }

        byte[] array = this.buffer;
        int arrayLength = array.length;

        do {
            if (length <= 0) {
                return;
            }

            count = is.read(array, 0, length < arrayLength ? length : arrayLength);
            if (count <= 0) {
                throw new Error("eof reached");
            }

            output.write(array, 0, count);
            length -= count;
        } while (true);
    }

    public final void writeTo(ReadBuffer buffer, DataOutput output, int length) throws IOException {
        int count;
        InputStream is;

        is = this.input;

        if (this.position >= 0) {
            if (this.limit - this.position < length) {
                throw new Error("read out of bounds");
            }

            output.write(this.data, this.position, length);
            this.position += length;
            return;
        }

        byte[] array = this.buffer;
        int arrayLength = array.length;

        do {
            if (length <= 0) {
                return;
            }

            count = is.read(array, 0, length < arrayLength ? length : arrayLength);
            // Unlike the OutputStream variant, early end of stream here returns quietly after
            // writing fewer bytes.
            if (count <= 0) {
                return;
            }

            output.write(array, 0, count);
            length -= count;
        } while (true);
    }
}
