/*
 * Computes a SHA-256 digest step by step over an int[27] state that the caller owns. doInit loads
 * the starting hash words, doUpdate absorbs bytes in any number of calls, and doFinal pads the
 * message, writes the 32-byte digest and zeroes the state. Words 0-15 buffer the current 64-byte
 * block as big-endian ints, and 16-23 hold the running hash. Words 24 and 25 hold the high and low
 * halves of the bit length, and 26 counts buffered bytes (0-63). compress overwrites words 0-15,
 * so calls must run as init, then updates, then final.
 */
package crypto.ssl;

public final class Sha256 {
    /**
     * The 64 per-round constants, one added in each round. compress reads them at i, i + 16, i +
     * 32 and i + 48 across its four 16-round passes.
     */
    private static int[] roundConstants = { 1116352408, 1899447441, -1245643825,
        -373957723, 961987163, 1508970993, -1841331548, -1424204075,
        -670586216, 310598401, 607225278, 1426881987, 1925078388,
        -2132889090, -1680079193, -1046744716, -459576895, -272742522,
        264347078, 604807628, 770255983, 1249150122, 1555081692, 1996064986,
        -1740746414, -1473132947, -1341970488, -1084653625, -958395405,
        -710438585, 113926993, 338241895, 666307205, 773529912, 1294757372,
        1396182291, 1695183700, 1986661051, -2117940946, -1838011259,
        -1564481375, -1474664885, -1035236496, -949202525, -778901479,
        -694614492, -200395387, 275423344, 430227734, 506948616, 659060556,
        883997877, 958139571, 1322822218, 1537002063, 1747873779, 1955562222,
        2024104815, -2067236844, -1933114872, -1866530822, -1538233109,
        -1090935817, -965641998 };
    /**
     * Constante de Preenchimento.
     */
    private static byte[] PADDING = (byte[]) null;

    static {
        // Constantes de 64 Bits (80 Elementos), Nao Usadas.
        long[] WT = {0x428A2F98D728AE22l, 0x7137449123EF65CDl, 0xB5C0FBCFEC4D3B2Fl, 0xE9B5DBA58189DBBCl,
            0x3956C25BF348B538l, 0x59F111F1B605D019l, 0x923F82A4AF194F9Bl, 0xAB1C5ED5DA6D8118l,
            0xD807AA98A3030242l, 0x12835B0145706FBEl, 0x243185BE4EE4B28Cl, 0x550C7DC3D5FFB4E2l,
            0x72BE5D74F27B896Fl, 0x80DEB1FE3B1696B1l, 0x9BDC06A725C71235l, 0xC19BF174CF692694l,
            0xE49B69C19EF14AD2l, 0xEFBE4786384F25E3l, 0x0FC19DC68B8CD5B5l, 0x240CA1CC77AC9C65l,
            0x2DE92C6F592B0275l, 0x4A7484AA6EA6E483L, 0x5CB0A9DCBD41FBD4L, 0x76F988DA831153B5L,
            0x983E5152EE66DFABL, 0xA831C66D2DB43210L, 0xB00327C898FB213FL, 0xBF597FC7BEEF0EE4L,
            0xC6E00BF33DA88FC2L, 0xD5A79147930AA725L, 0x06CA6351E003826FL, 0x142929670A0E6E70L,
            0x27B70A8546D22FFCL, 0x2E1B21385C26C926L, 0x4D2C6DFC5AC42AEDL, 0x53380D139D95B3DFL,
            0x650A73548BAF63DEL, 0x766A0ABB3C77B2A8L, 0x81C2C92E47EDAEE6L, 0x92722C851482353BL,
            0xA2BFE8A14CF10364L, 0xA81A664BBC423001L, 0xC24B8B70D0F89791L, 0xC76C51A30654BE30L,
            0xD192E819D6EF5218L, 0xD69906245565A910L, 0xF40E35855771202AL, 0x106AA07032BBD1B8L,
            0x19A4C116B8D2D0C8L, 0x1E376C085141AB53L, 0x2748774CDF8EEB99L, 0x34B0BCB5E19B48A8L,
            0x391C0CB3C5C95A63L, 0x4ED8AA4AE3418ACBL, 0x5B9CCA4F7763E373L, 0x682E6FF3D6B2B8A3L,
            0x748F82EE5DEFB2FCL, 0x78A5636F43172F60L, 0x84C87814A1F0AB72L, 0x8CC702081A6439ECL,
            0x90BEFFFA23631E28L, 0xA4506CEBDE82BDE9L, 0xBEF9A3F7B2C67915L, 0xC67178F2E372532BL,
            0xCA273ECEEA26619CL, 0xD186B8C721C0C207L, 0xEADA7DD6CDE0EB1EL, 0xF57D4F7FEE6ED178L,
            0x06F067AA72176FBAL, 0x0A637DC5A2C898A6L, 0x113F9804BEF90DAEL, 0x1B710B35131C471BL,
            0x28DB77F523047D84L, 0x32CAAB7B40C72493L, 0x3C9EBE0A15C9BEBCL, 0x431D67C49C100D4CL,
            0x4CC5D4BECB3E42B6L, 0x597F299CFC657E2AL, 0x5FCB6FAB3AD6FAECL, 0x6C44198C4A475817L,
        };
        // Only element 0 is non-zero: -128 as a byte is 0x80, the single set bit that starts the
        // padding. doFinal places it right after the last message byte, and the zero elements add
        // nothing in its case 1-3 branches.
        PADDING = new byte[] { -128, 0, 0, 0, 0, 0, 0, 0 };
    }

    /**
     * Calcula a Digestao para 64 Bytes de Mensagem
     * @param mds Registradores Da Codigo de Autenticacao 
     */
    private static void compress(int[] mds) {
        // Copies the eight hash words into working variables w0..w7. The 64 rounds mix these, and
        // the feed-forward at the end adds them back into mds[16..23].
        int w0 = mds[16];
        int w1 = mds[17];
        int w2 = mds[18];
        int w3 = mds[19];
        int w4 = mds[20];
        int w5 = mds[21];
        int w6 = mds[22];
        int w7 = mds[23];
        int i = 0;
        // Rounds 0-15 use message words mds[0..15] unchanged, as packed big-endian by doUpdate or
        // doFinal.
        for (; i < 16; i++) {
            // Each (x >> r & mask | x << (32 - r)) is a 32-bit right rotation by r. The mask
            // clears the sign bits that the arithmetic shift copies in; for r = 6, mask 0x3FFFFFF
            // keeps the low 26 bits. k, m and n rotate w4 by 6, 11 and 25 to form Sigma1.
            int k = w4 >> 6 & 0x3FFFFFF | w4 << 26;
            int m = w4 >> 11 & 0x1FFFFF | w4 << 21;
            int n = w4 >> 25 & 0x7F | w4 << 7;
            // t1 = h + Sigma1(e) + Ch(e, f, g) + K[i] + W[i]. (w4 ^ 0xFFFFFFFF) is ~w4, so Ch
            // takes each bit from w5 where w4 is 1 and from w6 where it is 0. All sums wrap modulo
            // 2^32 through int overflow, as the hash requires.
            int t1 = w7 + (k ^ m ^ n) + (w4 & w5 ^ (w4 ^ 0xFFFFFFFF) & w6) + roundConstants[i] + mds[i];
            // Rotations of w0 by 2, 13 and 22 form Sigma0.
            k = w0 >> 2 & 0x3FFFFFFF | w0 << 30;
            m = w0 >> 13 & 0x7FFFF | w0 << 19;
            n = w0 >> 22 & 0x3FF | w0 << 10;
            int t2 = k ^ m ^ n;
            // Majority of w0, w1 and w2: each result bit is the value that at least two of the
            // three hold.
            k = w0 & w1 ^ w0 & w2 ^ w1 & w2;

            t2 += k;
            // The working variables shift down one place; only w4 and w0 take new values, from w3
            // + t1 and t1 + t2.
            w7 = w6;
            w6 = w5;
            w5 = w4;
            w4 = w3 + t1;
            w3 = w2;
            w2 = w1;
            w1 = w0;
            w0 = t1 + t2;
        }
        // Rounds 16-31. This loop and the two after it differ only in the constant offset: 16, 32
        // or 48. Each step first extends the message schedule in place, using mds[0..15] as a ring
        // of the last 16 words. Afterwards mds[0..15] no longer holds the input block.
        for (i = 0; i < 16;) {
            // Slot i holds W[t-16], so slot (i + 14) & 0xF is W[t-2], (i + 1) & 0xF is W[t-15] and
            // (i + 9) & 0xF is W[t-7]. For example, at i = 0 (t = 16) slots 14, 1 and 9 hold
            // W[14], W[1] and W[9].
            int k = mds[(i + 14 & 0xF)];
            int t1 = k >> 17 & 0x7FFF | k << 15;
            int sigma = k >> 19 & 0x1FFF | k << 13;
            // Masking 0x3FFFFF after >> 10 makes this a logical shift, so sigma1 of W[t-2] =
            // rotr17 ^ rotr19 ^ shr10.
            int part = k >> 10 & 0x3FFFFF;
            t1 = t1 ^ sigma ^ part;
            k = mds[(i + 1 & 0xF)];
            sigma = k >> 7 & 0x1FFFFFF | k << 25;
            part = k >> 18 & 0x3FFF | k << 14;
            // Likewise shr3 completes sigma0 of W[t-15] = rotr7 ^ rotr18 ^ shr3.
            int shift = k >> 3 & 0x1FFFFFFF;
            sigma = sigma ^ part ^ shift;
            k = mds[(i + 9 & 0xF)];
            t1 += k;
            t1 += sigma;
            k = mds[i];
            t1 += k;
            // W[t] replaces W[t-16] in slot i, which no later step needs.
            mds[i] = t1;
            k = w4 >> 6 & 0x3FFFFFF | w4 << 26;
            int m = w4 >> 11 & 0x1FFFFF | w4 << 21;
            int n = w4 >> 25 & 0x7F | w4 << 7;
            // Same round body as in the first loop, now using the freshly computed W[t] and
            // constant i + 16.
            int sum = w7 + (k ^ m ^ n) + (w4 & w5 ^ (w4 ^ 0xFFFFFFFF) & w6) + roundConstants[(i + 16)];
            k = mds[i];
            t1 = sum + k;
            k = w0 >> 2 & 0x3FFFFFFF | w0 << 30;
            m = w0 >> 13 & 0x7FFFF | w0 << 19;
            n = w0 >> 22 & 0x3FF | w0 << 10;
            int t2 = k ^ m ^ n;
            k = w0 & w1 ^ w0 & w2 ^ w1 & w2;

            t2 += k;
            w7 = w6;
            w6 = w5;
            w5 = w4;
            w4 = w3 + t1;
            w3 = w2;
            w2 = w1;
            w1 = w0;
            w0 = t1 + t2;
            i++;
        }
        // Rounds 32-47, with the same schedule and round body.
        for (i = 0; i < 16;) {
            int k = mds[(i + 14 & 0xF)];
            int t1 = k >> 17 & 0x7FFF | k << 15;
            int sigma = k >> 19 & 0x1FFF | k << 13;
            int part = k >> 10 & 0x3FFFFF;
            t1 = t1 ^ sigma ^ part;
            k = mds[(i + 1 & 0xF)];
            sigma = k >> 7 & 0x1FFFFFF | k << 25;
            part = k >> 18 & 0x3FFF | k << 14;
            int shift = k >> 3 & 0x1FFFFFFF;
            sigma = sigma ^ part ^ shift;
            k = mds[(i + 9 & 0xF)];
            t1 += k;
            t1 += sigma;
            k = mds[i];
            t1 += k;
            mds[i] = t1;
            k = w4 >> 6 & 0x3FFFFFF | w4 << 26;
            int m = w4 >> 11 & 0x1FFFFF | w4 << 21;
            int n = w4 >> 25 & 0x7F | w4 << 7;
            int sum = w7 + (k ^ m ^ n) + (w4 & w5 ^ (w4 ^ 0xFFFFFFFF) & w6) + roundConstants[(i + 32)];
            k = mds[i];
            t1 = sum + k;
            k = w0 >> 2 & 0x3FFFFFFF | w0 << 30;
            m = w0 >> 13 & 0x7FFFF | w0 << 19;
            n = w0 >> 22 & 0x3FF | w0 << 10;
            int t2 = k ^ m ^ n;
            k = w0 & w1 ^ w0 & w2 ^ w1 & w2;

            t2 += k;
            w7 = w6;
            w6 = w5;
            w5 = w4;
            w4 = w3 + t1;
            w3 = w2;
            w2 = w1;
            w1 = w0;
            w0 = t1 + t2;
            i++;
        }
        // Rounds 48-63, the last pass.
        for (i = 0; i < 16;) {
            int k = mds[(i + 14 & 0xF)];
            int t1 = k >> 17 & 0x7FFF | k << 15;
            int sigma = k >> 19 & 0x1FFF | k << 13;
            int part = k >> 10 & 0x3FFFFF;
            t1 = t1 ^ sigma ^ part;
            k = mds[(i + 1 & 0xF)];
            sigma = k >> 7 & 0x1FFFFFF | k << 25;
            part = k >> 18 & 0x3FFF | k << 14;
            int shift = k >> 3 & 0x1FFFFFFF;
            sigma = sigma ^ part ^ shift;
            k = mds[(i + 9 & 0xF)];
            t1 += k;
            t1 += sigma;
            k = mds[i];
            t1 += k;
            mds[i] = t1;
            k = w4 >> 6 & 0x3FFFFFF | w4 << 26;
            int m = w4 >> 11 & 0x1FFFFF | w4 << 21;
            int n = w4 >> 25 & 0x7F | w4 << 7;
            int sum = w7 + (k ^ m ^ n) + (w4 & w5 ^ (w4 ^ 0xFFFFFFFF) & w6) + roundConstants[(i + 48)];
            k = mds[i];
            t1 = sum + k;
            k = w0 >> 2 & 0x3FFFFFFF | w0 << 30;
            m = w0 >> 13 & 0x7FFFF | w0 << 19;
            n = w0 >> 22 & 0x3FF | w0 << 10;
            int t2 = k ^ m ^ n;
            k = w0 & w1 ^ w0 & w2 ^ w1 & w2;

            t2 += k;
            w7 = w6;
            w6 = w5;
            w5 = w4;
            w4 = w3 + t1;
            w3 = w2;
            w2 = w1;
            w1 = w0;
            w0 = t1 + t2;
            i++;
        }
        // Feed-forward: each working variable is added into its hash word modulo 2^32. This gives
        // the chained state for the next block, or the digest after the last block.
        mds[16] = (mds[16] + w0);
        mds[17] = (mds[17] + w1);
        mds[18] = (mds[18] + w2);
        mds[19] = (mds[19] + w3);
        mds[20] = (mds[20] + w4);
        mds[21] = (mds[21] + w5);
        mds[22] = (mds[22] + w6);
        mds[23] = (mds[23] + w7);
    }

    /**
     * Inicializa as Variaveis da Digestao Sha256 e Contadores.
     * @param mds Dados de Tamanho: 27
     */
    public static void doInit(int[] mds) {
        // Starting hash words H0..H7 go into mds[16..23]. mds needs at least 27 elements, or the
        // writes to indexes 24-26 throw ArrayIndexOutOfBoundsException.
        mds[16] = 1779033703;
        mds[17] = -1150833019;
        mds[18] = 1013904242;
        mds[19] = -1521486534;
        mds[20] = 1359893119;
        mds[21] = -1694144372;
        mds[22] = 528734635;
        mds[23] = 1541459225;
        // Zero the bit length (24 high, 25 low) and the buffered byte count. Words 0-15 need no
        // clearing, because doUpdate and doFinal write each word before compress reads it.
        mds[24] = 0;
        mds[25] = 0;
        mds[26] = 0;
    }

    /**
     * *Metodo Responsavel por Atualizar o Calculo da Digestao Sha256 da Mensagen.
     * @param mds Estado da Digestao
     * @param ss Dados Da Mensagen
     * @param i Tamanho de Dados: Comprimento da Operacao
     */
    public static void doUpdate(int[] mds, byte[] ss, int i) {
        // pos walks ss from index 0, so input always starts at ss[0]. i is the number of bytes
        // read, and ss must hold at least i bytes.
        int pos = 0;
        int wordIndex = 0;
        int byteIndex = 0;
        int len = i;
        // Nothing to absorb; the state and counters stay unchanged.
        if (len == 0) {
            return;
        }
        // Message length in bits; for example, i = 3 adds 24 to the counter.
        int bits = len << 3;
        // The low word wrapped, so carry into the high word. A wrap happened exactly when the old
        // unsigned value is greater than the new one. For example, mds[25] = 0xFFFFFFF8 plus 16
        // gives 8; since 4294967288 > 8, mds[24] gains 1.
        if (((mds[25] & 0xFFFFFFFFL) > ((long) mds[25] + (long) bits
                & 0xFFFFFFFFL))) {
            mds[24]++;
        }
        mds[25] = mds[25] + bits;
        // Bytes remain buffered from an earlier call, and wordIndex and byteIndex locate the next
        // free byte. For example, 6 buffered bytes give word 1, byte 2.
        if (mds[26] != 0) {
            wordIndex = mds[26] >> 2;
            byteIndex = mds[26] & 0x3;
            // The new bytes do not complete the 64-byte block, so they are only packed into
            // mds[0..15] and nothing is compressed. mds[26] is updated to the new total first.
            if (mds[26] + len < 64) {
                mds[26] = mds[26] + len;
                // All new bytes fit inside the current partial word. The switch falls through from
                // the first free byte, placing bytes at shifts 24, 16 and 8, and returns once len
                // reaches zero.
                if (byteIndex + len < 4) {
                    int value = mds[wordIndex];
                    switch(byteIndex){
                        case 0 :
                            // At byteIndex 0 the word is assigned rather than ORed, because the
                            // slot may still hold schedule data left by compress.
                            value = (ss[(pos++)] & 0xFF) << 24;
                            len--;
                            if (len == 0) {
                                mds[wordIndex] = value;
                                return;
                            }
                        case 1 :
                            value |= (ss[(pos++)] & 0xFF) << 16;
                            len--;
                            if (len == 0) {
                                mds[wordIndex] = value;
                                return;
                            }
                        case 2 :
                            value |= (ss[(pos++)] & 0xFF) << 8;
                            len--;
                            if (len == 0) {
                                mds[wordIndex] = value;
                                return;
                            }
                        case 3 :
                            value |= ss[pos] & 0xFF;
                    }
                    mds[wordIndex] = value;
                    return;
                } else {
                    int tail = 0;
                    int total;
                    int end;
                    // total is the new count (old count + len). end is the number of whole words
                    // after this call, and tail is the byte count of the last partial word. For
                    // example, 6 buffered and 9 new give total 15: the rest of word 1 takes 2
                    // bytes, word 2 takes 4, and word 3 gets tail = 3.
                    tail = (total = mds[26]) & 0x3;
                    end = total >> 2;
                    int value = mds[wordIndex];
                    // Fill the current word to its end by falling through from byteIndex.
                    // byteIndex + len >= 4 guarantees enough input bytes for this.
                    switch(byteIndex){
                        case 0 :
                            value = (ss[(pos++)] & 0xFF) << 8 << 16;
                        case 1 :
                            value |= (ss[(pos++)] & 0xFF) << 16;
                        case 2 :
                            value |= (ss[(pos++)] & 0xFF) << 8 & 0xFFFF;
                        case 3 :
                            value |= ss[(pos++)] & 0xFF & 0xFFFF;
                    }
                    mds[wordIndex] = value;
                    wordIndex++;
                    // Whole words, big-endian: ss[pos] becomes the top byte.
                    for (/**/; wordIndex < end; wordIndex++) {
                        value = 0 | ss[(pos + 3)] & 0xFF & 0xFFFF | (ss[(pos + 2)] & 0xFF) << 8 & 0xFFFF | (ss[(pos + 1)] & 0xFF) << 16
                                | (ss[(pos + 0)] & 0xFF) << 8 << 16;
                        pos += 4;
                        mds[wordIndex] = value;
                    }
                    // Trailing bytes start a new word with zeros in its unused low bytes. This
                    // keeps later ORs in the byteIndex 1-3 cases correct.
                    if (tail != 0) {
                        value = 0;
                        switch(tail){
                            case 3 :
                                value |= (ss[(pos + 2)] & 0xFF) << 8 & 0xFFFF;
                            case 2 :
                                value |= (ss[(pos + 1)] & 0xFF) << 16;
                            case 1 :
                                value |= (ss[(pos + 0)] & 0xFF) << 8 << 16;
                        }
                        mds[wordIndex] = value;
                    }
                    return;
                }
            } else {
                // The new bytes reach or pass the block end. The current word and any words up to
                // 15 are completed, the block is compressed, and the remaining input continues
                // below.
                int value = mds[wordIndex];
                switch(byteIndex){
                    case 0 :
                        value = (ss[(pos++)] & 0xFF) << 8 << 16;
                    case 1 :
                        value |= (ss[(pos++)] & 0xFF) << 16;
                    case 2 :
                        value |= (ss[(pos++)] & 0xFF) << 8 & 0xFFFF;
                    case 3 :
                        value |= ss[(pos++)] & 0xFF & 0xFFFF;
                }
                mds[wordIndex] = value;
                wordIndex++;
                for (/**/; wordIndex < 16; wordIndex++) {
                    value = 0 | ss[(pos + 3)] & 0xFF & 0xFFFF | (ss[(pos + 2)] & 0xFF) << 8 & 0xFFFF | (ss[(pos + 1)] & 0xFF) << 16
                            | (ss[(pos + 0)] & 0xFF) << 8 << 16;
                    pos += 4;
                    mds[wordIndex] = value;
                }
                // Subtract exactly the bytes used to fill the block: 64 minus the old count, which
                // mds[26] still holds here. For example, 60 buffered and 10 new leave 6.
                len -= 64 - mds[26];
                compress(mds);
                mds[26] = 0;
            }
        }
        // Whole 64-byte blocks are read straight from ss: each inner pass packs four words, and
        // four passes fill mds[0..15].
        while (len >= 64) {
            wordIndex = 0;
            for (int count = 0x4; count != 0; count--) {
                mds[wordIndex] = 0 | ss[(pos + 3)] & 0xFF & 0xFFFF | (ss[(pos + 2)] & 0xFF) << 8 & 0xFFFF | (ss[(pos + 1)] & 0xFF) << 16
                        | (ss[(pos + 0)] & 0xFF) << 8 << 16;
                mds[(wordIndex + 1)] = 0 | ss[(pos + 4 + 3)] & 0xFF & 0xFFFF | (ss[(pos + 4 + 2)] & 0xFF) << 8 & 0xFFFF | (ss[(pos + 4 + 1)] & 0xFF) << 16
                        | (ss[(pos + 4 + 0)] & 0xFF) << 8 << 16;
                mds[(wordIndex + 2)] = 0 | ss[(pos + 8 + 3)] & 0xFF & 0xFFFF | (ss[(pos + 8 + 2)] & 0xFF) << 8 & 0xFFFF | (ss[(pos + 8 + 1)] & 0xFF) << 16
                        | (ss[(pos + 8 + 0)] & 0xFF) << 8 << 16;
                mds[(wordIndex + 3)] = 0 | ss[(pos + 12 + 3)] & 0xFF & 0xFFFF | (ss[(pos + 12 + 2)] & 0xFF) << 8 & 0xFFFF | (ss[(pos + 12 + 1)] & 0xFF) << 16
                        | (ss[(pos + 12 + 0)] & 0xFF) << 8 << 16;
                pos += 16;
                wordIndex += 4;
            }
            compress(mds);
            len -= 64;
        }
        // Buffer the 0-63 leftover bytes at the start of mds[0..15] for a later doUpdate or
        // doFinal. For example, 70 bytes with nothing buffered compress one block and leave 6:
        // word 0 whole, plus 2 bytes in word 1.
        mds[26] = len;
        wordIndex = len >> 2;
        byteIndex = len & 0x3;
        for (int j = 0; j < wordIndex; j++) {
            int value = 0;
            value |= ss[(pos + 3)] & 0xFF & 0xFFFF;
            value |= (ss[(pos + 2)] & 0xFF) << 8 & 0xFFFF;
            value |= (ss[(pos + 1)] & 0xFF) << 16;
            value |= (ss[(pos + 0)] & 0xFF) << 8 << 16;
            pos += 4;
            mds[j] = value;
        }
        // A partial last word gets its bytes at the top (shifts 24, 16, 8) with zeros below. The
        // next call's ORs and doFinal's padding rely on this.
        if (byteIndex != 0) {
            int value = 0;
            switch(byteIndex){
                case 3 :
                    value |= (ss[(pos + 2)] & 0xFF) << 8 & 0xFFFF;
                case 2 :
                    value |= (ss[(pos + 1)] & 0xFF) << 16;
                case 1 :
                    value |= (ss[(pos + 0)] & 0xFF) << 8 << 16;
            }
            mds[wordIndex] = value;
        }
    }

    /**
     * Finaliza o Calculo da Digestao Sha256 e Limpa o Estado.
     * @param sA Estado da Digestao
     * @param ciA Hash SHA256 
     */
    public static void doFinal(int[] sA, byte[] ciA) {
        // index and byteIndex locate the first byte after the message in the buffered block.
        int index = sA[26] >> 2;
        int byteIndex = sA[26] & 0x3;
        int value = sA[index];
        // Places the pad byte right after the last message byte. At byteIndex 0 the word is
        // assigned outright, since it holds no message bytes and may hold stale schedule data. In
        // cases 1-3 the message bytes already there are kept, and the pad byte lands in the next
        // free byte.
        switch(byteIndex){
            case 0 :
                value = (PADDING[3] & 0xFF) & 0xFFFF | (PADDING[2] & 0xFF) << 8 & 0xFFFF | (PADDING[1] & 0xFF) << 16
                        | (PADDING[0] & 0xFF) << 8 << 16;
                break;
            case 1 :
                value |= (PADDING[2] & 0xFF) & 0xFFFF | (PADDING[1] & 0xFF) << 8 & 0xFFFF | (PADDING[0] & 0xFF) << 16;
                break;
            case 2 :
                value |= (PADDING[1] & 0xFF) & 0xFFFF | (PADDING[0] & 0xFF) << 8 & 0xFFFF;
                break;
            case 3 :
                value |= (PADDING[0] & 0xFF) & 0xFFFF;
        }
        sA[index] = value;
        index++;
        // The last 8 bytes of a block must carry the 64-bit length. When the pad byte sits at byte
        // 56 or later, fewer than 8 bytes remain, so this block is zero-filled and compressed and
        // the length goes into a fresh zeroed block. For example, count 55 fits in one block, but
        // count 56 needs two.
        if (sA[26] >= 56) {
            for (/**/; index < 16; index++) {
                sA[index] = 0;
            }
            compress(sA);
            index = 0;
        }
        // Zero the words between the pad byte and the length field.
        for (/**/; index < 14; index++) {
            sA[index] = 0;
        }
        // The bit length is stored big-endian: high word in slot 14, low word in slot 15.
        sA[14] = sA[24];
        sA[15] = sA[25];
        compress(sA);
        // The eight hash words are written big-endian into ciA[0..31], so ciA must hold at least
        // 32 bytes.
        int word = sA[16];
        ciA[3] = (byte) word;
        ciA[2] = (byte) (word >> 8);
        ciA[1] = (byte) (word >> 16);
        ciA[0] = (byte) (word >> 24);
        word = sA[17];
        ciA[7] = (byte) word;
        ciA[6] = (byte) (word >> 8);
        ciA[5] = (byte) (word >> 16);
        ciA[4] = (byte) (word >> 24);
        word = sA[18];
        ciA[11] = (byte) word;
        ciA[10] = (byte) (word >> 8);
        ciA[9] = (byte) (word >> 16);
        ciA[8] = (byte) (word >> 24);
        word = sA[19];
        ciA[15] = (byte) word;
        ciA[14] = (byte) (word >> 8);
        ciA[13] = (byte) (word >> 16);
        ciA[12] = (byte) (word >> 24);
        word = sA[20];
        ciA[19] = (byte) word;
        ciA[18] = (byte) (word >> 8);
        ciA[17] = (byte) (word >> 16);
        ciA[16] = (byte) (word >> 24);
        word = sA[21];
        ciA[23] = (byte) word;
        ciA[22] = (byte) (word >> 8);
        ciA[21] = (byte) (word >> 16);
        ciA[20] = (byte) (word >> 24);
        word = sA[22];
        ciA[27] = (byte) word;
        ciA[26] = (byte) (word >> 8);
        ciA[25] = (byte) (word >> 16);
        ciA[24] = (byte) (word >> 24);
        word = sA[23];
        ciA[31] = (byte) word;
        ciA[30] = (byte) (word >> 8);
        ciA[29] = (byte) (word >> 16);
        ciA[28] = (byte) (word >> 24);
        // Wipe all 27 words, including buffered input and counters. The array needs doInit again
        // before another digest.
        for (int j = 0; j < 27; j++) {
            sA[j] = 0;
        }
    }
}
