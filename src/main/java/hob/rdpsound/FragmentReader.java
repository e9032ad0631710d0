package hob.rdpsound;

import net.jaldetra.ca_mcschannel$i_data_input;

/**
 * Virtual channel fragment reader. It reads the data of a source
 * input on behalf of the dispatcher's data queue and prefixes each
 * fragment with the channel header.
 * After the reader's data are fully read, {@link #release(boolean)}
 * must be called with releaseAny=false. If the whole message has been
 * sent, the source is released and the next pending reader of the same
 * channel, if any, is queued. Otherwise this reader is queued again.
 * releaseAny=true releases the source and all pending readers of the
 * channel.
 */
final class FragmentReader implements
		ca_mcschannel$i_data_input {
	/**
	 * Source data input.
	 */
	private final ca_mcschannel$i_data_input source;

	/**
	 * Fragment header identifying the virtual channel.
	 */
	private final int header;

	/**
	 * Dispatcher associated with this fragment reader.
	 */
	private DeviceRedirector owner;

	/**
	 * Number of bytes remaining to be sent.
	 */
	private int remaining;

	/**
	 * Next pending fragment reader or null if none is pending.
	 */
	protected FragmentReader next;

	/**
	 * Create a fragment reader with zero remaining bytes
	 * to be sent.
	 * @param source source data input
	 * @param header fragment header
	 */
	private FragmentReader(ca_mcschannel$i_data_input source,
			int header) {
		this.source = source;
		this.header = header;
	}

	/**
	 * Create a fragment reader with a specified number of
	 * remaining bytes.
	 * @param source source data input
	 * @param header fragment header
	 * @param owner dispatcher
	 * @param remaining bytes remaining to be sent
	 */
	FragmentReader(ca_mcschannel$i_data_input source,
			int header, DeviceRedirector owner, int remaining) {
		this(source, header);
		this.owner = owner;
		this.remaining = remaining;
	}

	public final int read(byte[] b, int offset, int len, int dummyFlags) {
		int chunkLen;
		int chunkRemaining;
		int mcsHeader;
		chunkLen = len - 1;
		chunkRemaining = remaining - chunkLen;
		mcsHeader = header;
		if (chunkRemaining > 0) {
			// more fragments follow
			mcsHeader |= 0x80;
		}
		b[offset] = (byte) mcsHeader;
		if (chunkLen > 0) {
			// read bytes
			chunkLen = source.read(b, offset + 1, chunkLen, 0);
			remaining = chunkRemaining;
		} else {
			chunkLen = 0;
		}
		return chunkLen;
	}

	public final void release(boolean releaseAny) {
		DeviceRedirector owner_i;
		int header_i;
		FragmentReader reader_i;
		FragmentReader nextNode;
		header_i = header;
		owner_i = owner;
		reader_i = this;
		if (releaseAny) {
			// release any hanging pending messages
			do {
				nextNode = owner_i.swapPendingData(header_i, reader_i);
				reader_i.source.release(true);
				reader_i = nextNode;
			} while (nextNode != null);
			return;
		} else if (remaining <= 0) {
			// free the source
			reader_i.source.release(false);
			nextNode = owner_i.swapPendingData(header_i, reader_i);
			if (nextNode == null) {
				// no pending messages
				return;
			}
			reader_i = nextNode;
		}
		int len;
		len = reader_i.remaining;
		if (len > 1568) {
			len = 1568;
		}
		owner_i.writeAsync(reader_i, len + 1);
	}
}
