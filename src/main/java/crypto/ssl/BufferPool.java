package crypto.ssl;

import app.audio.AudioBuffer;

public final class BufferPool {
    private static int[] codeTable = {37, 38, 39, 40, 41, 42, 46, 47, 48, 64, 65, 66, 67, 68, 69, 70, 71};
    private static int[] indexRangeLow = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    private static int[] trailingCodes = {74, 75};
    private static int[] indexRangeMid = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 49};
    private static int[] indexRangeUpper = {50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63};
    private static int[] extraCodes = {};
    private static int[] extraIndexes = {};
    private static int[] offsetTable = {616, 628};
    private static int[] reservedCodes = {};
    private static int[] reservedIndexes = {};
    private static String dataString = "";
    private static String lengthText = "";
    private static String messageText = "";
    private static String nameText = "";
    private static String headerTag = "";
    private static String payloadTag = "";
    private static String frameTag = "";
    private static String titleText = "";
    private static String statusText = "";
    private static String label = "";
    private static String typeTag = "";
    private static String versionTag = "";
    private static String alphabetText = "";
    private static String inputText = "";
    private static String outputText = "";
    private static String resultText = "";
    private static String hintText = "";
    private static String infoText = "";
    private static String errorText = "";
    private static String detailText = "";
    private static String endTag = "";
    private static String fileLabel = "";
    private static String captionText = "";
    private static String groupTag = "";
    private static String valueText = "";
    private static String keyText = "";
    private static String summaryText = "";
    private static String noteText = "";
    private static String promptText = "";
    private static String nodeLabel = "";
    private static String reasonText = "";
    private static String prefixTag = "";
    private static String codeAlphabet = "";
    private static int[] emptyInts = {};

    // Clears every byte from index 0 up to offset + length.
    private static void zeroBytes(byte[] buffer, int offset, int length) {
        if (buffer == null || length <= 0) {
            return;
        }

        for (int i = length + offset; i-- != 0; ) {
            buffer[i] = 0;
            if (i == 0) {
                break;
            }
        }
    }

    // Bits 1 and 2 of mode must both be set for the slot data to be wiped.
    public static void releaseSlots(DataBuffer[] slots, int count, int mode) {
        if (slots == null) {
            return;
        }

        int i = count;
        int clear = mode & 1;
        int secure = mode & 2;
        for (i = count; i-- != 0; ) {
            DataBuffer slot;
            if ((slot = slots[i]) == null) {
                continue;
            }
            if (slot.data != null && clear != 0 && secure != 0) {
                zeroBytes(slot.data, slot.offset, slot.length);
            }

            slots[i] = null;
            if (i == 0) {
                break;
            }
        }
    }

    public static int allocSlots(DataBuffer[][] slotsHolder, int count) {
        slotsHolder[0] = null;
        if (count <= 0) {
            return -1100;
        }

        DataBuffer[] slots = new DataBuffer[count];
        int i = count;
        int status = 0;
        for (int j = 0; i-- != 0; ++j) {
            slots[j] = new DataBuffer();
            if (slots[j] == null) {
                status = -1101;
                break;
            }
        }
        if (status != 0) {
            releaseSlots(slots, count, 0);
            return status;
        }

        slotsHolder[0] = slots;
        return status;
    }

    public static void releaseBlock(ChainData block) {
        if (block == null) {
            return;
        }

        DataBuffer[] slots = block.items;
        int count = block.count;
        int mode = block.type & 3;
        if (slots == null) {
            return;
        }

        releaseSlots(slots, count, mode);
        block.count = 0;
        block.items = null;
    }

    public static int allocBlock(ChainData[] blockHolder, int count) {
        blockHolder[0] = null;
        int status = -1101;
        ChainData block = new ChainData();
        if (count <= 0) {
            blockHolder[0] = block;
            return 0;
        }

        DataBuffer[] slots = new DataBuffer[count];
        block.count = count;
        block.items = slots;
        int remaining = count;
        int j = 0;
        do {
            slots[j] = new DataBuffer();
            if (slots[j] == null) {
                break;
            }
            j++;
        } while (--remaining != 0);
        if (remaining == 0) {
            status = 0;
        }
        blockHolder[0] = block;
        if (status == 0) {
            return status;
        }

        releaseBlock(block);
        blockHolder[0] = null;
        return status;
    }

    public static void releaseBlockSet(Bucket set) {
        if (set == null) {
            return;
        }

        int index = set.count;
        ChainData[] slots = set.entries;
        if (slots == null) {
            return;
        }

        for (int i = 0; i < index; ++i) {
            releaseBlock(slots[i]);
        }
    }

    private static int setSlotFromHandle(ChainData block, int slotIndex, CertEntry mp) {
        DataBuffer[] slots;
        int[] lengthHolder = new int[1];
        if (block == null || mp == null || (slots = block.items) == null) {
            return -1700;
        }

        DataBuffer slot;
        if ((slot = slots[slotIndex]) == null) {
            return -1700;
        }
        if ((block.type & 1) == 0) {
            return -1701;
        }

        int bitLength;
        if ((bitLength = MultiPrecisionMath.bitLength(mp)) == 0) {
            slot.length = 0;
            return 0;
        }

        byte[] data = new byte[bitLength];
        lengthHolder[0] = bitLength;
        if (MultiPrecisionMath.toBytes(data, 0, lengthHolder, mp, 0) != 0) {
            return -1702;
        }

        if (slot.data != null) {
            slot.data = null;
        }
        slot.data = data;
        slot.offset = 0;
        slot.length = lengthHolder[0];
        return 0;
    }

    private static void getSlotData(DataBuffer[] slots, int slotIndex, byte[][] dataOut, int[] offsetOut, int[] lengthOut) {
        DataBuffer slot;
        dataOut[0] = null;
        offsetOut[0] = 0;
        lengthOut[0] = 0;
        if (slots == null) {
            return;
        }
        if ((slot = slots[slotIndex]) == null) {
            return;
        }

        dataOut[0] = slot.data;
        offsetOut[0] = slot.offset;
        lengthOut[0] = slot.length;
    }

    public static int setSlotData(DataBuffer[] slots, int slotIndex, byte[] data, int offset, int length, int copy) {
        DataBuffer slot;
        if (slots == null || data == null) {
            return -1650;
        }
        if ((slot = slots[slotIndex]) == null) {
            return -1650;
        }

        if (copy == 0) {
            slot.data = data;
            slot.offset = offset;
            slot.length = length;
            return 0;
        }

        slot.offset = 0;
        slot.length = 0;
        if (slot.data != null) {
            slot.data = null;
        }
        if (length == 0) {
            return 0;
        }

        byte[] newData = new byte[length];
        System.arraycopy(data, offset, newData, 0, length);
        slot.data = newData;
        slot.length = length;
        return 0;
    }

    public static int putBlockData(byte[] data, int offset, int length, int slotIndex, int addType, ChainData[] blockHolder) {
        int slotCount = 0;
        int status = 0;
        DataBuffer[][] slotsHolder = new DataBuffer[1][];
        DataBuffer[] slots = null;
        ChainData[] innerBlockHolder = new ChainData[1];
        if (blockHolder == null) {
            return -1640;
        }
        if (data == null) {
            return 0;
        }

        ChainData block = blockHolder[0];
        innerBlockHolder[0] = null;
        slotsHolder[0] = null;
        while (true) {
            if (block == null) {
                if ((status = allocBlock(innerBlockHolder, slotIndex + 1)) != 0) {
                    break;
                }
                block = innerBlockHolder[0];
            }
            if ((slots = block.items) == null) {
                if ((status = allocSlots(slotsHolder, slotIndex + 1)) != 0) {
                    break;
                }
                block.count = slotIndex + 1;
                slots = slotsHolder[0];
                block.items = slots;
            }
            slotCount = block.count;
            if (slotIndex >= slotCount) {
                status = -1641;
                break;
            }

            DataBuffer slot = slots[slotIndex];
            slot.data = data;
            slot.offset = offset;
            slot.length = length;
            if (addType != 0) {
                block.type |= 1;
            }
            break;
        }

        if (status != 0) {
            if (innerBlockHolder[0] != null) {
                releaseBlock(block);
            } else {
                releaseSlots(slots, slotCount, 0);
            }
        } else if (innerBlockHolder[0] != null) {
            blockHolder[0] = block;
        }

        return status;
    }

    private static void copySlot(DataBuffer dst, DataBuffer src) {
        dst.data = src.data;
        dst.offset = src.offset;
        dst.length = src.length;
    }

    public static int copySlots(DataBuffer[] src, int srcIndex, DataBuffer[] dst, int dstIndex, int count, int copy) {
        if (src == null || dst == null) {
            return -1660;
        }

        do {
            DataBuffer srcSlot = src[srcIndex++];
            byte[] srcData = srcSlot.data;
            int srcOffset = srcSlot.offset;
            int srcLength = srcSlot.length;
            DataBuffer dstSlot = dst[dstIndex++];
            byte[] oldData = dstSlot.data;

            if (copy == 0) {
                copySlot(dstSlot, srcSlot);
            } else {
                if (oldData != null) {
                    dstSlot.data = null;
                }
                dstSlot.offset = 0;
                dstSlot.length = 0;
                if (srcData != null && srcLength != 0) {
                    byte[] newData = new byte[srcLength];
                    dstSlot.data = newData;
                    System.arraycopy(srcData, srcOffset, newData, 0, srcLength);
                    dstSlot.length = srcLength;
                }
            }
        } while (--count != 0);

        return 0;
    }

    public static int copyBlockRange(ChainData srcBlock, int srcIndex, ChainData dstBlock, int dstIndex, int count, int copy) {
        if (srcBlock == null || dstBlock == null) {
            return -1670;
        }

        DataBuffer[] srcSlots = srcBlock.items;
        DataBuffer[] dstSlots = dstBlock.items;
        if (srcSlots == null || dstSlots == null) {
            return -1670;
        }

        if (copy != 0 && (dstBlock.type & 1) == 0) {
            return -1671;
        }

        if (count + srcIndex > srcBlock.count || count + dstIndex > dstBlock.count || count <= 0) {
            return -1672;
        }

        return copySlots(srcSlots, srcIndex, dstSlots, dstIndex, count, copy);
    }

    private static int getSlotHandle(ChainData block, int slotIndex, CertEntry[] mpHolder) {
        DataBuffer[] slots;
        DataBuffer slot;
        if (block == null || mpHolder == null || (slots = block.items) == null) {
            return -1710;
        }

        if ((slot = slots[slotIndex]) == null) {
            return -1710;
        }

        CertEntry mp = mpHolder[0];
        byte[] data = slot.data;
        int offset = slot.offset;
        int length = slot.length;
        if (data == null) {
            if (mp != null) {
                mp.type = 0;
            }
            return 0;
        }

        if (mp == null) {
            if ((mp = MultiPrecisionMath.allocate((length + 4 - 1) / 4)) == null) {
                return -1711;
            }

            if (MultiPrecisionMath.fromBytes(mp, data, offset, length) != 0) {
                return -1712;
            }

            mpHolder[0] = mp;
            return 0;
        }

        if (MultiPrecisionMath.fromBytes(mp, data, offset, length) != 0) {
            return -1712;
        }

        return 0;
    }

    public static int createPairFromBlock(ChainData block, KeySlots[] pairHolder) {
        CertEntry[] mpHolder = new CertEntry[1];
        KeySlots pair;
        if (block == null || pairHolder == null) {
            return -2230;
        }

        pairHolder[0] = null;
        DataBuffer[] slots = block.items;
        if ((pair = RsaPadding.newKey((slots[1].length + 4 - 1) / 4, (slots[2].length + 4 - 1) / 4, 0, 0, 0)) == null) {
            return -2231;
        }

        mpHolder[0] = pair.slotA;
        int status = getSlotHandle(block, 1, mpHolder);
        if (status == 0) {
            mpHolder[0] = pair.slotB;
            status = getSlotHandle(block, 2, mpHolder);
        }
        if (status != 0) {
            RsaPadding.clearKey(pair);
            return status;
        }

        pairHolder[0] = pair;
        return 0;
    }

    public static int createHandlerSetFromBlock(ChainData block, HandlerSet[] setHolder) {
        CertEntry[] mpHolder = new CertEntry[1];
        HandlerSet set;
        if (block == null || setHolder == null) {
            return -2270;
        }

        setHolder[0] = null;
        DataBuffer[] slots = block.items;
        if ((set = AudioBuffer.createHandlerSet((slots[0].length + 4 - 1) / 4, (slots[1].length + 4 - 1) / 4, (slots[2].length + 4 - 1) / 4, (slots[3].length + 4 - 1) / 4, 0)) == null) {
            return -2271;
        }

        mpHolder[0] = set.handshakeHandler;
        int status = getSlotHandle(block, 0, mpHolder);
        if (status == 0) {
            mpHolder[0] = set.alertHandler;
            status = getSlotHandle(block, 1, mpHolder);
        }
        if (status == 0) {
            mpHolder[0] = set.appDataHandler;
            status = getSlotHandle(block, 2, mpHolder);
        }
        if (status == 0) {
            mpHolder[0] = set.changeCipherHandler;
            status = getSlotHandle(block, 3, mpHolder);
        }
        if (status != 0) {
            AudioBuffer.releaseHandlerSet(set);
            return status;
        }

        setHolder[0] = set;
        return 0;
    }

    public static int createHandlerTableFromBlock(ChainData block, HandlerTable[] tableHolder) {
        CertEntry[] mpHolder = new CertEntry[1];
        HandlerTable table;
        if (block == null || tableHolder == null) {
            return -2310;
        }

        tableHolder[0] = null;
        DataBuffer[] slots = block.items;
        if ((table = AudioBuffer.createHandlerTable((slots[0].length + 4 - 1) / 4, (slots[2].length + 4 - 1) / 4, (slots[1].length + 4 - 1) / 4, (slots[6].length + 4 - 1) / 4, 0)) == null) {
            return -2311;
        }

        mpHolder[0] = table.readHandler;
        int status = getSlotHandle(block, 0, mpHolder);
        if (status == 0) {
            mpHolder[0] = table.connectHandler;
            status = getSlotHandle(block, 1, mpHolder);
        }
        if (status == 0) {
            mpHolder[0] = table.timeoutHandler;
            status = getSlotHandle(block, 6, mpHolder);
        }
        if (status != 0) {
            AudioBuffer.releaseHandlerTable(table);
            return status;
        }

        tableHolder[0] = table;
        return 0;
    }

    public static int blockFromHandlerTable(HandlerTable table, ChainData[] blockHolder) {
        ChainData block;
        ChainData[] innerBlockHolder = new ChainData[1];
        int status;
        if (blockHolder == null || table == null) {
            return -2330;
        }

        blockHolder[0] = null;
        if (allocBlock(innerBlockHolder, 7) != 0) {
            return -2331;
        }

        block = innerBlockHolder[0];
        block.type |= 1;
        status = setSlotFromHandle(block, 0, table.readHandler);
        if (status == 0) {
            status = setSlotFromHandle(block, 2, table.writeHandler);
        }
        if (status == 0) {
            status = setSlotFromHandle(block, 1, table.connectHandler);
        }
        if (status == 0) {
            status = setSlotFromHandle(block, 6, table.timeoutHandler);
        }
        if (status != 0) {
            releaseBlock(block);
            return status;
        }

        blockHolder[0] = block;
        return 0;
    }
}
