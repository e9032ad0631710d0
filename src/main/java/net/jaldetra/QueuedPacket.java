/*
 * A reusable queue entry that serves data either from a byte array range or from a channel input,
 * and then hands a nonzero result back to a waiting thread. reset fills the entry in, readInto
 * consumes it in stride-sized pieces, and complete together with awaitResult hands over the
 * outcome. The next field chains entries, and awaitResult always returns the entry to its
 * channel's free list.
 */
package net.jaldetra;

import java.io.IOException;

final class QueuedPacket {

    protected QueuedPacket next;
    private ca_mcschannel channel;
    private byte[] data;
    private int start;
    private int end;
    int length;
    private ca_mcschannel$i_data_input input;
    private int flags;
    private Object tag;
    private int result;

    public QueuedPacket(ca_mcschannel host) {
        channel = host;
    }

    /**
     * Sets up the stream variant: data is null and the range runs from 0 to maxlen, so available
     * reports the bytes the input can still supply.
     */
    public final void reset(ca_mcschannel$i_data_input input, int maxlen, int flags, Object tag) {
        next = null;
        data = null;
        start = 0;
        end = maxlen;
        this.input = input;
        length = maxlen;
        this.flags = flags;
        this.tag = tag;
        result = 0;
    }

    /**
     * Sets up the array variant over data[offset, offset + packet), for example offset 4 and
     * packet 10 giving start 4 and end 14.
     */
    public final void reset(byte[] data, int offset, int packet, int flags2, Object tag2) {
        next = null;
        this.data = data;
        input = null;
        start = offset;
        end = offset + packet;
        length = packet;
        flags = flags2;
        tag = tag2;
        result = 0;
    }

    /**
     * Detaches the array and the input so the entry can be reused, forwarding the boolean to the
     * input's release.
     */
    final byte[] releaseData(boolean stand) {
        byte[] result = data;
        data = null;
        ca_mcschannel$i_data_input input;
        if ((input = this.input) != null) {
            this.input = null;
            input.release(stand);
        }
        return (result);
    }

    final Object takeTag() {
        Object result = tag;
        tag = null;
        return (result);
    }

    /**
     * Zero means pending to awaitResult, so completing with 0 leaves a waiter blocked;
     * synchronized lets notify wake the thread waiting on this monitor.
     */
    final synchronized void complete(int result2) {
        result = result2;
        notify();
    }

    final int available() {
        return (end - start);
    }

    /**
     * Loops on wait until complete stores a nonzero result. The finally block returns the entry to
     * the channel even when an InterruptedException ends the wait.
     */
    final int awaitResult() throws InterruptedException {
        int result;
        try {
            synchronized (this) {
                while ((result = this.result) == 0) {
                    wait();
                }
            }
        } finally {
            channel.add_free_packet(this);
        }
        return (result);
    }

    /**
     * Exposes the next stride bytes through pdu and advances start by stride. It returns this
     * entry's flags, or in the stream variant the value returned by input.read, always with the
     * low two bits cleared.
     */
    public final int readInto(PacketWriter pdu, int offset, int stride) throws IOException {
        int flags = this.flags;
        // A zero stride consumes nothing and only reports the masked flags.
        if (stride == 0) {
            return (flags & ~3);
        }
        if (end - start < stride) {
            throw new IOException("bad length");
        }
        if (input != null) {
            // The stream variant copies into pdu's own buffer at offset, so the buffer is grown
            // first to hold offset + stride bytes.
            pdu.ensureCapacity(offset + stride);
            int last = input.read(pdu.buf, offset, stride, flags);
            pdu.wrap(pdu.buf, offset, offset + stride);
            flags = last & ~3;
        } else {
            // The array variant wraps the queued array range directly, for example start 4 and
            // stride 6 giving bytes 4 to 9.
            pdu.wrap(data, start, start + stride);
        }
        start += stride;
        return (flags);
    }
}
