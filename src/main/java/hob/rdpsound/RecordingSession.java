/*
 * One recording stream for a process and device, run as its own thread. handleCommand runs on the
 * packet thread: open creates the recorder and starts the thread, stop, start, reset and close
 * become queue messages, and register stores the chunk time and request header. run takes one
 * message per pass. While playing with a registration in place, it reads a chunk from the recorder
 * and sends it as a reply to the registering header. Close is a handshake: handleCommand waits up
 * to 500 ms on lock, which run notifies as it exits. Volume changes on the shared node are passed
 * to the open recorder.
 */
package hob.rdpsound;

import app.audio.CodecStream;
import app.audio.WaveFormat;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;

/**
 * <p>Threads für das Protokoll</p>
 * 
 */
final class RecordingSession extends Thread implements SessionListener {
	// Codierter Audio-Strom
	private CodecStream			device;
	/**
	 * Together with deviceId, this is the key the input handler uses to find this session.
	 */
	protected int				procId;
	protected int				deviceId;
	private AudioInputHandler	owner;
	private AudioChannel		sender;

	// Audiostrom Chunk
	/** Anforderung und Chunk-Zeit aus dem Befehl zur Aufnahme-Registrierung */
	private PacketHeader		pendingRequest;
	/**
	 * Milliseconds per chunk, read and written under this object's monitor; while it is zero,
	 * nothing is captured.
	 */
	private int					chunkTime;

	// Synchro
	private boolean				running;
	/**
	 * Data is captured only while this is true; start sets it, and stop and reset clear it.
	 */
	private boolean				playing;

	/**
	 * Monitor for the close handshake between handleCommand and the end of run.
	 */
	private final Object		lock = new Object();

	private VolumeControl		volumeNode;
	private boolean				debug;

	/**
	 * Carries commands from handleCommand to run; run also waits on it for up to 50 or 100 ms per
	 * idle pass.
	 */
	private CommandQueue			queue;

	public RecordingSession(
			AudioInputHandler owner,
			VolumeControl volume,
			int procId,
			int deviceId)
	{
		super("Remote Desktop - audio recording");
		this.owner = owner;
		this.volumeNode = volume;
		this.sender = ((AudioChannel)owner.owner);
		this.procId = procId;
		this.deviceId = deviceId;
		this.queue = new CommandQueue();
		this.device = null;
		this.chunkTime = 0;
		volumeNode.addListener(this);
		debug = sender.debug;
	}

	// Eine Anforderung vom Client
	protected final void handleCommand(PacketHeader header, byte[] extra)
	{
		byte[] reply = null;
		int len = 0;
		int iErr = 0;

		switch (header.cmd)
		{
				case 7 : // open device
					// Reply data starts at offset 15; on success it is the format's average bytes
					// per second, with len 4.
					reply = new byte[19];
					iErr = openDevice(extra, header.iDataOffset, header.extraLen);
					if (iErr == 0)
					{
						ProtoBuffer.writeIntLE(reply, 15, device.getFormat().getAvgBytesPerSecond());
						len = 4;
						// Set before start so that the new thread enters its loop.
						running = true;
						playing = false;
						try
						{
							// A Thread starts only once, so a repeated open replaces the device
							// and leaves the running loop as it is.
							start();
						}
						catch (IllegalThreadStateException ex)
						{
							// already running. Do nothing.
						}
					}
					break;
	
				case 8 : // close device
					queue.addCommand((byte) 8, 0, 0);
					queue.notifyWaiters();
					// Warten auf close().
					if (debug) {
						System.out.println("*** WIN_CloseAudioChannel ***");}
					try
					{
						// Waits at most 500 ms for run to finish closing; the session is removed
						// from the handler either way.
						synchronized(lock) {
							lock.wait(500);
						}
					}
					catch (Exception ex)
					{
						System.err.println("JHLTCaudioIn::run " + ex);
						ex.printStackTrace();
					}
					owner.sessions.removeElement(this);
					break;
	
				case 9 : // stop device
					queue.addCommand((byte) 9, 0, 0);
					queue.notifyWaiters();
					if (debug) {
						System.out.println("*** WIN_StopDevice ***");}
					break;
	
				case 10 : // start device
					queue.addCommand((byte) 10, 0, 0);
					queue.notifyWaiters();
					if (debug) {
						System.out.println("*** WIN_StartDevice ***");}
					break;
	
				case 11 : // reset device
					queue.addCommand((byte) 11, 0, 0);
					queue.notifyWaiters();
					if (debug) {
						System.out.println("*** WIN_ResetDevice ***");}
					break;
	
				case 12 : // register for record data
					// Shared with run, which copies both fields under the same monitor.
					synchronized (this)
					{
						chunkTime =
							ReadBuffer.getIntLE(
									extra,
									header.iDataOffset,
									header.iDataOffset + header.extraLen);
						pendingRequest = header;
						if (debug) {
							System.out.println(
									"WIN_RegForRecordDevice chunktime=" + chunkTime);}
					}
					queue.notifyWaiters();
					break;
	
				default:
					System.out.println(
							"WIN Unknown command cmd="
							+ Integer.toHexString(header.cmd));
					iErr = 1;
		}
		if ((header.cFlags & 1) != 0)
		{
			if (iErr != 0)
			{
				System.out.println(
						"JHLTCSessionIn: Sending reply for cmd="
						+ header.cmd
						+ " iExtraLen="
						+ len
						+ " iErr="
						+ iErr);
			}
			sender.sendReply(header, reply, 15, len, iErr);
		}
	}

	/** Ein Aufnahmegerät öffnen */
	private int openDevice(byte[] data, int iDataOffset, int len)
	{
		// Returns 0 on success, 4 when the backend has no recorder for the format, and 3 on any
		// exception. Any previous recorder is closed first, and the new one starts with the node's
		// current effective volume and mute.
		try
		{
			CodecStream old = this.device;
			if (old != null)
				synchronized (old) { old.closeCodec(); }

			WaveFormat wFormat = WaveFormat.parseHeader(data, iDataOffset, iDataOffset + len);
			if (debug) {
				System.out.println("JHLTCSessionIn.OpenLine(): " + wFormat);}
			device = sender.audio.createRecorder(wFormat);
			if (device == null) { // no audio line for this format
				return 4;
			}
			device.setVolume(volumeNode.effectiveLeft, volumeNode.effectiveRight);
			device.muted = volumeNode.effectiveMuted;
			device.prepareDefault();
			return 0;
		}
		catch (Exception e)
		{
			System.out.println("OpenLine " + e);
			 return 3;
		}
	}

	// Hole Befehle ab und führe sie aus
	public final void run()
	{
		Message msg;
		byte[] replybuffer = null;
		setPriority(Thread.NORM_PRIORITY + 1);

		int bytesSent = 0;

		while (running)
		{
			msg = null;
			// Look for commands

			synchronized (queue)
			{ // get newest command or no message
				// Takes at most one message per pass, so capture goes on between commands.
				if (queue.size() > 0)
				{
					msg = (Message) queue.dequeue();
				}
			}

			if (msg != null)
			{// Get state message
				switch (msg.cType)
				{
					case 8 : // close
						if (debug) {
							System.out.println("JHLTCSessionIn: Close begin");}
		
						closeDevice();
						running = false;
						playing = false;
		
						if (debug) {
							System.out.println("JHLTCSessionIn: Close successful");}
						break;
		
					case 9 : // stop
						if (debug) {
							System.out.println("JHLTCSessionIn: Stop begin");}
							playing = false;
						if (device!=null) {
							device.stop();
						}
						if (debug) {
							System.out.println("JHLTCSessionIn: Stop successful");}
						break;
		
					case 10 : // start
						if (debug) {
							System.out.println("JHLTCSessionIn: Start begin");}
		
						CodecStream startDevice = device;
						if (startDevice != null) {
							startDevice.start();
						}
							playing = true;
		
						if (debug) {
							System.out.println("JHLTCSessionIn: Start successful");}
						break;
		
					case 11 : // reset
						if (debug) {
							System.out.println("JHLTCSessionIn: Reset begin");}
		
						try	{
							device.resetStream();
						}
						catch (Exception x) {
							System.out.println("JHLTCSessionIn: Reset failed");
						}
		
						playing = false;
		
						if (debug) {
							System.out.println("JHLTCSessionIn: Reset successful");}
						break;
				}
			}

			if (running && playing && device != null)
			{
				try
				{
					int timer;
					PacketHeader request;
					
					synchronized (this) {
						timer = chunkTime;
						request = pendingRequest;
					}

					if (timer > 0 && request != null)
					{
						int bytes = 0;

						synchronized (device)
						{
							// Chunk bytes = ms × bytes per second / 1000, computed in long
							// arithmetic; for example, 30 ms at 22050 B/s gives 661. Zero or
							// out-of-range results give 0, which keeps newSize + 15 from
							// overflowing.
							long requested = (timer * (long) device.getFormat().getAvgBytesPerSecond()) / 1000;
							int newSize = (requested > 0 && requested <= Integer.MAX_VALUE - 15) ? (int) requested : 0;
							// The buffer is reused and only ever grown, keeping 15 bytes in front
							// of the data.
							if (replybuffer == null || replybuffer.length < newSize + 15)
							{
								replybuffer = new byte[newSize + 15];
							}

							WaveFormat wFormat = device.getFormat();

							if (newSize > 0)
							{
								// The last argument rounds down to whole blocks: 661 with a block
								// align of 2 gives 660.
								bytes = device.read(
										replybuffer,
										15,
										newSize,
										newSize - (newSize % wFormat.getBlockAlign()));
							}
						}

						if (bytes > 0)
						{
							// wTimeStamp is left 0
							replybuffer[11] = 0;
							// Every chunk answers the stored registration header rather than a new
							// request.
							sender.sendReply(
									request,
									replybuffer,
									15,
									bytes,
									0);
							bytesSent += bytes;
						}
					}
					else
					{
						// Playing but not registered yet: poll again after 50 ms.
						try
						{
							synchronized(queue) {
								queue.waitFor(50);
							}
						}
						catch (Exception ex)
						{
							System.err.println("JHLTCaudioIn::run " + ex);
							ex.printStackTrace();
						}
					}
				}
				catch (Exception e)
				{
					System.err.println("JHLTCaudioIn::run " + e);
					e.printStackTrace();
				}
			}
			else
			{
				// Warte für die anderen
				try
				{
					synchronized(queue) {
						if (debug) {
							System.out.println("> run() wait in");}
						queue.waitFor(100);
						if (debug) {
							System.out.println("> run() wait done");}
					}
				}
				catch (Exception ex)
				{
					System.out.println("JHLTCaudioIn::run " + ex);
					ex.printStackTrace();
				}
			}
		}

		try
		{
			// Releases handleCommand if it is still inside its 500 ms close wait.
			synchronized(lock) {
				lock.notify();
			}
		}
		catch (Exception ex)
		{
			System.err.println("JHLTCaudioIn::run " + ex);
			ex.printStackTrace();
		}
		if (debug) {
			System.out.println("JHLTCaudioIn::run leave BytesSend=" + bytesSent);}
	}

	/**
	 * Schließt das Gerät und meldet die Sitzung von der Lautstärkeregelung ab.
	 */
	private synchronized void closeDevice() {
		// Unregisters from the volume node first so that no further volume calls arrive; the
		// device monitor is the one held around each read in run.
		if (volumeNode != null) {
			volumeNode.removeListener(this);
			volumeNode = null;
		}
		try {
			if (device != null) {
				if (debug) {
					System.out.println("close() sync arAkt");
				}
				synchronized (device) {
					if (debug) {
						System.out.println("close() sync in");
					}
					device.stop();
					device.resetCodec();
					device.closeCodec();
				}
				if (debug) {
					System.out.println("Device closed()");
				}
				device = null;
			}
		}
		catch (Exception e) {
			System.out.println("CloseDevice " + e);
		}
	}

	/**
	 * Stellt einen Close-Befehl in die Warteschlange.
	 */
	protected final void requestClose() {
		// Only enqueues, without waking the thread; run sees the message on its next pass.
		queue.addCommand((byte) 8, 0, 0);
	}

	/**
	 * Passes the node's effective volume to the open recorder. Nothing happens when no recorder is
	 * open, since openDevice applies the current values.
	 */
	@Override
	public final void volumeHasChanged(int left, int right) {
		if (device != null) {
			device.setVolume(left, right);
		}
	}

	@Override
	public final void muteHasChanged(boolean mute) {
		if (device != null) {
			device.muted = mute;
		}
	}
}
