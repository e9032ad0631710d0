/*
 * Receives stream-tagged channel data, either as a raw byte range or as a buffer-backed packet.
 */
package hob.rdpsound;

import app.fileio.ProtoBuffer;
import net.jaldetra.ca_mcschannel$i_data_input;

interface ChannelDataListener {
    void onData(int streamId, byte[] data, int offset, int length, boolean more);

    void onPacket(int streamId, ProtoBuffer data, ca_mcschannel$i_data_input input, int index);
}
