package crypto.ssl;

import app.audio.AudioBuffer;

public final class BufferPool {
	
	private static String tagU;
	private static String tagV;
	private static String fileLabel;
	private static String tagH;
	private static String nodeLabel;
	
	
	private static String endTag;
	private static String alphabetText;
	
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
		
		if ((handlers = AudioBuffer.newHandlerSet
				((chain.items[0].length + 4 - 1) / 4,
				 (chain.items[1].length + 4 - 1) / 4,
				 (chain.items[2].length + 4 - 1) / 4,
				 (chain.items[3].length + 4 - 1) / 4,
				 (chain.items[4].length + 4 - 1) / 4)) == null) {
			return -2281;
		}
		
		tmp[0] = handlers.handshakeHandler;
		if ((status = getSlotHandle(chain, 0, tmp)) != 0) {
			AudioBuffer.clearHandlerSet(handlers);
			return status;
		}
		tmp[0] = handlers.alertHandler;
		if ((status = getSlotHandle(chain, 1, tmp)) != 0) {
			AudioBuffer.clearHandlerSet(handlers);
			return status;
		}
		tmp[0] = handlers.appDataHandler;
		if ((status = getSlotHandle(chain, 2, tmp)) != 0) {
			AudioBuffer.clearHandlerSet(handlers);
			return status;
		}
		tmp[0] = handlers.changeCipherHandler;
		if ((status = getSlotHandle(chain, 3, tmp)) != 0) {
			AudioBuffer.clearHandlerSet(handlers);
			return status;
		}
		tmp[0] = handlers.closeHandler;
		if ((status = getSlotHandle(chain, 4, tmp)) != 0) {
			AudioBuffer.clearHandlerSet(handlers);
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
		
		if ((handlersZ = AudioBuffer.newHandlerTable
				((chain.items[0].length + 4 - 1) / 4,
				 (chain.items[2].length + 4 - 1) / 4,
				 (chain.items[1].length + 4 - 1) / 4,
				 (chain.items[6].length + 4 - 1) / 4,
				 (chain.items[7].length + 4 - 1) / 4)) == null) {
			return -2321;
		}
		
		tmp[0] = handlersZ.readHandler;
		if ((status = getSlotHandle(chain, 0, tmp)) != 0) {
			AudioBuffer.clearHandlerTable(handlersZ);
			return status;
		}
		tmp[0] = handlersZ.writeHandler;
		if ((status = getSlotHandle(chain, 2, tmp)) != 0) {
			AudioBuffer.clearHandlerTable(handlersZ);
			return status;
		}
		tmp[0] = handlersZ.connectHandler;
		if ((status = getSlotHandle(chain, 1, tmp)) != 0) {
			AudioBuffer.clearHandlerTable(handlersZ);
			return status;
		}
		tmp[0] = handlersZ.timeoutHandler;
		if ((status = getSlotHandle(chain, 6, tmp)) != 0) {
			AudioBuffer.clearHandlerTable(handlersZ);
			return status;
		}
		tmp[0] = handlersZ.flushHandler;
		if ((status = getSlotHandle(chain, 7, tmp)) != 0) {
			AudioBuffer.clearHandlerTable(handlersZ);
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
	
	
}
