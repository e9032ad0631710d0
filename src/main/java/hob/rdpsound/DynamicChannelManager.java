/*
 * Multiplexes named dynamic channels over the single "drdynvc" virtual channel. Channel factories
 * are registered by name. When the server asks to create a channel, handleWriteResult looks up the
 * factory for that name, connects the returned DynamicChannel to this manager and stores it under
 * the id the server assigned. Incoming data commands are reassembled in the channel's buf,
 * current_offset and total_size fields and then delivered through its data_received. Outgoing data
 * from DynamicChannel.send comes back through sendData, which splits it into segments. Disconnect
 * events close every channel still in the id table.
 */
package hob.rdpsound;

import app.fileio.PipeBuffer;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The dynamic channel manager.
 * Negotiates the dynamic channels with the server and
 * multiplexes/demultiplexes the data between the different
 * dynamic channels.
 */
final class DynamicChannelManager extends VirtualChannelWriter  {
	/**
	 * Registered channel factories.
	 */
	private final Hashtable channelsByName;

	/**
	 * Channel objects by id.
	 */
	private final Hashtable channelsById;

	/**
	 * Create and initialize dynamic channel manager.
	 * @return dynamic channel manager
	 */
	static DynamicChannelManager create() {
		DynamicChannelManager manager;
		manager = new DynamicChannelManager();
		return manager;
	}

	private DynamicChannelManager() {
		super("drdynvc", 1216348160);
		this.channelsByName = new Hashtable();
		this.channelsById = new Hashtable();
	}

	/**
	 * Register channel factory with the dynamic channel manager.
	 * @param channelName channel name
	 * @param factory channel factory
	 * @return true if request succeeded or false if a factory with
	 * the given channelName already exists
	 */
	final synchronized boolean register(String channelName,
			ChannelFactory factory) {
		// A name can be registered only once; a second factory for the same name is refused, not
		// swapped in.
		if (channelsByName.containsKey(channelName)) {
			return false;
		}
		channelsByName.put(channelName, factory);
		return true;
	}

	private synchronized ChannelFactory find(String channelName) {
		return (ChannelFactory) channelsByName.get(channelName);
	}

	private synchronized void putChannel(int channelId,
			DynamicChannel channel) {
		// Hashtable.put replaces any channel already stored under the same id.
		channelsById.put(Integer.valueOf(channelId), channel);
	}

	/**
	 * Reports whether the id was still present, so closeChannel sends a close command only for a
	 * channel this manager still holds.
	 */
	private synchronized boolean removeChannel(int channelId) {
		Integer id = Integer.valueOf(channelId);
		if (channelsById.remove(id) == null) {
			return false;
		}
		return true;
	}

	private DynamicChannel getChannel(int channelId) {
		DynamicChannel channel;
		channel = (DynamicChannel) channelsById.get(Integer.valueOf(channelId));
		// An unknown id is treated as a protocol failure: the Error propagates out of
		// handleWriteResult instead of the data being dropped.
		if (channel == null) {
			throw new Error("invalid channel id 0x" +	Integer
					.toHexString(channelId));
		}
		return channel;
	}

	/**
	 * Called by channel objects to transmit data via the dynamic
	 * channel manager.
	 * @param channelId channel id
	 * @param b data (b) array
	 * @param off data (b) offset
	 * @param len data (b) length
	 * @param flags send flags
	 */
	final void sendData(int channelId, byte[] b, int off, int len,
			int flags)
			throws IllegalStateException, IOException, InterruptedException {
		byte[] sb = null;
		ProtoBuffer buffer;
		int remaining;
		int partSize;
		int sendFlags;
		int sendOff;
		buffer = new ProtoBuffer((byte) 0);
		remaining = len;
		// Messages longer than 1557 bytes, the largest segment, begin with a 0x20 segment that
		// also carries the total length; shorter ones go out as a single 0x30 segment. For len
		// 4000 the segments are 1553, 1557 and 890 bytes.
		if (len > 1557) {
			// first segment, carries the total length
			partSize = len;
			// 1553 is 4 less than the 1557 used for later segments, matching the largest length
			// field writeLength can add.
			if (len > 1553) {
				partSize = 1553;
			}
			sendFlags = flags;
			// The caller's array is written in place only when flag bit 0 is clear and at least 47
			// bytes precede the data, because the headers are prepended into that space. Otherwise
			// the part is copied to offset 47 of a 1604-byte array (47 + 1557), and flag bits 0
			// and 1 are cleared for the copy.
			if (off >= 47 && (flags & 1) == 0) {
				sb = b;
				sendOff = off;
			} else {
				// copy into a buffer with room for the headers
				sb = new byte[1604];
				sendOff = 47;
				System.arraycopy(b, off, sb, 47, partSize);
				sendFlags = flags & ~3;
			}
			buffer.wrap(sb, sendOff, sendOff + partSize);
			// Operands are evaluated left to right, so the length is prepended first and the
			// channel id in front of it. The header byte then goes before both, giving header, id,
			// length, data, with the length size code in bits 2-3 and the id size code in bits
			// 0-1.
			buffer.prependByteValue(0x20
					| writeLength(buffer, len) << 2 | writeLength(buffer,
					channelId));
			buffer.markStart();
			writeBlockingFlags(buffer.buf, buffer.start, buffer.length(),
					sendFlags);
			off += partSize;
			remaining = len - partSize;
		}
		for (; remaining > 0; remaining -= partSize) {
			// next segment
			partSize = remaining;
			if (remaining > 1557) {
				partSize = 1557;
			}
			sendFlags = flags;
			// Flag bit 1 also allows the caller's array only while remaining still equals len,
			// that is, for a single-segment message with no 0x20 segment before it.
			if (off >= 47 && (flags & 1) == 0
					&& ((flags & 2) == 0 || remaining >= len)) {
				sb = b;
				sendOff = off;
			} else {
				// One copy array is allocated and reused for later segments, but it is never the
				// caller's array b, so the caller's data is not copied over.
				if (sb == null || sb == b) {
					sb = new byte[1604];
				}
				sendOff = 47;
				System.arraycopy(b, off, sb, 47, partSize);
				sendFlags = flags & ~3;
			}
			buffer.wrap(sb, sendOff, sendOff + partSize);
			buffer.prependByteValue(0x30
					| writeLength(buffer, channelId));
			buffer.markStart();
			writeBlockingFlags(buffer.buf, buffer.start, buffer.length(),
					sendFlags);
			off += partSize;
		}
	}

	/**
	 * Close a dynamic channel and notify the server.
	 * @param channelId channel id to close
	 */
	final void closeChannel(int channelId) {
		// Only ids still in the table produce a close command, so a repeated detach sends nothing.
		if (removeChannel(channelId)) {
			sendCloseCommand(channelId);
		}
	}

	private void sendCloseCommand(int channelId) {
		ProtoBuffer buffer;
		// Of the 43 bytes, 5 follow the start at 38. That is exactly the largest header
		// writeHeader produces: one command byte and a 4-byte id.
		buffer = new ProtoBuffer(43);
		buffer.setStart(38);
		writeHeader(buffer, 4, channelId);
		buffer.markLimit();
		writeBlocking(buffer.buf, buffer.start,	buffer.length());
	}

	protected final int data_received(byte[] data, int dataOffset,
			int length, int totalLength, int flags) {
		// Incoming data is reassembled as subchannel 0. Flag bit 0 marks the first chunk, bit 1
		// marks the last, and any bit in 0xff0000 sets the last argument.
		return sendChannelData(0, data, dataOffset,	length, totalLength,
				(flags & 1) != 0,
				(flags & 2) != 0,
				(flags & 0xff0000) != 0);
	}

	protected final int handleWriteResult(PipeBuffer msg,
			boolean highPriority) {
		ProtoBuffer outBuf;
		ReadBuffer buffer;
		int b;
		int command;
		int channelId;
		buffer = new ReadBuffer(msg);
		// The command is in the upper 4 bits of the header byte and the id size code in bits 0-1.
		// Bits 2-3 hold the priority for a create request, or the size code of the total length
		// for a first fragment.
		b = buffer.readUnsignedByte();
		command = b >> 4;
		channelId = readLength(buffer, b & 3);
		switch (command) {
			case 1:
			{
				// create request
				DynamicChannel newObj;
				String channelName;
				ChannelFactory factory;
				newObj = null;
				channelName = buffer.readLatin1Z(buffer.remaining());
				outBuf = new ProtoBuffer(47);
				outBuf.setStart(38);
				writeHeader(outBuf, 1, channelId);
				factory = find(channelName);
				// The status stays -1 when no factory is registered for the name. With a factory,
				// a created channel turns a negative status into 0, and a null channel turns a
				// non-negative status into -1, so the reported status always agrees with whether a
				// channel was stored.
				int creationStatus = -1;
				if (factory != null) {
					int[] status = new int[1];
					newObj = factory.openChannel(channelName, status);
					creationStatus = status[0];
					if (newObj != null) {
						String channelName_i;
						int priority;
						int channelId_i;
						DynamicChannelManager channelManager_i;
						DynamicChannel ca_drdynvc_channel_i;
						channelName_i = channelName;
						priority = b >> 2 & 3;
						channelId_i = channelId;
						channelManager_i = this;
						ca_drdynvc_channel_i = newObj;
						// The channel is connected to this manager before it is stored, so its
						// send works as soon as data for the id can arrive.
						newObj.channelManager = channelManager_i;
						ca_drdynvc_channel_i.channelId = channelId_i;
						ca_drdynvc_channel_i.priority = priority;
						ca_drdynvc_channel_i.channelName = channelName_i;
						putChannel(channelId_i, newObj);
						if (creationStatus < 0) {
							creationStatus = 0;
						}
					} else if (creationStatus >= 0) {
						creationStatus = -1;
					}
				}
				outBuf.writeIntLE(creationStatus);
				outBuf.markLimit();
				writeBlocking(outBuf.buf, outBuf.start, outBuf.length());
				break;
			}
			case 2:
			{
				// first fragment, carries the total length
				int partSize;
				int totalSize;
				DynamicChannel channel;
				// Example: header 0x24 gives command 2, size code 1 (a 2-byte total length) and a
				// 1-byte id.
				totalSize = readLength(buffer, b >> 2 & 3);
				channel = getChannel(channelId);
				partSize = buffer.remaining();
				// A negative total can only come from a 4-byte length with its top bit set. A part
				// larger than the announced total is rejected too.
				if (totalSize < 0 || partSize > totalSize) {
					throw new Error("invalid data length " + totalSize
							+ " on channel id 0x"
							+ Integer.toHexString(channelId));
				}
				channel.buf = new byte[totalSize];
				buffer.readFully(channel.buf, 0, partSize);
				// An incomplete message records how far buf has been filled, and later command 3
				// fragments continue from current_offset.
				if (partSize < totalSize) {
					channel.current_offset = partSize;
					channel.total_size = totalSize;
					break;
				}
				// A message that fits in one fragment is delivered at once, leaving current_offset
				// and total_size untouched.
				channel.data_received(channel.buf, partSize);
				break;
			}
			case 3:
			{
				// data or next fragment
				int partSize;
				int totalSize;
				DynamicChannel channel;
				channel = getChannel(channelId);
				partSize = buffer.remaining();
				// A total_size of 0 means no fragmented message is in progress, so this fragment
				// is a whole message. current_offset is already 0, either by default or from the
				// last completed message.
				if (channel.total_size == 0) {
					channel.buf = new byte[partSize];
					channel.total_size = partSize;
				}
				if (channel.buf == null || channel.current_offset < 0
						|| partSize > channel.buf.length - channel.current_offset) {
					throw new Error("data exceeds announced length on channel id 0x"
							+ Integer.toHexString(channelId));
				}
				buffer.readFully(channel.buf, channel.current_offset,
						partSize);
				channel.current_offset += partSize;
				// Offset and total are reset before delivery so the next command starts a new
				// message. The delivered buf is not reused, because each new message gets a new
				// array.
				if (channel.current_offset >= channel.total_size) {
					totalSize = channel.total_size;
					channel.current_offset = 0;
					channel.total_size = 0;
					channel.data_received(channel.buf, totalSize);
				}
				break;
			}
			case 4:
			{
				// close request
				DynamicChannel channel;
				// The channel's on_close gets true and the channel loses its manager, so its own
				// detach then does nothing. After that the id is removed and the close is echoed
				// to the server.
				channel = getChannel(channelId);
				channel.close_channel(true);
				channelsById.remove(Integer.valueOf(channelId));
				sendCloseCommand(channelId);
				break;
			}
			case 5:
			{
				// capabilities
				int version;
				// Version 2 carries four extra 16-bit values, which are read and discarded. The
				// reply announces version 2 whatever version was received.
				switch (version = buffer.readUShortLE()) {
					case 1:
						break;
					case 2:
						buffer.readUShortLE();
						buffer.readUShortLE();
						buffer.readUShortLE();
						buffer.readUShortLE();
						break;
					default:
						System.err.println("DRDYNVC warning: unsupported server version " + version);
						break;
				}
				outBuf = new ProtoBuffer(45);
				outBuf.setStart(38);
				writeHeader(outBuf, 5, 0);
				outBuf.writeShortLE(2);
				outBuf.markLimit();
				writeBlocking(outBuf.buf, outBuf.start,
						outBuf.length());
				break;
			}
			default:
				throw new Error("unsupported command " + command);
		}
		return 0;
	}

	public final void writeBlockingFlags(byte[] buf, int start, int length,
			int flags) {
		super.writeBlockingFlags(buf, start, length, flags);
	}

	/**
	 * Channels are removed from the table under the lock, and their on_close runs after the lock
	 * is released. sendClose is true while disconnecting, so the server hears of each close, and
	 * false once the connection is gone.
	 */
	private void closeAll(boolean sendClose) {
		int len = 0;
		DynamicChannel[] ca;
		synchronized (this) {
			ca = new DynamicChannel[channelsById.size()];
			Enumeration keyEnum = channelsById.keys();
			while (keyEnum.hasMoreElements()) {
				Integer keyn = (Integer) keyEnum.nextElement();
				DynamicChannel channel;
				channel = (DynamicChannel) channelsById.remove(keyn);
				if (channel != null) {
					ca[len++] = channel;
				}
			}
			channelsById.clear();
		}
		for (int i = 0; i < len; i++) {
			ca[i].close_channel(sendClose);
			if (sendClose) {
				sendCloseCommand(ca[i].channelId);
			}
		}
	}

	protected final void event_disconnecting() {
		closeAll(true);
	}

	protected final void event_disconnected() {
		closeAll(false);
	}

	/**
	 * Helper that writes a dynamic virtual channel header (command
	 * and channel id) to the given buffer.
	 * @param buffer buffer
	 * @param command channel command
	 * @param channelId channel id
	 */
	private static void writeHeader(ProtoBuffer buffer, int command,
			int channelId) {
		int sh = command << 4;
		// Example: command 4 with id 0x1234 is written as 0x41 followed by 0x34 0x12. Size code 2
		// is never produced.
		if (channelId <= 0xFF) {
			buffer.writeByte(sh);
			buffer.writeByte(channelId);
			return;
		}
		if (channelId <= 0xFFFF) {
			buffer.writeByte(sh | 0x01);
			buffer.writeShortLE(channelId);
			return;
		}
		buffer.writeByte(sh | 0x03);
		buffer.writeIntLE(channelId);
	}

	/**
	 * Prepends a length value in its shortest form.
	 * @return the size code of the written value
	 */
	private static int writeLength(ProtoBuffer buffer, int len) {
		// The size codes match readLength: 0 is one byte, 1 is two bytes and 3 is four bytes.
		// Because values are prepended, callers add fields from the last one to the first.
		if (len <= 0xFF) {
			buffer.prependByteValue(len);
			return 0;
		}
		if (len <= 0xFFFF) {
			buffer.prependShortLE(len);
			return 1;
		}
		buffer.prependIntLE(len);
		return 3;
	}

	private static int readLength(ReadBuffer buffer, int b) {
		// Codes 2 and 3 both read a 4-byte value.
		switch (b & 0x03) {
			case 0:
				return buffer.readUnsignedByte();
			case 1:
				return buffer.readUShortLE();
			default:
				return buffer.readIntLE();
		}
	}
}
