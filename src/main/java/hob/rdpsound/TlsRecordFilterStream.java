/*
 * Sits between an SSL engine and the real output stream. It buffers outgoing TLS records and
 * writes complete ones in batches until a ChangeCipherSpec record has gone out, after which it
 * forwards writes directly. flush and close go straight to the target.
 */
package hob.rdpsound;

import app.fileio.ExposedByteArrayOutputStream;
import app.fileio.ReadBuffer;
import java.io.IOException;
import java.io.OutputStream;

final class TlsRecordFilterStream extends OutputStream
{
    private OutputStream target;
    private ExposedByteArrayOutputStream buffer;
    /**
     * Offset in the buffer of the next record header still to parse, or -1 once buffering has
     * ended.
     */
    private int byteOrder;
    private boolean changeCipherSeen;

    TlsRecordFilterStream(OutputStream strm0)
    {
        this.target = strm0;
        this.buffer = new ExposedByteArrayOutputStream(1024);
    }

    public final void write(int i0) throws IOException
    {
        byte[] abyte0 = new byte[]{(byte)i0};
        this.write(abyte0, 0, 1);
    }

    // Collects TLS records; a record of type 20 (ChangeCipherSpec) or a handshake of type 16
    // is held back until further records follow. After ChangeCipherSpec data passes straight through.
    public final void write(byte[] bytes, int offset, int length) throws IOException
    {
        if (this.byteOrder < 0)
        {
            this.target.write(bytes, offset, length);
        }
        else
        {
            this.buffer.write(bytes, offset, length);
            byte[] buffered;
            int endPos;
            boolean flag;
            int remaining;

            do
            {
                int start = this.byteOrder;
                int count = this.buffer.getCount();

                // Six bytes are the five-byte header plus the first payload byte that the checks
                // below read.
                if ((remaining = count - start) < 6)
                {
                    return;
                }

                buffered = this.buffer.getBuffer();
                byte contentType = buffered[start];
                // Header bytes 3 and 4 hold the big-endian payload length; a record whose payload
                // is not yet complete waits for more data.
                int limit = ReadBuffer.getShortBE(buffered, start + 3, count);
                int basePos = start + 5;
                endPos = basePos + limit;
                if (endPos > count)
                {
                    return;
                }
                flag = false;

                switch (contentType)
                {
                    case 20:
                        if (buffered[basePos] == 1)
                        {
                            flag = true;
                            this.changeCipherSeen = true;
                        }

                        break;

                    case 22:
                        if (buffered[basePos] == 16)
                        {
                            flag = true;
                        }
                }

                remaining -= limit + 5;
                this.byteOrder = endPos;
            }
            while (remaining >= 6);

            // Only the last record parsed decides. If it is held back, everything parsed so far
            // stays buffered, so a ClientKeyExchange and a ChangeCipherSpec go out together with
            // the following record in one target write.
            if (flag)
            {
                return;
            }

            this.target.write(buffered, 0, endPos);
            this.buffer.discardLeading(endPos);
            this.byteOrder = 0;

            if (this.changeCipherSeen)
            {
                // Once a ChangeCipherSpec has been written out, later writes bypass the buffer.
                this.byteOrder = -1;
            }
        }
    }

    public final void flush() throws IOException
    {
        this.target.flush();
    }

    public final void close() throws IOException
    {
        this.target.close();
    }
}
