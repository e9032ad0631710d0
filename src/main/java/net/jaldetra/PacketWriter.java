/*
 * A ProtoBuffer subclass that adds only constructors, default or sized.
 */
package net.jaldetra;

import app.fileio.ProtoBuffer;

public final class PacketWriter extends ProtoBuffer {

    public PacketWriter() {
    }

    public PacketWriter(int buf_size) {
        super(buf_size);
    }
}
