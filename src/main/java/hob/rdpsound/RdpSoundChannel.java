/*
 * Client side of a sound virtual channel: create decides from the connection parameters whether
 * the channel exists and whether UDP may be used, and event_connected builds the RdpSoundChannel2
 * stream that later audio goes through. data_received sorts incoming PDUs by their first byte,
 * reassembling fragmented ones in a growing buffer and passing chunk payloads to queueChunk, which
 * fills the stream's SoundBuffers. A server format list is handed to WorkDispatcher and parsed
 * later in process by testFormats, which picks formats by rate bounds or a quality setting and
 * sends the reply. The flags receiving, directMode and awaitingChunk persist across calls, and
 * stop drops the stream so later data is ignored.
 */
package hob.rdpsound;

import app.audio.AudioManager;
import app.audio.CodecChannel;
import app.audio.WaveFormat;
import hob.concurrent.WorkDispatcher;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;
import app.fileio.StringUtil;
import java.net.DatagramPacket;
import java.util.Date;
import java.util.LinkedList;
import java.util.Vector;

final class RdpSoundChannel extends VirtualChannelWriter {
	private int logLevel;
	private RdpSoundChannel2 stream;
	/**
	 * Formats chosen by testFormats, in reply order; formatAt indexes into it.
	 */
	private Vector formats;
	private boolean udpAllowed;
	private CodecChannel player;
	/**
	 * True while later fragments belong to a PDU already begun; with directMode they go straight
	 * to queueChunk, otherwise into buffer.
	 */
	private boolean receiving;
	private boolean directMode;
	/**
	 * Set by a chunk-info PDU (command 2) so the next PDU is handled as chunk data whatever its
	 * first byte.
	 */
	private boolean awaitingChunk;
	private byte[] buffer;
	private int bufferLength;
	private int expectedLength;
	private byte chunkType;
	private int packetIndex;
	private int bytesReceived;
	/**
	 * Four bytes from the chunk-info PDU that replace the first four bytes of the chunk's first
	 * packet.
	 */
	private byte[] header;
	private boolean started;
	private int minRate;
	private int maxRate;
	private String quality;
	/**
	 * Latest format list queued for process; compared by identity so only the newest list gets a
	 * reply.
	 */
	private byte[] testData;

	/**
	 * Returns null unless AUDIODEVOUT is rdpsound and the audio manager can play. Feature 9
	 * records 1 on failure or an unknown player API, 2 for APIs 0 and 1, and 3 for API 2.
	 */
	static RdpSoundChannel create(ConnectionParams connectionParams) {
		int traceLevel = connectionParams.getTraceLevel();
		if (!connectionParams.equalsValue("AUDIODEVOUT", "rdpsound")) return null;
		connectionParams.initAudioMms();
		boolean outputSupported = AudioManager.getInstance().canPlay();
		if (traceLevel > 1) System.out.println("RDPSound: output supported=" + outputSupported);
		boolean canPlay = outputSupported;
		int playerApi = AudioManager.getInstance().getPlayerApiIndex();
		if (!canPlay) {
			connectionParams.setFeature(9, 1);
			return null;
		} else {
			switch (playerApi) {
				case 0:
				case 1:
					connectionParams.setFeature(9, 2);
					break;
				case 2:
					connectionParams.setFeature(9, 3);
					break;
				default:
					connectionParams.setFeature(9, 1);
			}

			// UDP is allowed unless RDPSOUNDCHANNEL is vc or ConnectionRouter.isWspConnection is
			// true.
			boolean useUdp = connectionParams.equalsValue("RDPSOUNDCHANNEL", "vc");
			useUdp = !useUdp;
			if (ConnectionRouter.isWspConnection(connectionParams)) {
				useUdp = false;
			}

			int minRate = connectionParams.getInt("AUDIOQUALITYOUTMIN", -1);
			int maxRate = connectionParams.getInt("AUDIOQUALITYOUTMAX", -1);
			String propertyVal = connectionParams.get("AUDIOQUALITYOUT");
			return new RdpSoundChannel(traceLevel, useUdp, minRate, maxRate, propertyVal);
		}
	}

	/**
	 * Quality falls back to auto unless it matches one of the six known names, ignoring case.
	 */
	private RdpSoundChannel(int traceLevel, boolean udpAllowed, int minRate, int maxRate, String quality) {
		super("rdpsnd", 1207959552);
		this.header = new byte[4];
		this.logLevel = traceLevel;
		this.udpAllowed = udpAllowed;
		this.quality = "auto";
		if (quality != null) {
			quality = quality.toLowerCase();
			if (quality.equals("max") || quality.equals("high") || quality.equals("medium") || quality.equals("low") || quality.equals("min") || quality.equals("auto")) {
				this.quality = quality;
			}
		}

		this.minRate = minRate;
		this.maxRate = maxRate;
		// A minimum of 0 or more with no positive maximum means no upper bound, e.g. 8000 and -1
		// give a maximum of 2147483647. A maximum below the minimum is raised to it, e.g. 10000
		// and 5000 become 10000 and 10000. With both at -1 neither rule applies, and the quality
		// setting decides later.
		if (this.minRate >= 0 && this.maxRate <= 0) this.maxRate = 2147483647;
		if (this.maxRate < this.minRate) this.maxRate = this.minRate;
	}

	/**
	 * Clears the fragment state and makes a fresh stream for each connection; the rate bounds only
	 * affect logging here.
	 */
	protected final void event_connected(String connectionInfo) {
		this.started = true;
		this.receiving = false;
		this.directMode = false;
		this.awaitingChunk = false;
		this.stream = new RdpSoundChannel2(this, this.logLevel);
		if (this.logLevel > 1 && (this.minRate >= 0 || this.maxRate >= 0)) {
			if (this.minRate < 0) {
				System.out.println("RDPSound: Using minimum byr_data rate.");
			} else if (this.maxRate < 0) {
				System.out.println("RDPSound: Using maximum byr_data rate.");
			} else if (this.minRate == 0) {
				if (this.maxRate == 2147483647) {
					System.out.println("RDPSound: Using server suggested byr_data rate.");
				} else {
					System.out.println("RDPSound: Using byr_data rates up to " + this.maxRate + " bytes/s.");
				}
			} else if (this.maxRate == 2147483647) {
				System.out.println("RDPSound: Using byr_data rates over " + this.minRate + " bytes/s.");
			} else if (this.minRate != this.maxRate) {
				System.out.println("RDPSound: Using byr_data rates between " + this.minRate + " and " + this.maxRate + " bytes/s.");
			} else {
				System.out.println("RDPSound: Using byr_data rate of " + this.minRate + " bytes/s.");
			}
		}
	}

	/**
	 * Keeps the bytes already held while doubling, e.g. capacity 10 with 8 used and 7 incoming
	 * grows to 20. The buffer must be non-empty; the start-of-PDU branch ensures this by sizing it
	 * at twice a positive length.
	 */
	private void appendBuffer(byte[] data, int offset, int length) {
		// grow the reassembly buffer until the new fragment fits
		while (length > this.buffer.length - this.bufferLength) {
			byte[] oldBuffer = this.buffer;
			this.buffer = new byte[oldBuffer.length << 1];
			System.arraycopy(oldBuffer, 0, this.buffer, 0, this.bufferLength);
		}

		System.arraycopy(data, offset, this.buffer, this.bufferLength, length);
		this.bufferLength += length;
	}

	/**
	 * Always returns 0. Nothing is processed before event_connected, and an empty fragment matters
	 * only while a PDU is in progress.
	 */
	public final int data_received(byte[] data, int offset, int length, int totalLength, int a_flags) {
		if (!this.started) return 0;
		if (length <= 0 && !this.receiving) return 0;
		byte command = length > 0 ? data[offset] : 0;
		if (this.receiving) {
			// Chunk data is routed by byte count rather than by the fragment flags; queueChunk
			// leaves receive mode once expectedLength bytes have arrived.
			if (this.directMode) {
				this.queueChunk(data, offset, length);
				return 0;
			}

			this.appendBuffer(data, offset, length);
			// Bit 2 of the flags marks the last fragment; until it arrives the bytes only
			// accumulate.
			if ((a_flags & 2) == 0) return 0;
			// The reassembled PDU is then handled below as if it had arrived whole; only
			// bufferLength bytes are valid, since the array may be larger.
			data = this.buffer;
			offset = 0;
			length = this.bufferLength;
			this.receiving = false;
			command = data[0];
		} else if (this.awaitingChunk) {
			// A PDU that follows chunk info is always treated as chunk data.
			if (command != 0) {
				command = 0;
			}
		} else if ((a_flags & 3) == 1 && command != 0) {
			// first fragment of a split PDU: start reassembling
			this.buffer = new byte[length << 1];
			this.bufferLength = 0;
			this.receiving = true;
			this.directMode = false;
			this.appendBuffer(data, offset, length);
			return 0;
		}

		int end = offset + length;
		switch (command) {
			case 0:
				// Direct mode makes the following fragments of this chunk go to queueChunk as
				// well.
				this.receiving = true;
				this.directMode = true;
				this.awaitingChunk = false;
				this.queueChunk(data, offset, length);
				break;
			case 1:
				if (this.logLevel > 2) System.out.println("RDPSound: HandleRDPSndData() - Command ResetLine!");
				if (this.stream != null) this.stream.reset2();
				break;
			case 2:
				// Chunk info needs 16 bytes. The little-endian length at offset 2, minus 8, is the
				// chunk size, e.g. 1032 gives 1024.
				if (length < 16) break;
				this.expectedLength = ReadBuffer.getShortLE(data, offset + 2, end) - 8;
				this.chunkType = data[offset + 8];
				this.bytesReceived = 0;
				this.packetIndex = 0;
				this.awaitingChunk = true;
				System.arraycopy(data, offset + 12, this.header, 0, 4);

				// A failed player lookup leaves player null, but the chunk is still awaited and
				// queued.
				try {
					this.player = this.stream.getOrCreatePlayer(ReadBuffer.getShortLE(data, offset + 6, end), false);
					if (this.logLevel > 2) System.out.println("RDPSound: HandleRDPSndData() - Command ChunkInfo! apAkt=" + this.player);
				} catch (Exception e) {
					this.player = null;
					if (this.logLevel > 1) System.out.println("RDPSound: HandleRDPSndData() - Command ChunkInfo! failed to create player " + e);
				}
				break;
			case 3:
				if (length < 8) break;
				if (this.logLevel > 2) System.out.println("RDPSound: HandleRDPSndData() - Command SetVolume! at " + this.stream.stdTimeFormat.format(new Date()));
				int volumeLeft = ReadBuffer.getShortLE(data, offset + 4, end);
				int volumeRight = ReadBuffer.getShortLE(data, offset + 6, end);
				this.stream.setVolume(volumeLeft, volumeRight);
				break;
			case 6:
				if (length < 8) break;
				if (this.logLevel > 2) System.out.println("RDPSound: HandleRDPSndData() - Command Synchronize!");
				// The eight bytes are copied so the packet does not share data's array.
				byte[] syncData = new byte[8];
				System.arraycopy(data, offset, syncData, 0, 8);
				this.stream.handleSynchronize(new DatagramPacket(syncData, 8), false);
				break;
			case 7:
				// The format list is copied and handed to WorkDispatcher under code 2, matching
				// the case 2 handling in process; testData marks it as the newest list.
				byte[] a_data = StringUtil.copyRange(data, offset, length);
				this.testData = a_data;
				WorkDispatcher.submit(this, 2, a_data);
				break;
			case 8:
				if (this.logLevel > 2) System.out.println("RDPSound: HandleRDPSndData() - Command SetRC4Key!");
				if (this.stream != null) this.stream.setIv(data, offset + 8);
				break;
			default:
				if (this.logLevel > 2) {
					System.out.println("RDPSound: HandleRDPSndData() - Unknown command " + (data[offset] & 255));
					System.out.println("formatted byr_data length= " + length + "  ");
					StringUtil.hexDump(data, offset, length);
					System.out.println("");
				}
		}

		return 0;
	}

	/**
	 * Code 2 carries a format list; a list that is no longer testData, because a newer one arrived
	 * or stop cleared it, is skipped. A failed test stops the channel, after which data_received
	 * ignores all input.
	 */
	public final void process(int what, Object arg) {
		switch (what) {
			case 2:
				byte[] formatsData;
				if ((formatsData = (byte[]) arg) == this.testData) {
					boolean ok;
					if (!(ok = this.testFormats(formatsData, 0, formatsData.length)) && this.logLevel > 2) System.out.println("RDPSound: HandleRDPSndData() - Command TestFormats! -> failed!");
					else if (this.logLevel > 2) System.out.println("RDPSound: HandleRDPSndData() - Command TestFormats! -> successful!");

					if (!ok) {
						this.stop();
						return;
					}
				}
				break;
			default:
				super.process(what, arg);
		}

	}

	// Parses the server's format list, selects the usable formats and sends the client formats reply.
	private boolean testFormats(byte[] data, int offset, int length) {
		// The header needs 24 bytes. The format count is read at byte 18 and the version at 21,
		// both little-endian, and the format headers start at byte 24, where pos ends up; process
		// passes offset 0, so these fixed positions line up with pos.
		if (length < 24 || data.length < 24) return false;
		byte[] reply = new byte[data.length];
		int formatIndex = 0;
		LinkedList supported = new LinkedList();
		AudioManager audioManager = AudioManager.getInstance();
		int pos = offset + 18;
		int formatCount = ReadBuffer.getShortLE(data, 18, length);
		pos += 2;
		++pos;
		int version = ReadBuffer.getShortLE(data, 21, length);
		pos += 3;
		reply[0] = 7;
		reply[1] = 0;
		ProtoBuffer.writeIntLE(reply, 4, 3);
		ProtoBuffer.writeIntLE(reply, 8, -145754289);
		ProtoBuffer.writeIntLE(reply, 12, 0);
		int udpPort = 0;
		// A UDP port is opened only when allowed and the server version is at most 5; otherwise 0
		// is sent. The port goes big-endian into bytes 16 and 17.
		if (this.udpAllowed && version <= 5) {
			udpPort = this.stream.openPort();
		}

		// Versions above 6 are treated as 6.
		this.stream.setProtocolVersion(Math.min(6, version));
		reply[16] = (byte) (udpPort >> 8);
		reply[17] = (byte) udpPort;
		if (this.logLevel > 1) {
			if (udpPort > 0) {
				System.out.println("RDPSound: Using sound with UDP!");
			} else {
				System.out.println("RDPSound: Using sound without UDP!");
			}
		}

		int replyOffset = 24;
		int headerSize;
		// Headers are read in server order until the count or the data runs out, and each advances
		// pos by its own size. A parse failure becomes an Error carrying the message.
		for (; pos < length && formatIndex < formatCount; pos += headerSize) {
			WaveFormat parsed;
			try {
				parsed = WaveFormat.parseHeader(data, pos, length);
			} catch (Exception e) {
				throw new Error(e.getMessage());
			}

			headerSize = parsed.getHeaderSize(true);
			if (audioManager.canPlayFormat(parsed)) {
				if (this.logLevel > 1) System.out.println("RDPSound: Supported - " + parsed);

				supported.addLast(parsed);
			} else if (this.logLevel > 2) {
				System.out.println("RDPSound: NOT Supported - " + parsed);
			}

			++formatIndex;
		}

		if (supported.size() == 0) {
			if (this.logLevel > 1) System.out.println("RDPSound: No formats supported!");

			return false;
		} else {
			Vector selected = new Vector();
			this.formats = selected; // allocatePlayers below makes its player from these formats
			WaveFormat format;
			// Without explicit bounds, high, medium and low become byte-rate ranges stored in the
			// fields: high 22051 and up, medium 8001 to 22050, low 0 to 8000. Max, min and auto
			// leave both bounds negative.
			if (this.minRate < 0 && this.maxRate < 0) {
				if (this.quality.equals("high")) {
					if (this.logLevel > 1) System.out.println("RDPSound: Using high quality");

					this.maxRate = 2147483647;
					this.minRate = 22051;
				} else if (this.quality.equals("medium")) {
					if (this.logLevel > 1) System.out.println("RDPSound: Using medium quality");

					this.maxRate = 22050;
					this.minRate = 8001;
				} else if (this.quality.equals("low")) {
					if (this.logLevel > 1) System.out.println("RDPSound: Using low quality");

					this.maxRate = 8000;
					this.minRate = 0;
				}
			}

			if (this.minRate >= 0 || this.maxRate >= 0) {
				WaveFormat nearestAbove = null;
				WaveFormat nearestBelow = null;

				// In-range formats are kept in order. For the rest it remembers the highest rate
				// below the range and the lowest above it, with a later format winning a tie.
				while (supported.size() > 0) {
					format = (WaveFormat) supported.removeFirst();
					if (format.getAvgBytesPerSecond() < this.minRate || format.getAvgBytesPerSecond() > this.maxRate) {
						if (format.getAvgBytesPerSecond() < this.minRate && (nearestBelow == null || format.getAvgBytesPerSecond() >= nearestBelow.getAvgBytesPerSecond())) {
							nearestBelow = format;
						}

						if (format.getAvgBytesPerSecond() > this.maxRate && (nearestAbove == null || format.getAvgBytesPerSecond() <= nearestAbove.getAvgBytesPerSecond())) {
							nearestAbove = format;
						}
					} else {
						selected.addElement(format);
					}
				}

				// no format inside the range: take the one closest to it
				if (selected.size() == 0) if (nearestBelow == null) {
					if (nearestAbove != null) selected.addElement(nearestAbove);
				} else if (nearestAbove == null) {
					if (nearestBelow != null) selected.addElement(nearestBelow);
				} else if (this.minRate - nearestBelow.getAvgBytesPerSecond() < nearestAbove.getAvgBytesPerSecond() - this.maxRate) {
					selected.addElement(nearestBelow);
				} else {
					selected.addElement(nearestAbove);
				}

				if (selected.size() == 0) {
					if (this.logLevel > 1) System.out.println("RDPSound: No formats supported!");

					return false;
				}

				int lastIndex = selected.size() - 1;
				this.player = this.stream.allocatePlayers(lastIndex, selected.size());
			} else if (this.quality.equals("max")) {
				if (this.logLevel > 1) System.out.println("RDPSound: Using maximum quality");

				if (supported.size() > 0) {
					selected.removeAllElements();
					// Max takes the server's first supported format; min below takes the last.
					format = (WaveFormat) supported.removeFirst();
					selected.addElement(format);
					this.player = this.stream.allocatePlayers(0, selected.size());
				}
			} else if (this.quality.equals("min")) {
				if (this.logLevel > 1) System.out.println("RDPSound: Using minimum quality");

				if (supported.size() > 0) {
					selected.removeAllElements();
					format = (WaveFormat) supported.removeLast();
					selected.addElement(format);
					this.player = this.stream.allocatePlayers(0, selected.size());
				}
			} else if (this.quality.equals("auto")) {
				if (this.logLevel > 1) System.out.println("RDPSound: Using automatic quality");

				while (supported.size() > 0) {
					format = (WaveFormat) supported.removeFirst();
					selected.addElement(format);
				}

				int lastIndex = selected.size() - 1;
				this.player = this.stream.allocatePlayers(lastIndex, selected.size());
			}

			for (formatIndex = 0; formatIndex < selected.size(); ++formatIndex) {
				format = (WaveFormat) selected.elementAt(formatIndex);
				if (this.logLevel > 1) System.out.println("RDPSound: Used - " + format);

				// Each selected header is appended after the 24-byte header; writeHeader returns
				// how many bytes it wrote.
				replyOffset += format.writeHeader(reply, replyOffset, true);
			}

			int selectedCount = selected.size();
			int volumeLeft = this.stream.getVolumeLeft();
			int volumeRight = this.stream.getVolumeRight();
			ProtoBuffer.writeShortLE(reply, 8, volumeLeft);
			ProtoBuffer.writeShortLE(reply, 10, volumeRight);
			// The length field excludes the first four bytes: if the headers fill 36 bytes,
			// replyOffset is 60 and 56 is written.
			ProtoBuffer.writeShortLE(reply, 2, replyOffset - 4);
			ProtoBuffer.writeShortLE(reply, 18, selectedCount);
			reply[20] = 0;
			ProtoBuffer.writeShortLE(reply, 21, 6);
			reply[23] = 0;
			if (this.logLevel > 3) {
				System.out.println("RDPSound: Reply array - Length=" + replyOffset);
				StringUtil.hexDump(reply, 0, replyOffset);
				System.out.println();
			}

			// Checked under the lock so a list replaced or cleared meanwhile gets no reply. That
			// case still returns true, so process does not stop the channel.
			synchronized (this) {
				if (data != this.testData) return true;

				this.formats = selected;
				this.sendReply(reply, 0, replyOffset);
				// Servers at version 6 or above also get a second short PDU of type 12, whose last
				// field is 0 when several formats were chosen and 2 for one.
				if (version >= 6) {
					ProtoBuffer packet;
					(packet = new ProtoBuffer(44)).setStart(38);
					packet.writeByte((byte) 12);
					packet.writeByte((byte) 0);
					packet.writeShortLEAt(2);
					packet.writeShortLEAt(selected.size() > 1 ? 0 : 2);
					packet.markLimit();
					this.sendReply(packet.buf, packet.start, packet.length());
				}

				return true;
			}
		}
	}

	/**
	 * Copies one fragment into a free packet from the stream, growing its array to at least
	 * max(length, 4) so the header copy fits. Fragments get running indexes, and the one that
	 * brings bytesReceived to expectedLength is added as 256, e.g. 600 then 424 bytes of a
	 * 1024-byte chunk are added as 0 and 256.
	 */
	private void queueChunk(byte[] data, int offset, int length) {
		DatagramPacket packet;
		if ((packet = this.stream.takeFreePacket()).getData().length < Math.max(length, 4)) packet.setData(new byte[Math.max(length, 4)]);

		System.arraycopy(data, offset, packet.getData(), 0, length);
		// Only the chunk's first packet gets the saved four header bytes over its start.
		if (this.bytesReceived == 0) System.arraycopy(this.header, 0, packet.getData(), 0, 4);

		SoundBuffer soundBuffer = this.stream.getBuffer(this.stream.unwrapTime(this.chunkType), false);
		this.bytesReceived += length;
		if (this.bytesReceived >= this.expectedLength) {
			// The last fragment also sets the buffer's size and player and wakes the sender.
			soundBuffer.addFragment(256, packet, 0, length);
			soundBuffer.setSize(this.expectedLength, this.player);
			this.stream.wakeSender();
			this.receiving = false;
			this.directMode = false;
		} else {
			soundBuffer.addFragment(this.packetIndex++, packet, 0, length);
		}

	}

	/**
	 * Holds the same lock as the reply block in testFormats.
	 */
	protected final synchronized void sendReply(byte[] a_payload, int a_payloadStart, int a_payloadLength) {
		this.writeBlockingFlags(a_payload, a_payloadStart, a_payloadLength, 1);
	}

	/**
	 * Returns null for any index outside the selected formats.
	 */
	protected final WaveFormat formatAt(int index) {
		return index >= 0 && index < this.formats.size() ? (WaveFormat) this.formats.elementAt(index) : null;
	}

	/**
	 * Clearing testData makes pending format-list work in process and testFormats send nothing.
	 */
	private void stop() {
		this.started = false;
		if (this.stream != null) {
			this.stream.close();
			this.stream = null;
		}

		this.testData = null;
	}

	protected final void event_disconnected() {
		this.stop();
	}
}
