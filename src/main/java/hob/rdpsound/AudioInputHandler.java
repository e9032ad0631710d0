/*
 * Routes incoming audio-input packets. Packets without a device id are channel-level, and only the
 * format command (1) is accepted; the format is checked against what the audio backend can record.
 * Packets with a device id go to the RecordingSession that matches the process id and device id.
 * That session is created the first time the pair is seen and is given the shared child volume
 * node. The owner channel must be set before the first packet arrives, because format checks and
 * replies go through it.
 */
package hob.rdpsound;

import app.audio.WaveFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>Stellt die Datenstrukturen für die Client-Server-Verbindung für Audio Input bereit.</p>
 * 
 */
final class AudioInputHandler {
	// Vector of RecordingSession objects
	Vector sessions;

	/**
	 * Volume nodes keyed by command number; the node under 103 is a child of the one under 7, so
	 * its effective volume is scaled by it.
	 */
	protected Hashtable volumesByCmd = new Hashtable();
	protected int errorCount;

	AudioChannel owner = null;

	public AudioInputHandler()
	{
		sessions = new Vector();
		VolumeControl server = new VolumeControl(null);
		volumesByCmd.put(new Integer(7), server);
		VolumeControl child = new VolumeControl(server);
		volumesByCmd.put(new Integer(103), child);
	}

	public final void onPacket(byte[] packet, int packetLen)
	{
		PacketHeader header = new PacketHeader(packet, packetLen);
		RecordingSession s;
		if (header.iDeviceId == -1)
		{
			// Reply code: 0 accepted, 1 unknown command, 2 unparsable format, 3 format not
			// recordable.
			int iErr = 0;
			switch (header.cmd)
			{
				case 1: // sound format
				{
					WaveFormat wfe = null;
					try
					{
						wfe = WaveFormat.parseHeader(
								packet,
								header.iDataOffset,
								packetLen);
							if (!owner.audio.canRecordFormat(wfe))
						{
							iErr = 3;
						}
					}
					catch (Exception ex)
					{
						iErr = 2;
					}
					if (iErr != 0)
						System.err.println("JHLTCaudioIn: Format not supported."
								+ wfe);
					break;
				}
				default :
					iErr = 1;
				break;
			}
			// A reply goes out only when flag bit 1 is set, whatever the error code.
			if ((header.cFlags & 1) != 0)
			{
				if (iErr != 0)
				{
					System.err.println("JHTLCaudioIn Sending reply for cmd="
							+ header.cmd + " iExtraLen=0 iErr=" + iErr);
				}
				owner.sendReply(header, null, 15, 0, iErr);
			}
		}
		else
		{
			try
			{
				// A lookup miss creates and registers a session for any command, not only for an
				// open.
				s = findSession(header.iProcId, header.iDeviceId);
				if (s == null)
				{
					s = new RecordingSession(this, (VolumeControl)volumesByCmd.get(new Integer(103)), header.iProcId, header.iDeviceId);
					sessions.addElement(s);
					if (owner.debug)
					{
						System.out.println("=> Creating new JHLTCSessionIn ProcId=" + Integer.toHexString(header.iProcId) + " DeviceId=" + header.iDeviceId);
					}
				}
				s.handleCommand(header, packet);
			}
			catch (Exception e)
			{
				System.err.println("Parsing failed " + e);
				return;
			}
		}
	}

	/**
	 * Asks each session of the given process to close; matches are collected first and are then
	 * asked to close.
	 */
	protected final void handleCommError(int iProcId)
	{
		int j;
		Vector closelist = new Vector();
		RecordingSession s2;

		for (j = 0; j < sessions.size(); j++)
		{
			s2 = (RecordingSession)sessions.elementAt(j);
			if (s2.procId == iProcId)
			{
				closelist.addElement(s2);
			}
		}
		System.out.println(
				"JHLTCaudioIn HandleCommunicationError sessions to close: "
				+ closelist.size());

		for (int i = 0; i < closelist.size(); i++)
		{
			s2 = (RecordingSession)closelist.elementAt(i);
			s2.requestClose();
		}
	}

	private RecordingSession findSession(int iProcId, int iDeviceId)
	{
		for (int i = 0; i < sessions.size(); i++)
		{
			RecordingSession jhltc = (RecordingSession)sessions.elementAt(i);

			if (jhltc.procId == iProcId && jhltc.deviceId == iDeviceId)
			{
				return jhltc;
			}
		}
		return null;
	}
}
