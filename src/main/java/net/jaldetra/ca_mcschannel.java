package net.jaldetra;

import app.fileio.StringUtil;

public abstract class
ca_mcschannel
{
	//----------------------------------------------------------------------------
	static final boolean BO_PRIORITY_SUPPORT          = true;
	static final boolean BO_ALLOW_DIFFERENT_PRIORITIES = true;

	// maximum header overhead that we need to queue packets
	static final int IM_MAX_HEADER_SIZE = 30;

	static final int IM_MAX_CHANNEL_PRIORITY      = 100;

	static final int IM_CHANNEL_PRIORITY_HIGH     = IM_MAX_CHANNEL_PRIORITY;
	static final int IM_CHANNEL_PRIORITY_MEDIUM   = IM_MAX_CHANNEL_PRIORITY / 2;
	static final int IM_CHANNEL_PRIORITY_LOW      = IM_MAX_CHANNEL_PRIORITY / 10;


	static final int IM_WFLAG_FULL_CONST          = 1;
	static final int IM_WFLAG_VALID_CONST         = 2;
	// - no compression
	static final int IM_WFLAG_NO_COMPRESSION      = 4;
	// - default setting
	static final int IM_WMASK_DEFAULT             = 0;
	// - combination of the const flags
	static final int IM_WMASK_CONST	              =
		IM_WFLAG_FULL_CONST | IM_WFLAG_VALID_CONST;

	// tag marking a blocking write operation
	static final Object DS_OBJBLOCKING         = new Object();


	//----------------------------------------------------------------------------
	// - data block passed on connect
	//----------------------------------------------------------------------------
	// id of channel
	private int		im_channel_id;
	private Rdpext1Connection	ds_rdp;


	//----------------------------------------------------------------------------
	// - send/receive data block
	//----------------------------------------------------------------------------
	private boolean		bo_is_virtual;


	//----------------------------------------------------------------------------
	// - send data block
	//----------------------------------------------------------------------------
	private QueuedPacket	ds_sp_free;
	private final Object		ds_objpacketlist     = new Object();


	private boolean		bo_can_send;
	private final Object		ds_objsendlist	      = new Object();
	private QueuedPacket	ds_sp_first;
	private QueuedPacket	ds_sp_last;


	// - link to the next channel
	ca_mcschannel            ds_next;



	//----------------------------------------------------------------------------
	// - priority data block
	//----------------------------------------------------------------------------
	// individual priority of the channel
	private final int		im_channel_priority;

	// - priority state
	private int		im_priority_state;


	//----------------------------------------------------------------------------
	// - public methods
	//----------------------------------------------------------------------------
	protected
	ca_mcschannel( boolean bo_is_virtual_channel, int im_priority )
	{
		//  set if this channel is a virtual channel or not
		this.bo_is_virtual = bo_is_virtual_channel;

		// disconnected!
		this.im_channel_id    = -1;

		this.im_channel_priority =
			StringUtil.clampPriority( im_priority );
	}

	//----------------------------------------------------------------------------
	//  get the id of this channel (communication line)
	final int
		get_channel_id()
	{
		return this.im_channel_id;
	}

	//----------------------------------------------------------------------------
	final Rdpext1Connection
		get_rdp()
	{
		return this.ds_rdp;
	}

	//----------------------------------------------------------------------------
	final boolean
		is_virtual_channel()
	{
		return this.bo_is_virtual;
	}

	//----------------------------------------------------------------------------
	final void
		connect( Rdpext1Connection ds_rdp, int im_channel_id )
	{
		this.ds_rdp       = ds_rdp;
		this.im_channel_id = im_channel_id;
	}

	//----------------------------------------------------------------------------
	void
		disconnect()
	{
		this.im_channel_id = -1;
	}

	//----------------------------------------------------------------------------
	final boolean
		is_connected()
	{
		if( this.im_channel_id != -1 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	protected
	boolean can_send()
	{
		return this.bo_can_send;
	}

	final void
		enable_write( boolean bo_enable )
	{
		synchronized( this.ds_objpacketlist )
		{
			// - enabled = 1 -> send allowed
			// - enabled = 0 -> send not allowed/disabled
			this.bo_can_send = bo_enable;
		}
	}

	private
	QueuedPacket get_free_packet()
	{
		QueuedPacket ds_sp;

		synchronized( this.ds_objpacketlist )
		{
			// check to see if we are connected
			if( !this.bo_can_send )
			{
				// writing is not enabled
				throw new IllegalStateException( "not connected" );
			}

			ds_sp = this.ds_sp_free;
			if( ds_sp != null )
			{
				// found free packet, remove it from free list
				this.ds_sp_free = ds_sp.next;

				return ds_sp;
			}
		}

		// - no more stored packets
		ds_sp = new QueuedPacket( this );

		return ds_sp;
	}

	//----------------------------------------------------------------------------
	void
		add_free_packet( QueuedPacket ds_sp )
	{
		synchronized( this.ds_objpacketlist )
		{
			ds_sp.next     = this.ds_sp_free;
			this.ds_sp_free = ds_sp;
		}
	}

	final QueuedPacket
		get_packet()
	{
		return this.ds_sp_first;
	}

	//----------------------------------------------------------------------------
	final int
		get_channel_priority()
	{
		return this.im_channel_priority;
	}

	final int
		update_max_priority( int im_channel_priority_max )
	{
		int    im_channel_priority;
		int	im_priority_new   ;

		im_channel_priority = this.im_channel_priority;

		// current priority + priority of this channel
		im_priority_new  = im_channel_priority +
			this.im_priority_state;

		// limit not yet reached: accumulate the priority
		// and skip this channel
		if( im_priority_new  < im_channel_priority_max  &&
			im_priority_new  < IM_MAX_CHANNEL_PRIORITY )
		{
			// set the new priority value
			this.im_priority_state = im_priority_new ;

			return -1;
		}

		if( im_channel_priority > 0 )
		{
			// adjust priority
			this.im_priority_state %= im_channel_priority;
		}
		else
		{
			this.im_priority_state = 0;
		}

		// difference between the given maximum and the
		// priority of this channel, at least 0
		return (im_channel_priority_max - this.get_channel_priority() < 0)?
			0 : im_channel_priority_max - this.get_channel_priority();
	}

	final void
		write_cancelled()
	{
		QueuedPacket ds_sp;

		synchronized( this.ds_objsendlist )
		{
			ds_sp = this.ds_sp_first;

			// reset the channel's queue
			this.ds_sp_first = null;
			this.ds_sp_last  = null;
		}

		for( ; ds_sp != null; )
		{
			QueuedPacket ds_next = ds_sp.next;

			this.write_cancelled( ds_sp );

			ds_sp = ds_next;
		}
	}


	//----------------------------------------------------------------------------
	// - internal methods
	//----------------------------------------------------------------------------

	private
	void send( QueuedPacket ds_sp )
	{
		boolean bo_send_callback;

		synchronized( this.ds_objsendlist )
		{
			bo_send_callback = (this.ds_sp_first == null)? true : false;

			if( bo_send_callback )
			{
				this.ds_sp_first = ds_sp;
			}
			else
			{
				this.ds_sp_last.next = ds_sp;
			}

			this.ds_sp_last = ds_sp;
		}

		if( bo_send_callback )
		{
			// - queue was empty: switch from no-write to
			//   write-possible mode
			this.ds_rdp.acknowledgeChannel( this, this.get_channel_priority() );
		}
	}


	//----------------------------------------------------------------------------
	final QueuedPacket write_internal( byte[] data,
						int im_data_offset,
						int im_data_len,
						int im_options,
						Object objtag )
	throws
		IllegalStateException
	{
		QueuedPacket ds_sp = this.get_free_packet();
		ds_sp.reset( data, im_data_offset, im_data_len, im_options, objtag );

		//-----------------------------------------------
		this.send( ds_sp );

		return ds_sp;
	}


	//----------------------------------------------------------------------------
	final QueuedPacket
		write_internal( ca_mcschannel$i_data_input ds_input,
			int im_data_offset,
			int im_data_len,
			Object objtag )
		throws
			IllegalStateException
	{
		QueuedPacket ds_sp = this.get_free_packet();

		ds_sp.reset( ds_input, im_data_offset, im_data_len, objtag );

		this.send( ds_sp );

		return ds_sp;
	}

	//----------------------------------------------------------------------------
	protected
	void write_complete( byte[] data, Object tag )
	{}

	//----------------------------------------------------------------------------
	protected
	void write_cancelled( byte[] data, Object tag )
	{}

	//----------------------------------------------------------------------------
	final void
		write_complete( QueuedPacket ds_sp )
	{
		boolean bo_available = (ds_sp.available() > 0);
		boolean bo_send_callback;

		synchronized( this.ds_objsendlist )
		{
			// keep this check (helps to identify consistency problems)
			if( this.ds_sp_first != ds_sp )
			{
				// problem, this should be the head element
				throw new IllegalStateException(
					"unexpected state in packet list"
				);
			}

			if( !bo_available )
			{
				// take packet out of pending list, if done
				// with this packet
				this.ds_sp_first = ds_sp.next;
			}

			// notify the connection if there is still
			// queued data to send
			bo_send_callback = (this.ds_sp_first != null)? true : false;
		}

		if( bo_send_callback )
		{
			this.ds_rdp.acknowledgeChannel( this, this.get_channel_priority() );
		}

		if( bo_available )
		{
			// packet is not sent completely yet,
			// leave it in the queue
			return;
		}

		Object objtag = ds_sp.takeTag();
		if( objtag != DS_OBJBLOCKING )
		{
			byte[] data = ds_sp.releaseData( false );
			if( data != null )
			{
				this.write_complete( data, objtag );
			}

			//  write is completed, add the packet
			//  to the free packets list
			this.add_free_packet( ds_sp );
		}
		else
		{
			ds_sp.complete( 1 ); // blocking write completed
		}
	}

	//----------------------------------------------------------------------------
	final void
		write_cancelled( QueuedPacket ds_sp )
	{
		Object objtag = ds_sp.takeTag();

		// -> check for blocking write
		if( objtag != DS_OBJBLOCKING )
		{
			byte[] data = ds_sp.releaseData( true );
			if( data != null )
			{
				this.write_cancelled( data, objtag );
			}

			// add the packet to the free packets list
			this.add_free_packet( ds_sp );
		}
		else
		{
			ds_sp.complete( 2 ); /* blocking write cancelled */
		}
	}


	//----------------------------------------------------------------------------
	//  used for some error handling:
	void
		warning( String message )
	{
		System.err.println( "warning: " + message );
	}

	//----------------------------------------------------------------------------
	// used for some error handling
	ParseException2
		error_message( int error_id, int sub_id, String message )
	{
		return this.ds_rdp.createError( error_id, sub_id, message );
	}

}
