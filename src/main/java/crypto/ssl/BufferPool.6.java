/*
 * Validates length-prefixed records against a prefix taken from the handshake state's ticket
 * table, classifies encoded entries through a static lookup table, releases the block sets held by
 * handshake frames, and reads a one-byte flag or a big-endian unsigned integer. Every public
 * method returns 0 on success or a negative status code, and hands its results back through
 * one-element arrays. The static arrays and strings read by lookupValue must be filled before
 * lookupValue or decodeEntry runs.
 */
package crypto.ssl;

public final class BufferPool {

    private static int[] groupA;

    private static int[] lengthTable;

    private static int[] codeTable;

    private static int[] emptyIndexesF;

    private static String dataString;

    private static String nameA;

    private static String alphabetText;

    private static String endTag;

    private static String fileLabel;

    private static int[] indexValues;

    /**
     * recordData holds a 2-byte big-endian entry count, then that many entries, each a 2-byte
     * length counted in 2-byte units followed by its bytes; for example, prefix 00 01 AB CD has
     * prefixBytes 2 and matches the record 00 01 00 01 AB CD.
     */
    public static int matchRecord(HandshakeState state, byte[] recordData, int[] matchOut) {
        int pos = 0;
        byte[][] prefixOut = new byte[1][];

        if (state == null || recordData == null || matchOut == null) {
            return -2540;
        }

        // matchOut is set to 1 before validation, so every later error and every no-match result
        // leaves it at 1.
        matchOut[0] = 1;
        if (recordData.length < 2) {
            return -2541;
        }
        int count = ((recordData[0] & 0xFF) << 8) | (recordData[1] & 0xFF);
        pos += 2;

        if (count <= 0) {
            return -2541;
        }

        ParsedBlock ticketTable = state.ticketTable;
        prefixOut[0] = null;
        int rc = extractPayload(ticketTable, prefixOut);
        if (rc != 0) {
            return rc;
        }

        byte[] prefix = prefixOut[0];
        // A missing prefix returns rc, which is 0 here, so the caller sees success with no match.
        if (prefix == null) {
            return rc;
        }

        // The prefix's first two bytes give its length in 2-byte units, and its data starts at
        // index 2.
        int prefixLen = ((prefix[0] & 0xFF) << 8) | (prefix[1] & 0xFF);
        int prefixBytes = prefixLen << 1;

        do {
            if (recordData.length - pos < 2) {
                return -2541;
            }
            int candidateLen = ((recordData[pos] & 0xFF) << 8) | (recordData[pos + 1] & 0xFF);
            pos += 2;
            int candidateBytes = candidateLen << 1;
            // This bounds check keeps the byte comparison below inside recordData.
            if (candidateBytes > recordData.length - pos) {
                return -2541;
            }

            if (candidateBytes == prefixBytes) {
                int cmpLen = prefixBytes;
                int p1 = pos;
                int p2 = 2;

                // Stops at the first differing byte, so cmpLen reaches 0 only when every byte
                // matched.
                while (recordData[p1++] == prefix[p2++]) {
                    if (--cmpLen == 0) {
                        break;
                    }
                }

                if (cmpLen == 0) {
                    matchOut[0] = 0;
                    return 0;
                }
            }

            pos += candidateBytes;
        } while (--count != 0);

        return 0;
    }

    /**
     * Scans the entries of emptyIndexesF in order; each one is a position in dataString where the
     * char at +1 is a flag byte, the char at +2 is a length, and the key bytes start at +3. The
     * matching position i also selects the result from groupA.
     */
    private static int lookupValue(ByteRange keyRange, int expectedType, int[] valueOut) {
        // the lookup table holds 17 entries
        int remaining = 17;
        int i = 0;

        if (keyRange == null) {
            return -1480;
        }

        byte[] keyData = keyRange.data;
        int keyOff = keyRange.offset;
        int keyLen = keyRange.length;
        if (keyData == null || keyLen <= 0) {
            return -1481;
        }

        int index;
        do {
            index = emptyIndexesF[i];
            int itemLen = (byte) dataString.charAt(index + 2) & 0xFF;

            if (compareBytesToString(keyData, keyOff, keyLen, dataString, index + 3, itemLen) == 0) {
                break;
            }

            i++;
        } while (--remaining != 0);

        // A match on the last entry breaks with remaining at 1, so reaching 0 always means no
        // entry matched.
        if (remaining == 0) {
            return -1482;
        }

        // All bits of expectedType must be set in the entry's flag byte; with expectedType 8, a
        // flag byte without bit 3 is rejected.
        if (expectedType != 0
                && (((byte) dataString.charAt(index + 1) & 0xFF & expectedType) != expectedType)) {
            return -1483;
        }

        valueOut[0] = groupA[i];
        return 0;
    }

    /**
     * typeVal and lenIdx are set to -1 first and are overwritten with kind and variant only when
     * the whole decode succeeds.
     */
    public static int decodeEntry(ByteRange entry, ByteRange typeOut, int[] typeVal, int[] lenIdx) {
        int variant = 0;
        int kind;
        int tableIndex;
        int dynamicIndex;
        String tableRef;
        int errorCode;

        int[] valueHolder = new int[1];
        StringTable[] reqHolder = new StringTable[1];

        if (entry == null || typeOut == null || typeVal == null || lenIdx == null) {
            return -1620;
        }

        typeVal[0] = -1;
        lenIdx[0] = -1;

        int rc = lookupValue(entry, 8, valueHolder);
        if (rc != 0) {
            return rc;
        }

        int code;
        // Code 38 gives kind 2 and variant 5, and 39 gives kind 2 and variant 6; codes 40 and 67
        // give kind 0 and variant 2, 42 gives variant 3, 65 gives 0 and 66 gives 1; code 47 uses
        // alphabetText with kind 2 and variant 4.
        switch (code = valueHolder[0]) {
            case 38:
            case 39:
                kind = 2;
                variant = 6;
                if (code == 38) {
                    variant = 5;
                }
                tableIndex = 1;
                dynamicIndex = 1;
                tableRef = nameA;
                errorCode = -1622;
                break;

            case 40:
            case 42:
            case 65:
            case 66:
            case 67:
                kind = 0;
                tableIndex = 1;
                dynamicIndex = 1;
                tableRef = nameA;
                errorCode = -1621;
                switch (code) {
                    case 40:
                    case 67:
                        variant = 2;
                        break;
                    case 42:
                        variant = 3;
                        break;
                    case 65:
                        variant = 0;
                        break;
                    case 66:
                        variant = 1;
                        break;
                    default:
                        break;
                }
                break;

            case 47:
                kind = 2;
                variant = 4;
                tableIndex = 3;
                dynamicIndex = 4;
                tableRef = alphabetText;
                errorCode = -1622;
                break;

            default:
                return -1623;
        }

        if (allocBlock(reqHolder, tableIndex) != 0) {
            return -1624;
        }

        StringTable req = reqHolder[0];
        ByteRange[] items = req.items;

        byte[] jsonData = typeOut.data;
        int jsonOff = typeOut.offset;
        int jsonLen = typeOut.length;

        // When typeOut carries no data, no instructions run and rc is still the 0 from
        // lookupValue, so the kind and variant are returned.
        if (jsonData != null) {
            if (applyInstructions(jsonData, jsonOff, jsonLen, tableRef, dynamicIndex, req.items, 0) != 0) {
                rc = errorCode;
            }

            // For code 47, the first three items must still be empty after the instructions are
            // applied, or the entry is rejected.
            if (kind == 2 && variant == 4
                    && (items[0].data != null || items[1].data != null || items[2].data != null)) {
                rc = errorCode;
            }
        }

        // The table is released before the error check, so it is freed on both the failure path
        // and the success path.
        if (req != null) {
            releaseBlock(req);
        }

        if (rc != 0) {
            return rc;
        }

        typeVal[0] = kind;
        lenIdx[0] = variant;
        return rc;
    }

    /**
     * Releases slots from index count-1 down to 0, so count must be positive and no larger than
     * slots.length.
     */
    public static void wipeSlots(ParsedBlock[] slots, int count) {
        if (slots == null || count == 0) {
            return;
        }

        do {
            --count;
            releaseBlockSet(slots[count]);
        } while (count != 0);
    }

    /**
     * Releases every block-set field of the frame, then drops the roundKeys and workWords
     * references; a null frame is ignored.
     */
    public static void wipeFrame(HandshakeState frame) {
        if (frame == null) {
            return;
        }

        releaseBlockSet(frame.inputKey);
        releaseBlockSet(frame.outputKey);
        releaseBlockSet(frame.ivState);
        releaseBlockSet(frame.macKey);
        releaseBlockSet(frame.sequence);
        releaseBlockSet(frame.prevSequence);
        releaseBlockSet(frame.keyBlock);
        releaseBlockSet(frame.hashState);
        releaseBlockSet(frame.tempA);
        releaseBlockSet(frame.tempB);
        releaseBlockSet(frame.ticketTable);
        releaseBlockSet(frame.recordBuffer);
        releaseBlockSet(frame.headerBuffer);
        releaseBlockSet(frame.nonce);
        releaseBlockSet(frame.cookie);
        releaseBlockSet(frame.sessionId);
        releaseBlockSet(frame.masterSecret);
        releaseBlockSet(frame.preMaster);
        releaseBlockSet(frame.clientRandom);
        releaseBlockSet(frame.serverRandom);
        releaseBlockSet(frame.handshakeHash);
        releaseBlockSet(frame.peerCert);
        releaseBlockSet(frame.localCert);
        releaseBlockSet(frame.cipherSpec);
        releaseBlockSet(frame.macSpec);
        releaseBlockSet(frame.compSpec);
        releaseBlockSet(frame.finishedBuf);
        releaseBlockSet(frame.verifyData);

        frame.roundKeys = null;
        frame.workWords = null;
    }

    /**
     * Processes frames in reverse order, from count-1 down to 0, with the same bounds rule as
     * wipeSlots.
     */
    public static void wipeFrames(HandshakeState[] frames, int count) {
        if (frames == null || count == 0) {
            return;
        }

        do {
            --count;
            wipeFrame(frames[count]);
        } while (count != 0);
    }

    /**
     * An absent or empty item counts as flag 0 with success, while a present item must be exactly
     * one byte long; any nonzero byte gives 1.
     */
    public static int readFlag(StringTable source, int index, int[] flagOut) {
        ByteRange[] srcItems;
        if (source == null || flagOut == null || (srcItems = source.items) == null) {
            return -1;
        }

        if (index >= source.count) {
            return -2;
        }

        ByteRange data;
        if ((data = srcItems[index]) == null || data.data == null || data.length <= 0) {
            flagOut[0] = 0;
            return 0;
        }

        byte[] rawData2 = data.data;
        int rawOff2 = data.offset;
        int rawLen2 = data.length;
        int offset = rawOff2;
        byte[] raw = rawData2;
        if (rawData2 == null || flagOut == null) {
            return -1;
        }

        if (rawLen2 != 1) {
            return -2831;
        }

        flagOut[0] = 0;
        if (raw[offset] != 0) {
            flagOut[0] = 1;
        }
        return 0;
    }

    /**
     * Reads up to four bytes as a big-endian value after skipping at most one leading zero byte,
     * so 00 80 00 00 00 is accepted as 0x80000000, which is negative as an int.
     */
    public static int readUInt(byte[] data, int off, int len, int[] valueOut) {
        int value = 0;

        if (data == null || valueOut == null) {
            return -1;
        }

        if (len <= 0) {
            return -1231;
        }

        // skip a leading zero byte
        if (data[off] == 0) {
            --len;
            ++off;
        }

        if (len > 4) {
            return -1231;
        }

        for (; len != 0; --len) {
            value = (value << 8) | (data[off++] & 0xFF);
        }

        valueOut[0] = value;
        return 0;
    }
}
