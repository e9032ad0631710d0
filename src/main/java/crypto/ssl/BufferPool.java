package crypto.ssl;

import app.audio.AudioBuffer;
import hob.ssl.BlockCodec;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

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
    // Object identifiers, each as (unused, usage: 8 signature / 32 key algorithm, length, contents), in the order of groupA;
    // an empty entry stands for a code whose identifier the code does not fix. Last: id-at-commonName (emptyIndexesG).
    private static String dataString = "\0\0\0\0\0\0\0\0\0\0\10\11\52\206\110\206\367\15\1\1\5\0\0\0\0\10\6\53\44\3\3\1\2\0\40\7\52\206\110\316\70\4\1\0\0\0\0\40\7\52\206\110\316\76\2\1\0\40\11\52\206\110\206\367\15\1\1\1\0\10\11\52\206\110\206\367\15\1\1\2\0\10\11\52\206\110\206\367\15\1\1\4\0\10\5\53\16\3\2\35\0\0\0\0\0\0\0\0\0\0\0\0\0\0\3\125\4\3";
    private static String lengthText = "";
    private static String messageText = "";
    private static String nameText = "";
    // Name: each RelativeDistinguishedName SET, its contents
    private static String headerTag = "\42\61\0\0";
    // AttributeTypeAndValue: SEQUENCE { type OID, value (any, with its header) }
    private static String payloadTag = "\6\60\0\0\41\6\0\0\62\14\1\0";
    // Extension: SEQUENCE { extnID, critical BOOLEAN OPTIONAL, extnValue OCTET STRING }
    private static String frameTag = "\6\60\0\0\41\6\0\0\150\1\1\0\42\4\2\0";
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
    // a SEQUENCE, its contents
    private static String prefixTag = "\42\60\0\0";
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
            mpHolder[0] = table.writeHandler;
            status = getSlotHandle(block, 2, mpHolder);
        }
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

	private static String tagU;
	private static String tagV;

	private static String tagH;

	private static int[] lengthTable;

	public static int readLayoutN(ChainData chain, KeySlots[] outCrypto) {
		CertEntry[] tmp = new CertEntry[1];
		KeySlots crypto;
		int status;

		if (chain == null || outCrypto == null) {
			return -2240;
		}

		outCrypto[0] = null;

		if ((crypto = RsaPadding.newKey
				((chain.items[1].length + 4 - 1) / 4,
				 (chain.items[2].length + 4 - 1) / 4,
				 (chain.items[3].length + 4 - 1) / 4,
				 (chain.items[4].length + 4 - 1) / 4,
				 (chain.items[5].length + 4 - 1) / 4)) == null) {
			return -2241;
		}

		tmp[0] = crypto.slotA;
		if ((status = getSlotHandle(chain, 1, tmp)) != 0) {
			RsaPadding.clearKey(crypto);
			return status;
		}
		tmp[0] = crypto.slotB;
		if ((status = getSlotHandle(chain, 2, tmp)) != 0) {
			RsaPadding.clearKey(crypto);
			return status;
		}
		tmp[0] = crypto.slotC;
		if ((status = getSlotHandle(chain, 3, tmp)) != 0) {
			RsaPadding.clearKey(crypto);
			return status;
		}
		tmp[0] = crypto.slotD;
		if ((status = getSlotHandle(chain, 4, tmp)) != 0) {
			RsaPadding.clearKey(crypto);
			return status;
		}
		tmp[0] = crypto.slotE;
		if ((status = getSlotHandle(chain, 5, tmp)) != 0) {
			RsaPadding.clearKey(crypto);
			return status;
		}
		tmp[0] = crypto.slotF;
		if ((status = getSlotHandle(chain, 6, tmp)) != 0) {
			RsaPadding.clearKey(crypto);
			return status;
		}
		tmp[0] = crypto.slotG;
		if ((status = getSlotHandle(chain, 7, tmp)) != 0) {
			RsaPadding.clearKey(crypto);
			return status;
		}
		tmp[0] = crypto.slotH;
		if ((status = getSlotHandle(chain, 8, tmp)) != 0) {
			RsaPadding.clearKey(crypto);
			return status;
		}

		outCrypto[0] = crypto;

		return 0;
	}

	public static int readLayoutU(ChainData chain, HandlerSet[] outHandlers) {
		CertEntry[] tmp = new CertEntry[1];
		HandlerSet handlers;
		int status;

		if (chain == null || outHandlers == null) {
			return -2280;
		}

		outHandlers[0] = null;

		if ((handlers = AudioBuffer.createHandlerSet
				((chain.items[0].length + 4 - 1) / 4,
				 (chain.items[1].length + 4 - 1) / 4,
				 (chain.items[2].length + 4 - 1) / 4,
				 (chain.items[3].length + 4 - 1) / 4,
				 (chain.items[4].length + 4 - 1) / 4)) == null) {
			return -2281;
		}

		tmp[0] = handlers.handshakeHandler;
		if ((status = getSlotHandle(chain, 0, tmp)) != 0) {
			AudioBuffer.releaseHandlerSet(handlers);
			return status;
		}
		tmp[0] = handlers.alertHandler;
		if ((status = getSlotHandle(chain, 1, tmp)) != 0) {
			AudioBuffer.releaseHandlerSet(handlers);
			return status;
		}
		tmp[0] = handlers.appDataHandler;
		if ((status = getSlotHandle(chain, 2, tmp)) != 0) {
			AudioBuffer.releaseHandlerSet(handlers);
			return status;
		}
		tmp[0] = handlers.changeCipherHandler;
		if ((status = getSlotHandle(chain, 3, tmp)) != 0) {
			AudioBuffer.releaseHandlerSet(handlers);
			return status;
		}
		tmp[0] = handlers.closeHandler;
		if ((status = getSlotHandle(chain, 4, tmp)) != 0) {
			AudioBuffer.releaseHandlerSet(handlers);
			return status;
		}

		outHandlers[0] = handlers;

		return 0;
	}

	public static int readLayoutV(ChainData chain, HandlerTable[] outCallbacks) {
		CertEntry[] tmp = new CertEntry[1];
		HandlerTable handlersZ;
		int status;

		if (chain == null || outCallbacks == null) {
			return -2320;
		}

		outCallbacks[0] = null;

		if ((handlersZ = AudioBuffer.createHandlerTable
				((chain.items[0].length + 4 - 1) / 4,
				 (chain.items[2].length + 4 - 1) / 4,
				 (chain.items[1].length + 4 - 1) / 4,
				 (chain.items[6].length + 4 - 1) / 4,
				 (chain.items[7].length + 4 - 1) / 4)) == null) {
			return -2321;
		}

		tmp[0] = handlersZ.readHandler;
		if ((status = getSlotHandle(chain, 0, tmp)) != 0) {
			AudioBuffer.releaseHandlerTable(handlersZ);
			return status;
		}
		tmp[0] = handlersZ.writeHandler;
		if ((status = getSlotHandle(chain, 2, tmp)) != 0) {
			AudioBuffer.releaseHandlerTable(handlersZ);
			return status;
		}
		tmp[0] = handlersZ.connectHandler;
		if ((status = getSlotHandle(chain, 1, tmp)) != 0) {
			AudioBuffer.releaseHandlerTable(handlersZ);
			return status;
		}
		tmp[0] = handlersZ.timeoutHandler;
		if ((status = getSlotHandle(chain, 6, tmp)) != 0) {
			AudioBuffer.releaseHandlerTable(handlersZ);
			return status;
		}
		tmp[0] = handlersZ.flushHandler;
		if ((status = getSlotHandle(chain, 7, tmp)) != 0) {
			AudioBuffer.releaseHandlerTable(handlersZ);
			return status;
		}

		outCallbacks[0] = handlersZ;

		return 0;
	}

	public static int equalsAt(ChainData a, int i, ChainData b, int j) {
		DataBuffer[] cmp1;
		DataBuffer[] cmp2;
		byte[] cmp3;
		byte[] cmp4;
		int newlen;

		if ((a == null && b != null) ||
			(a != null && b == null)) {
			return 1;
		} else if (a == null) {
			return 0;
		}

		if (i + 1 > a.count ||
			j + 1 > b.count) {
			return 1;
		}

		cmp1 = a.items;
		cmp2 = b.items;

		if ((cmp1 == null && cmp2 != null) ||
			(cmp1 != null && cmp2 == null)) {
			return 1;
		} else if (cmp1 == null) {
			return 0;
		}

		if ((cmp1[i] == null && cmp2[j] != null) ||
			(cmp1[i] != null && cmp2[j] == null)) {
			return 1;
		} else if (cmp1[i] != null) {
			cmp3 = cmp1[i].data;
			cmp4 = cmp2[j].data;

			if ((cmp3 == null && cmp4 != null) ||
				(cmp3 != null && cmp4 == null)) {
				return 1;
			} else if (cmp3 != null) {
				if ((newlen = cmp1[i].length) != cmp2[j].length) {
					return 1;
				} else if (newlen != 0) {
					int off1 = cmp1[i].offset;
					int off2 = cmp2[j].offset;

					do {
						if (cmp3[off1++] != cmp4[off2++]) {
							return 1;
						}
					} while (--newlen != 0);
				}
			}
		}

		return 0;
	}

	private static int encodeLength(byte[] tmp, int pos, int len) {
		final int start = pos;

		if (len < 0 || len > 65535) {
			return -1;
		}

		if (len < 128) {
			tmp[pos] = (byte) len;
			return pos + 1 - start;
		} else if (len < 256) {
			tmp[pos++] = (byte) 0x81;
			tmp[pos] = (byte) (len &   255);
			return pos + 1 - start;
		}

		tmp[pos++] = (byte) 0x82;
		tmp[pos++] = (byte) (len >> 8);
		tmp[pos] = (byte) (len &   255);

		return pos + 1 - start;
	}

	private static int decodeLength(byte[] tmp, int pos, int len, int[] value) {
		int numBytes;
		int rem;

		if (len == 0) {
			return -2;
		}

		pos++;

		if ((tmp[pos - 1] & 255) < 128) {
			if (--len < (tmp[pos - 1] & 255)) {
				return -2;
			}
			value[0] = tmp[pos - 1] & 255;
			return pos - (pos - 1);
		} else if (tmp[pos - 1] == ((byte) 0x80)) {
			value[0] = -1;
			return -1;
		} else if (((tmp[pos - 1]) & 0x7F) > 3) {
			return -3;
		}

		if ((numBytes = ((tmp[pos - 1]) & 0x7F)) > --len) {
			return -2;
		}
		rem = len - numBytes;
		value[0] = tmp[pos++] & 255;
		if (numBytes >= 2) {
			value[0] <<= 8;
			value[0] |= (tmp[pos++] & 255);
		}
		if (numBytes == 3) {
			value[0] <<= 8;
			value[0] |= (tmp[pos] & 255);
		}

		if ((rem & 0xFFFFFF) < value[0]) {
			return -2;
		}

		return pos - (pos - numBytes - 1);
	}

	private static int decodeExtendedLength(byte[] tmp, int pos, int len, byte tag, int[] value) {
		int status;
		int nesting_level = 0;

		if ((status = decodeLength(tmp, pos, len, value)) != -1) {
			return status;
		}

		if ((tag & 0x20) == 0) {
			// not a constructed type
			return status;
		}

		pos++;
		if (--len == 0) {
			return -2;
		}

		final int start = pos;

		// indefinite length: scan the contents up to the matching end-of-contents octets
		do {
			byte tag_number = tmp[pos++];
			if (--len == 0) {
				return -2;
			}

			if ((tag_number & 0x1F) == 0x1F) {
				byte tag_byte;

				do {
					tag_byte = tmp[pos++];
					if (--len == 0) {
						return -2;
					}
				} while ((tag_byte & (1 << 7)) != 0);
			}

			if ((status = decodeLength(tmp, pos, len, value)) < -1) {
				return status;
			} else if (status == -1) {
				status = 1;
			}

			pos += status;
			len -= status;

			if (tag_number == 0) {
				if (value[0] != 0) {
					return -1;
				} else if (nesting_level == 0) {
					value[0] = pos - start;
					if (value[0] < 0) {
						return -3;
					}

					value[0] |= (1 << 31);

					return 1;
				}

				nesting_level--;
			} else if (value[0] != -1) {
				pos += (value[0] & 0xFFFFFF);
				len -= (value[0] & 0xFFFFFF);
			} else if ((tag_number & 0x20) != 0) {
				nesting_level++;
			} else {
				return -1;
			}

		} while (len != 0);

		return -2;
	}

	private static int checkEntry(DataBuffer item, byte[] tag, int[] tag_end, int[] val_len) {
		int[] value = new int[1];

		if (item == null) {
			return -1140;
		} else if (item.data == null) {
			return -1141;
		} else if (item.length == 0) {
			return -1142;
		}

		int pos = item.offset;
		int len = item.length;

		tag[0] = item.data[pos++];
		len--;

		int status;

		if ((status = decodeExtendedLength(item.data, pos, len, tag[0], value)) < 0) {
			if (status == -2) {
				return -1143;
			} else {
				return -1144;
			}
		}

		tag_end[0] = 1 + status;

		len -= status;

		int tmp_len = value[0] & 0xFFFFFF;

		if ((value[0] & (1 << 31)) != 0) {
			tmp_len -= 2;
			len -= 2;
		}

		if (tmp_len != len) {
			return -1145;
		}

		val_len[0] = tmp_len;

		return 0;
	}

	private static int advanceIndex
			(int[] tab, int pos, int idxLen, int[] len, int[] idx, int[] finalEntry, int[] advance) {
		boolean done;
		int advanceSum = 0;
		int rem = len[0];
		int idxBase = idx[0];

		done = false;
		advance[0] = 0;
		finalEntry[0] = 0;

		do {
			if (rem != 0) {
				return -1185;
			} else if (idxBase < 0) {
				if (pos != idxLen - 4) {
					return -1187;
				}

				break;
			}

			int begin = tab[idxBase + 3];
			int advanceSize = tab[idxBase + 2];
			int totalSize = tab[idxBase + 1];
			byte flags = (byte) tab[idxBase];

			idxBase -= 4;

			rem = totalSize - (begin + advanceSize);
			advanceSum += begin;

			if ((flags & 2) == 0) {
				done = true;
				finalEntry[0] = 1;
			}
		} while (done == false);

		len[0] = rem;
		idx[0] = idxBase;
		advance[0] = advanceSum;

		return 0;
	}

	public static int applyInstructions(byte[] chunk, int offset, int chunkLen, String slots, int slotCount, DataBuffer[] dest, int slotPrefix) {
		int status = 0;
		final int slots_len = slotCount * 4;
		int rem_chunk_len = chunkLen;
		int pos = offset;
		int real_len;
		int[] tag_size = new int[1];
		int index_base = -4;
		int[] len = new int[1];
		int[] index = new int[1];
		int[] final_entry = new int[1];
		int[] advance = new int[1];

		if (chunk == null || dest == null || slots == null || slotCount == 0) {
			return -1180;
		} else if (chunkLen == 0) {
			return 0;
		}

		int[] indexes = new int[slotCount << 2];
		byte delay_next = 0;

		// each slot takes 4 chars: flags (min_len), expected tag (max_len), destination index
		for (int slot_pos = -4 ; (slot_pos += 4) != slots_len;) {
			boolean check_next;
			byte max_len = (byte) slots.charAt(slot_pos + 1);
			byte min_len = (byte) ((byte) slots.charAt(slot_pos) | delay_next);

			delay_next = 0;

			check_next = false;

			if ((min_len & (1 << 3)) != 0) {
				// optional entry: parse it when its tag is present, skip its slots otherwise
				if (rem_chunk_len != 0 && (((min_len & (1 << 6)) != 0 && chunk[pos] == max_len) ||
						((min_len & (1 << 6)) == 0 && ((min_len & (1 << 4)) != 0 || chunk[pos] == max_len)))) {
					byte b_test = chunk[pos++];
					int test_len = rem_chunk_len - 1;
					int tag_len;

					if ((tag_len = decodeExtendedLength(chunk, pos, test_len, b_test, tag_size)) < 0) {
						if (tag_len == -2) {
							status = -1182;
						} else {
							status = -1188;
						}
						break;
					}

					pos += tag_len;

					real_len = test_len - tag_len;

					int concat_value = tag_size[0] & 0xFFFFFF;
					int add_value = 0;

					if ((tag_size[0] & (1 << 31)) != 0) {
						add_value = 2;
						concat_value -= add_value;
					}

					if ((min_len & (1 << 2)) != 0) {
						// constructed entry: remember the enclosing level and descend into it
						index_base += 4;

						indexes[index_base] = min_len & 255;
						indexes[index_base + 1] = real_len;
						indexes[index_base + 2] = concat_value;
						indexes[index_base + 3] = add_value;

						rem_chunk_len = concat_value;

						check_next = true;
					} else {
						if ((min_len & (1 << 5)) != 0) {
							DataBuffer item = dest[((byte) slots.charAt(slot_pos + 2) & 255) + slotPrefix];

							item.data = chunk;
							item.offset = pos;
							item.length = concat_value;

							if ((min_len & (1 << 4)) != 0) {
								item.offset -= (tag_len + 1);
								item.length += (tag_len + 1);
							} else if ((min_len & (1 << 7)) != 0 && concat_value > 1 && chunk[pos] == 0) {
								item.offset++;
								item.length--;
							}
						}

						pos += (concat_value + add_value);

						rem_chunk_len = real_len - (concat_value + add_value);
					}
				} else {
					int orig_slot_pos = slot_pos;

					if ((min_len & (1 << 2)) != 0) {
						// skip the slots up to the end of this constructed entry
						int nesting_level = 0;

						for (;;) {
							if (orig_slot_pos != (slots_len - 4)) {
								int skip_flags;

								orig_slot_pos += 4;

								if (((skip_flags = (byte) slots.charAt(orig_slot_pos) & 255) & (1 << 0)) != 0) {
									nesting_level++;
								}
								if ((skip_flags & (1 << 1)) != 0) {
									nesting_level--;
								}
								if (nesting_level < 0) {
									status = -1183;
									break;
								}

								if (nesting_level != 0 || (skip_flags & (1 << 2)) != 0) {
									continue;
								}
							}
							break;
						}

						if (status != 0) {
							break;
						}
					}

					slot_pos = orig_slot_pos;
					min_len &= ((1 << 0) | (1 << 1));

					if (rem_chunk_len != 0 && min_len != (1 << 1)) {
						check_next = true;
						if (min_len == (1 << 0)) {
							delay_next = min_len;
						}
					}
				}

				if (check_next || (min_len & (1 << 1)) == 0) {
					continue;
				}

				len[0] = rem_chunk_len;
				index[0] = index_base;

				if ((status = advanceIndex
						(indexes, slot_pos, slots_len, len, index, final_entry, advance)) == 0) {
					rem_chunk_len = len[0];
					index_base = index[0];
					pos += advance[0];

					if (final_entry[0] != 0) {
						continue;
					}
				}
				break;
			} else {
				if (rem_chunk_len == 0) {
					status = -1182;
					break;
				}

				byte b = chunk[pos];

				rem_chunk_len--;

				if (chunk[pos++] != max_len && (min_len & (1 << 4)) == 0) {
					status = -1184;
					break;
				}

				int tag_len;

				if ((tag_len = decodeExtendedLength(chunk, pos, rem_chunk_len, b, tag_size)) < 0) {
					if (tag_len == -2) {
						status = -1182;
					} else {
						status = -1188;
					}
					break;
				}

				pos += tag_len;

				real_len = rem_chunk_len - tag_len;

				int concat_value = tag_size[0] & 0xFFFFFF;
				int add_value = 0;

				if ((tag_size[0] & (1 << 31)) != 0) {
					add_value = 2;
					concat_value -= add_value;
				}

				if ((min_len & (1 << 2)) != 0) {
					// constructed entry: remember the enclosing level and descend into it
					index_base += 4;

					indexes[index_base] = min_len & 255;
					indexes[index_base + 1] = real_len;
					indexes[index_base + 2] = concat_value;
					indexes[index_base + 3] = add_value;

					rem_chunk_len = concat_value;

					continue;
				} else if ((min_len & (1 << 5)) != 0) {
					DataBuffer item = dest[((byte) slots.charAt(slot_pos + 2) & 255) + slotPrefix];

					item.data = chunk;
					item.offset = pos;
					item.length = concat_value;

					if ((min_len & (1 << 4)) != 0) {
						item.offset -= (tag_len + 1);
						item.length += (tag_len + 1 + add_value);
					} else if ((min_len & (1 << 7)) != 0 && concat_value > 1 && chunk[pos] == 0) {
						item.offset++;
						item.length--;
					}
				}

				pos += (concat_value + add_value);

				rem_chunk_len = real_len - (concat_value + add_value);

				if ((min_len & (1 << 1)) == 0) {
					continue;
				}

				len[0] = rem_chunk_len;
				index[0] = index_base;

				if ((status = advanceIndex
						(indexes, slot_pos, slots_len, len, index, final_entry, advance)) == 0) {
					rem_chunk_len = len[0];
					index_base = index[0];
					pos += advance[0];

					if (final_entry[0] != 0) {
						continue;
					}
				}
				break;
			}
		}

		if (status == 0) {
			if (index_base >= 0) {
				status = -1187;
			}
		}

		return status;
	}

/*
 * Encodes arrays of ByteRange slots into tagged, length-prefixed bytes and decodes such bytes back
 * into blocks of slots, both driven by the template strings held in the static fields. Encoding
 * takes two passes over the same template. encodeInstructions writes a four-byte header group per
 * instruction and totals the encoded size. copyEncodedBytes then walks the template and the groups
 * together to emit tags, length bytes and slot data into a buffer of exactly that size. Decoding
 * counts the elements, allocates one StringTable block and fills numStrings slots per element
 * through applyInstructions; the public methods pick the template and slot counts for each kind of
 * data.
 */
/**
 * Template driven encoding and decoding of tagged, length prefixed elements.
 * A template string holds four characters per instruction: flags, tag, slot
 * index and a reserved character.
 */

  /**
   * oidIds and oidOffsets are read as parallel arrays: collectAttributes searches the first 16
   * offsets into oidTable and takes the id at the same index, and does the same over two entries
   * of the extra arrays.
   */
  private static int[] oidIds = {6, 8, 7, 9, 10, 11, 12, 5, 4, 42, 3, 43, 44, 46, 65, 17};
  private static int[] extraOidIds = {101, 102};
  private static int[] oidOffsets = {0, 6, 12, 18, 24, 30, 36, 42, 48, 54, 60, 66, 72, 78, 84, 90};
  private static int[] extraOidOffsets = {96, 108};
  /**
   * Each entry starts at an offset from oidOffsets or extraOidOffsets; the character at entry + 2
   * is the entry's byte count, and the bytes to compare start at entry + 3.
   */
  // X.520 name attributes 2.5.4.n (id n), emailAddress (PKCS #9, id 101), domainComponent (RFC 4519, id 102)
  private static String oidTable = "\6\0\3\125\4\6\6\0\3\125\4\10\6\0\3\125\4\7\6\0\3\125\4\11\6\0\3\125\4\12\6\0\3\125\4\13\6\0\3\125\4\14\6\0\3\125\4\5\6\0\3\125\4\4\6\0\3\125\4\52\6\0\3\125\4\3\6\0\3\125\4\53\6\0\3\125\4\54\6\0\3\125\4\56\6\0\3\125\4\101\6\0\3\125\4\21\6\0\11\52\206\110\206\367\15\1\11\1\6\0\12\11\222\46\211\223\362\54\144\1\31";
  /**
   * Templates use four characters per instruction (flags, tag, slot index, reserved), and callers
   * pass their instruction count alongside them.
   */
  private static String dmDictHeader;

  private static String secondaryTemplate;
  private static String auxTemplate;
  private static String extraTemplate;

  /**
   * A character's position here is the slot index that collectAttributes uses for the matching
   * identifier; only the first 18 positions are searched.
   */
  // C, ST, L, street, O, OU, title, serialNumber, surname, givenName, CN, initials, generationQualifier,
  // dnQualifier, pseudonym, postalCode, emailAddress, domainComponent
  private static String attributeOrder = "\6\10\7\11\12\13\14\5\4\52\3\53\54\56\101\21\145\146";

  /**
   * Builds the length headers of one template run into groups, four bytes per
   * instruction (0xff: element left out, 0xfe: element without header), and
   * returns the number of bytes the encoded run needs in resultSize.
   */
  private static int encodeInstructions
  (
    final DataBuffer[] slots,
    final int offset,
    final String instructions,
    final int instrCount,
    final byte[] groups,
    final int destPtr,
    final int[] resultSize
  ) {
    int errorType = 0;
    // The template length in characters, for example 3 instructions give 12.
    int instrTotal = instrCount << 2;

    // A null argument or a zero count skips all work and returns -1160, leaving resultSize
    // unchanged.
    if ((slots != null)
      && (instructions != null)
      && (groups != null)
      && (instrCount != 0)
    ) {
      resultSize[0] = 0;

      // Pairs of (instruction position, size of the enclosing element) for open constructed elements
      int[] compoundSizeStack = new int[instrCount << 1];
      // instrPtr starts one instruction early so that the increment at the loop top reaches 0
      // first. nestSize -1 means nothing sized yet, which differs from a size of 0. nestDepth -2
      // marks an empty stack, because each push adds 2.
      int instrPtr = -4;
      int nestSize = -1;
      int nestDepth = -2;

      // Every group starts as 0xff, so any instruction that is skipped later is left out by
      // copyEncodedBytes.
      int fill = instrTotal;
      do {
        fill -= 4;
        groups[fill + destPtr] = -1;
      } while (fill > 0);

      while (true) {
        instrPtr += 4;

        if (instrPtr == instrTotal) {
          break;
        }

        byte opFlags = (byte) instructions.charAt(instrPtr);

        if ((opFlags & 0x04) != 0) {
          // Start of a constructed element
          if ((opFlags & 0x20) != 0) {
            // The slot index is the third character, masked to 0..255 and shifted by offset so
            // that chunked callers can address later slots.
            int source = (byte) instructions.charAt(instrPtr + 2) & 0xff;

            if (slots[source + offset].data == null) {
              if ((opFlags & 0x08) == 0) {
                errorType = 0-1163;
                break;
              }

              // Optional element without data: skip all its instructions
              int depth = 0;
              boolean skipped;
              byte skipFlags;
              do {
                skipped = false;
                if (instrPtr == instrTotal - 4) {
                  break;
                }
                instrPtr += 4;
                skipFlags = (byte) instructions.charAt(instrPtr);
                if ((skipFlags & 0x01) != 0) {
                  depth++;
                }
                if ((skipFlags & 0x02) != 0) {
                  depth--;
                }
                if (depth < 0) {
                  errorType = 0-1164;
                  break;
                }
                skipped = true;
              } while (depth != 0 || (skipFlags & 0x04) != 0);

              if (skipped) {
                continue;
              }
              break;
            }
          }
          // The constructed element's instruction position and the enclosing running size are
          // pushed, and the child's content is summed from scratch.
          nestDepth += 2;
          compoundSizeStack[nestDepth] = instrPtr;
          compoundSizeStack[nestDepth + 1] = nestSize;
          nestSize = -1;
          continue;
        }

        int source = (byte) instructions.charAt(instrPtr + 2) & 0xff;
        DataBuffer slot = slots[source + offset];
        int size;

        // A missing slot is allowed only for optional instructions or tag 5. An optional one gets
        // size -1 so that it adds nothing to the enclosing length.
        if (slot.data == null) {
          byte tag = (byte) instructions.charAt(instrPtr + 1);
          if ((opFlags & 0x08) == 0 && tag != 5) {
            errorType = 0-1163;
            break;
          }
          if (tag != 5) {
            size = -1;
          } else {
            int k = encodeLength(groups, instrPtr + destPtr + 1, 0);
            if (k < 0) {
              errorType = 0-1165;
              break;
            }
            groups[instrPtr + destPtr] = (byte) k;
            // The element size counts the tag byte and k length bytes but no content.
            size = k + 1;
          }
        } else {
          size = slot.length;
          // Since instrPtr is always a multiple of 4, target is just instrPtr + destPtr, so group
          // i lines up with instruction i.
          int target = ((instrPtr / 4) << 2) + destPtr;

          // When 0x10 is set, the group is marked 0xfe: the data is copied without tag or length
          // bytes, and size stays the data length alone.
          if ((opFlags & 0x10) == 0) {
            if ((opFlags & 0x80) != 0) {
              // A leading zero byte is added to keep the value positive
              byte tag = (byte) instructions.charAt(instrPtr + 1);
              // Tag 3 always gains one content byte. Tag 2 gains one only when the first data byte
              // has its top bit set, for example data 0x80 0x01 is counted as 3 content bytes.
              if (tag == 3) {
                size++;
              } else if (tag == 2 && (slot.data[slot.offset] & 0x80) != 0) {
                size++;
              }
            }
            int k = encodeLength(groups, target + 1, size);
            if (k < 0) {
              errorType = 0-1165;
              break;
            }
            groups[target] = (byte) k;
            // The element size becomes content plus length bytes plus one tag byte. If
            // encodeLength used 2 bytes for 200 bytes of content, size would be 203.
            size += k + 1;
          } else {
            groups[target] = -2;
          }
        }

        // Flag 0x01 starts the running sum with this element's size instead of adding to it. Size
        // -1 from a missing optional element never changes the sum.
        if ((opFlags & 0x01) != 0) {
          nestSize = size;
        } else if (size != -1) {
          if (nestSize == -1) {
            nestSize = size;
          } else {
            nestSize += size;
          }
        }

        if ((opFlags & 0x02) != 0) {
          // Close constructed elements and write their length headers
          boolean stopped;
          // Each pass pops one open element, adds the child content size into the parent's sum and
          // writes the popped element's length header at its own group. Popping continues while
          // the opening instruction also carries 0x02, so one close can end several levels.
          while (true) {
            stopped = false;
            int innerSize = nestSize;
            if (nestDepth < 0) {
              break;
            }
            nestSize = compoundSizeStack[nestDepth + 1];
            int openPtr = compoundSizeStack[nestDepth];
            nestDepth -= 2;

            if (innerSize != -1) {
              if (nestSize == -1) {
                nestSize = innerSize;
              } else {
                nestSize += innerSize;
              }
            }

            if (innerSize != -1) {
              int target = ((openPtr / 4) << 2) + destPtr;
              int k = encodeLength(groups, target + 1, innerSize);
              if (k < 0) {
                errorType = 0-1165;
                break;
              }
              groups[target] = (byte) k;
              nestSize += k + 1;
            }

            if (((byte) instructions.charAt(openPtr) & 0x02) == 0) {
              stopped = true;
              break;
            }
          }

          // The method returns early only when the stack emptied without stopping and either an
          // error occurred or this was the last instruction; otherwise the scan goes on.
          if (!stopped && (errorType != 0 || instrPtr == instrTotal - 4)) {
            if (errorType == 0 && nestSize != -1) {
              resultSize[0] = nestSize;
            } else {
              resultSize[0] = 0;
            }
            return errorType;
          }
        }
      }

      // This block runs after the loop ends at the template end or breaks on an error, and closes
      // the elements that are still open.
      closing: {
        if (errorType == 0) {
          // Close the constructed elements still open at the end
          int openPtr;
          do {
            if (nestDepth < 0) {
              break closing;
            }
            int innerSize = nestSize;
            nestSize = compoundSizeStack[nestDepth + 1];
            openPtr = compoundSizeStack[nestDepth];
            nestDepth -= 2;

            if (innerSize != -1) {
              if (nestSize == -1) {
                nestSize = innerSize;
              } else {
                nestSize += innerSize;
              }
            }

            // The header written here uses the parent's merged sum, not only the child's.
            if (nestSize != -1) {
              int target = ((openPtr / 4) << 2) + destPtr;
              int k = encodeLength(groups, target + 1, nestSize);
              if (k < 0) {
                return 0-1165;
              }
              groups[target] = (byte) k;
              nestSize += k + 1;
            }
          } while (((byte) instructions.charAt(openPtr) & 0x02) != 0);

          // Anything left on the stack, or an outermost element that does not open at instruction
          // 0, makes the template unbalanced.
          if (nestDepth >= 0 || openPtr != 0) {
            return 0-1166;
          }
        }
      }

      // The total is reported only on success with something sized; otherwise it is 0.
      if (nestSize != -1 && errorType == 0) {
        resultSize[0] = nestSize;
      } else {
        resultSize[0] = 0;
      }
      return errorType;
    }
    return 0-1160;
  }

  /**
   * Writes tags, the length headers built by encodeInstructions and the slot
   * data to dest and returns the number of bytes written in resultSize.
   */
  private static int copyEncodedBytes
  (
    final DataBuffer[] slots,
    final int offset,
    final String strings,
    final int size,
    final byte[] groups,
    final int startidx1,
    final byte[] dest,
    final int destOffset,
    final int[] resultSize
  ) {
    // hp walks the groups and sp walks the template, both four at a time, so each group is read
    // with its own instruction.
    int dp = destOffset;
    int hp = 0;
    int sp = 0;
    int n = size;

    // resultSize must hold a nonzero size on entry, which callers take from encodeInstructions; an
    // empty encoding returns -1167.
    if (( slots == null )
      || ( strings == null )
      || ( groups  == null )
      || ( size == 0 )
      || ( resultSize[0] == 0 )
    ) {
      return 0-1167;
    }

    do {
      // The group's first byte is 255 to leave the element out, 254 to write content with no tag
      // or length, or otherwise the number of length bytes stored after it.
      int k = groups[hp + startidx1] & 0xff;

      if (k != 255) {
        byte tag = (byte) strings.charAt(sp + 1);

        if (k != 254) {
          dest[dp++] = tag;
          int i = hp + 1 + startidx1;

          // The k length bytes follow the count byte in the group and are copied right after the
          // tag.
          do {
            dest[dp++] = groups[i++];
          } while (--k != 0);
        }

        byte opFlags = (byte) strings.charAt(sp);
        // Content is copied only for slot-backed, non-constructed instructions; a constructed
        // element's content comes from the instructions that follow it.
        if ((opFlags & 0x04) == 0 && (opFlags & 0x20) != 0) {
          int slotIndex = ((byte) strings.charAt(sp + 2) & 0xff) + offset;
          byte[] record = slots[slotIndex].data;
          int recordLen = slots[slotIndex].length;
          int recordPtr = slots[slotIndex].offset;

          // This repeats the leading-zero rule of encodeInstructions so that the bytes written
          // match the size computed there.
          if ((opFlags & 0x80) != 0
            && (tag == 3 || tag == 2 && (record[recordPtr] & 0x80) != 0)
          ) {
            dest[dp++] = 0;
          }

          for (; recordLen != 0; recordLen--) {
            dest[dp++] = record[recordPtr++];
          }
        }
      }

      sp += 4;
      hp += 4;
    } while (--n != 0);

    resultSize[0] = dp - destOffset;

    return 0;
  }

  /**
   * Encodes the slots with the given template into a new array.
   */
  public static int encodeToBuffer
  (
    final DataBuffer[] slots,
    final String strings,
    final int size,
    final byte[][] groups,
    final int[] writeSize
  ) {
    int[] resultSize = new int[1];
    int errorType;

    // When size is zero or negative, the method returns 0 with writeSize 0 and leaves groups
    // untouched.
    writeSize[0] = 0;

    if (size <= 0) {
      return 0;
    }

    // This scratch array holds the header groups, four bytes per instruction, and is only used
    // between the two passes.
    byte[] instr = new byte[4 * size];

    if ((errorType = encodeInstructions
      ( slots, 0, strings, size, instr, 0, resultSize )) != 0
    ) {
      return errorType;
    }

    // The output is sized exactly to the first pass total.
    groups[0] = new byte[resultSize[0]];
    if (groups[0] == null) {
      return 0-1161;
    }

    if ((errorType = copyEncodedBytes
      ( slots, 0, strings, size, instr, 0, groups[0], 0, resultSize )) != 0
    ) {
      // On a failed copy, the caller gets no partial array.
      groups[0] = null;
      return errorType;
    }

    writeSize[0] = resultSize[0];
    return 0;
  }

  /**
   * Decodes a sequence of elements, each with the template, into one block of
   * numStrings slots per element.
   */
  public static int decodeBlocks
  (
    final byte[] out,
    int offset,
    int length,
    final String strings,
    final int __count,
    final int numStrings,
    final ChainData[] slots,
    final int[] size
  ) {
    int idxOutputArray = 0;
    ChainData[] slotsRef = new ChainData[1];
    ChainData informationSlots = null;
    int[] itemCount = new int[1];
    int[] datal = new int[1];

    size[0] = 0;
    // Only elements whose tag byte equals the first instruction's tag are counted, unless that tag
    // is 0xff, which counts every element.
    byte xlt = (byte) strings.charAt(1);

    if (numStrings == 0) {
      return 0-1260;
    }

    // Count the elements (all of them when the tag is 0xff)
    int remaining = length;
    int pos = offset;
    int matches = 0;
    int[] extSize = new int[1];
    itemCount[0] = 0;
    int countResult;

    counting: {
      if (length != 0 && out != null) {
        do {
          // A tag byte with nothing after it counts as truncated input.
          if (--remaining == 0) {
            countResult = 0-1200;
            break counting;
          }
          byte extendByte = out[pos++];
          // decodeExtendedLength returns the header length s and puts the content length in the
          // low 24 bits of extSize. With s 1 and length 10, pos moves past 1 tag, 1 header and 10
          // content bytes.
          int s = decodeExtendedLength
            ( out, pos, remaining, extendByte, extSize);

          if (s < 0) {
            // A -2 from decodeExtendedLength maps to -1200, and any other negative value maps to
            // -1201.
            countResult = s == -2 ? 0-1200 : 0-1201;
            break counting;
          }
          int dataLen = extSize[0] & 0xffffff;

          pos += s + dataLen;
          remaining -= s + dataLen;

          if (xlt == -1) {
            matches++;
          } else if (extendByte == xlt) {
            matches++;
          }
        } while (remaining != 0);
        itemCount[0] = matches;
      }
      countResult = 0;
    }

    if (countResult != 0) {
      return countResult;
    }

    int idxSlot;
    // Null or empty input, or no matching element, returns 0 with size 0 and slots untouched.
    if ((idxSlot = itemCount[0]) == 0) {
      return 0;
    }

    // Every element gets numStrings slots, for example 3 elements with 3 slots each need 9 ranges.
    int elementsNeeded = idxSlot * numStrings;
    int __type;

    if (allocBlock(slotsRef, elementsNeeded) == 0) {
      informationSlots = slotsRef[0];
      DataBuffer[] ranges = informationSlots.items;

      do {
        int s = decodeExtendedLength
          ( out, offset + 1, length - 1, xlt, datal);

        if (s < 0) {
          if (s == -2) {
            __type = 0-1262;
            break;
          }
          __type = 0-1263;
          break;
        }

        // dataLen is the whole element: one tag byte, s header bytes and the content.
        int dataLen = s + (datal[0] & 0xffffff) + 1;

        // applyInstructions fills this element's slots starting at idxOutputArray in the shared
        // range array.
        if ((__type = applyInstructions
          ( out, offset, dataLen, strings, __count,
            ranges, idxOutputArray)) != 0) {
          break;
        }

        idxOutputArray += numStrings;
        offset += dataLen;
        length -= dataLen;
      } while (--idxSlot != 0);
    } else {
      __type = 0-1261;
    }

    // On failure, the block is released and slots[0] is cleared, so the caller never sees partly
    // decoded slots.
    if (__type != 0) {
      releaseBlock(informationSlots);
      slots[0] = null;
    } else {
      // size reports slots, not elements.
      size[0] = elementsNeeded;
      slots[0] = informationSlots;
    }
    return __type;
  }

  /**
   * Encodes the slots in chunks of count2 slots, each with the template of
   * count1 instructions, into one array.
   */
  private static int encodeChunks
  (
    final DataBuffer[] slots,
    final int size,
    final String strings,
    final int count1,
    final int count2,
    final byte[][] groups,
    final int[] resultSize
  ) {
    byte[] encoded = null;
    int errorType = 0;
    int startidx1 = 0;
    int encodedPos = 0;
    int m_tot = 0;
    int startidx2 = 0;
    int[] n = new int[1];

    groups[0] = null;
    resultSize[0] = 0;

    int chunkCount;
    // size must be a positive multiple of count2, for example 6 slots with count2 2 give 3 chunks,
    // while 5 slots return -1270.
    if ((chunkCount = size / count2) == 0
      || chunkCount * count2 != size
    ) {
      return 0-1270;
    }

    int ofs;
    // ofs is the group space for one chunk, count1 * 4 bytes, and each chunk's groups start ofs
    // bytes after the previous chunk's.
    byte[] byteBuffer = new byte[(ofs = count1 << 2) * chunkCount << 2];

    int remaining = chunkCount;
    do {
      // The first pass over all chunks moves the slot offset by count2 and the group offset by
      // ofs, and sums the chunk sizes so the output can be allocated once.
      if (encodeInstructions
        ( slots, startidx1, strings, count1,
          byteBuffer, startidx2, n) != 0) {
        errorType = 0-1272;
        break;
      }

      m_tot += n[0];
      remaining--;
      startidx1 += count2;
      startidx2 += ofs;
    } while (remaining != 0);

    if (errorType == 0) {
      encoded = new byte[m_tot];
      remaining = chunkCount;
      startidx1 = 0;
      m_tot = 0;
      startidx2 = 0;

      // The second pass rebuilds the same slot and group offsets and writes the chunks back to
      // back at encodedPos.
      do {
        if (copyEncodedBytes
          ( slots, startidx1, strings, count1,
            byteBuffer, startidx2,
            encoded, encodedPos, n) != 0) {
          errorType = 0-1274;
          break;
        }

        remaining--;
        startidx1 += count2;
        startidx2 += ofs;
        m_tot += n[0];
        encodedPos += n[0];
      } while (remaining != 0);
    }

    if (errorType == 0) {
      groups[0] = encoded;
      resultSize[0] = m_tot;
    }

    return errorType;
  }

  /**
   * Decodes frames; on failure the detailed error goes to errorSource.
   */
  public static int readFrames (
    final byte[] data,
    final int offset,
    final int length,
    final ChainData[] slots,
    final int[] size,
    final int[] errorSource
  ) {
    // Each frame is decoded with a 4-instruction template into 3 slots. On failure, the detailed
    // code goes to errorSource and the caller gets -1380.
    int result = decodeBlocks(data, offset, length, frameTag, 4, 3, slots, size);
    if (result == 0) {
      return result;
    }
    errorSource[0] = result;
    return 0-1380;
  }

  /**
   * Returns the position and length of the content of the element at offset.
   */
  public static int readHeader
  (
    final byte[] out,
    final int offset,
    final int length,
    final int[] dataOffset,
    final int[] dataLength
  ) {
    DataBuffer[][] slotsRef = new DataBuffer[1][];
    DataBuffer[] slots;
    DataBuffer eslot;

    dataLength[0] = 0;
    dataOffset[0] = offset;

    // A single scratch slot receives the content range found by the one-instruction prefixTag
    // template.
    if (allocSlots ( slotsRef, 1) != 0) {
      return 0-2570;
    }
    slots = slotsRef[0];

    if (applyInstructions
      ( out, offset, length, prefixTag, 1, slots, 0) != 0) {
      releaseSlots (slots, 1, 0);

      return 0-2571;
    }

    eslot = slots[0];
    // The range is copied out before releasing, since the slots are released either way. On
    // failure, dataOffset still holds the input offset.
    dataOffset[0] = eslot.offset;
    dataLength[0] = eslot.length;
    releaseSlots (slots, 1, 0);

    return 0;
  }

  /**
   * Wraps the given bytes into one element.
   */
  public static int encodeBytes
  (
    final byte[] out,
    final int offset,
    final int length,
    final byte[][] groups,
    final int[] m
  ) {
    DataBuffer[][] slotsRef = new DataBuffer[1][];
    DataBuffer[] slots;

    groups[0] = null;
    m[0] = 0;

    if (allocSlots ( slotsRef, 1) != 0) {
      return 0-2572;
    }
    slots = slotsRef[0];
    DataBuffer slot = slots[0];
    // The slot points at the caller's array, so out must stay unchanged until the encoding below
    // completes.
    slot.data = out;
    slot.offset = offset;
    slot.length = length;

    int result = encodeToBuffer(slots, prefixTag, 1, groups, m);
    releaseSlots (slots, 1, 0);

    // Any encoding failure is reported as -2573.
    if (result == 0) {
      return result;
    }
    return 0-2573;
  }

  /**
   * Decodes a list of blocks, each of which is decoded again with the payload template.
   */
  public static int readBlockList
  (
    final byte[] data,
    final int offset,
    final int length,
    final Bucket[] info
  ) {
    int error;
    int[] size = new int[1];
    ChainData[] slots = new ChainData[1];
    ChainData   siz;

    // The outer pass yields one slot per element. Each slot's bytes are then decoded again with
    // the 3-instruction payload template into 2 slots per element.
    if ((error = decodeBlocks
      (data, offset, length, headerTag,
        1, 1, slots, size)) != 0
    ) {
      return error;
    }

    siz = slots[0];

    int headersLen;
    int i = headersLen = size[0];

    Bucket hds = new Bucket();

    // The tables array exists only when elements were found. Otherwise the returned ParsedBlock
    // keeps its default count and tables.
    if (i > 0) {
      ChainData[] tables = new ChainData[i];
      hds.count = i;
      hds.entries = tables;
    }

    if (siz != null) {
      ChainData[] tables = hds.entries;
      DataBuffer[] ranges = siz.items;

      for (i = 0; i < headersLen; ++i) {
        DataBuffer range = ranges[i];

        if ((error = decodeBlocks(
          range.data, range.offset, range.length,
          payloadTag, 3, 2, slots, size)) != 0
        ) {
          // On an inner failure, the tables decoded so far and the outer block are released, and
          // info is not set.
          releaseBlockSet (hds);
          releaseBlock (siz);

          return error;
        }
        tables[i] = slots[0];
      }
      releaseBlock (siz);
    }

    info[0] = hds;

    return 0;
  }

  /**
   * Encodes a list of blocks, each with the payload template, into one array.
   */
  public static int writeBlockList
  (
    final Bucket blocks,
    final byte[][] groups,
    final int[] resultSize
  ) {
    ChainData[] tab = new ChainData[1];
    byte[][] chunk = new byte[1][];
    int[] chunkSize = new int[1];
    int err;

    groups[0] = null;
    resultSize[0] = 0;

    int count;
    if ((count = blocks.count) <= 0) {
      return 0;
    }

    if ((err = allocBlock(tab, count)) != 0) {
      return err;
    }

    ChainData tabOut = tab[0];
    tabOut.type |= 0x01;
    DataBuffer[] ranges = tabOut.items;
    ChainData[] tables = blocks.entries;

    for (int i = 0; i < count; i++) {
      ChainData table = tables[i];
      DataBuffer range = ranges[i];

      // Each table is encoded in chunks of 2 slots with the 3-instruction payload template, and
      // the resulting array becomes range i of the temporary block.
      if (encodeChunks(table.items, table.count, payloadTag, 3, 2, chunk, chunkSize) != 0) {
        releaseBlock(tabOut);
        return 0-1360;
      }
      range.data = chunk[0];
      range.length = chunkSize[0];
    }

    // The per-table arrays are then encoded one slot per chunk with the one-instruction headerTag,
    // so the result mirrors what readBlockList decodes.
    err = encodeChunks(ranges, count, headerTag, 1, 1, groups, resultSize);
    releaseBlock(tabOut);
    return err;
  }

  /**
   * The identity of a certificate's subject: its common name (slot 10 of collectAttributes), a
   * two-byte char count followed by the chars (UTF-16BE). -2524 when the name holds none.
   */
  public static int encodeIdentity(Bucket name, byte[][] out) {
    ChainData[] block = new ChainData[1];
    int rc;
    if ((rc = collectAttributes(name, block)) != 0) {
      return rc;
    }
    DataBuffer cn = block[0].items[10];
    if (cn.data == null || cn.length < 2) {
      rc = -2524;
    } else {
      out[0] = new byte[cn.length];
      System.arraycopy(cn.data, cn.offset, out[0], 0, cn.length);
    }
    releaseBlock(block[0]);
    return rc;
  }

  /**
   * Sorts the values of (identifier, value) pairs into a block of 18 slots in
   * the order given by attributeOrder; pairs with unknown identifiers are skipped.
   */
  public static int collectAttributes
  (
    final Bucket blocks,
    final ChainData[] result
  ) {
    byte[][] value = new byte[1][];
    int[] attrIndex = new int[1];
    ChainData[] tab = new ChainData[1];

    if (blocks == null || result == null) {
      return 0-2520;
    }

    int err;
    // Any allocation failure maps to -2521.
    if ((err = allocBlock(tab, 18)) != 0) {
      return 0-2521;
    }

    ChainData tabOut = tab[0];
    tabOut.type |= 0x01;
    DataBuffer[] ranges = tabOut.items;
    // result is set before the loop, so an empty ParsedBlock returns an 18-slot block with no
    // values filled.
    result[0] = tabOut;

    int count;
    if ((count = blocks.count) <= 0) {
      return 0;
    }

    ChainData[] tables = blocks.entries;
    int i = 0;

    outer:
    for (; i < count; i++) {
      ChainData table = tables[i];
      int entries = table.count;

      // Entries must come as key and value pairs, so an odd count fails with -2522.
      if ((entries & 1) != 0) {
        releaseBlock(tabOut);
        return 0-2522;
      }

      int pairs = entries >> 1;
      if (pairs == 0) {
        continue;
      }

      DataBuffer[] pairRanges = table.items;
      if (pairRanges == null) {
        releaseBlock(tabOut);
        return 0-2523;
      }

      int j = 0;
      while (true) {
        DataBuffer key = pairRanges[j++];
        DataBuffer val = pairRanges[j++];

        pair: {
          if (key != null && val != null) {
            // Look the identifier up in the known identifier tables
            attrIndex[0] = -1;
            byte[] keyData = key.data;
            int keyOffset = key.offset;
            int keyLength = key.length;

            if (keyData != null && keyLength > 0) {
              int id = -1;
              // A linear search over the first 16 table entries. A match breaks with left still
              // nonzero, and index then selects the id.
              int left = 16;
              int index = 0;

              do {
                int entry = oidOffsets[index];
                int len = (byte) oidTable.charAt(entry + 2) & 0xff;
                if (compareBytesToString(keyData, keyOffset, keyLength, oidTable, entry + 3, len) == 0) {
                  break;
                }
                index++;
              } while (--left != 0);

              if (left == 0) {
                int extraLeft = 2;
                int extraIndex = 0;
                // On a mismatch the next extra entry is tried. When both miss, extraLeft reaches 0
                // and id stays -1, so the pair is ignored.
                while (true) {
                  int entry = extraOidOffsets[extraIndex];
                  int len = (byte) oidTable.charAt(entry + 2) & 0xff;
                  if (compareBytesToString(keyData, keyOffset, keyLength, oidTable, entry + 3, len) != 0) {
                    extraIndex++;
                    if (--extraLeft != 0) {
                      continue;
                    }
                  }
                  if (extraLeft != 0) {
                    id = extraOidIds[extraIndex];
                  }
                  break;
                }
              } else {
                id = oidIds[index];
              }

              if (id >= 0) {
                int orderLeft = 18;
                int orderPos = 0;
                // The search ends at the first position whose character equals the low byte of id.
                // If none of the 18 match, attrIndex stays -1.
                while ((byte) attributeOrder.charAt(orderPos) != (byte) id) {
                  orderPos++;
                  if (--orderLeft == 0) {
                    break;
                  }
                }
                if (orderLeft != 0) {
                  attrIndex[0] = orderPos;
                }
              }
            }

            err = 0;

            int target;
            if ((target = attrIndex[0]) >= 0) {
              // Error -2471 from convertAttributeValue leaves the target slot unset and moves on
              // to the next pair; any other error ends the scan.
              if ((err = expandRecord(val.data, val.offset, val.length, value)) != 0
                && err != 0-2471
              ) {
                break pair;
              }
              if (err == 0 && value[0] != null) {
                ranges[target].data = value[0];
                // The converted value starts with its character count
                int chars = (value[0][0] & 0xff) << 8 | value[0][1] & 0xff;
                // The slot length is two count bytes plus two bytes per counted character, for
                // example a count of 5 gives 12.
                ranges[target].length = (chars << 1) + 2;
              }
            }

            if (--pairs != 0) {
              continue;
            }
          } else {
            err = 0-2524;
          }
        }

        // Reaching here with pairs at zero means the table is finished. Otherwise a null pair or a
        // conversion error stops all tables and releases the block.
        if (pairs == 0) {
          break;
        }
        break outer;
      }
    }

    // i equals count only when every table was processed without error.
    if (i == count) {
      return 0;
    }

    releaseBlock(tabOut);
    result[0] = null;
    return err;
  }

  /**
   * Fills an eight slot block (integer dict, the given bytes, the source bytes,
   * a three bit codec value and an empty slot) and encodes it with the
   * dmDictHeader template.
   */
  public static int compressPayload
  (
    final byte[] out,
    final int offset,
    final int length,
    final int dict,
    final byte[] source,
    final int sourceLen,
    final int codec,
    final byte[][] groups,
    final int[] resultSize
  ) {
    int err;
    byte[] bynum;
    int encLen;
    DataBuffer[] slots;

    ChainData[] tab   = new ChainData[1];
    ChainData tabOut;

    if ((err = allocBlock(tab, 8)) != 0) {
      return err;
    }

    tabOut = tab[0];
    tabOut.type |= 0x01;

    slots = tabOut.items;

    // Slot 0: dict as big-endian integer without leading zero bytes
    if (slots == null) {
      err = 0-2170;
    } else if (dict <= 0) {
      err = 0-2171;
    } else {
      // Leading zero bytes are dropped by shifting until the top byte is nonzero. For dict 0x102,
      // dicth becomes 0x01020000 after two shifts with i 2, so bynum gets 0x01 0x02 and encLen 2.
      bynum = new byte[5];
      bynum[0] = 0;
      encLen = 1;
      int pos = 0;
      int i = 4;
      int dicth = dict;

      if (dict != 0) {
        if (dict < 0) {
          pos++;
        }

        while ((dicth & ~0xffffff) == 0) {
          dicth <<= 8;
          if (--i == 0) {
            break;
          }
        }

        for (; i != 0; i--) {
          bynum[pos++] = (byte) (dicth >> 24);
          dicth <<= 8;
        }
        encLen = pos;
      }

      err = setSlotData(slots, 0, bynum, 0, encLen, 0);
    }

    if (err == 0) {
      // Slot 2 takes the caller's range: null data gives -2180 and a non-positive length gives
      // -2181.
      if ((err = (slots != null && out != null
        ? (length <= 0 ? 0-2181 : setSlotData
          (slots, 2, out, offset, length, 1))
        : 0-2180)) == 0) {
        // Slot 5 takes source from index 0: null gives -2200 and a non-positive length gives
        // -2201.
        if ((err = (slots != null && source != null
          ? (sourceLen <= 0 ? 0-2201 : setSlotData
            (slots, 5, source, 0, sourceLen, 1))
          : 0-2200)) == 0) {
          // Slot 6: codec in the top three bits of a bit string with five unused bits
          if (slots != null) {
            bynum = new byte[5];
            bynum[0] = 5;
            // The shift keeps codec's low three bits in the byte's top bits, for example codec 5
            // gives 0xA0.
            bynum[1] = (byte) ((codec << 29) >> 24);
            encLen = 2;

            err = setSlotData(slots, 6, bynum, 0, encLen, 0);
          } else {
            err = 0-2210;
          }

          if (err == 0) {
            // A non-null array with length 0 makes slot 7 present, so encodeInstructions gives it
            // a zero-length element instead of treating it as missing.
            slots[7].data = new byte[1];
            slots[7].length = 0;

            if (tabOut != null && groups != null && resultSize != null) {
              // The 15-instruction dmDictHeader template reads the eight slots of this block.
              err = encodeToBuffer(tabOut.items, dmDictHeader, 15, groups, resultSize);
              releaseBlock(tabOut);
            } else {
              err = 0-2160;
            }
            // Clearing tabOut keeps the final release from acting on the block a second time; on
            // earlier errors that final release frees it.
            tabOut = null;
          }
        }
      }
    }

    releaseBlock(tabOut);

    return err;
  }

/*
 * Compares DER object identifier values and bubble-sorts bucket entries by the first encoded item
 * of each entry. It parses UTC and generalized time strings into an eight-int array (year, month,
 * day, hours, minutes, seconds, milliseconds, local flag), moving any zone offset onto UTC through
 * addDuration. It compares such arrays and fills one from the system clock in UTC. It also reads
 * code points and skips white space in UTF-8 or fixed-width strings. The date helpers share the
 * static monthDays table, and errors come back as negative return codes, with results passed out
 * through caller-supplied arrays.
 */
// Helpers that compare encoded values, sort buckets of chain data, work with calendar
// dates and times, and read digits and code points from byte arrays.

	//  Days of each month //
	private static int[] monthDays = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * Compare two DER encoded object identifier values.
     * @param e1    The first encoded value to compare.
     * @param e2    The second encoded value to compare.
     * @param prl   The result of the comparison: -1 if e1 is less than e2,
     *              0 if they are equal and 1 if e1 is greater than e2.
     * @return      Negative if errors or zero if success.
     */
    private static int compareEncodedValues(DataBuffer e1, DataBuffer e2, int[] prl)
    {
        byte[]      obup;
        int         oboo;
        int         obln;
        byte[]      nwup;
        int         nwoo;
        int         nwln;
        int         xx;
        int         lm;
        int         ku1;
        int         ku2;
        int         len1;
        int         len2;
        int         fb1;
        int         fb2;
        byte        b1;
        byte        b2;
        byte        b3;
        byte        b4;
        // Each entry holds the byte count of one sub-identifier after the first byte, stored as a
        // byte; a value that reaches 16 sub-identifiers is rejected, so at most 15 are recorded.
        byte[]      b1len = new byte [16];
        byte[]      b2len = new byte [16];

        // The null checks come first because the fields of both buffers are read next; the result
        // array prl is left untouched on every error return.
        if (e1 == null || e2 == null)
        {
            return (-1400);
        }
        obup = e1.data;
        oboo = e1.offset;
        obln = e1.length;

        nwup = e2.data;
        nwoo = e2.offset;
        nwln = e2.length;

        // Ordering is by total encoded length first, so a 3-byte value always sorts before a
        // 4-byte one, whatever its arcs.
        if (obln != nwln)
        {
            if (obln < nwln)
            {
                prl[0] = -1;
            }
            else
            {
                prl[0] = 1;
            }
            return (0);
        }
        // Both lengths are equal here, so zero-length values compare equal without touching the
        // data arrays.
        if (obln == 0)
        {
            prl[0] = 0;
            return (0);
        }
        if (obup == null || nwup == null)
        {
            return (-1401);
        }
        len1 = 0;
        len2 = 0;
        // A one-byte value holds only the first two arcs, so len1 and len2 stay zero and only the
        // first byte is compared below.
        if (obln > 1)
        {
            //  Record the length of each sub-identifier following the first byte //
            ku1 = oboo + 1;
            ku2 = nwoo + 1;
            // xx counts the bytes after the first, and lm counts the bytes of the current
            // sub-identifier; a byte with its high bit clear ends it. For example, the bytes 0x86
            // 0x48 record one entry of 2.
            xx = obln - 1;
            lm = 0;
            do
            {
                lm++;
                b1 = (byte) (obup[ku1++] & 0x80);
                if (b1 == 0)
                {
                    if (lm > 0xff)
                    {
                        return (-1402);
                    }
                    b1len[len1++] = (byte) lm;
                    if (len1 >= 16)
                    {
                        return (-1403);
                    }
                    lm = 0;
                }
            }
            while (--xx != 0);
            // After the loop b1 holds the continuation bit of the last byte, so a set bit means
            // the final sub-identifier never ended.
            if (b1 != 0)
            {
                return (-1404);
            }
            // The same count applies to the second value because both lengths were already found
            // equal.
            xx = nwln - 1;
            lm = 0;
            do
            {
                lm++;
                b2 = (byte) (nwup[ku2++] & 0x80);
                if (b2 == 0)
                {
                    if (lm > 0xff)
                    {
                        return (-1402);
                    }
                    b2len[len2++] = (byte) lm;
                    if (len2 >= 16)
                    {
                        return (-1403);
                    }
                    lm = 0;
                }
            }
            while (--xx != 0);
            if (b2 != 0)
            {
                return (-1404);
            }
        }
        // With equal byte lengths, the value with fewer sub-identifiers sorts first.
        if (len1 != len2)
        {
            if (len1 < len2)
            {
                prl[0] = -1;
            }
            else
            {
                prl[0] = 1;
            }
            return (0);
        }
        // The per-arc byte lengths are then compared in order, and the first difference decides.
        // For example, lengths {1,2} against {2,1} give -1, because a shorter encoding of an arc
        // means a smaller arc.
        if (len1 != 0)
        {
            xx = len1;
            lm = 0;
            do
            {
                if (b1len[lm] != b2len[lm])
                {
                    if (b1len[lm] < b2len[lm])
                    {
                        prl[0] = -1;
                    }
                    else
                    {
                        prl[0] = 1;
                    }
                    return (0);
                }
                lm++;
            }
            while (--xx != 0);
        }
        //  The first byte holds the first two arcs //
        ku1 = oboo;
        ku2 = nwoo;
        // The first byte encodes 40 times the first arc plus the second. 0x2A (42) gives arcs 1
        // and 2; 136 gives 3 by division, so it is clamped to arc 2 with second arc 136 - 80 = 56.
        fb1 = obup[ku1++] & 0xff;
        b1 = (byte) (fb1 / 40);
        if (b1 > 2)
        {
            b1 = (byte) 0x02;
            b3 = (byte) (fb1 - 0x50);
        }
        else
        {
            b3 = (byte) (fb1 - b1 * 0x28);
        }
        fb2 = nwup[ku2++] & 0xff;
        b2 = (byte) (fb2 / 40);
        if (b2 > 2)
        {
            b2 = (byte) 0x02;
            b4 = (byte) (fb2 - 0x50);
        }
        else
        {
            b4 = (byte) (fb2 - b2 * 0x28);
        }
        // The first arc is compared before the second, so the result follows arc order rather than
        // raw byte order.
        if (b1 != b2)
        {
            if (b1 < b2)
            {
                prl[0] = -1;
            }
            else
            {
                prl[0] = 1;
            }
            return (0);
        }
        if (b3 != b4)
        {
            if (b3 < b4)
            {
                prl[0] = -1;
            }
            else
            {
                prl[0] = 1;
            }
            return (0);
        }
        // With no sub-identifiers after the first byte, matching first and second arcs mean the
        // values are equal.
        if (len1 == 0)
        {
            prl[0] = 0;
            return (0);
        }
        // The remaining bytes are compared as unsigned 7-bit groups with the continuation bit
        // masked off. Because every arc already has the same byte length at the same position, the
        // first differing group decides the order of the arc values. ku1 and ku2 already point
        // past the first byte.
        xx = obln - 1;
        do
        {
            b1 = (byte) (obup[ku1++] & 0x7f);
            b2 = (byte) (nwup[ku2++] & 0x7f);
            if (b1 != b2)
            {
                if ((b1 & 0xff) < (b2 & 0xff))
                {
                    prl[0] = -1;
                }
                else
                {
                    prl[0] = 1;
                }
                return (0);
            }
        }
        while (--xx != 0);
        prl[0] = 0;
        return (0);
    }

    /**
     * Sort the entries of a bucket, for instance a Set of values, in ascending
     * order of the first encoded value of each entry.
     * @param s1    The bucket to sort.
     * @return      Negative value if errors or zero if okay.
     */
    public static int sortItemList(Bucket s1)
    {
        int         xret;

        int         suba;
        int         saba;
        int         elm;
        int[]       reslt = new int[1];
        boolean     fg;

        ChainData[] entries;
        ChainData   prs1;
        ChainData   prs2;
        DataBuffer[]  eva1;
        DataBuffer[]  eva2;

        // A null bucket is an error, but a bucket with zero or one entry is already in order.
        if (s1 == null)
        {
            return (-1420);
        }
        suba = s1.count;
        if (suba <= 1)
        {
            return (0);
        }
        entries = s1.entries;
        fg = false;
        // This is a bubble sort. suba passes are made, each comparing saba adjacent pairs, and
        // suba shrinks each pass because the largest entries have settled at the end. Only
        // items[0] of each entry is compared.
        suba -= 1;
        do
        {
            elm = 0;
            saba = suba;
            do
            {
                prs1 = entries[elm];
                prs2 = entries[elm + 1];
                eva1 = prs1.items;
                eva2 = prs2.items;
                // A comparison error aborts the sort at once, leaving the entries in their partly
                // swapped order.
                xret = compareEncodedValues(eva1[0], eva2[0], reslt);
                if (xret != 0)
                {
                    return (xret);
                }
                // Only a strictly greater left entry is swapped, so entries that compare equal
                // keep their relative order.
                if (reslt[0] == 1)
                {
                    entries[elm]     = prs2;
                    entries[elm + 1] = prs1;
                    fg = true;
                }
                elm++;
            }
            while (--saba != 0);
            // A pass with no swap means the list is sorted, so the remaining passes are skipped.
            if (!fg)
            {
                return (0);
            }
            fg = false;
        }
        while (--suba != 0);
        return (0);
    }

    /**
     * Return the time tag type of a DER encoded value corresponding to the first byte of the value.
     * @param xtn   The first byte of the DER encoded value.
     * @return      The time tag type: 1 for 23 (UTC time),
     *              2 for 24 (generalized time) and 0 otherwise.
     */
    private static int timeTagKind(byte xtn)
    {
        int     xret;

        // Requiring the three high bits to be clear means a constructed or non-universal byte
        // whose low bits happen to be 23 or 24 still yields 0.
        if ((xtn & 0xe0) == 0)
        {
            switch (xtn)
            {
                case 23 :
                    xret = 1;
                    break;

                case 24 :
                    xret = 2;
                    break;

                default :
                    xret = 0;
                    break;
            }
        }
        else
        {
            xret = 0;
        }
        return (xret);
    }

    /**
     * Check if a year is a leap year.
     * @param oyr   The year to check.
     * @return      0 if not a leap or 1 if a leap year.
     */
    private static int isLeapYear(int oyr)
    {
        boolean fg;
        int     xret;

        xret = 0;
        // Masking with 3 tests divisibility by 4. Century years then also need divisibility by
        // 400, so 1900 gives 0 and 2000 gives 1.
        fg = ((oyr & 0x03) == 0) ? true : false;
        if (fg)
        {
            fg = (oyr % 100 != 0) ? true : false;
            if (!fg)
            {
                fg = (oyr % 400 == 0) ? true : false;
            }
            if (fg)
            {
                xret = 1;
            }
        }
        return (xret);
    }

    /**
     * Compute the day of the year, counted from the 1st January, of a date.
     * @param tb1   An array holding the year, the month and the day.
     * @return      The day of the year, or zero if the date is invalid or
     *              falls after February of a year up to 1582.
     */
    private static int dayOfYear(int[] tb1)
    {
    	int xret;
        int day;
        int mon;
        int idx;

        xret = 0;
        day  = tb1[2];
        // The day is checked only against 1..31, not against its month; out-of-range days or
        // months return 0, which callers treat as an error.
        if (day > 0 && day <= 31)
        {
            mon  = tb1[1];
        	if (mon > 0 && mon <= 12)
            {
                xret = day;
                idx = 0;
                // Adds the lengths of all months before the given one. For example, March 1 gives
                // 31 + 29 + 1 = 61.
                for (mon--; mon != 0; mon--)
                {
                    xret += monthDays[idx++];
                }
                // Above 59 means the date falls after a 29-day February in table terms, so one day
                // is removed for common years; March 1 becomes 60 in 2001 and stays 61 in 2000.
                if (xret > 59)
                {
                    if (tb1[0] <= 1582)
                    {
                        xret = 0;
                    }
                    else
                    {
                        if (isLeapYear(tb1[0]) == 0)
                        {
                            xret--;
                        }
                    }
                }
            }
        }
        return (xret);
    }

    /**
     * Add a field of a difference and the incoming carry to a date field.
     * @param tb1   The date buffer to update.
     * @param tb2   The increment buffer.
     * @param offt1 The offset of the field to update.
     * @param tx    The carry buffer, with the carry in and the carry out.
     * @param levl  The number of units of the field that make one unit of the next field.
     * @return      Negative if errors, zero otherwise.
     */
    private static int addWithCarry(int[] tb1, int[] tb2, int offt1, int[] tx, int levl)
    {
    	int xret;
        int sum;

        sum  = tb1[offt1];
        sum += tb2[offt1];
        sum += tx[0];
        xret = 0;
        // A negative sum is rejected rather than borrowed from, so this path only moves dates
        // forward.
        if (sum >= 0)
        {
        	// The field keeps the remainder and the quotient becomes the carry into the next
        	// field. For example, 75 minutes at levl 60 leave 15 and carry 1.
        	int xx = sum/levl;
            tb1[offt1] = sum - xx * levl;
            tx[0] = xx;
        }
        else
        {
            xret = -1;
        }
        return (xret);
    }

    /**
     * Subtract a field of a difference and the incoming borrow from a date field.
     * @param tb1   The date buffer to update.
     * @param tb2   The decrement buffer.
     * @param offt1 The offset of the field to update.
     * @param tx    The borrow buffer, with the borrow in and the borrow out.
     * @param levl  The number of units of the field that make one unit of the next field.
     * @return      Negative if errors, zero otherwise.
     */
    private static int subtractWithBorrow(int[] tb1, int[] tb2, int offt1, int[] tx, int levl)
    {
        int diff;
        int borrow;

        borrow = 0;
        diff  = tb1[offt1];
        diff -= tb2[offt1];
        diff -= tx[0];
        // A result above levl is rejected; a result equal to levl is stored unchanged.
        if (diff > levl)
        {
            return (-1);
        }
        if (diff < 0)
        {
            // The borrow is the smallest count of units that makes diff non-negative, which is a
            // ceiling division. For example, diff -70 at levl 60 gives borrow (59 + 70) / 60 = 2
            // and diff 50.
            borrow = (levl - 1 - diff) / levl;
            diff += borrow * levl;
        }
        tb1[offt1] = diff;
        tx[0] = borrow;
        return (0);
    }

    /**
     * Add or subtract a difference value (years, months, days, hours, minutes,
     * seconds, milliseconds) to or from a date value. A month of the difference
     * counts as 30 days.
     * @param xt1   The date to update.
     * @param xt2   The difference value.
     * @param rule  Zero means add, subtract otherwise.
     * @return      Negative value if errors or zero if success.
     */
    public static int addDuration(int[] xt1, int[] xt2, int rule)
    {
        int xret;
        int xc;
        int cr;
        int carry[] = new int [1];

        // The single carry cell is shared by all field steps, so each step consumes the previous
        // step's carry or borrow.
        carry[0] = 0;
        if (rule == 0)
        {
            // Fields run from least significant (index 6, milliseconds) to hours (index 3), so
            // each carry feeds the next field. The carry out of hours counts whole days and is
            // applied to the day of the year.
            if (addWithCarry(xt1, xt2, 6, carry, 1000) != 0)    //  Milliseconds
            {
                return (-1);
            }
            if (addWithCarry(xt1, xt2, 5, carry, 60) != 0)    //  Seconds
            {
                return (-1);
            }
            if (addWithCarry(xt1, xt2, 4, carry, 60) != 0)    //  Minutes
            {
                return (-1);
            }
            if (addWithCarry(xt1, xt2, 3, carry, 24) != 0)    //  Hours
            {
                return (-1);
            }
            // Days and months are worked in day-of-year form to avoid month-by-month carries; a
            // zero or negative result means an invalid date or a year up to 1582.
            xret = dayOfYear(xt1);
            if (xret <= 0)
            {
                return (-1);
            }
            xret += xt2[2];
            // Each month of the difference counts as 30 days, so adding one month to January 31
            // gives March 2 in a common year, not February 28.
            xret += (xt2[1] * 30);
            xret += carry[0];
            if (xret < 0)
            {
                return (-1);
            }
            // Whole years are peeled off. A leap year costs one extra day, and a remainder of
            // exactly zero was December 31 of that leap year, so 366 is restored and the year is
            // not advanced.
            while (xret > 365)
            {
                xret -= 365;
                if (isLeapYear(xt1[0]) == 1)
                {
                    xret--;
                    if (xret == 0)
                    {
                        xret += 366;
                        break;
                    }
                }
                xt1[0]++;
            }
            // The day count is moved back into the table's 29-day-February frame before months are
            // rebuilt; in a common year days after 59 shift by one.
            if (isLeapYear(xt1[0]) == 0 && xret > 59)
            {
                xret++;
            }
            // The month and day are rebuilt by subtracting month lengths from monthDays until the
            // remainder fits within the current month.
            cr = 0;
            while (xret > monthDays[cr])
            {
                xret -= monthDays[cr++];
            }
            xt1[1] = cr + 1;
            xt1[2] = xret;
            // The years of the difference are applied last, after the day arithmetic settled on a
            // month and day.
            xc = xt1[0] + xt2[0];
            if (xc <= 1582)
            {
                return (-1);
            }
            xt1[0] = xc;
            // If the new year has no February 29, that date moves to March 1.
            if (xt1[1] == 2 && xt1[2] == 29 && isLeapYear(xt1[0]) == 0)
            {
                xt1[1] = 3;
                xt1[2] = 1;
            }
            return (0);
        }
        // The subtract path mirrors the add path with borrows, again from milliseconds up to
        // hours; the borrow out of hours counts days.
        if (subtractWithBorrow(xt1, xt2, 6, carry, 1000) != 0)    //  Milliseconds
        {
            return (-1);
        }
        if (subtractWithBorrow(xt1, xt2, 5, carry, 60) != 0)  //  Seconds
        {
            return (-1);
        }
        if (subtractWithBorrow(xt1, xt2, 4, carry, 60) != 0)   //  Minutes
        {
            return (-1);
        }
        if (subtractWithBorrow(xt1, xt2, 3, carry, 24) != 0)    //  Hours
        {
            return (-1);
        }
        xret = dayOfYear(xt1);
        if (xret <= 0)
        {
            return (-1);
        }
        // Months of the difference again count as 30 days, and the final borrow takes whole days
        // off.
        xret -= xt2[2];
        xret -= (xt2[1] * 30);
        xret -= carry[0];
        // Only a day count that fits in the current year is accepted here; a count of 366 is
        // accepted only in a leap year.
        if (xret > 366)
        {
            return (-1);
        }
        if (xret > 365 && isLeapYear(xt1[0]) == 0)
        {
            return (-1);
        }
        // Non-positive counts reach back into earlier years, one year per step, adding a day when
        // that year is leap. For example, day -5 of 2001 becomes 360 + 1 = 361 in 2000, which is
        // December 26.
        while (xret <= 0)
        {
            xret += 365;
            xt1[0]--;
            xc = xt1[0];
            if (xc <= 1582)
            {
                return (-1);
            }
            if (isLeapYear(xc) == 1)
            {
                xret++;
            }
        }
        // Same conversion to the table's February frame as in the add path.
        if (isLeapYear(xt1[0]) == 0 && xret > 59)
        {
            xret++;
        }
        cr = 0;
        while (xret > monthDays[cr])
        {
            xret -= monthDays[cr++];
        }
        xt1[1] = cr + 1;
        xt1[2] = xret;
        // The years of the difference come off last, with the same March 1 adjustment below for a
        // February 29 that no longer exists.
        xc = xt1[0] - xt2[0];
        if (xc < 1582)
        {
            return (-1);
        }
        xt1[0] = xc;
        if (xt1[1] == 2 && xt1[2] == 29 && isLeapYear(xt1[0]) == 0)
        {
            xt1[1] = 3;
            xt1[2] = 1;
        }
        return (0);
    }

    /**
     * Return the integer value of the digits of a string.
     * @param xsgb  The string of digits.
     * @param ebo   The offset of the starting char.
     * @param lent  The number of digits to analyze.
     * @param rslt  The result buffer.
     * @param offt  The offset in result buffer where to place the result.
     * @return      Negative value if errors or zero if success.
     */
    private static int parseDigits(byte[] xsgb, int ebo, int lent, int[] rslt, int offt)
    {
        int dg;
        int lm;
        int ng;

        ng = 0;
        while (lent != 0)
        {
            // ng times 10 is formed as ng*8 + ng*2; a negative result signals overflow.
            lm = (ng << 3);
            lm += (ng << 1);
            if (lm < 0)
            {
                return (-1440);
            }
            // Each byte must be an ASCII digit. A zero count stores 0 without reading any byte.
            dg = (xsgb[ebo++] & 0xff) - 0x30;
            if (dg < 0 || dg > 9)
            {
                return (-1441);
            }
            // A second sign check catches overflow from adding the digit.
            ng = lm + dg;
            if (ng < 0)
            {
                return (-1442);
            }
            lent--;
        }
        rslt[offt] = ng;
        return (0);
    }

    /**
     * Parse an encoded date/time to a representation as an array of ints
     * (year, month, day, hours, minutes, seconds, milliseconds, local time flag).
     * A time zone offset is applied to get the time in UTC.
     * @param xsgb  The date/time in its encoded form (UTC time at least
     *              10 chars, generalized time at least 12 chars).
     * @param ebo   The offset of the date/time char.
     * @param lnt   The length of the encoded date/time.
     * @param xblk  The resulting date/time.
     * @param eing  The format of the date/time: 1 for UTC time,
     *              generalized time otherwise.
     * @return      Negative value if errors or zero if success.
     */
    public static int parseDateTime(byte[] xsgb, int ebo, int lnt, int[] xblk, int eing)
    {
        int     xret;
        int     mnln;
        int     lm;
        int     cnt;
        int     dg;
        int     year;
        int     mon;
        int     day;
        int     rule;
        int     ndg;
        int     nmil;
        int     left;
        int     scan;
        int     mn;

        int[]   tmz = new int [8];

        // The minimum is YYMMDDHHMM (10 chars) for UTC time or YYYYMMDDHHMM (12) otherwise; each
        // field read below relies on this length already being checked.
        mnln = 10;
        rule = 0;
        if (eing != 1)
        {
            mnln = 12;
        }
        if (lnt < mnln)
        {
            return (-1450);
        }
        //  Parse year //
        if (eing == 1)
        {
            xret = parseDigits(xsgb, ebo, 2, xblk, 0);
            if (xret != 0)
            {
                return (xret);
            }
            year = xblk[0];
            // Two-digit years are windowed: 50 to 99 map to 1950-1999 and 00 to 49 to 2000-2049,
            // so "49" becomes 2049.
            if (year >= 50)
            {
                year += 1900;
            }
            else
            {
                year += 2000;
            }
            ebo += 2;   //  Date digits
            xblk[0] = year;
        }
        else
        {
            xret = parseDigits(xsgb, ebo, 4, xblk, 0);
            if (xret != 0)
            {
                return (xret);
            }
            year = xblk[0];
            // Four-digit years must fall in 1583..9999, matching the lower year limit used by
            // dayOfYear and addDuration.
            if (year <= 1582 || year > 9999)
            {
                return (-1451);
            }
            ebo += 4;   //  Date digits
        }
        //  Parse month //
        xret = parseDigits(xsgb, ebo, 2, xblk, 1);
        if (xret != 0)
        {
            return (xret);
        }
        mon = xblk[1];
        if (mon <= 0 || mon > 12)
        {
            return (-1452);
        }
        ebo += 2;   //  Date digits
        //  Parse day //
        xret = parseDigits(xsgb, ebo, 2, xblk, 2);
        if (xret != 0)
        {
            return (xret);
        }
        day = xblk[2];
        // The day is checked against the real month length, using the year parsed above for
        // February.
        lm = monthDays[mon - 1];
        if (mon == 2 && isLeapYear(year) == 0)
        {
            lm -= 1;
        }
        if (day <= 0 || day > lm)
        {
            return (-1453);
        }
        ebo += 2;   //  Date digits
        //  Parse hours //
        xret = parseDigits(xsgb, ebo, 2, xblk, 3);
        if (xret != 0)
        {
            return (xret);
        }
        // Hours are limited to 0..23, which also rejects the 24:00 form.
        if (xblk[3] >= 24)
        {
            return (-1454);
        }
        ebo += 2;   //  Date digits
        //  Parse minutes //
        xret = parseDigits(xsgb, ebo, 2, xblk, 4);
        if (xret != 0)
        {
            return (xret);
        }
        if (xblk[4] > 59)
        {
            return (-1455);
        }
        ebo += 2;   //  Date digits
        //  Seconds //
        xblk[5] = 0;
        //  Null miliseconds //
        xblk[6] = 0;
        // lm counts the characters left after the minutes. Every later step decrements it as
        // characters are consumed, and it must reach exactly zero.
        lm = lnt - mnln;
        if (lm == 0)
        {
            //  Local time without seconds //
            xblk[7] = 1;
            return (0);
        }
        // A '-', '+' or 'Z' here means the seconds are absent; any other byte is read as the start
        // of two seconds digits.
        cnt = xsgb[ebo] & 0xff;
        if (cnt != 0x2d && cnt != 0x2b && cnt != 0x5a)
        {
            if (lm < 2)
            {
                return (-1450);
            }
            //  Parse seconds //
            xret = parseDigits(xsgb, ebo, 2, xblk, 5);
            if (xret != 0)
            {
                return (xret);
            }
            if (xblk[5] > 59)
            {
                return (-1456);
            }
            lm -= 2;
            ebo += 2;
            cnt = xsgb[ebo++] & 0xff;
            lm -= 1;
            // 'Z' after the seconds must be the last character; the result is left in UTC form.
            if (cnt == 0x5a)
            {
                if (lm == 0)
                {
                    return (0);
                }
                return (-1462);
            }
            // A fractional '.' is accepted only for generalized time, and after seconds only '-',
            // '+' or '.' may follow.
            if (cnt == 0x2e && eing == 1 || cnt != 0x2d && cnt != 0x2b && cnt != 0x2e)
            {
                return (-1461);
            }
            // lm already excludes the point, so fewer than two characters after it cannot hold
            // digits plus anything further.
            if (cnt == 0x2e && lm < 2)
            {
                return (-1450);
            }
            if (cnt == 0x2e)
            {
                //  Parse the fraction of seconds, up to milliseconds //
                ndg = 0;
                left = lm;
                scan = ebo;
                // Counts the consecutive digits of the fraction without consuming them, stopping
                // at a non-digit or when the remaining length runs out.
                while ((dg = xsgb[scan++] & 0xff) >= 0x30 && dg <= 0x39)
                {
                    ndg++;
                    if (--left == 0)
                    {
                        break;
                    }
                }
                if (ndg == 0)
                {
                    return (-1457);
                }
                // Only the first three digits are parsed; further digits are skipped below,
                // truncating to milliseconds.
                nmil = ndg;
                if (ndg > 3)
                {
                    nmil = 3;
                }
                xret = parseDigits(xsgb, ebo, nmil, xblk, 6);
                if (xret != 0)
                {
                    return (xret);
                }
                // Short fractions are scaled to milliseconds, so ".5" becomes 500 and ".25"
                // becomes 250.
                if (ndg < 3)
                {
                    nmil = 3 - ndg;
                    do
                    {
                        xblk[6] *= 10;
                    }
                    while (--nmil != 0);
                }
                lm -= ndg;
                ebo += ndg;
                // A fraction with nothing after it ends a local time, flagged in xblk[7];
                // otherwise the next character must be a zone marker.
                if (lm == 0)
                {
                    //  Local time //
                    xblk[7] = 1;
                    return (0);
                }
                cnt = xsgb[ebo++];
                lm -= 1;
            }
        }
        else
        {
            // The branch where a zone marker follows the minutes directly only steps past the
            // marker, leaving the seconds at 0.
            ebo++;
            lm--;
        }
        //  Parse time zone //
        switch (cnt)
        {
            case 0x2b :
                rule = 1;
                break;

            case 0x2d :
                break;

            case 0x5a :
                if (lm != 0)
                {
                    return (-1462);
                }
                return (0);

            default :
                return (-1461);
        }
        // The offset must be exactly HHMM, four characters.
        if (lm < 4)
        {
            return (-1450);
        }
        if (lm != 4)
        {
            return (-1462);
        }
        // eing is no longer needed, so it serves as the loop counter. tmz is cleared so that
        // addDuration moves only the hour and minute fields.
        for (eing = 0; eing < 8; eing++)
        {
            tmz[eing] = 0;
        }
        xret = parseDigits(xsgb, ebo, 2, tmz, 3);
        if (xret != 0)
        {
            return (xret);
        }
        lnt = tmz[3];
        if (lnt < 0 || lnt >= 24)
        {
            return (-1458);
        }
        ebo += 2;
        xret = parseDigits(xsgb, ebo, 2, tmz, 4);
        if (xret != 0)
        {
            return (xret);
        }
        mn = tmz[4];
        if (mn < 0 || mn > 59)
        {
            return (-1459);
        }
        // A zero offset such as +0000 leaves the parsed fields as they are.
        if (lnt == 0 && mn == 0)
        {
            return (0);
        }
        //  A positive offset is subtracted, a negative one added //
        if (addDuration(xblk, tmz, rule) != 0)
        {
            return (-1462);
        }
        return (0);
    }

    /**
     * Compare two representation as an array of ints of encoded date times.
     * @param xt1   The first date/time representation to compare.
     * @param xt2   The second date/time to compare.
     * @return      Negative if the first date is lower,
     *              zero if equal, positive if greater.
     */
    public static int compareDateTimes(int[] xt1, int[] xt2)
    {
        int     lm;

        // Fields are compared lexicographically from the year (index 0) to milliseconds (index 6).
        // The local flag at index 7 is ignored, so callers must match it themselves.
        for (lm = 0; lm < 7; lm++)
        {
            if (xt1[lm] != xt2[lm])
            {
                if (xt1[lm] > xt2[lm])
                {
                    return (1);
                }
                return (-1);
            }
        }
        return (0);
    }

    /**
     * Set a date/time as an array of ints with the current UTC date time.
     * @param   xt1     The array of ints as current date/time.
     * @return          Negative if errors or zero if success.
     */
    public static int currentUtcDateTime(int[] xt1)
    {
        int             xret;
        int             mm;
        int             mn1;
        int             dd1;
        int             hh1;
        int             mn2;
        int             cs2;
        int             mmm;
        int             dd;
        int             dn;
        TimeZone        tz;
        Calendar        xpc;

        tz = TimeZone.getTimeZone("UTC");
        if (tz == null)
        {
            tz = TimeZone.getTimeZone("GMT");
        }
        //          Setup a calendar with default locale //
        xpc = Calendar.getInstance(tz, Locale.getDefault());
        // xret starts as the error code, so any break out of the check block returns it and leaves
        // xt1 untouched.
        xret = -2580;
        if (xpc == null)
        {
            return (-2580);
        }
        mm  = xpc.get(Calendar.YEAR);
        mn1 = xpc.get(Calendar.MONTH) + 1;
        dd1 = xpc.get(Calendar.DATE);
        hh1 = xpc.get(Calendar.HOUR_OF_DAY);
        mn2 = xpc.get(Calendar.MINUTE);
        cs2 = xpc.get(Calendar.SECOND);
        mmm = xpc.get(Calendar.MILLISECOND);
        // Any year below 1900 has 1900 added before validation.
        if (mm < 1900)
        {
            mm += 1900;
        }
        dd = 0;
        check:
        {
            if (mmm < 0)
            {
                break check;
            }
            // Milliseconds above 999 are clamped rather than rejected.
            if (mmm > 999)
            {
                mmm = 999;
            }
            if (cs2 < 0 || cs2 > 60)
            {
                break check;
            }
            // A leap second 60 is clamped to 59 so it fits the 0..59 range that parseDateTime
            // enforces.
            if (cs2 == 60)
            {
                cs2 = 59;
            }
            if (mn2 < 0 || mn2 > 59 || hh1 < 0 || hh1 > 24)
            {
                break check;
            }
            // Hour 24 is accepted only as exactly 24:00:00, and is recorded as 00:00 with a
            // pending day advance in dd.
            if (hh1 == 24)
            {
                //  Midnight at the end of the day moves to the next day //
                if (mn2 != 0 || cs2 != 0)
                {
                    break check;
                }
                hh1 = 0;
                dd = 1;
            }
            if (mm < 1582 || mm > 9999 || mn1 <= 0 || mn1 > 12)
            {
                break check;
            }
            dn = monthDays[mn1 - 1];
            if (mn1 == 2 && isLeapYear(mm) == 0)
            {
                dn -= 1;
            }
            if (dd1 <= 0 || dd1 > dn)
            {
                break check;
            }
            xret = 0;
            // When a day advance is pending, the day is moved on, wrapping to 1 with the month
            // advanced. The month wraps likewise with the year, and a year reaching 9999 turns the
            // result into the error code.
            if (dd != 0 && ++dd1 >= dn)
            {
                dd1 = 1;
                if (++mn1 >= 12)
                {
                    mn1 = 1;
                    if (++mm >= 9999)
                    {
                        xret = -2580;
                    }
                }
            }
        }
        if (xret == 0)
        {
            xt1[0] = mm;
            xt1[1] = mn1;
            xt1[2] = dd1;
            xt1[3] = hh1;
            xt1[4] = mn2;
            xt1[5] = cs2;
            xt1[6] = mmm;
            // A flag of 0 marks the value as UTC, not local, for compareEncodedTimes.
            xt1[7] = 0;
        }
        return (xret);
    }

    /**
     * Compare two encoded time/date values.
     * @param buf1  The array containing one of the times to compare.
     * @param oboo  The offset of the first time/date.
     * @param obln  The length of the first time/date.
     * @param eng1  The format of the first date/time (1 for UTC time,
     *              generalized time otherwise).
     * @param buf2  The array containing the other date/time.
     * @param nwoo  The offset of the second date/time.
     * @param nwln  The length of the second date/time.
     * @param eng2  The format of the second date/time (1 for UTC time,
     *              generalized time otherwise).
     * @param prl   The result of the comparison: 0 if both date/times are
     *              equal and 1 otherwise.
     * @return      Negative if errors or zero if success.
     */
    private static int compareEncodedTimes(byte[] buf1, int oboo, int obln, int eng1, byte[] buf2, int nwoo, int nwln, int eng2, int[] prl)
    {
        int     xret;

        int[]   date1 = new int [8];
        int[]   date2 = new int [8];

        // prl is preset to "different", so parse errors and a local/UTC mismatch both leave it at
        // 1.
        prl[0] = 1;
        xret = parseDateTime(buf1, oboo, obln, date1, eng1);
        if (xret != 0)
        {
            return (xret);
        }
        xret = parseDateTime(buf2, nwoo, nwln, date2, eng2);
        if (xret != 0)
        {
            return (xret);
        }
        // The fresh arrays start zeroed and only the local-time paths of parseDateTime set index
        // 7. A local time and a UTC time therefore never compare equal, even with identical
        // fields.
        if (date1[7] != date2[7])
        {
            return (0);
        }
        if (compareDateTimes(date1, date2) == 0)
        {
            prl[0] = 0;
        }
        return (0);
    }

    /**
     * Return whether a tag is one of the character string types 12, 19, 20, 22, 28 or 30.
     * @param tn    The first byte of the value.
     * @return      1 if a character string type, -1 for another universal tag,
     *              0 if the tag has any of its three high bits set.
     */
    private static int isTimeTag(byte tn)
    {
        int xret;

        // The same high-bit mask as timeTagKind is used, but the three-way result separates bytes
        // outside that range (0) from other low tags (-1).
        if ((tn & 0xe0) == 0)
        {
            switch (tn)
            {
                case 12 :
                case 19 :
                case 20 :
                case 22 :
                case 28 :
                case 30 :
                    xret = 1;
                    break;

                default :
                    xret = -1;
                    break;
            }
        }
        else
        {
            xret = 0;
        }
        return (xret);
    }

    /**
     * Return the code point type of a character string type.
     * @param tn    The first DER byte of a string of characters.
     * @return      0 if 12, 1 if 19, 20 or 22, 2 if 30, 4 if 28,
     *              -1 otherwise.
     */
    private static int timeTagIndex(byte tn)
    {
        int xret;

        // The results match the encoding types readCodePoint and scanValue take: 0 for UTF-8, 1
        // for one byte, 2 for two bytes and 4 for four bytes. Unlike isTimeTag, no high bits are
        // masked here.
        switch (tn)
        {
            case 22 :
            case 19 :
            case 20 :
                xret = 1;
                break;

            case 12 :
                xret = 0;
                break;

            case 30 :
                xret = 2;
                break;

            case 28 :
                xret = 4;
                break;

            default :
                xret = -1;
                break;
        }
        return (xret);
    }

    /**
     * Return whether a unicode code point is a white space.
     * @param cp    The code point to check.
     * @return      1 if a white space character, 0 otherwise.
     *
     */
    private static int isAsciiSpace(int cp)
    {
        boolean     fg;
        int         xret;

        xret = 0;
        // Only code points below 0x100 can match: space, no-break space 0xA0, and tab through
        // carriage return (0x09 to 0x0D).
        if (cp >> 8 == 0)
        {
            fg = (cp == 0x20 || cp == 0xa0) ? true : false;
            if (!fg)
            {
                fg = (cp >= 0x09 && cp <= 0x0d) ? true: false;
            }
            if (fg)
            {
                xret = 1;
            }
        }
        return (xret);
    }

    /**
     * Return the upper case, or code point itself if no upper, of a unicode code point.
     * @param cp    The code point for which the upper case is needed.
     * @return      The input code point if no upper case existing
     *              or the corresponding upper case.
     *
     */
    private static int toUpperCodePoint(int cp)
    {
        if (cp >> 8 == 0)
        {
            // In the Latin-1 range, clearing bit 0x20 maps 0xE0..0xFE to 0xC0..0xDE, so 0xE9
            // becomes 0xC9. 0xF7 is excluded because it is not a letter, and 0xFF is left
            // unchanged.
            if (cp > 0x80)
            {
            	if (cp >= 0xe0 && cp <= 0xfe && cp != 0xf7)
            	{
            		cp &= 0xdf;
            	}
            }
            else
            {
                //  Lower case ASCII letters //
                if (cp >= 0x61 && cp <= 0x7a)
                {
                    // Clearing bit 0x20 turns ASCII 'a'..'z' into 'A'..'Z', so 0x61 becomes 0x41.
                    cp &= 0xdf;
                }
            }
        }
        return (cp);
    }

    /**
     * Read a utf8 or 1, 2 or 4 bytes code point.
     * @param xsrc  The array holding code points to read.
     * @param ebo   The offset of the first code point to read.
     * @param lnt   The number of bytes left from the starting byte in the buffer.
     * @param ct    The type of code point to read: 0 for UTF-8, 1 for one byte,
     *              2 for two bytes or 4 for four bytes, big endian.
     * @param xblk  The resulting code point.
     * @return      The number of bytes read, zero if none left or negative if errors.
     */
    private static int readCodePoint(byte[] xsrc, int ebo, int lnt, int ct, int[] xblk)
    {
        int cp;
        int lm;
        int cnt;
        byte b1;

        // Returning 0 when no bytes are left lets scanValue tell the end of the string apart from
        // a decoding error.
        if (lnt == 0)
        {
            return (0);
        }
        switch (ct)
        {
            case 0 :
                b1 = xsrc[ebo++];
                if ((b1 & 0x80) == 0)
                {
                    // A byte with its high bit clear is a complete one-byte code point.
                    xblk[0] = b1;
                    return (1);
                }
                //  Count the leading one bits giving the sequence length //
                cnt = 0;
                // Each shift drops one leading one. Because b1 is a byte, the compound shift
                // truncates to 8 bits, so for 0xC3 the loop stops at cnt 2 with b1 equal to 0x0C.
                do
                {
                    cnt++;
                    b1 <<= 1;
                }
                while ((b1 & 0x80) != 0);
                // Sequences of 2 to 6 bytes are accepted, and the whole sequence must fit in the
                // remaining length.
                if (cnt < 2 || cnt > 6 || cnt > lnt)
                {
                    return (-1);
                }
                // Shifting back by cnt recovers the payload bits of the lead byte; 0x0C >> 2 gives
                // 3 for 0xC3.
                cp = b1 >> cnt;
                lm = cnt - 1;
                do
                {
                    b1 = xsrc[ebo++];
                    // Every following byte must be a 10xxxxxx continuation byte, and contributes
                    // six bits; 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
                    if ((b1 & 0xc0) != 0x80)
                    {
                        return (-1);
                    }
                    cp = (cp << 6) | (b1 & 0x3f);
                }
                while (--lm != 0);
                xblk[0] = cp;
                return (cnt);

            case 1 :
                xblk[0] = (xsrc[ebo] & 0x000000ff);
                return (1);

            case 2 :
                if (lnt < 2)
                {
                    return (-1);
                }
                // Two bytes are read big endian; the mask drops sign extension from the high byte.
                xblk[0] = (((xsrc[ebo] << 8) & 0x0000ffff) | (xsrc[ebo + 1] & 0x000000ff));
                return (2);

            case 4 :
                if (lnt < 4)
                {
                    return (-1);
                }
                // The four-byte value is built as two big-endian 16-bit halves, the first shifted
                // into the top half.
                xblk[0] = (((xsrc[ebo] << 8) & 0x0000ffff) | (xsrc[ebo + 1] & 0x000000ff));
                xblk[0] = (xblk[0] << 16);
                xblk[0] |= ((xsrc[ebo + 2] << 8) & 0x0000ffff);
                xblk[0] |= (xsrc[ebo + 3] & 0x000000ff);
                return (4);

            default :
                return (-1);
        }
    }

    /**
     * Skip the white space of an encoded string up to the next code point.
     * @param data  The encoded string.
     * @param ebo1  The offset of the starting char, set to the offset of the next code point.
     * @param ebo2  The number of bytes left, set to the number left from the next code point.
     * @param dty   The type of encoding: 0 for UTF-8, 1, 2 or 4 for code
     *              points of that many bytes.
     * @return      0 if end of string, 1 if success or negative if errors.
     */
    private static int scanValue(byte[] data, int[] ebo1, int[] ebo2, int dty)
    {
        int xret;
        int[] xx = new int [1];
        int ebx1;
        int ebx2;

        // The scan works on local copies and writes ebo1 and ebo2 back only when a non-space code
        // point is found, so on end of string or error the caller's positions stay unchanged.
        ebx1 = ebo1[0];
        ebx2 = ebo2[0];
        if (ebx2 == 0)
        {
            return (0);
        }
        do
        {
            // Each step reads one code point without consuming it. A zero or negative result is
            // passed straight through, and the byte count read is used to step past white space.
            xret = readCodePoint(data, ebx1, ebx2, dty, xx);
            if (xret <= 0)
            {
                return (xret);
            }
            if (isAsciiSpace(xx[0]) == 0)
            {
                // The positions returned point at the first non-space code point itself. For
                // example, UTF-8 "  A" at offset 0 with 3 left gives offset 2 with 1 left.
                ebo1[0] = ebx1;
                ebo2[0] = ebx2;
                return (1);
            }
            ebx2 -= xret;
            ebx1 += xret;
        }
        while (ebx2 > 0);
        return (0);
    }

/*
 * Decodes and compares ASN.1-encoded names held as Bucket entries, where each ChainData entry
 * carries its items as alternating type/value DataBuffers. compareNames walks two names entry by
 * entry, comparing all types of an entry before its values. Each value is compared by tag-specific
 * rules: strings character by character with runs of blanks collapsed, times across different time
 * tags, INTEGERs without one leading zero, and everything else as raw bytes. findFirstValue scans
 * a Bucket for a type equal to a slice of the static dataString located through emptyIndexesG[0],
 * so both must be set before it is called; expandRecord then turns the paired value into a
 * length-prefixed buffer of big-endian two-byte characters. Every method returns 0 on success or a
 * negative code, and hands back its real outcome through one-element arrays.
 */

	private static int[]	emptyIndexesG = {112};

	// Decodes an ASN.1 string value (tag, length, content) into a buffer of
	// two-byte characters preceded by the two-byte character count.
	private static int expandRecord( byte[] pbInput, int iStart, int cInputLen, byte[][] ppbFileBuffer )
	{
		int iPos 		= iStart,
			cBufferLen 	= 0;
		// One-element array that first receives the content length from decodeLength and later
		// each code point from decodeCharacter.
		final int[] NumFoundG = new int[ 1 ];

		if ( pbInput == null || ppbFileBuffer == null )
			return -2470;
		if ( cInputLen < 2 )
			return -2472;

		// The output is cleared before parsing starts, so every error return below leaves
		// ppbFileBuffer[0] null.
		ppbFileBuffer[ 0 ] = null;

		// The first byte is taken as the tag; cInputLen then counts only the bytes after it.
		byte	nByte = pbInput[ iPos++ ];
		cInputLen--;
		int cHeader;
		// decodeLength reads the length octets at iPos, returns how many header bytes it used and
		// stores the content length in NumFoundG; a -2 result maps to -2472, any other negative
		// one to -2473.
		if ( ( cHeader = decodeLength( pbInput, iPos, cInputLen, NumFoundG ) ) < 0 )
			return ( cHeader == -2 ? -2472 : -2473 );
		iPos += cHeader;
		int cLength;
		// Empty content returns success with ppbFileBuffer[0] still null, so callers must accept a
		// null buffer on a 0 result.
		if ( ( cLength = NumFoundG[ 0 ] ) == 0 )
			return ( 0 );
		else
			if ( cLength > 32759 )
				return ( -2473 );

		int nWidth;
		int cNumber;
		switch ( nByte )
		{
			// UTF8String, tag 12. A lead byte's leading one bits give the sequence length: 0xE2
			// (11100010) shifts out three set bits, so cSequence is 3 and two following bytes are
			// skipped, while a byte below 0x80 is one character on its own.
			case 12:
				{
					// UTF8String: count the characters first
					nWidth = 0;
					int iScan = iPos;
					int cRemain = cLength;
					cNumber = 0;
					int cFollow;
					do
					{
						byte bLead = pbInput[ iScan++ ];
						cRemain--;
						cNumber++;
						byte bShift = bLead;
						int cBits = 0;
						int cSequence;
						if ( ( bLead & 0x80 ) != 0 )
						{
							do
							{
								bShift <<= 1;
								cBits++;
							}
							while ( ( bShift & 0x80 ) != 0 && cBits <= 6 );
							// Seven leading ones, as in 0xFF, push cBits past 6 and give cSequence
							// 0, which is rejected below.
							cSequence = cBits > 0 && cBits <= 6 ? cBits : 0;
						}
						else
							cSequence = 1;
						if ( cSequence <= 0 )
							return -2474;
						cFollow = cSequence - 1;
						// A sequence running past the content is truncated input; the loop ends
						// only when cRemain drops to exactly zero.
						if ( cFollow > cRemain )
							return -2472;
						iScan += cFollow;
					}
					while ( ( cRemain -= cFollow ) != 0 );
					// 16379 characters plus the two-byte count fill at most 32760 output bytes.
					if ( cNumber > 16379 )
						return -2473;
					break;
				}
			// NumericString, PrintableString, TeletexString, IA5String and VisibleString store one
			// byte per character.
			case 18:
			case 19:
			case 20:
			case 22:
			case 26:
				nWidth = 1;
				if ( cLength > 16379 )
					return -2473;
				cNumber = cLength;
				break;
			// UniversalString uses four bytes per character: 12 content bytes give 3 characters,
			// while 10 bytes are rejected.
			case 28:
				nWidth = 4;
				if ( ( cLength & 3 ) != 0 )
					return -2473;
				cNumber = cLength >> 2;
				break;
			// BMPString already holds big-endian two-byte characters, so it is copied unchanged
			// below.
			case 30:
				nWidth = 2;
				if ( ( cLength & 1 ) != 0 )
					return -2473;
				cNumber = cLength >> 1;
				break;
			default :
				return ( -2471 );
		}

		// The + binds before <<, so the size is (cNumber + 1) * 2: 5 characters need 12 bytes, two
		// for the big-endian count and ten for the characters.
		byte[] pData = new byte[ cNumber + 1 << 1 ];
		pData[ 1 ] = (byte) cNumber;
		pData[ 0 ] = (byte) ( cNumber >> 8 );
		cBufferLen += 2;
		// cNumber is at least 1 in every branch, since empty content returned earlier and the
		// width checks reject partial characters, so each do-while body runs at least once; UTF-8
		// (width 0) takes the default branch.
		switch ( nWidth )
		{
			case 1:
				do
				{
					// Each one-byte character becomes 0x00 followed by the input byte.
					pData[ cBufferLen++ ] = 0;
					pData[ cBufferLen++ ] = pbInput[ iPos++ ];
				}
				while ( --cNumber != 0 );
				break;
			case 2:
				System.arraycopy( pbInput, iPos, pData, 2, cNumber << 1 );
				break;
			case 4:
				do
				{
					// Builds the big-endian 32-bit code point from four content bytes.
					int nChar = ( pbInput[ iPos + 3 ] & 0xFF )
							| ( pbInput[ iPos + 2 ] & 0xFF ) << 8
							| ( pbInput[ iPos + 1 ] & 0xFF ) << 16
							| ( pbInput[ iPos ] & 0xFF ) << 24;
					iPos += 4;
					// characters outside the BMP become '-'
					if ( ( nChar & ~0xFFFF ) != 0 )
					{
						pData[ cBufferLen++ ] = 0;
						pData[ cBufferLen++ ] = 45;
					}
					else
					{
						pData[ cBufferLen + 1 ] = (byte) nChar;
						pData[ cBufferLen ] = (byte) ( nChar >> 8 );
						cBufferLen += 2;
					}
				}
				while ( --cNumber != 0 );
				break;
			default :
				do
				{
					int cEncodedLength;
					// Encoding 0 decodes one character within the remaining cLength bytes; the
					// result is the number of bytes consumed and the code point lands in
					// NumFoundG, and a non-positive result means malformed or truncated input.
					if ( ( cEncodedLength = readCodePoint( pbInput, iPos, cLength, 0, NumFoundG ) ) <= 0 )
						return -2472;
					iPos += cEncodedLength;
					cLength -= cEncodedLength;
					int nChar;
					// characters outside the BMP become '-'
					if ( ( ( nChar = NumFoundG[ 0 ] ) & ~0xFFFF ) != 0 )
					{
						pData[ cBufferLen++ ] = 0;
						pData[ cBufferLen++ ] = 45;
					}
					else
					{
						pData[ cBufferLen + 1 ] = (byte) nChar;
						pData[ cBufferLen ] = (byte) ( nChar >> 8 );
						cBufferLen += 2;
					}
				}
				while ( --cNumber != 0 );
				break;
		}
		// The buffer is handed out only after every character has been written.
		ppbFileBuffer[ 0 ] = pData;
		return 0;
	}

	/**
	 * Returns 0 for equal and 1 for different: lengths must match before any byte is read, zero
	 * lengths are equal, and when a buffer is null the result is 0 only if both are null.
	 */
	private static int compareBytes( byte[] pInputBuffer, int iInputOffset, int cInputLength,
			byte[] pCompareBuffer, int iCompareOffset, int cCompareLength )
	{
		int firstOffset = iInputOffset;
		int cLength = 1;
		if (	pInputBuffer != null && pCompareBuffer != null )
		{
			if ( cInputLength != cCompareLength )
				return 1;
			cLength = cInputLength;
			if ( cLength == 0 )
				return 0;
			int cNumber = cLength;
			do
			{
				if ( pInputBuffer[ firstOffset++ ] != pCompareBuffer[ iCompareOffset++ ] )
					return 1;
			} 
			while ( --cNumber != 0 );
			return 0;
		}
		else
			if ( pInputBuffer != pCompareBuffer )
				cLength = 1;
			else
				cLength = 0;
		return cLength;
	}

	/**
	 * Each string character is cast to a byte, keeping its low 8 bits. The two are equal only when
	 * both lengths are the same and all bytes match; two empty ranges are equal.
	 */
	private static int compareBytesToString( byte[] pInputBuffer, int iInputOffset, int cInputLength,
			String szCompare, int iCompareOffset, int cCompareLength )
	{
		int firstOffset = iInputOffset;
		int nResult = 1;
		if ( pInputBuffer != null && szCompare != null )
		{
			if ( cInputLength != 0 && cCompareLength == cInputLength )
			{
				int cNumber = cInputLength;
				do
				{
					if ( pInputBuffer[ firstOffset++ ] != (byte) szCompare.charAt( iCompareOffset++ ) )
						return 1;
				}
				while ( --cNumber != 0 );
				return 0;
			}
			if ( cInputLength == cCompareLength )
				nResult = 0;
			return nResult;
		}
		if ( pInputBuffer == null && szCompare == null )
			nResult = 0;
		return nResult;
	}

	// Compares two names attribute by attribute; pnDiffers[ 0 ] is set to 0 when they match.
	public static int compareNames( Bucket pName1, Bucket pName2, int[] pnDiffers )
	{
		int[] pnRdnDiffers = new int[ 1 ];
		if ( pName1 == null || pName2 == null || pnDiffers == null )
			return -1;
		// pnDiffers stays 1 on every early exit and becomes 0 only after all entries match; the
		// return value separately reports -1 for null arguments or a negative code from a decoding
		// step.
		pnDiffers[ 0 ] = 1;
		int cCount;
		// Different entry counts or empty names are reported as differing, with a 0 result.
		if ( ( cCount = pName1.count ) != pName2.count || cCount <= 0 )
			return 0;

		ChainData[] pRdns1 = pName1.entries;
		ChainData[] pRdns2 = pName2.entries;
		for ( int nIndex = 0 ; nIndex < cCount ; nIndex++ )
		{
			ChainData pRdn1 = pRdns1[ nIndex ];
			ChainData pRdn2 = pRdns2[ nIndex ];
			DataBuffer[] pItems1 = pRdn1.items;
			int cItems1 = pRdn1.count;
			DataBuffer[] pItems2 = pRdn2.items;
			int cItems2 = pRdn2.count;
			int[] pnItemDiffers = new int[ 1 ];
			int nRdnResult;
			pnRdnDiffers[ 0 ] = 1;
			// Every path through this block sets nRdnResult and, for a match, clears pnRdnDiffers
			// before leaving it.
			compareRdn:
			{
				// Two entries without items count as equal.
				if ( pItems1 == null || pItems2 == null )
				{
					if ( pItems1 == null && pItems2 == null )
						pnRdnDiffers[ 0 ] = 0;
					nRdnResult = 0;
					break compareRdn;
				}
				// An odd item count cannot form type/value pairs and is treated as differing.
				if ( cItems1 != cItems2 || ( cItems1 & 1 ) != 0 )
				{
					nRdnResult = 0;
					break compareRdn;
				}
				int cPairs = cItems1 / 2;

				// the items are type / value pairs: the types are compared first
				int iType = 0;
				int cNumber = cPairs;
				do
				{
					int nResult;
					// A nonzero result from compareObjectIds is an error that aborts the whole
					// comparison; a mismatch only marks the entry as differing.
					if ( ( nResult = compareEncodedValues( pItems1[ iType ], pItems2[ iType ], pnItemDiffers ) ) != 0 )
					{
						nRdnResult = nResult;
						break compareRdn;
					}
					if ( pnItemDiffers[ 0 ] != 0 )
					{
						nRdnResult = 0;
						break compareRdn;
					}
					iType += 2;
				}
				while ( --cNumber != 0 );

				// then the values
				int iValue = 1;
				cNumber = cPairs;
				do
				{
					DataBuffer pValue1 = pItems1[ iValue ];
					DataBuffer pValue2 = pItems2[ iValue ];
					// These wrappers are used only for OID values, to point at content bytes
					// without the tag and length header.
					DataBuffer pTemp1 = new DataBuffer();
					DataBuffer pTemp2 = new DataBuffer();
					int[] pnDiffer = new int[ 1 ];
					int[] pnLength = new int[ 1 ];
					int nResult;
					// Each value starts as differing and is cleared only by a rule that proves
					// equality.
					pnItemDiffers[ 0 ] = 1;
					compareValue:
					{
						// Missing values or data are equal only when both are missing, and empty
						// values only when both are empty.
						if ( pValue1 == null || pValue2 == null )
						{
							if ( pValue1 == pValue2 )
								pnItemDiffers[ 0 ] = 0;
							nResult = 0;
							break compareValue;
						}
						byte[] pbData1 = pValue1.data;
						byte[] pbData2 = pValue2.data;
						if ( pbData1 == null || pbData2 == null )
						{
							if ( pbData1 == pbData2 )
								pnItemDiffers[ 0 ] = 0;
							nResult = 0;
							break compareValue;
						}
						int cLength1 = pValue1.length;
						int cLength2 = pValue2.length;
						if ( cLength1 == 0 || cLength2 == 0 )
						{
							if ( cLength1 == cLength2 )
								pnItemDiffers[ 0 ] = 0;
							nResult = 0;
							break compareValue;
						}
						int iPos1 = pValue1.offset;
						int iPos2 = pValue2.offset;
						byte bTag1 = pbData1[ iPos1++ ];
						byte bTag2 = pbData2[ iPos2++ ];
						// multi-byte tags are not supported
						if ( ( bTag1 & 0x1f ) == 31 || ( bTag2 & 0x1f ) == 31 )
						{
							nResult = -1430;
							break compareValue;
						}
						cLength1--;
						cLength2--;
						int cHeader;
						// After the header, the declared content length must equal exactly the
						// bytes left: for 13 03 41 42 43, five bytes minus tag and one length byte
						// leave 3, matching the declared 3, while trailing or missing bytes give
						// -1433.
						if ( ( cHeader = decodeLength( pbData1, iPos1, cLength1, pnLength ) ) < 0 )
						{
							nResult = cHeader == -2 ? -1431 : -1432;
							break compareValue;
						}
						cLength1 -= cHeader;
						iPos1 += cHeader;
						int cContent1 = pnLength[ 0 ] & 0xff;
						if ( ( cHeader = decodeLength( pbData2, iPos2, cLength2, pnLength ) ) < 0 )
						{
							nResult = cHeader == -2 ? -1431 : -1432;
							break compareValue;
						}
						cLength2 -= cHeader;
						iPos2 += cHeader;
						int cContent2 = pnLength[ 0 ] & 0xff;
						if ( cContent1 != cLength1 || cContent2 != cLength2 )
						{
							nResult = -1433;
							break compareValue;
						}
						if ( cContent1 == 0 || cContent2 == 0 )
						{
							if ( cContent1 == cContent2 )
								pnItemDiffers[ 0 ] = 0;
							nResult = 0;
							break compareValue;
						}

						int nStringType1 = isTimeTag( bTag1 );
						int nStringType2 = isTimeTag( bTag2 );
						// Both tags must be string types, but they may differ, so a
						// PrintableString and a UTF8String with the same characters can match.
						if ( nStringType1 >= 0 && nStringType2 >= 0 )
						{
							// both are strings: compare character by character, runs of blanks count as one
							int nStringResult;
							pnDiffer[ 0 ] = 1;
							compareStrings:
							{
								if ( cContent1 == 0 || cContent2 == 0 )
								{
									if ( cContent1 == cContent2 )
										pnDiffer[ 0 ] = 0;
									nStringResult = 0;
									break compareStrings;
								}
								int nEncoding1 = timeTagIndex( bTag1 );
								int nEncoding2 = timeTagIndex( bTag2 );
								if ( nEncoding1 < 0 || nEncoding2 < 0 )
								{
									nStringResult = -1436;
									break compareStrings;
								}
								// Only PrintableString characters pass through normalizeChar
								// before comparing; other encodings are compared as decoded.
								boolean fPrintable1 = bTag1 == 19;
								boolean fPrintable2 = bTag2 == 19;
								// One-element holders let skipSpaces and the loop advance position
								// and remaining count in place.
								int[] pnPos1 = new int[] { iPos1 };
								int[] pnPos2 = new int[] { iPos2 };
								int[] pnRemain1 = new int[] { cContent1 };
								int[] pnRemain2 = new int[] { cContent2 };
								int[] pnChar1 = new int[ 1 ];
								int[] pnChar2 = new int[ 1 ];
								// Leading blanks are skipped on both sides; a non-positive result
								// from either side ends the string comparison here without walking
								// characters.
								int cSkip1 = scanValue( pbData1, pnPos1, pnRemain1, nEncoding1 );
								int cSkip2 = scanValue( pbData2, pnPos2, pnRemain2, nEncoding2 );
								if ( cSkip1 <= 0 || cSkip2 <= 0 )
								{
									if ( cSkip1 >= 0 && cSkip2 >= 0 )
									{
										if ( cSkip1 != 0 && cSkip2 != 0 )
											nStringResult = 0;
										else
										{
											pnDiffer[ 0 ] = 0;
											nStringResult = -1435;
										}
									}
									else
										nStringResult = 0;
									break compareStrings;
								}
								while ( true )
								{
									// Each call returns the bytes used and the code point; both
									// sides ending together means equal, while an error or one
									// side ending early means differing.
									int cChar1 = readCodePoint( pbData1, pnPos1[ 0 ], pnRemain1[ 0 ], nEncoding1, pnChar1 );
									int cChar2 = readCodePoint( pbData2, pnPos2[ 0 ], pnRemain2[ 0 ], nEncoding2, pnChar2 );
									if ( cChar1 <= 0 || cChar2 <= 0 )
									{
										if ( cChar1 == 0 && cChar2 == 0 )
											pnDiffer[ 0 ] = 0;
										nStringResult = 0;
										break compareStrings;
									}
									if ( fPrintable1 )
										pnChar1[ 0 ] = toUpperCodePoint( pnChar1[ 0 ] );
									if ( fPrintable2 )
										pnChar2[ 0 ] = toUpperCodePoint( pnChar2[ 0 ] );
									if ( pnChar1[ 0 ] != pnChar2[ 0 ] )
									{
										nStringResult = 0;
										break compareStrings;
									}
									pnPos1[ 0 ] += cChar1;
									pnPos2[ 0 ] += cChar2;
									pnRemain1[ 0 ] -= cChar1;
									pnRemain2[ 0 ] -= cChar2;
									// After a matched blank, further blanks on both sides are
									// skipped, so "A  B" matches "A B"; when both sides run out
									// after blanks, trailing blanks are ignored and the strings
									// are equal.
									if ( isAsciiSpace( pnChar1[ 0 ] ) != 0 )
									{
										int cNext1 = scanValue( pbData1, pnPos1, pnRemain1, nEncoding1 );
										int cNext2 = scanValue( pbData2, pnPos2, pnRemain2, nEncoding2 );
										if ( cNext1 > 0 && cNext2 > 0 )
											continue;
										if ( cNext1 == 0 && cNext2 == 0 )
											pnDiffer[ 0 ] = 0;
										nStringResult = 0;
										break compareStrings;
									}
									// The walk continues while both sides have bytes, and counts
									// as equal only if both run out together.
									if ( pnRemain1[ 0 ] != 0 && pnRemain2[ 0 ] != 0 )
										continue;
									if ( pnRemain1[ 0 ] == pnRemain2[ 0 ] )
										pnDiffer[ 0 ] = 0;
									nStringResult = 0;
									break compareStrings;
								}
							}
							// A string-level error takes priority over the match flag.
							if ( nStringResult != 0 )
								nResult = nStringResult;
							else
							{
								if ( pnDiffer[ 0 ] == 0 )
									pnItemDiffers[ 0 ] = 0;
								nResult = 0;
							}
						}
						else if ( bTag1 != bTag2 )
						{
							// different tags can still be equal times
							int nTime1 = timeTagKind( bTag1 );
							int nTime2 = timeTagKind( bTag2 );
							if ( nTime1 != 0 && nTime2 != 0 )
							{
								int nTimeResult;
								if ( ( nTimeResult = compareEncodedTimes( pbData1, iPos1, cContent1, nTime1,
										pbData2, iPos2, cContent2, nTime2, pnDiffer ) ) != 0 )
									nResult = nTimeResult;
								else
								{
									if ( pnDiffer[ 0 ] == 0 )
										pnItemDiffers[ 0 ] = 0;
									nResult = 0;
								}
							}
							else
								nResult = 0;
						}
						else
						{
							switch ( bTag1 )
							{
								// BOOLEAN matches only when both hold a single equal byte.
								case 1:
									if ( cContent1 == cContent2 && cContent1 == 1 && pbData1[ iPos1 ] == pbData2[ iPos2 ] )
										pnItemDiffers[ 0 ] = 0;
									nResult = 0;
									break;
								case 2:
									// one leading zero byte of an INTEGER is ignored
									if ( cContent1 > 1 && pbData1[ iPos1 ] == 0 )
									{
										cContent1--;
										iPos1++;
									}
									if ( cContent2 > 1 && pbData2[ iPos2 ] == 0 )
									{
										cContent2--;
										iPos2++;
									}
									pnItemDiffers[ 0 ] = compareBytes( pbData1, iPos1, cContent1, pbData2, iPos2, cContent2 );
									nResult = 0;
									break;
								// BIT STRING and OCTET STRING must match byte for byte.
								case 3:
								case 4:
									pnItemDiffers[ 0 ] = compareBytes( pbData1, iPos1, cContent1, pbData2, iPos2, cContent2 );
									nResult = 0;
									break;
								case 5:
									if ( cContent1 == 0 && cContent2 == 0 )
										pnItemDiffers[ 0 ] = 0;
									nResult = 0;
									break;
								// Equal bytes advance both sides. On a mismatch where one side has
								// a blank, that side's blanks are skipped and the next byte must
								// equal the other side's byte: "12 3" against "123" skips the
								// blank, matches '3' and ends both together, so they are equal.
								// When one side ends first, the rest of the other must be all
								// blanks.
								case 18:
									{
										// NumericString: spaces are not significant
										int iNum1 = iPos1;
										int cNum1 = cContent1;
										int iNum2 = iPos2;
										int cNum2 = cContent2;
										int nDiffer = 1;
										if ( pbData1 != null && pbData2 != null )
										{
											while ( true )
											{
												if ( cNum1 == 0 || cNum2 == 0 )
												{
													if ( cNum1 == cNum2 )
														nDiffer = 0;
													else
													{
														byte[] pbRest = pbData1;
														int cRest = cNum1;
														int iRest = iNum1;
														if ( cNum1 == 0 )
														{
															pbRest = pbData2;
															cRest = cNum2;
															iRest = iNum2;
														}
														while ( pbRest[ iRest++ ] == 32 && --cRest != 0 )
														{
														}
														if ( cRest == 0 )
															nDiffer = 0;
													}
													break;
												}
												byte bChar1 = pbData1[ iNum1++ ];
												byte bChar2 = pbData2[ iNum2++ ];
												cNum1--;
												cNum2--;
												if ( bChar1 == bChar2 )
													continue;
												if ( bChar1 != 32 && bChar2 != 32 )
													break;
												if ( bChar1 == 32 )
												{
													byte bNext;
													do
													{
														bNext = pbData1[ iNum1++ ];
													}
													while ( --cNum1 != 0 && bNext == 32 );
													if ( cNum1 == 0 && bNext == 32 || bNext != bChar2 )
														break;
													continue;
												}
												byte bNext;
												do
												{
													bNext = pbData2[ iNum2++ ];
												}
												while ( --cNum2 != 0 && bNext == 32 );
												if ( cNum2 == 0 && bNext == 32 || bChar1 != bNext )
													break;
											}
										}
										else
										{
											if ( pbData1 == pbData2 )
												nDiffer = 0;
										}
										pnItemDiffers[ 0 ] = nDiffer;
										nResult = 0;
										break;
									}
								// Object identifiers are compared on their content bytes, with the
								// headers already stripped.
								case 6:
									{
										pTemp1.data = pbData1;
										pTemp1.offset = iPos1;
										pTemp1.length = cContent1;
										pTemp2.data = pbData2;
										pTemp2.offset = iPos2;
										pTemp2.length = cContent2;
										int nOidResult;
										if ( ( nOidResult = compareEncodedValues( pTemp1, pTemp2, pnDiffer ) ) != 0 )
										{
											nResult = nOidResult;
											break;
										}
										if ( pnDiffer[ 0 ] == 0 )
											pnItemDiffers[ 0 ] = 0;
										nResult = 0;
										break;
									}
								case 23:
									{
										int nTimeResult;
										// The same time kind is passed for both sides: 1 for
										// UTCTime here and 2 for GeneralizedTime below.
										if ( ( nTimeResult = compareEncodedTimes( pbData1, iPos1, cContent1, 1,
												pbData2, iPos2, cContent2, 1, pnDiffer ) ) != 0 )
										{
											nResult = nTimeResult;
											break;
										}
										if ( pnDiffer[ 0 ] == 0 )
											pnItemDiffers[ 0 ] = 0;
										nResult = 0;
										break;
									}
								case 24:
									{
										int nTimeResult;
										if ( ( nTimeResult = compareEncodedTimes( pbData1, iPos1, cContent1, 2,
												pbData2, iPos2, cContent2, 2, pnDiffer ) ) != 0 )
										{
											nResult = nTimeResult;
											break;
										}
										if ( pnDiffer[ 0 ] == 0 )
											pnItemDiffers[ 0 ] = 0;
										nResult = 0;
										break;
									}
								// Any other tag must match byte for byte.
								default :
									pnItemDiffers[ 0 ] = compareBytes( pbData1, iPos1, cContent1, pbData2, iPos2, cContent2 );
									nResult = 0;
									break;
							}
						}
					}
					// An error aborts everything; the first differing value ends this entry as
					// differing.
					if ( nResult != 0 )
					{
						nRdnResult = nResult;
						break compareRdn;
					}
					if ( pnItemDiffers[ 0 ] != 0 )
					{
						nRdnResult = 0;
						break compareRdn;
					}
					iValue += 2;
				}
				while ( --cNumber != 0 );
				pnRdnDiffers[ 0 ] = 0;
				nRdnResult = 0;
			}
			if ( nRdnResult != 0 )
				return nRdnResult;
			// A differing entry returns at once, leaving pnDiffers at 1.
			if ( pnRdnDiffers[ 0 ] != 0 )
				return 0;
		}
		pnDiffers[ 0 ] = 0;
		return 0;
	}

	// Looks for the first attribute whose type matches the one kept in dataString
	// and returns its value as two-byte characters.
	public static int findFirstValue( Bucket pBucket, byte[][] ppbValue )
	{
		int eErrorCode = 0;

		if ( pBucket == null || ppbValue == null )
			return -2530;

		// With no match, the result is 0 and the output stays null.
		ppbValue[ 0 ] = null;

		if ( ( eErrorCode = pBucket.count ) <= 0 )
			return ( 0 );

		final ChainData[] pLineNodes = pBucket.entries;

		// The target type is read from dataString at emptyIndexesG[0]: the low 8 bits of the
		// character at offset + 2 give its length, and its characters start at offset + 3.
		int nPosition = emptyIndexesG[ 0 ];
		int cLength = (byte) dataString.charAt( nPosition + 2 ) & 0xFF;
		nPosition += 3;
		for ( int nIndex = 0 ; nIndex < eErrorCode ; nIndex++ )
		{
			int iItem = 0;
			ChainData pNode;
			DataBuffer[]	pLineItems = ( pNode = pLineNodes[ nIndex ] ).items;
			int cNumber;

			// Items must come in type/value pairs; an odd count returns -2531.
			if ( ( ( cNumber = pNode.count ) & 1 ) != 0 )
				return ( -2531 );
			for ( int cPairs = cNumber >> 1 ; cPairs != 0 ; cPairs-- )
			{
				DataBuffer pSlot;
				if ( ( pSlot = pLineItems[ iItem++ ] ) == null )
					return ( -2533 );
				int cSlotLength;
				// The length check runs first, so compareBytesToString compares exactly cLength
				// characters.
				if ( ( cSlotLength = pSlot.length ) == cLength
						&& compareBytesToString( pSlot.data, pSlot.offset, cSlotLength,
								dataString, nPosition, cLength ) == 0 )
				{
					DataBuffer pValue;
					// The first matching type ends the search: its value is expanded and that
					// result returned, and a match without value data returns 0 with a null
					// output.
					if ( ( pValue = pLineItems[ iItem ] ) != null && pValue.data != null )
						return ( expandRecord( pValue.data, pValue.offset, pValue.length, ppbValue ) );
					return ( 0 );
				}
				// Skips the value slot to reach the next type.
				iItem++;
			}
		}

		return ( 0 );
	}

/*
 * Validates length-prefixed records against a prefix taken from the handshake state's ticket
 * table, classifies encoded entries through a static lookup table, releases the block sets held by
 * handshake frames, and reads a one-byte flag or a big-endian unsigned integer. Every public
 * method returns 0 on success or a negative status code, and hands its results back through
 * one-element arrays. The static arrays and strings read by lookupValue must be filled before
 * lookupValue or decodeEntry runs.
 */

    private static int[] groupA = {37, 38, 39, 40, 41, 42, 46, 47, 48, 64, 65, 66, 67, 68, 69, 70, 71};

    private static int[] emptyIndexesF = {0, 3, 6, 9, 21, 24, 33, 43, 46, 56, 68, 80, 92, 100, 103, 106, 109};

    // parameters of an RSA / DSA signature algorithm: NULL
    private static String nameA = "\2\5\0\0";

    private static int[] indexValues;

    /**
     * recordData holds a 2-byte big-endian entry count, then that many entries, each a 2-byte
     * length counted in 2-byte units followed by its bytes; for example, prefix 00 01 AB CD has
     * prefixBytes 2 and matches the record 00 01 00 01 AB CD.
     */
    public static int matchRecord(ConnectionState state, byte[] recordData, int[] matchOut) {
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

        Bucket ticketTable = state.subjectName;
        prefixOut[0] = null;
        int rc = findFirstValue(ticketTable, prefixOut);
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
    private static int lookupValue(DataBuffer keyRange, int expectedType, int[] valueOut) {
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
    public static int decodeEntry(DataBuffer entry, DataBuffer typeOut, int[] typeVal, int[] lenIdx) {
        int variant = 0;
        int kind;
        int tableIndex;
        int dynamicIndex;
        String tableRef;
        int errorCode;

        int[] valueHolder = new int[1];
        ChainData[] reqHolder = new ChainData[1];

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

        ChainData req = reqHolder[0];
        DataBuffer[] items = req.items;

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
    public static void wipeSlots(Bucket[] slots, int count) {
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
    public static void wipeFrame(ConnectionState frame) {
        if (frame == null) {
            return;
        }

        releaseBlock(frame.encoded);
        releaseBlock(frame.signedPart);
        releaseBlock(frame.signature);
        releaseBlock(frame.version);
        releaseBlock(frame.serialNumber);
        releaseBlock(frame.issuer);
        releaseBlockSet(frame.issuerName);
        releaseBlock(frame.validFrom);
        releaseBlock(frame.validTo);
        releaseBlock(frame.subject);
        releaseBlockSet(frame.subjectName);
        releaseBlock(frame.publicKeyBits);
        releaseBlock(frame.issuerUniqueId);
        releaseBlock(frame.subjectUniqueId);
        releaseBlock(frame.extensions);
        releaseBlock(frame.extension34);
        releaseBlock(frame.extension17);
        releaseBlock(frame.extension18);
        releaseBlock(frame.extension32);
        releaseBlock(frame.extension20);
        releaseBlock(frame.extension21);
        releaseBlock(frame.extension22);
        releaseBlock(frame.extension30);
        releaseBlock(frame.extension35);
        releaseBlock(frame.extension36);
        releaseBlock(frame.extension31);
        releaseBlock(frame.publicKey);
        releaseBlock(frame.privateKey);

        frame.validFromTime = null;
        frame.validToTime = null;
    }

    /**
     * Processes frames in reverse order, from count-1 down to 0, with the same bounds rule as
     * wipeSlots.
     */
    public static void wipeFrames(ConnectionState[] frames, int count) {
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
    public static int readFlag(ChainData source, int index, int[] flagOut) {
        DataBuffer[] srcItems;
        if (source == null || flagOut == null || (srcItems = source.items) == null) {
            return -1;
        }

        if (index >= source.count) {
            return -2;
        }

        DataBuffer data;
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

/*
 * Decodes an encoded certificate into a freshly allocated ConnectionState, either from the raw
 * bytes or from a container that can also carry an encoded private key. parseStructure runs as one
 * long pipeline: it preallocates every table of the state, optionally unpacks the container,
 * copies the certificate bytes, and splits them using the schema strings held in the static
 * fields. It then checks the version, algorithms, names and validity dates, and, when the caller
 * asks, decodes the private key and the extensions. Each step reports through one-element
 * out-arrays and a shared rc. Any nonzero rc jumps to a common cleanup that frees all temporaries
 * and the partly built state, so the result is 0 with a state or a negative code with none.
 */
/**
 * Parses an encoded certificate structure, optionally taken from a container
 * that may also carry an encoded private key.
 */

    private static int[] lengthTable2;

    /** Extension ids, parallel to {@link #extensionNameOffsets}. */
    private static int[] extensionIds = {17, 18, 19, 20, 21, 22, 23, 24, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 46, 54, 40, 49};
    /** Purpose ids, parallel to {@link #purposeNameOffsets}. */
    private static int[] purposeIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

    private static int[] fieldSizes;
    /** Offsets of the extension names inside {@link #packedNames}. */
    private static int[] extensionNameOffsets = {0, 6, 12, 18, 24, 30, 36, 42, 48, 54, 60, 66, 72, 78, 84, 90, 96, 102, 108, 114, 120, 131};
    /** Offsets of the purpose names inside {@link #packedNames}. */
    private static int[] purposeNameOffsets = {143, 154, 165, 176, 187, 198, 209, 220, 231, 242, 253, 264, 275, 282};
    /** Length-prefixed names; the length byte sits two chars after each offset. */
    // The certificate extensions of RFC 5280 (2.5.29.14 subjectKeyIdentifier as id 17 ... 2.5.29.37
    // extKeyUsage as 36, authorityInfoAccess, netscape-cert-type as 49), then the key purposes
    // id-kp-serverAuth ... id-kp-eapOverLAN, anyExtendedKeyUsage and the Netscape server gated crypto
    private static String packedNames = "\6\0\3\125\35\16\6\0\3\125\35\17\6\0\3\125\35\20\6\0\3\125\35\21\6\0\3\125\35\22\6\0\3\125\35\23\6\0\3\125\35\24\6\0\3\125\35\25\6\0\3\125\35\33\6\0\3\125\35\34\6\0\3\125\35\35\6\0\3\125\35\36\6\0\3\125\35\37\6\0\3\125\35\40\6\0\3\125\35\41\6\0\3\125\35\43\6\0\3\125\35\44\6\0\3\125\35\45\6\0\3\125\35\56\6\0\3\125\35\66\6\0\10\53\6\1\5\5\7\1\1\6\0\11\140\206\110\1\206\370\102\1\1\6\0\10\53\6\1\5\5\7\3\1\6\0\10\53\6\1\5\5\7\3\2\6\0\10\53\6\1\5\5\7\3\3\6\0\10\53\6\1\5\5\7\3\4\6\0\10\53\6\1\5\5\7\3\5\6\0\10\53\6\1\5\5\7\3\6\6\0\10\53\6\1\5\5\7\3\7\6\0\10\53\6\1\5\5\7\3\10\6\0\10\53\6\1\5\5\7\3\11\6\0\10\53\6\1\5\5\7\3\12\6\0\10\53\6\1\5\5\7\3\15\6\0\10\53\6\1\5\5\7\3\16\6\0\4\125\35\45\0\6\0\11\140\206\110\1\206\370\102\4\1";
    /**
     * Schema strings handed to parseFields and parseRepeated. Each call also passes how many
     * entries the schema yields and the slot where results start, so the string, that count and
     * the size of the receiving table go together.
     */
    // Container (the entries of the certificate database): SEQUENCE { version INTEGER, [1] ANY OPTIONAL,
    // [2] Certificate OPTIONAL, [3] Certificate OPTIONAL (with the private key of [4]), [4] ANY OPTIONAL,
    // [5] ANY OPTIONAL, flags BIT STRING, [7] ANY OPTIONAL }, the tags [1] to [7] explicit
    private static String containerSchema = "\6\60\0\0\41\2\0\0\114\241\0\0\63\60\1\0\114\242\0\0\63\60\2\0"
        + "\114\243\0\0\63\60\3\0\114\244\0\0\63\60\4\0\114\245\0\0\63\60\5\0\40\3\6\0\116\247\0\0\63\60\7\0";
    // Certificate: SEQUENCE { tbsCertificate (whole), AlgorithmIdentifier { OID, parameters }, BIT STRING }
    private static String certificateSchema = "\6\60\0\0\61\60\0\0\4\60\0\0\41\6\1\0\72\5\2\0\242\3\3\0";
    // TBSCertificate (RFC 5280 4.1): [0] version, serial, signature { OID, parameters }, issuer, validity { notBefore, notAfter },
    // subject, subjectPublicKeyInfo { { OID, parameters }, BIT STRING }, [1] issuerUniqueID, [2] subjectUniqueID, [3] extensions
    private static String signedPartSchema = "\6\60\0\0\115\240\0\0\43\2\0\0\40\2\1\0\4\60\0\0\41\6\2\0\72\5\3\0\60\60\4\0\4\60\0\0\61\27\5\0\62\27\6\0\60\60\7\0\4\60\0\0\5\60\0\0\41\6\10\0\72\5\11\0\242\3\12\0\150\201\13\0\150\202\14\0\116\243\0\0\43\60\15\0";
    private static String auxiliarySchema;
    private static String secondarySchema;
    private static String tertiarySchema;
    // rsaEncryption: parameters NULL; RSAPublicKey SEQUENCE { modulus, publicExponent } (PKCS #1)
    private static String paramsSchema64 = "\2\5\0\0";
    private static String keySchema64 = "\6\60\0\0\241\2\0\0\242\2\1\0";
    private static String algorithmText;
    private static String paramsSchema48;
    private static String keySchema48;
    private static String paramsSchema46;
    private static String keySchema46;
    private static String paramsSchema37;
    private static String keySchema37;
    private static String privateKeySchema;
    private static String privateKeySchema64;
    private static String privateKeySchema46;
    private static String privateKeySchema48;
    // AuthorityKeyIdentifier: SEQUENCE { [0] keyIdentifier, [1] authorityCertIssuer, [2] serialNumber } (all optional)
    private static String extensionSchema34 = "\6\60\0\0\151\200\0\0\150\241\1\0\152\202\2\0";
    // SubjectKeyIdentifier: OCTET STRING
    private static String extensionSchema17 = "\42\4\0\0";
    // KeyUsage: BIT STRING
    private static String extensionSchema18 = "\42\3\0\0";
    // ExtKeyUsageSyntax: SEQUENCE OF KeyPurposeId, split by purposeListSchema
    private static String extensionSchema36 = "\42\60\0\0";
    private static String purposeListSchema = "\42\6\0\0";
    // CertificatePolicies: SEQUENCE OF PolicyInformation
    private static String extensionSchema32 = "\42\60\0\0";
    // SubjectAltName, IssuerAltName: GeneralNames
    private static String extensionSchema20 = "\42\60\0\0";
    // BasicConstraints: SEQUENCE { cA BOOLEAN DEFAULT FALSE, pathLenConstraint INTEGER OPTIONAL }
    private static String extensionSchema22 = "\6\60\0\0\151\1\0\0\152\2\1\0";
    // NameConstraints: SEQUENCE { [0] permittedSubtrees, [1] excludedSubtrees } (both optional)
    private static String extensionSchema30 = "\6\60\0\0\151\240\0\0\152\241\1\0";
    // PolicyConstraints: SEQUENCE { [0] requireExplicitPolicy, [1] inhibitPolicyMapping } (both optional)
    private static String extensionSchema35 = "\6\60\0\0\151\200\0\0\152\201\1\0";
    // CRLDistributionPoints: SEQUENCE OF DistributionPoint
    private static String extensionSchema31 = "\42\60\0\0";
    private static String finalSchema;
    private static int[] indexRangeUpperTable;

    /**
     * Parses the structure in {@code src} into a new {@link ConnectionState}.
     * Returns 0 on success, with the state stored in {@code result[0]},
     * or a negative error code.
     */
    public static int parseStructure(byte[] src, int off, int len, int mode, int flags,
            byte[] verifyKey, int verifyKeyLen, ConnectionState[] result) {
        // Set to 1 only on the container path, when field 3 was chosen in mode 2 or 3. It then
        // forces decoding of the private key from container field 4; it stays 0 for a bare
        // certificate.
        int needsPrivateKey = 0;
        ChainData[] tableOut = new ChainData[1];
        ChainData container = null;
        ChainData certificate = null;
        ChainData signedPart = null;
        ChainData extensions = null;
        DataBuffer[] containerFields = null;
        // One-element arrays act as out-parameters and are reused from step to step, so a value is
        // only meaningful until the next helper overwrites it. For example intOut holds a table
        // size, then an algorithm id, a key type, a validity state and finally the
        // unsupported-critical marker.
        int[] intOut = new int[1];
        int[] intOut2 = new int[1];
        int[] errorOut = new int[1];
        byte[][] bytesOut = new byte[1][];
        int[] offsetOut = new int[1];
        int[] lengthOut = new int[1];
        int[] bitsOut = new int[1];
        CertEntry[] numberOut = new CertEntry[1];
        Bucket issuerName = null;
        Bucket subjectName = null;
        Bucket[] nameOut = new Bucket[1];

        // A null input or result array fails before anything is allocated and leaves result
        // untouched. From the next line on, result[0] is cleared, so a failing call never leaves
        // an old state there.
        if (src == null || result == null) {
            return -1800;
        }
        result[0] = null;
        if (len <= 0) {
            return -1801;
        }

        // rc starts as an allocation error and becomes 0 only in the innermost branch, after all
        // 24 single-slot tables of the state were allocated. Any failed allocTable skips the rest
        // of the chain and leaves rc at -1782; freeState then releases whichever tables were
        // already assigned.
        int rc = -1782;
        ConnectionState state = new ConnectionState();
        // -1 marks the algorithm ids, the key type and the extension 22 values as not yet known.
        // Each is overwritten only when its step succeeds.
        state.algorithmId = -1;
        state.algorithmSubId = -1;
        state.keyType = -1;
        state.validityState = 0;
        state.extension22Flags = -1;
        state.extension22Value = -1;
        ChainData[] anc = new ChainData[1];
        if (allocBlock(anc, 1) == 0) {
            state.encoded = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.signedPart = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.signature = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.version = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.serialNumber = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.issuer = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.validFrom = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.validTo = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.subject = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.publicKeyBits = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.issuerUniqueId = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.subjectUniqueId = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.extensions = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.extension34 = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.extension17 = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.extension18 = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.extension32 = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.extension20 = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.extension21 = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.extension22 = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.extension30 = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.extension35 = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.extension36 = anc[0];
        if (allocBlock(anc, 1) == 0) {
            state.extension31 = anc[0];
            rc = 0;
        // These 8-int arrays later receive the decoded start and end times, which are compared
        // against the current time held in the same 8-int form.
        state.validFromTime = new int[8];
        state.validToTime = new int[8];
        if (state.validFromTime == null || state.validToTime == null) {
            rc = -1781;
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        if (rc != 0) {
            wipeFrame(state);
            return rc;
        }

        // Without a container, the whole input is the certificate. The container path below
        // narrows body, bodyOff and bodyLen to one of the container's fields.
        byte[] body = src;
        int bodyOff = off;
        int bodyLen = len;
        // Every failing step sets rc and breaks out of this labeled block, so all errors flow to
        // the single cleanup at the end of the method.
        parse: {
            if (mode == 1 || mode == 2 || mode == 3) {
                // Unpack the container and pick the certificate field from it.
                ChainData[] containerOut = new ChainData[1];
                tableOut[0] = null;
                intOut[0] = 0;
                // The container schema yields 15 entries into an 8-slot table starting at slot 0.
                // A schema failure keeps the helper's own code in errorOut and reports -1281.
                if (allocBlock(containerOut, 8) != 0) {
                    rc = -1280;
                } else {
                    ChainData table = containerOut[0];
                    DataBuffer[] fields = table.items;
                    int parseRc;
                    if ((parseRc = applyInstructions(src, off, len, containerSchema, 15, fields, 0)) != 0) {
                        releaseBlock(table);
                        errorOut[0] = parseRc;
                        rc = -1281;
                    } else {
                        // Exactly one of fields 1, 2 and 3 must be present; none, two or three
                        // present fields give -1282. If only field 1 is present, fields 2 and 3
                        // are both empty, and the choice below ends in -1805 or -1804.
                        int present = 0;
                        if (fields[1].data != null) {
                            present++;
                        }
                        if (fields[2].data != null) {
                            present++;
                        }
                        if (fields[3].data != null) {
                            present++;
                        }
                        if (present != 1) {
                            releaseBlock(table);
                            errorOut[0] = 0;
                            rc = -1282;
                        } else {
                            tableOut[0] = table;
                            intOut[0] = 8;
                            rc = 0;
                        }
                    }
                }
                if (rc != 0) {
                    break parse;
                }

                containerFields = (container = tableOut[0]).items;
                // Bit string: first byte is the count of unused trailing bits.
                DataBuffer flagBits = containerFields[6];
                byte[] bits = flagBits.data;
                int bitsPos = flagBits.offset;
                int bitsLen = flagBits.length;
                // remaining counts the content bytes after the unused-bits byte. A length of 2 to
                // 5 allows 1 to 4 content bytes, which always fit in one int.
                int remaining = bitsLen - 1;
                int value = 0;
                // Field 6 holds the container's flag bits. A missing field gives -1250, a length
                // outside 2 to 5 gives -1251, and an unused-bits count outside 0 to 7 gives -1252.
                if (bits == null) {
                    rc = -1250;
                } else if (bitsLen > 1 && bitsLen <= 5) {
                    byte unused = bits[bitsPos++];
                    if (unused >= 0 && unused <= 7) {
                        do {
                            // Bytes are gathered big-endian. For example, content 0x02 0xAB 0xC0
                            // gives 0xABC0, and shifting out the 2 unused bits then gives 0x2AF0.
                            value = value << 8 | bits[bitsPos++] & 0xff;
                        } while (--remaining != 0);
                        if (unused != 0) {
                            // Integer.MAX_VALUE >> (unused - 1) keeps the low 32 - unused bits.
                            // This clears the copies of the sign bit that the arithmetic shift
                            // brings in when four content bytes start with a set top bit; for
                            // unused 2 the mask is 0x3FFFFFFF.
                            value = (value >> unused) & (Integer.MAX_VALUE >> (unused - 1));
                        }
                        bitsOut[0] = value;
                        rc = 0;
                    } else {
                        rc = -1252;
                    }
                } else {
                    rc = -1251;
                }
                if (rc != 0) {
                    break parse;
                }
                // wrapperFlags is read again only on the field 2 path below, together with caller
                // flag 0x10.
                state.wrapperFlags = bitsOut[0];

                // Field 3 is preferred; when it is present, modes 2 and 3 also require the private
                // key, while mode 1 takes the certificate alone. When field 3 is absent, mode 2
                // fails with -1805, and the other modes fall back to field 2, for which no private
                // key is decoded.
                DataBuffer content = containerFields[3];
                needsPrivateKey = 1;
                if (content != null && content.data != null) {
                    if (mode == 1) {
                        needsPrivateKey = 0;
                    }
                } else {
                    if (mode == 2) {
                        rc = -1805;
                        break parse;
                    }
                    if ((content = containerFields[2]) == null || content.data == null) {
                        rc = -1804;
                        break parse;
                    }
                    needsPrivateKey = 0;
                    // On the field 2 path, caller flag 0x10 together with bit 0x2 of the
                    // container's flag bits sets state flag 0x8. A decoded private key sets the
                    // same flag later.
                    if ((flags & 0x10) != 0 && (state.wrapperFlags & 2) != 0) {
                        state.flags |= 8;
                    }
                }
                // From here body points into the container's field. The container table is kept
                // until cleanup because its field 4 is read again for the private key.
                body = content.data;
                bodyOff = content.offset;
                bodyLen = content.length;
                if (body == null) {
                    rc = -1804;
                    break parse;
                }
            }

            // Keep a private copy of the encoding.
            ChainData encoded = state.encoded;
            // Copying gives the state its own bytes: every certificate range parsed below points
            // into encodedCopy, not into the caller's src. The flags bit 0x1 set here is also set
            // on the private key table after its entries are copied into fresh arrays.
            DataBuffer encodedRange = encoded.items[0];
            byte[] encodedCopy = new byte[bodyLen];
            System.arraycopy(body, bodyOff, encodedCopy, 0, bodyLen);
            encodedRange.data = encodedCopy;
            encodedRange.offset = 0;
            encodedRange.length = bodyLen;
            encoded.type |= 1;

            ChainData[] certificateOut = new ChainData[1];
            tableOut[0] = null;
            intOut[0] = 0;
            // The outer structure yields 6 entries into a 4-slot table. As used below, slot 0 is
            // the signed part, slots 1 and 2 the outer algorithm, and slot 3 the signature bits.
            if (allocBlock(certificateOut, 4) != 0) {
                rc = -1300;
            } else {
                ChainData table = certificateOut[0];
                DataBuffer[] fields = table.items;
                int parseRc;
                if ((parseRc = applyInstructions(encodedCopy, 0, bodyLen, certificateSchema, 6, fields, 0)) != 0) {
                    releaseBlock(table);
                    errorOut[0] = parseRc;
                    rc = -1301;
                } else {
                    tableOut[0] = table;
                    intOut[0] = 4;
                    rc = 0;
                }
            }
            if (rc != 0) {
                break parse;
            }

            DataBuffer[] certFields = (certificate = tableOut[0]).items;
            // The signed-part range is copied into the state and then read back through
            // getRangeBytes, so the inner parse works on the range held by the state. bytesOut
            // stays null when that table is empty.
            copySlot(state.signedPart.items[0], certFields[0]);
            ChainData signedTable = state.signedPart;
            bytesOut[0] = null;
            offsetOut[0] = 0;
            lengthOut[0] = 0;
            if (signedTable != null) {
                int count = signedTable.count;
                DataBuffer[] signedEntries = signedTable.items;
                if (count > 0) {
                    getSlotData(signedEntries, 0, bytesOut, offsetOut, lengthOut);
                }
            }

            ChainData[] signedOut = new ChainData[1];
            tableOut[0] = null;
            intOut[0] = 0;
            // The signed part yields 21 entries into 14 slots. The slots read below are: 0
            // version, 1 serial, 2 and 3 inner algorithm, 4 issuer, 5 and 6 validity times, 7
            // subject, 8 to 10 public key, 11 and 12 unique ids, 13 extensions.
            if (allocBlock(signedOut, 14) != 0) {
                rc = -1320;
            } else {
                ChainData table = signedOut[0];
                DataBuffer[] fields = table.items;
                int parseRc;
                if ((parseRc = applyInstructions(bytesOut[0], offsetOut[0], lengthOut[0], signedPartSchema, 21,
                        fields, 0)) != 0) {
                    releaseBlock(table);
                    errorOut[0] = parseRc;
                    rc = -1321;
                } else {
                    tableOut[0] = table;
                    intOut[0] = 14;
                    rc = 0;
                }
            }
            if (rc != 0) {
                break parse;
            }

            DataBuffer[] signedFields = (signedPart = tableOut[0]).items;
            copySlot(state.version.items[0], signedFields[0]);
            copySlot(state.serialNumber.items[0], signedFields[1]);
            copySlot(state.validFrom.items[0], signedFields[5]);
            copySlot(state.validTo.items[0], signedFields[6]);
            copySlot(state.issuerUniqueId.items[0], signedFields[11]);
            copySlot(state.subjectUniqueId.items[0], signedFields[12]);
            // The version is optional. When present and non-empty, it must be a single word from 0
            // to 2, otherwise -1808; a number of length 0 passes without a check.
            if (state.version.items[0].data != null) {
                numberOut[0] = null;
                if ((rc = getSlotHandle(state.version, 0, numberOut)) != 0) {
                    break parse;
                }
                CertEntry version = numberOut[0];
                if (version.count != 0) {
                    int versionValue = version.values[0];
                    if (MultiPrecisionMath.wordCount(version) != 1 || versionValue < 0 || versionValue > 2) {
                        rc = -1808;
                        break parse;
                    }
                }
            }

            // The outer and the inner algorithm must agree.
            if ((rc = decodeEntry(certFields[1], certFields[2], intOut, intOut2)) != 0) {
                break parse;
            }
            int algorithm = intOut[0];
            int algorithmSub = intOut2[0];
            if ((rc = decodeEntry(signedFields[2], signedFields[3], intOut, intOut2)) != 0) {
                break parse;
            }
            if (intOut[0] != algorithm || intOut2[0] != algorithmSub) {
                rc = -1803;
                break parse;
            }

            DataBuffer signatureBits = certFields[3];
            ChainData[] signatureOut = new ChainData[1];
            signatureCopy: {
                if (signatureBits == null) {
                    rc = -1590;
                } else {
                    tableOut[0] = null;
                    // Only algorithm ids 0 and 2 are accepted for the signature. Any other id
                    // gives -1596 before a table is allocated.
                    switch (algorithm) {
                        case 0:
                        case 2: {
                            String algorithmName = algorithmText;
                            break;
                        }
                        default:
                            rc = -1596;
                            break signatureCopy;
                    }
                    // The signature bits are copied into a fresh single-slot table. After the
                    // placeholder allocated at the start is freed, this table takes its place in
                    // the state.
                    if (allocBlock(signatureOut, 1) != 0) {
                        rc = -1591;
                    } else {
                        ChainData table = signatureOut[0];
                        copySlot(table.items[0], signatureBits);
                        tableOut[0] = table;
                        rc = 0;
                    }
                }
            }
            if (rc != 0) {
                break parse;
            }
            state.algorithmId = algorithm;
            state.algorithmSubId = algorithmSub;
            releaseBlock(state.signature);
            state.signature = tableOut[0];
            copySlot(state.publicKeyBits.items[0], signedFields[10]);

            // The public key comes from signed fields 8 (algorithm), 9 (parameters) and 10 (key
            // bits). All three range objects must exist, otherwise -1520.
            DataBuffer keyAlgorithm = signedFields[8];
            DataBuffer keyParams = signedFields[9];
            DataBuffer keyData = signedFields[10];
            int[] algorithmOut = new int[1];
            ChainData[] keyOut = new ChainData[1];
            publicKeyParse: {
                if (keyAlgorithm != null && keyParams != null && keyData != null) {
                    tableOut[0] = null;
                    int keyRc;
                    // lookupAlgorithmId resolves the key algorithm, with 32 passed as its second
                    // argument. If it fails, its code is returned unchanged.
                    if ((keyRc = lookupValue(keyAlgorithm, 32, algorithmOut)) == 0) {
                        int keyType;
                        int paramSlots;
                        int keySlots;
                        int paramEntries;
                        String paramSchema;
                        int paramError;
                        int keyEntries;
                        String keySchema;
                        int keyIndex;
                        int keyError;
                        // Each supported key id sets the table size (paramSlots + keySlots), how
                        // many entries each schema yields, and the slot where key entries start.
                        // Id 48 allocates 10 slots, fills slots 0 onward from the parameters and
                        // slots 6 onward from the key data; id 64 uses 3 slots with the key
                        // starting at slot 1. Unlisted ids give -1530.
                        switch (algorithmOut[0]) {
                            case 37:
                                keyType = 2;
                                paramSlots = 1;
                                keySlots = 4;
                                paramEntries = 1;
                                paramSchema = paramsSchema37;
                                paramError = -1526;
                                keyEntries = 5;
                                keyIndex = 0;
                                keySchema = keySchema37;
                                keyError = -1527;
                                break;
                            case 46:
                                keyType = 2;
                                paramSlots = 3;
                                keySlots = 4;
                                paramEntries = 4;
                                paramSchema = paramsSchema46;
                                paramError = -1526;
                                keyEntries = 1;
                                keyIndex = 3;
                                keySchema = keySchema46;
                                keyError = -1527;
                                break;
                            case 48:
                                keyType = 1;
                                paramSlots = 6;
                                keySlots = 4;
                                paramEntries = 8;
                                paramSchema = paramsSchema48;
                                paramError = -1524;
                                keyEntries = 1;
                                keyIndex = 6;
                                keySchema = keySchema48;
                                keyError = -1525;
                                break;
                            case 64:
                                keyType = 0;
                                paramSlots = 1;
                                keySlots = 2;
                                paramEntries = 1;
                                paramSchema = paramsSchema64;
                                paramError = -1522;
                                keyEntries = 3;
                                keySchema = keySchema64;
                                keyIndex = 1;
                                keyError = -1523;
                                break;
                            default:
                                rc = -1530;
                                break publicKeyParse;
                        }
                        if (allocBlock(keyOut, paramSlots + keySlots) != 0) {
                            rc = -1521;
                        } else {
                            ChainData key = keyOut[0];
                            // Parameters are parsed only when their data exists, so absent
                            // parameters are not an error for public keys. A failure in either
                            // schema keeps its specific code, and the half-filled table is freed.
                            if (keyParams.data != null && applyInstructions(keyParams.data, keyParams.offset,
                                    keyParams.length, paramSchema, paramEntries, key.items, 0) != 0) {
                                keyRc = paramError;
                            } else if (applyInstructions(keyData.data, keyData.offset, keyData.length, keySchema,
                                    keyEntries, key.items, keyIndex) != 0) {
                                keyRc = keyError;
                            }
                            tableOut[0] = key;
                            intOut[0] = keyType;
                            if (keyRc != 0) {
                                releaseBlock(key);
                                tableOut[0] = null;
                            }
                            rc = keyRc;
                        }
                    } else {
                        rc = keyRc;
                    }
                } else {
                    rc = -1520;
                }
            }
            if (rc != 0) {
                break parse;
            }
            // keyType is 0, 1 or 2, as set by the switch above.
            state.publicKey = tableOut[0];
            state.keyType = intOut[0];

            // For the issuer, parseIntoTable records the raw element in state.issuer, and
            // unwrapContent then narrows offsetOut and lengthOut to its content. The content is
            // decoded into a name only when it is non-empty.
            getSlotData(signedFields, 4, bytesOut, offsetOut, lengthOut);
            tableOut[0] = state.issuer;
            if ((rc = putBlockData(bytesOut[0], offsetOut[0], lengthOut[0], 0, 0, tableOut)) != 0
                    || (rc = readHeader(bytesOut[0], offsetOut[0], lengthOut[0], offsetOut, lengthOut)) != 0) {
                break parse;
            }
            if (bytesOut[0] != null && lengthOut[0] != 0) {
                if ((rc = readBlockList(bytesOut[0], offsetOut[0], lengthOut[0], nameOut)) != 0) {
                    break parse;
                }
                issuerName = nameOut[0];
                // Caller flag 0x1 skips checkName, so names are kept without that check.
                if ((flags & 1) == 0 && (rc = sortItemList(issuerName)) != 0) {
                    break parse;
                }
            }

            // The subject follows the same steps, from signed field 7 into state.subject.
            getSlotData(signedFields, 7, bytesOut, offsetOut, lengthOut);
            tableOut[0] = state.subject;
            if ((rc = putBlockData(bytesOut[0], offsetOut[0], lengthOut[0], 0, 0, tableOut)) != 0
                    || (rc = readHeader(bytesOut[0], offsetOut[0], lengthOut[0], offsetOut, lengthOut)) != 0) {
                break parse;
            }
            if (bytesOut[0] != null && lengthOut[0] != 0) {
                if ((rc = readBlockList(bytesOut[0], offsetOut[0], lengthOut[0], nameOut)) != 0) {
                    break parse;
                }
                subjectName = nameOut[0];
                if ((flags & 1) == 0 && (rc = sortItemList(subjectName)) != 0) {
                    break parse;
                }
            }

            // When both names exist and compareNames reports 0 in intOut, the names match and
            // state flag 0x1 is set. If either name is missing, the flag stays clear.
            if (issuerName != null && subjectName != null) {
                if ((rc = compareNames(issuerName, subjectName, intOut)) != 0) {
                    break parse;
                }
                if (intOut[0] == 0) {
                    state.flags |= 1;
                }
            }
            // Ownership of the names passes to the state. Nulling the locals keeps the cleanup's
            // freeName calls from reaching them.
            state.issuerName = issuerName;
            state.subjectName = subjectName;
            issuerName = null;
            subjectName = null;

            // Extensions are optional: an absent or empty field 13 leaves the preallocated
            // state.extensions table in place.
            getSlotData(signedFields, 13, bytesOut, offsetOut, lengthOut);
            if (bytesOut[0] != null && lengthOut[0] != 0) {
                if ((rc = readFrames(bytesOut[0], offsetOut[0], lengthOut[0], tableOut, intOut,
                        errorOut)) != 0) {
                    break parse;
                }
                // Entries come in triples of name, critical flag and value, which is how the
                // extension loop further down reads them.
                DataBuffer[] items = (extensions = tableOut[0]).items;
                int itemCount = extensions.count;
                int swapped = 0;
                int[] order = new int[1];
                // Bubble sort of the entries, which come in groups of three.
                sortExtensions: {
                    // A count that is not a multiple of three gives -1420. With n triples, passes
                    // starts at n - 1, and each pass compares that many neighbouring pairs, one
                    // fewer each time as the largest name settles at the end; for 4 triples the
                    // first pass compares triples 0-1, 1-2 and 2-3. A pass without swaps ends the
                    // sort early, and one triple or none needs no comparison.
                    if (items != null && itemCount % 3 == 0) {
                        int passes;
                        if ((passes = itemCount / 3 - 1) > 0) {
                            do {
                                int index = 0;
                                int pairs = passes;
                                do {
                                    DataBuffer first = items[index];
                                    DataBuffer second = items[index + 3];
                                    int compareRc;
                                    if ((compareRc = compareEncodedValues(first, second, order)) != 0) {
                                        rc = compareRc;
                                        break sortExtensions;
                                    }
                                    // compareRanges reports 1 in order when the first name sorts
                                    // after the second. All three entries of both triples are
                                    // swapped, so each name keeps its own flag and value.
                                    if (order[0] == 1) {
                                        items[index] = second;
                                        items[index + 3] = first;
                                        DataBuffer middle = items[index + 1];
                                        items[index + 1] = items[index + 4];
                                        items[index + 4] = middle;
                                        DataBuffer last = items[index + 2];
                                        items[index + 2] = items[index + 5];
                                        items[index + 5] = last;
                                        swapped = 1;
                                    }
                                    index += 3;
                                } while (--pairs != 0);
                                if (swapped == 0) {
                                    break;
                                }
                                swapped = 0;
                            } while (--passes != 0);
                        }
                        rc = 0;
                    } else {
                        rc = -1420;
                    }
                }
                if (rc != 0) {
                    break parse;
                }
                // The sorted table replaces the placeholder, and nulling the local keeps cleanup
                // from freeing it.
                releaseBlock(state.extensions);
                state.extensions = extensions;
                extensions = null;
            }

            DataBuffer fromRange = signedFields[5];
            DataBuffer toRange = signedFields[6];
            int[] fromTime = state.validFromTime;
            int[] toTime = state.validToTime;
            byte[] tag = new byte[1];
            int[] headerLen = new int[1];
            int[] valueLen = new int[1];
            int timeRc;
            // Each validity field is read as a tagged element: the tag picks a format through
            // timeFormatOf, and the value starts headerLen bytes into the range. A format of 0 for
            // either time gives -1475, and the end time is decoded only after the start time
            // succeeded.
            if ((timeRc = checkEntry(fromRange, tag, headerLen, valueLen)) == 0) {
                byte[] fromData = fromRange.data;
                int fromOff = fromRange.offset + headerLen[0];
                int fromLen = valueLen[0];
                int fromFormat = timeTagKind(tag[0]);
                if ((timeRc = checkEntry(toRange, tag, headerLen, valueLen)) == 0) {
                    byte[] toData = toRange.data;
                    int toOff = toRange.offset + headerLen[0];
                    int toLen = valueLen[0];
                    int toFormat = timeTagKind(tag[0]);
                    if (fromFormat != 0 && toFormat != 0) {
                        if ((timeRc = parseDateTime(fromData, fromOff, fromLen, fromTime, fromFormat)) == 0) {
                            timeRc = parseDateTime(toData, toOff, toLen, toTime, toFormat);
                        }
                    } else {
                        timeRc = -1475;
                    }
                }
            }
            rc = timeRc;
            if (rc != 0) {
                break parse;
            }

            // 1 = valid now, 2 = not yet valid, 3 = expired
            int[] now = new int[8];
            // compareTimes returns 1 when its first argument is later and -1 when it is earlier. A
            // start after now gives state 2; otherwise an end before now gives 3; any other result
            // gives 1. If the current time cannot be read, its code aborts the parse.
            intOut[0] = 0;
            int nowRc;
            if ((nowRc = currentUtcDateTime(now)) == 0) {
                if (compareDateTimes(state.validFromTime, now) == 1) {
                    intOut[0] = 2;
                } else if (compareDateTimes(state.validToTime, now) == -1) {
                    intOut[0] = 3;
                } else {
                    intOut[0] = 1;
                }
            }
            rc = nowRc;
            if (rc != 0) {
                break parse;
            }
            state.validityState = intOut[0];
            // Any state other than 1 sets state flag 0x2 but is not itself an error.
            if (intOut[0] != 1) {
                state.flags |= 2;
            }

            // Field 4 holds the encoded private key, which SecretDecoder decodes with the caller's
            // verifyKey into bytesOut and lengthOut. A missing field gives -1806, and a decode
            // failure gives -1807.
            if (needsPrivateKey != 0) {
                DataBuffer keyField;
                if ((keyField = containerFields[4]) == null) {
                    rc = -1806;
                    break parse;
                }
                if (DerParser.parseSignature(keyField.data, keyField.offset, keyField.length, verifyKey,
                        verifyKeyLen, bytesOut, lengthOut) != 0) {
                    rc = -1807;
                    break parse;
                }
                byte[] keyBytes = bytesOut[0];
                int keyLen = lengthOut[0];
                int privateType = 0;
                int typeFlags = 0;
                int[] privateAlgorithmOut = new int[1];
                ChainData[] privateOut = new ChainData[1];
                ChainData privateKey = null;
                privateKeyParse: {
                    if (keyBytes == null) {
                        rc = -1560;
                    } else {
                        tableOut[0] = null;
                        int allocRc;
                        // The key wrapper yields 6 entries into 4 slots: slot 1 is the algorithm,
                        // slot 2 the parameters, slot 3 the key data.
                        if ((allocRc = allocBlock(privateOut, 4)) != 0) {
                            rc = allocRc;
                        } else {
                            ChainData wrapper = privateOut[0];
                            DataBuffer[] wrapperFields = wrapper.items;
                            int parseRc;
                            if ((parseRc = applyInstructions(keyBytes, 0, keyLen, privateKeySchema, 6, wrapperFields,
                                    0)) != 0) {
                                rc = parseRc;
                            } else {
                                DataBuffer privateParams = wrapperFields[2];
                                DataBuffer privateData = wrapperFields[3];
                                int keyRc;
                                // Here the lookup is called with 64 rather than 32, and only ids
                                // 46, 48 and 64 are accepted. Id 37, which public keys allow,
                                // gives -1568 here.
                                if ((keyRc = lookupValue(wrapperFields[1], 64, privateAlgorithmOut)) == 0) {
                                    int slots;
                                    int paramEntries;
                                    String paramSchema;
                                    int paramError;
                                    int keyEntries;
                                    int keyIndex;
                                    String keySchema;
                                    int keyError;
                                    // Slot layout follows the public-key pattern. For id 48,
                                    // parameters fill slots 0 onward and the four key entries go
                                    // from slot 6 in a 9-slot table; for id 64, ten key entries go
                                    // from slot 1 into 10 slots.
                                    switch (privateAlgorithmOut[0]) {
                                        case 46:
                                            privateType = 2;
                                            slots = 6;
                                            typeFlags = -2080374784;
                                            paramEntries = 4;
                                            paramSchema = paramsSchema46;
                                            paramError = -1563;
                                            keyEntries = 4;
                                            keyIndex = 3;
                                            keySchema = privateKeySchema46;
                                            keyError = -1564;
                                            break;
                                        case 48:
                                            privateType = 1;
                                            slots = 9;
                                            typeFlags = 134217728;
                                            paramEntries = 8;
                                            paramSchema = paramsSchema48;
                                            paramError = -1565;
                                            keyEntries = 4;
                                            keyIndex = 6;
                                            keySchema = privateKeySchema48;
                                            keyError = -1566;
                                            break;
                                        case 64:
                                            privateType = 0;
                                            slots = 10;
                                            typeFlags = -1140850688;
                                            paramEntries = 1;
                                            paramSchema = paramsSchema64;
                                            paramError = -1561;
                                            keyEntries = 10;
                                            keyIndex = 1;
                                            keySchema = privateKeySchema64;
                                            keyError = -1562;
                                            break;
                                        default:
                                            rc = -1568;
                                            break privateKeyParse;
                                    }
                                    if (allocBlock(privateOut, slots) != 0) {
                                        rc = -1567;
                                        break privateKeyParse;
                                    }
                                    privateKey = privateOut[0];
                                    // Ids 46 and 48 require parameters, so their absence gives the
                                    // parameter error; for id 64 the parameters are optional.
                                    if (privateParams.data == null && (privateType == 2 || privateType == 1)) {
                                        keyRc = paramError;
                                    } else if (privateParams.data != null && applyInstructions(privateParams.data,
                                            privateParams.offset, privateParams.length, paramSchema, paramEntries,
                                            privateKey.items, 0) != 0) {
                                        keyRc = paramError;
                                    } else if (applyInstructions(privateData.data, privateData.offset,
                                            privateData.length, keySchema, keyEntries, privateKey.items,
                                            keyIndex) != 0) {
                                        keyRc = keyError;
                                    } else {
                                        // Copy the entries out of the decoded buffer, which is wiped below.
                                        int count = privateKey.count;
                                        DataBuffer[] entries = privateKey.items;
                                        byte[][] copies = new byte[count][];
                                        int left = count;
                                        int index = 0;
                                        do {
                                            DataBuffer entry;
                                            byte[] data;
                                            if ((data = (entry = entries[index]).data) != null) {
                                                int entryOff = entry.offset;
                                                int entryLen;
                                                byte[] copy = new byte[entryLen = entry.length];
                                                System.arraycopy(data, entryOff, copy, 0, entryLen);
                                                copies[index] = copy;
                                            }
                                            index++;
                                        } while (--left != 0);
                                        // Copying runs in two passes, so every range is read
                                        // before any is rewritten. Each entry keeps its length and
                                        // gets offset 0 in its own array, while entries with no
                                        // data receive null.
                                        left = count;
                                        index = 0;
                                        do {
                                            DataBuffer entry;
                                            (entry = entries[index]).data = copies[index++];
                                            entry.offset = 0;
                                        } while (--left != 0);
                                        privateKey.type |= 1;
                                        keyRc = 0;
                                    }
                                }
                                // The wrapper table is freed whether or not the key parsed,
                                // because its ranges point into keyBytes.
                                releaseBlock(wrapper);
                                tableOut[0] = privateKey;
                                intOut[0] = privateType;
                                bitsOut[0] = typeFlags | 1;
                                if (keyRc != 0) {
                                    releaseBlock(privateKey);
                                    tableOut[0] = null;
                                }
                                rc = keyRc;
                            }
                        }
                    }
                }
                // The decoded key bytes are overwritten on success and on failure alike, using the
                // length the decoder reported. Only the copies made above survive.
                zeroBytes(keyBytes, 0, lengthOut[0]);
                if (rc != 0) {
                    break parse;
                }
                // A decoded private key sets state flag 0x8.
                state.privateKey = tableOut[0];
                state.flags |= 8;
            }

            // Extension checks run only with caller flag 0x2. The loop walks the sorted triples,
            // counting remaining down, and records in unsupportedCritical whether any critical
            // extension was skipped.
            if ((flags & 2) != 0) {
                int index = 0;
                int unsupportedCritical = 0;
                int[] idOut = new int[1];
                int[] valueOut = new int[1];
                ChainData[] extensionOut = new ChainData[1];
                intOut[0] = 0;
                ChainData list;
                DataBuffer[] listEntries;
                int remaining;
                int extensionRc;
                if ((list = state.extensions) != null && (listEntries = list.items) != null
                        && (remaining = list.count / 3) > 0) {
                    extensionLoop: while (true) {
                        // The loop ends normally only after all triples are handled, and only then
                        // is unsupportedCritical published through intOut.
                        if (remaining == 0) {
                            intOut[0] = unsupportedCritical;
                            extensionRc = 0;
                            break;
                        }
                        int flagRc;
                        // The middle entry of the triple is read as the critical flag; a nonzero
                        // result is treated as critical.
                        if ((flagRc = readFlag(list, index + 1, idOut)) != 0) {
                            extensionRc = flagRc;
                            break;
                        }
                        int isCritical = idOut[0];
                        DataBuffer extensionName = listEntries[index];
                        // The name is compared with 22 names packed in packedNames. For position
                        // i, the offset comes from extensionNameOffsets, the length byte sits two
                        // chars after it, and the name starts at the third. If nothing matches,
                        // namesLeft reaches 0 and the id stays -1; otherwise extensionIds at the
                        // matching position gives the id.
                        int namesLeft = 22;
                        int namePos = 0;
                        int lookupRc;
                        if (extensionName == null) {
                            lookupRc = -2510;
                        } else {
                            idOut[0] = -1;
                            byte[] nameData = extensionName.data;
                            int nameOff = extensionName.offset;
                            int nameLen = extensionName.length;
                            if (nameData != null && nameLen > 0) {
                                do {
                                    int nameOffset = extensionNameOffsets[namePos];
                                    int nameLength = (byte) packedNames.charAt(nameOffset + 2) & 0xff;
                                    if (compareBytesToString(nameData, nameOff, nameLen, packedNames, nameOffset + 3,
                                            nameLength) == 0) {
                                        break;
                                    }
                                    namePos++;
                                } while (--namesLeft != 0);
                                if (namesLeft != 0) {
                                    idOut[0] = extensionIds[namePos];
                                }
                                lookupRc = 0;
                            } else {
                                lookupRc = -2850;
                            }
                        }
                        // A missing or empty name range is an error that stops the loop, while an
                        // unknown name is not.
                        if (lookupRc != 0) {
                            extensionRc = lookupRc;
                            break;
                        }
                        // index and remaining advance before the id is examined, so each continue
                        // below moves straight to the next triple. An unknown id only matters when
                        // it is critical.
                        int extensionId = idOut[0];
                        int valueIndex = index + 2;
                        index += 3;
                        remaining--;
                        if (extensionId < 0) {
                            if (isCritical != 0) {
                                unsupportedCritical = 1;
                            }
                            continue;
                        }
                        ChainData target;
                        String schema;
                        int entryCount;
                        int slotCount;
                        int bit;
                        // Each handled id names the state table to replace, its schema, how many
                        // entries the schema yields, the table size, and the bit recorded in
                        // extensionMask once the value has parsed. Ids 20 and 21 share one schema
                        // but keep separate tables and bits.
                        switch (extensionId) {
                            case 17:
                                target = state.extension17;
                                schema = extensionSchema17;
                                entryCount = 1;
                                slotCount = 1;
                                bit = 512;
                                break;
                            case 18:
                                target = state.extension18;
                                schema = extensionSchema18;
                                entryCount = 1;
                                slotCount = 1;
                                bit = 256;
                                break;
                            case 20:
                            case 21:
                                if (extensionId == 20) {
                                    target = state.extension20;
                                    bit = 64;
                                } else {
                                    target = state.extension21;
                                    bit = 32;
                                }
                                schema = extensionSchema20;
                                entryCount = 1;
                                slotCount = 1;
                                break;
                            case 22:
                                target = state.extension22;
                                schema = extensionSchema22;
                                entryCount = 3;
                                slotCount = 2;
                                bit = 16;
                                break;
                            case 30:
                                target = state.extension30;
                                schema = extensionSchema30;
                                entryCount = 3;
                                slotCount = 2;
                                bit = 8;
                                break;
                            case 31:
                                target = state.extension31;
                                schema = extensionSchema31;
                                entryCount = 1;
                                slotCount = 1;
                                bit = 1;
                                break;
                            case 32:
                                target = state.extension32;
                                schema = extensionSchema32;
                                entryCount = 1;
                                slotCount = 1;
                                bit = 128;
                                break;
                            case 34:
                                target = state.extension34;
                                schema = extensionSchema34;
                                entryCount = 4;
                                slotCount = 3;
                                bit = 1024;
                                break;
                            case 35:
                                target = state.extension35;
                                schema = extensionSchema35;
                                entryCount = 3;
                                slotCount = 2;
                                bit = 4;
                                break;
                            case 36:
                                target = state.extension36;
                                schema = extensionSchema36;
                                entryCount = 1;
                                slotCount = 1;
                                bit = 2;
                                break;
                            // Id 49 is skipped without touching unsupportedCritical, even when
                            // critical. Any other recognised id without a case is treated like an
                            // unknown one.
                            case 49:
                                continue;
                            default:
                                if (isCritical != 0) {
                                    unsupportedCritical = 1;
                                }
                                continue;
                        }
                        // extensionOut starts with the state's current table, so that table can be
                        // freed once its replacement has parsed.
                        extensionOut[0] = target;

                        ChainData[] parsedOut = new ChainData[1];
                        int valueRc;
                        if (list != null && schema != null) {
                            DataBuffer[] listItems;
                            if ((listItems = list.items) == null) {
                                valueRc = -1;
                            } else if (valueIndex >= list.count) {
                                valueRc = -2;
                            } else {
                                DataBuffer value;
                                if ((value = listItems[valueIndex]) != null && value.data != null) {
                                    ChainData[] freshOut = new ChainData[1];
                                    parsedOut[0] = null;
                                    int allocRc;
                                    int parseRc;
                                    if ((allocRc = allocBlock(freshOut, slotCount)) != 0) {
                                        parseRc = allocRc;
                                    } else {
                                        ChainData fresh = freshOut[0];
                                        if (applyInstructions(value.data, value.offset, value.length, schema, entryCount,
                                                fresh.items, 0) != 0) {
                                            releaseBlock(fresh);
                                            parseRc = -2855;
                                        } else {
                                            parsedOut[0] = fresh;
                                            parseRc = 0;
                                        }
                                    }
                                    if (parseRc != 0) {
                                        valueRc = parseRc;
                                    } else {
                                        // The old table is freed only after the new one has
                                        // parsed, so a failure leaves the state's previous table
                                        // in place. The second switch below stores the new table
                                        // back into the matching state field.
                                        if (extensionOut[0] != null) {
                                            releaseBlock(extensionOut[0]);
                                        }
                                        extensionOut[0] = parsedOut[0];
                                        valueRc = 0;
                                    }
                                } else {
                                    valueRc = -1;
                                }
                            }
                        } else {
                            valueRc = -1;
                        }
                        if (valueRc != 0) {
                            extensionRc = valueRc;
                            break;
                        }

                        switch (extensionId) {
                            case 17:
                                state.extension17 = extensionOut[0];
                                break;
                            case 18: {
                                state.extension18 = extensionOut[0];
                                DataBuffer bitRange = extensionOut[0].items[0];
                                byte[] bitData = bitRange.data;
                                int bitPos = bitRange.offset;
                                int bitLen = bitRange.length;
                                int bitValue = 0;
                                valueOut[0] = 0;
                                int bitRc;
                                // The value must be a bit string of at most 4 content bytes, with
                                // at most 7 unused bits; empty content is valid only with 0 unused
                                // bits. At most 9 significant bits are accepted: two bytes with 7
                                // unused give 16 - 7 = 9 and pass, while three bytes with 7 unused
                                // give 17 and fail with -2838. The first content byte lands in the
                                // top byte of the int.
                                if (bitData != null && bitLen > 0) {
                                    int bytesLeft;
                                    if ((bytesLeft = bitLen - 1) > 4) {
                                        bitRc = -2838;
                                    } else {
                                        int unusedBits;
                                        if ((unusedBits = bitData[bitPos++] & 0xff) > 7) {
                                            bitRc = -2837;
                                        } else if (bytesLeft == 0) {
                                            bitRc = unusedBits != 0 ? -2837 : 0;
                                        } else if ((bytesLeft << 3) - unusedBits <= 9) {
                                            int shift = 24;
                                            for (; bytesLeft != 0; bytesLeft--) {
                                                bitValue |= (bitData[bitPos++] & 0xff) << shift;
                                                shift -= 8;
                                            }
                                            valueOut[0] = bitValue & ~unusedBits;
                                            bitRc = 0;
                                        } else {
                                            bitRc = -2838;
                                        }
                                    }
                                } else {
                                    bitRc = -2836;
                                }
                                if (bitRc != 0) {
                                    extensionRc = bitRc;
                                    break extensionLoop;
                                }
                                // Bit 0x1 of extension18Bits records that the extension was parsed
                                // and bit 0x2 that it was critical. The decoded bits occupy the
                                // high end of the int, clear of these two.
                                state.extension18Bits = valueOut[0] | 1;
                                if (isCritical != 0) {
                                    state.extension18Bits |= 2;
                                }
                                break;
                            }
                            case 20:
                                state.extension20 = extensionOut[0];
                                break;
                            case 21:
                                state.extension21 = extensionOut[0];
                                break;
                            case 22: {
                                // extension22Flags gets 0x2 when critical and 0x1 when the flag in
                                // entry 0 is set. extension22Value holds the integer from entry 1,
                                // or -1 when that entry is absent or empty. A table with fewer
                                // than two entries gives -2.
                                if (isCritical != 0) {
                                    state.extension22Flags = 2;
                                } else {
                                    state.extension22Flags = 0;
                                }
                                state.extension22 = extensionOut[0];
                                int firstRc;
                                if ((firstRc = readFlag(extensionOut[0], 0, idOut)) != 0) {
                                    extensionRc = firstRc;
                                    break extensionLoop;
                                }
                                if (idOut[0] != 0) {
                                    state.extension22Flags |= 1;
                                }
                                ChainData parsed = extensionOut[0];
                                DataBuffer[] parsedItems;
                                int limitRc;
                                if (parsed != null && (parsedItems = parsed.items) != null) {
                                    if (1 >= parsed.count) {
                                        limitRc = -2;
                                    } else {
                                        idOut[0] = 0;
                                        DataBuffer limit;
                                        if ((limit = parsedItems[1]) != null && limit.data != null
                                                && limit.length > 0) {
                                            idOut[0] = 1;
                                            limitRc = readUInt(limit.data, limit.offset, limit.length,
                                                    valueOut);
                                        } else {
                                            limitRc = 0;
                                        }
                                    }
                                } else {
                                    limitRc = -1;
                                }
                                if (limitRc != 0) {
                                    extensionRc = limitRc;
                                    break extensionLoop;
                                }
                                if (idOut[0] == 0) {
                                    state.extension22Value = -1;
                                    break;
                                }
                                state.extension22Value = valueOut[0];
                                break;
                            }
                            case 30:
                                state.extension30 = extensionOut[0];
                                break;
                            case 31:
                                state.extension31 = extensionOut[0];
                                break;
                            case 32:
                                state.extension32 = extensionOut[0];
                                break;
                            case 34:
                                state.extension34 = extensionOut[0];
                                break;
                            case 35:
                                state.extension35 = extensionOut[0];
                                break;
                            case 36: {
                                state.extension36 = extensionOut[0];
                                int[] repeatErrorOut = new int[1];
                                int[] purposeCountOut = new int[1];
                                ChainData[] purposesOut = new ChainData[1];
                                DataBuffer purposeRange;
                                int purposeRc;
                                // An absent or empty value leaves the purpose bits unchanged but
                                // still marks the extension as present.
                                if ((purposeRange = state.extension36.items[0]).data != null
                                        && purposeRange.length > 0) {
                                    int repeatRc;
                                    int listRc;
                                    // The value is split into a repeated list of identifiers. A
                                    // failure becomes -1385, with the helper's own code kept in
                                    // repeatErrorOut.
                                    if ((repeatRc = decodeBlocks(purposeRange.data, purposeRange.offset,
                                            purposeRange.length, purposeListSchema, 1, 1, purposesOut,
                                            purposeCountOut)) == 0) {
                                        listRc = repeatRc;
                                    } else {
                                        repeatErrorOut[0] = repeatRc;
                                        listRc = -1385;
                                    }
                                    if (listRc != 0) {
                                        purposeRc = listRc;
                                    } else {
                                        ChainData purposes = purposesOut[0];
                                        if (purposeCountOut[0] > 0) {
                                            DataBuffer[] purposeItems = purposes.items;
                                            int purposesLeft = purposeCountOut[0];
                                            int next = 0;
                                            int[] purposeId = new int[1];
                                            int loopRc;
                                            while (true) {
                                                if (purposesLeft <= 0) {
                                                    loopRc = 0;
                                                    break;
                                                }
                                                DataBuffer item = purposeItems[next++];
                                                // Each item is compared with 14 purpose names in
                                                // packedNames, using purposeNameOffsets and the same
                                                // length-byte layout as the extension names. An
                                                // unmatched item keeps id -1 and is ignored.
                                                int left = 14;
                                                int pos = 0;
                                                int itemRc;
                                                if (item == null) {
                                                    itemRc = -2510;
                                                } else {
                                                    purposeId[0] = -1;
                                                    byte[] itemData = item.data;
                                                    int itemOff = item.offset;
                                                    int itemLen = item.length;
                                                    if (itemData != null && itemLen > 0) {
                                                        do {
                                                            int nameOffset = purposeNameOffsets[pos];
                                                            int nameLength = (byte) packedNames.charAt(nameOffset + 2)
                                                                    & 0xff;
                                                            if (compareBytesToString(itemData, itemOff, itemLen,
                                                                    packedNames, nameOffset + 3, nameLength) == 0) {
                                                                break;
                                                            }
                                                            pos++;
                                                        } while (--left != 0);
                                                        if (left != 0) {
                                                            purposeId[0] = purposeIds[pos];
                                                        }
                                                        itemRc = 0;
                                                    } else {
                                                        itemRc = -2850;
                                                    }
                                                }
                                                if (itemRc != 0) {
                                                    loopRc = itemRc;
                                                    break;
                                                }
                                                byte lastByte;
                                                // For a matched item, a last encoded byte from 1 to
                                                // 16 selects bit lastByte - 1 of extension36Bits, so
                                                // a last byte of 3 sets 0x4. The top bit of
                                                // extension36Flags records that at least one such
                                                // bit was set.
                                                if (purposeId[0] >= 0
                                                        && (lastByte = item.data[item.offset + item.length - 1]) > 0
                                                        && lastByte <= 16) {
                                                    state.extension36Bits |= 1 << (lastByte - 1);
                                                    state.extension36Flags |= 0x80000000;
                                                }
                                                purposesLeft--;
                                            }
                                            // The temporary purpose list is freed on both paths;
                                            // only the bits survive.
                                            releaseBlock(purposes);
                                            purposeRc = loopRc;
                                        } else {
                                            releaseBlock(purposes);
                                            purposeRc = 0;
                                        }
                                    }
                                } else {
                                    purposeRc = 0;
                                }
                                if (purposeRc != 0) {
                                    extensionRc = purposeRc;
                                    break extensionLoop;
                                }
                                // Bit 0x1 marks the extension as parsed and bit 0x2 as critical.
                                state.extension36Flags |= 1;
                                if (isCritical != 0) {
                                    state.extension36Flags |= 2;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // Only extensions that reached this point set their bit; unknown, skipped
                        // or failed ones leave extensionMask unchanged.
                        state.extensionMask |= bit;
                    }
                } else {
                    extensionRc = 0;
                }
                // Caller flag 0x8 turns any extension error into success, keeping whatever was
                // parsed before it. Without an error, a skipped critical extension gives -1810
                // unless caller flag 0x4 allows it.
                rc = extensionRc;
                if (extensionRc != 0) {
                    if ((flags & 8) != 0) {
                        rc = 0;
                    }
                } else if (intOut[0] != 0 && (flags & 4) == 0) {
                    rc = -1810;
                }
            }
        }

        // Temporary tables and names are released here on every path. Those moved into the state
        // were nulled earlier, so these calls never reach them.
        releaseBlock(container);
        releaseBlock(certificate);
        releaseBlock(signedPart);
        releaseBlockSet(issuerName);
        releaseBlockSet(subjectName);
        releaseBlock(extensions);
        // On failure, the partly filled state is released with freeState, and result[0] is set
        // back to null.
        result[0] = state;
        if (rc == 0) {
            return rc;
        }
        result[0] = null;
        wipeFrame(state);
        return rc;
    }

/*
 * Parses frames out of a chain of buffers and arranges them into a forest, then answers path
 * queries against it. A frame becomes a child of the first frame from the previous level whose
 * ticket table matches its key block and whose key material verifies its signature. The tree lives
 * in one flat int array of 8-int node records, and a Table keeps that array together with the
 * frames and several index arrays of node offsets, grouped by kind and flags. buildIndex must
 * produce the Table before extendPath can use it, and release wipes the frames the Table owns.
 */

    private static String tagText;

    private static int[] scratchIndexes;
    /**
     * Delegates to parseStructure with fixed kinds 0 and 1 and no extra byte buffer, writing the
     * parsed frame into out[0].
     */
    public static int parse(byte[] data, int off, int len, ConnectionState[] out) {
        return parseStructure(data, off, len, 0, 1, null, 0, out);
    }
    /**
     * Returns a status and puts the comparison result in outCmp[0]. A status of 0 only means no
     * error, and callers treat outCmp[0] == 0 as a match. With j == 2 it compares the first
     * inputKey items. With j == 0 it compares r1's key block against r2's ticket table. Any other
     * j compares the key blocks and then, if they match, the first sequence items as well.
     */
    public static int compare(ConnectionState r1, ConnectionState r2, int j, int[] outCmp) {
        if (r1 == null || r2 == null || outCmp == null) {
            return -1820;
        }
        // Starts as "different" so that every early return on a missing chain or item counts as a
        // non-match rather than a match.
        outCmp[0] = 1;
        Bucket g1 = r1.issuerName;
        Bucket g2 = r2.issuerName;
        if (j == 2) {
            ChainData a1 = r1.encoded;
            ChainData a2 = r2.encoded;
            if (a1 == null || a2 == null) {
                return 0;
            }
            DataBuffer[] c1 = a1.items;
            DataBuffer[] c2 = a2.items;
            if (c1 == null || c2 == null) {
                return 0;
            }
            DataBuffer e1 = c1[0];
            DataBuffer e2 = c2[0];
            // Only the first buffer of each chain is compared. Both item arrays must have a
            // non-null first element here.
            outCmp[0] = compareBytes(e1.data, e1.offset, e1.length, e2.data, e2.offset, e2.length);
            return 0;
        }
        if (j == 0) {
            // Mode 0 pairs r1's key block with r2's ticket table. buildIndex and extendPath use
            // this mode to find a parent for a frame.
            g2 = r2.subjectName;
        }
        if (g1 == null || g2 == null) {
            return 0;
        }
        int rc = compareNames(g1, g2, outCmp);
        // Mode 0 stops after the block comparison. Other modes need a second equal field, so a
        // block mismatch returns at once with outCmp[0] still nonzero.
        if (j != 0 && rc == 0) {
            if (outCmp[0] != 0) {
                return rc;
            }
            // Reset to "different" so that a missing sequence chain cannot leave the block result
            // of 0 in place.
            outCmp[0] = 1;
            ChainData e1 = r1.serialNumber;
            ChainData e2 = r2.serialNumber;
            if (e1 == null || e2 == null) {
                return rc;
            }
            DataBuffer[] c1 = e1.items;
            DataBuffer[] c2 = e2.items;
            if (c1 == null || c2 == null) {
                return rc;
            }
            DataBuffer e3 = c1[0];
            DataBuffer e4 = c2[0];
            outCmp[0] = compareBytes(e3.data, e3.offset, e3.length, e4.data, e4.offset, e4.length);
        }
        return rc;
    }
    /**
     * Tries to verify frame r against the key material in buf and reports the outcome in
     * outSel[0]. The codes are 0 verified, 1 version differs from expectedVer, 2 key parts
     * missing, 3 unsupported version, and 4 initial. A negative return only means the key object
     * could not be built. Bit 16 of r.recordLength records whether the last check passed.
     */
    private static int applyCodec(ConnectionState r, ChainData buf, int expectedVer, int[] outSel) {
        KeySlots[] keys = new KeySlots[1];
        HandlerSet[] km = new HandlerSet[1];
        int[] decryptedLen = new int[1];
        if (r == null || buf == null || outSel == null) {
            return -1;
        }
        outSel[0] = 4;
        // The bit is cleared first, so a frame that fails or takes an early return is never left
        // marked as verified from an earlier call.
        r.flags &= ~16;
        int v = r.algorithmId;
        int sub = r.algorithmSubId;
        // expectedVer comes from the other frame, so the two frames must agree on the version
        // before any key work is done.
        if (expectedVer != v) {
            outSel[0] = 1;
            return 0;
        }
        DataBuffer[] c = buf.items;
        // Read only after the version check. Both ivState and outputKey must have a first item,
        // and these reads happen even when the switch then picks the unsupported-version case.
        DataBuffer t = r.signature.items[0];
        byte[] ts = t.data;
        int tso = t.offset;
        int tsl = t.length;
        DataBuffer p = r.signedPart.items[0];
        byte[] ps = p.data;
        int pso = p.offset;
        int psl = p.length;
        switch(v) {
            case 0:
                {
                    // Version 0 needs the items in slots 1 and 2 to build the key pair, and slot 0
                    // is not checked.
                    if (c[1] == null || c[2] == null) {
                        outSel[0] = 2;
                        return 0;
                    }
                    int rc = createPairFromBlock(buf, keys);
                    if (rc != 0) {
                        return -1904;
                    }
                    // The length slot starts as the length of the ivState buffer and is passed to
                    // the check by reference.
                    decryptedLen[0] = tsl;
                    rc = RsaPadding.verifyDigest(sub, ps, pso, psl, ts, tso, decryptedLen, keys[0]);
                    // The key is cleared straight after the check, whether or not the check
                    // passed.
                    RsaPadding.clearKey(keys[0]);
                    if (rc == 0) {
                        outSel[0] = 0;
                    }
                    break;
                }
            case 2:
                {
                    // Version 2 needs all four item slots before the handler set is built from the
                    // buffer.
                    if (c[0] == null || c[1] == null || c[2] == null || c[3] == null) {
                        outSel[0] = 2;
                        return 0;
                    }
                    int rc = createHandlerSetFromBlock(buf, km);
                    if (rc != 0) {
                        return -1907;
                    }
                    rc = AudioBuffer.verifySignature(ps, pso, psl, ts, tso, tsl, km[0], 0);
                    AudioBuffer.releaseHandlerSet(km[0]);
                    if (rc == 0) {
                        outSel[0] = 0;
                    }
                    break;
                }
            default:
                // Versions other than 0 and 2 are reported through outSel as unsupported, and the
                // method still returns 0.
                outSel[0] = 3;
                break;
        }
        if (outSel[0] == 0) {
            r.flags |= 16;
        }
        return 0;
    }
    /**
     * Checks r1's signature with r2's public key, using r2's key type as the version r1 must carry. It
     * returns 0 only when the check passed, 1 when it failed, and the negative code from
     * applyCodec when a key could not be built. The callers here only test for zero.
     */
    private static int matches(ConnectionState r1, ConnectionState r2) {
        int[] sel = new int[1];
        int rc;
        if ((rc = applyCodec(r1, r2.publicKey, r2.keyType, sel)) != 0) {
            return rc;
        }
        if (sel[0] != 0) {
            return 1;
        }
        return 0;
    }
    /**
     * Parses every buffer of list into its own frame and hands back the new array with its length.
     * Each parse gets kindA, kindB, b and l unchanged, and arr[i] corresponds to items[i].
     */
    public static int collect(ChainData list, int kindA, int kindB, byte[] b, int l, ConnectionState[][] outArr, int[] outN) {
        int i;
        int n;
        byte[][] curbuf = new byte[1][];
        int[] curoff = new int[1];
        int[] curlen = new int[1];
        ConnectionState[] curframe = new ConnectionState[1];
        if (list == null || outArr == null || outN == null) {
            return -1860;
        }
        // Outputs are cleared first, so a caller never sees a partial array after an error.
        outN[0] = 0;
        outArr[0] = null;
        DataBuffer[] items = list.items;
        // An empty list is an error, -1861, rather than an empty result.
        if ((n = list.count) == 0) {
            return -1861;
        }
        ConnectionState[] arr = new ConnectionState[n];
        for (i = 0; i < n; ++i) {
            getSlotData(items, i, curbuf, curoff, curlen);
            int res = parseStructure(curbuf[0], curoff[0], curlen[0], kindA, kindB, b, l, curframe);
            if (res != 0) {
                // On a parse error every slot of arr is wiped, from n-1 down to 0, including slots
                // not yet filled, before the parse code is returned.
                int k = n;
                do {
                    --k;
                    wipeFrame(arr[k]);
                } while (k != 0);
                return res;
            }
            arr[i] = curframe[0];
        }
        outN[0] = n;
        outArr[0] = arr;
        return 0;
    }
    /**
     * Maps a frame to a node kind. cipherSuite 0 gives 0 and cipherSuite 2 gives 1. cipherSuite 1
     * gives 2 when versionMajor is 0 and 3 when it is 2. Anything else returns -2693 and writes
     * -1. For example, cipherSuite 1 with versionMajor 2 gives kind 3.
     */
    private static int classify(ConnectionState r, int[] out) {
        int rc = 0;
        int kind = -1;
        switch(r.keyType) {
            case 0:
                kind = 0;
                break;
            case 1:
                if (r.algorithmId == 0) {
                    kind = 2;
                    break;
                }
                if (r.algorithmId == 2) {
                    kind = 3;
                    break;
                }
                rc = -2693;
                break;
            case 2:
                kind = 1;
                break;
            default:
                rc = -2693;
                break;
        }
        out[0] = kind;
        return rc;
    }
    /**
     * Wipes the first frameCount frames and drops the node and index arrays. Reading index data
     * after this sees null arrays. Null is ignored.
     */
    public static void release(Table ft) {
        if (ft == null) return;
        wipeFrames(ft.frames, ft.frameCount);
        ft.nodes = null;
        ft.indexC = null;
        ft.indexD = null;
        ft.indexE = null;
        ft.indexF = null;
        ft.indexG = null;
        ft.indexH = null;
        ft.indexI = null;
        ft.indexJ = null;
    }
    /**
     * Records all eight counts but allocates an index array only for a nonzero count. A caller
     * must check the count before touching an index, because an empty index stays null.
     */
    private static int allocIndex(int nC, int nD, int nE, int nF, int nG, int nH, int nI, int nJ, Table[] out) {
        if (out == null) return -2690;
        out[0] = null;
        Table ft = new Table();
        ft.countC = nC;
        ft.countD = nD;
        ft.countE = nE;
        ft.countF = nF;
        ft.countG = nG;
        ft.countH = nH;
        ft.countI = nI;
        ft.countJ = nJ;
        if (nC != 0) ft.indexC = new int[nC];
        if (nD != 0) ft.indexD = new int[nD];
        if (nE != 0) ft.indexE = new int[nE];
        if (nF != 0) ft.indexF = new int[nF];
        if (nG != 0) ft.indexG = new int[nG];
        if (nH != 0) ft.indexH = new int[nH];
        if (nI != 0) ft.indexI = new int[nI];
        if (nJ != 0) ft.indexJ = new int[nJ];
        out[0] = ft;
        return 0;
    }
    // Each node takes 8 ints: [0] parent, [1] next sibling, [2] first child,
    // [3] frame index, [4] depth, [5] flags, [6] kind, [7] unused (-1).
    public static int buildIndex(ChainData list, int mode, byte[] b, int l, Table[] outTable) {
        int rc;
        ConnectionState[][] arrOut = new ConnectionState[1][];
        int[] nOut = new int[1];
        // Frames are parsed with kindA 3 and the caller's mode. On a parse error nothing is left
        // to wipe here, because collect has already wiped its array.
        if ((rc = collect(list, 3, mode, b, l, arrOut, nOut)) != 0) {
            return rc;
        }
        ConnectionState[] arr = arrOut[0];
        int n = nOut[0];
        int countF = 0;
        int countG = 0;
        int countH = 0;
        int countI = 0;
        int countJ = 0;
        int fillF = 0;
        int fillG = 0;
        int fillH = 0;
        int fillI = 0;
        int fillJ = 0;
        int[][] outNodes = new int[1][];
        int[] outRootCount = new int[1];
        int[] outFlaggedRootsD = new int[1];
        int[] outFlaggedRootsE = new int[1];
        int[] outPendingCount = new int[1];
        int[] outDepth = new int[1];
        Table[] tmpTable = new Table[1];
        int rc1;
        if (outTable == null) {
            rc1 = -2690;
        } else {
            int treeRc;
            if (arr == null) {
                treeRc = -2690;
            } else if (n > 0) {
                int rc2 = 0;
                int rootCount = 0;
                int flaggedRootsD = 0;
                int flaggedRootsE = 0;
                int pendingCount = 0;
                int depth = 0;
                int[] results = new int[1];
                outDepth[0] = 0;
                // One 8-int node per frame is enough, because each frame becomes at most one node.
                // Node offsets are always multiples of 8.
                int[] nodes = new int[n << 3];
                int[] roots = new int[n];
                int[] nextRoots = new int[n];
                int[] pending = new int[n];
                int[] nextPending = new int[n];
                int pos = 0;
                int rootFill = 0;
                int pendingFill = 0;
                int idx = 0;
                int k = n;
                int slot = 0;
                // Roots get the first nodes; all other frames wait to be attached.
                do {
                    // Slot 7 is set for all n slots, including slots that never receive a node.
                    nodes[slot + 7] = -1;
                    slot += 8;
                    ConnectionState r = arr[idx];
                    // Bit 1 marks a root. Roots take the lowest offsets 0, 8, 16 and so on in
                    // frame order, and later code depends on this when it walks the first
                    // rootCount nodes as the roots.
                    if ((r.flags & 1) != 0) {
                        rootCount++;
                        roots[rootFill++] = pos;
                        nodes[pos] = -1;
                        nodes[pos + 1] = -1;
                        nodes[pos + 2] = -1;
                        nodes[pos + 4] = 0;
                        nodes[pos + 3] = idx;
                        // Roots keep bits 1 and 8. A recordLength of 13 (binary 1101) stores flags
                        // 9.
                        nodes[pos + 5] = r.flags & 9;
                        // cipherSuite 0 and 2 are exactly the values that classify maps to kinds 0
                        // and 1. So these counts equal the number of roots later put into indexD
                        // and indexE.
                        if ((r.flags & 8) != 0) {
                            if (r.keyType == 0) {
                                flaggedRootsD++;
                            } else if (r.keyType == 2) {
                                flaggedRootsE++;
                            }
                        }
                        // A root with an unsupported cipherSuite stops the scan, and its error
                        // ends the whole build.
                        if ((rc2 = classify(r, results)) != 0) {
                            break;
                        }
                        nodes[pos + 6] = results[0];
                        pos += 8;
                    } else {
                        pending[pendingFill++] = idx;
                        pendingCount++;
                    }
                    idx++;
                } while (--k != 0);
                int parentCount = rootCount;
                if (rc2 == 0) {
                    // At least one root is required, because every other frame can only be
                    // attached beneath an existing node.
                    if (rootCount == 0) {
                        rc2 = -2694;
                    } else {
                        outDepth[0] = 1;
                        if (pendingCount != 0) {
                            depth = 0;
                            // Attach waiting frames level by level under the nodes added in the round before.
                            while (true) {
                                // Each round tries to attach the frames still pending beneath the
                                // nodes added in the previous round. The roots count as round 0,
                                // so a node's depth equals its number of ancestors.
                                int pendingBefore = pendingFill;
                                depth++;
                                int nextRootFill = 0;
                                int unplaced = 0;
                                do {
                                    // Pending frames are taken from the end of the list.
                                    pendingFill--;
                                    int childIdx = pending[pendingFill];
                                    ConnectionState child = arr[childIdx];
                                    // parentCount is never zero here. Round 1 uses rootCount,
                                    // which is nonzero, and later rounds only start after at least
                                    // one frame was attached.
                                    int remaining = parentCount;
                                    int parentSlot = 0;
                                    do {
                                        int parentPos = roots[parentSlot++];
                                        ConnectionState parent = arr[nodes[parentPos + 3]];
                                        // A comparison error aborts the build with -2695. A plain
                                        // mismatch just moves on to the next parent.
                                        if (compare(child, parent, 0, results) != 0) {
                                            rc2 = -2695;
                                            break;
                                        }
                                        int m = matches(child, parent);
                                        // The child goes under the first parent that matches on
                                        // both tests, and the remaining parents are not tried.
                                        if (results[0] == 0 && m == 0) {
                                            nextRoots[nextRootFill++] = pos;
                                            nodes[pos] = parentPos;
                                            nodes[pos + 1] = -1;
                                            nodes[pos + 2] = -1;
                                            nodes[pos + 4] = depth;
                                            nodes[pos + 3] = childIdx;
                                            // Unlike roots, attached nodes keep only bit 8, so bit
                                            // 1 in flags always marks a root.
                                            nodes[pos + 5] = child.flags & 8;
                                            if ((rc2 = classify(child, results)) == 0) {
                                                nodes[pos + 6] = results[0];
                                                // Appending at the tail of the sibling chain keeps
                                                // children in the order they were attached.
                                                if (nodes[parentPos + 2] == -1) {
                                                    nodes[parentPos + 2] = pos;
                                                } else {
                                                    int tail = nodes[parentPos + 2];
                                                    while (nodes[tail + 1] != -1) {
                                                        tail = nodes[tail + 1];
                                                    }
                                                    nodes[tail + 1] = pos;
                                                }
                                                // pos advances only when classify succeeded, but the
                                                // loop still stops on an error because rc2 is
                                                // checked just below.
                                                pos += 8;
                                            }
                                            break;
                                        }
                                    } while (--remaining != 0);
                                    if (rc2 != 0) {
                                        break;
                                    }
                                    // remaining reaches 0 only when no parent matched, because a
                                    // match breaks out before the decrement. A match on the last
                                    // parent leaves remaining at 1.
                                    if (remaining == 0) {
                                        nextPending[unplaced++] = childIdx;
                                    }
                                } while (pendingFill != 0);
                                if (rc2 != 0) {
                                    break;
                                }
                                // When some frames were placed and some were not, the nodes added
                                // this round become the next parents and the leftover frames
                                // become the next pending list. The swap reuses both pairs of
                                // arrays.
                                if (unplaced != 0 && unplaced != pendingBefore) {
                                    pendingFill = unplaced;
                                    parentCount = nextRootFill;
                                    int[] swap = pending;
                                    pending = nextPending;
                                    nextPending = swap;
                                    swap = roots;
                                    roots = nextRoots;
                                    nextRoots = swap;
                                    continue;
                                }
                                // A round that placed nothing added no level, so its depth
                                // increment is undone.
                                if (unplaced == pendingBefore && depth != 0) {
                                    depth--;
                                }
                                // Frames that never find a parent are left out of the tree without
                                // an error, and pendingCount still counts them.
                                break;
                            }
                        }
                    }
                }
                if (rc2 == 0) {
                    outNodes[0] = nodes;
                    outRootCount[0] = rootCount;
                    outFlaggedRootsD[0] = flaggedRootsD;
                    outFlaggedRootsE[0] = flaggedRootsE;
                    outPendingCount[0] = pendingCount;
                    // depth counts the levels below the roots. Roots plus two child levels give
                    // depth 2 and an outDepth of 3.
                    if (depth != 0) {
                        outDepth[0] = depth + 1;
                    }
                }
                treeRc = rc2;
            } else {
                treeRc = -2691;
            }
            if (treeRc != 0) {
                rc1 = treeRc;
            } else {
                int[] nodes = outNodes[0];
                int rootCount = outRootCount[0];
                int flaggedRootsD = outFlaggedRootsD[0];
                int flaggedRootsE = outFlaggedRootsE[0];
                // When every frame is a root there is no tree to walk, so only the root indexes C,
                // D and E are built.
                if (outPendingCount[0] == 0) {
                    if ((rc = allocIndex(rootCount, flaggedRootsD, flaggedRootsE, 0, 0, 0, 0, 0, tmpTable)) != 0) {
                        rc1 = rc;
                    } else {
                        Table ft = tmpTable[0];
                        // From here the Table owns arr, and the failure-path wipe at the end no
                        // longer applies because rc1 is 0.
                        ft.frames = arr;
                        ft.frameCount = n;
                        ft.nodes = nodes;
                        ft.frameLimit = n;
                        int fillC = 0;
                        int fillD = 0;
                        int fillE = 0;
                        int pos = 0;
                        int k = rootCount;
                        int[] indexC = ft.indexC;
                        int[] indexD = ft.indexD;
                        int[] indexE = ft.indexE;
                        // This walks the first rootCount node slots. That is correct only because
                        // roots were packed at the start of the array.
                        do {
                            indexC[fillC++] = pos;
                            if ((nodes[pos + 5] & 8) != 0) {
                                if (nodes[pos + 6] == 0) {
                                    indexD[fillD++] = pos;
                                } else if (nodes[pos + 6] == 1) {
                                    indexE[fillE++] = pos;
                                }
                            }
                            pos += 8;
                        } while (--k != 0);
                        outTable[0] = ft;
                        rc1 = rc;
                    }
                } else {
                    int pos = 0;
                    int k = rootCount;
                    // First walk: count the nodes that go into each index.
                    do {
                        int node;
                        // A walk starts at the root's first child, so roots themselves never enter
                        // indexes F through J.
                        if ((node = nodes[pos + 2]) != -1) {
                            while (true) {
                                if (nodes[node + 2] == -1) {
                                    int flags = nodes[node + 5];
                                    int kind;
                                    switch (kind = nodes[node + 6]) {
                                        case 0:
                                        case 1:
                                            if ((flags & 8) == 0) {
                                                countF++;
                                                break;
                                            }
                                            if (kind == 0) {
                                                countG++;
                                                break;
                                            }
                                            countH++;
                                            break;
                                        case 2:
                                        case 3:
                                            if ((flags & 8) != 0) {
                                                if (kind == 2) {
                                                    countI++;
                                                    break;
                                                }
                                                countJ++;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Move to the next sibling, or to the sibling of the nearest ancestor that has one.
                                    do {
                                        // Roots never get a next sibling, so the climb always
                                        // passes through the root and ends at its -1 parent once
                                        // the whole subtree has been visited.
                                        if (nodes[node + 1] != -1) {
                                            node = nodes[node + 1];
                                            break;
                                        }
                                    } while ((node = nodes[node]) != -1);
                                    if (node == -1) {
                                        break;
                                    }
                                    continue;
                                }
                                // Every node with children is counted in F whatever its kind or
                                // flags, and the walk then descends to its first child.
                                countF++;
                                node = nodes[node + 2];
                            }
                        }
                        pos += 8;
                    } while (--k != 0);
                    // Any count that is zero leaves its index null. The fill walk below never
                    // writes to such an index, because it classifies nodes exactly as the count
                    // walk did.
                    if ((rc = allocIndex(rootCount, flaggedRootsD, flaggedRootsE, countF, countG, countH, countI, countJ, tmpTable)) != 0) {
                        rc1 = rc;
                    } else {
                        Table ft = tmpTable[0];
                        ft.frames = arr;
                        ft.frameCount = n;
                        ft.nodes = nodes;
                        ft.frameLimit = n;
                        int[] indexC = ft.indexC;
                        int[] indexD = ft.indexD;
                        int[] indexE = ft.indexE;
                        int[] indexF = ft.indexF;
                        int[] indexG = ft.indexG;
                        int[] indexH = ft.indexH;
                        int[] indexI = ft.indexI;
                        int[] indexJ = ft.indexJ;
                        int fillC = 0;
                        int fillD = 0;
                        int fillE = 0;
                        pos = 0;
                        k = rootCount;
                        // The root indexes are filled the same way as in the all-roots case.
                        do {
                            indexC[fillC++] = pos;
                            if ((nodes[pos + 5] & 8) != 0) {
                                if (nodes[pos + 6] == 0) {
                                    indexD[fillD++] = pos;
                                } else if (nodes[pos + 6] == 1) {
                                    indexE[fillE++] = pos;
                                }
                            }
                            pos += 8;
                        } while (--k != 0);
                        pos = 0;
                        k = rootCount;
                        // Second walk: fill the indexes counted above.
                        do {
                            int node;
                            // This repeats the count walk node for node, so every fill index ends
                            // equal to the count allocated for it.
                            if ((node = nodes[pos + 2]) != -1) {
                                while (true) {
                                    if (nodes[node + 2] == -1) {
                                        int flags = nodes[node + 5];
                                        int kind;
                                        switch (kind = nodes[node + 6]) {
                                            case 0:
                                            case 1:
                                                if ((flags & 8) == 0) {
                                                    indexF[fillF++] = node;
                                                    break;
                                                }
                                                if (kind == 0) {
                                                    indexG[fillG++] = node;
                                                    break;
                                                }
                                                indexH[fillH++] = node;
                                                break;
                                            case 2:
                                            case 3:
                                                if ((flags & 8) != 0) {
                                                    if (kind == 2) {
                                                        indexI[fillI++] = node;
                                                        break;
                                                    }
                                                    indexJ[fillJ++] = node;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        do {
                                            if (nodes[node + 1] != -1) {
                                                node = nodes[node + 1];
                                                break;
                                            }
                                        } while ((node = nodes[node]) != -1);
                                        if (node == -1) {
                                            break;
                                        }
                                        continue;
                                    }
                                    indexF[fillF++] = node;
                                    node = nodes[node + 2];
                                }
                            }
                            pos += 8;
                        } while (--k != 0);
                        outTable[0] = ft;
                        rc1 = rc;
                    }
                }
            }
        }
        // On failure the parsed frames are wiped, because no Table took ownership of them. On
        // success they are released later through release.
        if (rc1 != 0) {
            wipeFrames(arr, n);
        }
        return rc1;
    }
    /**
     * Uses mode 1 and passes 3 as l.
     */
    public static int buildDefaultIndex(ChainData list, byte[] b, Table[] outTable) {
        return buildIndex(list, 1, b, 3, outTable);
    }
    /**
     * Finds a node in ft that the last frame of path hangs under, and returns path extended by
     * that node's frame and the frames of all its ancestors. outBase receives the offset of the
     * root node reached. Finding nothing is not an error: the method returns 0 with outBase -1,
     * outPath null and outNewLen 0.
     */
    public static int extendPath(ConnectionState[] path, int pathLen, Table ft, int[] outBase, ConnectionState[][] outPath, int[] outNewLen) {
        int[] newBase = new int[1];
        if (path == null || ft == null || outBase == null || outPath == null || outNewLen == null) {
            return -1942;
        }
        outBase[0] = -1;
        outPath[0] = null;
        outNewLen[0] = 0;
        if (pathLen <= 0) {
            return -1943;
        }
        ConnectionState last = path[pathLen - 1];
        if (last == null || ft == null) {
            return -1940;
        }
        newBase[0] = -1;
        int rc = 0;
        int bstart;
        int fstart;
        int i;
        int[] nodes = ft.nodes;
        int[] tmp = new int[1];
        bstart = ft.countC;
        i = 0;
        boolean found = false;
        // Roots are searched first, then index F, which holds interior nodes and unflagged kind 0
        // or 1 leaves. The first node that passes both the mode-0 comparison and matches wins.
        while (bstart > 0) {
            int idx = ft.indexC[i];
            int nid = nodes[idx + 3];
            ConnectionState f = ft.frames[nid];
            // A comparison error is returned at once, before the rest of the index is searched.
            if ((rc = compare(last, f, 0, tmp)) != 0) {
                return rc;
            }
            int m = matches(last, f);
            if (tmp[0] == 0 && m == 0) {
                newBase[0] = idx;
                found = true;
                break;
            }
            --bstart;
            ++i;
        }
        if (!found) {
            fstart = ft.countF;
            i = 0;
            while (fstart > 0) {
                int idx = ft.indexF[i];
                int nid = nodes[idx + 3];
                ConnectionState f = ft.frames[nid];
                if ((rc = compare(last, f, 0, tmp)) != 0) {
                    return rc;
                }
                int m = matches(last, f);
                if (tmp[0] == 0 && m == 0) {
                    newBase[0] = idx;
                    found = true;
                    break;
                }
                --fstart;
                ++i;
            }
        }
        if (rc != 0) {
            return rc;
        }
        int foundIndex = newBase[0];
        if (foundIndex < 0) {
            return 0;
        }
        int lastNode = foundIndex;
        // The depth stored in the node equals its ancestor count, so depth + 1 frames are
        // appended. For a path of 2 and a node at depth 2, total is 5: the two path frames, the
        // node, its parent and the root.
        int pathLenFound = nodes[foundIndex + 4];
        int totalNew = pathLenFound + 1;
        int total = pathLen + totalNew;
        ConnectionState[] frUse = ft.frames;
        ConnectionState[] outExt = new ConnectionState[total];
        System.arraycopy(path, 0, outExt, 0, pathLen);
        int filled = pathLen;
        int cur = foundIndex;
        // Append the found node and its ancestors up to the root.
        for (int step = totalNew; step > 0; --step) {
            lastNode = cur;
            int nid = nodes[cur + 3];
            ConnectionState srcFrame = frUse[nid];
            outExt[filled++] = srcFrame;
            // The parent of a root is -1. Because depth matches the ancestor count, the loop
            // reaches the root exactly on its last step, and outExt is filled to total.
            int parent = nodes[lastNode + 0];
            cur = parent;
            if (parent < 0) {
                break;
            }
        }
        outPath[0] = outExt;
        outNewLen[0] = total;
        // This is the offset of the last node appended, which is the root of the found node's
        // tree.
        outBase[0] = lastNode;
        return 0;
    }

/*
 * Checks certificate chains held as arrays of Frame objects and builds subject or key-identifier
 * lists from chains recorded in a Table. chainStatus is the core check: it completes or looks up
 * the top of a chain in the Table, then runs issuer-linkage, signature, basic-constraint and
 * validity passes, and ORs their findings into one status word. verifyChain turns that word into a
 * single error code or a small status, and checkPathAt runs chainStatus on a path stored in the
 * Table. findCandidate picks a Table path by key type, usage and names and accepts it only when
 * checkPathAt reports a clean status. Table paths are linked lists in table.links: links[t] is the
 * next link toward the root (-1 at the end), links[t+3] is the index into table.entries, and
 * links[t+4] is the number of links above t.
 */

    private static int[] codes;

    private static String title;
    private static String caption;
    private static String note;
    private static int[] values;

    /**
     * Returns 0 or an error code, and writes the status word to out_status. Bit 1 means something
     * was flagged; the other bits record each finding. frames[0] is the leaf and frames[len-1] is
     * the top. chainMode bits 4, 8, 0x10 and 0x20 each skip one pass, bit 2 skips the store lookup
     * of a self-signed top, and bit 1 also checks issuers against the current time.
     */
    private static int chainStatus(ConnectionState[] frames, int len, int chainMode, int[] out_status, Table storeAuthorities, int[] out_storeStatusOrIndex) {
        // One-element arrays act as out-parameters for the callees.
        ConnectionState[][] tmpBuildPath = new ConnectionState[1][];
        int[] storeMatched = new int[1];
        int[] tmpBuildCount = new int[1];
        int[] storeIdx = new int[1];
        int ws;
        int status;

        if (frames == null || out_status == null)
            return -1;
        if (len <= 0)
            return -2;

        // -1 tells the caller that no store entry was used. It is replaced only by the index of a
        // built chain or a matched root.
        if (out_storeStatusOrIndex != null)
            out_storeStatusOrIndex[0] = -1;

        ConnectionState[] path = frames;
        int pathLen = len;
        status = 0;
        ConnectionState last = frames[len - 1];

        if ((last.flags & 1) == 0) {
            // the chain does not end in a self-signed certificate: complete it from the store
            if (storeAuthorities == null) {
                // 256 marks a chain that could not be completed. verifyChain maps it to -13.
                status = 256;
            } else {
                // An error from findIssuerChain is returned at once, and out_status is left as the
                // caller set it.
                if ((ws = extendPath(frames, len, storeAuthorities, storeIdx, tmpBuildPath, tmpBuildCount)) != 0)
                    return ws;
                int found = storeIdx[0];
                if (found < 0) {
                    status = 256;
                } else {
                    // From here on, every pass checks the completed path rather than the caller's
                    // frames.
                    path = tmpBuildPath[0];
                    pathLen = tmpBuildCount[0];
                    if (out_storeStatusOrIndex != null)
                        out_storeStatusOrIndex[0] = found;
                }
            }
        } else {
            // Bit 4 marks the top as found in the store. It is cleared first, so a mark left by an
            // earlier call does not survive a failed lookup.
            last.flags &= ~4;
            if ((chainMode & 2) == 0) {
                if (storeAuthorities != null && storeAuthorities.countC > 0) {
                    // look the self-signed root up among the store's authorities
                    lookup: {
                        if (last == null || storeAuthorities == null) {
                            ws = -1920;
                            break lookup;
                        }
                        storeMatched[0] = 0;
                        storeIdx[0] = -1;
                        // The do-while below needs a positive count. The guard above already
                        // ensures it, so -1921 never comes from this path.
                        int remaining = storeAuthorities.countC;
                        if (remaining <= 0) {
                            ws = -1921;
                            break lookup;
                        }
                        // Only the first issuer and subject entries are compared, on both the top
                        // frame and each store authority.
                        DataBuffer issuer = last.issuer.items[0];
                        DataBuffer subject = last.subject.items[0];
                        int i = 0;
                        ws = 0;
                        do {
                            // indexC holds the roots' node offsets. The Frame sits at frames[nodes[link+3]],
                            // and the returned index is the node, not the frame.
                            int link = storeAuthorities.indexC[i];
                            ConnectionState authority = storeAuthorities.frames[storeAuthorities.nodes[link + 3]];
                            DataBuffer authorityIssuer = authority.issuer.items[0];
                            if (compareBytes(issuer.data, issuer.offset, issuer.length, authorityIssuer.data, authorityIssuer.offset, authorityIssuer.length) == 0) {
                                DataBuffer authoritySubject = authority.subject.items[0];
                                if (compareBytes(subject.data, subject.offset, subject.length, authoritySubject.data, authoritySubject.offset, authoritySubject.length) == 0) {
                                    storeMatched[0] = 1;
                                    storeIdx[0] = link;
                                    break;
                                }
                            }
                            i++;
                        } while (--remaining != 0);
                    }
                    if (ws != 0)
                        return ws;
                    if (storeMatched[0] != 1) {
                        if ((chainMode & 2) == 0)
                            status = 2;
                    } else {
                        if (out_storeStatusOrIndex != null)
                            out_storeStatusOrIndex[0] = storeIdx[0];
                        last.flags |= 4;
                    }
                } else {
                    // A self-signed top with no usable store also gets status 2, as an unmatched
                    // root does when the lookup runs.
                    status = 2;
                }
            }
        }

        int chainFlags = 0;
        int result;
        // Each pass leaves the block with result set to its error. Otherwise combined collects the
        // flags of every pass that ran.
        check: {
            if (path == null) {
                result = -1;
                break check;
            }
            if (pathLen <= 0) {
                result = -2;
                break check;
            }
            int combined = 0;

            // issuer linkage between neighbouring certificates
            if ((chainMode & 4) == 0) {
                int[] issuedBy = new int[1];
                int flags = 0;
                // Walks from the top down to the leaf, checking each frame against the one just
                // above it.
                int i = pathLen - 1;
                ConnectionState current = path[i];
                // A top that is not self-signed gives 256 here as well. The linkage pass reports
                // the same bit that an incomplete chain does.
                if ((current.flags & 1) == 0)
                    flags = 256;
                ws = 0;
                for (i--; i >= 0; i--) {
                    ConnectionState previous = current;
                    current = path[i];
                    // A self-signed frame below the top gets 0x200, and its linkage is not
                    // checked.
                    if ((current.flags & 1) != 0) {
                        flags |= 0x200;
                    } else {
                        if ((ws = compare(current, previous, 0, issuedBy)) != 0)
                            break;
                        if (issuedBy[0] != 0)
                            flags |= 0x400;
                    }
                }
                if (ws != 0) {
                    result = ws;
                    break check;
                }
                combined = flags;
            }

            // signatures along the chain
            if ((chainMode & 8) == 0) {
                ChainData[] keyHolder = new ChainData[1];
                int[] badSignature = new int[1];
                int flags = 0;
                sig: {
                    // The four-entry block holds the key parameters passed down to frames whose
                    // key type is 2. A failed allocation gives -9.
                    if (allocBlock(keyHolder, 4) != 0) {
                        ws = -9;
                        break sig;
                    }
                    ChainData inherited = keyHolder[0];
                    inherited.type |= 1;
                    int i = pathLen - 1;
                    ConnectionState current = path[i];
                    ChainData key = current.publicKey;
                    int keyType = current.keyType;
                    int constraints = current.extension18Bits;
                    int basic = current.extension22Flags;
                    // A top that is not self-signed gets 4096, and its own signature is not
                    // verified. Its key is still used for the frame below.
                    if ((current.flags & 1) == 0) {
                        flags = 4096;
                    } else {
                        // With a key usage on the top (bit 1): a lone frame is flagged when basic
                        // bit 1 is clear and keyCertSign (0x4000000) is present, and a longer chain
                        // is flagged when keyCertSign is absent.
                        if ((constraints & 1) != 0) {
                            if (pathLen <= 1) {
                                if (basic != -1 && (basic & 1) == 0 && (constraints & 0x4000000) != 0)
                                    flags = 16384;
                            } else if ((constraints & 0x4000000) == 0) {
                                flags = 16384;
                            }
                        }
                        // A self-signed top is verified against its own public key. An error
                        // releases the block and ends the pass.
                        if ((ws = applyCodec(current, key, keyType, badSignature)) != 0) {
                            releaseBlock(inherited);
                            break sig;
                        }
                        if (badSignature[0] != 0)
                            flags |= 0x2000;
                    }
                    // keys of type 2 may take their parameters over from the issuer's key
                    if (keyType == 2)
                        copyBlockRange(key, 0, inherited, 0, 4, 1);
                    i--;
                    while (i >= 0) {
                        ConnectionState next = path[i];
                        // These key usage and basic constraint checks use the values of the
                        // issuer, that is, the frame above next.
                        if ((constraints & 1) != 0) {
                            if ((constraints & 0x4000000) == 0)
                                flags |= 0x4000;
                            if (basic != -1 && (basic & 1) == 0)
                                flags |= 0x4000;
                        }
                        // Type-2 keys verify with the inherited parameters. Other types verify
                        // with the issuer's key directly.
                        if (keyType == 2)
                            ws = applyCodec(next, inherited, keyType, badSignature);
                        else
                            ws = applyCodec(next, key, keyType, badSignature);
                        if (ws != 0) {
                            releaseBlock(inherited);
                            break sig;
                        }
                        if (badSignature[0] != 0)
                            flags |= 0x2000;
                        // Stops once the leaf has been verified, since no frame lies below it
                        // whose key would be needed.
                        if (--i < 0)
                            break;
                        key = next.publicKey;
                        DataBuffer[] keyEntries = key.items;
                        keyType = next.keyType;
                        constraints = next.extension18Bits;
                        basic = next.extension22Flags;
                        // A type-2 key with entries 0 to 2 present replaces all four inherited
                        // entries. Otherwise only entry 3 is taken, and entries 0 to 2 stay as
                        // inherited from higher up.
                        if (keyType == 2) {
                            if (keyEntries[0] != null && keyEntries[1] != null && keyEntries[2] != null)
                                copyBlockRange(key, 0, inherited, 0, 4, 1);
                            else
                                copyBlockRange(key, 3, inherited, 3, 1, 1);
                        } else {
                            // A key of another type drops the data of inherited entry 0.
                            DataBuffer first = inherited.items[0];
                            if (first != null)
                                first.data = null;
                        }
                    }
                    // The block is released on every path out of this pass.
                    releaseBlock(inherited);
                    ws = 0;
                }
                if (ws != 0) {
                    result = ws;
                    break check;
                }
                combined |= flags;
            }

            // basic constraints and path length limits
            if ((chainMode & 0x10) == 0) {
                int flags = 0;
                // caFlag holds the basicConstraints of the nearest ancestor. Once a value with bit
                // 1 clear is stored it is never replaced, so every frame below it gets 0x800.
                int caFlag = -1;
                int remainingDepth = -1;
                for (int i = pathLen - 1; i >= 0; i--) {
                    ConnectionState current = path[i];
                    if (caFlag != -1 && (caFlag & 1) == 0)
                        flags |= 0x800;
                    if (remainingDepth >= 0) {
                        // Example: a top with pathLength 0 sets remainingDepth to 1. A CA frame
                        // right below it then flags 2048 and brings the count to 0, and any frame
                        // below that flags 2048 again. At 0 the count is not decremented.
                        if (remainingDepth == 0) {
                            flags = 2048;
                        } else if (remainingDepth == 1) {
                            if (current.extension22Flags != -1 && (current.extension22Flags & 1) != 0)
                                flags = 2048;
                            remainingDepth--;
                        } else {
                            remainingDepth--;
                        }
                    }
                    if (current.extension22Flags != -1) {
                        if (caFlag == -1 || (caFlag & 1) != 0)
                            caFlag = current.extension22Flags;
                        // A frame's own limit applies only to frames below it, because this runs
                        // after the depth check. The smallest pathLength+1 seen so far wins.
                        int depth = current.extension22Value;
                        if (depth != -1) {
                            depth++;
                            if (remainingDepth == -1)
                                remainingDepth = depth;
                            else if (depth < remainingDepth)
                                remainingDepth = depth;
                        }
                    }
                }
                combined |= flags;
            }

            // validity periods
            if ((chainMode & 0x20) == 0) {
                int[] now = new int[8];
                if ((ws = currentUtcDateTime(now)) != 0) {
                    result = ws;
                    break check;
                }
                int[] reference = now;
                int flags = 0;
                for (int i = 0; i < pathLen; i++) {
                    ConnectionState current = path[i];
                    // A frame whose validFrom is not before its validTo skips the time checks, and
                    // reference is not moved.
                    if (compareDateTimes(current.validFromTime, current.validToTime) != -1) {
                        if (i == 0)
                            flags = 32960;
                        else
                            flags |= 0x8020;
                        continue;
                    }
                    // The leaf is checked against now. Each higher frame is checked against the
                    // validFrom of the frame below it, which reference carries forward.
                    int before = compareDateTimes(reference, current.validFromTime);
                    int after = compareDateTimes(reference, current.validToTime);
                    reference = current.validFromTime;
                    if (before == -1 || after == 1) {
                        // Only the leaf gets 128 for before validFrom or 64 for after validTo.
                        // These assignments replace any earlier flags.
                        if (i == 0) {
                            if (before == -1)
                                flags = 128;
                            else
                                flags = 64;
                        } else {
                            flags |= 0x20;
                        }
                    }
                    // With chainMode bit 1, each frame above the leaf is also checked against now:
                    // 0x10 for a self-signed frame, 0x20 otherwise.
                    if ((chainMode & 1) != 0 && i != 0) {
                        int nowBefore = compareDateTimes(now, current.validFromTime);
                        int nowAfter = compareDateTimes(now, current.validToTime);
                        if (nowBefore == -1 || nowAfter == 1) {
                            if ((current.flags & 1) != 0)
                                flags |= 0x10;
                            else
                                flags |= 0x20;
                        }
                    }
                }
                combined |= flags;
            }

            if (combined != 0)
                combined |= 1;
            chainFlags = combined;
            result = 0;
        }

        // On an error the status found before the checks is still reported, with bit 1 set.
        if (result != 0) {
            out_status[0] = status | 1;
            return result;
        }

        // Example: an unmatched root (2) plus an expired leaf (64 | 1) gives 67.
        int total = status | chainFlags;
        if (total != 0)
            total |= 1;
        out_status[0] = total;
        return 0;
    }

    /**
     * Returns 0 unless an argument is missing or a check fails outright. The outcome is in the
     * out-parameters: out_storeStatusOrIndex is 0 for a clean chain, or the low status bits with
     * bit 1 set. A serious finding instead leaves it at 1 and puts a negative code in
     * verifyResultOrStatus. out_buildStatus receives the store index from chainStatus.
     */
    public static int verifyChain(ConnectionState[] frames, int len, Table storeAuthorities, int chainMode, int[] out_storeStatusOrIndex, int[] verifyResultOrStatus, int[] out_buildStatus) {
        int[] tmpStatus = new int[1];
        int storeStatusOrIndex;
        int errorVerify;

        if (frames == null || storeAuthorities == null || out_storeStatusOrIndex == null || verifyResultOrStatus == null || out_buildStatus == null)
            return -1;

        // These presets are what the caller sees if a serious finding or an error ends the call
        // early.
        out_storeStatusOrIndex[0] = 1;
        verifyResultOrStatus[0] = 0;

        if (len <= 0)
            return -1961;
        if (storeAuthorities.countC <= 0)
            return -1962;

        // Only chainMode bit 1 is passed on, so every pass runs and a self-signed top is always
        // looked up in the store.
        errorVerify = chainStatus(frames, len, chainMode & 1, tmpStatus, storeAuthorities, out_buildStatus);
        if (errorVerify != 0)
            return errorVerify;

        if (tmpStatus[0] == 0) {
            out_storeStatusOrIndex[0] = 0;
            return 0;
        }

        // With bit 2, an incomplete chain is downgraded: -4353 clears bits 0x100 and 0x1000, and
        // bit 2 is set in their place.
        if ((chainMode & 2) != 0 && (tmpStatus[0] & 256) != 0)
            tmpStatus[0] = (tmpStatus[0] & -4353) | 2;

        // Only the lowest serious bit picks the code. Example: 0x2401 has 0x400 as its lowest
        // serious bit and gives -4. Bit 0x8000 from bad validity ordering falls through to -11.
        if ((tmpStatus[0] & 0x7ff00) != 0) {
            if ((tmpStatus[0] & 256) != 0)
                storeStatusOrIndex = -13;
            else if ((tmpStatus[0] & 512) != 0)
                storeStatusOrIndex = -1;
            else if ((tmpStatus[0] & 1024) != 0)
                storeStatusOrIndex = -4;
            else if ((tmpStatus[0] & 2048) != 0)
                storeStatusOrIndex = -14;
            else if ((tmpStatus[0] & 4096) != 0)
                storeStatusOrIndex = -11;
            else if ((tmpStatus[0] & 8192) != 0)
                storeStatusOrIndex = -12;
            else if ((tmpStatus[0] & 16384) != 0)
                storeStatusOrIndex = -15;
            else
                storeStatusOrIndex = -11;

            verifyResultOrStatus[0] = storeStatusOrIndex;
            return 0;
        }

        // Example: a leaf not yet valid gives status 129, and 129 is stored here.
        out_storeStatusOrIndex[0] = tmpStatus[0] & 255;
        out_storeStatusOrIndex[0] |= 1;

        return 0;
    }

    /**
     * Writes the first link index whose entry fits the type, usage, key and name filters and
     * passes checkPathAt with checkFlags. It writes -1 when none qualifies. A non-zero return is
     * an error from a callee.
     */
    public static int findCandidate(Table table, int checkFlags, int candidateType, int usageType, Bucket[] names, int namesLen, ChainData caCertificate, int[] out_path_idx) {
        int ret = 0;
        int ti_set1_num = 0;
        boolean bl = false;
        boolean bl2 = false;
        boolean bl3 = false;
        int[] ti_set1_ti = null;
        int idx;

        int[] nameMatch = new int[1];
        int[] pathStatus = new int[1];

        out_path_idx[0] = -1;

        // Types 0 and 2, and usage 1 of type 1, search a first list and then fall back to a second
        // one. The booleans mark that the second list is still to be searched once the first is
        // done.
        switch (candidateType) {
            case 0:
                ti_set1_num = table.countD;
                ti_set1_ti = table.indexD;
                if (ti_set1_num == 0) {
                    ti_set1_num = table.countE;
                    ti_set1_ti = table.indexE;
                } else if (table.countE != 0) {
                    bl = true;
                }
                break;
            case 1:
                switch (usageType) {
                    case 0:
                        ti_set1_num = table.countG;
                        ti_set1_ti = table.indexG;
                        break;
                    case 1:
                        ti_set1_num = table.countG;
                        ti_set1_ti = table.indexG;
                        if (ti_set1_num == 0) {
                            ti_set1_num = table.countH;
                            ti_set1_ti = table.indexH;
                        } else if (table.countH != 0) {
                            bl3 = true;
                        }
                        break;
                    case 2:
                        ti_set1_num = table.countH;
                        ti_set1_ti = table.indexH;
                        break;
                }
                break;
            case 2:
                ti_set1_num = table.countI;
                ti_set1_ti = table.indexI;
                if (ti_set1_num == 0) {
                    ti_set1_num = table.countJ;
                    ti_set1_ti = table.indexJ;
                } else if (table.countJ != 0) {
                    bl2 = true;
                }
                break;
        }

        // An empty first list ends the search even when a second list exists, because the booleans
        // are only set when the first list is non-empty.
        if (ti_set1_num <= 0)
            return 0;

        while (true) {
            for (int i = 0; i < ti_set1_num; ++i) {
                idx = ti_set1_ti[i];

                // Entries with selection bit 2 set are never considered.
                if ((table.frames[table.nodes[idx + 3]].selectionFlags & 2) == 0) {
                    int[] nameResult = new int[1];
                    int remainingNames = namesLen;
                    nameMatch[0] = -1;
                    ret = 0;

                    ConnectionState certificate = table.frames[table.nodes[idx + 3]];
                    match: {
                        // usageType 1 accepts any usage. Other values must match exactly.
                        if (certificate.keyType != candidateType || (usageType != 1 && certificate.usage != usageType))
                            break match;

                        // For type 1 with a caCertificate, key entries 0, 1 and 6 must all compare
                        // equal, checked in that order and stopping at the first difference.
                        if (candidateType == 1 && caCertificate != null) {
                            ChainData key = certificate.publicKey;
                            if (key == null) {
                                nameMatch[0] = -2;
                                break match;
                            }
                            int cmp;
                            if ((cmp = equalsAt(key, 0, caCertificate, 0)) == 0 && (cmp = equalsAt(key, 1, caCertificate, 1)) == 0)
                                cmp = equalsAt(key, 6, caCertificate, 6);
                            if (cmp != 0) {
                                nameMatch[0] = -2;
                                break match;
                            }
                        }

                        if (names != null && namesLen > 0) {
                            nameMatch[0] = -3;
                            // names are taken from the root of the candidate's path
                            int ti = idx;
                            // Follows the links to the last one, so the names come from the top of
                            // the candidate's path and not from the candidate itself.
                            while (table.nodes[ti] != -1) {
                                ti = table.nodes[ti];
                            }
                            Bucket rootNames = table.frames[table.nodes[ti + 3]].subjectName;

                            int j = 0;
                            // The loop moves on while matchNames leaves nameResult non-zero. The
                            // candidate is accepted as soon as one names[j] leaves it 0, and
                            // rejected when every entry reports non-zero.
                            while (true) {
                                if ((ret = compareNames(rootNames, names[j], nameResult)) != 0)
                                    break match;
                                if (nameResult[0] != 0) {
                                    j++;
                                    if (--remainingNames != 0)
                                        continue;
                                }
                                if (remainingNames == 0)
                                    break match;
                                break;
                            }
                        }
                        nameMatch[0] = 0;
                    }

                    if (ret != 0) {
                        return ret;
                    } else if (nameMatch[0] == 0) {
                        // Only a path with status 0 is chosen. A flagged path is skipped and the
                        // search goes on.
                        if ((ret = checkPathAt(table, idx, checkFlags, pathStatus)) != 0)
                            return ret;
                        else if (pathStatus[0] == 0) {
                            out_path_idx[0] = idx;
                            return ret;
                        }
                    }
                }
            }

            // After the first list is exhausted, its second list is searched once.
            if (bl) {
                ti_set1_num = table.countE;
                ti_set1_ti = table.indexE;
                bl = false;
                continue;
            } else if (bl2) {
                ti_set1_num = table.countJ;
                ti_set1_ti = table.indexJ;
                bl2 = false;
                continue;
            } else if (bl3) {
                ti_set1_num = table.countH;
                ti_set1_ti = table.indexH;
                bl3 = false;
                continue;
            }

            // Reaching here means no candidate qualified. ret is 0 and out_path_idx is still -1.
            return ret;
        }
    }

    /**
     * Picks a path with findCandidate and returns, in a new block, a copy of each subject from
     * that link up to the top. The caller owns the block.
     */
    public static int buildPathFromIndex(Table table, int candidateType, int usageType, int[] out_path_idx, ChainData[] out_path) {
        int len;
        int i;
        int ret;
        int idx;
        int[] ti_set;
        ConnectionState[] tmpBuildPath;
        ChainData copy2;

        int[] tmpBuildIdx = new int[1];
        ChainData[] out_tmpKeyId = new ChainData[1];

        if (table == null || out_path == null || out_path_idx == null)
            return -2000;

        out_path[0] = null;

        // checkFlags 31 skips the store lookup, linkage, signature and basic-constraint passes.
        // Only the validity pass runs, with issuers also checked against now.
        if ((ret = findCandidate(table, 31, candidateType, usageType, null, 0, null, tmpBuildIdx)) != 0)
            return ret;

        if (tmpBuildIdx[0] < 0)
            return -2001;
        idx = tmpBuildIdx[0];
        out_path_idx[0] = idx;

        ti_set = table.nodes;
        // A link with depth d gives d+1 frames. This must match the number of links walked below,
        // or the slot index runs past the block.
        len = ti_set[idx + 4];
        len = len + 1;
        tmpBuildPath = table.frames;
        ret = allocBlock(out_tmpKeyId, len);
        if (ret != 0)
            return ret;

        copy2 = out_tmpKeyId[0];
        DataBuffer[] slots = copy2.items;

        i = 0;
        int ti = idx;
        do {
            ConnectionState certificate = tmpBuildPath[ti_set[ti + 3]];
            copySlot(slots[i], certificate.subject.items[0]);
            i = i + 1;
        } while ((ti = ti_set[ti]) != -1);

        out_path[0] = copy2;
        return ret;
    }

    /**
     * Same subject copy as buildPathFromIndex, but for an index the caller chose, with no
     * candidate search or checks. idx must be a valid link index.
     */
    public static int buildPathTo(Table table, int idx, ChainData[] out_path) {
        int len;
        int i;
        int ret;
        int[] ti_set;
        ConnectionState[] tmpBuildPath;
        ChainData copy2;

        ChainData[] out_tmpKeyId = new ChainData[1];

        if (table == null || out_path == null)
            return -2000;

        out_path[0] = null;

        ti_set = table.nodes;
        len = ti_set[idx + 4];
        len = len + 1;
        tmpBuildPath = table.frames;
        ret = allocBlock(out_tmpKeyId, len);
        if (ret != 0)
            return ret;

        copy2 = out_tmpKeyId[0];
        DataBuffer[] slots = copy2.items;

        i = 0;
        int ti = idx;
        do {
            ConnectionState certificate = tmpBuildPath[ti_set[ti + 3]];
            copySlot(slots[i], certificate.subject.items[0]);
            i = i + 1;
        } while ((ti = ti_set[ti]) != -1);

        out_path[0] = copy2;
        return ret;
    }

    public static int checkPathAt(Table table, int idx, int checkFlags, int[] out_status) {
        int i;
        int ti;
        int len;
        int[] ti_set;
        ConnectionState[] tmpBuildPath;

        if (table == null || out_status == null)
            return -1;
        if (idx < 0)
            return -2;
        // Preset to 1, so a caller sees a flagged status if chainStatus returns an error before
        // writing.
        out_status[0] = 1;

        ti = idx;
        ti_set = table.nodes;
        len = ti_set[ti + 4] + 1;
        tmpBuildPath = table.frames;
        ConnectionState[] tmpBuildCp = new ConnectionState[len];
        i = 0;
        // Copies the frames leaf-first up to the top, which is the order chainStatus expects. The
        // Frame objects themselves are shared with the Table.
        do {
            tmpBuildCp[i] = tmpBuildPath[ti_set[ti + 3]];
            ++i;
        } while ((ti = ti_set[ti]) != -1);

        // The Table doubles as the store for completing the chain, and the store index is
        // discarded.
        return chainStatus(tmpBuildCp, len, checkFlags, out_status, table, null);
    }

    /**
     * Fills a new block with the key identifiers of every Table entry, in order, encoded as bytes.
     * On any failure the block is released and out_path stays null.
     */
    public static int buildFullPath(Table table, ChainData[] out_path) {
        int i;
        int ws = 0;
        int len;
        int ti;
        byte[][] tmpBinKeyId = new byte[1][];
        int[] tmpBinLen = new int[1];
        ChainData copy2;

        ChainData[] out_tmpKeyId = new ChainData[1];

        if (table == null || out_path == null)
            return -2020;

        out_path[0] = null;

        // table.countC (the roots) sets both the block size and the number of indexC entries read.
        len = table.countC;
        if (len <= 0)
            return -2021;

        if ((ws = allocBlock(out_tmpKeyId, len)) != 0)
            return ws;

        copy2 = out_tmpKeyId[0];
        copy2.type |= 1;
        for (i = 0; i < len; ++i) {
            ti = table.indexC[i];
            // Slot i receives the key identifier of indexC[i], so the output follows table.indexC
            // and not entry positions.
            if ((ws = BlockCodec.encodeToBytes(table.frames[table.nodes[ti + 3]].extension34, tmpBinKeyId, tmpBinLen)) != 0)
                break;

            if ((ws = putBlockData(tmpBinKeyId[0], 0, tmpBinLen[0], i, 0, out_tmpKeyId)) != 0)
                break;
        }

        if (ws != 0) {
            releaseBlock(copy2);
            return ws;
        }

        out_path[0] = copy2;
        return ws;
    }

    /**
     * Reads a big-endian unsigned value of 1 to 3 bytes. The largest result is 0xFFFFFF, so the
     * negative error codes cannot be mistaken for a value. length is the number of bytes available
     * from offset.
     */
    public static int readUnsigned(byte[] buffer, int offset, int length, int size) {
        int val = 0;

        if (size <= 0 || size > 3)
            return -1740;

        if (length < size)
            return -1741;

        // Example: bytes 0x01 0x02 with size 2 give (0x01 << 8) | 0x02 = 258. Masking with 0xFF
        // keeps bytes above 0x7F from sign-extending.
        while (size-- != 0)
            val = (val << 8) | (buffer[offset++] & 0xFF);

        return val;
    }

    /**
     * Writes val big-endian in size bytes, 1 to 3, and rejects values that do not fit. The buffer
     * must hold size bytes from offset.
     */
    public static int writeUnsigned(byte[] buffer, int offset, int val, int size) {
        if (size <= 0 || size > 3)
            return -1760;

        // The mask is 0xFFFFFF shifted right by 8 bits for each byte short of 3. Example: size 2
        // allows up to 0xFFFF, so 0x10000 gives -1761.
        if ((val & ~((0xFFFFFF) >> ((3 - size) << 3))) != 0)
            return -1761;

        int tmpSize = size - 1;
        // Example: val 258 with size 2 shifts by 8, then by 0, and writes 0x01 then 0x02.
        while (size-- != 0) {
            buffer[offset++] = (byte)(val >> (tmpSize << 3));
            --tmpSize;
        }

        return 0;
    }
}
