/*
 * Base for channels kept in a handle pool: bind gives each channel an id and a listener, and
 * sendData and sendPacket push bytes or packets to that listener under the id, while subclasses
 * supply receiving, parsing and flushing.
 */
package hob.rdpsound;

import app.fileio.HandlePool;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;
import net.jaldetra.ca_mcschannel$i_data_input;

abstract class ChannelBase {
	String name;
	int index;
	int state;
	protected int channelId;
	protected ChannelDataListener transport;

	/**
	 * Drains the pool while holding its lock, then flushes outside the lock. Only channels in
	 * state 2 are flushed, and every drained channel is set back to state 0.
	 */
	static void flushPending(HandlePool pool) {
		Object[] channels;
		int i;
		synchronized (pool) {
			channels = pool.drainAll();
			i = 0;
		}

		for (; i < channels.length; ++i) {
			ChannelBase channel;
			if ((channel = (ChannelBase) channels[i]).state == 2) channel.flush();

			channel.state = 0;
		}
	}

	protected abstract boolean processData(ReadBuffer buf, boolean parse);

	protected abstract int receive(byte[] data, int offset, int length, boolean flag);

	public abstract void flush();

	ChannelBase() {
		this.state = 0;
	}

	public void onReset() {
	}

	/**
	 * Must run before sendData or sendPacket, which use the id and listener stored here.
	 */
	final void bind(int channelId, ChannelDataListener transport) {
		this.channelId = channelId;
		this.transport = transport;
	}

	final int getChannelId() {
		return this.channelId;
	}

	protected final void sendData(byte[] data, int length) {
		transport.onData(channelId, data, 46, length, true);
	}

	protected final void sendPacket(ProtoBuffer buffer, ca_mcschannel$i_data_input input, int length) {
		this.transport.onPacket(this.channelId, buffer, input, length);
	}
}
