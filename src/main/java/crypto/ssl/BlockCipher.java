/*
 * Implements a 64-bit block cipher that works on four 16-bit words, with a key schedule built from
 * a 128-byte buffer, and chains it in CBC mode. Callers first run deriveSubkeys to fill a 64-entry
 * short array. They then pass that array and an 8-byte IV to cbcCrypt, which loads each 8-byte
 * block little-endian into two ints and hands it to processBlock. The substitution table is shared
 * static state, filled from the string on the first key derivation.
 */
package crypto.ssl;

public final class BlockCipher {
	/**
	 * Substitution table used only by key derivation; its entries stay unset until deriveSubkeys
	 * first runs.
	 */
	private static byte[] sBox = new byte[256];
	private static String tableSource = "\331\170\371\304\31\335\265\355\50\351\375\171\112\240\330\235\306\176\67\203\53\166\123\216\142\114\144\210\104\213\373\242\27\232\131\365\207\263\117\23\141\105\155\215\11\201\175\62\275\217\100\353\206\267\173\13\360\225\41\42\134\153\116\202\124\326\145\223\316\140\262\34\163\126\300\24\247\214\361\334\22\165\312\37\73\276\344\321\102\75\324\60\243\74\266\46\157\277\16\332\106\151\7\127\47\362\35\233\274\224\103\3\370\21\307\366\220\357\76\347\6\303\325\57\310\146\36\327\10\350\352\336\200\122\356\367\204\252\162\254\65\115\152\52\226\32\322\161\132\25\111\164\113\237\320\136\4\30\244\354\302\340\101\156\17\121\313\314\44\221\257\120\241\364\160\71\231\174\72\205\43\270\264\172\374\2\66\133\45\125\227\61\55\135\372\230\343\212\222\256\5\337\51\20\147\154\272\311\323\0\346\317\341\236\250\54\143\26\1\77\130\342\211\251\15\70\64\33\253\63\377\260\273\110\14\137\271\261\315\56\305\363\333\107\345\245\234\167\12\246\40\150\376\177\301\255";
	/**
	 * Set to 1 once sBox has been filled, so later calls skip the copy.
	 */
	private static int initialized = 0;

	// Expands the input key into 64 16-bit subkeys.
	public static void deriveSubkeys(short[] key, byte[] inputKey, int len) {
		// The key is grown to a 128-byte working buffer; key must hold at least 64 entries because
		// all 64 are written.
		byte[] buf = new byte[128];
		byte[] table = sBox;
		// Copies each char of the string into sBox, keeping its low 8 bits, from index 255 down to
		// 0.
		if (initialized == 0) {
			int idx = 256;
			do {
				idx--;
				sBox[idx] = (byte) tableSource.charAt(idx);
			} while (idx != 0);
			initialized = 1;
		}
		// Key bytes past 128 are ignored.
		if (len > 128)
			len = 128;
		byte acc;
		// An empty key starts the chain from zero instead of reading buf[-1].
		if (len == 0) {
			acc = 0;
			buf[0] = 0;
		} else {
			System.arraycopy(inputKey, 0, buf, 0, len);
			acc = buf[len - 1];
		}
		int srcIdx = 0;
		// Each new byte is the substitution of the last byte written plus the next byte from the
		// front; for a 5-byte key, buf[5] comes from buf[4] and buf[0], and srcIdx ends at 122.
		while (len < 128) {
			acc = table[(acc + buf[srcIdx++]) & 0xFF];
			buf[len++] = acc;
		}
		// Substitutes the first byte and byte 112 in place, then walks back from 111 to 0, each
		// byte becoming the substitution of the previous result XOR the byte 16 positions later,
		// so the first 112 bytes depend on the tail.
		buf[0] = table[buf[0] & 0xFF];
		acc = table[buf[112] & 0xFF];
		buf[112] = acc;
		int mask = 112;
		while (mask != 0) {
			mask--;
			acc = table[(acc ^ buf[mask + 16 & 0xFF]) & 0xFF];
			buf[mask] = acc;
		}
		// Packs the 128 bytes into 64 little-endian subkeys, so buf[0]=0x34 and buf[1]=0x12 give
		// 0x1234.
		int bi = 0;
		int ki = 0;
		do {
			key[ki] = (short) (((short) buf[bi]) & 0xFF | (((short) buf[bi + 1]) & 0xFF) << 8);
			bi += 2;
			ki++;
		} while (ki < 64);
	}

	/**
	 * Encrypts (mode 1) or decrypts (any other mode) one block in place, treating the low and high
	 * halves of block[0] and block[1] as four 16-bit words.
	 */
	private static void processBlock(int[] block, short[] key, int mode) {
		short a = (short) block[0];
		int ah = block[0] >> 16;
		short b = (short) block[1];
		int bh = block[1] >> 16;
		short tmp;
		int ki;
		int round;
		// Runs 16 mixing rounds grouped 5, 6, 5; each round adds one subkey per word and rotates
		// left by 1, 2, 3 and 5 bits, using all 64 subkeys in order.
		if (mode == 1) {
			round = 5;
			int left = 3;
			ki = 0;
			do {
				tmp = (short) (a + (ah & ~bh) + (b & bh) + key[ki++]);
				a = (short) (tmp << 1 | (tmp >> 15 & 0x01) & 0x01);
				tmp = (short) (ah + (b & ~a) + (bh & a) + key[ki++]);
				ah = (short) (tmp << 2 | (tmp >> 14 & 0x03) & 0x03);
				tmp = (short) (b + (bh & ~ah) + (a & ah) + key[ki++]);
				b = (short) (tmp << 3 | (tmp >> 13 & 0x07) & 0x07);
				tmp = (short) (bh + (a & ~b) + (ah & b) + key[ki++]);
				bh = (short) (tmp << 5 | (tmp >> 11 & 0x1F) & 0x1F);
				round--;
				// Between groups, each word is increased by the subkey picked by the low 6 bits of
				// the word before it.
				if (round == 0) {
					left--;
					if (left == 0)
						break;
					round = 5;
					if (left == 2)
						round += 1;
					a += key[bh & 0x3F];
					ah = (short) (ah + key[a & 0x3F]);
					b += key[ah & 0x3F];
					bh = (short) (bh + key[b & 0x3F]);
				}
			} while (true);
		} else {
			// Undoes encryption step for step: subkeys are read from 63 down, left rotations by
			// 11, 13, 14 and 15 equal right rotations by 5, 3, 2 and 1, and the between-group
			// steps subtract in reverse word order.
			round = 5;
			int left = 3;
			ki = 63;
			do {
				bh = (short) ((short) (bh << 11 | (bh >> 5 & 0x7FF) & 0x7FF) - (a & ~b) - (ah & b) - key[ki--]);
				b = (short) ((short) (b << 13 | (b >> 3 & 0x1FFF) & 0x1FFF) - (bh & ~ah) - (a & ah) - key[ki--]);
				ah = (short) ((short) (ah << 14 | (ah >> 2 & 0x3FFF) & 0x3FFF) - (b & ~a) - (bh & a) - key[ki--]);
				a = (short) ((short) (a << 15 | (a >> 1 & 0x7FFF) & 0x7FFF) - (ah & ~bh) - (b & bh) - key[ki--]);
				round--;
				if (round == 0) {
					left--;
					if (left == 0)
						break;
					round = 5;
					if (left == 2)
						round += 1;
					bh = (short) (bh - key[b & 0x3F]);
					b -= key[ah & 0x3F];
					ah = (short) (ah - key[a & 0x3F]);
					a -= key[bh & 0x3F];
				}
			} while (true);
		}
		// Masking drops the sign bits carried in the int halves by the arithmetic shift.
		block[0] = (a & 0xFFFF) | ((ah & 0xFFFF) << 16);
		block[1] = (b & 0xFFFF) | ((bh & 0xFFFF) << 16);
	}

	/**
	 * blocks is a byte count: each pass uses 8 bytes and a remainder under 8 is left untouched, so
	 * 20 gives two blocks; mode 1 encrypts, any other value decrypts.
	 */
	public static void cbcCrypt(byte[] in, int offIn, byte[] out, int offOut, int blocks, short[] key, byte[] iv,
			int mode) {
		int bl = blocks;
		int[] buf = new int[2];
		int ivLo;
		int ivHi;
		if (mode == 1) { // encrypt
			ivLo = (iv[3] & 0xFF) << 24 | (iv[2] & 0xFF) << 16 | (iv[1] & 0xFF) << 8 | iv[0] & 0xFF;
			ivHi = (iv[7] & 0xFF) << 24 | (iv[6] & 0xFF) << 16 | (iv[5] & 0xFF) << 8 | iv[4] & 0xFF;
			bl -= 8;
			while (bl >= 0) {
				int blkLo = (in[offIn + 3] & 0xFF) << 24 | (in[offIn + 2] & 0xFF) << 16 | (in[offIn + 1] & 0xFF) << 8
						| in[offIn] & 0xFF;
				offIn += 4;
				int blkHi = (in[offIn + 3] & 0xFF) << 24 | (in[offIn + 2] & 0xFF) << 16 | (in[offIn + 1] & 0xFF) << 8
						| in[offIn] & 0xFF;
				offIn += 4;
				// The plaintext is XORed with the previous ciphertext, or the IV for the first
				// block, before encrypting.
				int xLo = blkLo ^ ivLo;
				int xHi = blkHi ^ ivHi;
				buf[0] = xLo;
				buf[1] = xHi;
				processBlock(buf, key, 1);
				xLo = buf[0];
				out[offOut] = (byte) xLo;
				out[offOut + 1] = (byte) (xLo >> 8);
				out[offOut + 2] = (byte) (xLo >> 16);
				out[offOut + 3] = (byte) (xLo >> 24);
				offOut += 4;
				xHi = buf[1];
				out[offOut] = (byte) xHi;
				out[offOut + 1] = (byte) (xHi >> 8);
				out[offOut + 2] = (byte) (xHi >> 16);
				out[offOut + 3] = (byte) (xHi >> 24);
				offOut += 4;
				// The ciphertext just produced chains into the next block.
				ivLo = xLo;
				ivHi = xHi;
				bl -= 8;
			}
			// The last chaining value goes back into iv so a later call continues the same chain.
			iv[0] = (byte) ivLo;
			iv[1] = (byte) (ivLo >> 8);
			iv[2] = (byte) (ivLo >> 16);
			iv[3] = (byte) (ivLo >> 24);
			iv[4] = (byte) ivHi;
			iv[5] = (byte) (ivHi >> 8);
			iv[6] = (byte) (ivHi >> 16);
			iv[7] = (byte) (ivHi >> 24);
		} else { // decrypt
			ivLo = (iv[3] & 0xFF) << 24 | (iv[2] & 0xFF) << 16 | (iv[1] & 0xFF) << 8 | iv[0] & 0xFF;
			ivHi = (iv[7] & 0xFF) << 24 | (iv[6] & 0xFF) << 16 | (iv[5] & 0xFF) << 8 | iv[4] & 0xFF;
			bl -= 8;
			while (bl >= 0) {
				// The ciphertext words are kept in blkLo and blkHi because they become the next
				// chaining value.
				int blkLo = (in[offIn + 3] & 0xFF) << 24 | (in[offIn + 2] & 0xFF) << 16 | (in[offIn + 1] & 0xFF) << 8
						| in[offIn] & 0xFF;
				offIn += 4;
				buf[0] = blkLo;
				int blkHi = (in[offIn + 3] & 0xFF) << 24 | (in[offIn + 2] & 0xFF) << 16 | (in[offIn + 1] & 0xFF) << 8
						| in[offIn] & 0xFF;
				offIn += 4;
				buf[1] = blkHi;
				processBlock(buf, key, 0);
				// The decrypted block is XORed with the previous ciphertext, or the IV for the
				// first block.
				int resLo = buf[0] ^ ivLo;
				int resHi = buf[1] ^ ivHi;
				out[offOut] = (byte) resLo;
				out[offOut + 1] = (byte) (resLo >> 8);
				out[offOut + 2] = (byte) (resLo >> 16);
				out[offOut + 3] = (byte) (resLo >> 24);
				offOut += 4;
				out[offOut] = (byte) resHi;
				out[offOut + 1] = (byte) (resHi >> 8);
				out[offOut + 2] = (byte) (resHi >> 16);
				out[offOut + 3] = (byte) (resHi >> 24);
				offOut += 4;
				ivLo = blkLo;
				ivHi = blkHi;
				bl -= 8;
			}
			iv[0] = (byte) ivLo;
			iv[1] = (byte) (ivLo >> 8);
			iv[2] = (byte) (ivLo >> 16);
			iv[3] = (byte) (ivLo >> 24);
			iv[4] = (byte) ivHi;
			iv[5] = (byte) (ivHi >> 8);
			iv[6] = (byte) (ivHi >> 16);
			iv[7] = (byte) (ivHi >> 24);
		}
		// Clears the scratch block after use.
		buf[1] = 0;
		buf[0] = 0;
	}
}
