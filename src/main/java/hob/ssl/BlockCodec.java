/*
 * Parses and builds lists of byte items, each item prefixed by its own length and the whole list
 * by a total length, and turns decoded name, serial and encoded blocks into display text.
 * parseRecords and parseStrings check a list in one pass, then walk it again to turn its non-empty
 * items into frames or parsed blocks. buildSequence writes the layout parseRecords reads, through
 * encodeToBytes and encodeWithOffset. buildEntries formats each frame's names with
 * buildNameAttributes, its serial and fingerprint with hexEncode then toColonHex, and feeds every
 * encoded record into a running digest. Methods return 0 or a negative status and hand results
 * back through one-element arrays. Text outputs are a 2-byte big-endian char count followed by two
 * bytes per char.
 */
package hob.ssl;

import crypto.ssl.*;
import static crypto.ssl.BufferPool.*;

import app.audio.AudioBuffer;
import app.awt.AwtUtils;

/**
 * Holds only static methods; results travel through one-element arrays so that every method can
 * also return a status code.
 */
public final class BlockCodec {
    private static int[] lengthTable;
    private static int[] indexTable;
    private static String alphabetText;
    private static String endTag;
    private static String fileLabel;
    private static int[] scratchInts;

    /**
     * Reads a list whose 3-byte total length sits at offset 4, where each item carries a 3-byte
     * length. collect turns the non-empty items into frames, which are then ordered into a chain.
     * Returns -2040 for null arguments and 0 with frames[0] null for an empty list. Returns -2041
     * when item lengths overrun the total or no chain can be built, otherwise the status of the
     * failing helper.
     */
    public static int parseRecords(byte[] data, int length, ConnectionState[][] frames, int[] countOut, int[] sizeOut, int flags) {
        int idx = 0;
        int nonEmpty = 0;
        int[] usedCount = new int[1];
        ChainData[] blocks = new ChainData[1];
        ConnectionState[][] collectedFrames = new ConnectionState[1][];
        if (data == null || frames == null || countOut == null || sizeOut == null) {
            return -2040;
        }
        // Outputs are cleared first, so every early return of 0 leaves an empty result.
        frames[0] = null;
        countOut[0] = 0;
        sizeOut[0] = 0;
        if (length <= 0) {
            return 0;
        }
        int remaining = length;
        int pos = 4;
        // The first four bytes are not read here; the list length starts at offset 4, so items
        // start at offset 7.
        int headerLen = readUnsigned(data, 4, length, 3);
        if (headerLen < 0) {
            return headerLen;
        }
        remaining -= 3;
        pos += 3;
        if (headerLen == 0) {
            return 0;
        }
        int left = headerLen;
        // The first pass only checks and counts: each step uses 3 length bytes plus the item. A
        // total of 10 with items of 4 and 0 bytes uses 7 + 3 = 10, leaving left at 0 and nonEmpty
        // at 1; a total of 9 would end at -1 and fail with -2041.
        do {
            int entryLen = readUnsigned(data, pos, remaining, 3);
            if (entryLen < 0) {
                return entryLen;
            }
            if (entryLen != 0) {
                nonEmpty++;
            }
            entryLen += 3;
            remaining -= entryLen;
            pos += entryLen;
            left -= entryLen;
        } while (left > 0);
        if (left != 0 || remaining < 0) {
            return -2041;
        }
        if (nonEmpty == 0) {
            return 0;
        }
        // Slots are allocated only for non-empty items, so the second pass skips zero-length items
        // without using a slot.
        int allocStatus = allocBlock(blocks, nonEmpty);
        if (allocStatus != 0) {
            return allocStatus;
        }
        ChainData block = blocks[0];
        DataBuffer[] slots = block.items;
        int bytesLeft = headerLen;
        int slotPos = 7;
        // The second pass repeats the walk from offset 7 and points each slot into data itself, so
        // the slots refer to the caller's array instead of holding copies of it.
        do {
            int slotLen = readUnsigned(data, slotPos, length, 3);
            slotPos += 3;
            bytesLeft -= 3;
            if (slotLen != 0) {
                DataBuffer slot = slots[idx++];
                slot.data = data;
                slot.offset = slotPos;
                slot.length = slotLen;
            }
            slotPos += slotLen;
            bytesLeft -= slotLen;
        } while (bytesLeft > 0);
        // When equalsAt reports 0 for the last two slots, the last one is dropped, so the count
        // passed on and reported in countOut shrinks by one.
        if (nonEmpty > 1 && equalsAt(block, nonEmpty - 1, block, nonEmpty - 2) == 0) {
            slots[nonEmpty - 1] = null;
            block.count--;
            nonEmpty--;
        }
        // The block is released right after collect, whether or not collect succeeded.
        int collectStatus = collect(block, 0, flags, null, 0, collectedFrames, usedCount);
        releaseBlock(block);
        if (collectStatus != 0) {
            return collectStatus;
        }
        // frames[0] holds the unordered frames for now, while collectedFrames[0] is reused as the
        // array that receives them in chain order.
        frames[0] = collectedFrames[0];
        countOut[0] = nonEmpty;
        // sizeOut counts the list body plus its 3-byte length field, not the 4 bytes before it.
        sizeOut[0] = headerLen + 3;
        collectedFrames[0] = new ConnectionState[nonEmpty];
        ConnectionState[] inFrames = frames[0];
        ConnectionState[] outFrames = collectedFrames[0];
        int total = nonEmpty;
        int result;
        if (total == 1) {
            outFrames[0] = inFrames[0];
            result = 0;
        } else {
            int size = total;
            ConnectionState[] src2 = inFrames;
            int[] cmp = new int[1];
            int uniqueIndex;
            if (size == 1) {
                uniqueIndex = 0;
            } else {
                // the first frame is the one that no other frame matches
                int cand = 0;
                // A candidate is rejected as soon as compare, with the candidate as second
                // argument, sets cmp to 0 for some other frame. A nonzero compare return stops the
                // search with -1. When every candidate is matched, uniqueIndex is -1 and the
                // result is -2041.
                search:
                while (true) {
                    if (cand < size) {
                        ConnectionState candFrame = src2[cand];
                        int dupFound = 0;
                        for (int other = 0; other < size; other++) {
                            if (other != cand) {
                                if (compare(src2[other], candFrame, 0, cmp) != 0) {
                                    uniqueIndex = -1;
                                    break search;
                                }
                                if (cmp[0] == 0) {
                                    dupFound = 1;
                                    break;
                                }
                            }
                        }
                        if (dupFound != 0) {
                            cand++;
                        } else {
                            uniqueIndex = cand;
                            break;
                        }
                    } else {
                        uniqueIndex = -1;
                        break;
                    }
                }
            }
            int first = uniqueIndex;
            if (uniqueIndex == -1) {
                result = -2041;
            } else {
                outFrames[0] = inFrames[first];
                ConnectionState prev = inFrames[first];
                result = 0;
                // each following frame is the one the previous frame matches
                for (int k = 1; k < total; k++) {
                    ConnectionState cur = prev;
                    int n = total;
                    ConnectionState[] pool = inFrames;
                    int[] cmp2 = new int[1];
                    int j = 0;
                    int found;
                    // Scans all frames and takes the first j for which compare(cur, pool[j]) sets
                    // cmp2 to 0. With three frames where only C is unmatched, the output starts
                    // with C, then the frame C matches, then the one that frame matches. A nonzero
                    // compare return or no match fails the whole ordering with -2041.
                    while (true) {
                        if (j < n) {
                            if (compare(cur, pool[j], 0, cmp2) != 0) {
                                found = -1;
                                break;
                            }
                            if (cmp2[0] == 0) {
                                found = j;
                                break;
                            }
                            j++;
                        } else {
                            found = -1;
                            break;
                        }
                    }
                    int next = found;
                    if (found == -1) {
                        result = -2041;
                        break;
                    }
                    outFrames[k] = inFrames[next];
                    prev = inFrames[next];
                }
            }
        }
        int finalStatus = result;
        // On failure the unordered frames are wiped and the status returned; on success frames[0]
        // is switched to the ordered array.
        if (result != 0) {
            collectedFrames[0] = null;
            wipeFrames(frames[0], nonEmpty);
            return finalStatus;
        }
        frames[0] = null;
        frames[0] = collectedFrames[0];
        return finalStatus;
    }

    /**
     * Reads a list with a 2-byte total length at offset and 2-byte item lengths, and parses each
     * non-empty item into a ParsedBlock with readBlockList. offset and limit are cut to their low
     * 16 bits for the first pass. Returns -2060 for null data, blockSets or countOut, and -2061
     * when item lengths do not add up to the total. An empty list returns 0 with blockSets[0]
     * null. sizeOut may be null.
     */
    public static int parseStrings(byte[] data, int offset, int limit, Bucket[][] blockSets, int[] countOut, int[] sizeOut, int strict) {
        int status = 0;
        int nonEmpty = 0;
        int[] innerPos = new int[1];
        int[] innerLen = new int[1];
        Bucket[] one = new Bucket[1];
        if (data == null || blockSets == null || countOut == null) {
            return -2060;
        }
        blockSets[0] = null;
        countOut[0] = 0;
        if (sizeOut != null) {
            sizeOut[0] = 0;
        }
        if (limit <= 0) {
            return 0;
        }
        int remaining = limit & 0xffff;
        int pos = offset & 0xffff;
        int headerLen = readUnsigned(data, pos, remaining, 2);
        if (headerLen < 0) {
            return headerLen;
        }
        remaining -= 2;
        pos += 2;
        if (headerLen == 0) {
            return 0;
        }
        // The check needs the 2-byte lengths to fill the total exactly; it counts non-empty items
        // to size the result array. A total of 6 with items of 2 and 0 bytes gives 4 + 2 = 6 and
        // nonEmpty 1.
        int left = headerLen;
        do {
            int entryLen = readUnsigned(data, pos, remaining, 2);
            if (entryLen < 0) {
                return entryLen;
            }
            if (entryLen != 0) {
                nonEmpty++;
            }
            entryLen += 2;
            remaining -= entryLen;
            pos += entryLen;
            left -= entryLen;
        } while (left > 0);
        if (left != 0 || remaining < 0) {
            return -2061;
        }
        if (nonEmpty == 0) {
            return 0;
        }
        Bucket[] result = new Bucket[nonEmpty];
        int resultIdx = 0;
        int countLeft = nonEmpty;
        int cursor = offset + 2;
        while (true) {
            // The second pass re-reads each item length and parses non-empty items where they lie
            // in data.
            int itemLen = readUnsigned(data, cursor, limit, 2);
            cursor += 2;
            if (itemLen != 0) {
                // 48 (0x30) starts a SEQUENCE header in front of the content
                if (data[cursor] == 48) {
                    // readHeader gives the start and length of the content after the header in
                    // innerPos and innerLen, so readBlockList sees only that content. An item
                    // without a leading 48 is passed as it is.
                    status = readHeader(data, cursor, itemLen, innerPos, innerLen);
                    if (status != 0) {
                        break;
                    }
                    status = readBlockList(data, innerPos[0], innerLen[0], one);
                } else {
                    status = readBlockList(data, cursor, itemLen, one);
                }
                if (status != 0) {
                    break;
                }
                Bucket parsed = one[0];
                result[resultIdx++] = parsed;
                // Only when strict is 0 is each parsed item also passed to sortItemList, and a
                // failure there stops the walk.
                if (strict == 0) {
                    status = sortItemList(parsed);
                    if (status != 0) {
                        break;
                    }
                }
            }
            cursor += itemLen;
            countLeft--;
            if (countLeft == 0) {
                break;
            }
        }
        if (status == 0) {
            blockSets[0] = result;
            countOut[0] = nonEmpty;
            if (sizeOut != null) {
                sizeOut[0] = headerLen + 2;
            }
            return status;
        }
        // On any failure every result slot is passed to releaseBlockSet, and blockSets and
        // countOut keep their cleared values.
        int idx = 0;
        int rem = nonEmpty;
        do {
            releaseBlockSet(result[idx++]);
            rem--;
        } while (rem != 0);
        return status;
    }

    /**
     * Writes the usable slots of block as a list: prefixLen zero bytes left for the caller, a
     * total length, then each item as its length and bytes. gap is the width of every length
     * field. Slots with null data or length 0 are skipped. A block with no usable slot yields null
     * when prefixLen is 0, otherwise a zero-filled array of prefixLen bytes.
     */
    private static int buildSequence(ChainData block, int prefixLen, int gap, byte[][] out, int[] sizeOut) {
        int slot = 0;
        int total = 0;
        if (block == null || out == null || sizeOut == null) {
            return -2080;
        }
        out[0] = null;
        sizeOut[0] = 0;
        DataBuffer[] slots = block.items;
        int count;
        if ((count = block.count) == 0) {
            if (prefixLen == 0) {
                return 0;
            }
            out[0] = new byte[prefixLen];
            sizeOut[0] = prefixLen;
            return 0;
        }
        // The first pass sums each usable item plus its length field to get the size of the list
        // body.
        int left = count;
        do {
            DataBuffer s = slots[slot++];
            byte[] data = s.data;
            int len = s.length;
            if (data != null && len != 0) {
                total += len + gap;
            }
            left--;
        } while (left != 0);
        if (total == 0) {
            if (prefixLen == 0) {
                return 0;
            }
            out[0] = new byte[prefixLen];
            sizeOut[0] = prefixLen;
            return 0;
        }
        // With prefixLen 4, gap 3 and items of 5 and 2 bytes, total is 8 + 5 = 13 and outLen is
        // 20. The total goes at 4..6, the first item's length at 7..9 and its bytes at 10..14. The
        // second item's length goes at 15..17 and its bytes at 18..19.
        int outLen = total + gap + prefixLen;
        byte[] buf = new byte[outLen];
        int status;
        if ((status = writeUnsigned(buf, prefixLen, total, gap)) == 0) {
            int pos = prefixLen + gap;
            int left2 = count;
            int slotIdx = 0;
            do {
                DataBuffer s2 = slots[slotIdx++];
                byte[] data2 = s2.data;
                int len2 = s2.length;
                if (data2 != null && len2 != 0) {
                    if ((status = writeUnsigned(buf, pos, len2, gap)) != 0) {
                        break;
                    }
                    int start = pos + gap;
                    System.arraycopy(data2, s2.offset, buf, start, len2);
                    pos = len2 + start;
                }
                left2--;
            } while (left2 != 0);
        }
        // If writeUnsigned fails, the partly written buffer is dropped and out[0] stays null.
        if (status == 0) {
            out[0] = buf;
            sizeOut[0] = outLen;
            return status;
        }
        return status;
    }

    /**
     * Uses the layout parseRecords reads: the list starts after 4 unfilled bytes and every length
     * takes 3 bytes.
     */
    public static int encodeToBytes(ChainData block, byte[][] out, int[] sizeOut) {
        return buildSequence(block, 4, 3, out, sizeOut);
    }

    /**
     * Builds a list with 2-byte lengths after prefixLen unfilled bytes. When copy is nonzero, each
     * slot first goes through encodeBytes into a temporary block that is released once the list is
     * built, so the caller's block is left unchanged. A failed allocation gives -2081; an
     * encodeBytes failure gives its own status.
     */
    public static int encodeWithOffset(ChainData block, int prefixLen, byte[][] out, int[] sizeOut, int copy) {
        byte[][] tmpOut = new byte[1][];
        int[] tmpSize = new int[1];
        ChainData copied = null;
        ChainData[] blocks = new ChainData[1];
        if (copy != 0) {
            int count = block.count;
            int allocStatus = allocBlock(blocks, count);
            if (allocStatus != 0) {
                return -2081;
            }
            ChainData dst = blocks[0];
            copied = dst;
            dst.type |= 1;
            DataBuffer[] srcSlots = block.items;
            DataBuffer[] dstSlots = copied.items;
            int slotIdx = 0;
            int encStatus;
            do {
                DataBuffer se = srcSlots[slotIdx];
                DataBuffer de = dstSlots[slotIdx];
                if ((encStatus = encodeBytes(se.data, se.offset, se.length, tmpOut, tmpSize)) != 0) {
                    break;
                }
                // Each copied slot points at the array encodeBytes returned, from offset 0.
                de.data = tmpOut[0];
                de.offset = 0;
                de.length = tmpSize[0];
            } while (++slotIdx < count);
            if (encStatus != 0) {
                releaseBlock(copied);
                return encStatus;
            }
            block = copied;
        }
        int result = buildSequence(block, prefixLen, 2, out, sizeOut);
        if (copied != null) {
            releaseBlock(copied);
        }
        return result;
    }

    /**
     * Writes length bytes from offset as text: a 2-byte big-endian count of length*2 chars, then
     * each byte's high and low nibble as uppercase hex digits. Each digit is stored as a 0 byte
     * followed by its ASCII code. Returns -2500 for null arguments and 0 with out[0] null for
     * length 0. Returns -2501 above 32759 bytes, a limit that keeps the char count within the
     * 2-byte prefix.
     */
    private static int hexEncode(byte[] data, int offset, int length, byte[][] out) {
        int pos = offset;
        int written = 0;
        if (data == null || out == null) {
            return -2500;
        }
        out[0] = null;
        if (length == 0) {
            return 0;
        }
        if (length > 32759) {
            return -2501;
        }
        // The size is (2*length + 1)*2, two bytes per digit plus the 2-byte count; 16 bytes give
        // 32 digits in 66 bytes.
        byte[] hex = new byte[(length << 1) + 1 << 1];
        hex[1] = (byte) (length << 1);
        hex[0] = (byte) ((length << 1) >> 8);
        int written2 = written + 2;
        do {
            byte raw = data[pos++];
            // Adding 48 maps nibbles 0-9 to ASCII digits, and past 57 another 7 maps 10-15 to A-F,
            // so 0x3C gives 51 then 67. The & 15 masks drop the sign bits a negative byte gets
            // from >> 4.
            byte low = (byte) ((raw & 15) + 48);
            if (low > 57) {
                low = (byte) (low + 7);
            }
            byte high = (byte) (((raw >> 4) & 15) + 48);
            if (high > 57) {
                high = (byte) (high + 7);
            }
            hex[written2++] = 0;
            hex[written2++] = high;
            hex[written2++] = 0;
            hex[written2++] = low;
            length--;
        } while (length != 0);
        out[0] = hex;
        return 0;
    }

    /**
     * Drops the first count references; a null array is ignored.
     */
    private static void clearArray(byte[][] arr, int count) {
        if (arr == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            arr[i] = null;
        }
    }

    /**
     * Drops the issuer and subject part arrays of every non-null entry up to count. The entries
     * and their text fields stay in place, and a null array is ignored.
     */
    public static void releaseEntries(SslBuffers[] entries, int count) {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            SslBuffers entry;
            if ((entry = entries[i]) != null) {
                clearArray(entry.keyBlocks, entry.keyCount);
                clearArray(entry.certChain, entry.certCount);
            }
        }
    }

    /**
     * Moves each slot's backing array into out and empties the slot, so the block no longer refers
     * to the array when released. out[i] gets the whole array, not a copy of the slot's range, and
     * the offset is lost. A null slot or one with no length gives null. Returns -1 for null input
     * and -2 when the block is empty or has more than max slots.
     */
    private static int extractBuffers(ChainData block, byte[][] out, int max) {
        DataBuffer[] slots;
        if (block == null || (slots = block.items) == null || out == null) {
            return -1;
        }
        int count;
        if ((count = block.count) <= 0 || count > max) {
            return -2;
        }
        for (int i = 0; i < count; i++) {
            byte[] data = null;
            DataBuffer s;
            if ((s = slots[i]) != null) {
                data = s.data;
                if (s.length <= 0) {
                    data = null;
                }
                s.data = null;
                s.offset = 0;
                s.length = 0;
            }
            out[i] = data;
        }
        return 0;
    }

    /**
     * Returns the big-endian char count in a slot's first two bytes when the slot holds an even
     * byte count and has room for that many chars, else 0. A 10-byte slot starting 0, 4 gives 4,
     * since 4*2 + 2 = 10.
     */
    private static int readLength(DataBuffer s) {
        byte[] data;
        int len;
        if (s == null || (data = s.data) == null || (len = s.length) < 2 || (len & 1) != 0) {
            return 0;
        }
        int pos = s.offset;
        int value;
        if ((value = ((data[pos] & 255) << 8) | (data[pos + 1] & 255)) <= 0 || (value << 1) + 2 > len) {
            return 0;
        }
        return value;
    }

    /**
     * Builds one text value from at most two of slots 10, 4 and 5, so block.entries needs at least
     * 11 entries. The first is slot 10 with cnPrefix, else slot 4 with oPrefix, else slot 5 with
     * ouPrefix. The second is the next usable slot, checking 4 then 5, after the first. Slots that
     * readLength rejects count as absent. Always returns 0; with no usable slot, out[0] holds a
     * char count of 0.
     */
    private static int buildNameAttributes(ChainData block, byte[][] out) {
        int len10 = 0;
        int len4 = 0;
        int len5 = 0;
        int primaryKind = 0;
        int primaryLen = 0;
        int secondaryKind = 0;
        int secondaryLen = 0;
        byte[] primaryPrefix = null;
        byte[] secondaryPrefix = null;
        byte[] cnPrefix = {67, 78};
        byte[] oPrefix = {79};
        byte[] ouPrefix = {79, 85};
        DataBuffer primary = null;
        DataBuffer secondary = null;
        DataBuffer slot10 = null;
        DataBuffer slot4 = null;
        DataBuffer slot5 = null;
        DataBuffer[] slots;
        DataBuffer raw10;
        int found10;
        if ((found10 = readLength(raw10 = (slots = block.items)[10])) > 0) {
            slot10 = raw10;
            len10 = found10;
        }
        DataBuffer raw4;
        int found4;
        if ((found4 = readLength(raw4 = slots[4])) > 0) {
            slot4 = raw4;
            len4 = found4;
        }
        DataBuffer raw5;
        int found5;
        if ((found5 = readLength(raw5 = slots[5])) > 0) {
            slot5 = raw5;
            len5 = found5;
        }
        // Each kind value is its prefix length in chars, and the copy loops below rely on that.
        if (slot10 != null) {
            primary = slot10;
            primaryLen = len10;
            primaryPrefix = cnPrefix;
            primaryKind = 2;
            if (slot4 != null) {
                secondary = slot4;
                secondaryLen = len4;
                secondaryPrefix = oPrefix;
                secondaryKind = 1;
            } else if (slot5 != null) {
                secondary = slot5;
                secondaryLen = len5;
                secondaryPrefix = ouPrefix;
                secondaryKind = 2;
            }
        } else if (slot4 != null) {
            primary = slot4;
            primaryLen = len4;
            primaryPrefix = oPrefix;
            primaryKind = 1;
            if (slot5 != null) {
                secondary = slot5;
                secondaryLen = len5;
                secondaryPrefix = ouPrefix;
                secondaryKind = 2;
            }
        } else if (slot5 != null) {
            primary = slot5;
            primaryLen = len5;
            primaryPrefix = ouPrefix;
            primaryKind = 2;
        }
        // The size is (kind + 1)*2 for each prefix plus its 61 char, two bytes per value char, and
        // 4 more for the 44 separator and the count. A kind of 2 with 3 chars and a kind of 1 with
        // 2 chars need 6 + 6 + 4 + 4 + 4 = 24 bytes.
        byte[] encoded = new byte[(primaryKind + 1 << 1) + (primaryLen << 1) + (secondaryKind + 1 << 1) + (secondaryLen << 1) + 4];
        int pos = 2;
        if (primaryLen != 0) {
            int prefixIdx = 0;
            while (prefixIdx < primaryKind) {
                encoded[pos++] = 0;
                encoded[pos++] = primaryPrefix[prefixIdx++];
            }
            encoded[pos++] = 0;
            encoded[pos++] = 61;
            int primaryBytes = primaryLen << 1;
            // Value chars are copied from offset + 2 to skip the slot's own 2-byte count, which
            // readLength checked.
            System.arraycopy(primary.data, primary.offset + 2, encoded, pos, primaryBytes);
            pos += primaryBytes;
            if (secondaryLen != 0) {
                encoded[pos++] = 0;
                encoded[pos++] = 44;
                int secondIdx = 0;
                while (secondIdx < secondaryKind) {
                    encoded[pos++] = 0;
                    encoded[pos++] = secondaryPrefix[secondIdx++];
                }
                encoded[pos++] = 0;
                encoded[pos++] = 61;
                int secondaryBytes = secondaryLen << 1;
                System.arraycopy(secondary.data, secondary.offset + 2, encoded, pos, secondaryBytes);
                pos += secondaryBytes;
            }
        }
        // The count comes from what was written: the 24-byte case gives (24 - 2)/2 = 11 chars.
        // With no slot used, the buffer is larger than needed and the count is 0.
        int encodedLen = (pos - 2) / 2;
        encoded[0] = (byte) (encodedLen >> 8);
        encoded[1] = (byte) encodedLen;
        out[0] = encoded;
        return 0;
    }

    /**
     * Rewrites hexEncode-style text, putting a 58 char (a colon) after every pair of digits except
     * the last. The char count must be even, else -2 is returned; null gives -1. A count of 0
     * returns 0 and leaves out untouched.
     */
    private static int toColonHex(byte[] data, byte[][] out) {
        if (data == null || out == null) {
            return -1;
        }
        int len;
        if (((len = ((data[0] & 255) << 8) | (data[1] & 255)) & 1) != 0) {
            return -2;
        }
        if (len <= 0) {
            return 0;
        }
        // The size is 2 bytes per char, 2 more for each of len/2 - 1 colons, and 2 for the count.
        // 32 digits give 64 + 30 + 2 = 96 bytes and a count of 47.
        byte[] text = new byte[(len << 1) + ((len / 2 - 1) << 1) + 2];
        int src = 2;
        int dst = 2;
        while (len > 0) {
            // Each step copies one digit pair, 4 bytes, so len drops by 2.
            System.arraycopy(data, src, text, dst, 4);
            src += 4;
            dst += 4;
            len -= 2;
            if (len > 0) {
                int dst2 = dst + 1;
                text[dst] = 0;
                dst = dst2 + 1;
                text[dst2] = 58;
            }
        }
        int textLen = (dst - 2) / 2;
        text[0] = (byte) (textLen >> 8);
        text[1] = (byte) textLen;
        out[0] = text;
        return 0;
    }

    /**
     * Fills one SslBuffers per frame with issuer and subject text and their part arrays, the
     * validity bytes, serial and fingerprint as colon-separated hex, and info. Each encoded record
     * also feeds a running AwtUtils digest whose result goes to digestOut. Returns -3 when count
     * is not positive. Otherwise a failure returns the first failing helper's status, releases the
     * entries and sets neither outEntries nor digestOut.
     */
    public static int buildEntries(ConnectionState[] frames, int count, SslBuffers[][] outEntries, byte[] digestOut) {
        byte[] keyBytes = new byte[16];
        int[] audioState = new int[24];
        int[] digestState = new int[24];
        byte[][] hexOut = new byte[1][];
        ChainData block = null;
        ChainData[] blockOut = new ChainData[1];
        outEntries[0] = null;
        SslBuffers[] built;
        if (count > 0) {
            SslBuffers[] tmp = new SslBuffers[count];
            int created;
            for (created = 0; created < count; created++) {
                SslBuffers entry;
                (entry = new SslBuffers()).keyBlocks = new byte[18][];
                entry.certChain = new byte[18][];
                entry.keyCount = 18;
                entry.certCount = 18;
                tmp[created] = entry;
            }
            if (created != count) {
                releaseEntries(tmp, count);
                built = null;
            } else {
                built = tmp;
            }
        } else {
            built = null;
        }
        SslBuffers[] entries = built;
        if (entries == null) {
            return -3;
        }
        AwtUtils.initDigestState(digestState);
        int status = 0;
        for (int i = 0; i < count; i++) {
            ConnectionState frame = frames[i];
            SslBuffers entry = entries[i];
            if ((status = collectAttributes(frame.issuerName, blockOut)) != 0) {
                break;
            }
            // buildNameAttributes must run before extractBuffers, because extractBuffers empties
            // the slots it reads.
            buildNameAttributes(block = blockOut[0], hexOut);
            entry.masterKey = hexOut[0];
            if ((status = extractBuffers(block, entry.keyBlocks, entry.keyCount)) != 0) {
                break;
            }
            // block is set to null after each release, so the releaseBlock after the loop only
            // frees a block still held when the loop broke off.
            releaseBlock(block);
            block = null;
            if ((status = collectAttributes(frame.subjectName, blockOut)) != 0) {
                break;
            }
            buildNameAttributes(block = blockOut[0], hexOut);
            entry.iv = hexOut[0];
            if ((status = extractBuffers(block, entry.certChain, entry.certCount)) != 0) {
                break;
            }
            releaseBlock(block);
            block = null;
            // notBefore and notAfter are copied as 8 bytes each into the entry's own arrays.
            System.arraycopy(frame.validFromTime, 0, entry.lengths, 0, 8);
            System.arraycopy(frame.validToTime, 0, entry.offsets, 0, 8);
            DataBuffer slot;
            // Only the first slot of serialNumber is formatted; hexEncode and then toColonHex each
            // replace the content of hexOut.
            if ((status = hexEncode((slot = frame.serialNumber.items[0]).data, slot.offset, slot.length, hexOut)) != 0) {
                break;
            }
            if ((status = toColonHex(hexOut[0], hexOut)) != 0) {
                break;
            }
            entry.sendBuf = hexOut[0];
            DataBuffer slot2 = frame.encoded.items[0];
            // The AudioBuffer digest is restarted for each frame and gives that record's 16-byte
            // keyBytes. digestState keeps accumulating across all frames.
            AudioBuffer.md5Init(audioState);
            AudioBuffer.md5Update(audioState, slot2.data, slot2.offset, slot2.length);
            AudioBuffer.md5Final(audioState, keyBytes, 0);
            AwtUtils.updateDigest(digestState, slot2.data, slot2.offset, slot2.length);
            if ((status = hexEncode(keyBytes, 0, 16, hexOut)) != 0) {
                break;
            }
            if ((status = toColonHex(hexOut[0], hexOut)) != 0) {
                break;
            }
            entry.recvBuf = hexOut[0];
            entry.bufferUsed = frame.flags;
        }
        releaseBlock(block);
        if (status != 0) {
            releaseEntries(entries, count);
            return status;
        }
        outEntries[0] = entries;
        // digestOut receives the combined digest only after every frame has succeeded.
        AwtUtils.finishDigest(digestState, digestOut, 0);
        return 0;
    }
}
