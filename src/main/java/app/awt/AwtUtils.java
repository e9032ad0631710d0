/*
 * Collects static AWT helpers and a SHA-1 digest that works on a caller-owned int array. The AWT
 * part centers sizes, cuts a string to fit a pixel width, scales and waits for images, hands out
 * two lazily built shared border painters, and walks a component's parent chain to find a Frame,
 * Window or Dialog. The public message strings stay null until loadMessages fills them from a
 * resource bundle. The digest state holds the 16-word block buffer in words 0..15, the hash in
 * 16..20, the bit count in 21 (low) and 22 (high), and the buffered byte count in 23. Callers run
 * init, then update any number of times, then finish, which writes 20 bytes and zeroes the state.
 */
package app.awt;

import hob.tools.HobPlatform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Window;
import java.util.ResourceBundle;

/**
 *  Utils for AWT dependent code
 */
public final class AwtUtils
{
    /**
     * Built on first request under the class lock and then shared by every caller.
     */
    private static BorderPainter defaultStyle;
    private static BorderPainter alternateStyle;
    
    /**
     * This and the other public strings are set only by loadMessages and stay null before it runs.
     */
    public static String title;

    public static String[] tryoutMessages;

    public static String tryoutRest;

    public static String tryoutTail;

    public static String wrongTimeMessage;

    public static String orderMessage;

    public static String extendMessage;

    public static String relfileNotFoundApplet;

    public static String relfileNotFoundApplication;

    public static String webshopUrl;

    public static String extendUrl;


    /**
     * The result is size minus containerSize, halved on each axis, so it is positive when size is
     * the larger one; for example 100x50 against 40x20 gives (30, 15).
     */
    public static Point centerOffset(Dimension size, Dimension containerSize)
    {
        return new Point(
            (size.width - containerSize.width) / 2,
            (size.height - containerSize.height) / 2);
    }

    /**
     * Starts from a proportional guess of how many characters fit: n = length * maxW / slen, where
     * slen is the caller-measured width of all of s. For example, 20 characters measuring 200 px
     * with maxW 100 gives n = 10. The guess is then tested with the suffix appended. It shrinks
     * until the width is strictly below maxW, or it grows one character at a time while the width
     * stays at or below maxW. stringSize.width receives the measured width of the returned string.
     */
    public static String fitStringToWidth(String s, String suffix, FontMetrics metrics, int slen, int maxW, Dimension stringSize)
    {
        int i = s.length();
        int n = i * maxW / slen;
        String s1 = new StringBuffer().append(s.substring(0, n)).append(suffix).toString();
        int j = metrics.stringWidth(s1);
        if(j > maxW)
        {
            n--;
            for(; n >= 0; n--)
            {
                s1 = new StringBuffer().append(s.substring(0, n)).append(suffix).toString();
                j = metrics.stringWidth(s1);
                if(j < maxW)
                    break;
            }

        } else
        if(j < maxW)
        {
            while(n < i) 
            {
                String s2 = new StringBuffer().append(s.substring(0, n)).append(suffix).toString();
                int k = metrics.stringWidth(s2);
                if(k > maxW)
                    break;
                s1 = s2;
                j = k;
                n++;
            }
        }
        stringSize.width = j;
        return s1;
    }

    /**
     * Both sides are divided by height / desiredWidth, so the result's height comes out as
     * desiredWidth and its width keeps the aspect ratio. For example, 200x100 with desiredWidth 50
     * gives a scale of 2.0 and a size of 100x50. If the size does not change, the same Image
     * object is returned.
     */
    public static Image scaleImage(Image image, int desiredWidth)
    {
        int imageWidth  = image.getWidth(null);
        int imageHeight = image.getHeight(null);
        
        float scale = (float) imageHeight / (float) desiredWidth;
        
        Dimension scaledSize = new Dimension();
        scaledSize.width = (int)(imageWidth / scale);
        scaledSize.height = (int)(imageHeight / scale);
        
        if (scaledSize.width == imageWidth && scaledSize.height == imageHeight)
            return image;
        else
            return image.getScaledInstance(scaledSize.width, scaledSize.height, Image.SCALE_SMOOTH);
    }

    /**
     * Synchronously load provided image.
     * 
     * <p>Waits for image to be completely loaded until returns.
     * 
     * @param image Untracked image
     * @param component Image observer
     * @return True if image has been loaded without errors, false otherwise
     */
    public static boolean ensureImageLoaded(Image image, Component component)
    {
        // A negative width or height means AWT does not know the size yet. Only then does the
        // method block on a MediaTracker. An interrupt ends the wait silently, and the size check
        // that follows decides the result.
        if ((image.getWidth(null) < 0) || (image.getHeight(null) < 0))
        {
            MediaTracker tracker = new MediaTracker(component);
            tracker.addImage(image, 0);
            try { tracker.waitForAll(); } catch (InterruptedException ex) {}
            
            if ((image.getWidth(null) < 0) || (image.getHeight(null) < 0))
                return false;
        }
        
        return true;
    }

    /**
     * Also entered from the synchronized getDefaultStyle; the class lock is reentrant, so both
     * calls share one lock and only one instance is ever created.
     */
    private static synchronized BorderPainter initDefaultStyle()
    {
        if (defaultStyle == null)
            defaultStyle = new BevelBorder(0, Color.lightGray, Color.gray);

        return defaultStyle;
    }

    public static synchronized BorderPainter getDefaultStyle()
    {
        return initDefaultStyle();
    }

    /**
     * Built the same way as the default style, but with 1 instead of 0 as the first argument.
     */
    public static synchronized BorderPainter getAlternateStyle()
    {
        if (alternateStyle == null)
            alternateStyle = new BevelBorder(1, Color.lightGray, Color.gray);

        return alternateStyle;
    }

    /**
     *  Tries to find a parent Frame instance of the specified component
     */
    public static Frame findAncestorFrame(Component c)
    {
        // The walk starts at c itself, so a Frame passed in is returned as is; a null c or a chain
        // without a Frame gives null.
        Component parent = c;
        while (parent != null)
        {
            if (parent instanceof Frame)
                return (Frame)parent;

            parent = parent.getParent();
        }
        
        return null;
    }

    /**
     *  Tries to find a parent Window instance of the specified component
     */
    public static Window findAncestorWindow(Component c)
    {
        Component parent = c;
        while (parent != null)
        {
            if (parent instanceof Window)
                return (Window)parent;

            parent = parent.getParent();
        }
        
        return null;
    }

    /**
     * Plain Window instances that are neither a Dialog nor a Frame are skipped, and the walk goes
     * on to their parents.
     */
    public static Window findAncestorDialogOrFrame(Component c)
    {
        Component parent = c;
        while (parent != null)
        {
            if (parent instanceof Dialog ||
                parent instanceof Frame)
            {
                return (Window)parent;
            }

            parent = parent.getParent();
        }
        
        return null;
    }

    /**
     * Adds the x and y that DisplayHelper reports for each component up the chain. The Window's
     * own coordinates are added before the method returns, so they are part of the result. If no
     * Window is found, it returns null rather than a partial sum.
     */
    public static Point getLocationInWindow(Component c)
    {
        int x = 0;
        int y = 0;
        Component parent = c;
        
        while (parent != null)
        {
            x += DisplayHelper.getComponentX(parent);
            y += DisplayHelper.getComponentY(parent);
            
            if (parent instanceof Window)
                return new Point(x, y);
            
            parent = parent.getParent();
        }
        
        return null;
    }

    
    /**
     * ResourceBundle.getString throws MissingResourceException for an absent key, so every key
     * read here must exist, including the ones whose values are not kept. MSG_TRYOUT must be a
     * String array.
     */
    public static void loadMessages()
    {
        ResourceBundle bundle = HobPlatform.getBundle("hob.hlc.res.JTrelres", null);

        title = bundle.getString("MSG_TITLE");
        tryoutMessages = bundle.getStringArray("MSG_TRYOUT");
        tryoutRest = bundle.getString("MSG_TRYOUT_REST");
        tryoutTail = bundle.getString("MSG_TRYOUT_TAIL");

        bundle.getString("MSG_ERROR");

        wrongTimeMessage = bundle.getString("MSG_WRONG_TIME");
        
        bundle.getString("MSG_CONTINUE");

        orderMessage = bundle.getString("MSG_ORDER");
        extendMessage = bundle.getString("MSG_EXTEND");
        bundle.getString("MSG_CANCEL");

        bundle.getString("MSG_FINDING_EXCEPTION");
        bundle.getString("MSG_LOCALE_EXCEPTION");
        bundle.getString("MSG_INTERRUPTED_EXCEPTION");
        bundle.getString("MSG_EXCEPTION");

        relfileNotFoundApplet = bundle.getString("MSG_RELFILE_NOTFOUND_APPLET");
        
        relfileNotFoundApplication = bundle.getString("MSG_RELFILE_NOTFOUND_APPLICATION");
        
        bundle.getString("PATH_HTML_LOCAL");
        
        extendUrl = bundle.getString("URL_EXTEND");
        webshopUrl = bundle.getString("URL_WEBSHOP");
    }
    
    /**
     *  SHA-1 compression of the 16-word block in context[0..15] into the
     *  hash words context[16..20]; the block words are expanded in place
     */
    private static void processBlock(int[] context)
    {
        // The five working variables start from the current hash words and are added back into
        // them after all 80 rounds.
        int a = context[16];
        int b = context[17];
        int c = context[18];
        int d = context[19];
        int e = context[20];

        for (int t = 0; t < 80; t++)
        {
            int w;
            if (t < 16)
            {
                w = context[t];
            }
            else
            {
                // Keeps the message schedule in a rolling 16-word window. Index t&15 holds
                // w[t-16], (t+2)&15 holds w[t-14], (t+8)&15 holds w[t-8] and (t+13)&15 holds
                // w[t-3]. The input block in words 0..15 is overwritten as a result.
                int x = context[t & 15] ^ context[(t + 2) & 15] ^ context[(t + 8) & 15] ^ context[(t + 13) & 15];
                w = x << 1 | x >>> 31;
                context[t & 15] = w;
            }

            int f;
            int k;
            if (t < 20)
            {
                // (c ^ d) & b ^ d takes bits of c where b is 1 and bits of d where b is 0.
                f = (c ^ d) & b ^ d;
                k = 0x5A827999;
            }
            else if (t < 40)
            {
                f = b ^ c ^ d;
                k = 0x6ED9EBA1;
            }
            else if (t < 60)
            {
                // Majority function: a bit is 1 when at least two of b, c and d have it.
                f = b & c | (b | c) & d;
                k = 0x8F1BBCDC;
            }
            else
            {
                f = b ^ c ^ d;
                k = 0xCA62C1D6;
            }

            // (a << 5) + (a >>> 27) rotates a left by 5; adding works like OR here because the two
            // shifted parts share no bits.
            int temp = w + e + k + (a << 5) + (a >>> 27) + f;
            e = d;
            d = c;
            c = b >>> 2 | b << 30;
            b = a;
            a = temp;
        }

        context[16] += a;
        context[17] += b;
        context[18] += c;
        context[19] += d;
        context[20] += e;
    }

    /**
     *  Initialization of digest state (SHA-1 algorithm)
     */
    public static void initDigestState(int[] state)
    {
        state[16] = 0x67452301;
        state[17] = 0xefcdab89;
        state[18] = 0x98badcfe;
        state[19] = 0x10325476;
        state[20] = 0xc3d2e1f0;

        // Clears the 64-bit message bit count and the buffered byte count; words 0..15 are not
        // cleared, because each byte is written before it is read.
        state[21] = 0x0;
        state[22] = 0x0;
        state[23] = 0x0;
    }

    /*
     * Updating of digest state (SHA-1 algorithm)
     */
    public static void updateDigest(int[] state, byte[] data, int offset, int size)
    {
        if (size == 0)
            return;

        // bit count: low word in state[21], high word in state[22]
        int bits = size << 3;
        // Unsigned carry test: if the new low word is smaller than the old one, it wrapped. For
        // example, 0xFFFFFFF8 plus 16 bits gives 0x8, so the high word is incremented. The caller
        // must supply at least offset + size bytes in data.
        if ((state[21] & 0xffffffffL) > ((long) state[21] + bits & 0xffffffffL))
            state[22]++;
        state[21] += bits;

        int index = offset;
        if (state[23] != 0)
        {
            // state[23] holds the number of bytes already buffered in state[0..15]
            int stateIndex = state[23] >> 2;
            int r = state[23] & 3;
            // stateIndex is the word that receives the next byte, and r is how many bytes it
            // already holds. For example, 6 buffered bytes give word 1 with r = 2, so the next
            // byte lands in bits 15..8. While the total stays below 64, the bytes are only
            // buffered.
            if (state[23] + size < 64)
            {
                state[23] += size;
                if (r + size < 4)
                {
                    // new bytes fit into the partially filled word
                    int word = state[stateIndex];
                    switch (r)
                    {
                    // With r = 0 the word has no earlier bytes, so it is replaced rather than
                    // ORed; each later case falls through until size runs out.
                    case 0:
                        word = (data[index++] & 0xff) << 24;
                        if (--size == 0)
                            break;
                    case 1:
                        word |= (data[index++] & 0xff) << 16;
                        if (--size == 0)
                            break;
                    case 2:
                        word |= (data[index++] & 0xff) << 8;
                        if (--size == 0)
                            break;
                    case 3:
                        word |= data[index] & 0xff;
                        break;
                    }
                    state[stateIndex] = word;
                    return;
                }

                // used is already the new total, so lastIndex counts the words that will be full
                // and tail counts the bytes left over in the last, partial word.
                int used = state[23];
                int tail = used & 3;
                int lastIndex = used >> 2;
                int word = state[stateIndex];
                // Falls through from r to 3 to fill the rest of the current word.
                switch (r)
                {
                case 0:
                    word = (data[index++] & 0xff) << 24;
                case 1:
                    word |= (data[index++] & 0xff) << 16;
                case 2:
                    word |= (data[index++] & 0xff) << 8;
                case 3:
                    word |= data[index++] & 0xff;
                    break;
                }
                state[stateIndex] = word;
                stateIndex++;
                for (; stateIndex < lastIndex; stateIndex++)
                {
                    state[stateIndex] = (data[index] & 0xff) << 24 | (data[index + 1] & 0xff) << 16
                            | (data[index + 2] & 0xff) << 8 | data[index + 3] & 0xff;
                    index += 4;
                }
                // Partial bytes are packed from the top byte down, so that a later update can OR
                // further bytes below them.
                if (tail != 0)
                {
                    int last = 0;
                    switch (tail)
                    {
                    case 3:
                        last = (data[index + 2] & 0xff) << 8;
                    case 2:
                        last |= (data[index + 1] & 0xff) << 16;
                    case 1:
                        last |= (data[index] & 0xff) << 24;
                        break;
                    }
                    state[stateIndex] = last;
                }
                return;
            }

            // complete the buffered block and process it
            int word = state[stateIndex];
            switch (r)
            {
            case 0:
                word = (data[index++] & 0xff) << 24;
            case 1:
                word |= (data[index++] & 0xff) << 16;
            case 2:
                word |= (data[index++] & 0xff) << 8;
            case 3:
                word |= data[index++] & 0xff;
                break;
            }
            state[stateIndex] = word;
            stateIndex++;
            for (; stateIndex < 16; stateIndex++)
            {
                state[stateIndex] = (data[index] & 0xff) << 24 | (data[index + 1] & 0xff) << 16
                        | (data[index + 2] & 0xff) << 8 | data[index + 3] & 0xff;
                index += 4;
            }
            // state[23] still holds the old count here, so 64 - state[23] is the number of input
            // bytes this block used.
            size -= 64 - state[23];
            processBlock(state);
            state[23] = 0;
        }

        // Whole 64-byte blocks are packed straight from data as 16 big-endian words and compressed
        // without passing through the buffer.
        for (; size >= 64; size -= 64)
        {
            for (int i = 0; i < 16; i++)
            {
                state[i] = (data[index] & 0xff) << 24 | (data[index + 1] & 0xff) << 16
                        | (data[index + 2] & 0xff) << 8 | data[index + 3] & 0xff;
                index += 4;
            }
            processBlock(state);
        }

        // buffer the remaining bytes
        state[23] = size;
        int words = size >> 2;
        int rest = size & 3;
        int i;
        for (i = 0; i < words; i++)
        {
            state[i] = (data[index] & 0xff) << 24 | (data[index + 1] & 0xff) << 16
                    | (data[index + 2] & 0xff) << 8 | data[index + 3] & 0xff;
            index += 4;
        }
        // Fewer than 4 bytes remain; they are stored left-aligned, as in the buffered path above.
        if (rest != 0)
        {
            int last = 0;
            switch (rest)
            {
            case 3:
                last = (data[index + 2] & 0xff) << 8;
            case 2:
                last |= (data[index + 1] & 0xff) << 16;
            case 1:
                last |= (data[index] & 0xff) << 24;
                break;
            }
            state[i] = last;
        }
    }

    /**
     * Finishing of digest state (SHA-1 algorithm)
     */
    public static void finishDigest(int[] state, byte[] data, int offset)
    {
        // Only padding[0] is nonzero (0x80), so each case below amounts to placing the single 0x80
        // byte just after the last buffered byte.
        byte padding[] = {
            -128, 0, 0, 0
        };
        // For example, after hashing 3 bytes, r = 3 and word 0 gets 0x80 in its lowest byte.
        int r = state[23] & 3;
        int stateIndex = state[23] >> 2;
        int word = state[stateIndex];
        switch(r)
        {
        case 0:
            word = (padding[0] & 0xff) << 24 | (padding[1] & 0xff) << 16
                    | (padding[2] & 0xff) << 8 | padding[3] & 0xff;
            break;

        case 1:
            word |= (padding[0] & 0xff) << 16 | (padding[1] & 0xff) << 8 | padding[2] & 0xff;
            break;

        case 2:
            word |= (padding[0] & 0xff) << 8 | padding[1] & 0xff;
            break;

        case 3:
            word |= padding[0] & 0xff;
            break;
        }
        state[stateIndex] = word;
        stateIndex++;
        // With 56 or more bytes buffered, the 0x80 byte takes word 14 or later, so words 14 and 15
        // cannot hold the length in this block.
        if (state[23] >= 56)
        {
            // no room left for the length, pad out this block first
            for (; stateIndex < 16; stateIndex++)
                state[stateIndex] = 0;
            processBlock(state);
            stateIndex = 0;
        }
        for (; stateIndex < 14; stateIndex++)
            state[stateIndex] = 0;
        // The 64-bit bit count goes in big-endian order, with the high word first, in the last two
        // words of the final block.
        state[14] = state[22];
        state[15] = state[21];
        processBlock(state);

        // Each of the five hash words is written most significant byte first, 20 bytes in total
        // starting at data[offset].
        int dstIndex = offset;
        for (int i = 16; i < 21; i++)
        {
            int value = state[i];
            data[dstIndex + 3] = (byte) value;
            data[dstIndex + 2] = (byte) (value >> 8);
            data[dstIndex + 1] = (byte) (value >> 16);
            data[dstIndex] = (byte) (value >> 24);
            dstIndex += 4;
        }

        // Wipes the buffer, hash and counters; the array must be initialized again before it can
        // hash another message.
        for(int i = 0; i < 24; i++)
            state[i] = 0;

    }

    // The digest callers name the three functions above in other ways.

    public static void digestInit(int[] state)
    {
        initDigestState(state);
    }

    public static void sha1Init(int[] state)
    {
        initDigestState(state);
    }

    /**
     * Needed before reusing a state that finishDigest has zeroed.
     */
    public static void reset(int[] state)
    {
        initDigestState(state);
    }

    public static void digestUpdate(int[] state, byte[] data, int offset, int size)
    {
        updateDigest(state, data, offset, size);
    }

    public static void sha1Update(int[] state, byte[] data, int offset, int size)
    {
        updateDigest(state, data, offset, size);
    }

    public static void update(int[] state, byte[] data, int offset, int size)
    {
        updateDigest(state, data, offset, size);
    }

    public static void digestFinal(int[] state, byte[] data, int offset)
    {
        finishDigest(state, data, offset);
    }

    public static void sha1Final(int[] state, byte[] data, int offset)
    {
        finishDigest(state, data, offset);
    }

    /**
     * Finishes the digest like digestFinal and sha1Final and leaves the state zeroed.
     */
    public static void digest(int[] state, byte[] data, int offset)
    {
        finishDigest(state, data, offset);
    }

}
