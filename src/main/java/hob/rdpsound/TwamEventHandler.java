/*
 * A thread started in the constructor sends start-up messages over the connection, then turns each
 * message it reads into a ready or event call on the listener until stopped is set.
 */
package hob.rdpsound;

import app.fileio.ProtoBuffer;
import app.fileio.SystemInfo;

final class TwamEventHandler implements Runnable
{
	private final ClientSession listener;
	JSSEWIC1 connection;
	/**
	 * Checked again after each read, so a stop that arrives during the read skips dispatch.
	 */
	volatile boolean stopped;

	TwamEventHandler(ClientSession listener, JSSEWIC1 connection)
	{
		this.listener = listener;
		this.connection = connection;

		new Thread(this, "TWAM event handler").start();
	}

	public final void run()
	{
		JSSEWIC1 conn = connection;

		int[]buf = new int[2];

		conn.m_00_0000(0x18, buf);
		// On Windows start-up continues even when the result is not 2.
		if (conn.m_00_0004(0x2, 0x0, buf) != 0x2 &&
			!SystemInfo.isWindows())
		{
			System.err.println("Failed to start the TWAM.");
			conn.m_00_0001();
			return;
		}

		byte[]buf_msg = new byte[]
		{
			64, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32
		};
		conn.m_00_0002(buf_msg, 0, buf_msg.length);

		ProtoBuffer pb = new ProtoBuffer(2415);
		pb.setStart(6);

		{
			pb.writeZeros8();
			pb.writeByte((byte) 1);

			String s = "";
			{
				for (int idx = 0, ln = s.length(); idx < ln; ++idx)
				{
					pb.writeShortBE(s.charAt(idx));
				}
			}

			pb.markLimit();

			int ln_pld = pb.limit;

			// send the payload in chunks of at most 0x63d bytes, each prefixed with its length and a header byte
			pb.pos = 6;
			while (pb.pos < pb.limit)
			{
				int start = pb.pos;

				int ln = Math.min(ln_pld - start, 0x63d);
				int start_next = start + ln;

				int x;

				pb.prependVarint32(ln);

				// 0xc5 means more chunks follow and 0x45 marks the last, so a limit of 2000 gives
				// chunks of 1597 then 397 bytes.
				x = (start_next != ln_pld)
					? 0xc5
					: 0x45;

				pb.prependByte((byte) x);

				conn.m_00_0002(pb.buf, pb.pos, start_next - pb.pos);
				pb.pos = start_next;
			}
		}

		int[]msg = new int[256];

		for (;! stopped;)
		{
			msg[1] = 0;
			msg[2] = 0;
			msg[3] = 0;
			conn.m_00_0007(msg);
			if (stopped) break;

			switch (msg[0])
			{
			case 8:
				if (msg[1] >= 32 &&
					msg[2] == 14 &&
					msg[9] == 0)
				{
					int v = msg[8];
					
					boolean suc = (v & 0x1) != 0;
					if (suc)
					{
						listener.onReady();
					}
				}
				break;
			case 16:
				listener.onEvent(
					msg[1],
					((long) msg[2]) & 0xffff_ffffL | ((long) msg[3]) << 32
				);
				break;
			}
		}
	}
}
