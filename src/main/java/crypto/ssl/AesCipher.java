package crypto.ssl;

public final class AesCipher {

	private static byte[]	sbox, invSbox;
	private static int[]	encTable0, encTable1, encTable2, encTable3, decTable0, decTable1, decTable2, decTable3;
	private static int		initialized	= 0;
	private static String	sboxText	= "";
	private static String	invSboxText	= "";

	public static int aes_KeySchedule(byte[] key, int keysize, int[] rkey) {

		int i = keysize - 1, k = ((keysize << 2) + 28) - 1;

		int RCon = 1;
		rkey[0] = (int) (((key[3] & 0xff) << 24) | ((key[2] & 0xff) << 16) | ((key[1] & 0xff) <<  8)
						| ((key[0] & 0xff) <<  0));
		rkey[1] = (int) (((key[7] & 0xff) << 24) | ((key[6] & 0xff) << 16) | ((key[5] & 0xff) <<  8)
						| ((key[4] & 0xff) <<  0));
		rkey[2] = (int) (((key[11]& 0xff) << 24) | ((key[10]& 0xff) << 16) | ((key[9] & 0xff) <<  8)
						| ((key[8] & 0xff) <<  0));
		rkey[3] = (int) (((key[15]& 0xff) << 24) | ((key[14]& 0xff) << 16) | ((key[13]& 0xff) <<  8)
						| ((key[12]& 0xff) <<  0));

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
			int temp = rkey[i++];
			if ((byte) (i % keysize) == 0) {
				temp = (int) (((sbox[(temp >>  8) & 0xff] & 0xff) <<  0) ^
							((sbox[(temp >> 16) & 0xff] & 0xff) <<  8) ^
							((sbox[(temp >> 24) & 0xff] & 0xff) << 16) ^
							((sbox[(temp >>  0) & 0xff] & 0xff) << 24));
				temp ^= RCon;
				RCon <<= 1;
				if ((RCon & 0x100) != 0)
					RCon = 0x1b;
			} else if (keysize == 8 && (byte) (i % keysize) == 4) {
				temp = (int) (((sbox[(temp >>  0) & 0xff] & 0xff) <<  0) ^
							((sbox[(temp >> 8) & 0xff] & 0xff) <<  8) ^
							((sbox[(temp >> 16) & 0xff] & 0xff) << 16) ^
							((sbox[(temp >> 24) & 0xff] & 0xff) << 24));
			}
			rkey[i] = rkey[i - (keysize)] ^ temp;
		} while (i < k);

		return 0;
	}

	public static int prepareDecryptKey(byte[] key, int keysize, int[] rkey) {
		int i = 0, j, k, arrayIndex;
		int rounds = keysize+6;
		int temp;

		arrayIndex = aes_KeySchedule(key, keysize, rkey);
		if (arrayIndex != 0)
			return arrayIndex;

		j = rounds << 2;

		// reverse the order of the round keys
		for (i= 0; i < j; i+=4,j-=4) {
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

		int		p;
		int[]	rec		= new int[4];
		int[]	ivTemp	= new int[4];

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
				int[] m = new int[4];
				m[0] = (int) ((foo2[temp + 3] & 0xff) << 24 | (foo2[temp + 2] & 0xff) << 16 | (foo2[temp + 1] & 0xff) << 8 | (foo2[temp + 0] & 0xff) << 0);
				m[1] = (int) ((foo2[temp + 7] & 0xff) << 24 | (foo2[temp + 6] & 0xff) << 16 | (foo2[temp + 5] & 0xff) << 8 | (foo2[temp + 4] & 0xff) << 0);
				m[2] = (int) ((foo2[temp + 11] & 0xff) << 24 | (foo2[temp + 10] & 0xff) << 16 | (foo2[temp + 9] & 0xff) << 8 | (foo2[temp + 8] & 0xff) << 0);
				m[3] = (int) ((foo2[temp + 15] & 0xff) << 24 | (foo2[temp + 14] & 0xff) << 16 | (foo2[temp + 13] & 0xff) << 8 | (foo2[temp + 12] & 0xff) << 0);

				int X0 = m[0] ^ rkey[0];
				int X1 = m[1] ^ rkey[1];
				int X2 = m[2] ^ rkey[2];
				int X3 = m[3] ^ rkey[3];

				int Y0, Y1, Y2, Y3;

				int i;
				for (i = 0; i < (nr - 2); i += 2) {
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

				X0 = ((invSbox[(Y0>> 0)&0xff])& 0xff) << 0 ^ ((invSbox[(Y3>> 8)& 0xff]) & 0xff) << 8 ^
						((invSbox[(Y2>>16)& 0xff]) & 0xff) << 16 ^ ((invSbox[(Y1>>24)& 0xff]) & 0xff) << 24 ^ rkey[4+(((i+1)<<2)+0)];
				X1 = ((invSbox[(Y1>> 0)&0xff])& 0xff) << 0 ^ ((invSbox[(Y0>> 8)& 0xff]) & 0xff) << 8 ^
						((invSbox[(Y3>>16)& 0xff]) & 0xff) << 16 ^ ((invSbox[(Y2>>24)& 0xff]) & 0xff) << 24 ^ rkey[4+(((i+1)<<2)+1)];
				X2 = ((invSbox[(Y2>> 0)&0xff])& 0xff) << 0 ^ ((invSbox[(Y1>> 8)& 0xff]) & 0xff) << 8 ^
						((invSbox[(Y0>>16)& 0xff]) & 0xff) << 16 ^ ((invSbox[(Y3>>24)& 0xff]) & 0xff) << 24 ^ rkey[4+(((i+1)<<2)+2)];
				X3 = ((invSbox[(Y3>> 0)&0xff])& 0xff) << 0 ^ ((invSbox[(Y2>> 8)& 0xff]) & 0xff) << 8 ^
						((invSbox[(Y1>>16)& 0xff]) & 0xff) << 16 ^ ((invSbox[(Y0>>24)& 0xff]) & 0xff) << 24 ^ rkey[4+(((i+1)<<2)+3)];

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

				System.arraycopy(m, 0, ivTemp, 0, 4);

				temp += 16;
				p += 16;

				nblocks--;
			}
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

				int X0 = m[0] ^ rec[0] ^ rkey[0];
				int X1 = m[1] ^ rec[1] ^ rkey[1];
				int X2 = m[2] ^ rec[2] ^ rkey[2];
				int X3 = m[3] ^ rec[3] ^ rkey[3];

				int Y0, Y1, Y2, Y3;

				int i;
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

		for (i = 256; i-- != 0; ) {
			sbox[i] = (byte) sboxText.charAt(i);
			invSbox[i] = (byte) invSboxText.charAt(i);
		}
		for (i = 256; i-- != 0; ) {
			int x = (byte) sbox[i];
			int y = (byte) invSbox[i];

			x <<= 1;
			if ((sbox[i] & 0x80) != 0)
				x ^= 0x1B;
			y = (byte) (y << 1);
			if ((invSbox[i] & 0x80) != 0)
				y ^= 0x1B;

			int encTable0I = (((((x ^ (byte) sbox[i])) & 0xff) << 24) |
					(((byte) sbox[i]	& 0xff) << 16) |
					(((byte) sbox[i]	& 0xff) << 8) |
					((x			& 0xff) << 0));

			encTable0[i]  = 	encTable0I;
			encTable1[i]  = 	encTable0I << 8 | encTable0I >>> 24;
			encTable2[i] =		encTable0I << 16 | encTable0I >>> 16;
			encTable3[i] = 		encTable0I << 24 | encTable0I >>> 8;

			x = y;

			y <<= 1;
			if ((x & 0x80) != 0)
				y ^= 0x1B;

			int t = y;
			y <<= 1;
			if ((t & 0x80) != 0)
				y ^= 0x1B;

			decTable0[i] =	(((((y ^ x ^ (byte) invSbox[i])) & 0xff) << 24) |
					((((y ^ t ^ (byte) invSbox[i])) & 0xff) << 16) |
					((((y  ^ (byte) invSbox[i])) & 0xff) << 8) |
					((((y ^ t ^ x)) & 0xff) << 0));

			decTable1[i] = decTable0[i] << 8 | decTable0[i] >>> 24;
			decTable2[i] = decTable1[i] << 8 | decTable1[i] >>> 24;
			decTable3[i] = decTable2[i] << 8 | decTable2[i] >>> 24;
		}

		initialized = 1;

		return 0;
	}
}
