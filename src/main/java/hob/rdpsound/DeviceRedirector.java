/*
 * Multiplexes one virtual channel into 128 sub-channels. Each message carries a leading byte whose
 * low seven bits name the sub-channel and whose high bit marks a fragment with more to follow.
 * Inbound data is reassembled per sub-channel in data_received and routed through processData,
 * where sub-channel 0 carries the server handshake; handleReadBuffer answers it, sends the session
 * config, starts configured programs and announces printers. Printers and drives built in
 * findEntry live in one list guarded by the deviceIds monitor, get ids from assignHandles once
 * their type bit is enabled, and are described to the server by sendDeviceInfo. Messages built
 * here go out through onData, which splits them into chunks after waiting for queued
 * FragmentReader transfers on that sub-channel; runJob drives a timeout dialog and a logon
 * callback timeout.
 */
package hob.rdpsound;

import hob.concurrent.TimerJob;
import hob.concurrent.TimerThread;
import hob.concurrent.JobHandler;
import app.awt.IndexedVisitor;
import app.awt.WindowNode;
import app.awt.TraversableNode;
import app.awt.ContainerHandle;
import app.fileio.StringUtil;
import app.fileio.ReadBuffer;
import app.fileio.ProtoBuffer;
import app.fileio.HandlePool;
import app.fileio.ParamTable;
import app.fileio.SystemInfo;
import app.fileio.PipeBuffer;
import app.fileio.RegistryBase;
import app.fileio.RegistryAccessException;
import app.fileio.EventSink;
import app.print.impl.FilePrinter;
import hob.hltc.display.IconHandler;
import net.jaldetra.ca_mcschannel$i_data_input;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class DeviceRedirector extends VirtualChannelWriter
implements IndexedVisitor, JobHandler, ChannelDataListener, ChannelRegistry, Dispatcher {
	/**
	 * Besides constructing, registers the instance with the settings under "hob" and as their
	 * event handler.
	 */
	static DeviceRedirector create(ConnectionParams ini, BaseSession base) {
		DeviceRedirector self = new DeviceRedirector(ini, base);
		ini.registerHandler("hob", self);
		ini.setEventHandler(self);
		return self;
	}

	private final ConnectionParams settings;
	private final BaseSession context;
	/**
	 * Bytes received so far per sub-channel for the message being reassembled; zero means the next
	 * fragment starts a new message. Recreated on each connect.
	 */
	private int[] pendingCounts;

	/**
	 * Printer names already in use, consulted by uniqueName; addEntry removes a name when its
	 * printer is withdrawn.
	 */
	private final Hashtable printerPaths;
	/**
	 * Drive names already handed out by allocateSingleCharName.
	 */
	private final Hashtable driveMappings;

	/**
	 * All printers and drives; every read or change of this list happens while holding the
	 * deviceIds monitor.
	 */
	private final Vector devices;
	/**
	 * Device type bits already enabled (4 printers, 8 drives); a device of an enabled type added
	 * later is announced at once. Reset to 0 on connect.
	 */
	private int enabledMask;
	/**
	 * Slot pool for printers and drives; the slot forms the high 16 bits of a drive id and both
	 * halves of a printer id.
	 */
	private final HandlePool deviceIds;
	/**
	 * Drive handle pool; the pool index plus 2 is the handle sent to the server.
	 */
	private final HandlePool handleTable;
	/**
	 * Option bits: 2 arms the timeout dialog on connect, 8 registers for service events and
	 * announces printers after the handshake; bits 1 through 0x20 are also reported in the
	 * handshake reply.
	 */
	private int flags;
	private IconHandler listener;

	/**
	 * Version from the handshake; 0x1001 and 0x1002 gate the config type byte and the masking of
	 * reported options.
	 */
	private int serverVersion;
	private boolean handshakeDone;
	private boolean ready;
	/**
	 * Set once the session config has been sent, so sendServerConfig sends it only once until this
	 * is cleared.
	 */
	private boolean loginSent;
	/**
	 * Program starts requested before the handshake set ready; each entry is {command,
	 * workingDir}.
	 */
	private final Vector queuedStartups;
	/**
	 * Compared by isStartComplete; sendStartCommand counts each request here.
	 */
	private int startRequests;
	private int completedStarts;
	/**
	 * Callback waiting for the logon result; only one may be pending, and deliverResult clears it
	 * after one call.
	 */
	private EventSink pendingCallback;
	private Object callbackArg;
	/**
	 * The 5000 ms "P" job armed by startLogon.
	 */
	private TimerJob timeoutTask;
	/**
	 * Cached logon result: null until delivered, and an empty array after a "P" timeout.
	 */
	private Object[] result;
	/**
	 * One monitor per sub-channel, guarding that channel's pendingData and waiting entries.
	 */
	private final Object[] locks;
	/**
	 * Per sub-channel tail of the chain of FragmentReader transfers queued by onPacket; null when
	 * none is in flight.
	 */
	private FragmentReader[] pendingData;
	/**
	 * True while onData is blocked on the channel lock until pendingData clears.
	 */
	private boolean[] waiting;
	/**
	 * Repeating "X" job that shows the timeout dialog; armed on connect when flag 2 is set.
	 */
	private TimerJob timer;
	private TraversableNode dialog;
	/**
	 * Read from HOBXPERTTIMEOUT, default 10 seconds; a value of 0 or less disables the timer.
	 */
	private final int timeoutSeconds;
	private NativeNotif nativeNotif;

	private DeviceRedirector(ConnectionParams ini, BaseSession base) {
		// The 128-element arrays match the seven-bit sub-channel number taken from each leading
		// byte.
		super("HOB1", 0x48000000, CODE_TABLE);
		settings = ini;
		context = base;

		printerPaths = new Hashtable();
		driveMappings = new Hashtable();
		devices = new Vector();
		deviceIds = new HandlePool(128);
		handleTable = new HandlePool(55, false);
		queuedStartups = new Vector();
		Object[] objs = new Object[128];
		for(int i = 0; i < objs.length; i++)
			objs[i] = new Object();
		locks = objs;
		pendingData = new FragmentReader[128];
		waiting = new boolean[128];
		timeoutSeconds = ini.getInt("HOBXPERTTIMEOUT", 10);
	}

	public final void event_initialized() {
		// When the native helper is null, findEntry and savePrinterSettings fall back to the
		// registry.
		nativeNotif = NativeNotif.create(settings, 0);

		// Flag 8 must already be set here for the registration to happen; event_terminated removes
		// the listener under the same test.
		if((flags & 8) != 0)
			settings.getServiceHost().addEventListener(this);
	}

	public final void event_connected(String s) {
		// Fresh counters drop any partly reassembled message from a previous connection.
		pendingCounts = new int[128];
		enabledMask = 0;
		ready = false;
		loginSent = false;
		// Clears the cached logon result and answers any pending logon callback with null.
		deliverResult(null);

		handshakeDone = false;
		// Arms the repeating "X" job, e.g. a timeout of 10 gives 10000 ms; handleReadBuffer
		// cancels it, so it fires only if no handshake arrives in time.
		if((flags & 2) != 0 && timeoutSeconds > 0) {
			synchronized(this) {
				timer = TimerThread.getInstance().schedule(
					timeoutSeconds * 1000, -1, this, "X");
			}
		}
	}

	public final void event_disconnected() {
		HandlePool pool = deviceIds;
		ChannelBase.flushPending(pool);
		// Permanent stop: cancels the timer without rearming it and closes any open dialog.
		stopTimers(true);
		deliverResult(null);

		if(listener != null)
			listener.refresh();
	}

	public final void event_terminated() {
		if((flags & 8) != 0)
			settings.getServiceHost().removeEventListener(this);
		if(nativeNotif != null) {
			nativeNotif.release();
			nativeNotif = null;
		}
	}

	final void addFlags(int n) {
		flags |= n;
	}

	/**
	 * With permanent false, a pending timer is replaced by a fresh one, restarting the full
	 * countdown; with no pending timer nothing is rearmed. Any open dialog is closed through
	 * setState(0) in both cases.
	 */
	private synchronized void stopTimers(boolean permanent) {
		TimerJob timer = this.timer;
		if(timer != null) {
			this.timer = null;
			TimerThread.getInstance().cancel(timer);
			if(!permanent)
				this.timer = TimerThread.getInstance().schedule(
					timeoutSeconds * 1000, -1, this, "X");
		}
		WindowNode dialog = this.dialog;
		if(dialog != null) {
			this.dialog = null;
			dialog.setState(0);
		}
	}

	/**
	 * Only the first fragment of a message keeps its leading byte; later ones have it stripped. A
	 * negative leading byte (high bit set) means more follows, so the total passed on is
	 * Integer.MAX_VALUE until the last piece. Example: 0x83 with 100 bytes on idle channel 3 keeps
	 * all 100 and counts 100. A following 0x03 with 50 bytes drops one byte, bringing the count to
	 * 149; it is done, so the total is 149 and the count resets to 0.
	 */
	public final int data_received(
		byte[] buf, int offset, int length, int reserved, int opts) {
		int code = buf[offset];
		int channel = code & 0x7f;
		boolean start, complete = (start = pendingCounts[channel] == 0);
		if(!complete) {
			offset++;
			length--;
		}
		pendingCounts[channel] += length;

		boolean done = code >= 0;
		length = sendChannelData(channel, buf, offset, length,
			done? pendingCounts[channel]: Integer.MAX_VALUE,
			start, done, (opts & 0xff0000) != 0);
		if(done)
			pendingCounts[channel] = 0;
		return length;
	}

	/**
	 * Only sub-channel 0, the handshake, is handled; any other code is read and discarded. Always
	 * returns 0.
	 */
	protected final int processData(PipeBuffer buffer, boolean reQueue) {
		ReadBuffer data = new ReadBuffer(buffer);
		int code = data.readByte() & 0x7f;
		switch(code) {
		case 0:
			handleReadBuffer(data);
		}
		data.close();
		return 0;
	}

	/**
	 * Parses a varint body length and then an optional tag 0 carrying a little-endian server
	 * version. An optional tag 1 follows, whose byte sets prepareDialog to 1 when zero and to 0
	 * otherwise; -1 means tag 1 was absent.
	 */
	final void handleReadBuffer(ReadBuffer data) {

		handshakeDone = true;
		// The handshake cancels the "X" timeout for good and closes its dialog.
		stopTimers(true);

		ParamTable ini = settings;
		int length = data.readVarint();
		int startPos = data.position();
		int endPos = startPos + length;
		int value = data.readUnsignedByte();
		int prepareDialog = -1;
		if(value == 0)
			serverVersion = data.readIntLE();

		if(data.position() < endPos) {
			value = data.readUnsignedByte();
			if(value == 1)
				prepareDialog = data.readByte() == 0? 1: 0;
		}

		// Without tag 1 the session config may be sent again on the next request.
		if(prepareDialog < 0)
			loginSent = false;

		// The body starts at 39, leaving the headroom onData needs before a payload: byte 12, a
		// zero byte, int 1, then six option bytes.
		byte[] send = new byte[13 + 39];
		send[39] = 12;
		send[40] = 0;
		ProtoBuffer.writeIntLE(send, 41, 1);
		int itemFlags = flags;
		// When prepareDialog is 1 only some options are reported. For example, flags 0x0B with
		// version 0x1001 leave 2, so only send[46] gets 0x80; from 0x1002 on, bits 1 and 2 both
		// survive.
		if(prepareDialog > 0) {
			if(serverVersion >= 0x1002)
				itemFlags &= 3;
			else
				itemFlags &= 2;
		}
		// one byte per enabled option, 0x80 when set
		send[45] = (byte)((itemFlags & 1) != 0? 0x80 : 0);
		send[46] = (byte)((itemFlags & 2) != 0? 0x80 : 0);
		send[47] = (byte)((itemFlags & 4) != 0? 0x80 : 0);
		send[48] = 0;
		send[49] = (byte)((itemFlags & 8) != 0? 0x80 : 0);
		send[50] = (byte)((itemFlags & 0x10) != 0? 0x80 : 0);
		send[51] = (byte)((itemFlags & 0x20) != 0? 0x80 : 0);

		onData(0, send, 39, send.length - 39, false);

		// In seamless single-server mode the config is forced out first, and a missing APPNAME
		// returns here, skipping the listener and printer steps below.
		if(ini.equalsValue("STARTUPMODE", "seamless")) {
			String program = ini.get("_applicationname");
			if(ini.isSetToYes("TWSINGLESERVER")) {
				loginSent = false;
				sendServerConfig(true);

				if(!ini.hasText("APPNAME"))
					return;
				// With APPNAME set, the program falls back to PUBAPPNAME, and if neither is set
				// the error is fatal.
				if(program == null) {
					if((program = ini.get("PUBAPPNAME")) == null)
						throw new Error("True windows single server, no start application");
				}
			}

			// Programs and parameters are comma lists paired by position; e.g. "a,b" with "x"
			// starts a with x and b with no parameter. A failed start is printed and the remaining
			// ones still run.
			if(prepareDialog != 1) {
				startRequests = completedStarts = 0;
				String params = ini.get("_applicationparam");
				if(program != null) {
					String[] programs = StringUtil.split(program, ',');
					String[] args = null;
					if(params != null) {
						args = StringUtil.split(params, ',');
					}
					try {
						for(int i = 0, n = programs.length; i < n; i++) {
							String param = program = programs[i];
							if(args != null && i < args.length)
								param = args[i];
							else
								param = null;
							try {
								sendStartCommand(program, param);
							}
							catch(IOException e) {
								e.printStackTrace();
							}
						}
						// Setting ready under the queue lock makes later startProgram calls send
						// directly; requests queued before that are then sent in order and the
						// queue emptied.
						synchronized(queuedStartups) {
							ready = true;
						}

						int size = queuedStartups.size();
						for(int i = 0; i < size; i++) {
							String[] entry = (String[])queuedStartups.elementAt(i);
							sendStartCommand(entry[0], entry[1]);
						}
						queuedStartups.removeAllElements();
					}
					catch(IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// sendInitialState runs unless prepareDialog is 1; onHide runs only when tag 1 carried a
		// non-zero byte.
		if(listener != null) {
			if(prepareDialog != 1)
				listener.sendInitialState();
			if(prepareDialog == 0)
				listener.onHide();
		}

		// With flag 8, printers (type bit 4) are enabled and announced once the handshake is done.
		if(prepareDialog != 1 && (flags & 8) != 0)
			enableDevices(4);
	}

	/**
	 * Sends the two bytes 1 and -1 on sub-channel 0, only after a handshake was received.
	 */
	protected final void event_disconnecting() {
		if(handshakeDone) {
			byte[] buffer = new byte[41];
			buffer[39] = 1;
			buffer[40] = -1;
			onData(0, buffer, 39, buffer.length - 39, false);
		}
	}

	/**
	 * Types 0, 2, 3 and 4 build a printer and 5 a drive; other types return null, and so does a
	 * name that cannot be made unique. The device is appended to the list, and if its type bit is
	 * already enabled it is given an id and announced on its own at once.
	 */
	public final ChannelBase findEntry(int type, ParamTable params) {
		ChannelBase device;
		int index;
		switch(type) {
		case 0:
		case 2:
		case 3:
		case 4: {
			String driver = params.get("DRIVER");
			if(driver == null)
				throw new IllegalArgumentException("missing DRIVER field for configured printer");
			// The name defaults to the driver; backslashes become slashes, which the registry path
			// below turns into '!'.
			String name = params.getNonEmpty("NAME", driver).replace('\\', '/');
			String uniqueName = VirtualChannelWriter.uniqueName(name, printerPaths, name);
			if(uniqueName == null)
				return null;
			// Option 512 hides the session id; option 1 (compression) is on unless explicitly set
			// to no.
			int itemFlags = 0;
			ConnectionParams ini = settings;
			if(ini.isSetToYes("HOBPPMHIDESESSIONID"))
				itemFlags |= 512;
			if(!ini.isSetToNo("HOBPPMCOMPRESSION"))
				itemFlags |= 1;
			byte[] properties = null;
			// Only type 0 printers read settings natively; otherwise, or when that yields nothing,
			// the cached bytes come from AutoPrinterCacheData in the registry. A
			// RegistryAccessException leaves them null, other errors are reported, and the
			// registry is closed either way.
			if(nativeNotif != null && type == 0)
				properties = NativeNotif.getPrinterSettings(name);
			if(properties == null) {
				RegistryBase registry = null;
				try {
					registry = ConnectionParams.getDefaultInstance(true);
					String id = ini.getConfigName();
					String path = "Software/HOBSoftware/Terminal Server Client/"+
						id.replace('/', '!') + "/AddIns/HOB1/" +
						name.replace('/', '!');
					properties = registry.readValue(registry.getRootKey(2), path, "AutoPrinterCacheData");
				}
				catch(RegistryAccessException ignored) {
				}
				catch(Exception e) {
					ini.reportError("failed to read printer settings", e);
				}
				finally {
					if(registry != null)
						try { registry.close(); } catch(IOException ignored) { }
				}
			}
			PpmPrinter printer = new PpmPrinter(type, name, driver, uniqueName,
				itemFlags, properties, ini, context, params);
			printer.name = uniqueName;
			// Index 4 is the printer type bit tested against enabledMask.
			printer.index = 4;
			device = printer;
			break;
		}
		case 5: {
			// A missing, empty or literal "null" share name falls back to the local path.
			String name = params.get("LOCALPATH");
			String displayName = params.get("SHARENAME");
			if(displayName == null || displayName.length() == 0 || displayName.equalsIgnoreCase("null"))
				displayName = name;
			String drivePath = DriveRedirector.allocateSingleCharName(displayName, driveMappings);
			if(drivePath == null)
				return null;

			// The drive letter is the first character of DRIVELETTER, or 0 when it is unset.
			char driveLetter = 0;
			String value;
			if((value = params.getOrDefault("DRIVELETTER", "")).length() > 0)
				driveLetter = value.charAt(0);

			// Option bits: 1 read, 2 write, 4 case sensitive, 8 strict case, 0x10 16 bit, 0x20
			// temporary. CASESENSITIVE=SYSTEM means case sensitive except on Windows.
			int itemFlags = 0;
			if(params.isSetToYes("READACCESS"))
				itemFlags = 1;
			if(params.isSetToYes("WRITEACCESS"))
				itemFlags |= 2;
			boolean caseSensitive;
			if(params.equalsValue("CASESENSITIVE", "SYSTEM"))
				caseSensitive = !SystemInfo.isWindows();
			else
				caseSensitive = params.isSetToYes("CASESENSITIVE");
			if(caseSensitive)
				itemFlags |= 4;
			if(params.isSetToYes("STRICTCASESENSITIVITY"))
				itemFlags |= 8;

			if(params.isSetToYes("_16BIT"))
				itemFlags |= 0x10;
			if(params.isSetToYes("TEMPORARY"))
				itemFlags |= 0x20;
			DriveRedirector drive = new DriveRedirector(
				4096, 0, name, drivePath, driveLetter,
				itemFlags, params.getInt("CASETYPE", 0), settings);
			// Index 8 is the drive type bit.
			drive.index = 8;
			drive.name = drivePath;
			device = drive;
			break;
		}
		default:
			return null;
		}

		synchronized(deviceIds) {
			devices.addElement(device);
			if((enabledMask & (index = device.index)) != 0) {
				int deviceIndex = devices.size() - 1;
				assignHandles(devices, deviceIndex, deviceIndex, index);
				sendDeviceInfo(devices, deviceIndex, deviceIndex, index);
			}
		}
		return device;
	}

	/**
	 * Returns the first drive in list order whose root contains the path, or null.
	 */
	public final DriveRedirector lookup(String path, boolean temporaries) {
		synchronized(deviceIds) {
			int size = devices.size();
			for(int i = 0; i < size; i++) {
				ChannelBase device = (ChannelBase)devices.elementAt(i);
				if(device.index == 8) {
					DriveRedirector drive = (DriveRedirector)device;
					if(drive.isUnderRoot(path, temporaries))
						return drive;
				}
			}
			return null;
		}
	}

	/**
	 * Gives each device in start..end whose type matches the mask a slot and an id. A printer gets
	 * the slot in both halves, so slot 3 gives 0x00030003. A drive gets the slot high and the pool
	 * index plus 2 low, so slot 5 with index 0 gives 0x00050002 and tag 2. When no drive handle is
	 * free, the device is bound with id -1 and its slot is released.
	 */
	private void assignHandles(Vector set, int start, int end, int type) {
		for(; start <= end; start++) {
			ChannelBase entry = (ChannelBase)set.elementAt(start);
			if((entry.index & type) == 0)
				continue;
			int slot = deviceIds.add(entry);
			int id;
			switch(entry.index) {
			case 4:
				id = slot | slot << 16;
				break;
			case 8: {
				int handle = handleTable.add(entry);
				if(handle != -1) {
					handle += 2;
					id = slot << 16 | handle;
					((DriveRedirector)entry).setHandleTag((byte)handle);
				}
				else
					id = -1;
				break;
			}
			default:
				id = -1;
			}

			entry.bind(id, this);
			if(id == -1)
				deviceIds.release(slot);
		}
	}

	/**
	 * The first pass sizes each bound device of the requested types by calling receive with a null
	 * buffer; a negative size skips it. A drive message holds a 4-byte count, then per drive its
	 * type (4), the low 16 id bits (4) and its body. A printer message holds int 1 and a count
	 * byte, then per printer the low 16 id bits (2) and its body. Drives go on sub-channel 1,
	 * printers on 96.
	 */
	private void sendDeviceInfo(Vector set, int start, int end, int type) {
		int driveMsgSize = 4;
		int totalDrives = 0;
		int printerMsgSize = 8;
		int totalPrinters = 0;

		for(int i = start; i <= end; i++) {
			ChannelBase device = (ChannelBase)set.elementAt(i);
			if(device.getChannelId() == -1
				|| (type & device.index) == 0)
				continue;

			int size = device.receive(null, 0, serverVersion, true);
			if(size >= 0) {
				switch(device.index) {
				case 4:
					printerMsgSize += 2 + size;
					totalPrinters++;
					break;
				case 8:
					driveMsgSize += 4 + 4 + size;
					totalDrives++;
					break;
				}
			}
		}

		if(totalDrives != 0) {
			byte[] data = new byte[39 + driveMsgSize];
			int pos = 39;
			ProtoBuffer.writeIntLE(data, pos, totalDrives);
			pos += 4;
			for(int i = start; i <= end; i++) {
				ChannelBase device = (ChannelBase)set.elementAt(i);
				int deviceId = device.getChannelId();
				if(deviceId == -1 || device.index != 8)
					continue;
				int size = device.receive(data, pos + 8, serverVersion, true);
				if(size >= 0) {
					ProtoBuffer.writeIntLE(data, pos, device.index);
					ProtoBuffer.writeIntLE(data, pos + 4, deviceId & 0xffff);
					pos += 8 + size;
					// Each announced device passes through state 1 to 2, then onReset.
					device.state = 1;
					device.state = 2;
					device.onReset();
				}
			}

			onData(1, data, 39, pos - 39, false);
		}

		if(totalPrinters != 0) {
			byte[] data = new byte[39 + printerMsgSize];
			int pos = 39;
			ProtoBuffer.writeIntLE(data, pos, 1);
			pos += 4;
			data[pos++] = (byte)totalPrinters;
			for(int i = start; i <= end; i++) {
				ChannelBase device = (ChannelBase)set.elementAt(i);
				int deviceId = device.getChannelId();
				if(deviceId == -1 || device.index != 4)
					continue;
				int size = device.receive(data, pos + 2, serverVersion, true);
				if(size >= 0) {
					ProtoBuffer.writeShortLE(data, pos, deviceId & 0xffff);
					pos += 2 + size;
					device.state = 1;
					device.state = 2;
					device.onReset();
				}
			}

			onData(96, data, 39, pos - 39, false);
		}
	}

	/**
	 * Handles a device whose state changed. State 0 means it was never announced, so it is just
	 * dropped from the list. A printer is withdrawn with int 2, count 1 and its slot (the high 16
	 * id bits) on sub-channel 96, then its name and slot are freed. Drives are left untouched, and
	 * other types throw.
	 */
	public final void addEntry(ChannelBase item) {
		synchronized(deviceIds) {
			int index = devices.indexOf(item);
			int type = item.state;
			int handle = item.getChannelId() >>> 16;
			if(index < 0)
				throw new IllegalArgumentException("Unknown device");
			if(type == 0) {
				devices.removeElementAt(index);
				return;
			}

			switch(item.index) {
			case 4: {
				byte[] data = new byte[46];
				ProtoBuffer.writeIntLE(data, 39, 2);
				data[43] = 1;
				ProtoBuffer.writeShortLE(data, 44, handle);
				onData(96, data, 39, 7, false);
				printerPaths.remove(item.name);
				deviceIds.release(handle);
				devices.removeElementAt(index);
				break;
			}
			case 8:
				return;
			default:
				throw new Error("unsupported type: "+item.index);
			}
		}
	}

	/**
	 * Called as a transfer finishes. If it is not the channel's tail, its successor is returned to
	 * run next, and a missing successor is an error. If it is the tail, the chain is cleared and
	 * any onData blocked on the channel is woken.
	 */
	final FragmentReader swapPendingData(int num, FragmentReader next) {
		Object lock = locks[num];
		synchronized(lock) {
			if(next != pendingData[num]) {
				if(next.next == null)
					throw new IllegalStateException(
						"invalid data input in channel " + num);
				return next.next;
			}

			pendingData[num] = null;
			if(waiting[num])
				lock.notifyAll();
			return null;
		}
	}

	/**
	 * Queues a transfer of length bytes for the sub-channel. On an idle channel it starts at once
	 * with a first write of at most 0x0620 bytes plus the channel byte; otherwise it is linked
	 * after the current tail and becomes the new tail, to be started through swapPendingData. Zero
	 * or negative lengths are ignored.
	 */
	public final void onPacket(
		int opcode, ProtoBuffer pdu,
		ca_mcschannel$i_data_input input, int length) {
		int channel = opcode & 0x7f;
		Object lock = locks[channel];
		synchronized(lock) {
			if(length <= 0)
				return;
			int size = length;
			if(length > 0x0620)
				size = 0x0620;
			FragmentReader readBuffer = pendingData[channel];
			FragmentReader reader = new FragmentReader(input, channel, this, length);

			if(readBuffer == null) {
				pendingData[channel] = reader;
				writeAsync(reader, size + 1);
			}
			else {
				// insert as next read task
				readBuffer.next = reader;
				pendingData[channel] = reader;
			}
		}
	}

	public final void write_cancelled(byte[] buffer, Object arg) {
	}

	public final void write_complete(byte[] buffer, Object arg) {
	}

	/**
	 * Sends size bytes from offset in chunks of at most 0x0620; e.g. 3000 bytes go as 1568 bytes
	 * with code 0x80|channel, then 1432 with the plain code. It first waits, ignoring interrupts,
	 * until no transfer is in flight on the channel. It holds the channel lock throughout, so
	 * chunks of different messages on one channel do not interleave.
	 */
	public final void onData(
		int channels, byte[] data,
		int offset, int size, boolean immediate) {
		int writeOptions = 0;
		// immediate sets option bits 1 and 2, which forces every chunk to be copied into a
		// separate buffer instead of being written in place.
		if(immediate)
			writeOptions |= 3;

		int length = size;
		int start = offset;
		int end = start + length;
		byte[] lastBuffer = null;
		int channelId = channels & 0x7f;
		int pos = 0;
		// the high bit of the channel byte marks a fragment that is followed by more
		int code = channelId | 0x80;

		Object lock = locks[channelId];
		synchronized(lock) {
			while(pendingData[channelId] != null) {
				try {
					waiting[channelId] = true;
					lock.wait();
				} catch(InterruptedException ie) {
				}
				waiting[channelId] = false;
			}

			for(pos = start; pos < end; pos += length) {
				length = end - pos;
				if(length > 0x0620)
					length = 0x0620;
				else
					code &= ~0x80;
				int method = writeOptions & ~1;
				int position;
				// Without immediate, each chunk is written in place, with its channel byte stored
				// in the byte just before it; that is why callers leave headroom before offset,
				// and pos must be above 0.
				if(((pos == start)? (writeOptions & 1) == 0: (writeOptions & 3) == 0) && pos > 0) {
					position = pos - 1;
					lastBuffer = data;
				}
				else {
					// Copy path: the chunk goes to offset 39 of a buffer sized for the first chunk
					// and reused for later ones, with the channel byte at 38.
					position = 38;
					method &= ~3;
					if(lastBuffer == null)
						lastBuffer = new byte[length + 39];
					System.arraycopy(data, pos, lastBuffer, 39, length);
				}

				lastBuffer[position] = (byte)code;
				writeBlockingFlags(lastBuffer, position, length + 1, method);
			}
		}
	}

	final PpmPrinter getPrinter(int id) {
		return (PpmPrinter)deviceIds.get(id);
	}

	/**
	 * Enables the type bits not yet enabled and assigns ids for them across the whole list. It
	 * then announces every bound device of the requested types, including ones announced earlier.
	 */
	final void enableDevices(int type) {
		synchronized(deviceIds) {
			int bits;
			if((bits = ~enabledMask & type) != 0) {
				enabledMask |= bits;
				assignHandles(devices, 0, devices.size() - 1, bits);
			}
			sendDeviceInfo(devices, 0, devices.size() - 1, type);
		}
	}

	/**
	 * Settings are stored natively when the helper exists and the printer backend is a
	 * FilePrinter, and a 0 return counts as saved. Otherwise they are written to the same registry
	 * value findEntry reads, flushed before close.
	 */
	final void savePrinterSettings(int channelId, byte[] trailer) {
		PpmPrinter printer = getPrinter(channelId);
		if(printer == null)
			return;

		String name = printer.name2;
		boolean saved = false;
		if(nativeNotif != null && printer.printer instanceof FilePrinter)
			saved = NativeNotif.setPrinterSettings(name, trailer) == 0;
		if(!saved) {
			ConnectionParams ini = settings;
			RegistryBase registry = null;
			try {
				ini = settings;
				registry = ConnectionParams.getDefaultInstance(false);
				String id = settings.getConfigName();
				String path = "Software/HOBSoftware/Terminal Server Client/" +
					id.replace('/', '!') + "/AddIns/HOB1/" +
					name.replace('/', '!');
				registry.writeValue(registry.getRootKey(2), path, "AutoPrinterCacheData",
					trailer, trailer.length);
				registry.flush();
			}
			catch(RegistryAccessException ignored) {
			}
			catch(Exception e) {
				ini.reportError("failed to write printer settings", e);
			}
			finally {
				if(registry != null)
					try { registry.close(); } catch(IOException ignored) { }
			}
		}
	}

	/**
	 * Code 4 carries a printer name. The first printer matching it case-insensitively has its
	 * native settings reread, and an update is sent on sub-channel 96 only when they differ from
	 * the cached trailer. The update holds int 3, count 1, the channel id, options with bit 2
	 * marking a non-empty trailer, four zero bytes when bit 0x8000 is set, then the trailer. The
	 * result argument is returned unchanged.
	 */
	public final int handleEvent(int code, Object param, int result) {
		switch(code) {
		case 4:
			String id = (String)param;
			synchronized(deviceIds) {
				for(int i = 0, count = devices.size(); i < count; i++) {
					ChannelBase channel = (ChannelBase)devices.elementAt(i);
					if(channel.index != 4)
						continue;
					PpmPrinter printer = (PpmPrinter)channel;
					if(!id.equalsIgnoreCase(printer.name2))
						continue;
					byte[] trailer = null;
					if(nativeNotif != null
						&& (trailer = NativeNotif.getPrinterSettings(printer.name2)) != null) {
						byte[] prev;
						int size;
						if((prev = printer.trailer) == null || prev.length != trailer.length
							|| StringUtil.mismatch(prev, 0, prev.length, trailer, 0, trailer.length) != -1) {
							// The fixed fields take at most 13 bytes (4+1+2+2+4), so 14 plus the
							// trailer length is enough.
							size = 14 + trailer.length;
							printer.trailer = trailer;
						}
						else
							size = 0;

						if(size != 0) {
							byte[] data = new byte[size + 39];
							int pos = 39;
							ProtoBuffer.writeIntLE(data, pos, 3);
							pos += 4;
							data[pos++] = 1;
							ProtoBuffer.writeShortLE(data, pos, printer.getChannelId());
							pos += 2;
							int options = printer.flags;
							byte[] value = printer.trailer;
							if(value != null && value.length == 0)
								value = null;
							if(value != null)
								options |= 2;
							else
								options &= ~2;
							ProtoBuffer.writeShortLE(data, pos, options);
							pos += 2;
							if((options & 0x8000) != 0) {
								ProtoBuffer.writeIntLE(data, pos, 0);
								pos += 4;
							}
							if(value != null) {
								System.arraycopy(value, 0, data, pos, value.length);
								pos += value.length;
							}

							onData(96, data, 39, pos - 39, false);
						}
					}
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Reverses the +2 offset applied in assignHandles.
	 */
	final ChannelBase getDeviceByHandle(int handle) {
		return (ChannelBase)handleTable.get(handle - 2);
	}

	final IconHandler getListener() {
		return listener;
	}

	final void refresh() {
		IconHandler handler = listener;
		if(handler != null)
			handler.refresh();
	}

	/**
	 * Installing a listener sets flag 2, which arms the timeout timer on later connects; clearing
	 * the listener leaves the flag set.
	 */
	final void setListener(IconHandler handler) {
		listener = handler;
		if(handler != null)
			flags |= 2;
	}

	/**
	 * Until the handshake marks the session ready, the request is queued and handleReadBuffer
	 * sends it later.
	 */
	public final void startProgram(String command, String workingDir) throws IOException {
		synchronized(queuedStartups) {
			if(!ready) {
				queuedStartups.addElement(new String[] { command, workingDir });
				return;
			}
		}

		sendStartCommand(command, workingDir);
	}

	/**
	 * After the varint length come three little-endian 16-bit lengths (empty working path,
	 * command, command line) and then the three byte strings, sent on sub-channel 72. The 11
	 * counts 6 length bytes plus up to 5 varint bytes.
	 */
	public final void sendCommandLine(String command, String commandLine) throws IOException {
		byte[] commandBytes = StringUtil.toBytes(command);
		byte[] commandLineBytes = StringUtil.toBytes(commandLine);
		byte[] workingPathBytes = StringUtil.toBytes("");
		int size = 11 + workingPathBytes.length + commandBytes.length + commandLineBytes.length;
		ProtoBuffer data = new ProtoBuffer(size + 39);
		data.setStart(44);
		data.writeShortLEAt(workingPathBytes.length);
		data.writeShortLEAt(commandBytes.length);
		data.writeShortLEAt(commandLineBytes.length);
		data.writeBytes(workingPathBytes);
		data.writeBytes(commandBytes);
		data.writeBytes(commandLineBytes);
		data.markLimit();
		data.pos = data.start;
		data.prependVarint32(data.limit - data.start);
		data.markStart();
		onData(72, data.buf, data.start, data.length(), false);
	}

	/**
	 * Returns false when a request is already pending, and hands over a cached result at once.
	 * Otherwise it sends the config and a logon request (byte 1, varint 1) on sub-channel 75 and
	 * arms a 5000 ms "P" job, which deliverResult cancels.
	 */
	public synchronized final boolean startLogon(EventSink notify, Object notifyArg) {
		if(pendingCallback != null)
			return false;
		if(result != null) {
			notify.accept(result, notifyArg);
			return true;
		}

		pendingCallback = notify;
		callbackArg = notifyArg;

		sendServerConfig(false);

		ProtoBuffer buffer = new ProtoBuffer(50);
		buffer.setStart(44);
		buffer.writeByte((byte)1);
		buffer.appendVarint32(1);
		buffer.markLimit();
		buffer.pos = 44;
		buffer.prependVarint32(buffer.limit - buffer.start);
		buffer.markStart();
		onData(75, buffer.buf, buffer.start, buffer.length(), false);

		timeoutTask = TimerThread.getInstance().schedule(5000, 1, this, "P");
		return true;
	}

	/**
	 * "P" means no logon answer came in time: the callback gets the cached result, null when none
	 * arrived, and an empty array is cached so later startLogon calls return at once. "X" shows
	 * the timeout dialog, or brings it to the front if it is already shown.
	 */
	public final void runJob(TimerJob job) {
		Object name = job.payload;
		if(name == null)
			return;
		if(name.equals("P")) {
			synchronized(this) {
				deliverResult(result);
				result = new Object[0];
			}
		}
		else if(name.equals("X")) {
			synchronized(this) {
				WindowNode window = this.dialog;
				if(window == null) {
					boolean[] flags = new boolean[1];
					ContainerHandle parent = context.createContainer(flags);

					String content = StringUtil.format(HltcSettings.textFH,
						new String[] { HltcSettings.endButton, HltcSettings.textFf, Integer.toString(10) });
					TraversableNode dialog = parent.getFactory().createDialog(
						parent, 4, HltcSettings.licenseWarningTitle,
						content, new String[] { HltcSettings.endButton, HltcSettings.textFf }, 1);
					this.dialog = dialog;
					dialog.forEach(this, "X");
				}
				else
					window.toFront();
			}
		}
	}

	/**
	 * A choice of 0 stops the timer for good and closes the session; any other value closes the
	 * dialog and restarts the countdown.
	 */
	public final boolean accept(int flags, Object info) {
		if(info.equals("X")) {
			stopTimers(flags == 0);
			if(flags == 0) {
				try {
					context.closeSession(false);
				}
				catch(IOException ie) {
					settings.reportError("failed to disconnect session", ie);
				}
			}
		}
		return true;
	}

	/**
	 * Cancels the logon timeout, caches the values and calls the pending callback exactly once.
	 */
	final synchronized void deliverResult(Object[] values) {
		TimerJob timeoutTask = this.timeoutTask;
		if(timeoutTask != null) {
			TimerThread.getInstance().cancel(timeoutTask);
			this.timeoutTask = null;
		}
		result = values;
		EventSink notify = pendingCallback;
		if(notify != null) {
			notify.accept(values, callbackArg);
			pendingCallback = null;
			callbackArg = null;
		}
	}

	final boolean isPublishedAppMode() {
		return settings.equalsValue("STARTUPMODE", "pubapp");
	}

	final String getSingleServerConf() {
		return settings.getNonEmpty("TWSINGLESERVERCONF", "default");
	}

	/**
	 * Sends the config name once: type byte 0 for single server or versions below 0x1001,
	 * otherwise 5, then the counted UTF-8 name. The capacity allows 3 bytes per character.
	 */
	private void sendServerConfig(boolean twsingleserver) {
		if(loginSent)
			return;

		String configName = getSingleServerConf();
		ProtoBuffer buffer = new ProtoBuffer(
			3 + 42 + configName.length()*3);

		buffer.setStart(44);
		buffer.writeByte(twsingleserver || serverVersion < 0x1001?
			(byte)0: (byte)5);
		buffer.writeUtf8Counted(configName);

		buffer.markLimit();
		buffer.pos = 44;
		buffer.prependVarint32(buffer.limit - buffer.start);
		buffer.markStart();
		onData(75, buffer.buf, buffer.start, buffer.length(), false);
		loginSent = true;
	}

	/**
	 * Built from the end backwards. With parameters it is type 3 followed by the varint-prefixed
	 * program and parameters; without, it is type 2 and the bare program. Parameters are first
	 * mapped to a server path, and failure throws IOException before anything is sent. An empty
	 * parameter string counts as none.
	 */
	private void sendStartCommand(String program, String params) throws IOException {
		sendServerConfig(false);

		if(params != null) {
			String adjustedParams = settings.resolveSharePath(params, null, null, false);
			if(adjustedParams == null)
				throw new IOException("Could not transform local filename "+params);
			params = adjustedParams;
		}

		int params1Size = params != null? params.length(): 0;
		ProtoBuffer data = new ProtoBuffer(37 + 13 + program.length()*3 + 5 + params1Size*3);
		data.setLimit(data.capacity());

		if(params1Size > 0) {
			data.prependVarint32(data.writeUtf8Backward(params));
			data.prependVarint32(data.writeUtf8Backward(program));
			data.prependByte((byte)3);
		}
		else {
			data.writeUtf8Backward(program);
			data.prependByte((byte)2);
		}
		data.prependVarint32(data.limit - data.pos);
		data.markStart();

		// Counted before sending so isStartComplete can match completions against it.
		incrementStartRequests();
		onData(75, data.buf, data.start, data.length(), false);
	}

	private synchronized void incrementStartRequests() {
		startRequests++;
	}

	/**
	 * Each call records one completion and returns true only on the call that makes the counts
	 * equal, e.g. the second call after 2 requests.
	 */
	final synchronized boolean isStartComplete() {
		if(startRequests == ++completedStarts)
			return true;
		return false;
	}

	/**
	 * Sub-channel 74 message: length byte 12, then three little-endian ints.
	 */
	public final void sendIntTriple(int first, int second, int third) {
		byte[] data = new byte[13 + 39];
		data[39] = 12;
		ProtoBuffer.writeIntLE(data, 39 + 1, first);
		ProtoBuffer.writeIntLE(data, 39 + 5, second);
		ProtoBuffer.writeIntLE(data, 39 + 9, third);
		onData(74, data, 39, data.length - 39, false);
	}

	/**
	 * Sub-channel 74 message: length byte 20, then five little-endian ints.
	 */
	public final void sendIntQuint(int first, int second, int third, int fourth, int fifth) {
		byte[] data = new byte[21 + 39];
		data[39] = 20;
		ProtoBuffer.writeIntLE(data, 39 + 1, first);
		ProtoBuffer.writeIntLE(data, 39 + 5, second);
		ProtoBuffer.writeIntLE(data, 39 + 9, third);
		ProtoBuffer.writeIntLE(data, 39 + 13, fourth);
		ProtoBuffer.writeIntLE(data, 39 + 17, fifth);
		onData(74, data, 39, data.length - 39, false);
	}

	/**
	 * data[1] gives the byte length and data[2] onward the ints; e.g. a length of 8 writes data[2]
	 * and data[3] after a one-byte varint.
	 */
	public final void sendIntArray(int[] data) {
		int length = data[1];
		byte[] buffer = new byte[length + 44 + 3];
		int pos = 39;
		pos += ProtoBuffer.writeVarint32Forward(buffer, pos, length);
		int end = pos + length;
		for(int i = 2; pos < end; i++, pos += 4)
			ProtoBuffer.writeIntLE(buffer, pos, data[i]);
		onData(74, buffer, 39, end - 39, false);
	}

	/**
	 * All 128 entries are zero; the table is passed to the superclass constructor.
	 */
	private static final int[] CODE_TABLE = new int[128];
}
