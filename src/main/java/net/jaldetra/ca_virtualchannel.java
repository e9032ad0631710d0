/*
 * Defines a named virtual channel on top of the multiplexed channel base. The constructor checks a
 * short ASCII name and an option mask, and derives the send priority from the option bits.
 * Outgoing data enters through write_blocking or write_async, which queue packets through the base
 * write_internal; a blocking write tags its packet so that the base completion path wakes the
 * caller instead of recycling the packet. Incoming data arrives in handle_data and reaches the
 * abstract data_received only while the channel is connected. init_event drives the lifecycle:
 * only the initialized event passes until it has run, connect and disconnect switch both writing
 * and receiving, and termination closes the gate again.
 */
package net.jaldetra;

import java.util.Hashtable;

public abstract class
ca_virtualchannel
	extends ca_mcschannel
{
	//----------------------------------------------------------------------------

	public static final int CHANNEL_NAME_LEN          = 7;     // maximum
	// length
	// of the
	// channel
	// name


	//----------------------------------------------------------------------------
	// - size of a channel data chunk
	public static final int CHANNEL_CHUNK_LENGTH	= 1600;


	// maximum header overhead that we need to queue packets
	public static final int IM_MAX_HEADER_SIZE      = 38;

	//----------------------------------------------------------------------------
	// - encrypt data sent from client to server
	public static final int CHANNEL_OPTION_ENCRYPT_CS             = 0x10000000;;
	public static final int CHANNEL_OPTION_ENCRYPT_RDP            = 0x40000000;

	// - internal state!
	public static final int CHANNEL_OPTION_INITIALIZED		= 0x80000000;

	// "remote control on/off" events are passed to the channel
	public static final int CHANNEL_OPTION_REMOTE_CONTROL_PERSISTENT = 0x00100000;
	public static final int CHANNEL_OPTION_SHOW_PROTOCOL          = 0x00200000;
	// - enable compression
	public static final int CHANNEL_OPTION_COMPRESS               = 0x00400000;
	/**
	 * Set by the constructor whenever CHANNEL_OPTION_COMPRESS is given.
	 */
	public static final int CHANNEL_OPTION_COMPRESS_RDP           = 0x00800000;
	// - encrypt data sent from server to client
	public static final int CHANNEL_OPTION_ENCRYPT_SC             = 0x20000000;

	// - priority of the channel
	public static final int CHANNEL_OPTION_PRI_HIGH               = 0x08000000;

	// - priority of the channel
	public static final int CHANNEL_OPTION_PRI_LOW                = 0x02000000;

	// - priority of the channel
	public static final int CHANNEL_OPTION_PRI_MED                = 0x04000000;

	// - all options allowed for a channel
	private static final int CHANNEL_OPTIONS_MASK                 = 0x7ef00000;


	//----------------------------------------------------------------------------
	// Flags for channel writing
	// - first chunk in the data sequence
	public static final int CHANNEL_FLAG_FIRST      = 0x01;
	static final int CHANNEL_FLAG_SHOW_PROTOCOL     = 0x10;
	static final int CHANNEL_FLAG_SUSPEND           = 0x20;
	static final int CHANNEL_FLAG_RESUME            = 0x40;
	// - last chunk in the data sequence
	public static final int CHANNEL_FLAG_LAST      = 0x02;
	/**
	 * Value 0x03: a single chunk that is both the first and the last.
	 */
	public static final int CHANNEL_FLAG_ONLY       = (CHANNEL_FLAG_FIRST |
		CHANNEL_FLAG_LAST );
	/**
	 * Zero, so it marks a chunk that is neither first nor last; the boolean write overloads use it
	 * for false.
	 */
	public static final int CHANNEL_FLAG_MIDDLE     = 0x00;
	public static final int CHANNEL_FLAG_FAIL       = 0x100;

	/**
	 * Mask over bits 16 to 23 of the flags word.
	 */
	static final int CHANNEL_FLAGS_COMPRESSED       = 0x00ff0000;

	public static final int CHANNEL_FLAGS_CONST_BUFFER          =
		(CHANNEL_FLAGS_COMPRESSED);


	//----------------------------------------------------------------------------
	public static final int IM_WFLAG_FULL_CONST           = 1;
	/**
	 * These write flags repeat the package-private values of the base class with public access, so
	 * code outside the package can use them.
	 */
	public static final int IM_WFLAG_VALID_CONST          = 2;
	public static final int IM_WFLAG_NO_COMPRESSION       = 4;

	// - default settings
	public static final int IM_WMASK_DEFAULT              = 0;
	public static final int IM_WMASK_CONST                =
		(IM_WFLAG_FULL_CONST | IM_WFLAG_VALID_CONST);

	//----------------------------------------------------------------------------
	//  result codes of data processing
	public static final int RESULT_PROCESSED          = 0;
	//  data is pending and will be processed later
	public static final int RESULT_PENDING            = 1;

	//----------------------------------------------------------------------------
	//  events passed to init_event
	protected static final int CHANNEL_EVENT_INITIALIZED		= 0;
	/**
	 * Events are numbered 0 to 6 in this order, and init_event switches on these values.
	 */
	protected static final int CHANNEL_EVENT_CONNECTED 		= CHANNEL_EVENT_INITIALIZED + 1;
	protected static final int CHANNEL_EVENT_V1_CONNECTED		= CHANNEL_EVENT_CONNECTED + 1;
	protected static final int CHANNEL_EVENT_DISCONNECTED		= CHANNEL_EVENT_V1_CONNECTED + 1;
	protected static final int CHANNEL_EVENT_TERMINATED		= CHANNEL_EVENT_DISCONNECTED + 1;
	protected static final int CHANNEL_EVENT_REMOTE_CONTROL_START	= CHANNEL_EVENT_TERMINATED + 1;
	protected static final int CHANNEL_EVENT_REMOTE_CONTROL_STOP	= CHANNEL_EVENT_REMOTE_CONTROL_START + 1;

	//----------------------------------------------------------------------------
	// - name of channel
	private String str_name;
	// - channel options
	private int	im_options;

	// - status to determine if to propagate received data to this channel
	private boolean bo_connected;


	//----------------------------------------------------------------------------

	private static
	int get_channel_priority( int im_channel_options )
	{
		// With no priority bit set, the channel gets medium priority, 50.
		int im_channel_priority = IM_CHANNEL_PRIORITY_MEDIUM;

		// The bits are tested high, then medium, then low, so when several are set the highest
		// wins: 0x0A000000 yields 100.
		if( (im_channel_options & CHANNEL_OPTION_PRI_HIGH) != 0 )
		{
			return IM_CHANNEL_PRIORITY_HIGH;
		}

		if( (im_channel_options & CHANNEL_OPTION_PRI_MED) != 0 )
		{
			return IM_CHANNEL_PRIORITY_MEDIUM;
		}

		if( (im_channel_options & CHANNEL_OPTION_PRI_LOW) != 0 )
		{
			return IM_CHANNEL_PRIORITY_LOW;
		}

		return im_channel_priority;
	}


	//----------------------------------------------------------------------------

	public
	ca_virtualchannel( String name, int options )
		throws IllegalArgumentException
	{
		// mark this object as a virtual channel
		// for the super classes
		super( true, get_channel_priority( options ) );

		// An empty name passes; only null and names longer than 7 characters are rejected.
		if( name == null  ||  name.length() > CHANNEL_NAME_LEN )
		{
			throw new IllegalArgumentException( "invalid channel name" );
		}

		int im_len = name.length();
		for( int im_i = 0;
			im_i < im_len;
			++im_i )
		{
			char ds_ch = name.charAt( im_i );
			// Only nonzero 7-bit ASCII characters are allowed.
			if( ds_ch == 0  ||  ds_ch >= 0x80 )
			{
				throw new IllegalArgumentException( "invalid characters" );
			}
		}

		// The mask admits the encryption, priority, compression, protocol and remote-control bits
		// but not CHANNEL_OPTION_INITIALIZED, so callers cannot pass the internal state bit. The
		// priority was already derived from these unchecked options in the super call.
		if( (options & ~CHANNEL_OPTIONS_MASK) != 0 )
		{
			throw new IllegalArgumentException(
				"invalid options"
			);
		}

		// compression also sets the RDP compression option
		if( (options & CHANNEL_OPTION_COMPRESS) != 0 )
		{
			// Example: 0x00400000 becomes 0x00C00000.
			options |= CHANNEL_OPTION_COMPRESS_RDP;
		}

		// save the name of the channel
		this.str_name = name;

		// save the options of the channel
		this.im_options = options;
	}

	//----------------------------------------------------------------------------

	public final
	String get_name()
	{
		return this.str_name;
	}


	/**
	 * The result includes the implied COMPRESS_RDP bit and, once init_event has handled the
	 * initialized event, CHANNEL_OPTION_INITIALIZED.
	 */
	public final
	int get_options()
	{
		return this.im_options;
	}

	/**
	 * Does nothing in this class.
	 */
	public
	void set_vc_options(  Hashtable properties  )
	{
	}


	//----------------------------------------------------------------------------

	public
	void write_blocking(
		byte[] data,
		int im_data_offset,
		int im_data_len,
		int im_flags
	)
		throws
			IllegalStateException,
			InterruptedException
	{
		QueuedPacket ds_sp;

		// The DS_OBJBLOCKING tag makes the base call complete(1) on a finished packet and
		// complete(2) on a cancelled one, instead of returning the packet to the free list. This
		// throws IllegalStateException when writing is not enabled.
		ds_sp = this.write_internal(  data,
			im_data_offset,
			im_data_len,
			im_flags,
			DS_OBJBLOCKING  );

		// 1 - blocking write completed
		if( ds_sp.awaitResult() != 1 )
		{
			// Any result other than 1, such as 2 when the queue is cancelled, is reported as an
			// exception.
			throw new IllegalStateException( "write cancelled" );
		}
	}

	//----------------------------------------------------------------------------
	public
	void write_blocking(
		byte[] data,
		int im_data_offset,
		int im_data_len,
		boolean bo_first_packet
	)
		throws
			IllegalStateException,
			InterruptedException
	{
		// true maps to CHANNEL_FLAG_FIRST and false to CHANNEL_FLAG_MIDDLE, so this overload never
		// sets CHANNEL_FLAG_LAST.
		this.write_blocking(  data,
			im_data_offset,
			im_data_len,
			(bo_first_packet?
				CHANNEL_FLAG_FIRST  :
				CHANNEL_FLAG_MIDDLE)  );
	}

	//----------------------------------------------------------------------------
	public
	void write_async(
		byte[] data,
		int im_data_offset,
		int im_data_len,
		int im_options,
		Object objtag
	)
		throws
			IllegalStateException
	{
		// Returns as soon as the packet is queued; objtag comes back through write_complete or
		// write_cancelled when the base releases the packet's data.
		this.write_internal(  data,
			im_data_offset,
			im_data_len,
			im_options,
			objtag  );
	}

	//----------------------------------------------------------------------------
	public
	void write_async(
		byte[] data,
		int im_data_offset,
		int im_data_len,
		boolean bo_first_packet,
		Object objtag
	)
		throws
			IllegalStateException
	{
		this.write_async(  data,
			im_data_offset,
			im_data_len,
			(bo_first_packet?
				CHANNEL_FLAG_FIRST  :
				CHANNEL_FLAG_MIDDLE  ),
			objtag  );
	}

	//----------------------------------------------------------------------------
	public
	void write_async(
		ca_mcschannel$i_data_input  ds_input,
		int im_data_offset,
		int im_data_len,
		Object objtag
	)
		throws
			IllegalStateException
	{
		// This variant takes no flags, and the data comes from ds_input.
		this.write_internal(  ds_input,
			im_data_offset,
			im_data_len,
			objtag  );
	}


	//----------------------------------------------------------------------------
	protected abstract
	int data_received( byte[] data,
		int offset,
		int length,
		int length_total,
		int flags );


	//----------------------------------------------------------------------------
	public
	void read_buffer_processed( byte[] data, int offset, int length )
	{
		// Only the array is handed back to the connection; offset and length play no part in the
		// release.
		get_rdp().releaseBuffer( data );
	}


	//----------------------------------------------------------------------------
	protected abstract
	void write_complete( byte[] data, Object objtag );


	//----------------------------------------------------------------------------
	protected abstract
	void write_cancelled( byte[] data, Object objtag );


	//----------------------------------------------------------------------------
	protected abstract
	void event_connected( String info );


	//----------------------------------------------------------------------------
	protected abstract
	void event_v1_connected();


	//----------------------------------------------------------------------------
	protected
	void event_disconnecting()
	{
	}

	//----------------------------------------------------------------------------
	protected abstract
	void event_disconnected();


	//----------------------------------------------------------------------------
	protected abstract
	void event_initialized();


	//----------------------------------------------------------------------------
	protected abstract
	void event_terminated();

	//----------------------------------------------------------------------------
	protected abstract
	void event_remote_control_start();


	//----------------------------------------------------------------------------
	protected abstract
	void event_remote_control_stop();


	//----------------------------------------------------------------------------
	// - internal methods
	//----------------------------------------------------------------------------
	//  data received
	int handle_data(  ByteReader ds_reader,
		int im_data_len,
		int im_flags  )
	{
		// 0 equals RESULT_PROCESSED, so the caller treats the chunk as handled.
		if( !this.bo_connected )
		{
			// ignore data sent to the not connected channel
			// though return ok
			return 0;
		}

		//----------------------------------------------------
		return this.data_received(  ds_reader.buffer,
			ds_reader.position,
			ds_reader.available(),
			im_data_len,
			im_flags  );
	}

	//----------------------------------------------------------------------------
	void init_event( int  im_event,
		String  str_info  )
	{
		// - before initialization only the initialized event is passed
		if( (this.im_options &
			CHANNEL_OPTION_INITIALIZED)
		    == 0  &&  im_event != CHANNEL_EVENT_INITIALIZED )
		{
			// Before initialization, and again once termination has cleared the bit, every other
			// event is dropped here.
			return;
		}

		switch( (int)im_event )
		{
		case (int)CHANNEL_EVENT_INITIALIZED:
			// The callback runs before the bit is set, so the gate is still closed while it
			// executes.
			this.event_initialized();

			// mark as initialized
			this.im_options |=
				CHANNEL_OPTION_INITIALIZED;
			break;

		case (int)CHANNEL_EVENT_CONNECTED:
			// Writing is enabled before event_connected so that the callback can already write;
			// receiving starts only after the callback returns.
			this.enable_write( true );

			this.event_connected( str_info );

			this.bo_connected = true;
			break;

		case (int)CHANNEL_EVENT_V1_CONNECTED:
			this.event_v1_connected();
			break;

		case (int)CHANNEL_EVENT_DISCONNECTED:
			// Receiving and writing stop before event_disconnected runs, so a write from that
			// callback throws IllegalStateException.
			this.bo_connected = false;
			this.enable_write( false );
			this.event_disconnected();
			break;

		case (int)CHANNEL_EVENT_TERMINATED:
			// no more events allowed:
			// !INITIALIZED
			this.im_options &=
				~CHANNEL_OPTION_INITIALIZED;

			this.event_terminated();
			break;

		// Without the persistent option, the start of remote control only calls
		// event_disconnected; unlike a real disconnect, it leaves receiving and writing enabled.
		case CHANNEL_EVENT_REMOTE_CONTROL_START:
			if( (this.im_options &
				CHANNEL_OPTION_REMOTE_CONTROL_PERSISTENT) != 0  )
			{
				// remote control on
				this.event_remote_control_start();
			}
			else
			{
				// else handled like a disconnect
				this.event_disconnected();
			}
			break;

		case (int)CHANNEL_EVENT_REMOTE_CONTROL_STOP:
			if( (this.im_options &
				CHANNEL_OPTION_REMOTE_CONTROL_PERSISTENT) != 0 )
			{
				// remote control off
				this.event_remote_control_stop();
				// The break sits inside the if, so without the persistent option control falls
				// through to event_connected.
				break;
			}
			// else handled like a normal connect event
			this.event_connected( str_info );
			// This path only calls the callback; it does not enable writing or receiving again.
			break;

		default:
			// Unknown event numbers are ignored.
			break;
		}
	}


	//----------------------------------------------------------------------------
	final
	void disconnect()
	{
		// - notify the channel before disconnecting
		this.event_disconnecting();

		// event_disconnecting runs while the channel id is still set, so the hook still sees
		// is_connected as true.
		super.disconnect();
	}


	public final boolean can_send()
	{
		// Widens the protected base method to public and makes it final.
		return super.can_send();
	}
}
