package crypto.ssl;

/**
 * S-box based digest over 16-byte blocks producing a 16-byte result.
 * State layout (one int per byte):
 *   [0..15]  current input block
 *   [16..31] checksum
 *   [32..79] working buffer
 *   [80]     number of buffered input bytes
 */
public final class SymmetricCipher {

    // The S-box is filled from sBoxSource on first call to clearState()
    private static int initialized = 0;
    private static byte[] sBox = new byte[256];
    private static String sBoxSource = "\51\56\103\311\242\330\174\1\75\66\124\241\354\360\6\23\142\247\5\363\300\307\163\214\230\223\53\331\274\114\202\312\36\233\127\74\375\324\340\26\147\102\157\30\212\27\345\22\276\116\304\326\332\236\336\111\240\373\365\216\273\57\356\172\251\150\171\221\25\262\7\77\224\302\20\211\13\42\137\41\200\177\135\232\132\220\62\47\65\76\314\347\277\367\227\3\377\31\60\263\110\245\265\321\327\136\222\52\254\126\252\306\117\270\70\322\226\244\175\266\166\374\153\342\234\164\4\361\105\235\160\131\144\161\207\40\206\133\317\145\346\55\250\2\33\140\45\255\256\260\271\366\34\106\141\151\64\100\176\17\125\107\243\43\335\121\257\72\303\134\371\316\272\305\352\46\54\123\15\156\205\50\204\11\323\337\315\364\101\201\115\122\152\334\67\310\154\301\253\372\44\341\173\10\14\275\261\112\170\210\225\213\343\143\350\155\351\313\325\376\73\0\35\71\362\357\267\16\146\130\320\344\246\167\162\370\353\165\113\12\61\104\120\264\217\355\37\32\333\231\215\63\237\21\203\24";

    // ========================================================================
    // clearState
    // Builds the S-box once, then resets the buffered count,
    // the working buffer and the checksum
    // ========================================================================
    public static void clearState(int[] state) {
        if (initialized == 0) {
            int i = 256;
            String source = sBoxSource;
            byte[] table = sBox;
            do {
                i--;
                table[i] = (byte) source.charAt(i);
            } while (i != 0);
            initialized = 1;
        }

        state[80] = 0;

        // Zero-fill the working buffer (indices 32..79)
        int pos = 32;
        for (int n = 48; n > 0; n--) {
            state[pos++] = 0;
        }

        // Zero-fill the checksum (indices 16..31)
        int sumPos = 16;
        for (int n = 16; n > 0; n--) {
            state[sumPos++] = 0;
        }
    }

    // ========================================================================
    // update
    // Buffers input data and transforms every complete 16-byte block
    // ========================================================================
    public static void update(int[] state, byte[] input, int inputOffset, int inputLen) {
        if (inputLen == 0) return;

        int pos = state[80];  // current position in the input block
        int remaining_in_block;
        int copyLen;
        int srcOffset = inputOffset;

        do {
            remaining_in_block = 16 - state[80];  // bytes left in the input block
            copyLen = remaining_in_block;
            if (remaining_in_block > inputLen) {
                copyLen = inputLen;
            }

            // Copy copyLen bytes from input into the input block
            int bytesLeft = copyLen;
            while (bytesLeft > 0) {
                state[pos] = input[srcOffset] & 0xFF;
                pos++;
                srcOffset++;
                bytesLeft--;
            }

            if (copyLen < remaining_in_block) {
                // All data consumed, block not yet full
                state[80] = state[80] + copyLen;
                return;
            }

            // Block full, reset and transform
            pos = 0;
            state[80] = 0;
            transform(state);

            inputLen -= remaining_in_block;
        } while (inputLen != 0);
    }

    // ========================================================================
    // finish
    // Pads the last block with the pad length, transforms it, transforms the
    // checksum block and outputs 16 bytes of the working buffer
    // ========================================================================
    public static void finish(int[] state, byte[] output, int outputOffset) {
        int pos = state[80];  // current position
        int remaining = 16 - pos;
        int padValue = remaining;
        int fillPos = pos;
        int fillCount = remaining;

        while (fillCount > 0) {
            state[fillPos] = padValue;
            fillPos++;
            fillCount--;
        }

        // transform with padding
        transform(state);

        // Copy the checksum into the input block
        int blockEnd = 16;
        int src = 0;
        int dst = 0;
        while (blockEnd > 0) {
            state[dst] = state[src + 16];
            src++;
            dst++;
            blockEnd--;
        }

        // second transform
        transform(state);

        // Copy the first 16 bytes of the working buffer to output[outputOffset..outputOffset+16]
        int outEnd = 16;
        int srcBlock = 0;
        int dstOutput = outputOffset;
        while (outEnd > 0) {
            output[dstOutput] = (byte)state[srcBlock + 32];
            dstOutput++;
            srcBlock++;
            outEnd--;
        }
    }

    // ========================================================================
    // transform
    // Mixes the input block into the checksum and the working buffer,
    // then runs 18 rounds of S-box substitution over the 48-byte buffer
    // ========================================================================
    private static void transform(int[] state) {
        byte[] table = sBox;
        int i = 0;
        int work = 32;
        int sum = 16;
        byte last = (byte) state[31];

        do {
            byte value = (byte) state[i];
            state[work + 16] = value & 0xFF;
            state[work + 32] = (value ^ (byte) state[work]) & 0xFF;
            work++;
            state[sum] ^= table[(value ^ last) & 0xFF] & 0xFF;
            last = (byte) state[sum++];
        } while (++i != 16);

        byte t = 0;
        int round = 0;
        do {
            int n = 48;
            int k = 32;
            do {
                state[k] ^= table[t & 0xFF] & 0xFF;
                t = (byte) state[k++];
            } while (--n != 0);
            t += (byte) round;
        } while (++round != 18);
    }
}
