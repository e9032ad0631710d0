package crypto.ssl;

import app.audio.AudioBuffer;
import app.awt.AwtUtils;

public class SslSession
{
    private static String emptyText2 = "";
    private static String emptyLabel = "";
    private static byte[] emptyBytes = {};
    private static byte[] emptyBytes2 = {};
    private static String masterSecretLabel = "master secret";
    private static String keyExpansionLabel = "key expansion";
    private static String clientWriteKeyLabel = "client write key";
    private static String serverWriteKeyLabel = "server write key";
    private static String ivBlockLabel = "IV block";
    private static String serverFinishedLabel = "server finished";
    private static String clientFinishedLabel = "client finished";
    private int activeCount = 0;
    private Cipher[] connections = null;
    private int sessionCount = 0;
    private int activeCount2 = 0;
    private static Class cachedClass;

    // The suite table holds records of 11 characters each.
    private static int indexOfSymbol(byte symbol)
    {
        int index = 0;
        int remaining = 31;
        do
        {
            if ((byte) emptyText.charAt(index) == symbol)
            {
                return index;
            }
            index += 11;
        } while (--remaining != 0);
        return -1;
    }

    private static int loadCipherSuite(Cipher cipher, int suite)
    {
        if (suite >> 8 != 0)
        {
            return 0;
        }
        int pos;
        for (pos = 31; pos >= 0 && ((byte) emptyLabel.charAt(pos) & 0xff) != (byte) suite; pos--)
        {
        }
        if (pos < 0)
        {
            return 0;
        }
        int symbolIndex;
        if ((symbolIndex = indexOfSymbol((byte) suite)) == -1)
        {
            return 0;
        }
        cipher.tagM = (short) suite;
        cipher.flagAd = (byte) emptyText.charAt(symbolIndex + 10);
        cipher.flagAf = (byte) emptyText.charAt(symbolIndex + 1);
        cipher.flagAk = (byte) emptyText.charAt(symbolIndex + 8);
        cipher.flagAg = (byte) emptyText.charAt(symbolIndex + 2);
        cipher.flagAm = (byte) emptyText.charAt(symbolIndex + 3);
        cipher.flagAl = (byte) emptyText.charAt(symbolIndex + 9);
        cipher.flagAh = (byte) emptyText.charAt(symbolIndex + 5);
        cipher.flagAe = (byte) emptyText.charAt(symbolIndex + 4);
        cipher.flagAi = (byte) emptyText.charAt(symbolIndex + 6);
        cipher.flagAj = (byte) emptyText.charAt(symbolIndex + 7);
        return 0;
    }

    private static int setCompressionMethod(Cipher cipher, int type)
    {
        if (type >> 8 == 0 && type != 255)
        {
            int pos;
            for (pos = 1; pos >= 0 && (emptyText2.charAt(pos) & 0xFF) != type; pos--)
            {
            }
            if (pos < 0)
            {
                return -32;
            }
            cipher.flagL = (byte) type;
            return 0;
        }
        return -33;
    }

    private static void setWriteReady(Cipher cipher, int mode)
    {
        if (mode == 0)
        {
            cipher.flagAV = 0;
            return;
        }
        cipher.flagBc = 0;
    }

    private static void resetCipherState(Cipher cipher)
    {
        cipher.flagAp = 0;
        cipher.flagAq = 0;
        cipher.flagAr = 0;
        cipher.flagAF = 0;
        cipher.flagAG = 0;
        cipher.flagAH = 0;
        setWriteReady(cipher, 0);
        setWriteReady(cipher, 1);
        zeroBytes(cipher.keyY, 32);
        zeroBytes(cipher.keyZ, 32);
        cipher.flagAl = 0;
        cipher.flagAh = 0;
        cipher.flagAi = 0;
        zeroInts(cipher.digestAv, 8);
        zeroInts(cipher.keyAL, 8);
        AudioBuffer.resetDigest(cipher.roundKeysAn);
        AwtUtils.initDigestState(cipher.roundKeysAo);
    }

    private static int activateCipherState(Cipher cipher, int direction)
    {
        int side;
        if (cipher.flagK == 1)
        {
            side = 0;
        }
        else
        {
            side = 1;
        }
        if (direction == 0)
        {
            if (cipher.flagAV == 0)
            {
                return -122;
            }
            cipher.flagAp = cipher.flagAW;
            cipher.flagAq = cipher.flagAX;
            cipher.flagAr = cipher.flagAY;
            System.arraycopy(cipher.digestAZ, 0, cipher.digestAs, 0, cipher.flagAl);
            System.arraycopy(cipher.digestBa, 0, cipher.digestAt, 0, cipher.flagAh);
            System.arraycopy(cipher.digestBb, 0, cipher.digestAu, 0, cipher.flagAi);
            zeroInts(cipher.digestAv, 8);
            switch (cipher.flagAY)
            {
                case 1:
                    hmacMd5(cipher.wordsAw, cipher.wordsAx, cipher.digestAZ, cipher.flagAl, side);
                    break;
                case 2:
                    hmacSha1(cipher.wordsAw, cipher.wordsAx, cipher.digestAZ, cipher.flagAl, side);
                    break;
            }
            int result;
            if ((result = initAlgorithm(cipher, 0, cipher.flagAX)) != 0)
            {
                return result;
            }
            return initAudioBlock(cipher, 0, cipher.flagAW & 0xff);
        }
        if (cipher.flagBc == 0)
        {
            return -121;
        }
        cipher.flagAF = cipher.flagBd;
        cipher.flagAG = cipher.flagBe;
        cipher.flagAH = cipher.flagBf;
        System.arraycopy(cipher.digestBg, 0, cipher.keyAI, 0, cipher.flagAl);
        System.arraycopy(cipher.digestBh, 0, cipher.keyAJ, 0, cipher.flagAh);
        System.arraycopy(cipher.digestBi, 0, cipher.keyAK, 0, cipher.flagAi);
        zeroInts(cipher.keyAL, 8);
        switch (cipher.flagBf)
        {
            case 1:
                hmacMd5(cipher.wordsAM, cipher.wordsAN, cipher.digestBg, cipher.flagAl, side);
                break;
            case 2:
                hmacSha1(cipher.wordsAM, cipher.wordsAN, cipher.digestBg, cipher.flagAl, side);
                break;
        }
        int result;
        if ((result = initAlgorithm(cipher, 1, cipher.flagBe)) != 0)
        {
            return result;
        }
        return initAudioBlock(cipher, 1, cipher.flagBd & 0xff);
    }

    // Adds one to the 8-byte big-endian sequence number.
    private static void incrementSequence(byte[] sequence)
    {
        int index = 7;
        int carry = 1;
        do
        {
            int sum = carry + (sequence[index] & 0xff);
            sequence[index] = (byte) sum;
            carry = sum >> 8 & 0xff;
        } while (--index >= 0);
    }

    private static void computeRecordMac(byte[] record, int length, byte[] mac, int macOffset, byte[] seq, int[] inner, int[] outer, int mode, int extra)
    {
        int[] state = new int[24];
        System.arraycopy(inner, 0, state, 0, 24);
        AudioBuffer.updateDigest(state, seq, 0, 8);
        switch (mode)
        {
            case 1:
                AudioBuffer.updateDigest(state, record, 0, 1);
                AudioBuffer.updateDigest(state, record, 3, length - 3 + 5);
                break;
            case 2:
                AudioBuffer.updateDigest(state, record, 0, length + 5);
                break;
            default:
                if (extra == 0)
                {
                    AudioBuffer.updateDigest(state, record, 0, length + 5);
                    break;
                }
                int payloadLength = length - extra;
                record[4] = (byte) payloadLength;
                record[3] = (byte) (payloadLength >> 8);
                AudioBuffer.updateDigest(state, record, 0, 5);
                AudioBuffer.updateDigest(state, record, extra + 5, payloadLength);
                record[4] = (byte) length;
                record[3] = (byte) (length >> 8);
                break;
        }
        AudioBuffer.finishDigest(state, mac, macOffset);
        System.arraycopy(outer, 0, state, 0, 24);
        AudioBuffer.updateDigest(state, mac, macOffset, 16);
        AudioBuffer.finishDigest(state, mac, macOffset);
    }

    private static void computeRecordMacAlt(byte[] record, int length, byte[] mac, int macOffset, byte[] seq, int[] inner, int[] outer, int mode, int extra)
    {
        int[] state = new int[24];
        System.arraycopy(inner, 0, state, 0, 24);
        AwtUtils.updateDigest(state, seq, 0, 8);
        switch (mode)
        {
            case 1:
                AwtUtils.updateDigest(state, record, 0, 1);
                AwtUtils.updateDigest(state, record, 3, length - 3 + 5);
                break;
            case 2:
                AwtUtils.updateDigest(state, record, 0, length + 5);
                break;
            default:
                if (extra == 0)
                {
                    AwtUtils.updateDigest(state, record, 0, length + 5);
                    break;
                }
                int payloadLength = length - extra;
                record[4] = (byte) payloadLength;
                record[3] = (byte) (payloadLength >> 8);
                AwtUtils.updateDigest(state, record, 0, 5);
                AwtUtils.updateDigest(state, record, extra + 5, payloadLength);
                record[4] = (byte) length;
                record[3] = (byte) (length >> 8);
                break;
        }
        AwtUtils.finishDigest(state, mac, macOffset);
        System.arraycopy(outer, 0, state, 0, 24);
        AwtUtils.updateDigest(state, mac, macOffset, 20);
        AwtUtils.finishDigest(state, mac, macOffset);
    }

    private static void updateCipherContexts(Cipher cipher, byte[] data, int offset, int length)
    {
        int[] innerState = cipher.roundKeysAn;
        int[] outerState = cipher.roundKeysAo;
        AudioBuffer.updateDigest(innerState, data, offset, length);
        AwtUtils.updateDigest(outerState, data, offset, length);
    }

    private static int switchCipherContexts(Cipher cipher)
    {
        byte[][] hashOut = new byte[1][];
        int[] sizeOut = new int[1];
        HandlerTable table;
        HandlerTable table2;
        int sourceType;
        BigNumber peer;
        table = cipher.tableU;
        table2 = cipher.tableV;
        if (cipher.flagD == 0)
        {
            if (table == null || table2 == null)
            {
                return -1;
            }
            MultiPrecisionMath.clear(table2.timeoutHandler);
            table2.timeoutHandler = table.timeoutHandler;
            table.timeoutHandler = null;
            AudioBuffer.releaseTable(table);
            cipher.tableU = null;
            if (AudioBuffer.exportTable(hashOut, sizeOut, table2) != 0)
            {
                return -21;
            }
            AudioBuffer.releaseTable(table2);
            cipher.tableV = null;
        }
        else
        {
            if (table == null)
            {
                return -1;
            }
            if (table2 == null)
            {
                sourceType = table.readHandler.type;
                if ((table2 = AudioBuffer.createTable(sourceType, 0, table.connectHandler.type, sourceType, sourceType)) == null)
                {
                    return -20;
                }
                MultiPrecisionMath.copy(table2.readHandler, table.readHandler);
                MultiPrecisionMath.copy(table2.connectHandler, table.connectHandler);
                if (AudioBuffer.initTable(table2) != 0)
                {
                    return -21;
                }
                cipher.tableX = table2;
            }
            peer = table.flushHandler;
            table.flushHandler = table2.flushHandler;
            table2.flushHandler = null;
            MultiPrecisionMath.clear(peer);
            if (AudioBuffer.exportTable(hashOut, sizeOut, table) != 0)
            {
                return -22;
            }
            AudioBuffer.releaseTable(table);
            cipher.tableU = null;
            AudioBuffer.releaseTable(cipher.tableV);
            cipher.tableV = null;
        }
        cipher.sizeAa = sizeOut[0];
        cipher.bufferAb = hashOut[0];
        return 0;
    }

    // With flagK == 1 the SSL 3.0 derivation is used, otherwise the TLS PRF.
    private static void deriveMasterSecret(Cipher cipher)
    {
        int blockIndex = 1;
        int outPos = 0;
        int rounds = 3;
        int size = cipher.sizeAa;
        byte[] seedA = cipher.keyY;
        byte[] seedB = cipher.keyZ;
        byte[] outBuf = cipher.bufferAc;
        byte[] hash = cipher.bufferAb;
        byte[] labelBuf = new byte[64];
        int[] state = new int[24];
        if (cipher.flagK == 1)
        {
            do
            {
                byte fill = (byte) (blockIndex + 64);
                int labelPos = 0;
                int n = blockIndex;
                do
                {
                    labelBuf[labelPos++] = fill;
                }
                while (--n != 0);
                AwtUtils.initDigestState(state);
                AwtUtils.updateDigest(state, labelBuf, 0, blockIndex);
                AwtUtils.updateDigest(state, hash, 0, size);
                AwtUtils.updateDigest(state, seedB, 0, 32);
                AwtUtils.updateDigest(state, seedA, 0, 32);
                AwtUtils.finishDigest(state, labelBuf, 0);
                AudioBuffer.resetDigest(state);
                AudioBuffer.updateDigest(state, hash, 0, size);
                AudioBuffer.updateDigest(state, labelBuf, 0, 20);
                AudioBuffer.finishDigest(state, outBuf, outPos);
                outPos += 16;
                blockIndex++;
            }
            while (--rounds != 0);
        }
        else
        {
            System.arraycopy(seedB, 0, labelBuf, 0, 32);
            System.arraycopy(seedA, 0, labelBuf, 32, 32);
            tlsPrf(hash, 0, size, masterSecretLabel, 13, labelBuf, 64, outBuf, 0, 48);
        }
        zeroBytes(hash, size);
        cipher.bufferAb = null;
        cipher.sizeAa = 0;
    }

    private static void expandKeyBlock(Cipher cipher)
    {
        int blockIndex = 1;
        int ivSize = 0;
        int outPos = 0;
        byte[] seedA = cipher.keyY;
        byte[] seedB = cipher.keyZ;
        byte[] outBuf = cipher.bufferAc;
        byte[] labelBuf = new byte[64];
        byte[] keyBlock = new byte[144];
        byte[] ivBuf = new byte[16];
        int[] state = new int[24];
        int keyLen = cipher.flagAl & 0xff;
        int macLen = cipher.flagAe & 0xff;
        if (cipher.flagAg == 1)
        {
            ivSize = cipher.flagAi & 0xff;
        }
        int total = keyLen + macLen + ivSize << 1;
        if (cipher.flagK == 1)
        {
            int rounds = (total + 16 - 1) / 16;
            do
            {
                byte fill = (byte) (blockIndex + 64);
                int labelPos = 0;
                int n = blockIndex;
                do
                {
                    labelBuf[labelPos++] = fill;
                }
                while (--n != 0);
                AwtUtils.initDigestState(state);
                AwtUtils.updateDigest(state, labelBuf, 0, blockIndex);
                AwtUtils.updateDigest(state, outBuf, 0, 48);
                AwtUtils.updateDigest(state, seedA, 0, 32);
                AwtUtils.updateDigest(state, seedB, 0, 32);
                AwtUtils.finishDigest(state, labelBuf, 0);
                AudioBuffer.resetDigest(state);
                AudioBuffer.updateDigest(state, outBuf, 0, 48);
                AudioBuffer.updateDigest(state, labelBuf, 0, 20);
                AudioBuffer.finishDigest(state, keyBlock, outPos);
                outPos += 16;
                blockIndex++;
            }
            while (--rounds != 0);
        }
        else
        {
            System.arraycopy(seedA, 0, labelBuf, 0, 32);
            System.arraycopy(seedB, 0, labelBuf, 32, 32);
            tlsPrf(outBuf, 0, 48, keyExpansionLabel, 13, labelBuf, 64, keyBlock, 0, total);
        }
        byte[] writeKeyA;
        byte[] writeKeyB;
        byte[] macA;
        byte[] macB;
        byte[] ivA;
        byte[] ivB;
        if (cipher.flagD == 0)
        {
            writeKeyA = cipher.digestAZ;
            writeKeyB = cipher.digestBg;
            macA = cipher.digestBa;
            macB = cipher.digestBh;
            ivA = cipher.digestBb;
            ivB = cipher.digestBi;
        }
        else
        {
            writeKeyA = cipher.digestBg;
            writeKeyB = cipher.digestAZ;
            macA = cipher.digestBh;
            macB = cipher.digestBa;
            ivA = cipher.digestBi;
            ivB = cipher.digestBb;
        }
        System.arraycopy(keyBlock, 0, writeKeyA, 0, keyLen);
        System.arraycopy(keyBlock, keyLen, writeKeyB, 0, keyLen);
        int macOffset = keyLen + keyLen;
        if (cipher.flagAm == 1)
        {
            System.arraycopy(keyBlock, macOffset, macA, 0, macLen);
            int ivOffset = macOffset + macLen;
            System.arraycopy(keyBlock, ivOffset, macB, 0, macLen);
            int tailOffset = ivOffset + macLen;
            if (ivSize != 0)
            {
                System.arraycopy(keyBlock, tailOffset, ivA, 0, ivSize);
                System.arraycopy(keyBlock, tailOffset + ivSize, ivB, 0, ivSize);
            }
        }
        else if (cipher.flagK == 1)
        {
            AudioBuffer.resetDigest(state);
            AudioBuffer.updateDigest(state, keyBlock, macOffset, macLen);
            AudioBuffer.updateDigest(state, seedB, 0, 32);
            AudioBuffer.updateDigest(state, seedA, 0, 32);
            AudioBuffer.finishDigest(state, macA, 0);
            int ivOffset = macOffset + macLen;
            AudioBuffer.resetDigest(state);
            AudioBuffer.updateDigest(state, keyBlock, ivOffset, macLen);
            AudioBuffer.updateDigest(state, seedA, 0, 32);
            AudioBuffer.updateDigest(state, seedB, 0, 32);
            AudioBuffer.finishDigest(state, macB, 0);
            if (cipher.flagAg == 1)
            {
                AudioBuffer.resetDigest(state);
                AudioBuffer.updateDigest(state, seedB, 0, 32);
                AudioBuffer.updateDigest(state, seedA, 0, 32);
                AudioBuffer.finishDigest(state, ivA, 0);
                AudioBuffer.resetDigest(state);
                AudioBuffer.updateDigest(state, seedA, 0, 32);
                AudioBuffer.updateDigest(state, seedB, 0, 32);
                AudioBuffer.finishDigest(state, ivB, 0);
            }
        }
        else
        {
            System.arraycopy(seedB, 0, labelBuf, 0, 32);
            System.arraycopy(seedA, 0, labelBuf, 32, 32);
            tlsPrf(keyBlock, macOffset, macLen, clientWriteKeyLabel, 16, labelBuf, 64, macA, 0, 16);
            tlsPrf(keyBlock, macOffset + macLen, macLen, serverWriteKeyLabel, 16, labelBuf, 64, macB, 0, 16);
            if (cipher.flagAg == 1)
            {
                tlsPrf(null, 0, 0, ivBlockLabel, 8, labelBuf, 64, ivBuf, 0, 16);
                System.arraycopy(ivBuf, 0, ivA, 0, ivSize);
                System.arraycopy(ivBuf, ivSize, ivB, 0, ivSize);
            }
        }
    }

    private static void computeFinishedVerify(Cipher cipher, byte[] seed)
    {
        byte[] outBuf = cipher.bufferAc;
        int[] inner = new int[24];
        int[] outer = new int[24];
        System.arraycopy(cipher.roundKeysAn, 0, inner, 0, 24);
        System.arraycopy(cipher.roundKeysAo, 0, outer, 0, 24);
        if (cipher.flagK == 1)
        {
            byte[] ipad = new byte[48];
            byte[] opad = new byte[48];
            int pos = 48;
            do
            {
                pos--;
                ipad[pos] = 54;
                opad[pos] = 92;
            }
            while (pos != 0);
            AudioBuffer.updateDigest(inner, outBuf, 0, 48);
            AudioBuffer.updateDigest(inner, ipad, 0, 48);
            AudioBuffer.finishDigest(inner, seed, 0);
            AudioBuffer.resetDigest(inner);
            AudioBuffer.updateDigest(inner, outBuf, 0, 48);
            AudioBuffer.updateDigest(inner, opad, 0, 48);
            AudioBuffer.updateDigest(inner, seed, 0, 16);
            AudioBuffer.finishDigest(inner, seed, 0);
            AwtUtils.updateDigest(outer, outBuf, 0, 48);
            AwtUtils.updateDigest(outer, ipad, 0, 40);
            AwtUtils.finishDigest(outer, seed, 16);
            AwtUtils.initDigestState(outer);
            AwtUtils.updateDigest(outer, outBuf, 0, 48);
            AwtUtils.updateDigest(outer, opad, 0, 40);
            AwtUtils.updateDigest(outer, seed, 16, 20);
            AwtUtils.finishDigest(outer, seed, 16);
        }
        else
        {
            AudioBuffer.finishDigest(inner, seed, 0);
            AwtUtils.finishDigest(outer, seed, 16);
        }
    }

    private static void computeFinishedMessage(Cipher cipher, byte[] out, int offset, int side)
    {
        int cursor = offset;
        byte kind = cipher.flagK;
        String label = null;
        byte[] sender = null;
        byte[] outBuf = cipher.bufferAc;
        byte[] digest = new byte[36];
        int[] inner = new int[24];
        int[] outer = new int[24];
        System.arraycopy(cipher.roundKeysAn, 0, inner, 0, 24);
        System.arraycopy(cipher.roundKeysAo, 0, outer, 0, 24);
        int senderLen;
        if (side == 0)
        {
            if (kind == 1)
            {
                sender = emptyBytes;
                senderLen = 4;
            }
            else
            {
                label = serverFinishedLabel;
                senderLen = 15;
            }
        }
        else if (kind == 1)
        {
            sender = emptyBytes2;
            senderLen = 4;
        }
        else
        {
            label = clientFinishedLabel;
            senderLen = 15;
        }
        if (kind == 1)
        {
            byte[] ipad = new byte[48];
            byte[] opad = new byte[48];
            int pos = 48;
            do
            {
                pos--;
                ipad[pos] = 54;
                opad[pos] = 92;
            }
            while (pos != 0);
            AudioBuffer.updateDigest(inner, sender, 0, senderLen);
            AudioBuffer.updateDigest(inner, outBuf, 0, 48);
            AudioBuffer.updateDigest(inner, ipad, 0, 48);
            AudioBuffer.finishDigest(inner, out, offset);
            AudioBuffer.resetDigest(inner);
            AudioBuffer.updateDigest(inner, outBuf, 0, 48);
            AudioBuffer.updateDigest(inner, opad, 0, 48);
            AudioBuffer.updateDigest(inner, out, offset, 16);
            AudioBuffer.finishDigest(inner, out, offset);
            cursor += 16;
            AwtUtils.updateDigest(outer, sender, 0, senderLen);
            AwtUtils.updateDigest(outer, outBuf, 0, 48);
            AwtUtils.updateDigest(outer, ipad, 0, 40);
            AwtUtils.finishDigest(outer, out, cursor);
            AwtUtils.initDigestState(outer);
            AwtUtils.updateDigest(outer, outBuf, 0, 48);
            AwtUtils.updateDigest(outer, opad, 0, 40);
            AwtUtils.updateDigest(outer, out, cursor, 20);
            AwtUtils.finishDigest(outer, out, cursor);
        }
        else
        {
            AudioBuffer.finishDigest(inner, digest, 0);
            AwtUtils.finishDigest(outer, digest, 16);
            tlsPrf(outBuf, 0, 48, label, senderLen, digest, 36, out, offset, 12);
        }
    }

    private static int containsSupportedSuite(byte[] data)
    {
        int pos = 0;
        if (data == null)
        {
            return -1;
        }
        int remaining = (data[0] & 0xff) << 8 | data[1] & 0xff;
        pos += 2;
        if (remaining == 0 || (remaining & 1) != 0)
        {
            return -1;
        }
        do
        {
            int index;
            if ((index = indexOfSymbol((byte) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff))) == -1)
            {
                return -1;
            }
            if ((byte) emptyText.charAt(index + 3) == 1)
            {
                return 0;
            }
            pos += 2;
            remaining -= 2;
        } while (remaining > 0);
        return 1;
    }

    private static void refreshExpiry(Cipher cipher, int flag)
    {
        if (flag == 0)
        {
            return;
        }
        cipher.nonceI = System.currentTimeMillis() + 300000L;
    }


    private static synchronized void appendPendingEntry(Cipher cipher, ChunkNode chunk)
    {
        if (cipher.pairBP == null)
        {
            cipher.pairBP = chunk;
        }
        else
        {
            cipher.pairBQ.next = chunk;
        }
        cipher.pairBQ = chunk;
    }

    // Drops the head entry and returns the entry that follows it.
    private static synchronized ChunkNode pollPendingEntry(Cipher cipher)
    {
        if (cipher == null)
        {
            return null;
        }
        ChunkNode chunk;
        if ((chunk = cipher.pairBP) == null)
        {
            return null;
        }
        ChunkNode next = chunk.next;
        chunk.data = null;
        cipher.pairBP = next;
        if (next == null)
        {
            cipher.pairBQ = null;
        }
        return next;
    }

    private void releaseSession(Cipher cipher, int flag)
    {
        int slot;
        synchronized (this)
        {
            if ((slot = cipher.countR) == 0)
            {
                return;
            }
            cipher.countR = 0;
            connections[slot - 1] = null;
            sessionCount--;
            if (sessionCount == 0)
            {
                activeCount2 = 0;
            }
            else if (slot == activeCount2)
            {
                activeCount2--;
            }
        }
        int flagValue;
        if (flag == -30000)
        {
            flagValue = 1;
        }
        else
        {
            flagValue = 0;
        }
        control(4, slot, null, flagValue, flag, cipher);
        clearSessionState(cipher);
    }

    private static synchronized void appendBuffer(Cipher cipher, ByteChain buffer)
    {
        if (buffer.flags == 0)
        {
            buffer.type = cipher.flagK;
            if (cipher.engineBv == null)
            {
                cipher.engineBv = buffer;
            }
            else
            {
                cipher.engineBw.next = buffer;
            }
            cipher.engineBw = buffer;
            return;
        }
        byte type;
        if ((type = cipher.flagK) == 0)
        {
            if ((cipher.flagE & 4) != 0)
            {
                type = 3;
            }
            else if ((cipher.flagE & 2) != 0)
            {
                type = 2;
            }
            else
            {
                type = 1;
            }
        }
        buffer.type = type;
        if (cipher.engineBt == null)
        {
            cipher.engineBt = buffer;
        }
        else
        {
            cipher.engineBu.next = buffer;
        }
        cipher.engineBu = buffer;
    }

    private static synchronized ByteChain pollBuffer(Cipher cipher, int which)
    {
        if (cipher == null)
        {
            return null;
        }
        ByteChain buffer;
        if (which == 0)
        {
            buffer = cipher.engineBv;
        }
        else
        {
            buffer = cipher.engineBt;
        }
        if (buffer == null)
        {
            return null;
        }
        ByteChain next = buffer.next;
        if (which == 0)
        {
            cipher.engineBv = next;
            if (next == null)
            {
                cipher.engineBw = null;
            }
        }
        else
        {
            cipher.engineBt = next;
            if (next == null)
            {
                cipher.engineBu = null;
            }
        }
        return next;
    }

    private static ByteChain newBuffer(int size, byte type)
    {
        byte[] data = null;
        ByteChain buffer = new ByteChain();
        if (size != 0)
        {
            data = new byte[size];
        }
        buffer.next = null;
        buffer.data = data;
        buffer.offset = 0;
        buffer.length = 0;
        buffer.flags = type;
        buffer.type = 0;
        return buffer;
    }
}
