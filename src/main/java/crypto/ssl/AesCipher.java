/*
 * Implements a table-driven AES block cipher in CBC mode over byte arrays, with all state held in
 * static lookup tables. initTables must run first: it fills the two substitution arrays from
 * escaped strings and derives four encryption and four decryption word tables from them, and every
 * other method reads those arrays. aes_KeySchedule expands a 16-, 24- or 32-byte key into
 * round-key words for encryption. prepareDecryptKey builds on it by reversing those round keys and
 * mixing the inner ones for decryption. aes_cipher_block then runs CBC over whole 16-byte blocks
 * with one of those schedules, carrying the chaining value back through the caller's iv array.
 */
package crypto.ssl;

public final class AesCipher {

	/**
	 * Forward and inverse substitution bytes, 256 entries each, filled by initTables from the two
	 * strings below; null until then.
	 */
	private static byte[]	sbox, invSbox;
	/**
	 * Each table has 256 words; tables 1, 2 and 3 are table 0 rotated left by 8, 16 and 24 bits,
	 * so one output column of a round is four lookups XORed with a round-key word.
	 */
	private static int[]	encTable0, encTable1, encTable2, encTable3, decTable0, decTable1, decTable2, decTable3;
	/**
	 * Set to 1 at the end of initTables so later calls return at once.
	 */
	private static int		initialized	= 0;
	/**
	 * Each of the first 256 characters becomes one table byte through a (byte) cast, so only its
	 * low 8 bits count.
	 */
	private static String	sboxText	= "\143\174\167\173\362\153\157\305\60\1\147\53\376\327\253\166\312\202\311\175\372\131\107\360\255\324\242\257\234\244\162\300\267\375\223\46\66\77\367\314\64\245\345\361\161\330\61\25\4\307\43\303\30\226\5\232\7\22\200\342\353\47\262\165\11\203\54\32\33\156\132\240\122\73\326\263\51\343\57\204\123\321\0\355\40\374\261\133\152\313\276\71\112\114\130\317\320\357\252\373\103\115\63\205\105\371\2\177\120\74\237\250\121\243\100\217\222\235\70\365\274\266\332\41\20\377\363\322\315\14\23\354\137\227\104\27\304\247\176\75\144\135\31\163\140\201\117\334\42\52\220\210\106\356\270\24\336\136\13\333\340\62\72\12\111\6\44\134\302\323\254\142\221\225\344\171\347\310\67\155\215\325\116\251\154\126\364\352\145\172\256\10\272\170\45\56\34\246\264\306\350\335\164\37\113\275\213\212\160\76\265\146\110\3\366\16\141\65\127\271\206\301\35\236\341\370\230\21\151\331\216\224\233\36\207\351\316\125\50\337\214\241\211\15\277\346\102\150\101\231\55\17\260\124\273\26";
	private static String	invSboxText	= "\122\11\152\325\60\66\245\70\277\100\243\236\201\363\327\373\174\343\71\202\233\57\377\207\64\216\103\104\304\336\351\313\124\173\224\62\246\302\43\75\356\114\225\13\102\372\303\116\10\56\241\146\50\331\44\262\166\133\242\111\155\213\321\45\162\370\366\144\206\150\230\26\324\244\134\314\135\145\266\222\154\160\110\120\375\355\271\332\136\25\106\127\247\215\235\204\220\330\253\0\214\274\323\12\367\344\130\5\270\263\105\6\320\54\36\217\312\77\17\2\301\257\275\3\1\23\212\153\72\221\21\101\117\147\334\352\227\362\317\316\360\264\346\163\226\254\164\42\347\255\65\205\342\371\67\350\34\165\337\156\107\361\32\161\35\51\305\211\157\267\142\16\252\30\276\33\374\126\76\113\306\322\171\40\232\333\300\376\170\315\132\364\37\335\250\63\210\7\307\61\261\22\20\131\47\200\354\137\140\121\177\251\31\265\112\15\55\345\172\237\223\311\234\357\240\340\73\115\256\52\365\260\310\353\273\74\203\123\231\141\27\53\4\176\272\167\326\46\341\151\24\143\125\41\14\175";

	/**
	 * Loads the key as little-endian 32-bit words (key[0] is the low byte of rkey[0]) and extends
	 * them so each new word is the word keysize places back XORed with a transformed copy of the
	 * previous word. keysize counts words: 4, 6 or 8; anything else returns -1 after rkey[0..3]
	 * are already written. rkey must hold 4*(keysize+7) ints, e.g. 44 for keysize 4 and 60 for
	 * keysize 8. Returns 0 on success.
	 */
	public static int aes_KeySchedule(byte[] key, int keysize, int[] rkey) {

		// i is the index of the last word copied from the key; k is the last index to fill,
		// 4*keysize+27: 43 for keysize 4, 51 for 6, 59 for 8.
		int i = keysize - 1, k = ((keysize << 2) + 28) - 1;

		// Round constant XORed into the low byte of the first word of each keysize-word group.
		int RCon = 1;
		// These four words are read before keysize is checked, so key needs at least 16 bytes even
		// for a call that returns -1.
		rkey[0] = (int) (((key[3] & 0xff) << 24) | ((key[2] & 0xff) << 16) | ((key[1] & 0xff) <<  8)
						| ((key[0] & 0xff) <<  0));
		rkey[1] = (int) (((key[7] & 0xff) << 24) | ((key[6] & 0xff) << 16) | ((key[5] & 0xff) <<  8)
						| ((key[4] & 0xff) <<  0));
		rkey[2] = (int) (((key[11]& 0xff) << 24) | ((key[10]& 0xff) << 16) | ((key[9] & 0xff) <<  8)
						| ((key[8] & 0xff) <<  0));
		rkey[3] = (int) (((key[15]& 0xff) << 24) | ((key[14]& 0xff) << 16) | ((key[13]& 0xff) <<  8)
						| ((key[12]& 0xff) <<  0));

		// Copies the remaining key words; keysize 4 needs none beyond rkey[0..3].
		switch (keysize) {
			case 4:	// 128 bits

				break;
			case 6:	// 192 bits

				rkey[4] = (int) (((key[19]& 0xff) << 24) | ((key[18]& 0xff) << 16) | ((key[17]& 0xff) <<  8)
								| ((key[16]& 0xff) <<  0));
				rkey[5] = (int) (((key[23]& 0xff) << 24) | ((key[22]& 0xff) << 16) | ((key[21]& 0xff) <<  8)
								| ((key[20]& 0xff) <<  0));
				break;
			case 8:	// 256 bits

				rkey[4] = (int) (((key[19]& 0xff) << 24) | ((key[18]& 0xff) << 16) | ((key[17]& 0xff) <<  8)
								| ((key[16]& 0xff) <<  0));
				rkey[5] = (int) (((key[23]& 0xff) << 24) | ((key[22]& 0xff) << 16) | ((key[21]& 0xff) <<  8)
								| ((key[20]& 0xff) <<  0));
				rkey[6] = (int) (((key[27]& 0xff) << 24) | ((key[26]& 0xff) << 16) | ((key[25]& 0xff) <<  8)
								| ((key[24]& 0xff) <<  0));
				rkey[7] = (int) (((key[31]& 0xff) << 24) | ((key[30]& 0xff) << 16) | ((key[29]& 0xff) <<  8)
								| ((key[28]& 0xff) <<  0));
				break;
			default:
				return -1;
		}

		do {
			// Post-increment: temp is the previous word and i now indexes the word being built.
			int temp = rkey[i++];
			// At the start of each keysize-word group the previous word is rotated by one byte and
			// each byte substituted; with keysize 4 this happens at i = 4, 8, ..., 40.
			if ((byte) (i % keysize) == 0) {
				// The byte at bits 8-15 lands at bits 0-7, and so on, with the low byte moving to
				// the top, so the rotate and the sbox lookup happen in one expression.
				temp = (int) (((sbox[(temp >>  8) & 0xff] & 0xff) <<  0) ^
							((sbox[(temp >> 16) & 0xff] & 0xff) <<  8) ^
							((sbox[(temp >> 24) & 0xff] & 0xff) << 16) ^
							((sbox[(temp >>  0) & 0xff] & 0xff) << 24));
				temp ^= RCon;
				// RCon runs 1, 2, 4, ..., 0x80; doubling 0x80 gives 0x100, which the test below
				// replaces with 0x1b, and doubling that gives 0x36, i.e. multiplication by 2
				// modulo 0x11b.
				RCon <<= 1;
				if ((RCon & 0x100) != 0)
					RCon = 0x1b;
			} else if (keysize == 8 && (byte) (i % keysize) == 4) {
				temp = (int) (((sbox[(temp >>  0) & 0xff] & 0xff) <<  0) ^
							((sbox[(temp >> 8) & 0xff] & 0xff) <<  8) ^
							((sbox[(temp >> 16) & 0xff] & 0xff) << 16) ^
							((sbox[(temp >> 24) & 0xff] & 0xff) << 24));
			}
			// Indexing i - keysize requires the first keysize words to already hold key material.
			rkey[i] = rkey[i - (keysize)] ^ temp;
		} while (i < k);

		return 0;
	}

	/**
	 * Produces the schedule the decrypt branch of aes_cipher_block expects; key, keysize and rkey
	 * length follow aes_KeySchedule, whose error code is passed back unchanged. The tables must be
	 * initialised, since the second loop reads sbox and the decTable arrays.
	 */
	public static int prepareDecryptKey(byte[] key, int keysize, int[] rkey) {
		int i = 0, j, k, arrayIndex;
		int rounds = keysize+6;
		int temp;

		arrayIndex = aes_KeySchedule(key, keysize, rkey);
		if (arrayIndex != 0)
			return arrayIndex;

		// j is the first word of the last round key: 40 for 10 rounds, 56 for 14.
		j = rounds << 2;

		// reverse the order of the round keys
		for (i= 0; i < j; i+=4,j-=4) {
			// Swaps four-word group i with group j, moving inward; for 10 rounds the pairs are
			// 0/40, 4/36, ..., 16/24 and the loop stops at group 20, which stays in place.
			temp = rkey[i];
			rkey[i  ] = rkey[j  ]; rkey[j  ] = temp;
			temp = rkey[i+1];
			rkey[i+1] = rkey[j+1]; rkey[j+1] = temp;
			temp = rkey[i+2];
			rkey[i+2] = rkey[j+2]; rkey[j+2] = temp;
			temp = rkey[i+3];
			rkey[i+3] = rkey[j+3]; rkey[j+3] = temp;
		}

		//
		// apply the inverse MixColumn transform to
		// all round keys but the first and the last:
		//
		for (i = 1, k = 4; i < rounds; i++) {
			for (j = 0; j < 4; j++, k++) {
				// k walks words 4 through 4*rounds-1, skipping the first and last groups. Each
				// byte b is looked up as decTable[sbox[b]]; decTable holds the inverse-substituted
				// and mixed value of its index, so passing through sbox first leaves only the
				// inverse column mix when invSbox inverts sbox.
				temp = rkey[k];
				rkey[k] = decTable0[sbox[ (temp >>  0) & 0xff] & 0xff] ^
						decTable1[sbox[ (temp >>  8) & 0xff] & 0xff] ^
						decTable2[sbox[ (temp >>  16) & 0xff] & 0xff] ^
						decTable3[sbox[ (temp >> 24) & 0xff] & 0xff];
			}
		}

		return 0;
	}

	// CBC mode over nblocks blocks of 16 bytes; iv is updated with the last chaining value
	public static void aes_cipher_block(byte[] input, int input_off, byte[] output, int output_off,
									int[] rkey, int nblocks, byte[] iv,
									int nr, int doDecrypt) {

		// Words are little-endian, as in the key schedule. nr is the round count (10, 12 or 14 for
		// keysize 4, 6, 8); rkey must come from aes_KeySchedule for encryption or
		// prepareDecryptKey for decryption, and a nonzero doDecrypt selects decryption. input and
		// output need 16*nblocks bytes from their offsets. With nblocks 0 nothing is written to
		// output and iv is rewritten with its own bytes.
		int		p;
		int[]	rec		= new int[4];
		int[]	ivTemp	= new int[4];

		// ivTemp holds the previous ciphertext block, starting with iv; it is XORed into each
		// decrypted block.
		if (doDecrypt != 0) {	// Decrypt
			ivTemp[0] = (int) ((iv[3]  & 0xff) << 24 | (iv[2]  & 0xff) << 16 | (iv[1]  & 0xff) << 8 | (iv[0]  & 0xff) << 0);
			ivTemp[1] = (int) ((iv[7]  & 0xff) << 24 | (iv[6]  & 0xff) << 16 | (iv[5]  & 0xff) << 8 | (iv[4]  & 0xff) << 0);
			ivTemp[2] = (int) ((iv[11] & 0xff) << 24 | (iv[10] & 0xff) << 16 | (iv[9]  & 0xff) << 8 | (iv[8]  & 0xff) << 0);
			ivTemp[3] = (int) ((iv[15] & 0xff) << 24 | (iv[14] & 0xff) << 16 | (iv[13] & 0xff) << 8 | (iv[12] & 0xff) << 0);
			p = output_off;
			byte[] foo = output;
			int temp = input_off;
			byte[] foo2 = input;
			while (nblocks > 0) {
				// The ciphertext block is kept in m because it becomes the next chaining value;
				// reading all 16 bytes before writing output also lets output and input share the
				// same bytes at the same offset.
				int[] m = new int[4];
				m[0] = (int) ((foo2[temp + 3] & 0xff) << 24 | (foo2[temp + 2] & 0xff) << 16 | (foo2[temp + 1] & 0xff) << 8 | (foo2[temp + 0] & 0xff) << 0);
				m[1] = (int) ((foo2[temp + 7] & 0xff) << 24 | (foo2[temp + 6] & 0xff) << 16 | (foo2[temp + 5] & 0xff) << 8 | (foo2[temp + 4] & 0xff) << 0);
				m[2] = (int) ((foo2[temp + 11] & 0xff) << 24 | (foo2[temp + 10] & 0xff) << 16 | (foo2[temp + 9] & 0xff) << 8 | (foo2[temp + 8] & 0xff) << 0);
				m[3] = (int) ((foo2[temp + 15] & 0xff) << 24 | (foo2[temp + 14] & 0xff) << 16 | (foo2[temp + 13] & 0xff) << 8 | (foo2[temp + 12] & 0xff) << 0);

				// Initial round-key XOR with the first group of the reversed schedule.
				int X0 = m[0] ^ rkey[0];
				int X1 = m[1] ^ rkey[1];
				int X2 = m[2] ^ rkey[2];
				int X3 = m[3] ^ rkey[3];

				int Y0, Y1, Y2, Y3;

				int i;
				// Each pass does two full rounds, Y from X and X from Y. For nr 10 the passes run
				// at i = 0, 2, 4, 6 (8 rounds) and leave i = 8, so the two steps after the loop
				// use round keys 36..39 and 40..43, giving 10 rounds in all; nr 12 ends with keys
				// 48..51 and nr 14 with 56..59.
				for (i = 0; i < (nr - 2); i += 2) {
					// The second byte comes from X3 and the fourth from X1, the reverse of the
					// encrypt branch, because the inverse row shift moves bytes the other way.
					Y0 = decTable0[(X0>> 0)&0xff] ^ decTable1[(X3>> 8)&0xff] ^
							decTable2[(X2>>16)&0xff] ^ decTable3[(X1>>24)&0xff] ^ rkey[4+((i<<2)+0)];
					Y1 = decTable0[(X1>> 0)&0xff] ^ decTable1[(X0>> 8)&0xff] ^
							decTable2[(X3>>16)&0xff] ^ decTable3[(X2>>24)&0xff] ^ rkey[4+((i<<2)+1)];
					Y2 = decTable0[(X2>> 0)&0xff] ^ decTable1[(X1>> 8)&0xff] ^
							decTable2[(X0>>16)&0xff] ^ decTable3[(X3>>24)&0xff] ^ rkey[4+((i<<2)+2)];
					Y3 = decTable0[(X3>> 0)&0xff] ^ decTable1[(X2>> 8)&0xff] ^
							decTable2[(X1>>16)&0xff] ^ decTable3[(X0>>24)&0xff] ^ rkey[4+((i<<2)+3)];

					X0 = decTable0[(Y0>> 0)&0xff] ^ decTable1[(Y3>> 8)&0xff] ^
							decTable2[(Y2>>16)&0xff] ^ decTable3[(Y1>>24)&0xff] ^ rkey[4+(((i+1)<<2)+0)];
					X1 = decTable0[(Y1>> 0)&0xff] ^ decTable1[(Y0>> 8)&0xff] ^
							decTable2[(Y3>>16)&0xff] ^ decTable3[(Y2>>24)&0xff] ^ rkey[4+(((i+1)<<2)+1)];
					X2 = decTable0[(Y2>> 0)&0xff] ^ decTable1[(Y1>> 8)&0xff] ^
							decTable2[(Y0>>16)&0xff] ^ decTable3[(Y3>>24)&0xff] ^ rkey[4+(((i+1)<<2)+2)];
					X3 = decTable0[(Y3>> 0)&0xff] ^ decTable1[(Y2>> 8)&0xff] ^
							decTable2[(Y1>>16)&0xff] ^ decTable3[(Y0>>24)&0xff] ^ rkey[4+(((i+1)<<2)+3)];
				}

				Y0 = decTable0[(X0>> 0)&0xff] ^ decTable1[(X3>> 8)&0xff] ^
						decTable2[(X2>>16)&0xff] ^ decTable3[(X1>>24)&0xff] ^ rkey[4+((i<<2)+0)];
				Y1 = decTable0[(X1>> 0)&0xff] ^ decTable1[(X0>> 8)&0xff] ^
						decTable2[(X3>>16)&0xff] ^ decTable3[(X2>>24)&0xff] ^ rkey[4+((i<<2)+1)];
				Y2 = decTable0[(X2>> 0)&0xff] ^ decTable1[(X1>> 8)&0xff] ^
						decTable2[(X0>>16)&0xff] ^ decTable3[(X3>>24)&0xff] ^ rkey[4+((i<<2)+2)];
				Y3 = decTable0[(X3>> 0)&0xff] ^ decTable1[(X2>> 8)&0xff] ^
						decTable2[(X1>>16)&0xff] ^ decTable3[(X0>>24)&0xff] ^ rkey[4+((i<<2)+3)];

				// Final round: plain invSbox bytes placed in their shifted positions, with no
				// column mix, then the last round key.
				X0 = ((invSbox[(Y0>> 0)&0xff])& 0xff) << 0 ^ ((invSbox[(Y3>> 8)& 0xff]) & 0xff) << 8 ^
						((invSbox[(Y2>>16)& 0xff]) & 0xff) << 16 ^ ((invSbox[(Y1>>24)& 0xff]) & 0xff) << 24 ^ rkey[4+(((i+1)<<2)+0)];
				X1 = ((invSbox[(Y1>> 0)&0xff])& 0xff) << 0 ^ ((invSbox[(Y0>> 8)& 0xff]) & 0xff) << 8 ^
						((invSbox[(Y3>>16)& 0xff]) & 0xff) << 16 ^ ((invSbox[(Y2>>24)& 0xff]) & 0xff) << 24 ^ rkey[4+(((i+1)<<2)+1)];
				X2 = ((invSbox[(Y2>> 0)&0xff])& 0xff) << 0 ^ ((invSbox[(Y1>> 8)& 0xff]) & 0xff) << 8 ^
						((invSbox[(Y0>>16)& 0xff]) & 0xff) << 16 ^ ((invSbox[(Y3>>24)& 0xff]) & 0xff) << 24 ^ rkey[4+(((i+1)<<2)+2)];
				X3 = ((invSbox[(Y3>> 0)&0xff])& 0xff) << 0 ^ ((invSbox[(Y2>> 8)& 0xff]) & 0xff) << 8 ^
						((invSbox[(Y1>>16)& 0xff]) & 0xff) << 16 ^ ((invSbox[(Y0>>24)& 0xff]) & 0xff) << 24 ^ rkey[4+(((i+1)<<2)+3)];

				// CBC step: the block cipher output is XORed with the previous ciphertext, or with
				// iv for the first block.
				rec[0] = X0 ^ ivTemp[0];
				rec[1] = X1 ^ ivTemp[1];
				rec[2] = X2 ^ ivTemp[2];
				rec[3] = X3 ^ ivTemp[3];

				foo[p] 			= (byte)(rec[0]     );
				foo[p + 1]		= (byte)(rec[0] >>  8);
				foo[p + 2]		= (byte)(rec[0] >> 16);
				foo[p + 3]		= (byte)(rec[0] >> 24);
				foo[p + 4]		= (byte)(rec[1]     );
				foo[p + 4 + 1]	= (byte)(rec[1] >>  8);
				foo[p + 4 + 2]	= (byte)(rec[1] >> 16);
				foo[p + 4 + 3]	= (byte)(rec[1] >> 24);
				foo[p + 8]		= (byte)(rec[2]     );
				foo[p + 8 + 1]	= (byte)(rec[2] >>  8);
				foo[p + 8 + 2]	= (byte)(rec[2] >> 16);
				foo[p + 8 + 3]	= (byte)(rec[2] >> 24);
				foo[p + 12]		= (byte)(rec[3]     );
				foo[p + 12 + 1]	= (byte)(rec[3] >>  8);
				foo[p + 12 + 2]	= (byte)(rec[3] >> 16);
				foo[p + 12 + 3]	= (byte)(rec[3] >> 24);

				// The current ciphertext becomes the chaining value for the next block and, after
				// the loop, the returned iv.
				System.arraycopy(m, 0, ivTemp, 0, 4);

				temp += 16;
				p += 16;

				nblocks--;
			}
			// Stores the last ciphertext block into iv so a later call continues the same CBC
			// stream.
			iv[0] = (byte)(ivTemp[0]     );
			iv[1] = (byte)(ivTemp[0] >>  8);
			iv[2] = (byte)(ivTemp[0] >> 16);
			iv[3] = (byte)(ivTemp[0] >> 24);
			iv[4] = (byte)(ivTemp[1]     );
			iv[5] = (byte)(ivTemp[1] >>  8);
			iv[6] = (byte)(ivTemp[1] >> 16);
			iv[7] = (byte)(ivTemp[1] >> 24);
			iv[8] = (byte)(ivTemp[2]     );
			iv[9] = (byte)(ivTemp[2] >>  8);
			iv[10] = (byte)(ivTemp[2] >> 16);
			iv[11] = (byte)(ivTemp[2] >> 24);
			iv[12] = (byte)(ivTemp[3]     );
			iv[13] = (byte)(ivTemp[3] >>  8);
			iv[14] = (byte)(ivTemp[3] >> 16);
			iv[15] = (byte)(ivTemp[3] >> 24);
		} else {	// Encrypt
			// rec starts as iv and afterwards holds the previous ciphertext, which is XORed into
			// the next plaintext block.
			rec[0] = (int) ((iv[3]  & 0xff) << 24 | (iv[2]  & 0xff) << 16 | (iv[1]  & 0xff) << 8 | (iv[0]  & 0xff) << 0);
			rec[1] = (int) ((iv[7]  & 0xff) << 24 | (iv[6]  & 0xff) << 16 | (iv[5]  & 0xff) << 8 | (iv[4]  & 0xff) << 0);
			rec[2] = (int) ((iv[11] & 0xff) << 24 | (iv[10] & 0xff) << 16 | (iv[9]  & 0xff) << 8 | (iv[8]  & 0xff) << 0);
			rec[3] = (int) ((iv[15] & 0xff) << 24 | (iv[14] & 0xff) << 16 | (iv[13] & 0xff) << 8 | (iv[12] & 0xff) << 0);
			p = output_off;
			byte[] foo = output;
			int temp = input_off;
			byte[] foo2 = input;
			while (nblocks > 0) {

				int[] m = new int[4];
				m[0] = (int) ((foo2[temp + 3] & 0xff) << 24 | (foo2[temp + 2] & 0xff) << 16 | (foo2[temp + 1] & 0xff) << 8 | (foo2[temp + 0] & 0xff) << 0);
				m[1] = (int) ((foo2[temp + 7] & 0xff) << 24 | (foo2[temp + 6] & 0xff) << 16 | (foo2[temp + 5] & 0xff) << 8 | (foo2[temp + 4] & 0xff) << 0);
				m[2] = (int) ((foo2[temp + 11] & 0xff) << 24 | (foo2[temp + 10] & 0xff) << 16 | (foo2[temp + 9] & 0xff) << 8 | (foo2[temp + 8] & 0xff) << 0);
				m[3] = (int) ((foo2[temp + 15] & 0xff) << 24 | (foo2[temp + 14] & 0xff) << 16 | (foo2[temp + 13] & 0xff) << 8 | (foo2[temp + 12] & 0xff) << 0);

				// Plaintext, chaining value and first round key are combined in one step.
				int X0 = m[0] ^ rec[0] ^ rkey[0];
				int X1 = m[1] ^ rec[1] ^ rkey[1];
				int X2 = m[2] ^ rec[2] ^ rkey[2];
				int X3 = m[3] ^ rec[3] ^ rkey[3];

				int Y0, Y1, Y2, Y3;

				int i;
				// Same two-rounds-per-pass layout and round-key indices as decryption, but bytes
				// are taken from X1, X2, X3 in the forward row-shift order.
				for (i = 0; i < (nr - 2); i += 2) {
					Y0 = encTable0[(X0 >> 0) & 0xff] ^ encTable1[(X1 >> 8) & 0xff] ^
							encTable2[(X2 >> 16) & 0xff] ^ encTable3[(X3 >> 24) & 0xff] ^
							rkey[4 + ((i << 2) + 0)];
					Y1 = encTable0[(X1 >> 0) & 0xff] ^ encTable1[(X2 >> 8) & 0xff] ^
							encTable2[(X3 >> 16) & 0xff] ^ encTable3[(X0 >> 24) & 0xff] ^
							rkey[4 + ((i << 2) + 1)];
					Y2 = encTable0[(X2 >> 0) & 0xff] ^ encTable1[(X3 >> 8) & 0xff] ^
							encTable2[(X0 >> 16) & 0xff] ^ encTable3[(X1 >> 24) & 0xff] ^
							rkey[4 + ((i << 2) + 2)];
					Y3 = encTable0[(X3 >> 0) & 0xff] ^ encTable1[(X0 >> 8) & 0xff] ^
							encTable2[(X1 >> 16) & 0xff] ^ encTable3[(X2 >> 24) & 0xff] ^
							rkey[4 + ((i << 2) + 3)];

					X0 = encTable0[(Y0 >> 0) & 0xff] ^ encTable1[(Y1 >> 8) & 0xff] ^
							encTable2[(Y2 >> 16) & 0xff] ^ encTable3[(Y3 >> 24) & 0xff] ^
							rkey[4 + (((i + 1) << 2) + 0)];
					X1 = encTable0[(Y1 >> 0) & 0xff] ^ encTable1[(Y2 >> 8) & 0xff] ^
							encTable2[(Y3 >> 16) & 0xff] ^ encTable3[(Y0 >> 24) & 0xff] ^
							rkey[4 + (((i + 1) << 2) + 1)];
					X2 = encTable0[(Y2 >> 0) & 0xff] ^ encTable1[(Y3 >> 8) & 0xff] ^
							encTable2[(Y0 >> 16) & 0xff] ^ encTable3[(Y1 >> 24) & 0xff] ^
							rkey[4 + (((i + 1) << 2) + 2)];
					X3 = encTable0[(Y3 >> 0) & 0xff] ^ encTable1[(Y0 >> 8) & 0xff] ^
							encTable2[(Y1 >> 16) & 0xff] ^ encTable3[(Y2 >> 24) & 0xff] ^
							rkey[4 + (((i + 1) << 2) + 3)];
				}

				Y0 = encTable0[(X0 >> 0) & 0xff] ^ encTable1[(X1 >> 8) & 0xff] ^
						encTable2[(X2 >> 16) & 0xff] ^ encTable3[(X3 >> 24) & 0xff] ^
						rkey[4 + ((i << 2) + 0)];
				Y1 = encTable0[(X1 >> 0) & 0xff] ^ encTable1[(X2 >> 8) & 0xff] ^
						encTable2[(X3 >> 16) & 0xff] ^ encTable3[(X0 >> 24) & 0xff] ^
						rkey[4 + ((i << 2) + 1)];
				Y2 = encTable0[(X2 >> 0) & 0xff] ^ encTable1[(X3 >> 8) & 0xff] ^
						encTable2[(X0 >> 16) & 0xff] ^ encTable3[(X1 >> 24) & 0xff] ^
						rkey[4 + ((i << 2) + 2)];
				Y3 = encTable0[(X3 >> 0) & 0xff] ^ encTable1[(X0 >> 8) & 0xff] ^
						encTable2[(X1 >> 16) & 0xff] ^ encTable3[(X2 >> 24) & 0xff] ^
						rkey[4 + ((i << 2) + 3)];

				// Last round uses sbox bytes only, without the column mixing built into the
				// encryption tables.
				X0 = ((sbox[(Y0 >> 0) & 0xff]) & 0xff) << 0 ^ ((sbox[(Y1 >> 8) & 0xff]) & 0xff) << 8 ^
						((sbox[(Y2 >> 16) & 0xff]) & 0xff) << 16 ^ ((sbox[(Y3 >> 24) & 0xff]) & 0xff) << 24 ^
						rkey[4 + (((i + 1) << 2) + 0)];
				X1 = ((sbox[(Y1 >> 0) & 0xff]) & 0xff) << 0 ^ ((sbox[(Y2 >> 8) & 0xff]) & 0xff) << 8 ^
						((sbox[(Y3 >> 16) & 0xff]) & 0xff) << 16 ^ ((sbox[(Y0 >> 24) & 0xff]) & 0xff) << 24 ^
						rkey[4 + (((i + 1) << 2) + 1)];
				X2 = ((sbox[(Y2 >> 0) & 0xff]) & 0xff) << 0 ^ ((sbox[(Y3 >> 8) & 0xff]) & 0xff) << 8 ^
						((sbox[(Y0 >> 16) & 0xff]) & 0xff) << 16 ^ ((sbox[(Y1 >> 24) & 0xff]) & 0xff) << 24 ^
						rkey[4 + (((i + 1) << 2) + 2)];
				X3 = ((sbox[(Y3 >> 0) & 0xff]) & 0xff) << 0 ^ ((sbox[(Y0 >> 8) & 0xff]) & 0xff) << 8 ^
						((sbox[(Y1 >> 16) & 0xff]) & 0xff) << 16 ^ ((sbox[(Y2 >> 24) & 0xff]) & 0xff) << 24 ^
						rkey[4 + (((i + 1) << 2) + 3)];

				// The ciphertext block is kept in rec as the next chaining value.
				rec[0] = X0;
				rec[1] = X1;
				rec[2] = X2;
				rec[3] = X3;

				foo[p] 			= (byte)(rec[0]     );
				foo[p + 1]		= (byte)(rec[0] >>  8);
				foo[p + 2]		= (byte)(rec[0] >> 16);
				foo[p + 3]		= (byte)(rec[0] >> 24);
				foo[p + 4]		= (byte)(rec[1]     );
				foo[p + 4 + 1]	= (byte)(rec[1] >>  8);
				foo[p + 4 + 2]	= (byte)(rec[1] >> 16);
				foo[p + 4 + 3]	= (byte)(rec[1] >> 24);
				foo[p + 8]		= (byte)(rec[2]     );
				foo[p + 8 + 1]	= (byte)(rec[2] >>  8);
				foo[p + 8 + 2]	= (byte)(rec[2] >> 16);
				foo[p + 8 + 3]	= (byte)(rec[2] >> 24);
				foo[p + 12]		= (byte)(rec[3]     );
				foo[p + 12 + 1]	= (byte)(rec[3] >>  8);
				foo[p + 12 + 2]	= (byte)(rec[3] >> 16);
				foo[p + 12 + 3]	= (byte)(rec[3] >> 24);

				temp += 16;
				p += 16;
				nblocks--;
			}
			// iv ends as the last ciphertext block, or is rewritten unchanged when nblocks is 0.
			iv[0] = (byte)(rec[0]     );
			iv[1] = (byte)(rec[0] >>  8);
			iv[2] = (byte)(rec[0] >> 16);
			iv[3] = (byte)(rec[0] >> 24);
			iv[4] = (byte)(rec[1]     );
			iv[5] = (byte)(rec[1] >>  8);
			iv[6] = (byte)(rec[1] >> 16);
			iv[7] = (byte)(rec[1] >> 24);
			iv[8] = (byte)(rec[2]     );
			iv[9] = (byte)(rec[2] >>  8);
			iv[10] = (byte)(rec[2] >> 16);
			iv[11] = (byte)(rec[2] >> 24);
			iv[12] = (byte)(rec[3]     );
			iv[13] = (byte)(rec[3] >>  8);
			iv[14] = (byte)(rec[3] >> 16);
			iv[15] = (byte)(rec[3] >> 24);
		}
	}

	/**
	 * Builds all ten tables on the first call and returns 0; later calls return 0 at once. It must
	 * run before any other method, or their reads of the static arrays throw NullPointerException.
	 */
	public static int initTables() {
		int i;

		if (initialized != 0) return 0;

		sbox = new byte[256];
		invSbox = new byte[256];
		encTable0 = new int[256];
		encTable1 = new int[256];
		encTable2 = new int[256];
		encTable3 = new int[256];
		decTable0 = new int[256];
		decTable1 = new int[256];
		decTable2 = new int[256];
		decTable3 = new int[256];

		if (sbox == null || invSbox == null || encTable0 == null || encTable1 == null || encTable2 == null || encTable3 == null || decTable0 == null || decTable1 == null ||
				decTable2 == null || decTable3 == null) {
			invSbox = null;
			sbox = null;
			encTable3 = null;
			encTable2 = null;
			encTable1 = null;
			encTable0 = null;
			decTable3 = null;
			decTable2 = null;
			decTable1 = null;
			decTable0 = null;
			return -1;
		}

		// Counts i down from 255 to 0, so both strings must hold at least 256 characters.
		for (i = 256; i-- != 0; ) {
			sbox[i] = (byte) sboxText.charAt(i);
			invSbox[i] = (byte) invSboxText.charAt(i);
		}
		for (i = 256; i-- != 0; ) {
			// x and y are sign-extended bytes; only their low 8 bits matter, since every use below
			// masks with 0xff.
			int x = (byte) sbox[i];
			int y = (byte) invSbox[i];

			// Doubles the substituted byte in GF(2^8): shift left and, when bit 7 was set, XOR
			// 0x1B, the low byte of the reduction 0x11b. Bits pushed above bit 7 are masked off
			// when the word is packed.
			x <<= 1;
			if ((sbox[i] & 0x80) != 0)
				x ^= 0x1B;
			// y becomes twice the inverse-substituted byte by the same shift-and-reduce rule.
			y = (byte) (y << 1);
			if ((invSbox[i] & 0x80) != 0)
				y ^= 0x1B;

			// Packs the column (2s, s, s, 3s) for s = sbox[i], 2s in the low byte and 3s = 2s ^ s
			// in the high byte: substitution and column mix for one byte in a single word.
			int encTable0I = (((((x ^ (byte) sbox[i])) & 0xff) << 24) |
					(((byte) sbox[i]	& 0xff) << 16) |
					(((byte) sbox[i]	& 0xff) << 8) |
					((x			& 0xff) << 0));

			encTable0[i]  = 	encTable0I;
			// The rotations give the same column for bytes in the other three rows, so the round
			// code needs no per-row multiplication.
			encTable1[i]  = 	encTable0I << 8 | encTable0I >>> 24;
			encTable2[i] =		encTable0I << 16 | encTable0I >>> 16;
			encTable3[i] = 		encTable0I << 24 | encTable0I >>> 8;

			// x keeps 2v for v = invSbox[i]; the next two doublings give y = 4v and then 8v, with
			// t keeping 4v.
			x = y;

			y <<= 1;
			if ((x & 0x80) != 0)
				y ^= 0x1B;

			int t = y;
			y <<= 1;
			if ((t & 0x80) != 0)
				y ^= 0x1B;

			// From low byte to high this packs 8v^4v^2v, 8v^v, 8v^4v^v and 8v^2v^v, i.e. v times
			// 0x0e, 0x09, 0x0d and 0x0b: inverse substitution and inverse column mix in one word.
			decTable0[i] =	(((((y ^ x ^ (byte) invSbox[i])) & 0xff) << 24) |
					((((y ^ t ^ (byte) invSbox[i])) & 0xff) << 16) |
					((((y  ^ (byte) invSbox[i])) & 0xff) << 8) |
					((((y ^ t ^ x)) & 0xff) << 0));

			// Each decryption table is the previous one rotated left by 8 bits, matching the
			// rotations used for the encryption tables.
			decTable1[i] = decTable0[i] << 8 | decTable0[i] >>> 24;
			decTable2[i] = decTable1[i] << 8 | decTable1[i] >>> 24;
			decTable3[i] = decTable2[i] << 8 | decTable2[i] >>> 24;
		}

		// Set only after every table entry is filled.
		initialized = 1;

		return 0;
	}
}
