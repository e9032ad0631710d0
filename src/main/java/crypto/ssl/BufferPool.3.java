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
package crypto.ssl;

/**
 * Template driven encoding and decoding of tagged, length prefixed elements.
 * A template string holds four characters per instruction: flags, tag, slot
 * index and a reserved character.
 */
public final class BufferPool {
  /**
   * oidIds and oidOffsets are read as parallel arrays: collectAttributes searches the first 16
   * offsets into oidTable and takes the id at the same index, and does the same over two entries
   * of the extra arrays.
   */
  private static int[] oidIds;
  private static int[] extraOidIds;
  private static int[] oidOffsets;
  private static int[] extraOidOffsets;
  /**
   * Each entry starts at an offset from oidOffsets or extraOidOffsets; the character at entry + 2
   * is the entry's byte count, and the bytes to compare start at entry + 3.
   */
  private static String oidTable;
  /**
   * Templates use four characters per instruction (flags, tag, slot index, reserved), and callers
   * pass their instruction count alongside them.
   */
  private static String dmDictHeader;
  private static String headerTag;
  private static String payloadTag;
  private static String frameTag;
  private static String secondaryTemplate;
  private static String auxTemplate;
  private static String extraTemplate;
  private static String prefixTag;
  /**
   * A character's position here is the slot index that collectAttributes uses for the matching
   * identifier; only the first 18 positions are searched.
   */
  private static String attributeOrder;

  /**
   * Builds the length headers of one template run into groups, four bytes per
   * instruction (0xff: element left out, 0xfe: element without header), and
   * returns the number of bytes the encoded run needs in resultSize.
   */
  private static int encodeInstructions
  (
    final ByteRange[] slots,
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
        ByteRange slot = slots[source + offset];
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
            int k = encodeLength(groups, source + 1, 0);
            if (k < 0) {
              errorType = 0-1165;
              break;
            }
            groups[source] = (byte) k;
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
    final ByteRange[] slots,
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
    final ByteRange[] slots,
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
    final StringTable[] slots,
    final int[] size
  ) {
    int idxOutputArray = 0;
    StringTable[] slotsRef = new StringTable[1];
    StringTable informationSlots = null;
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
      ByteRange[] ranges = informationSlots.ranges;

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
    final ByteRange[] slots,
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
    final StringTable[] slots,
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
  private static int readHeader
  (
    final byte[] out,
    final int offset,
    final int length,
    final int[] dataOffset,
    final int[] dataLength
  ) {
    ByteRange[][] slotsRef = new ByteRange[1][];
    ByteRange[] slots;
    ByteRange eslot;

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
    ByteRange[][] slotsRef = new ByteRange[1][];
    ByteRange[] slots;

    groups[0] = null;
    m[0] = 0;

    if (allocSlots ( slotsRef, 1) != 0) {
      return 0-2572;
    }
    slots = slotsRef[0];
    ByteRange slot = slots[0];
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
    final ParsedBlock[] info
  ) {
    int error;
    int[] size = new int[1];
    StringTable[] slots = new StringTable[1];
    StringTable   siz;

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

    ParsedBlock hds = new ParsedBlock();

    // The tables array exists only when elements were found. Otherwise the returned ParsedBlock
    // keeps its default count and tables.
    if (i > 0) {
      StringTable[] tables = new StringTable[i];
      hds.count = i;
      hds.tables = tables;
    }

    if (siz != null) {
      StringTable[] tables = hds.tables;
      ByteRange[] ranges = siz.ranges;

      for (i = 0; i < headersLen; ++i) {
        ByteRange range = ranges[i];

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
    final ParsedBlock blocks,
    final byte[][] groups,
    final int[] resultSize
  ) {
    StringTable[] tab = new StringTable[1];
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

    StringTable tabOut = tab[0];
    tabOut.flags |= 0x01;
    ByteRange[] ranges = tabOut.ranges;
    StringTable[] tables = blocks.tables;

    for (int i = 0; i < count; i++) {
      StringTable table = tables[i];
      ByteRange range = ranges[i];

      // Each table is encoded in chunks of 2 slots with the 3-instruction payload template, and
      // the resulting array becomes range i of the temporary block.
      if (encodeChunks(table.ranges, table.count, payloadTag, 3, 2, chunk, chunkSize) != 0) {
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
   * Sorts the values of (identifier, value) pairs into a block of 18 slots in
   * the order given by attributeOrder; pairs with unknown identifiers are skipped.
   */
  public static int collectAttributes
  (
    final ParsedBlock blocks,
    final StringTable[] result
  ) {
    byte[][] value = new byte[1][];
    int[] attrIndex = new int[1];
    StringTable[] tab = new StringTable[1];

    if (blocks == null || result == null) {
      return 0-2520;
    }

    int err;
    // Any allocation failure maps to -2521.
    if ((err = allocBlock(tab, 18)) != 0) {
      return 0-2521;
    }

    StringTable tabOut = tab[0];
    tabOut.flags |= 0x01;
    ByteRange[] ranges = tabOut.ranges;
    // result is set before the loop, so an empty ParsedBlock returns an 18-slot block with no
    // values filled.
    result[0] = tabOut;

    int count;
    if ((count = blocks.count) <= 0) {
      return 0;
    }

    StringTable[] tables = blocks.tables;
    int i = 0;

    outer:
    for (; i < count; i++) {
      StringTable table = tables[i];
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

      ByteRange[] pairRanges = table.ranges;
      if (pairRanges == null) {
        releaseBlock(tabOut);
        return 0-2523;
      }

      int j = 0;
      while (true) {
        ByteRange key = pairRanges[j++];
        ByteRange val = pairRanges[j++];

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
                if (compareBytes(keyData, keyOffset, keyLength, oidTable, entry + 3, len) == 0) {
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
                  if (compareBytes(keyData, keyOffset, keyLength, oidTable, entry + 3, len) != 0) {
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
              if ((err = convertAttributeValue(val.data, val.offset, val.length, value)) != 0
                && err != 0-2471
              ) {
                break pair;
              }
              if (err == 0) {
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
    ByteRange[] slots;

    StringTable[] tab   = new StringTable[1];
    StringTable tabOut;

    if ((err = allocBlock(tab, 8)) != 0) {
      return err;
    }

    tabOut = tab[0];
    tabOut.flags |= 0x01;

    slots = tabOut.ranges;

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
              err = encodeToBuffer(tabOut.ranges, dmDictHeader, 15, groups, resultSize);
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
}
