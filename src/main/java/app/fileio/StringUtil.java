package app.fileio;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Static helpers for strings, hex text, byte and object arrays, number parsing,
 * network addresses and the reporting of throwables.
 */
public final class StringUtil {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private static final Random RANDOM = new Random();

    private StringUtil() {
    }

    // ------------------------------------------------------------------
    // throwables
    // ------------------------------------------------------------------

    /** Prints the stack trace of the throwable to the error stream. */
    public static void logThrowable(Throwable t) {
        if (t != null) {
            t.printStackTrace();
        }
    }

    /** Returns the stack trace of the throwable as text. */
    public static String stackTraceOf(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    // ------------------------------------------------------------------
    // message templates
    // ------------------------------------------------------------------

    /**
     * Replaces each placeholder "%n;" of the template by the n-th argument
     * (counting from 1). Placeholders without an argument stay as they are.
     */
    public static String format(String template, String... args) {
        if (template == null) {
            return null;
        }
        int len = template.length();
        StringBuffer sb = new StringBuffer(len + 16);
        int i = 0;
        while (i < len) {
            char c = template.charAt(i);
            if (c == '%') {
                int j = i + 1;
                int n = 0;
                while (j < len && j - i <= 9 && template.charAt(j) >= '0' && template.charAt(j) <= '9') {
                    n = n * 10 + (template.charAt(j) - '0');
                    j++;
                }
                if (j > i + 1 && j < len && template.charAt(j) == ';' && n >= 1 && n <= args.length) {
                    String arg = args[n - 1];
                    sb.append(arg != null ? arg : "");
                    i = j + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------
    // splitting and joining
    // ------------------------------------------------------------------

    /**
     * Splits the text at each separator. Empty parts are kept, so the result
     * has one element more than the text has separators.
     */
    public static String[] split(String text, char sep) {
        Vector parts = new Vector();
        int start = 0;
        int pos;
        while ((pos = text.indexOf(sep, start)) >= 0) {
            parts.addElement(text.substring(start, pos));
            start = pos + 1;
        }
        parts.addElement(text.substring(start));
        return toStringArray(parts);
    }

    /**
     * Splits the text at the separators that are not inside brackets, and
     * removes the brackets around each part: "(1,2),(3,4)" gives "1,2" and
     * "3,4".
     */
    public static String[] splitGroups(String text, char sep) {
        Vector parts = new Vector();
        int depth = 0;
        int start = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if ((c == ')' || c == ']' || c == '}') && depth > 0) {
                depth--;
            } else if (c == sep && depth == 0) {
                parts.addElement(unwrapGroup(text.substring(start, i)));
                start = i + 1;
            }
        }
        parts.addElement(unwrapGroup(text.substring(start)));
        return toStringArray(parts);
    }

    private static String unwrapGroup(String group) {
        String g = group.trim();
        int n = g.length();
        if (n >= 2) {
            char open = g.charAt(0);
            char close = g.charAt(n - 1);
            if ((open == '(' && close == ')') || (open == '[' && close == ']')
                    || (open == '{' && close == '}')) {
                return g.substring(1, n - 1);
            }
        }
        return g;
    }

    /**
     * Splits a list of comma separated values. A value in double quotes may
     * hold commas, and two double quotes inside it stand for one.
     */
    public static String[] parseArgs(String list) {
        Vector values = new Vector();
        boolean quoted = false;
        int start = 0;
        int len = list.length();
        for (int i = 0; i <= len; i++) {
            char c = (i < len) ? list.charAt(i) : ',';
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && (!quoted || i == len)) {
                String v = list.substring(start, i).trim();
                if (v.length() >= 2 && v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"') {
                    v = replaceAll(v.substring(1, v.length() - 1), "\"\"", "\"");
                }
                values.addElement(v);
                start = i + 1;
            }
        }
        return toStringArray(values);
    }

    /** Joins the parts with ':', e.g. host and port. */
    public static String join(String[] parts) {
        return joinRange(parts, 0, parts.length, ":");
    }

    /** Joins the values with ','. */
    public static String join(int[] values, int offset, int length) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[offset + i]);
        }
        return sb.toString();
    }

    /** Returns the first count elements. */
    public static String[] join(String[] parts, int count) {
        return truncate(parts, count);
    }

    /** Joins the parts with ','. */
    public static String joinStrings(String[] parts) {
        return joinRange(parts, 0, parts.length, ",");
    }

    /** Joins the first count parts with ','. */
    public static String joinStrings(String[] parts, int count) {
        return joinRange(parts, 0, count, ",");
    }

    public static String joinList(String[] parts) {
        return joinStrings(parts);
    }

    public static String joinList(Vector parts) {
        return joinStrings(toStringArray(parts));
    }

    private static String joinRange(Object[] parts, int offset, int count, String sep) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(parts[offset + i]);
        }
        return sb.toString();
    }

    /** Joins two lists with the separator; an empty list adds nothing. */
    public static String joinWith(String first, char sep, String second) {
        if (first.length() == 0) {
            return second;
        }
        if (second.length() == 0) {
            return first;
        }
        return first + sep + second;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    // ------------------------------------------------------------------
    // string edits
    // ------------------------------------------------------------------

    /** Replaces each occurrence of the text by the replacement. */
    public static String replaceAll(String text, String search, String replacement) {
        return text.replace(search, replacement);
    }

    /**
     * Joins the tokens between the delimiter characters with the
     * replacement; runs of delimiters count as one.
     */
    public static String replaceTokens(String text, String delimiters, String replacement) {
        StringTokenizer tokens = new StringTokenizer(text, delimiters);
        StringBuffer sb = new StringBuffer(text.length());
        while (tokens.hasMoreTokens()) {
            if (sb.length() > 0) {
                sb.append(replacement);
            }
            sb.append(tokens.nextToken());
        }
        return sb.toString();
    }

    /** Removes all characters that are in the given set. */
    public static String removeChars(String text, String chars) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (chars.indexOf(c) < 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String removeChar(String text, char c) {
        return removeChars(text, String.valueOf(c));
    }

    public static int countOccurrences(String text, String search) {
        int count = 0;
        int pos = 0;
        while ((pos = text.indexOf(search, pos)) >= 0) {
            count++;
            pos += search.length();
        }
        return count;
    }

    /** Returns the text before the first c, or all of it. */
    public static String substringBefore(String text, char c) {
        int pos = text.indexOf(c);
        return (pos >= 0) ? text.substring(0, pos) : text;
    }

    /** Returns the text after the last separator, or null without one. */
    public static String lastSegment(String text, char sep) {
        int pos = text.lastIndexOf(sep);
        return (pos >= 0) ? text.substring(pos + 1) : null;
    }

    /** Returns the part after the first dot, "" for a name without one. */
    public static String domainOf(String host) {
        if (host == null) {
            return null;
        }
        int pos = host.indexOf('.');
        return (pos >= 0) ? host.substring(pos + 1) : "";
    }

    /** Lower case form for comparing user names; null gives "". */
    public static String normalize(String text) {
        return (text == null) ? "" : text.toLowerCase();
    }

    /** Uses sep for both slash kinds and drops leading separators. */
    public static String normalize(String path, char sep) {
        String p = path.replace('\\', sep).replace('/', sep);
        int i = 0;
        while (i < p.length() && p.charAt(i) == sep) {
            i++;
        }
        return p.substring(i);
    }

    public static String orDefault(String text, String dflt) {
        return (text != null) ? text : dflt;
    }

    public static String canonical(String text) {
        return orDefault(text, "");
    }

    public static String toUnicodeName(String name) {
        return orDefault(name, "");
    }

    public static String toChars(String text) {
        return orDefault(text, "");
    }

    /** Quotes the text when it holds ',', '=' or '"'. */
    public static String escape(String text) {
        return quote(text, ",=\"");
    }

    /** Quotes the list item when it holds ',' or '"'. */
    public static String escapeItem(String text) {
        return quote(text, ",\"");
    }

    private static String quote(String text, String specials) {
        for (int i = 0; i < text.length(); i++) {
            if (specials.indexOf(text.charAt(i)) >= 0) {
                return '"' + replaceAll(text, "\"", "\"\"") + '"';
            }
        }
        return text;
    }

    public static boolean equalsNullable(String s1, String s2) {
        return (s1 == null) ? (s2 == null) : s1.equals(s2);
    }

    /** Compares two strings, null first. */
    public static int compareStrings(String s1, String s2, boolean ignoreCase) {
        if (s1 == null || s2 == null) {
            return (s1 == null ? 0 : 1) - (s2 == null ? 0 : 1);
        }
        return ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
    }

    /** Size in bytes as readable text, e.g. "12.5 MB". */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + " bytes";
        }
        String[] units = { "KB", "MB", "GB", "TB" };
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return (Math.round(value * 10) / 10.0) + " " + units[unit];
    }

    /** Checks a CF_HTML version such as "1.0". */
    public static void verifyVersion(String version) {
        int dot = version.indexOf('.');
        String major = (dot >= 0) ? version.substring(0, dot) : version;
        String minor = (dot >= 0) ? version.substring(dot + 1) : "0";
        if (!isDigits(major) || !isDigits(minor)) {
            throw new IllegalArgumentException("bad HTML format version '" + version + "'");
        }
    }

    private static boolean isDigits(String s) {
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /** UTF-16LE bytes of the text. */
    public static byte[] toBytes(String text) {
        int len = text.length();
        byte[] b = new byte[len << 1];
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            b[i << 1] = (byte) c;
            b[(i << 1) + 1] = (byte) (c >> 8);
        }
        return b;
    }

    /** ASCII bytes of the text; other characters give '?'. */
    public static byte[] toAsciiBytes(String text) {
        int len = text.length();
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            b[i] = (byte) ((c < 0x80) ? c : '?');
        }
        return b;
    }

    /**
     * Expands a packed table of characters. A character below U+2000 stands
     * for itself; above, the top four bits give an opcode and the low twelve
     * bits a count n: 0x3 keeps n entries equal to their index, 0x5 takes the
     * next n characters as they are, 0x7 gives n ascending characters from
     * the next one, 0x8 repeats n entries from the index in the next one.
     */
    public static char[] expandChars(String packed) {
        char[] out = new char[256];
        int o = 0;
        int i = 0;
        int len = packed.length();
        while (i < len) {
            char c = packed.charAt(i++);
            int n = c & 0xFFF;
            int op = (c < 0x2000) ? 0 : (c >> 12);
            switch (op) {
                case 3:
                    for (int k = 0; k < n; k++, o++) {
                        out[o] = (char) o;
                    }
                    break;
                case 5:
                    packed.getChars(i, i + n, out, o);
                    i += n;
                    o += n;
                    break;
                case 7: {
                    char first = packed.charAt(i++);
                    for (int k = 0; k < n; k++) {
                        out[o++] = (char) (first + k);
                    }
                    break;
                }
                case 8: {
                    int from = packed.charAt(i++);
                    for (int k = 0; k < n; k++) {
                        out[o++] = out[from + k];
                    }
                    break;
                }
                default:
                    out[o++] = c;
                    break;
            }
        }
        return out;
    }

    // ------------------------------------------------------------------
    // JavaScript values
    // ------------------------------------------------------------------

    /**
     * Encodes the values as a JavaScript object with the given keys. A key
     * that is a Pair names the field and gives the keys of the nested object
     * that its value (an Object[]) is encoded with.
     */
    public static String encodeTable(Object[] keys, Object[] values) {
        StringBuffer sb = new StringBuffer("{");
        for (int i = 0; i < keys.length; i++) {
            Object key = keys[i];
            Object value = (values != null && i < values.length) ? values[i] : null;
            if (i > 0) {
                sb.append(',');
            }
            if (key instanceof Pair) {
                Pair nested = (Pair) key;
                sb.append(encodeValue(String.valueOf(nested.getFirst()))).append(':');
                sb.append(value == null ? "null"
                        : encodeTable((Object[]) nested.getSecond(), (Object[]) value));
            } else {
                sb.append(encodeValue(String.valueOf(key))).append(':').append(encodeValue(value));
            }
        }
        return sb.append('}').toString();
    }

    /** Encodes a value as a JavaScript literal. */
    public static String encodeValue(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Object[]) {
            Object[] a = (Object[]) value;
            StringBuffer sb = new StringBuffer("[");
            for (int i = 0; i < a.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(encodeValue(a[i]));
            }
            return sb.append(']').toString();
        }
        String s = value.toString();
        StringBuffer sb = new StringBuffer(s.length() + 2);
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append("\\u").append(toHex(c, 4));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    // ------------------------------------------------------------------
    // numbers
    // ------------------------------------------------------------------

    /** Parses a decimal int; surrounding blanks are ignored. */
    public static int parseInt(String text) {
        if (text == null) {
            throw new NumberFormatException("null");
        }
        return Integer.parseInt(text.trim());
    }

    public static int parseInt(String text, int dflt) {
        return ParamTable.parseInt(text, dflt);
    }

    public static int parseInt(String text, int radix, int dflt) {
        if (text == null) {
            return dflt;
        }
        try {
            return Integer.parseInt(text.trim(), radix);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public static int gcd(int a, int b) {
        a = Math.abs(a);
        b = Math.abs(b);
        while (b != 0) {
            int r = a % b;
            a = b;
            b = r;
        }
        return a;
    }

    /** a * b / c without int overflow of the product. */
    public static int scale(int a, int b, int c) {
        return (int) ((long) a * b / c);
    }

    /** Limits a channel priority to 0..100. */
    public static int clampPriority(int priority) {
        return Math.max(0, Math.min(100, priority));
    }

    /** Position of the lowest set bit of the mask, -1 for 0. */
    public static int maskShift(int mask) {
        return (mask == 0) ? -1 : Integer.numberOfTrailingZeros(mask);
    }

    /** Number of bits up to the highest set bit. */
    public static int maskWidth(int bits) {
        return 32 - Integer.numberOfLeadingZeros(bits);
    }

    /** Shift that brings the mask down to bit 0. */
    public static int bitShift(int mask) {
        return Math.max(0, maskShift(mask));
    }

    /** Random index in 0..n-1. */
    public static int randomIndex(int n) {
        return FileIoPlatform.getInstance().nextBoundedInt(RANDOM, n);
    }

    /** Count random bytes, the text being added to the seed. */
    public static byte[] randomBytes(String seedText, int count) {
        FileIoPlatform.seedRandom(seedText, count);
        byte[] b = new byte[count];
        FileIoPlatform.nextRandomBytes(b, 0, count);
        return b;
    }

    // ------------------------------------------------------------------
    // hex
    // ------------------------------------------------------------------

    /** Hex digit of the low four bits. */
    public static char hexDigit(int value) {
        return HEX_DIGITS[value & 0xF];
    }

    /** Value of a hex digit, -1 for another character. */
    public static int hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }

    public static String toHex(int value) {
        return Integer.toHexString(value);
    }

    /** Hex text of the value with at least digits digits. */
    public static String toHex(int value, int digits) {
        return padHex(Integer.toHexString(value), digits);
    }

    public static String toHexLong(long value, int digits) {
        return padHex(Long.toHexString(value), digits);
    }

    private static String padHex(String hex, int digits) {
        if (hex.length() >= digits) {
            return hex;
        }
        StringBuffer sb = new StringBuffer(digits);
        for (int i = hex.length(); i < digits; i++) {
            sb.append('0');
        }
        return sb.append(hex).toString();
    }

    /** Two hex digits for each byte. */
    public static String toHex(byte[] data, int offset, int length) {
        StringBuffer sb = new StringBuffer(length << 1);
        for (int i = offset; i < offset + length; i++) {
            sb.append(hexDigit(data[i] >> 4)).append(hexDigit(data[i]));
        }
        return sb.toString();
    }

    public static String bytesToHex(byte[] data, int length) {
        return toHex(data, 0, length);
    }

    public static String bytesToString(byte[] data) {
        return (data == null) ? "" : toHex(data, 0, data.length);
    }

    /**
     * Bytes of a hex text; an odd number of digits reads as if led by a 0.
     * Throws IllegalArgumentException for a character that is no hex digit.
     */
    public static byte[] fromHex(String hex) {
        int len = hex.length();
        byte[] b = new byte[(len + 1) >> 1];
        int nibble = (len & 1);
        for (int i = 0; i < len; i++, nibble++) {
            int v = hexValue(hex.charAt(i));
            if (v < 0) {
                throw new IllegalArgumentException("invalid hex digit '" + hex.charAt(i) + "'");
            }
            b[nibble >> 1] |= ((nibble & 1) == 0) ? (v << 4) : v;
        }
        return b;
    }

    /** Hex dump with 16 bytes a line: offset, hex bytes and ASCII. */
    public static String hexDump(byte[] data, int offset, int length) {
        StringBuffer sb = new StringBuffer();
        for (int line = 0; line < length; line += 16) {
            sb.append(toHex(line, 4)).append(": ");
            int n = Math.min(16, length - line);
            for (int i = 0; i < 16; i++) {
                if (i < n) {
                    sb.append(toHex(data, offset + line + i, 1)).append(' ');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ');
            for (int i = 0; i < n; i++) {
                int c = data[offset + line + i] & 0xFF;
                sb.append((c >= 0x20 && c < 0x7F) ? (char) c : '.');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Prints a hex dump to the standard output. */
    public static void dump(byte[] data, int offset, int length) {
        System.out.print(hexDump(data, offset, length));
    }

    /** Length of the UTF-8 sequence that starts with this byte. */
    public static int sequenceLength(byte lead) {
        int ones = Integer.numberOfLeadingZeros(~(lead << 24));
        return (ones >= 2 && ones <= 6) ? ones : 1;
    }

    // ------------------------------------------------------------------
    // byte arrays
    // ------------------------------------------------------------------

    /**
     * Index of the first differing byte, relative to the offsets; -1 when
     * both ranges are equal, the shorter length when one is a prefix.
     */
    public static int mismatch(byte[] a, int aOffset, int aLength, byte[] b, int bOffset, int bLength) {
        return Arrays.mismatch(a, aOffset, aOffset + aLength, b, bOffset, bOffset + bLength);
    }

    public static int mismatch(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        return mismatch(a, aOffset, length, b, bOffset, length);
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** out[outOffset + i] = a[aOffset + i] ^ b[bOffset + i]; out may be a or b. */
    public static void xorInto(byte[] a, int aOffset, byte[] b, int bOffset, int length,
            byte[] out, int outOffset) {
        for (int i = 0; i < length; i++) {
            out[outOffset + i] = (byte) (a[aOffset + i] ^ b[bOffset + i]);
        }
    }

    /** Adds one to the big-endian number in the first length bytes. */
    public static void incrementCounter(byte[] counter, int length) {
        for (int i = length - 1; i >= 0; i--) {
            if (++counter[i] != 0) {
                break;
            }
        }
    }

    public static void copyRange(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }

    /** New array with length bytes from offset. */
    public static byte[] copyRange(byte[] data, int offset, int length) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    public static byte[] copyOf(byte[] data, int length) {
        return Arrays.copyOf(data, length);
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static byte[] joinBytes3(byte[] a, byte[] b, byte[] c) {
        return concat(concat(a, b), c);
    }

    /** Writes the six 0xFF bytes that start a Wake-on-LAN packet. */
    public static void writeHeader(byte[] data, int offset) {
        Arrays.fill(data, offset, offset + 6, (byte) 0xFF);
    }

    // ------------------------------------------------------------------
    // int arrays
    // ------------------------------------------------------------------

    public static void clear(int[] data, int offset, int length) {
        Arrays.fill(data, offset, offset + length, 0);
    }

    public static int firstNonZeroIndex(int[] data) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    public static int[] truncateInts(int[] data, int count) {
        return Arrays.copyOf(data, count);
    }

    // ------------------------------------------------------------------
    // object arrays and collections
    // ------------------------------------------------------------------

    /** Index of the first element equal to o from the start index on, or -1. */
    public static int indexOf(Object[] array, Object o, int start) {
        for (int i = start; i < array.length; i++) {
            if ((o == null) ? (array[i] == null) : o.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOf(Object[] array, Object o) {
        return indexOf(array, o, 0);
    }

    public static int indexOfObject(Object[] array, Object o) {
        return indexOf(array, o, 0);
    }

    public static int indexOfString(Object[] array, Object o) {
        return indexOf(array, o, 0);
    }

    public static int findIndex(Object[] array, Object o) {
        return indexOf(array, o, 0);
    }

    public static int indexOfFlavor(Object[] flavors, Object flavor) {
        return indexOf(flavors, flavor, 0);
    }

    public static int indexOfItem(Object[] array, Object o) {
        return indexOf(array, o, 0);
    }

    /** Index of the item, or notFound when it is missing. */
    public static int indexOfItem(Object[] array, Object o, int notFound) {
        int i = indexOf(array, o, 0);
        return (i >= 0) ? i : notFound;
    }

    /** In pairs {key, value, ...}: the value of the key, or null. */
    public static String lookupValue(String[] pairs, String key) {
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i].equals(key)) {
                return pairs[i + 1];
            }
        }
        return null;
    }

    /** In pairs {key, value, ...}: the key of the value, or null. */
    public static String lookupKey(String[] pairs, String value) {
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1].equals(value)) {
                return pairs[i];
            }
        }
        return null;
    }

    /**
     * Removes the element (the same object) from the first count entries,
     * moving the later ones down; returns its index, or -1.
     */
    public static int removeElement(Object[] array, int count, Object element) {
        for (int i = 0; i < count; i++) {
            if (array[i] == element) {
                System.arraycopy(array, i + 1, array, i, count - i - 1);
                array[count - 1] = null;
                return i;
            }
        }
        return -1;
    }

    public static String[] truncate(String[] array, int count) {
        return Arrays.copyOf(array, count);
    }

    public static void sortWith(Object[] array, int count, Comparator comparator) {
        Arrays.sort(array, 0, count, comparator);
    }

    /**
     * Counts the requested names that are supported and stores them, in the
     * requested order, at the start of out, up to max of them.
     */
    public static int countSupported(String[] requested, String[] supported, String[] out, int max) {
        int n = 0;
        for (int i = 0; i < requested.length && n < max; i++) {
            if (indexOf(supported, requested[i]) >= 0) {
                out[n++] = requested[i];
            }
        }
        return n;
    }

    /**
     * Stores the requested names that are supported, in the requested order
     * and each once, at the start of out; returns their count.
     */
    public static int fillMatches(String[] supported, String[] requested, String[] out) {
        int n = 0;
        next:
        for (int i = 0; i < requested.length && n < out.length; i++) {
            String name = requested[i];
            if (indexOf(supported, name) < 0) {
                continue;
            }
            for (int k = 0; k < n; k++) {
                if (out[k].equals(name)) {
                    continue next;
                }
            }
            out[n++] = name;
        }
        return n;
    }

    /** Throws IllegalArgumentException for an empty list or an empty entry. */
    public static void requireNonEmpty(String[] list) {
        if (list == null || list.length == 0) {
            throw new IllegalArgumentException("empty list");
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i] == null || list[i].length() == 0) {
                throw new IllegalArgumentException("empty list entry");
            }
        }
    }

    /** Stores each "key=value" entry in the table; other entries are skipped. */
    public static void fillParams(String[] pairs, ParamMap params) {
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                params.putString(pairs[i].substring(0, eq).trim(), pairs[i].substring(eq + 1).trim());
            }
        }
    }

    public static String[] toStringArray(Vector v) {
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /**
     * The elements as an array: a String[] when all are strings (or there are
     * none), else an Object[].
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Vector v) {
        int n = v.size();
        boolean strings = true;
        for (int i = 0; i < n && strings; i++) {
            strings = v.elementAt(i) instanceof String;
        }
        Object[] a = strings ? new String[n] : new Object[n];
        v.copyInto(a);
        return (T[]) a;
    }

    public static void copyElements(Vector src, int srcIndex, Object[] dst, int dstIndex, int count) {
        for (int i = 0; i < count; i++) {
            dst[dstIndex + i] = src.elementAt(srcIndex + i);
        }
    }

    public static void copyEntries(Hashtable src, Hashtable dst) {
        dst.putAll(src);
    }

    /** Discards the collected elements. */
    public static void consume(Vector v) {
        v.removeAllElements();
    }

    // ------------------------------------------------------------------
    // classes
    // ------------------------------------------------------------------

    /** Loads the class packageName.className. */
    public static Class loadClass(String packageName, String className) throws ClassNotFoundException {
        return Class.forName(packageName + "." + className);
    }

    // ------------------------------------------------------------------
    // network addresses
    // ------------------------------------------------------------------

    /** Text of a 4 or 16 byte address, null for another length. */
    public static String ipToString(byte[] address, int length) {
        if (length != 4 && length != 16) {
            return null;
        }
        try {
            return InetAddress.getByAddress(copyOf(address, length)).getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static String checkIpv4(byte[] address) {
        return ipToString(address, 4);
    }

    public static String checkIpv6(byte[] address, int offset) {
        return ipToString(copyRange(address, offset, 16), 16);
    }

    /** The 4 bytes of a dotted IPv4 address, or null. */
    public static byte[] parseIpAddress(String text) {
        String[] parts = split(text, '.');
        if (parts.length != 4) {
            return null;
        }
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            String p = parts[i];
            if (p.length() > 3 || !isDigits(p)) {
                return null;
            }
            int v = Integer.parseInt(p);
            if (v > 255) {
                return null;
            }
            b[i] = (byte) v;
        }
        return b;
    }

    /** The 4 or 16 bytes of an IPv4 or IPv6 address text, or null. */
    public static byte[] parseAddress(String text) {
        if (text == null) {
            return null;
        }
        if (text.indexOf(':') < 0) {
            return parseIpAddress(text);
        }
        String s = text;
        if (s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length() - 1);
        }
        int gap = s.indexOf("::");
        int[] head;
        int[] tail;
        if (gap < 0) {
            head = ipv6Words(s, true);
            tail = new int[0];
            if (head == null || head.length != 8) {
                return null;
            }
        } else {
            if (s.indexOf("::", gap + 1) >= 0) {
                return null;
            }
            head = ipv6Words(s.substring(0, gap), false);
            tail = ipv6Words(s.substring(gap + 2), true);
            if (head == null || tail == null || head.length + tail.length > 7) {
                return null;
            }
        }
        byte[] b = new byte[16];
        for (int i = 0; i < head.length; i++) {
            b[i << 1] = (byte) (head[i] >> 8);
            b[(i << 1) + 1] = (byte) head[i];
        }
        for (int i = 0, j = 8 - tail.length; i < tail.length; i++, j++) {
            b[j << 1] = (byte) (tail[i] >> 8);
            b[(j << 1) + 1] = (byte) tail[i];
        }
        return b;
    }

    /** 16-bit words of colon separated hex groups; the last may be IPv4. */
    private static int[] ipv6Words(String part, boolean allowIpv4) {
        if (part.length() == 0) {
            return new int[0];
        }
        String[] groups = split(part, ':');
        int n = groups.length;
        byte[] ipv4 = null;
        if (allowIpv4 && groups[n - 1].indexOf('.') >= 0) {
            if ((ipv4 = parseIpAddress(groups[n - 1])) == null) {
                return null;
            }
            n--;
        }
        int[] words = new int[(ipv4 != null) ? n + 2 : n];
        for (int i = 0; i < n; i++) {
            String g = groups[i];
            if (g.length() == 0 || g.length() > 4) {
                return null;
            }
            int v = 0;
            for (int k = 0; k < g.length(); k++) {
                int d = hexValue(g.charAt(k));
                if (d < 0) {
                    return null;
                }
                v = (v << 4) | d;
            }
            words[i] = v;
        }
        if (ipv4 != null) {
            words[n] = ((ipv4[0] & 0xFF) << 8) | (ipv4[1] & 0xFF);
            words[n + 1] = ((ipv4[2] & 0xFF) << 8) | (ipv4[3] & 0xFF);
        }
        return words;
    }

    /** Like parseAddress, but throws ParseException for a text that is no address. */
    public static byte[] parseHexBytes(String text) throws ParseException {
        byte[] b = parseAddress(text);
        if (b == null) {
            throw new ParseException("no IP address: " + text, 0);
        }
        return b;
    }

    /** The 6 bytes of a MAC address, with or without ':' or '-' between the bytes. */
    public static byte[] parseMac(String text) throws ParseException {
        String hex = removeChars(text, ":-");
        if (hex.length() != 12) {
            throw new ParseException("invalid MAC address: " + text, 0);
        }
        for (int i = 0; i < 12; i++) {
            if (hexValue(hex.charAt(i)) < 0) {
                throw new ParseException("invalid MAC address: " + text, i);
            }
        }
        return fromHex(hex);
    }
}
