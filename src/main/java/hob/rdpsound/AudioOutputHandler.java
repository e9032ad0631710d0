/*
 * Routes incoming audio-output packets. Channel-level packets, which have no device id, accept
 * only the format command; the format is checked against what the backend can play. Device packets
 * go to the PlaybackSession that matches the process id and device id. A new session is created
 * only by an open command (7); other commands for an unknown session are logged and dropped
 * without a reply. Each new session gets the child volume node stored under 108, whose parent is
 * stored under 4.
 */
package hob.rdpsound;

import app.audio.WaveFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>Stellt die Datenstrukturen für die Client-Server-Verbindung für die Audio-Ausgabe bereit.</p>
 *
 */
final class AudioOutputHandler {
	// Vector of PlaybackSession Objects
	protected Vector sessions;
	
	protected Hashtable volumesByCmd = new Hashtable();

	AudioChannel	owner = null;

	public AudioOutputHandler()
	{
		sessions = new Vector();
		VolumeControl server = new VolumeControl(null);
		volumesByCmd.put(new Integer(4), server);
		VolumeControl child = new VolumeControl(server);
		volumesByCmd.put(new Integer(108), child);
	}

	/**
	 * Verarbeitet ein empfangenes Paket.
	 */
	public final void onPacket(byte[] packet, int packetLen)
	{
		PacketHeader header = new PacketHeader(packet, packetLen);
		PlaybackSession s;
		if (header.iDeviceId == -1)
		{
			// SndChannelId received
			int iErr = 0;
			// Reply code: 0 accepted, 1 unknown command, 2 unparsable format, 3 format not
			// playable.
			switch (header.cmd)
			{
				case 1 : // sound format
					WaveFormat wfe = null;
					try
					{
						wfe = WaveFormat.parseHeader(
								packet,
								header.iDataOffset,
								packetLen);
							if (!((AudioChannel)owner).audio.canPlayFormat(wfe))
						{
							iErr = 3;
						}
					}
					catch (Exception ex)
					{
						iErr = 2;
					}
					break;
				default :
					iErr = 1;
				break;
			}
			// A reply is sent only when flag bit 1 is set.
			if ((header.cFlags & 1) != 0)
			{
				if (iErr != 0)
				{
					System.out.println(
							"JHLTCaudio Sending reply for cmd=" + header.cmd
							+ " iExtraLen=0 iErr=" + iErr);
				}
				((AudioChannel)owner).sendReply(header, null, 15, 0, iErr);
			}
		}
		else
		{
			try
			{
				s = findSession(header.iProcId, header.iDeviceId);
				if (s == null)
				{
					if (header.cmd == 7)
					{
						s = new PlaybackSession(this, (VolumeControl)volumesByCmd.get(new Integer(108)), header.iProcId, header.iDeviceId);
						sessions.addElement(s);
						System.out.println("=> Creating new JHLTCSession ProcId=" + Integer.toHexString(header.iProcId) + " DeviceId=" + header.iDeviceId);
					}
					else
					{
						System.out.println("=> JHLTCaudio: wrong command - ProcId=" + Integer.toHexString(header.iProcId) + " DeviceId=" + header.iDeviceId + " cmd=" + header.cmd);
						return;
					}
				}
				s.handleCommand(header, packet);
			}
			catch (Exception e)
			{
				// A failure inside the session is logged and the packet is dropped; no reply is
				// sent from here.
				System.out.println("Parsing failed " + e);
			}
		}
	}

	/**
	 * Closes every session whose channelId equals the given process id; matches are collected
	 * first and closed afterwards.
	 */
	protected final void handleCommError(int iProcId)
	{
		int j;
		Vector closelist = new Vector();
		PlaybackSession s2;

		for (j = 0; j < sessions.size(); j++)
		{
			s2 = (PlaybackSession)sessions.elementAt(j);
			if (s2.channelId == iProcId)
			{
				closelist.addElement(s2);
			}
		}
		System.out.println(
				"JHLTCaudio HandleCommunicationError sessions to close: "
				+ closelist.size());

		for (int i = 0; i < closelist.size(); i++)
		{
			s2 = (PlaybackSession)closelist.elementAt(i);
			s2.close();
		}
	}

	/**
	 * Matches channelId against the process id and channelIndex against the device id, and returns
	 * null when nothing matches.
	 */
	private PlaybackSession findSession(int iProcId, int iDeviceId)
	{
		for (int i = 0; i < sessions.size(); i++)
		{
			PlaybackSession jhltc = (PlaybackSession)sessions.elementAt(i);

			if (jhltc.channelId == iProcId && jhltc.channelIndex == iDeviceId)
			{
				return jhltc;
			}
		}
		return null;
	}
}
