/*
 * Runs the "HOB2" virtual channel, which carries up to 128 subchannels selected by the low 7 bits
 * of a message's first byte. data_received joins incoming fragments into messages using byteCounts
 * and sendChannelData. handleWriteResult then routes each message by subchannel to the dispatcher,
 * device handlers, TrueWindows and icon handling, audio, printer handlers or the TWAIN listener.
 * create reads the settings to build an optional audio channel and set dispatcher flags.
 * event_connected resets per-connection state and starts TWAIN and the keep-alive timer,
 * event_disconnected stops both, and runJob sends an empty message after enough idle time.
 */
package hob.rdpsound;

import app.audio.AudioManager;
import app.fileio.PipeBuffer;
import app.fileio.ReadBuffer;
import app.fileio.StringUtil;
import app.fileio.SystemInfo;

import hob.hltc.display.IconHandler;

import hob.concurrent.JobHandler;
import hob.concurrent.TimerJob;
import hob.concurrent.TimerThread;

import net.jaldetra.Rdpext1Connection;

import java.io.IOException;
import java.util.Vector;

final class SeamlessChannel extends VirtualChannelWriter
		implements JobHandler {
	/**
	 * Because the array is static, every instance hands the same 128-entry array to the
	 * superclass.
	 */
	private static final int[] pendingFlags = new int[128];
	private ConnectionParams settings;
	private DeviceRedirector dispatcher;
	private int[] byteCounts;
	private AudioChannel audio;
	private BaseSession session;
	private KeyEventListener twain;
	private Vector pendingMessages;
	/**
	 * The keep-alive period in milliseconds; 0 leaves the timer off.
	 */
	private int keepAliveMs;
	private TimerJob keepAliveTimer;
	private PpmPrinter[] subchannelHandlers;

	static SeamlessChannel create(ConnectionParams settings,
			DeviceRedirector dispatcher, BaseSession session) {
		// Base flag 1 becomes 9 when PRTREDIRECTOR is "hob", and bit 4 is added when an audio
		// channel is built.
		int flags = 1;
		if (settings.equalsValue("PRTREDIRECTOR", "hob")) {
			flags = 9;
		}
		// Lowercasing makes the "hobaudio" checks case-insensitive. Audio is built only when the
		// output or the input device is "hobaudio".
		String audioOut = settings.getOrDefault("AUDIODEVOUT", "rdpsound").toLowerCase();
		String audioIn = settings.getOrDefault("AUDIODEVIN", "no").toLowerCase();
		AudioChannel audio0;
		if (!audioOut.equals("hobaudio") && !audioIn.equals("hobaudio")) {
			audio0 = null;
		} else {
			int rateOut = settings.getInt("HOBAUDIORATEOUT", 0);
			int rateOutMin = settings.getInt("HOBAUDIORATEOUTMIN", -1);
			int rateOutMax = settings.getInt("HOBAUDIORATEOUTMAX", -1);
			int rateIn = settings.getInt("HOBAUDIORATEIN", 0);
			int rateInMin = settings.getInt("HOBAUDIORATEINMIN", -1);
			int rateInMax = settings.getInt("HOBAUDIORATEINMAX", -1);
			String qualityOut = settings.get("AUDIOQUALITYOUT");
			String qualityIn = settings.get("AUDIOQUALITYIN");
			int qualityOutMin = settings.getInt("AUDIOQUALITYOUTMIN", -1);
			int qualityOutMax = settings.getInt("AUDIOQUALITYOUTMAX", -1);
			int qualityInMin = settings.getInt("AUDIOQUALITYINMIN", -1);
			int qualityInMax = settings.getInt("AUDIOQUALITYINMAX", -1);
			boolean debug = settings.isSetToYes("DEBUGHOBAUDIO");
			settings.initAudioMms();
			// Player API index 0 or 1 sets feature 9 to 2, index 2 sets it to 3, and any other
			// index sets it to 1.
			switch (AudioManager.getInstance().getPlayerApiIndex()) {
				case 0:
				case 1:
					settings.setFeature(9, 2);
					break;
				case 2:
					settings.setFeature(9, 3);
					break;
				default:
					settings.setFeature(9, 1);
					break;
			}
			audio0 = new AudioChannel(dispatcher, audioOut, audioIn,
					rateOut, rateOutMin, rateOutMax, rateIn, rateInMin,
					rateInMax, qualityOut, qualityOutMin, qualityOutMax,
					qualityIn, qualityInMin, qualityInMax, debug);
		}
		if (audio0 != null) {
			flags |= 4;
		}
		dispatcher.addFlags(flags);
		return new SeamlessChannel(settings, dispatcher,
				audio0, session);
	}

	private SeamlessChannel(ConnectionParams settings,
			DeviceRedirector dispatcher, AudioChannel audio,
			BaseSession session) {
		super("HOB2", 1207959552, pendingFlags);
		this.settings = settings;
		this.dispatcher = dispatcher;
		this.audio = audio;
		this.session = session;
		this.pendingMessages = new Vector();
		this.subchannelHandlers = new PpmPrinter[15];
		// In this branch l is non-null, so feature 2 is always set to 3.
		if (settings.isSetToYes("TWAIN")) {
			KeyEventListener l = openTwain(settings);
			twain = l;
			if (l != null) {
				dispatcher.addFlags(32);
				settings.setFeature(2, l != null ? 3 : 1);
			}
		}
		// KEEPALIVEINTERVAL is given in seconds; 30 becomes 30000 ms.
		keepAliveMs =
				settings.getInt("KEEPALIVEINTERVAL", 0) * 1000;
	}

	protected final void event_connected(String caps) {
		super.event_connected(caps);
		// A fresh count array means every subchannel starts with a first fragment after
		// reconnecting.
		byteCounts = new int[128];
		pendingMessages.removeAllElements();
		KeyEventListener l;
		ConnectionParams s = settings;
		if (s.isSetToYes("TWAIN")) {
			l = twain;
			// twain is null after a disconnect, so it is reopened here.
			if (l == null) {
				l = openTwain(s);
				if (l != null) {
					dispatcher.addFlags(32);
				}
			}
			if (l != null) {
				l.start();
			}
			twain = l;
		}
		if (keepAliveMs > 0) {
			keepAliveTimer = TimerThread.getInstance().schedule(
					keepAliveMs, -1, this, null);
		}
	}

	protected final void event_disconnected() {
		super.event_disconnected();
		if (twain != null) {
			twain.stop();
			twain = null;
		}
		TimerJob keepAlive;
		if ((keepAlive = keepAliveTimer) != null) {
			TimerThread.getInstance().cancel(keepAlive);
			keepAliveTimer = null;
		}
	}

	private c_twain createTwain(ConnectionParams settings) {
		try {
			return c_twain.load(settings, dispatcher);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	private KeyEventListener openTwain(ConnectionParams settings) {
		// TWAIN is available only in beta-test mode on Windows. Any throwable while loading yields
		// null and leaves TWAIN off.
		if (!settings.isBetaTest()) {
			return null;
		}
		c_twain c;
		if (SystemInfo.isWindows()
				&& (c = createTwain(settings)) != null) {
			return c;
		}
		return null;
	}

	public final int data_received(byte[] data, int off, int len, int dummy, int flags) {
		int b;
		int subchannel_i;
		boolean firstFragment;
		// Bit 7 of the header byte means more fragments follow. Since b is a signed byte, b >= 0
		// marks the last fragment.
		b = data[off];
		subchannel_i = b & 0x7F;
		// A zero count means nothing is buffered for this subchannel. The fragment then starts a
		// message and keeps its header byte, which handleWriteResult reads as b0.
		firstFragment = byteCounts[subchannel_i] == 0;
		// Continuation fragments drop their repeated header byte, except on subchannels 0x40 to
		// 0x4D, which keep it in the data.
		if (!firstFragment) {
			if (subchannel_i >= 0x40
					&& subchannel_i <= 0x4D) {
				// these subchannels keep the header byte
			} else {
				off += 1;
				len -= 1;
			}
		}
		// Example: subchannel 5 sends 1600 bytes with header 0x85, then 200 bytes with header
		// 0x05. The count becomes 1600, then 1799 after stripping one byte. 1799 is passed as the
		// total, and the count returns to 0.
		byteCounts[subchannel_i] += len;
		boolean lastFragment = b >= 0;
		// Until the last fragment the total is unknown, so Integer.MAX_VALUE is passed.
		int r = sendChannelData(subchannel_i, data, off, len,
				lastFragment ?
				byteCounts[subchannel_i] : Integer.MAX_VALUE, firstFragment,
				lastFragment, (flags & 0xff0000) != 0);
		if (lastFragment) {
			byteCounts[subchannel_i] = 0;
		}
		return r;
	}

	protected final int handleWriteResult(PipeBuffer msg, boolean highPriority) {
		IconHandler iconHandler;
		ReadBuffer buffer;
		int limit;
		int seamCmd;
		int len;
		int subchannel_i;
		byte b0;
		buffer = new ReadBuffer(msg);
		b0 = buffer.readByte();
		subchannel_i = b0 & 0x7F;
		// Subchannel 0 goes to the dispatcher, 1 enables devices, 2 to 0x3F go to device handlers,
		// 0x40 to 0x4F to TrueWindows and icons, 0x50 to 0x56 to audio, 0x60 to 0x6F to printing
		// and 0x71 to TWAIN. Other subchannels are dropped.
		if (subchannel_i == 0) {
			// commands
			dispatcher.handleReadBuffer(buffer);
		} else if (subchannel_i == 0x01) {
			dispatcher.enableDevices(8);
		} else if (subchannel_i < 0x40) {
			// external device
			if (!dispatcher.getDeviceByHandle(
					subchannel_i).processData(buffer, highPriority)) {
				// error
				return 1;
			}
		} else {
			if (subchannel_i < 0x50) {
				// TrueWindows commands, possibly several in one message
				seamCmd = subchannel_i;
				iconHandler = dispatcher.getListener();
				// limit is the end of the whole message and tells the icon handler how many bytes
				// remain.
				limit = buffer.position() + buffer.remaining();
				while (true) {
					switch (seamCmd) {
						// 0x4E carries one TrueWindows command with a varint length. cmdEnd lets
						// the loop skip any bytes the command leaves unread.
						case 78:
						{
							len = buffer.readVarint();
							int cmdEnd = buffer.position() + len;
							int twCmd;
							switch (twCmd = buffer.readByte() & 0xff) {
								case 0:
								{
									ConnectionParams s = settings;
									// A payload beyond the command byte is used only when
									// TWSINGLESERVER is set; it holds an application name and a
									// working directory.
									if (len != 1 && s.isSetToYes("TWSINGLESERVER")) {
										int nameLen = buffer.readVarint();
										String applicationName = buffer.readUtf8(nameLen, false);
										String workingDir = buffer.readUtf8(buffer.readVarint(), false);
										// If APPNAME is already set the payload is ignored.
										// Otherwise the session restarts with the new values, and
										// an active connection also gets its display reset and its
										// state set to -1.
										if (!s.hasText("APPNAME")) {
											s.putString("APPNAME", applicationName);
											s.putString("WORKINGDIR", workingDir);
											session.settings.autoLogon = s.isSetToYes("AUTOLOGON");
											try {
												BaseSession f = session;
												boolean active = f.connection.isActive();
												f.connection.restart(!active, f.settings);
												if (active) {
													f.connection.getDisplay().reset();
													f.connection.setState(-1);
												}
											} catch (IOException e) {
												s.reportError("TrueWindows - failed to restart session", e);
												buffer.close();
												return 1;
											}
											// Returning here means later commands in the same
											// message are not processed.
											buffer.close();
											return 0;
										}
									}
									break;
								}
								case 1:
								{
									int appFlags = buffer.readVarint();
									int nameLen = buffer.readVarint();
									String displayName = buffer.readUtf8(nameLen, false);
									byte[] buf = null;
									// Flag bit 0 means a byte block with a varint length follows
									// the display name.
									if ((appFlags & 1) != 0) {
										int n = buffer.readVarint();
										buf = new byte[n];
										buffer.readFully(buf, 0, n);
									}
									// Entries collect until command 2 hands them to the dispatcher
									// as one array and clears the list.
									pendingMessages.addElement(new Object[]{displayName, buf});
									break;
								}
								case 2:
								{
									Object[] apps = StringUtil.toArray(pendingMessages);
									pendingMessages.removeAllElements();
									dispatcher.deliverResult(apps);
									break;
								}
								case 3:
									break;
								case 4:
								{
									String applicationName = "unknown";
									// The name is optional; a length of 1 covers only the command
									// byte.
									if (len > 1) {
										int nameLen = buffer.readVarint();
										applicationName = buffer.readUtf8(nameLen, false);
									}
									ConnectionParams s = settings;
									s.traceLine("TrueWindows - published application \""
											+ applicationName + "\" not found.");
									session.showDialog(HltcSettings.errorTitle,
											StringUtil.format(HltcSettings.textFF, applicationName),
											new String[]{HltcSettings.okButton});
									// The session is closed only in published-app mode; otherwise
									// only the dialog is shown.
									if (dispatcher.isPublishedAppMode()) {
										try {
											session.closeSession(false);
										} catch (IOException e) {
											s.reportError("TrueWindows - failed to disconnect session", e);
										}
									}
									break;
								}
								case 5:
									// A non-zero value means the configuration name was not found,
									// which shows a dialog and closes the session.
									if (buffer.readVarint() != 0) {
										String configName = dispatcher.getSingleServerConf();
										ConnectionParams s = settings;
										s.traceLine("TrueWindows - configuration name \""
												+ configName + "\" not found.");
										session.showDialog(HltcSettings.errorTitle,
												StringUtil.format(HltcSettings.textFG, configName),
												new String[]{HltcSettings.okButton});
										try {
											session.closeSession(false);
										} catch (IOException e) {
											s.reportError("TrueWindows - failed to disconnect session", e);
										}
									}
									break;
								default:
									throw new Error("unsupported TrueWindows command 0x"
											+ Integer.toHexString(twCmd));
							}
							buffer.setPosition(cmdEnd);
							break;
						}
						case 79:
						{
							len = buffer.readVarint();
							buffer.setPosition(buffer.position() + len);
							break;
						}
						default:
						{
							// Other commands go to the icon handler together with the number of
							// bytes left in the message.
							iconHandler.handleMessage(b0,
									limit - buffer.position(), buffer);
							break;
						}
					}
					if (!buffer.hasMore()) {
						buffer.close();
						return 0;
					}
					b0 = buffer.readByte();
					seamCmd = b0 & 0x7F;
				}
			}
			if (subchannel_i < 0x50 + 0x07) { // 0x50 - 0x56
				byte[] audioMsg;
				int n = buffer.remaining();
				// The subchannel byte has already been consumed, so it is put back in front and
				// the audio channel receives the whole message.
				audioMsg = new byte[n + 1];
				audioMsg[0] = (byte) subchannel_i;
				buffer.readFully(audioMsg, 1, n);
				audio.handleMessage(subchannel_i, audioMsg, n + 1);
			} else if (subchannel_i >= 0x60) {
				if (subchannel_i < 0x70) { // 0x60 - 0x6F
					if (subchannel_i == 0x60) {
						int command0;
						// Subchannel 0x60 accepts only command 3. It is a count byte, then for
						// each printer a 16-bit id and 16-bit flags, followed by 94 settings bytes
						// when flag bit 1 is set.
						switch (command0 = buffer.readIntLE()) {
							case 3:
							{
								int count;
								int prnChannelId;
								byte[] prnSettings;
								count = buffer.readUnsignedByte();
								for (int i = 0; i < count; ++i) {
									prnChannelId = buffer.readUShortLE();
									if ((buffer.readUShortLE() & 2) != 0) {
										prnSettings = new byte[94];
										buffer.readFully(prnSettings, 0, 94);
										dispatcher.savePrinterSettings(
												prnChannelId, prnSettings);
									}
								}
								break;
							}
							default:
							{
								throw new Error("unknown command " +
										command0 + " on subchannel 0x" +
										Integer.toHexString(subchannel_i));
							}
						}
					} else {
						int command1;
						int prnChannelId1;
						command1 = buffer.readIntLE();
						prnChannelId1 = buffer.readUShortLE();
						// Command 4 with bit 0x80 binds the printer for devId to this subchannel,
						// with devId in the upper 16 bits and the subchannel in the lower bits.
						if (command1 == 4 && (prnChannelId1 & 0x80) != 0) {
							int devId;
							devId = buffer.readUShortLE();
							PpmPrinter p0;
							p0 = dispatcher.getPrinter(devId);
							p0.bind((devId << 16) |
									subchannel_i, dispatcher);
							// Slots are indexed from 0x61, so subchannel 0x63 uses slot 2 and 0x6F
							// uses the last of the 15.
							subchannelHandlers[subchannel_i - 0x61] = p0;
						}
						PpmPrinter handler;
						handler = subchannelHandlers[subchannel_i - 0x61];
						if (handler == null) {
							throw new Error("PPM illegal state" +
									" - command=" + command1 + " subchannel=0x" +
									Integer.toHexString(subchannel_i));
						}
						handler.handleCommand(command1, prnChannelId1, buffer);
						// Bit 0x100 ends the binding after this command, so the next command on
						// the subchannel needs a new bind.
						if ((prnChannelId1 & 0x100) != 0) {
							subchannelHandlers[subchannel_i - 0x61] = null;
						}
					}
				} else {
					KeyEventListener l;
					// Only 113 (0x71) is handled in this range, and only while TWAIN is open.
					if (subchannel_i == 113 &&
							(l = twain) != null) {
						l.dispatch(buffer);
					}
				}
			}
		}
		buffer.close();
		return 0;
	}

	/**
	 * Sends an empty message when the connection has been idle for
	 * the keep-alive interval.
	 */
	public final void runJob(TimerJob job) {
		Rdpext1Connection client;
		long lastActivityTime_i;
		long idleTime;
		int dueTime;
		// Without a connection the last activity counts as 0, so the idle time is large and the
		// message is sent.
		if ((client = session.connection) != null) {
			lastActivityTime_i = client.getLastActivityTime();
		} else {
			lastActivityTime_i = 0L;
		}
		// A negative idle time means the clock reads earlier than the last activity; the job is
		// left unchanged.
		if ((idleTime = System.currentTimeMillis() -
				lastActivityTime_i) < 0L) {
			return;
		}
		// Example: with a 30000 ms keep-alive and 12000 ms idle, the job fires again 18000 ms
		// later. Within 100 ms of the deadline, the empty message is sent and the full interval is
		// restored.
		dueTime = keepAliveMs - (int) idleTime;
		if (dueTime > 100) {
			job.interval = dueTime;
			return;
		}
		writeBlocking(new byte[0], 0, 0);
		job.interval = keepAliveMs;
	}
}
