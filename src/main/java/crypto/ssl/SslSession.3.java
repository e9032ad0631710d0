package crypto.ssl;

import app.audio.AudioBuffer;
import app.awt.AwtUtils;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * SSL/TLS engine: builds and parses handshake messages for its connections.
 */
public class SslSession {

	private static String emptyText2 = "";

	private static String emptyLabel = "";

	private static byte[] emptyBytes2 = {};

	private static String masterSecretLabel = "master secret";

	private static String keyExpansionLabel = "key expansion";

	private static String clientFinishedLabel = "client finished";

	private Session session = null;

	private ConnectionParams[] sessions = null;

	private int pendingCount = 0;

	private Cipher[] connections = null;

	private int activeCount2 = 0;

	private static Class cClass;
	private static Class cachedClass;

	private void sendAlert(Cipher cipher, int alertValue, int alertLevel) {
		int dataLen = 2;
		int bufSize;
		if (alertLevel == 1) {
			bufSize = 2;
		}
		else if (alertValue != 255) {
			bufSize = 3;
		}
		else {
			bufSize = 5;
			dataLen = 0;
		}

		ByteChain buf;
		if ((buf = newBuffer(dataLen, (byte) bufSize)) == null) {
			releaseSession(cipher, -20000);
		}
		else {
			if (dataLen != 0) {
				buf.data[0] = (byte) alertLevel;
				buf.data[1] = (byte) alertValue;
				buf.offset = 2;
			}
			appendBuffer(cipher, buf);
		}
	}

	/**
	 * Sums the lengths of consecutive buffers of the same kind, capped at 16384.
	 */
	private static int sumChainLength(ByteChain chain, byte type) {
		int total = 0;
		ByteChain next = null;
		while (true) {
			total += chain.offset;
			if (total > 16384) {
				return 16384;
			}
			if ((next = chain.next) == null) {
				return total;
			}
			if (next.flags != type || next.type != chain.type) {
				return total;
			}
			chain = next;
		}
	}

	private static int sendChangeCipherSpec(Cipher cipher) {
		ByteChain buf;
		if ((buf = newBuffer(1, (byte) 1)) == null) {
			return -105;
		}
		else {
			buf.data[0] = 1;
			buf.offset = 1;
			appendBuffer(cipher, buf);
			return 0;
		}
	}

	private static int sendClientHello(Cipher cipher) {
		byte version = 1;
		int extLen = 2;
		int pos = 0;
		byte[] extensions = null;
		byte[] sessionIdBytes = null;
		if (cipher.modeT == 0) {
			cipher.workC[0] = 0;
		}
		short ciphables;
		if ((ciphables = cipher.tagM) == -1) {
			if ((extensions = cipher.stateTable.keyBlocks) == null) {
				return -1;
			}
			extLen = (extensions[0] & 0xff) << 8 | extensions[1] & 0xff;
		}
		byte compression;
		if ((compression = cipher.flagL) == -1) {
			if ((sessionIdBytes = cipher.stateTable.masterKey) == null) {
				return -1;
			}
			version = sessionIdBytes[0];
		}

		int sessionLen = cipher.workC[0] & 0xff;
		int totalLen = 4 + 2 + 32 + 1 + sessionLen + 2 + extLen + 1 + version;
		ByteChain buf;
		if ((buf = newBuffer(totalLen, (byte) 4)) == null) {
			return -105;
		}

		byte[] out;
		byte[] bytes = out = buf.data;
		pos++;
		bytes[0] = 1;
		int bodyLen;
		out[pos++] = 0;
		out[pos++] = (byte) ((bodyLen = totalLen - 4) >> 8);
		out[pos++] = (byte) bodyLen;
		out[pos++] = 3;

		byte keyType = cipher.flagK;
		if (cipher.modeS != 0) {
			int suite;
			if (keyType == 3) {
				suite = 2;
			}
			else if (keyType == 2) {
				suite = 1;
			}
			else {
				if (keyType != 1) {
					return -2;
				}
				suite = 0;
			}

			out[pos++] = (byte) suite;
		}
		else {
			int suite;
			if ((cipher.flagE & 4) != 0) {
				suite = 2;
			}
			else if ((cipher.flagE & 2) != 0) {
				suite = 1;
			}
			else {
				if ((cipher.flagE & 1) == 0) {
					return -2;
				}
				suite = 0;
			}

			out[pos++] = (byte) suite;
		}

		// 32-byte random: 4 bytes of time followed by 28 random bytes
		int timeSeconds = SecureSeeder.currentTimeSeconds();
		out[9] = (byte) timeSeconds;
		out[8] = (byte) (timeSeconds >> 8);
		out[7] = (byte) (timeSeconds >> 16);
		out[6] = (byte) (timeSeconds >> 24);
		if (SecureSeeder.nextBytes(out, 10, 28) != 0) {
			return -25;
		}
		System.arraycopy(out, 6, cipher.keyZ, 0, 32);
		pos += 32;
		out[pos++] = (byte) sessionLen;

		if (sessionLen != 0) {
			System.arraycopy(cipher.workC, 1, out, pos, sessionLen);
			pos += sessionLen;
		}
		out[pos++] = (byte) (extLen >> 8);
		out[pos++] = (byte) extLen;

		if (extensions == null) {
			out[pos++] = (byte) (ciphables >> 8);
			out[pos++] = (byte) ciphables;
		}
		else {
			System.arraycopy(extensions, 2, out, pos, extLen);
			pos += extLen;
		}

		out[pos++] = (byte) version;
		if (sessionIdBytes == null) {
			out[pos++] = (byte) compression;
		}
		else {
			System.arraycopy(sessionIdBytes, 1, out, pos, version);
		}
		if (cipher.modeT == 1) {
			AudioBuffer.reset(cipher.roundKeysAn);
			AwtUtils.initDigestState(cipher.roundKeysAo);
		}
		updateCipherContexts(cipher, out, 0, totalLen);
		buf.offset = totalLen;
		appendBuffer(cipher, buf);
		if (cipher.modeT != 0) {
			refreshExpiry(cipher, 1);
		}
		return 0;
	}

	private static int parseServerHello(Cipher cipher, byte[] msg, int offset, int len, int[] alertDesc, int[] alertLevel) {
		int pos = offset + 1;
		alertDesc[0] = 47;
		alertLevel[0] = 2;

		if (msg[pos] != 0 || msg[pos + 1] != 0) {
			return -150;
		}

		int sessionLen = msg[pos + 2] & 0xff;
		pos += 3;
		if ((len -= 4) <= 0 || len != sessionLen || sessionLen < 38) {
			return -150;
		}

		byte suiteType;
		if (msg[pos++] != 3) {
			return -151;
		}
		if ((suiteType = msg[pos++]) != 2 && suiteType != 1 && suiteType != 0) {
			return -151;
		}
		cipher.flagJ = suiteType;
		System.arraycopy(msg, pos, cipher.keyZ, 0, 32);
		pos += 32;
		len -= 34;

		int sidPos = pos;
		int sidLen;
		if ((sidLen = msg[sidPos] & 0xff) > 32 || sidLen > len - 2 - 1) {
			return -153;
		}

		int extPos = sidPos + (sidLen + 1);
		int extRemain = len - (sidLen + 1);
		int extStart = extPos;
		int extLen;
		if (((extLen = (msg[extStart] & 0xff) << 8 | msg[extStart + 1] & 0xff) == 0) || (extLen & 1) != 0) {
			return -150;
		}
		if (extLen > extRemain - 1) {
			return -150;
		}
		int cmPos = extStart + (extLen + 2);
		int cmRemain = extRemain - (extLen + 2);
		byte cmCount = msg[cmPos];
		cmRemain--;
		if (cmCount == 0 || cmCount > cmRemain) {
			return -150;
		}

		if (cipher.modeW == 2) {
			if (cipher.modeT != 0) {
				cipher.sessionTime = 0L;
			}
			else {
				cipher.modeT = 1;
				cipher.sessionTime = 0L;
			}
			AudioBuffer.reset(cipher.roundKeysAn);
			AwtUtils.initDigestState(cipher.roundKeysAo);
			return 0;
		}

		cipher.modeS = 0;
		cipher.workC[0] = 0;
		if (cipher.modeS == 1) {
			cipher.flagAW = cipher.flagL;
			cipher.flagBd = cipher.flagL;
			cipher.flagAX = cipher.flagAf;
			cipher.flagBe = cipher.flagAf;
			cipher.flagAY = cipher.flagAk;
			cipher.flagBf = cipher.flagAk;
			return 0;
		}

		alertDesc[0] = 40;
		if (suiteType == 2) {
			if ((cipher.flagE & 4) != 0) {
				cipher.flagK = 3;
			}
			else if ((cipher.flagE & 2) != 0) {
				cipher.flagK = 2;
			}
			else {
				if ((cipher.flagE & 1) == 0) {
					return -151;
				}
				cipher.flagK = 1;
			}
		}
		else if (suiteType == 1) {
			if ((cipher.flagE & 2) != 0) {
				cipher.flagK = 2;
			}
			else {
				if ((cipher.flagE & 1) == 0) {
					return -151;
				}
				cipher.flagK = 1;
			}
		}
		else {
			if ((cipher.flagE & 1) == 0) {
				return -151;
			}
			cipher.flagK = 1;
		}

		int wantIndex = 0;
		if (cipher.flagK == 3) {
			wantIndex = 1;
		}

		// first offered suite that is also in the configured list
		byte[] keyBlocks = cipher.stateTable.keyBlocks;
		int wantFlag = wantIndex;
		byte[] table = keyBlocks;
		int searchPos = extStart;
		byte[] msgCopy = msg;
		int scanPos = searchPos;
		int found;
		suiteSearch : {
			if (msgCopy == null || table == null) {
				found = -1;
				break suiteSearch;
			}
			int count = (msgCopy[searchPos] & 0xff) << 8 | msgCopy[searchPos + 1] & 0xff;
			scanPos += 2;
			int tableCount = (table[0] & 0xff) << 8 | table[1] & 0xff;
			if (count == 0 || tableCount == 0) {
				found = -1;
				break suiteSearch;
			}
			do {
				int candidate = (msgCopy[scanPos] & 0xff) << 8 | msgCopy[scanPos + 1] & 0xff;
				int symIdx;
				if (wantFlag == 0
						|| ((symIdx = indexOfSymbol((byte) candidate)) != -1 && (byte) emptyText.charAt(symIdx + 3) != 0)) {
					if (SecureLinkCodec.findEntry(table, 1, candidate) != 0) {
						found = candidate;
						break suiteSearch;
					}
				}
				scanPos += 2;
			} while ((count -= 2) > 0);
			found = -1;
		}

		int suiteId;
		if ((suiteId = found) <= 0) {
			return -159;
		}
		cipher.tagM = (short) suiteId;
		loadCipherSuite(cipher, suiteId);

		// first offered compression method that is also in the configured list
		byte[] compList = cipher.stateTable.masterKey;
		int compPos = cmPos;
		byte[] msgCopy2 = msg;
		int compScan = compPos;
		int compFound;
		compSearch : {
			if (msgCopy2 == null || compList == null) {
				compFound = -1;
			}
			else {
				compScan++;
				int compCount = msgCopy2[compPos] & 0xff;
				byte compFirst = compList[0];
				if (compCount == 0 || compFirst == 0) {
					compFound = -1;
				}
				else {
					do {
						int compCandidate = msgCopy2[compScan++] & 0xff;
						if (SecureLinkCodec.findEntry(compList, 0, compCandidate) != 0) {
							compFound = compCandidate;
							break compSearch;
						}
					} while (--compCount != 0);
					compFound = -1;
				}
			}
		}

		int compChoice = compFound;
		if (compFound < 0) {
			return -161;
		}
		cipher.flagL = (byte) compChoice;
		if (setCompressionMethod(cipher, compChoice) != 0) {
			alertDesc[0] = 80;
			return -162;
		}
		cipher.flagAW = cipher.flagL;
		cipher.flagBd = cipher.flagL;
		cipher.flagAX = cipher.flagAf;
		cipher.flagBe = cipher.flagAf;
		cipher.flagAY = cipher.flagAk;
		cipher.flagBf = cipher.flagAk;
		return 0;
	}

	/**
	 * Rebuilds an SSLv2-format hello in the v3 layout and parses the result.
	 */
	private static int parseServerCertificates(Cipher cipher, byte[] msg, int offset, int[] alertDesc, int[] alertLevel) {
		alertDesc[0] = 47;
		alertLevel[0] = 2;

		int totalLen = (msg[5] & 0xff) << 8 | msg[6] & 0xff;
		int extra1 = (msg[7] & 0xff) << 8 | msg[8] & 0xff;
		int extra2 = (msg[9] & 0xff) << 8 | msg[10] & 0xff;
		if (totalLen < 3 || totalLen % 3 != 0) {
			return -150;
		}
		if (extra1 != 0) {
			return -153;
		}
		if (extra2 < 16 || extra2 > 32) {
			return -150;
		}

		if (offset != 11 + totalLen + extra1 + extra2) {
			return -150;
		}

		int entries = totalLen / 3;
		int scan = 11;
		int countLeft = entries;
		int matched = 0;
		do {
			if (msg[scan] == 0 && msg[scan + 1] == 0) {
				matched++;
			}
			scan += 3;
		} while (--countLeft != 0);
		if (matched == 0) {
			alertDesc[0] = 40;
			return -159;
		}

		byte[] built;
		(built = new byte[44 + (matched << 1) + 2 + 1 + 1])[0] = 22;
		built[1] = msg[3];
		built[2] = msg[4];
		built[5] = 1;
		built[6] = 0;
		built[9] = msg[3];
		built[10] = msg[4];
		int certStart = 11 + (32 - extra2);
		System.arraycopy(msg, scan, built, certStart, extra2);
		int outPos = certStart + extra2;
		built[outPos++] = 0;
		built[outPos++] = (byte) ((matched << 1) >> 8);
		built[outPos++] = (byte) (matched << 1);

		int srcPos = 11;
		int srcLeft = entries;
		do {
			if (msg[srcPos] == 0 && msg[srcPos + 1] == 0) {
				built[outPos++] = msg[srcPos + 1];
				built[outPos++] = msg[srcPos + 2];
			}
			srcPos += 3;
		} while (--srcLeft != 0);

		built[outPos++] = 1;
		built[outPos++] = 0;
		int endPos = outPos;
		built[3] = (byte) ((outPos -= 5) >> 8);
		built[4] = (byte) outPos;
		built[7] = (byte) ((outPos -= 4) >> 8);
		built[8] = (byte) outPos;
		updateCipherContexts(cipher, msg, 2, offset - 2);
		return parseServerHello(cipher, built, 5, endPos - 5, alertDesc, alertLevel);
	}

	private static int sendEmptyMessage(Cipher cipher) {
		ByteChain buf;
		if ((buf = newBuffer(4, (byte) 4)) == null) {
			return -105;
		}
		else {
			byte[] out;
			(out = buf.data)[0] = out[1] = out[2] = out[3] = 0;
			buf.offset = 4;
			appendBuffer(cipher, buf);
			if (cipher.modeT != 0) {
				refreshExpiry(cipher, 1);
			}
			return 0;
		}
	}

	private int buildClientMessage(Cipher cipher) {
		byte[][] outBytes = new byte[1][];
		int[] outLen = new int[1];
		int[] outExtra = new int[1];
		ChainData[] chains = new ChainData[1];
		KeySlots[] keySlots = { null };
		KeyboardContext[] kbCtx = { null };
		TableInfo[] tableInfos = { null };
		chains[0] = null;
		byte keyD = cipher.flagD;
		byte keyK = cipher.flagK;
		ByteChain buf;
		if ((buf = newBuffer(0, (byte) 4)) == null) {
			return -105;
		}

		byte ad = cipher.flagAd;
		if (keyD == 0) {
			int mode;
			int mode2;
			switch (ad) {
				case 4:
					mode = 2;
					mode2 = 1;
					cipher.flagN |= 8;
					break;
				case 5:
					mode = 0;
					mode2 = 1;
					cipher.flagN |= 8;
					break;
				case 1:
					mode = 0;
					mode2 = 1;
					break;
				case 2:
				case 3:
					mode = 1;
					mode2 = ad != 2 ? 0 : 2;
					break;
				default:
					return -280;
			}

			if (BufferPool.buildPathFromIndex(cipher.stateTable.table, mode, mode2, outExtra, chains) != 0) {
				return -281;
			}
			cipher.sizeP = outExtra[0];
			Table table;
			int[] indices = (table = cipher.stateTable.table).indices;
			KeyContext keyCtx = table.records[indices[outExtra[0] + 3]];
			int readStatus;
			switch (mode) {
				case 2:
					readStatus = BufferPool.readLayoutU(keyCtx.verifyData, kbCtx);
					cipher.paramT = kbCtx[0];
					break;
				case 1:
					readStatus = BufferPool.readLayoutV(keyCtx.verifyData, tableInfos);
					cipher.tableV = tableInfos[0];
					break;
				default:
					readStatus = BufferPool.readLayoutN(keyCtx.verifyData, keySlots);
					cipher.rsaKey = keySlots[0];
					break;
			}

			if (readStatus != 0) {
				BufferPool.releaseBlock(chains[0]);
				return -282;
			}

			// keys longer than 1024 bits set bit 3 of flagN
			if (ad == 1 && cipher.flagAm == 0) {
				if (RsaPadding.bitLength(keySlots[0]) > 1024) {
					cipher.flagN |= 8;
				}
			}
			if (BufferPool.encodeToBytes(chains[0], outBytes, outLen) != 0) {
				BufferPool.releaseBlock(chains[0]);
				return -283;
			}

			byte[] hdr;
			(hdr = outBytes[0])[3] = (byte) (outLen[0] - 4);
			hdr[2] = (byte) ((outLen[0] - 4) >> 8);
			hdr[1] = (byte) ((outLen[0] - 4) >> 16);
			hdr[0] = (byte) ((outLen[0] - 4) >> 24);
			hdr[0] = 11;
			cipher.flagN |= 1;
		}
		else {
			int bad = 0;
			int sizeIdx = cipher.sizeP;
			Table table = cipher.stateTable.table;
			if (sizeIdx < 0 || table == null) {
				bad = 1;
			}

			if (bad != 0) {
				if (keyK == 1) {
					sendAlert(cipher, 41, 1);
					return 0;
				}

				byte[] hdr;
				(hdr = new byte[7])[0] = 11;
				hdr[1] = hdr[2] = 0;
				hdr[3] = 3;
				hdr[4] = hdr[5] = hdr[6] = 0;
				outBytes[0] = hdr;
				outLen[0] = 7;
			}
			else {
				cipher.flagN |= 2;
				int[] indices;
				int indexVal = (indices = table.indices)[sizeIdx + 6];
				if ((ad == 2 || ad == 3) && (indexVal == 2 || indexVal == 3)) {
					KeyContext keyCtx = table.records[indices[sizeIdx + 3]];
					int readStatus = BufferPool.readLayoutV(keyCtx.verifyData, tableInfos);
					if (readStatus != 0) {
						return -282;
					}
					cipher.tableV = tableInfos[0];
				}

				if (BufferPool.buildPathTo(table, sizeIdx, chains) != 0) {
					return -286;
				}
				if (BufferPool.encodeToBytes(chains[0], outBytes, outLen) != 0) {
					BufferPool.releaseBlock(chains[0]);
					return -283;
				}

				byte[] hdr;
				(hdr = outBytes[0])[3] = (byte) (outLen[0] - 4);
				hdr[2] = (byte) ((outLen[0] - 4) >> 8);
				hdr[1] = (byte) ((outLen[0] - 4) >> 16);
				hdr[0] = (byte) ((outLen[0] - 4) >> 24);
				hdr[0] = 11;
			}
		}

		buf.data = outBytes[0];
		buf.offset = outLen[0];
		updateCipherContexts(cipher, outBytes[0], 0, outLen[0]);
		appendBuffer(cipher, buf);
		BufferPool.releaseBlock(chains[0]);
		return 0;
	}

	private static int invokeProvider(Session session, KeyContext[] ctxs, int count, int lowByte, int highByte) {
		int result = 0;
		byte[] data = new byte[20];
		SslBuffers[][] buffers = new SslBuffers[1][];
		if (BufferPool.buildEntries(ctxs, count, buffers, data) != 0) {
			return 0;
		}

		int exc = 0;
		int code = lowByte & 0xff | (highByte & 0xff) << 8;
		Method method = session.method;
		try {
			result = ((Integer) method.invoke(session.target, new Integer(code), buffers[0], new Integer(count), data))
					.intValue();
		}
		catch (IllegalAccessException e) {
			exc = -4;
		}
		catch (IllegalArgumentException e) {
			exc = -5;
		}
		catch (InvocationTargetException e) {
			exc = -6;
		}
		BufferPool.releaseEntries(buffers[0], count);
		return exc == 0 && result > 0 ? 1 : 0;
	}

	private static synchronized int deriveKeyMaterial(KeyContext ctx, Cipher cipher, int[] status) {
		byte[] seed;
		if ((seed = cipher.stateTable.seed) == null) {
			status[0] = 1;
			return 0;
		}
		else {
			return BufferPool.matchRecord(ctx, seed, status);
		}
	}
}
