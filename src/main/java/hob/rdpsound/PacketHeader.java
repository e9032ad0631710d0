package hob.rdpsound;

import app.fileio.ReadBuffer;

//Verwaltet Client- und Server-Befehle im Rohformat
final class PacketHeader {
	byte type;
	byte cmd;
	byte cFlags;
	int iProcId;
	byte cRetVal;

	int iDeviceId;
	int iChannelId; // Handle
	int iDataOffset;
	int extraLen = 0;
	int cSeqNo = -1;
	private int iLenOfLen = 0;

	/**
	 * Zerlegt einen Client- oder Server-Befehl in Parameter. data erhält die Befehsinformationen im Rohformat, iLength gibt die benötigte Länge an.
	 */
	public PacketHeader(byte[] data, int iLength)
	{ // Zerlege Nachricht
		type = (byte)(data[0] & 0x7f);
		cmd = data[1];
		cFlags = data[2];
		iProcId = ReadBuffer.getIntLE(data, 3, iLength);
		cRetVal = data[7];
		iDataOffset = 8;

		// Sequence number
		if ((cFlags & 2) != 0)
		{
			cSeqNo = ReadBuffer.getShortLE(data, iDataOffset, iLength);
			iDataOffset += 2;
		}

		// Device Id
		if ((cFlags & 8) != 0)
		{
			iDeviceId = data[iDataOffset] & 0xff;
			iDataOffset += 1;
		}
		else
		{
			iDeviceId = -1;
		}

		// Channel Id
		if ((cFlags & 0x10) != 0)
		{
			iChannelId = data[iDataOffset] & 0xff;
			iDataOffset += 1;
		}
		else
		{
			iChannelId = -1;
		}

		{ // Lese Länge
			iLenOfLen = (((int)(cFlags & 0xff) & 0xc0) >> 6);

			extraLen = 0;

			switch (iLenOfLen)
			{
				case 3 :
					extraLen |= (data[iDataOffset + 2] & 0xff) << 16;
				case 2 :
					extraLen |= (data[iDataOffset + 1] & 0xff) << 8;
				case 1 :
					extraLen |= (data[iDataOffset + 0] & 0xff);
				default :
					break;
			}
		}
		iDataOffset += iLenOfLen;
	}
}
