/*
 * Encrypts each write through the sspi object's encrypt into a reused buffer and writes that
 * output straight to the raw stream, so each call yields its own output. Closing closes the
 * stream, then releases sspi.
 */
package app.net.sec;

import app.fileio.ProtoBuffer;

import java.io.IOException;
import java.io.OutputStream;

final class WrappingOutputStream extends OutputStream {
    private final c_sspi sspi;
    private OutputStream os;
    private ProtoBuffer buffer;

    WrappingOutputStream(c_sspi sspi, OutputStream os) {
        this.sspi = sspi;
        this.os = os;
        this.buffer = new ProtoBuffer(1600);
    }

    public final void write(int b) throws IOException {
        // A single byte becomes its own one-byte encrypted write.
        this.write(new byte[]{(byte)(b)}, 0, 1);
    }

    public final void write(byte[] data, int offset, int length) throws IOException {
        ProtoBuffer out = this.buffer;
        this.sspi.encrypt(data, offset, length, out);
        this.os.write(out.buf, out.start, out.length());
    }

    public final void flush() throws IOException {
        this.os.flush();
    }

    public final void close() throws IOException {
        try {
            this.os.close();
        } finally {
            this.sspi.release();
        }
    }
}
