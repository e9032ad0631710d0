package hob.rdpsound;

import app.fileio.StringUtil;

import java.io.IOException;

/**
 * Dynamic channel base class.
 * Extended by virtual channel objects to which the dynamic
 * channel manager delivers received data.
 */
public abstract class DynamicChannel {
	/**
	 * Manager associated with this channel or null if the manager
	 * no longer uses this channel.
	 */
	DynamicChannelManager channelManager;

	/**
	 * Channel id assigned by the server.
	 */
	int channelId;

	/**
	 * Channel priority.
	 */
	int priority;

	/**
	 * Name of the channel.
	 */
	String channelName;

	/**
	 * Internal channel manager variable.
	 */
	int current_offset;

	/**
	 * Internal channel manager variable.
	 */
	int total_size;

	/**
	 * Internal channel manager variable.
	 */
	byte[] buf;

	final void close_channel(boolean serverOriented) {
		try {
			on_close(serverOriented);
		} catch (Throwable e) {
			StringUtil.logThrowable(e);
			System.err.println("ca_drdynvc_channel.close_channel: channel "
					+ channelName + "(" + channelId + ") "
					+ "raised an error - " + e);
			e.printStackTrace();
		} finally {
			channelManager = null;
		}
	}

	final void data_received(byte[] data, int length) {
		try {
			on_data_received(data, length);
		} catch (Throwable e) {
			System.err.println("ca_drdynvc_channel.data_received: channel "
					+ channelName + "(" + channelId + ") "
					+ "raised an error - " + e);
			e.printStackTrace();
			// Drop the channel.
			detach();
			StringUtil.logThrowable(e);
		}
	}

	/**
	 * Send data on the channel.
	 * @param b outgoing data buffer
	 * @param off offset in the buffer
	 * @param len length of data
	 * @param flags send flags
	 */
	protected final void send(byte[] b, int off, int len, int flags)
			throws IllegalStateException, IOException, InterruptedException {
		DynamicChannelManager manager;
		manager = channelManager;
		if (manager == null) {
			return;
		}
		int channelId_i = channelId;
		int priority_i = priority;
		manager.sendData(channelId_i, b, off, len, flags);
	}

	/**
	 * Callback invoked with received data on the channel.
	 * @param data received data
	 * @param length length of data
	 */
	protected abstract void on_data_received(byte[] data, int length);

	/**
	 * Callback invoked when the channel is closed, either by the
	 * server (if serverOriented) or on disconnection.
	 * @param serverOriented the server has closed this channel
	 */
	protected abstract void on_close(boolean serverOriented);

	/**
	 * Detach the channel from the manager and close it.
	 */
	protected final void detach() {
		DynamicChannelManager manager;
		manager = channelManager;
		if (manager == null) {
			return;
		}
		channelManager = null;
		manager.closeChannel(channelId);
	}
}
