package crypto.ssl;

public final class BlockCipher {
	private static byte[] sBox = new byte[256];
	private static String tableSource = "";
	private static int initialized = 0;

	// Expands the input key into 64 16-bit subkeys.
	public static void deriveSubkeys(short[] key, byte[] inputKey, int len) {
		byte[] buf = new byte[128];
		byte[] table = sBox;
		if (initialized == 0) {
			int idx = 256;
			do {
				idx--;
				sBox[idx] = (byte) tableSource.charAt(idx);
			} while (idx != 0);
			initialized = 1;
		}
		if (len > 128)
			len = 128;
		byte acc;
		if (len == 0) {
			acc = 0;
			buf[0] = 0;
		} else {
			System.arraycopy(inputKey, 0, buf, 0, len);
			acc = buf[len - 1];
		}
		int srcIdx = 0;
		while (len < 128) {
			acc = table[(acc + buf[srcIdx++]) & 0xFF];
			buf[len++] = acc;
		}
		buf[0] = table[buf[0] & 0xFF];
		acc = table[buf[112] & 0xFF];
		buf[112] = acc;
		int mask = 112;
		while (mask != 0) {
			mask--;
			acc = table[(acc ^ buf[mask + 16 & 0xFF]) & 0xFF];
			buf[mask] = acc;
		}
		int bi = 0;
		int ki = 0;
		do {
			key[ki] = (short) (((short) buf[bi]) & 0xFF | (((short) buf[bi + 1]) & 0xFF) << 8);
			bi += 2;
			ki++;
		} while (ki < 64);
	}

	private static void processBlock(int[] block, short[] key, int mode) {
		short a = (short) block[0];
		int ah = block[0] >> 16;
		short b = (short) block[1];
		int bh = block[1] >> 16;
		short tmp;
		int ki;
		int round;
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
		block[0] = (a & 0xFFFF) | ((ah & 0xFFFF) << 16);
		block[1] = (b & 0xFFFF) | ((bh & 0xFFFF) << 16);
	}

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
				ivLo = xLo;
				ivHi = xHi;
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
		} else { // decrypt
			ivLo = (iv[3] & 0xFF) << 24 | (iv[2] & 0xFF) << 16 | (iv[1] & 0xFF) << 8 | iv[0] & 0xFF;
			ivHi = (iv[7] & 0xFF) << 24 | (iv[6] & 0xFF) << 16 | (iv[5] & 0xFF) << 8 | iv[4] & 0xFF;
			bl -= 8;
			while (bl >= 0) {
				int blkLo = (in[offIn + 3] & 0xFF) << 24 | (in[offIn + 2] & 0xFF) << 16 | (in[offIn + 1] & 0xFF) << 8
						| in[offIn] & 0xFF;
				offIn += 4;
				buf[0] = blkLo;
				int blkHi = (in[offIn + 3] & 0xFF) << 24 | (in[offIn + 2] & 0xFF) << 16 | (in[offIn + 1] & 0xFF) << 8
						| in[offIn] & 0xFF;
				offIn += 4;
				buf[1] = blkHi;
				processBlock(buf, key, 0);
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
		buf[1] = 0;
		buf[0] = 0;
	}
}
