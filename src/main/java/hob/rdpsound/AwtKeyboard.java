/*
 * Turns AWT key events into remote keyboard input: scan codes with adjusted modifiers, single
 * Unicode characters, or Alt plus keypad-digit sequences. The constructor normalizes the language
 * name, loads and caches a binary keyboard database, and picks the KeyboardMap that best fits the
 * local OS, JVM vendor, OS version and JVM version. keyPressed, keyReleased and keyTyped go
 * through handlePress, handleRelease and handleTyped. These look the event up in the map's press,
 * release or type list with findKeyResult and pass the hits to processScanEntries. That method
 * changes remote modifiers to what each entry allows, sends the key and restores the modifiers on
 * release. Every key goes out through sendKey, which keeps the per-scan-code keyStates bits that
 * the other methods read back.
 */
package hob.rdpsound;

import app.awt.DisplayHelper;
import app.fileio.FileIoPlatform;
import app.fileio.ReadBuffer;
import app.fileio.StringUtil;
import app.fileio.SystemInfo;
import app.fileio.TraceWriter;
import net.jaldetra.OrderEncoder;
import net.jaldetra.ScreenSurface;
import hob.rdp.ui.RegionTest;
import hob.tools.HobPlatform;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Besides the KeyListener entry points, handlePress, handleRelease and handleTyped take flags.
 * Passing false as the first flag skips the enabled check, and passing false as the second skips
 * the hotkey or chord check, so callers can drive the same pipeline without those gates.
 */
final class AwtKeyboard extends KeyboardState implements RegionTest, KeyListener {
    /**
     * Returns the flag given to the constructor; it is final and cannot change for the life of the
     * instance.
     */
    public final boolean isKeyEventMode() {
        return this.keyEventMode;
    }

    /**
     * As a RegionTest this keyboard claims no point: it returns false for any coordinates, and
     * isVisible below does the same.
     */
    public final boolean containsPoint(final int n, final int n2) {
        return false;
    }

    public final boolean isVisible(final int n, final int n2) {
        return false;
    }

    /**
     * Answers with the inherited enabled flag, the same flag that makes the three handle methods
     * return early when their first argument is true.
     */
    public final boolean isEmpty() {
        return this.enabled;
    }

    /**
     * For each modifier position 0 to 6, holds the scan code that processScanEntries presses or
     * releases when it changes that modifier. A value of 58 is pressed and released together in
     * either direction instead of being held.
     */
    private static final int[] modifierKeys;
    /**
     * Assigned as charMap for the languages listed in the constructor; the Unicode path indexes it
     * with the character value minus 128.
     */
    private static final byte[] emptyTable;
    /**
     * 512-entry table indexed by scan code. On Mac, a 1 here lets processScanEntries add a
     * left-Ctrl change (position 3) for a key whose entry accepts the client's AltGr bit.
     */
    private static final byte[] keyTypeFlags;
    /**
     * Shared helper that supplies the extra per-key value packed by encodeKeyEvent, the AltGr
     * indicator read in isAltGrDown, and the left/right choice for the Windows key in
     * handleSpecialKey.
     */
    private static DisplayHelper awtInput;
    private static char[] keyChars;
    /**
     * Parsed databases shared by all instances, keyed by language or by "all" for the combined
     * file. A cache hit in the constructor skips file loading and parsing entirely.
     */
    private static Hashtable keyboardCache;
    private final boolean keyEventMode;
    /**
     * Map chosen by the constructor. Its index, name and auxList lists are the press, release and
     * type lists searched by the three handlers, and each handler returns early while it is null.
     */
    private KeyboardMap activeMap;
    /**
     * Non-null only for the languages listed in the constructor; the Unicode path uses it to remap
     * characters 128 to 255 before Alt+keypad emulation.
     */
    private byte[] charMap;
    /**
     * Two-slot result buffer. findKeyResult fills slot 0, and slot 1 only when a spare entry
     * applies. processScanEntries reads it and overwrites slot 0 when it follows a chained entry.
     */
    private ModifierEntry[] scanResults;
    /**
     * JVM version code of the running JVM as parsed by KeyboardMap.parseFields; it gates the Unix
     * typed-event modifier retry in processScanEntries.
     */
    private int jvmVersion;
    /**
     * Scratch list of the Alt scan codes released around one Unicode character and pressed again
     * afterwards; at most two slots are used.
     */
    private int[] pendingMods;
    /**
     * Requested change per modifier position for the current press: -1 release, 1 press, 0 leave.
     * It is cleared at the start of every press.
     */
    private int[] modifierDeltas;
    /**
     * True while processScanEntries has flipped the remote state of that modifier position. XORed
     * with keyStates, it gives the effective remote Shift, Ctrl, Alt and caps state, and the
     * release branch undoes and clears it.
     */
    private boolean[] modifierState;
    /**
     * Set when a press turned a modifier inversion on. While it is set, handleModifierKey does not
     * push the AWT modifier flags through updateModifiers, so the temporary remote state is not
     * overwritten.
     */
    private boolean modsChanged;
    /**
     * Previous pressed event, after shift stripping. Type 0 conditions in findKeyResult compare
     * against it; because it is stored after the lookup, the current event is matched against the
     * one before.
     */
    private KeyEvent lastPressEvent;
    /**
     * Previous typed event, used in the same way by type 1 conditions.
     */
    private KeyEvent lastTypedEvent;
    /**
     * When set, processScanEntries sends each entry's scancodeDsc as is, with no modifier
     * adjustment. It comes from DIRECTKEYMAPPING, or on Mac also from KEYBOARDWINMAC.
     */
    private boolean directKeyMapping;
    /**
     * Sends entries that are not scancode entries as Unicode characters instead of their direct
     * scan code; scancode entries are unaffected.
     */
    private boolean useUnicodeInput;
    /**
     * Mirrors DEBUGKEYBOARD; every console trace in the event path is gated on it.
     */
    private boolean debugEnabled;
    /**
     * Per-scan-code bit set with 512 slots. A press sets the entry's mask bits, and a release
     * clears those bits plus bit 7. Presses through sendKeyEvent use mask 0x81, so bit 7 marks
     * keys held through the base class.
     */
    private byte[] keyStates;
    /**
     * Scan code and client modifier mask of the last non-modifier key pressed; type 2 conditions
     * in findKeyResult test them.
     */
    private int lastScanCode;
    private int lastModifiers;
    /**
     * Unix AltGr synchronization. 1 means right Alt (312) was pressed for the current key and is
     * released afterwards; -1 means it was released and is pressed again; 0 means nothing is
     * pending.
     */
    private int altGrState;
    /**
     * Last scan code sent as a press, including presses inserted before an unmatched release. On
     * Mac, sendKey uses it to decide whether to tap Ctrl before an Alt or Shift release.
     */
    private int pressedKey;
    /**
     * Set by the handlers when no mapping handled the event, and overwritten by sendKey with the
     * synthetic flag of each press. On Mac a true value enables the Ctrl tap.
     */
    private boolean keyUnhandled;
    /**
     * Becomes true the first time an event other than an AltGraph event reports AltGr down, and
     * never goes back. Only then does the Unix path press or release right Alt around keys.
     */
    private boolean altGrTrusted;
    /**
     * Set by handleModifierKey when an AltGraph key event (65406) arrives. While AltGr is not
     * trusted, processScanEntries then derives AltGr from the remote right-Alt state.
     */
    private boolean altGrEventSeen;
    /**
     * Makes the scan code 58 entry send a full tap on only one direction of the event, chosen by
     * the current caps state. It defaults to on for Mac.
     */
    private boolean lockMode;
    /**
     * Set when pollKeys returned 0. The next handleModifierKey call sends the local lock flags
     * through exchangeLockState once and then clears it.
     */
    private boolean pendingKeyChar;
    /**
     * Time of the last Hangul key event seen on Windows, including dropped ones; used for the 100
     * ms repeat filter.
     */
    private long lastHangulTime;
    /**
     * 0 means resolve later in getControlMode; 1 and 2 come from MACCONTROLKEYMAPPING. In mode 2
     * on Mac, Meta counts as Ctrl and scan codes 347 and 348 are sent as 29 and 285.
     */
    private int controlKeyMode;
    /**
     * 512-slot table that exists only while activeMap.initLists runs; the constructor sets it back
     * to null right afterwards.
     */
    int[][] pendingCodes;

    /**
     * Returns the character at position n of the shared keyChars table; an index outside the table
     * throws ArrayIndexOutOfBoundsException.
     */
    static char keyCharAt(int n) {
        return AwtKeyboard.keyChars[n];
    }

    static {
        modifierKeys = new int[] {};
        emptyTable = new byte[] {};
        int n;
        byte[] array;
        // Marks scan codes 2 through 53, then clears 14, 15, 28, 29 and 42 and adds 57 and 86.
        for (array = new byte[512], n = 2; n <= 53; ++n) {
            array[n] = 1;
        }
        array[14] = 0;
        array[15] = 0;
        array[28] = 0;
        array[29] = 0;
        array[42] = 0;
        array[57] = 1;
        array[86] = 1;
        keyTypeFlags = array;
        // Obtained once and shared by all instances and by the static helpers below.
        awtInput = DisplayHelper.getInstance();
        AwtKeyboard.keyChars = "".toCharArray();
        AwtKeyboard.keyboardCache = new Hashtable();
    }

    /**
     * Packs the key char into bits 0 to 15 and, when the helper returns a value other than -1, its
     * low 8 bits into bits 16 to 23. Example: char 'a' (0x61) with helper value 3 gives 0x030061;
     * with -1 it stays 0x61. findKeyResult compares these packed values, and processScanEntries
     * tests bits 16 to 23 for 3.
     */
    private static int encodeKeyEvent(final KeyEvent keyEvent) {
        int n = keyEvent.getKeyChar() & 65535;
        final int mapKeyEvent;
        if ((mapKeyEvent = AwtKeyboard.awtInput.mapKeyEvent(keyEvent)) != -1) {
            n |= (mapKeyEvent << 16 & 16711680);
        }
        return n;
    }

    /**
     * Outside Mac the helper's value decides: non-zero means down, and -1 leaves the result false.
     * On Mac the Alt flag stands in. When isUnixOrLinux holds, that result is returned as is;
     * otherwise Ctrl and Alt held together also count as AltGr.
     */
    private static boolean isAltGrDown(final KeyEvent keyEvent) {
        boolean b = false;
        if (!SystemInfo.isMac()) {
            final int mapInputEvent;
            if ((mapInputEvent = AwtKeyboard.awtInput.mapInputEvent((InputEvent)keyEvent)) != -1) {
                b = (mapInputEvent != 0);
            }
        }
        else {
            b = keyEvent.isAltDown();
        }
        if (SystemInfo.isUnixOrLinux()) {
            return b;
        }
        if (!b) {
            if (!keyEvent.isControlDown() || !keyEvent.isAltDown()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any exception from the lookup is reported through reportError and turned into null, so
     * callers treat a missing resource and a failing one alike.
     */
    private static InputStream openKeyboardResource(final ConnectionParams rdpSessionConfig, final String s, final boolean b) {
        try {
            return rdpSessionConfig.openResource(s, b);
        }
        catch (Exception t) {
            rdpSessionConfig.reportError("failed to load keyboard resource for AWT", t);
            return null;
        }
    }

    /**
     * Loads one keyboard file, using array[0] as a stage counter shared with the caller so each
     * source is tried at most once per name. With a config URL, the only source is
     * lib/keyboard/<name>.jpg, tried at stage 0, which moves the stage to 1. Without a URL, stage
     * 0 tries one name form and moves to 1; if that opened nothing, a stage below 2 tries the
     * plain name and moves to 2. Returns the whole file, or null when no stream opened or reading
     * failed.
     */
    private static byte[] loadKeyboardFile(final ConnectionParams rdpSessionConfig, final String name, final URL url, final int[] array) {
        InputStream openKeyboardResource = null;
        if (url != null) {
            if (array[0] <= 0) {
                openKeyboardResource = openKeyboardResource(rdpSessionConfig, new StringBuffer().append("lib/keyboard/").append(name).append(".jpg").toString(), false);
                array[0] = 1;
            }
        }
        else {
            final String s = new StringBuffer().append(name).append("").toString();
            if (array[0] <= 0) {
                openKeyboardResource = openKeyboardResource(rdpSessionConfig, new StringBuffer().append("").append(s).toString(), HobPlatform.webStart);
                array[0] = 1;
            }
            if (array[0] < 2 && openKeyboardResource == null) {
                openKeyboardResource = openKeyboardResource(rdpSessionConfig, s, HobPlatform.webStart);
                array[0] = 2;
            }
        }
        if (openKeyboardResource == null) {
            return null;
        }
        // A read error is reported with the file name and gives null, which the constructor's loop
        // treats like a missing file.
        try {
            return FileIoPlatform.readAllBytes(openKeyboardResource);
        }
        catch (IOException t) {
            rdpSessionConfig.reportError(new StringBuffer().append("failed to read keyboard file '").append(name).append("'").toString(), t);
            return null;
        }
    }

    /**
     * Parses the binary database and caches the resulting maps under s. Layout: an 8-byte
     * signature, a little-endian format word at offset 8 (must be 1), a version word at offset 10
     * (must be 258), four KeyCommandMerger tables from offset 12, then a varint count of maps.
     * Each map has eight string fields and three table references. Any mismatch throws before the
     * cache is touched.
     */
    private static Vector parseKeyboardDatabase(final String s, final byte[] array) throws Exception {
        final Vector<KeyCommandMerger> vector = new Vector<KeyCommandMerger>();
        final Vector<KeyCommandMerger> vector2 = new Vector<KeyCommandMerger>();
        final Vector<KeyCommandMerger> vector3 = new Vector<KeyCommandMerger>();
        final Vector<KeyCommandMerger> vector4 = new Vector<KeyCommandMerger>();
        // The first eight bytes, decoded as Latin-1, must equal the fixed signature string
        // exactly.
        if (!ReadBuffer.decodeLatin1(array, 0, array.length, 8).equals("")) {
            throw new Exception("invalid file header");
        }
        int n;
        if ((n = ReadBuffer.getShortLE(array, 8, array.length)) != 1) {
            throw new Exception(new StringBuffer().append("unsupported file format 0x").append(StringUtil.toHex(n, 4)).toString());
        }
        int n2;
        if ((n2 = ReadBuffer.getShortLE(array, 10, array.length)) != 258) {
            throw new Exception(new StringBuffer().append("unsupported file version 0x").append(StringUtil.toHex(n2, 4)).toString());
        }
        // Tables 1 and 2 resolve against themselves, and tables 3 and 4 against tables 1 and 2.
        // Each call returns its byte length, so the next table starts right after the previous
        // one.
        final int read = readEntries(array, 12, vector, vector) + 12;
        final int read2 = read + readEntries(array, read, vector2, vector2);
        final int read3 = read2 + readEntries(array, read2, vector3, vector);
        final int read4 = read3 + readEntries(array, read3, vector4, vector2);
        final int length = array.length;
        final int[] array2 = new int[1];
        // decodeVarintLE returns the number of bytes it consumed and leaves the decoded value in
        // array2[0]; every read below follows that pattern.
        int offset = read4 + ReadBuffer.decodeVarintLE(array, read4, length, array2);
        final int n4 = array2[0];
        final Vector vector5 = new Vector();
        for (int i = 0; i < n4; ++i) {
            final KeyboardMap key = new KeyboardMap();
            vector5.addElement(key);
            for (int j = 0; j < 8; ++j) {
                offset += ReadBuffer.decodeVarintLE(array, offset, length, array2);
                final int n6;
                // Even v: an inline string of v>>1 varint-coded characters, so v=6 reads three
                // characters. Odd v: the field is shared with an earlier map. Because this map is
                // already appended, v=3 gives index size-2, the map just before it.
                if (((n6 = array2[0]) & 0x1) == 0x0) {
                    // even value: inline string of (value >> 1) characters
                    final int n7 = n6 >> 1;
                    final StringBuffer sb = new StringBuffer(n7);
                    for (int k = 0; k < n7; ++k) {
                        offset += ReadBuffer.decodeVarintLE(array, offset, length, array2);
                        sb.append((char)array2[0]);
                    }
                    key.str[j] = sb.toString();
                }
                else {
                    // odd value: back reference to an earlier entry
                    key.str[j] = ((KeyboardMap)vector5.elementAt(vector5.size() - (n6 >> 1) - 1)).str[j];
                }
            }
            // Odd w picks table 1 for references 0 and 1 and table 2 for reference 2; even w picks
            // tables 3 and 4 the same way. The index is 1-based: w=5 for reference 0 takes element
            // 1, the second entry of table 1.
            for (int l = 0; l < 3; ++l) {
                offset += ReadBuffer.decodeVarintLE(array, offset, length, array2);
                final int n9;
                final Vector<KeyCommandMerger> table;
                if (((n9 = array2[0]) & 0x1) != 0x0) {
                    table = (l != 2) ? vector : vector2;
                }
                else {
                    table = (l != 2) ? vector3 : vector4;
                }
                key.ctx[l] = table.elementAt((n9 >> 1) - 1);
            }
        }
        // Cached under the key the caller passes: the language for its own file, or "all" for the
        // combined file.
        AwtKeyboard.keyboardCache.put(s, vector5);
        return vector5;
    }

    /**
     * Reads a varint count, then that many length-prefixed records. Each KeyCommandMerger is built
     * at the offset just past its length and gets vector2 to resolve against. Returns the bytes
     * consumed from n. Example: count 2 with record lengths 4 and 6, each count and length taking
     * one byte, consumes 1+1+4+1+6 = 13 bytes.
     */
    private static int readEntries(final byte[] array, final int n, final Vector vector, final Vector vector2) {
        int n2 = n;
        final int length;
        final int[] array2 = new int[1];
        final int n3 = n2 + ReadBuffer.decodeVarintLE(array, n2, length = array.length, array2);
        final int n4 = array2[0];
        n2 = n3;
        for (int i = 0; i < n4; ++i) {
            final int n5 = n2 + ReadBuffer.decodeVarintLE(array, n2, length, array2);
            vector.addElement(new KeyCommandMerger(array, n5, vector2));
            n2 = n5 + array2[0];
        }
        return n2 - n;
    }

    /**
     * Orders two maps for the selection loop; zero or more means the second, the candidate, should
     * replace the first. A null first yields 1 and a null second yields -1. Presence of a tag in
     * the caller's vector outranks everything: only the second present gives 1, only the first
     * gives -1.
     */
    private static int compareTables(final Vector vector, final KeyboardMap keyboardMap, final KeyboardMap keyboardMap2) {
        if (keyboardMap == null) {
            return 1;
        }
        if (keyboardMap2 == null) {
            return -1;
        }
        final String layoutId = keyboardMap.getTag();
        final String layoutId2 = keyboardMap2.getTag();
        if (vector != null) {
            final int n = (vector.contains(layoutId2) ? 1 : 0) - (vector.contains(layoutId) ? 1 : 0);
            if (n != 0) {
                return n;
            }
        }
        // Otherwise the later position in preferredPlatforms wins. Example: first tag at position
        // 0 and second at position 2 give (2+1)-(0+1) = 2, so the candidate replaces the current
        // best.
        return StringUtil.indexOf((Object[])AwtKeyboard.preferredPlatforms, (Object)layoutId2) + 1 - (StringUtil.indexOf((Object[])AwtKeyboard.preferredPlatforms, (Object)layoutId) + 1);
    }

    /**
     * Builds the keyboard for one language. It normalizes the name, gets the parsed database from
     * the cache or from files, keeps the maps whose name equals the language, and picks the best
     * one by platform and JVM version. It throws when no database parses or no map fits. The
     * language parameter is reassigned, so every later comparison and the cache key use the
     * normalized name.
     */
    public AwtKeyboard(final KeyboardContext displayInfo, final OrderEncoder orderEncoder, String language, final ConnectionParams rdpSessionConfig, final Vector vector, final boolean keyEventMode) throws Exception {
        super("", displayInfo, orderEncoder, 11, SystemInfo.isWindows());
        this.keyEventMode = keyEventMode;
        final String property = System.getProperty("java.version");
        final String property2 = System.getProperty("java.vendor");
        final String property3 = System.getProperty("os.name");
        final String property4 = System.getProperty("os.version");
        final boolean flagSet;
        if (flagSet = rdpSessionConfig.isSetToYes("DEBUGKEYBOARD")) {
            System.out.println(new StringBuffer().append("c_keyboard_awt(): str_lang=").append(language).toString());
        }
        // japanese_ime uses the japanese tables. Japanese and Korean outside Windows, and Chinese
        // everywhere, are replaced by the same fixed name that ukreal maps to outside Mac.
        if (language.equals("japanese_ime")) {
            language = "japanese";
        }
        if ((language.equals("japanese") || language.equals("korean")) && !SystemInfo.isWindows() || language.equals("chinese")) {
            language = "";
            if (flagSet) {
                System.out.println(new StringBuffer().append("c_keyboard_awt(): MAPPED TO str_lang=").append(language).toString());
            }
        }
        if (language.equals("ukreal") && !SystemInfo.isMac()) {
            language = "";
        }
        // frenchnumerical keeps its own tables only on Mac; elsewhere it uses french.
        if (language.equals("frenchnumerical") && !SystemInfo.isMac()) {
            language = "french";
        }
        // Default for AltGr mode: true unless the language is arabicegypt, bulgarian, russian,
        // thai, japanese, korean or the fixed fallback name. Windows uses this default.
        // Unix-family systems other than Mac use their own opposite-style list, and Mac or any
        // other system gets false.
        final boolean ctrlAltGrMode = !language.equals("arabicegypt") && !language.equals("bulgarian") && !language.equals("russian") && !language.equals("thai") && !language.equals("") && !language.equals("japanese") && !language.equals("korean");
        if (SystemInfo.isUnixFamily() && !SystemInfo.isMac()) {
            this.ctrlAltGrMode = language.equals("arabicegypt") || language.equals("bulgarian") || language.equals("hebrew") || language.equals("russian") || language.equals("thai") || language.equals("ukrainian");
        }
        else if (SystemInfo.isWindows()) {
            this.ctrlAltGrMode = ctrlAltGrMode;
        }
        else {
            this.ctrlAltGrMode = false;
        }
        // These languages get the shared table as charMap, which switches the Alt+keypad emulation
        // to plain decimal codes for remapped characters.
        if (language.equals("croatian") || language.equals("czech") || language.equals("hungarian") || language.equals("polish") || language.equals("polish214") || language.equals("romanian") || language.equals("slovak") || language.equals("slovenian")) {
            this.charMap = AwtKeyboard.emptyTable;
        }
        else {
            this.charMap = null;
        }
        Vector vector2;
        // A cached database for the language wins; next comes the cached combined database under
        // "all". Files are read only when neither is cached.
        if ((vector2 = (Vector)AwtKeyboard.keyboardCache.get(language)) == null) {
            vector2 = (Vector)AwtKeyboard.keyboardCache.get("all");
        }
        // Load loop. If the language file cannot be loaded, the loop switches once to the combined
        // file JHLTCkeyall with key "all" and resets the stage; if even that fails to load, it
        // stops. A file that loads but fails to parse leaves vector2 null, so the next pass calls
        // loadKeyboardFile with the advanced stage, which tries the next source or returns null.
        // One source is therefore never retried forever.
        if (vector2 == null) {
            final int[] stage = new int[1];
            String cacheKey = language;
            String fileName = new StringBuffer().append("").append(language).toString();
            final URL configUrl = rdpSessionConfig.getConfigUrl();
            String message = null;
            do {
                final byte[] keyboardFile;
                if ((keyboardFile = loadKeyboardFile(rdpSessionConfig, fileName, configUrl, stage)) == null) {
                    if (fileName.equals("JHLTCkeyall")) {
                        break;
                    }
                    fileName = "JHLTCkeyall";
                    cacheKey = "all";
                    stage[0] = 0;
                }
                else {
                    final TraceWriter traceWriter;
                    // When TRACEKEYBOARDFILE is set and a trace writer exists, the raw file bytes
                    // are written to the trace before parsing.
                    if ((traceWriter = rdpSessionConfig.getTraceWriter()) != null && rdpSessionConfig.isSetToYes("TRACEKEYBOARDFILE")) {
                        traceWriter.writeBytesRecord("", keyboardFile, keyboardFile.length);
                    }
                    try {
                        if (flagSet) {
                            System.out.println(new StringBuffer().append("Loaded keyboard database for ").append(cacheKey).toString());
                        }
                        vector2 = parseKeyboardDatabase(cacheKey, keyboardFile);
                    }
                    catch (Exception t) {
                        rdpSessionConfig.reportError(new StringBuffer().append("failed to load keyboard database '").append(fileName).append('\"').toString(), t);
                        message = t.getLocalizedMessage();
                    }
                }
            } while (vector2 == null);
            // Reaching here means every source failed; the last parse error text, if any, is
            // appended to the exception message.
            if (vector2 == null) {
                String s3 = "could not parse the keyboard database";
                if (message != null) {
                    s3 = new StringBuffer().append(s3).append(" (").append(message).append(")").toString();
                }
                throw new Exception(s3);
            }
        }
        // Only maps whose name equals the normalized language are candidates; an empty result ends
        // in the no-matching-table exception below.
        final int size = vector2.size();
        final Vector<KeyboardMap> vector3 = new Vector<KeyboardMap>();
        for (int n = 0; n < size; ++n) {
            final KeyboardMap keyboardMap = (KeyboardMap)vector2.elementAt(n);
            if (language.equals(keyboardMap.getName())) {
                vector3.addElement(keyboardMap);
            }
        }
        final KeyboardMap[] array;
        vector3.copyInto(array = new KeyboardMap[vector3.size()]);
        // Mac accepts a second setting for direct mapping; other systems read only
        // DIRECTKEYMAPPING.
        final boolean directKeyMapping = rdpSessionConfig.isSetToYes("DIRECTKEYMAPPING");
        this.directKeyMapping = directKeyMapping;
        if (!this.directKeyMapping && SystemInfo.isMac()) {
            this.directKeyMapping = rdpSessionConfig.isSetToYes("KEYBOARDWINMAC");
        }
        this.useUnicodeInput = rdpSessionConfig.isSetToYes("USEUNICODEINPUT");
        this.debugEnabled = flagSet;
        // Fixed sizes: seven modifier positions, 512 scan codes, two result slots, and eight
        // pending-modifier slots.
        this.pendingMods = new int[8];
        this.modifierDeltas = new int[7];
        this.modifierState = new boolean[7];
        this.keyStates = new byte[512];
        this.scanResults = new ModifierEntry[2];
        // LOCKMODE defaults to true on Mac and false elsewhere.
        this.lockMode = rdpSessionConfig.getBoolean("LOCKMODE", SystemInfo.isMac());
        // One fixed setting value selects mode 2 and "winkey" selects mode 1. Anything else,
        // including the default "auto", leaves 0, which getControlMode resolves on first use.
        final String lowerCase = rdpSessionConfig.getOrDefault("MACCONTROLKEYMAPPING", "auto").toLowerCase();
        if (lowerCase.equals("")) {
            this.controlKeyMode = 2;
        }
        else if (lowerCase.equals("winkey")) {
            this.controlKeyMode = 1;
        }
        else {
            this.controlKeyMode = 0;
        }
        if (flagSet) {
            System.out.println("CURRENT JVM IS:");
            System.out.println(new StringBuffer().append("   JVM version: ").append(property).toString());
            System.out.println(new StringBuffer().append("   JVM vendor: ").append(property2).toString());
            System.out.println(new StringBuffer().append("   OS name: ").append(property3).toString());
            System.out.println(new StringBuffer().append("   OS version: ").append(property4).toString());
        }
        final TraceWriter keyTrace;
        if ((keyTrace = this.keyTrace) != null) {
            keyTrace.writeKeyValue("awtkbd.jvmversion", property);
            keyTrace.writeKeyValue("awtkbd.jvmvendor", property2);
            keyTrace.writeKeyValue("", property3);
            keyTrace.writeKeyValue("awtkbd.osversion", property4);
            keyTrace.writeKeyValue("", String.valueOf(this.directKeyMapping));
        }
        final KeyboardMap keyboardMap2;
        (keyboardMap2 = new KeyboardMap()).str[3] = property3;
        keyboardMap2.str[4] = property4;
        keyboardMap2.str[2] = property2;
        keyboardMap2.str[1] = property;
        keyboardMap2.parseFields();
        final int osCode = keyboardMap2.mode;
        final int vendorCode = keyboardMap2.depth;
        final int jvmCode = keyboardMap2.width;
        final int osVersionCode = keyboardMap2.height;
        this.jvmVersion = jvmCode;
        // Every candidate is parsed the same way so its numeric fields can be compared with the
        // local codes.
        for (final KeyboardMap keyboardMap3 : array) {
            keyboardMap3.parseFields();
        }
        // Narrows the candidates by three parsed fields against the local OS, vendor and
        // OS-version codes, in that order. filterByField keeps the previous set when nothing
        // matches, so a non-empty set is never emptied.
        final KeyboardMap[] candidates = filterByField(filterByField(filterByField(array, 0, osCode), 1, vendorCode), 2, osVersionCode);
        // Tracks the nearest candidate with a JVM version at or above the local one (smallest
        // non-negative diff) and the nearest below it (largest negative diff).
        int lowerDiff = Integer.MIN_VALUE;
        KeyboardMap closestLower = null;
        int higherDiff = Integer.MAX_VALUE;
        KeyboardMap closestHigher = null;
        for (final KeyboardMap keyboardMap6 : candidates) {
            final int n4 = keyboardMap6.width - jvmCode;
            if (flagSet) {
                System.out.println(new StringBuffer().append("# jvm_info=").append(keyboardMap6).toString());
                System.out.println(new StringBuffer().append("im_jvm_version=0x").append(Integer.toHexString(keyboardMap6.width)).append(" diff=").append(n4).toString());
            }
            if (n4 >= 0) {
                // Equal distances go through compareTables, and a result of 0 or more replaces the
                // current best; among fully equal candidates, the later one in the list wins.
                if (n4 <= higherDiff && compareTables(vector, closestHigher, keyboardMap6) >= 0) {
                    closestHigher = keyboardMap6;
                    higherDiff = n4;
                }
            }
            else if (n4 >= lowerDiff && compareTables(vector, closestLower, keyboardMap6) >= 0) {
                closestLower = keyboardMap6;
                lowerDiff = n4;
            }
        }
        if (flagSet) {
            System.out.println(new StringBuffer().append("jvm_closest_lower()=").append(closestLower).toString());
            System.out.println(new StringBuffer().append("jvm_closest_higher()=").append(closestHigher).toString());
        }
        // The higher candidate wins unless the lower one is strictly closer. Example: local
        // version 100 with candidates 98 and 104 gives diffs -2 and 4, so 2 < 4 picks 98. With
        // candidates 96 and 104 the diffs are -4 and 4; the tie picks 104.
        if (closestHigher != null) {
            if (closestLower != null && -lowerDiff < higherDiff) {
                this.activeMap = closestLower;
            }
            else {
                this.activeMap = closestHigher;
            }
        }
        else {
            if (closestLower == null) {
                throw new Exception("no matching keyboard table found");
            }
            this.activeMap = closestLower;
        }
        // Printed on every construction, not only in debug mode.
        System.out.println(new StringBuffer().append("c_keyboard_awt(): best matching is ").append(this.activeMap).toString());
        if (flagSet) {
            System.out.println("str_map.length()=113");
        }
        // Scratch table that initLists reads through this instance while it builds the map's
        // lists.
        this.pendingCodes = new int[512][];
        if (flagSet) {
            System.out.println(">>>>>>>>>>>>>>> PRESS LIST-deserialize <<<<<<<<<<<<<<<<");
        }
        this.activeMap.initLists(this);
        this.pendingCodes = null;
        if (flagSet) {
            System.out.println(">>>>>>>>>>>>>>> PRESS LIST <<<<<<<<<<<<<<<<");
            System.out.println(this.activeMap.index.toDebugString());
            System.out.println(">>>>>>>>>>>>>>> RELEASE LIST <<<<<<<<<<<<<<<<");
            System.out.println(this.activeMap.name.toDebugString());
            System.out.println(">>>>>>>>>>>>>>> TYPE LIST <<<<<<<<<<<<<<<<");
            System.out.println(this.activeMap.auxList.toDebugString());
        }
        if (keyTrace != null) {
            keyTrace.writeKeyValue("awtkbd.usedjvminfo", this.activeMap.toString());
            keyTrace.writeKeyValue("awtkbd.usedjvminfo.press", this.activeMap.index.toDebugString());
            keyTrace.writeKeyValue("awtkbd.usedjvminfo.release", this.activeMap.name.toDebugString());
            keyTrace.writeKeyValue("awtkbd.usedjvminfo.type", this.activeMap.auxList.toDebugString());
        }
    }

    /**
     * Returns the maps whose parsed field n equals n2, in their original order. If none match, it
     * returns the input array itself instead of an empty one. Example: field values 3, 5, 3
     * filtered for 3 give the first and third maps; filtered for 7 they give all three back.
     */
    private static KeyboardMap[] filterByField(final KeyboardMap[] array, final int n, final int n2) {
        Vector vector = null;
        for (final KeyboardMap keyboardMap : array) {
            if (keyboardMap.array[n] == n2) {
                if (vector == null) {
                    vector = new Vector();
                }
                vector.addElement(keyboardMap);
            }
        }
        if (vector != null) {
            final KeyboardMap[] array2;
            vector.copyInto(array2 = new KeyboardMap[vector.size()]);
            return array2;
        }
        return array;
    }

    /**
     * Looks the event up in one list on three levels: by key code, then by the encodeKeyEvent
     * value, then through conditional chains. Writes hits into array and returns how many slots it
     * filled: 0, 1 or 2.
     */
    private int findKeyResult(final KeyCommandList list, final KeyEvent keyEvent, final ModifierEntry[] array) {
        final KeycodeCommand keycodeCommand;
        // A key-code node with its own entry matches whatever the character is.
        if ((keycodeCommand = (KeycodeCommand)list.getEntry(keyEvent.getKeyCode())) != null) {
            if (keycodeCommand.entry != null) {
                array[0] = keycodeCommand.entry;
                return 1;
            }
            final KeyCharCommand child;
            // Otherwise the child for the packed char and extra value decides; no child means no
            // match.
            if ((child = keycodeCommand.findChild(encodeKeyEvent(keyEvent))) == null) {
                return 0;
            }
            if (child.entry != null) {
                array[0] = child.entry;
                return 1;
            }
            // Each item of combinedList heads a chain of conditions tested against the event
            // history. The first chain whose conditions all hold gives the result.
            if (child.combinedList != null) {
                final KeyCommandList combinedList = child.combinedList;
                final int size = combinedList.size;
                for (int i = 0; i < size; ++i) {
                    CombinedCommand command = (CombinedCommand)combinedList.items[i];
                    if (this.debugEnabled) {
                        System.out.println(new StringBuffer().append("cde_found=").append(command).toString());
                    }
                    // walk the chain while every condition matches; a mismatch moves on to the next entry
                    while (true) {
                        // Sentinel nodes carry no condition and go straight to the end-of-chain
                        // check.
                        if (!command.isSentinel()) {
                            boolean matched = false;
                            switch (command.type) {
                                case 0: {
                                    // Type 0 holds when the previous pressed event had this key
                                    // code and the same packed value.
                                    matched = this.lastPressEvent != null && this.lastPressEvent.getKeyCode() == command.imKeycode && encodeKeyEvent(this.lastPressEvent) == command.imKeychar;
                                    break;
                                }
                                case 1: {
                                    // Type 1 tests the previous typed event the same way.
                                    matched = this.lastTypedEvent != null && this.lastTypedEvent.getKeyCode() == command.imKeycode && encodeKeyEvent(this.lastTypedEvent) == command.imKeychar;
                                    break;
                                }
                                case 2: {
                                    // Type 2 holds when the last pressed non-modifier scan code
                                    // equals imKeycode and its client modifiers contain bit
                                    // imKeychar. Example: imKeychar 3 needs mask 8, the AltGr bit
                                    // from buildModifiers.
                                    final int n = 1 << command.imKeychar;
                                    if (this.debugEnabled) {
                                        System.out.println("Compare with last key:");
                                        System.out.println(new StringBuffer().append("").append(Integer.toHexString(command.imKeycode)).toString());
                                        System.out.println(new StringBuffer().append("   cde_found.mod=").append(Integer.toHexString(command.imKeychar)).toString());
                                        System.out.println(new StringBuffer().append("   im_last_sc=").append(Integer.toHexString(this.lastScanCode)).toString());
                                        System.out.println(new StringBuffer().append("   im_last_mods=").append(Integer.toHexString(this.lastModifiers)).toString());
                                    }
                                    matched = this.lastScanCode == command.imKeycode && (this.lastModifiers & n) != 0x0;
                                    break;
                                }
                                // An unknown condition type aborts the whole lookup with no
                                // result.
                                default: {
                                    System.err.println(new StringBuffer().append("find_result_for_key: type=").append(command.type).append(" unsupported").toString());
                                    return 0;
                                }
                            }
                            // A failed condition abandons this chain and moves on to the next item
                            // of combinedList.
                            if (!matched) {
                                break;
                            }
                            // The first time a chain matches through to its last node, the list's
                            // final item is remembered as spare if it is a sentinel. The flag
                            // makes this happen once per node.
                            if (command.next == null && !command.flag) {
                                final CombinedCommand spare = (CombinedCommand)combinedList.items[size - 1];
                                if (spare.isSentinel()) {
                                    command.spare = spare;
                                }
                                command.flag = true;
                            }
                        }
                        // At the end of the chain, the node's entry goes to slot 0. A spare with
                        // its own entry also fills slot 1 and returns 2, so processScanEntries can
                        // use the spare when the first entry is not allowed under the current
                        // modifiers.
                        if (command.next == null) {
                            final ModifierEntry entry = command.entry;
                            array[0] = entry;
                            if (entry != null && command.spare != null && command.spare.entry != null) {
                                array[1] = command.spare.entry;
                                return 2;
                            }
                            return 1;
                        }
                        command = command.next;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Called only on Unix with caps effectively on and Shift reported. If the remote side has
     * neither Shift key down (keyStates XOR modifierState for 42 and 54), it returns a copy of the
     * event without SHIFT_MASK (bit 0 of getModifiers); otherwise it returns the event unchanged.
     */
    private KeyEvent stripShiftModifier(final KeyEvent keyEvent) {
        if (!((this.keyStates[42] != 0 ^ this.modifierState[0]) || (this.keyStates[54] != 0 ^ this.modifierState[1]))) {
            final int n = keyEvent.getModifiers() & 0xFFFFFFFE;
            return new KeyEvent(keyEvent.getComponent(), keyEvent.getID(), keyEvent.getWhen(), n, keyEvent.getKeyCode(), keyEvent.getKeyChar());
        }
        return keyEvent;
    }

    /**
     * After the base refresh, and only when b is true, releases 347, 348 and 349 if bit 0 is set
     * for them in keyStates. The releases go through sendKeyEvent, so bits 0 and 7 are cleared.
     * Always returns true.
     */
    protected final boolean refreshKeys(final boolean b) {
        super.refreshKeys(b);
        if (b) {
            if ((this.keyStates[347] & 0x1) != 0x0) {
                this.sendKeyEvent(347, true);
            }
            if ((this.keyStates[348] & 0x1) != 0x0) {
                this.sendKeyEvent(348, true);
            }
            if ((this.keyStates[349] & 0x1) != 0x0) {
                this.sendKeyEvent(349, true);
            }
        }
        return true;
    }

    /**
     * A result of 0 from the base poll arms pendingKeyChar, so the next key event sends the
     * current lock flags once.
     */
    public final int pollKeys() throws IOException {
        final int n;
        this.pendingKeyChar = ((n = super.pollKeys()) == 0);
        return n;
    }

    /**
     * Syncs the base class's modifier state from the event and reports whether the key itself is
     * Shift (16), Ctrl (17), Alt (18), Meta (157) or AltGraph (65406). For the modifier's own key,
     * the event's flag for it is replaced by the base class's tracked value.
     */
    private boolean handleModifierKey(final KeyEvent keyEvent) {
        boolean b = true;
        boolean b2 = keyEvent.isShiftDown();
        boolean b3 = keyEvent.isControlDown();
        boolean b4 = keyEvent.isAltDown();
        boolean b5 = keyEvent.isMetaDown();
        switch (keyEvent.getKeyCode()) {
            case 16: {
                b2 = this.shiftDown;
                break;
            }
            case 17: {
                b3 = this.ctrlDown;
                break;
            }
            case 18: {
                b4 = this.altDown;
                break;
            }
            case 157: {
                // Mac control mode 2 treats Meta as Ctrl, so a Meta key event keeps Ctrl at its
                // tracked value.
                if (SystemInfo.isMac() && this.getControlMode() == 2) {
                    b3 = this.ctrlDown;
                    break;
                }
                break;
            }
            case 65406: {
                b3 = this.ctrlDown;
                b4 = this.altDown;
                this.altGrEventSeen = true;
                break;
            }
            default: {
                // For other keys in Mac mode 2, Meta without Ctrl is reported as Ctrl and not as
                // Meta.
                if (SystemInfo.isMac() && !b3 && b5 && this.getControlMode() == 2) {
                    b3 = true;
                    b5 = false;
                }
                b = false;
                break;
            }
        }
        // Skipped while a press holds modifier inversions, so AWT flags do not undo the remote
        // changes made by processScanEntries.
        if (!this.modsChanged) {
            this.updateModifiers(b2, b3, b4, b5);
        }
        // Sends the lock flags once per poll result of 0; an IOException is swallowed and the flag
        // is still cleared.
        if (this.pendingKeyChar) {
            final int keyEventFlags = DisplayHelper.getInstance().getKeyEventFlags(keyEvent);
            try {
                this.exchangeLockState(keyEventFlags);
            }
            catch (IOException ex) {}
            this.pendingKeyChar = false;
        }
        return b;
    }

    /**
     * Acts only on Mac in control mode 1. true releases 348 and 347 when the inherited
     * extendedStateB and extendedStateA flags are set; false releases 347. As in sendKey, a second
     * argument of true means release.
     */
    public final void setExtendedState(final boolean b) {
        if (SystemInfo.isMac() && this.getControlMode() == 1) {
            if (b) {
                if (this.extendedStateB) {
                    this.sendKeyEvent(348, true);
                }
                if (this.extendedStateA) {
                    this.sendKeyEvent(347, true);
                }
            }
            else {
                this.sendKeyEvent(347, false);
            }
        }
    }

    @Override
    public final void keyPressed(final KeyEvent keyEvent) {
        this.handlePress(keyEvent, true, true);
    }

    /**
     * Pipeline for a pressed event. It traces and consumes the event, applies the enabled and
     * hotkey gates, strips Shift when caps is active, lets Shift, Ctrl and Alt go to
     * handleModifierEvent, and then searches the press list. b gates the enabled check and b2
     * gates the hotkey check.
     */
    final void handlePress(final KeyEvent keyEvent, final boolean b, final boolean b2) {
        if (this.debugEnabled) {
            System.out.println(new StringBuffer().append(">>> keyPressed: ").append(keyEvent).append(" time=").append(keyEvent.getWhen()).toString());
            System.out.println(new StringBuffer().append("   code=0x").append(Integer.toHexString(keyEvent.getKeyCode())).append("(").append(keyEvent.getKeyCode() & 0xFFFF).append(")").toString());
            System.out.println(new StringBuffer().append("   char=0x").append(Integer.toHexString(keyEvent.getKeyChar())).append("(").append(keyEvent.getKeyChar() & 0xFFFF).append(")").toString());
        }
        if (super.keyTrace != null) {
            this.sendKeyTriple((byte)0, keyEvent.getKeyCode(), encodeKeyEvent(keyEvent), keyEvent.getModifiers());
        }
        // Consumed before any gate, so the event is consumed even when it is then ignored.
        keyEvent.consume();
        if (b && !this.enabled) {
            return;
        }
        final int keyCode = keyEvent.getKeyCode();
        // A matched hotkey takes the event completely; nothing reaches the remote side.
        if (b2 && this.matchHotkey(keyCode, keyEvent.isControlDown(), keyEvent.isShiftDown(), keyEvent.isAltDown()) > 0) {
            return;
        }
        KeyEvent stripShiftModifier = keyEvent;
        if (SystemInfo.isUnixOrLinux() && this.isActive() && this.hasToggleFlag() ^ this.modifierState[2] && keyEvent.isShiftDown()) {
            stripShiftModifier = this.stripShiftModifier(keyEvent);
        }
        // When physical key states are readable, Shift, Ctrl and Alt events are handled by
        // handleModifierEvent and never reach the tables; other key codes fall through because it
        // returns false for them.
        if (this.asyncKeysAvailable && this.handleModifierEvent(keyCode, false, this.ctrlAltGrMode)) {
            if (this.debugEnabled) {
                System.out.println("-> modifier key");
            }
            return;
        }
        // Runs for every key, not only modifiers, because it also syncs modifier flags; the result
        // only says whether the key code was a modifier.
        final boolean modifierKey = this.handleModifierKey(stripShiftModifier);
        if (this.activeMap == null) {
            return;
        }
        final int found = this.findKeyResult(this.activeMap.index, stripShiftModifier, this.scanResults);
        boolean b3 = false;
        if (found != 0) {
            b3 = this.processScanEntries(this.scanResults, found, stripShiftModifier);
        }
        else if (modifierKey && SystemInfo.isMac()) {
            b3 = this.handleSpecialKey(stripShiftModifier);
        }
        else if (this.activeMap.getName().equals("japanese")) {
            switch (keyCode) {
                case 243: {
                    this.sendKey(41, false, false, (byte)1);
                    this.sendKey(41, true, false, (byte)1);
                    b3 = true;
                    break;
                }
                case 244: {
                    this.sendKey(41, false, false, (byte)1);
                    this.sendKey(41, true, false, (byte)1);
                    b3 = true;
                    break;
                }
                case 245: {
                    this.sendKey(112, false, false, (byte)1);
                    this.sendKey(112, true, false, (byte)1);
                    b3 = true;
                    break;
                }
                case 256: {
                    this.sendKey(121, false, false, (byte)1);
                    b3 = true;
                    break;
                }
                case 258: {
                    this.sendKey(58, false, false, (byte)1);
                    this.sendKey(58, true, false, (byte)1);
                    b3 = true;
                    break;
                }
                case 263: {
                    this.sendKey(41, false, false, (byte)1);
                    b3 = true;
                    break;
                }
            }
        }
        // Marks the event as unhandled for sendKey's Mac Ctrl-tap decision; the next press sent
        // through sendKey overwrites it.
        if (!b3) {
            this.keyUnhandled = true;
        }
        // Stored after the lookup, so type 0 conditions always see the press before the current
        // one.
        this.lastPressEvent = stripShiftModifier;
    }

    @Override
    public final void keyReleased(final KeyEvent keyEvent) {
        this.handleRelease(keyEvent, true, true);
    }

    /**
     * Same pipeline as handlePress, with release-side differences: the chord check (consumeKey
     * while a chord is active) replaces the hotkey check, the release list is searched, and
     * lastPressEvent is left alone.
     */
    final void handleRelease(final KeyEvent keyEvent, final boolean b, final boolean b2) {
        if (this.debugEnabled) {
            System.out.println(new StringBuffer().append(">>> keyReleased: ").append(keyEvent).append(" time=").append(keyEvent.getWhen()).toString());
            System.out.println(new StringBuffer().append("   code=0x").append(Integer.toHexString(keyEvent.getKeyCode())).append("(").append(keyEvent.getKeyCode() & 0xFFFF).append(")").toString());
            System.out.println(new StringBuffer().append("   char=0x").append(Integer.toHexString(keyEvent.getKeyChar())).append("(").append(keyEvent.getKeyChar() & 0xFFFF).append(")").toString());
        }
        final int keyCode = keyEvent.getKeyCode();
        if (super.keyTrace != null) {
            this.sendKeyTriple((byte)1, keyCode, encodeKeyEvent(keyEvent), keyEvent.getModifiers());
        }
        keyEvent.consume();
        if (b && !this.enabled) {
            return;
        }
        if (b2 && this.chordActive && this.consumeKey(keyCode)) {
            return;
        }
        KeyEvent stripShiftModifier = keyEvent;
        if (SystemInfo.isUnixOrLinux() && this.isActive() && this.hasToggleFlag() ^ this.modifierState[2] && keyEvent.isShiftDown()) {
            stripShiftModifier = this.stripShiftModifier(keyEvent);
        }
        if (this.asyncKeysAvailable && this.handleModifierEvent(keyCode, true, this.ctrlAltGrMode)) {
            if (this.debugEnabled) {
                System.out.println("-> modifier key");
            }
            return;
        }
        final boolean modifierKey = this.handleModifierKey(stripShiftModifier);
        if (this.activeMap == null) {
            return;
        }
        // The release list is the map's name list, printed as RELEASE LIST in the constructor's
        // debug output.
        final int found = this.findKeyResult(this.activeMap.name, stripShiftModifier, this.scanResults);
        boolean b3 = false;
        if (found != 0) {
            b3 = this.processScanEntries(this.scanResults, found, stripShiftModifier);
        }
        else if (modifierKey && SystemInfo.isMac()) {
            b3 = this.handleSpecialKey(stripShiftModifier);
        }
        else if (this.activeMap.getName().equals("japanese")) {
            switch (keyCode) {
                case 245: {
                    this.sendKey(112, false, false, (byte)1);
                    this.sendKey(112, true, false, (byte)1);
                    b3 = true;
                    break;
                }
                case 256: {
                    this.sendKey(121, true, false, (byte)1);
                    b3 = true;
                    break;
                }
                case 263: {
                    this.sendKey(41, true, false, (byte)1);
                    b3 = true;
                    break;
                }
            }
        }
        if (!b3) {
            this.keyUnhandled = true;
        }
    }

    @Override
    public final void keyTyped(final KeyEvent keyEvent) {
        this.handleTyped(keyEvent, true);
    }

    /**
     * Pipeline for a typed event. It skips handleModifierEvent, handleModifierKey and the
     * fallbacks and consults only the type list. b gates the enabled check.
     */
    final void handleTyped(final KeyEvent keyEvent, final boolean b) {
        keyEvent.consume();
        if (this.debugEnabled) {
            System.out.println(new StringBuffer().append(">>> keyTyped: ").append(keyEvent).append(" time=").append(keyEvent.getWhen()).toString());
            System.out.println(new StringBuffer().append("   code=0x").append(Integer.toHexString(keyEvent.getKeyCode())).append("(").append(keyEvent.getKeyCode() & 0xFFFF).append(")").toString());
            System.out.println(new StringBuffer().append("   char=0x").append(Integer.toHexString(keyEvent.getKeyChar())).append("(").append(keyEvent.getKeyChar() & 0xFFFF).append(")").toString());
        }
        if (super.keyTrace != null) {
            this.sendKeyTriple((byte)2, keyEvent.getKeyCode(), encodeKeyEvent(keyEvent), keyEvent.getModifiers());
        }
        if (b && !this.enabled) {
            return;
        }
        if (this.activeMap == null) {
            return;
        }
        KeyEvent stripShiftModifier = keyEvent;
        if (SystemInfo.isUnixOrLinux() && this.isActive() && this.hasToggleFlag() ^ this.modifierState[2] && keyEvent.isShiftDown()) {
            stripShiftModifier = this.stripShiftModifier(keyEvent);
        }
        // The type list is the map's auxList; processScanEntries builds modifiers for typed events
        // from remote state as well as event flags.
        final int found = this.findKeyResult(this.activeMap.auxList, stripShiftModifier, this.scanResults);
        boolean b2 = false;
        if (found != 0) {
            b2 = this.processScanEntries(this.scanResults, found, stripShiftModifier);
        }
        if (!b2) {
            this.keyUnhandled = true;
        }
        // Stored after the lookup, so type 1 conditions compare against the previous typed event.
        this.lastTypedEvent = stripShiftModifier;
    }

    /**
     * Builds the client modifier mask: 1 normal, 2 Shift, 4 caps, 8 AltGr, 16 Ctrl. On Windows,
     * Shift and caps together cancel to nothing; elsewhere Shift wins over caps. AltGr is ORed in;
     * Ctrl without AltGr replaces everything with 16. Examples: Windows Shift+caps gives 0, then
     * 1; Shift+AltGr gives 10; Ctrl+Shift gives 16.
     */
    private static int buildModifiers(final boolean b, final boolean b2, final boolean b3, final boolean b4) {
        int n = 0;
        if (SystemInfo.isWindows()) {
            if (b && !b4) {
                n = 2;
            }
            else if (b4 && !b) {
                n = 4;
            }
        }
        else if (b) {
            n = 2;
        }
        else if (b4) {
            n = 4;
        }
        if (b2) {
            n |= 8;
        }
        else if (b3) {
            n = 16;
        }
        if (n == 0) {
            n = 1;
        }
        return n;
    }

    /**
     * Scan codes treated as modifier or lock keys. They include those handleSpecialKey and
     * handleModifierEvent use for Shift (42, 54), Ctrl (29, 285) and Alt (56, 312), the caps code
     * 58 handled by lockMode, and 69. These codes never update lastScanCode and are exempt from
     * the Unix forced press.
     */
    private static boolean isModifierScanCode(final int n) {
        switch (n) {
            case 29:
            case 42:
            case 54:
            case 56:
            case 58:
            case 69:
            case 285:
            case 312: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Resolves mode 0 on first use and caches the result: 2 when a screen exists and is not yet
     * ready, otherwise 1, including when there is no screen. Later calls return the cached mode
     * even if the screen state changes.
     */
    private int getControlMode() {
        int controlKeyMode;
        if ((controlKeyMode = this.controlKeyMode) == 0) {
            final ScreenSurface screen;
            if ((screen = this.getScreen()) != null && !screen.isReady()) {
                controlKeyMode = 2;
            }
            else {
                controlKeyMode = 1;
            }
            this.controlKeyMode = controlKeyMode;
        }
        return controlKeyMode;
    }

    /**
     * On Mac in control mode 2, scan code 347 is sent as 29 and 348 as 285; every other code, and
     * every code on other systems or modes, passes through unchanged.
     */
    private int mapExtendedKey(final int n) {
        if (SystemInfo.isMac() && (n == 347 || n == 348) && this.getControlMode() == 2) {
            Label_0071: {
                if (n == 347) {
                    break Label_0071;
                }
                return 285;
            }
            return 29;
        }
        return n;
    }

    /**
     * Sends one scan code and keeps keyStates in step. n is the scan code, b is true for a
     * release, b2 marks a synthetic key and is stored in keyUnhandled on press, and b3 is the bit
     * mask recorded for the key. Codes outside 0 to 511 are sent without state tracking.
     */
    private void sendKey(final int n, final boolean b, final boolean b2, final byte b3) {
        if (n >= 0 && n < 512) {
            if (b) {
                // Releasing a key that is not held under this mask first sends a press, so the
                // remote side always sees a press before the release.
                if ((this.keyStates[n] & b3) == 0x0) {
                    if (this.keyTrace != null) {
                        this.sendKey((byte)3, n);
                    }
                    this.pressedKey = n;
                    super.sendKeyEvent(n, false);
                }
                final byte[] keyStates = this.keyStates;
                // Clears the mask bits and bit 7. Example: state 0x81 released with mask 1 becomes
                // 0x00; state 0x03 released with mask 2 becomes 0x01.
                keyStates[n] &= (byte)~(0xFFFFFF80 | b3);
            }
            else {
                final byte[] keyStates2 = this.keyStates;
                keyStates2[n] |= b3;
            }
        }
        if (super.keyTrace != null) {
            this.sendKey(b ? (byte)4 : (byte)3, n);
        }
        // Scan code 325 is never sent itself. Two other codes are sent in the same direction
        // instead, and the Mac handling below is skipped; its keyStates bits were still updated
        // above.
        if (n == 325) {
            super.sendKeyEvent(541, b);
            super.sendKeyEvent(-2147483579, b);
            return;
        }
        if (this.debugEnabled) {
            if (!b) {
                System.out.println(new StringBuffer().append(">>>>>> DO PRESS 0x").append(Integer.toHexString(n)).toString());
            }
            else {
                System.out.println(new StringBuffer().append(">>>>>> DO RELEASE 0x").append(Integer.toHexString(n)).toString());
            }
        }
        // A press remembers its scan code and whether it was synthetic, for the Mac release check
        // in the next branch.
        if (!b) {
            this.pressedKey = n;
            this.keyUnhandled = b2;
        }
        else if (SystemInfo.isMac() && (this.keyUnhandled || b2)) {
            if (n == 56) {
                if (this.shiftLeft || this.shiftRight) {
                    if (this.pressedKey == 56 || this.pressedKey == 42 || this.pressedKey == 54) {
                        this.sendKey(29, false, true, (byte)1);
                        this.sendKey(29, true, true, (byte)1);
                    }
                }
                else if (this.pressedKey == 56) {
                    this.sendKey(29, false, true, (byte)1);
                    this.sendKey(29, true, true, (byte)1);
                }
            }
            else if (this.altLeft && (n == 42 || n == 54) && (this.pressedKey == 56 || this.pressedKey == 42 || this.pressedKey == 54)) {
                this.sendKey(29, false, true, (byte)1);
                this.sendKey(29, true, true, (byte)1);
            }
        }
        super.sendKeyEvent(n, b);
    }

    /**
     * Base-class key output goes through sendKey as synthetic with mask 0x81, so bit 7 in
     * keyStates marks keys the base class holds.
     */
    @Override
    protected final void sendKeyEvent(final int n, final boolean b) {
        this.sendKey(n, b, true, (byte)(-127));
    }

    /**
     * Picks the first entry whose allowed modifiers accept the client modifiers, then sends it by
     * one of three paths. A scancode entry changes remote modifiers to the entry's wmod before
     * pressing and restores them after releasing; a Unicode entry sends characters; the direct
     * path sends scancodeDsc as is. Chained entries recurse. Returns false when nothing fits or
     * the key is deliberately dropped.
     */
    private boolean processScanEntries(final ModifierEntry[] array, final int count, final KeyEvent keyEvent) {
        boolean altGrDown;
        int clientMods;
        // For KEY_TYPED (ID 400), a modifier counts as down if the remote side has it (keyStates
        // bit XOR the inversion in modifierState) or the event reports it.
        if (keyEvent.getID() == 400) {
            final boolean shift = (this.keyStates[42] != 0 ^ this.modifierState[0]) || (this.keyStates[54] != 0 ^ this.modifierState[1]) || keyEvent.isShiftDown();
            final boolean alt = (this.keyStates[56] != 0 ^ this.modifierState[5]) || keyEvent.isAltDown();
            boolean ctrl = (this.keyStates[29] != 0 ^ this.modifierState[3]) || (this.keyStates[285] != 0 ^ this.modifierState[4]) || keyEvent.isControlDown();
            altGrDown = isAltGrDown(keyEvent);
            final boolean rightAlt = (this.keyStates[312] != 0 ^ this.modifierState[6]) || altGrDown;
            boolean altGr = false;
            // Unix: Ctrl and Alt together drop Ctrl, so neither Ctrl nor AltGr is reported; right
            // Alt alone becomes AltGr unless ctrlAltGrMode. Other non-Mac systems treat right Alt,
            // or Ctrl with Alt, as AltGr. Mac treats any Alt as AltGr.
            if (SystemInfo.isUnixOrLinux()) {
                if (alt && ctrl) {
                    ctrl = false;
                }
                else if (rightAlt && !this.ctrlAltGrMode) {
                    altGr = true;
                    altGrDown = true;
                }
            }
            else if (!SystemInfo.isMac()) {
                altGr = rightAlt || alt && ctrl;
            }
            else {
                altGr = alt || rightAlt;
            }
            // Example on Linux: Shift held remotely, right Alt down and ctrlAltGrMode off give
            // altGr true, and buildModifiers returns 2|8 = 10.
            clientMods = buildModifiers(shift, altGr, ctrl, this.hasToggleFlag() ^ this.modifierState[2]);
        }
        else {
            // For pressed and released events, only the event's own flags and the AltGr indicator
            // are used.
            altGrDown = isAltGrDown(keyEvent);
            // AltGraph key events skip the trust logic. The first other event that reports AltGr
            // down marks the indicator trusted. Until then, once an AltGraph event has been seen,
            // AltGr comes from the remote right-Alt state (312 XOR modifierState[6]).
            if (keyEvent.getKeyCode() != 65406) {
                if (!this.altGrTrusted && altGrDown) {
                    this.altGrTrusted = true;
                }
                if (this.altGrEventSeen && !this.altGrTrusted) {
                    altGrDown = (this.keyStates[312] != 0 ^ this.modifierState[6]);
                }
            }
            boolean hasToggleFlag = this.hasToggleFlag();
            if (keyEvent.getKeyCode() == 20) {
                hasToggleFlag = false;
            }
            if (this.debugEnabled) {
                System.out.println(new StringBuffer().append("kev.getModifiers(): ").append(Integer.toBinaryString(keyEvent.getModifiers())).append(", ").append(KeyEvent.getKeyModifiersText(keyEvent.getModifiers())).toString());
                System.out.println(new StringBuffer().append("build_client_mods: shift=").append(keyEvent.isShiftDown()).append(" altgr=").append(altGrDown).append("").append(keyEvent.isControlDown()).append(" meta=").append(keyEvent.isMetaDown()).append(" caps=").append(hasToggleFlag ^ this.modifierState[2]).append(" capsflag=").append(hasToggleFlag).toString());
            }
            clientMods = buildModifiers(keyEvent.isShiftDown(), altGrDown, keyEvent.isControlDown(), this.hasToggleFlag() ^ this.modifierState[2]);
        }
        int reportedMods = clientMods;
        // Shift+AltGr (2|8 = 10) is matched against entries as bit 32, while reportedMods keeps 10
        // for the switch-on and switch-off arithmetic against wmod.
        if (clientMods == 10) {
            clientMods = 32;
        }
        if (this.debugEnabled) {
            System.out.println(new StringBuffer().append("").append(Integer.toHexString(clientMods)).toString());
        }
        // find the first entry whose allowed modifiers accept the client modifiers
        ModifierEntry root = array[0];
        int i = 1;
        while (true) {
            // Each candidate is tested with the dmod of the entry returned by root(). Example:
            // clientMods 2 against dmod 0x03 matches; against dmod 0x08 the search moves on.
            final ModifierEntry last = root.root();
            final int dmod = last.dmod;
            if (this.debugEnabled) {
                System.out.println(new StringBuffer().append(">>> handle_scentry: ").append(root).toString());
                System.out.println(new StringBuffer().append("### sce_last_key=").append(last).toString());
                System.out.println(new StringBuffer().append("### im_allowed_mods=0x").append(Integer.toHexString(dmod)).toString());
            }
            if ((dmod & clientMods) != 0x0) {
                break;
            }
            if (this.debugEnabled) {
                System.out.println(new StringBuffer().append("Forbidden key: im_allowed_mods=0x").append(Integer.toHexString(dmod)).toString());
                System.out.println(new StringBuffer().append("").append(Integer.toHexString(clientMods)).toString());
            }
            // On a miss, the search follows the candidate's nextMod chain, then takes the
            // remaining findKeyResult slots up to count.
            if ((root = root.nextMod) == null) {
                if (i < count) {
                    root = array[i];
                    i++;
                    continue;
                }
                // Retry for typed events on Unix when the JVM version code reaches a fixed
                // threshold and ctrlAltGrMode is off. No modifiers (1) becomes AltGr (8), or
                // Shift+AltGr (32, reported as 10) when Shift is remotely down; Shift alone (2)
                // becomes Shift+AltGr. The new values are never 1 or 2, so a second miss returns
                // false.
                if (SystemInfo.isUnixOrLinux() && keyEvent.getID() == 400 && this.jvmVersion >= 17039360 && !this.ctrlAltGrMode) {
                    if (clientMods == 1) {
                        if ((this.keyStates[42] != 0 ^ this.modifierState[0]) || (this.keyStates[54] != 0 ^ this.modifierState[1])) {
                            clientMods = 32;
                            reportedMods = 10;
                        }
                        else {
                            clientMods = 8;
                            reportedMods = 8;
                        }
                        root = array[0];
                        i = 1;
                        altGrDown = true;
                        if (this.debugEnabled) {
                            System.out.println(new StringBuffer().append("Switching to client mod: 0x").append(Integer.toHexString(clientMods)).toString());
                        }
                        continue;
                    }
                    if (clientMods == 2) {
                        clientMods = 32;
                        reportedMods = 10;
                        root = array[0];
                        i = 1;
                        altGrDown = true;
                        if (this.debugEnabled) {
                            System.out.println(new StringBuffer().append("Switching to client mod: 0x").append(Integer.toHexString(32)).toString());
                        }
                        continue;
                    }
                }
                // No entry fits, so the caller marks the event unhandled.
                return false;
            }
        }
        if (this.debugEnabled) {
            System.out.println(new StringBuffer().append("bo_trust_altgr=").append(this.altGrTrusted).append(" bo_has_altgr_event=").append(this.altGrEventSeen).append(" bo_altgr_down=").append(altGrDown).toString());
        }
        // Scancode entries take the modifier-adjusting path unless directKeyMapping is set. Other
        // entries send Unicode when useUnicodeInput is set. Everything else, and every entry under
        // directKeyMapping, uses the direct path in the final else branch.
        if (!this.directKeyMapping && (this.useUnicodeInput || root.isScancode())) {
            if (root.isScancode()) {
                int scanCode = root.scancodeWsc;
                // The entry decides from the event ID whether this event sends a press, a release
                // or both; the mask is the keyStates bit this entry owns.
                boolean press = root.acceptsCode(keyEvent.getID());
                boolean release = root.acceptsOther(keyEvent.getID());
                byte mask = root.bit;
                // In lock mode, the scan code 58 entry becomes a full tap. A press event is
                // dropped when caps is already effectively on, and a release event is dropped when
                // it is off, so one tap happens per state change.
                if (this.lockMode && scanCode == 58) {
                    if (press) {
                        release = true;
                    }
                    else if (release) {
                        press = true;
                    }
                    final boolean capsActive = this.hasToggleFlag() ^ this.modifierState[2];
                    if (keyEvent.getID() == 401) {
                        if (capsActive) {
                            return false;
                        }
                    }
                    else if (keyEvent.getID() == 402 && !capsActive) {
                        return false;
                    }
                }
                // On Mac, right Alt (312) is sent as left Alt (56). For an Alt key without Ctrl,
                // the AltGr bit is removed from reportedMods, so the switching below neither
                // releases nor keeps Alt because of it.
                if (SystemInfo.isMac()) {
                    if (scanCode == 312) {
                        scanCode = 56;
                    }
                    if (!keyEvent.isControlDown() && (reportedMods & 8) != 0 && scanCode == 56) {
                        reportedMods &= ~8;
                    }
                }
                else if (SystemInfo.isWindows() && scanCode == 498 && press && release) {
                    // ignore a repeated Hangul key within 100 ms
                    final long lastHangulTime = this.lastHangulTime;
                    // Applies to scan code 498 entries that press and release together. The time
                    // is stored even for dropped events, so events arriving every 60 ms are all
                    // dropped after the first.
                    final long when = keyEvent.getWhen();
                    this.lastHangulTime = when;
                    if (this.debugEnabled) {
                        System.out.println(new StringBuffer().append("HANGUL: delta=").append(when - lastHangulTime).toString());
                    }
                    if (when - lastHangulTime < 100L) {
                        return false;
                    }
                }
                // Scan code 511 marks an entry that is handed to handleSpecialKey, which maps the
                // Java key code itself.
                if (scanCode == 511) {
                    return this.handleSpecialKey(keyEvent);
                }
                // wmod is the set of modifiers the entry accepts on the remote side, compared bit
                // by bit with reportedMods below.
                final int serverMods = root.wmod;
                if (this.debugEnabled) {
                    System.out.println(new StringBuffer().append("").append(Integer.toHexString(serverMods)).toString());
                }
                // Current direction per position, +1 down and -1 up. Positions: 0 left Shift, 1
                // right Shift, 2 caps flag, 3 left Ctrl, 4 right Ctrl, 5 left Alt, 6 right Alt.
                // The same positions index modifierState and modifierDeltas.
                final int[] modifierFlags = new int[7];
                modifierFlags[0] = this.shiftLeft ? 1 : -1;
                modifierFlags[1] = this.shiftRight ? 1 : -1;
                modifierFlags[2] = this.hasToggleFlag() ? 1 : -1;
                modifierFlags[3] = this.ctrlLeft ? 1 : -1;
                modifierFlags[4] = this.ctrlRight ? 1 : -1;
                modifierFlags[5] = this.altLeft ? 1 : -1;
                modifierFlags[6] = this.altRight ? 1 : -1;
                // While scan code 339 is held, an entry for 83 is redirected to 339 and only
                // released.
                if (scanCode == 83 && this.keyStates[339] != 0) {
                    scanCode = 339;
                    press = false;
                }
                // On Windows, an Alt entry whose packed extra value is 3 is sent as 312 instead of
                // 56.
                if (scanCode == 56 && SystemInfo.isWindows() && (encodeKeyEvent(keyEvent) >> 16 & 0xFF) == 0x3) {
                    scanCode = 312;
                    if (this.debugEnabled) {
                        System.out.println("### special mapping from 0x38 to 0x138");
                    }
                }
                // The Mac Ctrl remapping happens after the substitutions above, so state checks
                // and sending use the final code.
                final int mapExtendedKey = this.mapExtendedKey(scanCode);
                if (this.debugEnabled) {
                    System.out.println(new StringBuffer().append("### bo_press=").append(press).append(" bo_release=").append(release).append("").append(Integer.toHexString(this.keyStates[mapExtendedKey] & 0xFF)).append(" mask=0x").append(Integer.toHexString(mask)).toString());
                }
                // A press is skipped when the key is already held under this mask and either the
                // event is a release or bit 7 shows the base class holds it.
                final byte state = this.keyStates[mapExtendedKey];
                if (press) {
                    if ((state & mask) != 0x0) {
                        if (keyEvent.getID() == 402) {
                            press = false;
                        }
                        else if ((state & 0xFFFFFF80) != 0x0) {
                            press = false;
                        }
                    }
                }
                else if (SystemInfo.isUnixFamily() && (state & mask) == 0x0 && !isModifierScanCode(mapExtendedKey)) {
                    // On Unix-family systems, a release-only entry for a key not held under this
                    // mask and not a modifier also gets a press, so the release that follows is
                    // paired.
                    press = true;
                }
                if (press) {
                    // When AltGr is trusted on Unix and ctrlAltGrMode is off, right Alt is pressed
                    // if AltGr is down but right Alt is not (altGrState 1), or released if AltGr
                    // is up but right Alt is down; modifierFlags[6] is refreshed either way.
                    if (SystemInfo.isUnixOrLinux() && this.altGrTrusted && !this.ctrlAltGrMode) {
                        if (altGrDown) {
                            if (!this.altRight) {
                                if (this.debugEnabled) {
                                    System.out.println("Pressing EXTRA ALTGr");
                                }
                                this.sendKey(312, false, false, (byte)1);
                                this.altGrState = 1;
                                modifierFlags[6] = this.altRight ? 1 : -1;
                                if (this.debugEnabled) {
                                    System.out.println(new StringBuffer().append("Pressing EXTRA ALTGr this.RightAltFlag=").append(this.altRight).toString());
                                }
                            }
                            else if (this.altGrState != 0) {}
                        }
                        else if (this.altRight) {
                            this.sendKey(312, true, false, (byte)1);
                            modifierFlags[6] = this.altRight ? 1 : -1;
                        }
                    }
                    for (int m = 0; m < 7; ++m) {
                        this.modifierDeltas[m] = 0;
                    }
                    final int[] deltas = this.modifierDeltas;
                    if (this.debugEnabled) {
                        System.out.println(new StringBuffer().append("Client has: ").append(describeModifiers(reportedMods)).toString());
                        System.out.println(new StringBuffer().append("Server allows: ").append(describeModifiers(serverMods)).toString());
                    }
                    // A client with only Ctrl (16) is left as is. Otherwise, bits the client has
                    // but wmod lacks are switched off. If no client bit is accepted, the first
                    // wmod bit in the order 1, 2, 8, 16, 4 is switched on. Example: client 2 and
                    // wmod 8 switch off the held Shift sides (-1) and switch on right Alt (+1 at
                    // position 6).
                    if (reportedMods != 16) {
                        final int switchOff = reportedMods & ~serverMods;
                        final int switchOn = reportedMods & serverMods;
                        if (this.debugEnabled) {
                            System.out.println(new StringBuffer().append("Switch on: ").append(describeModifiers(switchOn)).toString());
                            System.out.println(new StringBuffer().append("Switch off: ").append(describeModifiers(switchOff)).toString());
                        }
                        final int needOn;
                        if (switchOn == 0) {
                            if ((serverMods & 1) != 0) {
                                needOn = 1;
                            }
                            else if ((serverMods & 2) != 0) {
                                needOn = 2;
                            }
                            else if ((serverMods & 8) != 0) {
                                needOn = 8;
                            }
                            else if ((serverMods & 0x10) != 0) {
                                needOn = 16;
                            }
                            else if ((serverMods & 4) != 0) {
                                needOn = 4;
                            }
                            else {
                                needOn = 0;
                            }
                        }
                        else {
                            needOn = 0;
                        }
                        if (this.debugEnabled) {
                            System.out.println(new StringBuffer().append("Need to switch off: ").append(describeModifiers(switchOff)).toString());
                            System.out.println(new StringBuffer().append("Need to switch on: ").append(describeModifiers(needOn)).toString());
                        }
                        // Turning off Shift releases whichever Shift sides are down; turning off
                        // caps always requests a change at position 2.
                        if ((switchOff & 2) != 0) {
                            if (this.shiftLeft) {
                                deltas[0] = -1;
                            }
                            if (this.shiftRight) {
                                deltas[1] = -1;
                            }
                        }
                        if ((switchOff & 4) != 0) {
                            deltas[2] = -1;
                        }
                        // Turning off AltGr releases right Alt, and left Alt only together with a
                        // held Ctrl side or, on Mac, by itself.
                        if ((switchOff & 8) != 0) {
                            if (this.altRight) {
                                deltas[6] = -1;
                            }
                            if (this.altLeft) {
                                if (this.ctrlLeft) {
                                    deltas[5] = -1;
                                    deltas[3] = -1;
                                }
                                else if (this.ctrlRight) {
                                    deltas[5] = -1;
                                    deltas[4] = -1;
                                }
                                else if (SystemInfo.isMac()) {
                                    deltas[5] = -1;
                                }
                            }
                        }
                        if ((switchOff & 0x10) != 0) {
                            if (this.ctrlLeft) {
                                deltas[3] = -1;
                            }
                            if (this.ctrlRight) {
                                deltas[4] = -1;
                            }
                        }
                        // At most one modifier is switched on: left Shift, caps, right Alt or left
                        // Ctrl. NORMAL (1) needs no key. The Mac branch runs only when needOn is 0
                        // and the client's AltGr bit is accepted.
                        if ((needOn & 2) != 0) {
                            deltas[0] = 1;
                        }
                        else if ((needOn & 4) != 0) {
                            deltas[2] = 1;
                        }
                        else if ((needOn & 8) != 0) {
                            deltas[6] = 1;
                        }
                        else if ((needOn & 0x10) != 0) {
                            deltas[3] = 1;
                        }
                        else if (SystemInfo.isMac() && (switchOn & 8) != 0) {
                            if (this.debugEnabled) {
                                System.out.println(new StringBuffer().append(">>> LeftAltFlag=").append(this.altLeft).toString());
                                System.out.println(new StringBuffer().append(">>> RightAltFlag=").append(this.altRight).toString());
                            }
                            // The Mac left-Ctrl addition applies only to scan codes flagged 1 in
                            // keyTypeFlags.
                            if (AwtKeyboard.keyTypeFlags[mapExtendedKey & 0x1FF] == 1) {
                                deltas[3] = 1;
                            }
                        }
                    }
                    // Applies the deltas. Toggling modifierState and negating modifierFlags keeps
                    // both in step with the remote state, and modsChanged is set when an inversion
                    // turns on.
                    this.modsChanged = false;
                    for (int m = 0; m < 7; ++m) {
                        int delta = this.modifierDeltas[m];
                        if (this.debugEnabled) {
                            System.out.println(new StringBuffer().append("1. bor_reverse_map[").append(m).append("]=").append(this.modifierState[m]).toString());
                        }
                        if (delta != 0) {
                            this.modifierState[m] = !this.modifierState[m];
                            modifierFlags[m] = -modifierFlags[m];
                            if (this.modifierState[m]) {
                                this.modsChanged = true;
                            }
                        }
                        else {
                            // A position with no requested change that is still inverted from an
                            // earlier key is restored now, in the direction opposite to its
                            // current flag, and its inversion is cleared.
                            if (!this.modifierState[m]) {
                                continue;
                            }
                            delta = -modifierFlags[m];
                            this.modifierState[m] = false;
                        }
                        if (this.debugEnabled) {
                            System.out.println(new StringBuffer().append("2. bor_reverse_map[").append(m).append("]=").append(this.modifierState[m]).toString());
                        }
                        final int modifierKey = AwtKeyboard.modifierKeys[m];
                        // A press of 58 falls through to the release below, and a release of 58 is
                        // preceded by a press, so 58 is always tapped; other modifiers are only
                        // pressed or only released.
                        if (delta == 1) {
                            if (this.debugEnabled) {
                                System.out.println(new StringBuffer().append("Enable mod: key=0x").append(Integer.toHexString(modifierKey)).toString());
                            }
                            if (modifierKey != 58) {
                                this.sendKey(modifierKey, false, true, (byte)1);
                                continue;
                            }
                            this.sendKey(modifierKey, false, true, (byte)1);
                        }
                        else {
                            if (delta != -1) {
                                continue;
                            }
                            if (this.debugEnabled) {
                                System.out.println(new StringBuffer().append("Disable mod: key=0x").append(Integer.toHexString(modifierKey)).toString());
                            }
                            if (modifierKey == 58) {
                                this.sendKey(modifierKey, false, true, (byte)1);
                            }
                        }
                        this.sendKey(modifierKey, true, true, (byte)1);
                    }
                    if (this.debugEnabled) {
                        System.out.println(new StringBuffer().append("--> DO PRESS 0x").append(Integer.toHexString(mapExtendedKey)).toString());
                    }
                    final int scancodeDsc;
                    // Records the key and its client modifiers for type 2 conditions in
                    // findKeyResult; modifier scan codes are skipped so they do not hide the real
                    // key.
                    if (!isModifierScanCode(scancodeDsc = root.scancodeDsc)) {
                        this.lastScanCode = scancodeDsc;
                        this.lastModifiers = clientMods;
                    }
                    // The key itself is pressed after all modifier changes, under the entry's own
                    // mask.
                    this.sendKey(mapExtendedKey, false, false, mask);
                }
                final byte current;
                // If the key is not held under this mask, a release is dropped when no bit is set
                // at all; otherwise the current bits become the mask, so the release clears
                // whatever is held.
                if (release && ((current = this.keyStates[mapExtendedKey]) & mask) == 0x0) {
                    if (current == 0) {
                        release = false;
                    }
                    else {
                        mask = current;
                    }
                }
                if (release) {
                    if (this.debugEnabled) {
                        System.out.println(new StringBuffer().append("--> DO RELEASE 0x").append(Integer.toHexString(mapExtendedKey)).toString());
                    }
                    // The key is released first, then every inverted modifier is put back to its
                    // prior direction, with 58 tapped instead of held.
                    this.sendKey(mapExtendedKey, true, false, mask);
                    // undo the modifier changes made for this key
                    for (int m = 0; m < 7; ++m) {
                        if (this.debugEnabled) {
                            System.out.println(new StringBuffer().append("bor_reverse_map[").append(m).append("]=").append(this.modifierState[m]).toString());
                        }
                        if (this.modifierState[m]) {
                            final int modifierKey = AwtKeyboard.modifierKeys[m];
                            final int delta;
                            if ((delta = -modifierFlags[m]) == 1) {
                                if (this.debugEnabled) {
                                    System.out.println(new StringBuffer().append("Enable mod: key=0x").append(Integer.toHexString(modifierKey)).toString());
                                }
                                this.sendKey(modifierKey, false, true, (byte)1);
                                if (modifierKey == 58) {
                                    this.sendKey(modifierKey, true, true, (byte)1);
                                }
                            }
                            if (delta == -1) {
                                if (this.debugEnabled) {
                                    System.out.println(new StringBuffer().append("Disable mod: key=0x").append(Integer.toHexString(modifierKey)).toString());
                                }
                                if (modifierKey == 58) {
                                    this.sendKey(modifierKey, false, true, (byte)1);
                                }
                                this.sendKey(modifierKey, true, true, (byte)1);
                            }
                            this.modifierState[m] = false;
                        }
                    }
                    this.modsChanged = false;
                    // Undoes the Unix right-Alt change made for this key: state 1 releases right
                    // Alt if it is down, and state -1 presses it again if it is up.
                    if (SystemInfo.isUnixOrLinux() && this.altGrTrusted && !this.ctrlAltGrMode) {
                        if (this.altGrState == 1) {
                            if (this.altRight) {
                                this.sendKey(312, true, false, (byte)1);
                            }
                            this.altGrState = 0;
                        }
                        else if (this.altGrState == -1) {
                            if (!this.altRight) {
                                this.sendKey(312, false, false, (byte)1);
                            }
                            this.altGrState = 0;
                        }
                    }
                }
            }
            else {
                // Entries without Unicode characters cannot be sent on this path and count as
                // unhandled.
                final char[] unicode;
                if ((unicode = root.unicode) == null) {
                    return false;
                }
                final OrderEncoder channel = super.channel;
                // Bit 0x10 of the channel flags decides between sending real characters through
                // sendChar and emulating them with Alt plus keypad digits.
                final boolean unicodeEvents = (channel.flags & 0x10) != 0x0;
                for (int j = 0; j < unicode.length; ++j) {
                    int n10;
                    // A 0 character ends the sequence early and counts as handled.
                    if ((n10 = (unicode[j] & '\uffff')) == 0) {
                        return true;
                    }
                    boolean b6 = false;
                    int n11;
                    // Characters 128 to 255 that have a non-zero charMap entry are replaced by
                    // that entry, which is later sent as a plain decimal code.
                    if (this.charMap != null && n10 >= 128 && n10 <= 255 && (n11 = (this.charMap[n10 - 128] & 0xFF)) != 0) {
                        n10 = n11;
                        b6 = true;
                    }
                    int n12 = 0;
                    final boolean b7;
                    // Held Alt keys are released around each character: right Alt always, and left
                    // Alt only when real characters are sent, because the keypad emulation needs
                    // left Alt down.
                    if ((b7 = this.altLeft) && unicodeEvents) {
                        n12++;
                        this.pendingMods[0] = 56;
                    }
                    if (this.altRight) {
                        this.pendingMods[n12++] = 312;
                    }
                    for (int k = 0; k < n12; ++k) {
                        if (this.debugEnabled) {
                            System.out.println(new StringBuffer().append(">>> mod off: 0x").append(Integer.toHexString(this.pendingMods[k])).toString());
                        }
                        this.sendKey(this.pendingMods[k], true, true, (byte)1);
                    }
                    if (unicodeEvents) {
                        try {
                            channel.sendChar((int)System.currentTimeMillis(), (char)n10);
                        }
                        catch (IOException ex) {
                            // A send failure stops the remaining characters but still returns
                            // true.
                            break;
                        }
                    }
                    else {
                        // emulate the character as Alt + decimal code on the numeric keypad
                        if (!b7) {
                            // Left Alt is pressed only if it is not already held; otherwise the
                            // held key is reused.
                            if (this.debugEnabled) {
                                System.out.println(">>> mod on: 0x38");
                            }
                            this.sendKey(56, false, true, (byte)1);
                        }
                        // Unmapped characters get a leading 0 and remapped ones do not. Example:
                        // 233 becomes "0233" and is sent as keypad scan codes 82, 80, 81, 81
                        // before Alt is released.
                        final String str = b6 ? Integer.toString(n10) : new StringBuffer().append("0").append(n10).toString();
                        if (this.debugEnabled) {
                            System.out.println(new StringBuffer().append("Key must be emulated: chars ").append(root.unicodeHex()).append(" as decimal ").append(str).toString());
                        }
                        for (int l = 0; l < str.length(); ++l) {
                            int n13;
                            switch (str.charAt(l)) {
                                case '0': {
                                    n13 = 82;
                                    break;
                                }
                                case '1': {
                                    n13 = 79;
                                    break;
                                }
                                case '2': {
                                    n13 = 80;
                                    break;
                                }
                                case '3': {
                                    n13 = 81;
                                    break;
                                }
                                case '4': {
                                    n13 = 75;
                                    break;
                                }
                                case '5': {
                                    n13 = 76;
                                    break;
                                }
                                case '6': {
                                    n13 = 77;
                                    break;
                                }
                                case '7': {
                                    n13 = 71;
                                    break;
                                }
                                case '8': {
                                    n13 = 72;
                                    break;
                                }
                                case '9': {
                                    n13 = 73;
                                    break;
                                }
                                default: {
                                    continue;
                                }
                            }
                            if (this.debugEnabled) {
                                System.out.println(new StringBuffer().append(">>> emul: 0x").append(Integer.toHexString(n13)).toString());
                            }
                            this.sendKey(n13, false, true, (byte)1);
                            this.sendKey(n13, true, true, (byte)1);
                        }
                        if (this.debugEnabled) {
                            System.out.println(">>> mod off: 0x38");
                        }
                        // Left Alt is released to finish the code, then pressed again when it was
                        // held before the character.
                        this.sendKey(56, true, true, (byte)1);
                        if (b7) {
                            if (this.debugEnabled) {
                                System.out.println(">>> mod on: 0x38");
                            }
                            this.sendKey(56, false, true, (byte)1);
                        }
                    }
                    // Released Alt keys are pressed again in reverse order of their release.
                    while (n12 > 0) {
                        --n12;
                        if (this.debugEnabled) {
                            System.out.println(new StringBuffer().append(">>> mod on: 0x").append(Integer.toHexString(this.pendingMods[n12])).toString());
                        }
                        this.sendKey(this.pendingMods[n12], false, true, (byte)1);
                    }
                }
            }
        }
        else {
            // Direct path: scancodeDsc is sent with no modifier changes, and keyStates is checked
            // and updated with bit 0 only.
            int wscDsc = root.scancodeDsc;
            boolean acceptsCode = root.acceptsCode(keyEvent.getID());
            boolean acceptsOther = root.acceptsOther(keyEvent.getID());
            if (this.debugEnabled) {
                System.out.println(new StringBuffer().append("sce_cur_mod.get_scancode()=0x").append(Integer.toHexString(root.scancodeWsc)).toString());
            }
            if (root.scancodeWsc == 511) {
                return this.handleSpecialKey(keyEvent);
            }
            // Same lock-mode caps handling as the scancode path: a full tap, and only on the
            // matching state change.
            if (this.lockMode && wscDsc == 58) {
                if (acceptsCode) {
                    acceptsOther = true;
                }
                else if (acceptsOther) {
                    acceptsCode = true;
                }
                final boolean b8 = this.hasToggleFlag() ^ this.modifierState[2];
                if (keyEvent.getID() == 401) {
                    if (b8) {
                        return false;
                    }
                }
                else if (keyEvent.getID() == 402 && !b8) {
                    return false;
                }
            }
            // The same scan code 339 and Windows Alt substitutions as the scancode path, without
            // the debug trace.
            if (wscDsc == 83 && this.keyStates[339] != 0) {
                wscDsc = 339;
                acceptsCode = false;
            }
            if (wscDsc == 56 && SystemInfo.isWindows() && (encodeKeyEvent(keyEvent) >> 16 & 0xFF) == 0x3) {
                wscDsc = 312;
            }
            final int mapExtendedKey = this.mapExtendedKey(wscDsc);
            final byte b9 = this.keyStates[mapExtendedKey];
            // A press is dropped when bit 0 is set and the event is a release or bit 7 is set; a
            // release-only entry for a non-modifier key that is not held gets a press first.
            if (acceptsCode) {
                if ((b9 & 0x1) != 0x0) {
                    if (keyEvent.getID() == 402) {
                        acceptsCode = false;
                    }
                    else if ((b9 & 0xFFFFFF80) != 0x0) {
                        acceptsCode = false;
                    }
                }
            }
            else if ((b9 & 0x1) == 0x0 && !isModifierScanCode(mapExtendedKey)) {
                acceptsCode = true;
            }
            if (acceptsCode) {
                // Unix AltGr sync as on the scancode path, except that releasing right Alt here
                // records -1, so the release branch presses it again.
                if (SystemInfo.isUnixOrLinux() && this.altGrTrusted && !this.ctrlAltGrMode) {
                    this.altGrState = 0;
                    if (altGrDown) {
                        if (!this.altRight) {
                            this.sendKey(312, false, false, (byte)1);
                            this.altGrState = 1;
                        }
                    }
                    else if (this.altRight) {
                        this.sendKey(312, true, false, (byte)1);
                        this.altGrState = -1;
                    }
                }
                if (!isModifierScanCode(mapExtendedKey)) {
                    this.lastScanCode = mapExtendedKey;
                    this.lastModifiers = clientMods;
                }
                if (this.debugEnabled) {
                    System.out.println(new StringBuffer().append("--> DIRECT DO PRESS 0x").append(Integer.toHexString(mapExtendedKey)).toString());
                }
                this.sendKey(mapExtendedKey, false, false, (byte)1);
            }
            final byte current;
            // A release is dropped only when the key has no bits set at all; with other bits set,
            // it still releases with mask 1.
            if (acceptsOther && ((current = this.keyStates[mapExtendedKey]) & 0x1) == 0x0 && current == 0) {
                acceptsOther = false;
            }
            if (acceptsOther) {
                if (this.debugEnabled) {
                    System.out.println(new StringBuffer().append("--> DIRECT DO RELEASE 0x").append(Integer.toHexString(mapExtendedKey)).toString());
                }
                this.sendKey(mapExtendedKey, true, false, (byte)1);
                if (SystemInfo.isUnixOrLinux() && this.altGrTrusted && !this.ctrlAltGrMode) {
                    if (this.altGrState == 1) {
                        this.sendKey(312, true, false, (byte)1);
                    }
                    else if (this.altGrState == -1) {
                        this.sendKey(312, false, false, (byte)1);
                    }
                    this.altGrState = 0;
                }
            }
        }
        // A chained entry is processed as a further single result for the same event, overwriting
        // slot 0 of the shared array; its outcome does not change this method's return value.
        if (root.chained != null) {
            array[0] = root.chained;
            this.processScanEntries(array, 1, keyEvent);
        }
        return true;
    }

    /**
     * Builds a debug label from the modifier bits 1, 2, 4, 8 and 16, one word per set bit, in that
     * order.
     */
    private static String describeModifiers(final int n) {
        String s = "";
        if ((n & 0x1) != 0x0) {
            s = new StringBuffer().append(s).append(" NORMAL").toString();
        }
        if ((n & 0x2) != 0x0) {
            s = new StringBuffer().append(s).append(" SHIFT").toString();
        }
        if ((n & 0x4) != 0x0) {
            s = new StringBuffer().append(s).append(" CAPS_LOCK").toString();
        }
        if ((n & 0x8) != 0x0) {
            s = new StringBuffer().append(s).append("").toString();
        }
        if ((n & 0x10) != 0x0) {
            s = new StringBuffer().append(s).append("").toString();
        }
        return s;
    }

    /**
     * Fixed mapping from Java key codes to scan codes, used for Mac modifier keys and entries with
     * scan code 511. It acts on pressed (401) and released (402) events only; other events and
     * unknown key codes return false. VK_SHIFT goes to 42, VK_CONTROL to 285, VK_ALT to 56 and
     * VK_ENTER to 28. Page, Home, End, arrows, Delete and Insert go to codes 327 to 339.
     * VK_WINDOWS goes to 347, or to 348 when the helper returns 3.
     */
    private boolean handleSpecialKey(final KeyEvent keyEvent) {
        boolean b;
        switch (keyEvent.getID()) {
            case 401: {
                b = false;
                break;
            }
            case 402: {
                b = true;
                break;
            }
            default: {
                return false;
            }
        }
        boolean b2 = true;
        switch (keyEvent.getKeyCode()) {
            case 16: {
                this.sendKey(42, b, false, (byte)1);
                break;
            }
            case 17: {
                this.sendKey(285, b, false, (byte)1);
                break;
            }
            case 18: {
                this.sendKey(56, b, false, (byte)1);
                break;
            }
            case 10: {
                this.sendKey(28, b, false, (byte)1);
                break;
            }
            case 33: {
                this.sendKey(329, b, false, (byte)1);
                break;
            }
            case 34: {
                this.sendKey(337, b, false, (byte)1);
                break;
            }
            case 35: {
                this.sendKey(335, b, false, (byte)1);
                break;
            }
            case 36: {
                this.sendKey(327, b, false, (byte)1);
                break;
            }
            case 37: {
                this.sendKey(331, b, false, (byte)1);
                break;
            }
            case 38: {
                this.sendKey(328, b, false, (byte)1);
                break;
            }
            case 39: {
                this.sendKey(333, b, false, (byte)1);
                break;
            }
            case 40: {
                this.sendKey(336, b, false, (byte)1);
                break;
            }
            case 127: {
                this.sendKey(339, b, false, (byte)1);
                break;
            }
            case 155: {
                this.sendKey(338, b, false, (byte)1);
                break;
            }
            case 524: {
                this.sendKey((AwtKeyboard.awtInput.mapKeyEvent(keyEvent) != 3) ? 347 : 348, b, false, (byte)1);
                break;
            }
            default: {
                b2 = false;
                break;
            }
        }
        return b2;
    }

    /**
     * Handles Shift (16), Ctrl (17) and Alt (18) events using nativeKeys.getAsyncKeyState, whose
     * codes 160 to 165 pair with scan codes 42/54, 29/285 and 56/312 for the left and right sides.
     * It returns true for these three key codes and false for all others. b is true for a release;
     * b2 selects the ctrlAltGrMode rules.
     */
    private boolean handleModifierEvent(final int n, final boolean b, final boolean b2) {
        if (b2) {
            // ctrlAltGrMode press: each side that is physically down is pressed; if the base class
            // then still shows neither side down, the left side is pressed.
            if (!b) {
                if (n == 17) {
                    if (this.nativeKeys.getAsyncKeyState(162) != 0) {
                        this.pressKey(29, false);
                    }
                    if (this.nativeKeys.getAsyncKeyState(163) != 0) {
                        this.pressKey(285, false);
                    }
                    if (!this.ctrlLeft && !this.ctrlRight) {
                        this.pressKey(29, false);
                    }
                    return true;
                }
                if (n == 18) {
                    if (this.nativeKeys.getAsyncKeyState(164) != 0) {
                        this.pressKey(56, false);
                    }
                    if (this.nativeKeys.getAsyncKeyState(165) != 0) {
                        this.pressKey(312, false);
                    }
                    if (!this.altLeft && !this.altRight) {
                        this.pressKey(56, false);
                    }
                    return true;
                }
                if (n == 16) {
                    if (this.nativeKeys.getAsyncKeyState(160) != 0) {
                        this.pressKey(42, false);
                    }
                    if (this.nativeKeys.getAsyncKeyState(161) != 0) {
                        this.pressKey(54, false);
                    }
                    if (!this.shiftLeft && !this.shiftRight) {
                        this.pressKey(42, false);
                    }
                    return true;
                }
            }
            else {
                // ctrlAltGrMode release: only sides that are tracked down and no longer physically
                // down are released.
                if (n == 17) {
                    if (this.ctrlLeft && this.nativeKeys.getAsyncKeyState(162) == 0) {
                        this.pressKey(29, true);
                    }
                    if (this.ctrlRight && this.nativeKeys.getAsyncKeyState(163) == 0) {
                        this.pressKey(285, true);
                    }
                    return true;
                }
                if (n == 18) {
                    if (this.altLeft && this.nativeKeys.getAsyncKeyState(164) == 0) {
                        this.pressKey(56, true);
                    }
                    if (this.altRight && this.nativeKeys.getAsyncKeyState(165) == 0) {
                        this.pressKey(312, true);
                    }
                    return true;
                }
                if (n == 16) {
                    if (this.shiftLeft && this.nativeKeys.getAsyncKeyState(160) == 0) {
                        this.pressKey(42, true);
                    }
                    if (this.shiftRight && this.nativeKeys.getAsyncKeyState(161) == 0) {
                        this.pressKey(54, true);
                    }
                    return true;
                }
            }
            return false;
        }
        // Ctrl release: left Ctrl is released only when altGrDisabled, or when left Ctrl and right
        // Alt are both physically up and right Alt is not tracked down, so a left Ctrl that
        // accompanies a held right Alt stays down. A still-set ctrlDown releases 285.
        if (b) {
            if (n == 17) {
                if (this.ctrlLeft) {
                    if (this.altGrDisabled) {
                        this.pressKey(29, true);
                    }
                    else if (this.nativeKeys.getAsyncKeyState(162) == 0 && this.nativeKeys.getAsyncKeyState(165) == 0 && !this.altRight) {
                        this.pressKey(29, true);
                    }
                }
                if (this.ctrlRight && this.nativeKeys.getAsyncKeyState(163) == 0) {
                    this.pressKey(285, true);
                }
                if (this.ctrlDown) {
                    this.pressKey(285, true);
                }
                return true;
            }
            // Alt release stops after the first side it releases; if neither side qualified but
            // altDown is still set, every tracked side is released.
            if (n == 18) {
                if (this.altLeft && this.nativeKeys.getAsyncKeyState(164) == 0 && (!this.altGrDisabled || (this.altGrDisabled && this.nativeKeys.getAsyncKeyState(165) == 0))) {
                    this.pressKey(56, true);
                    return true;
                }
                if (this.altRight && this.nativeKeys.getAsyncKeyState(165) == 0) {
                    this.pressKey(312, true);
                    return true;
                }
                if (this.altDown) {
                    if (this.altLeft) {
                        this.pressKey(56, true);
                    }
                    if (this.altRight) {
                        this.pressKey(312, true);
                    }
                }
                return true;
            }
            else if (n == 16) {
                if (this.shiftLeft && this.nativeKeys.getAsyncKeyState(160) == 0) {
                    this.pressKey(42, true);
                }
                if (this.shiftRight && this.nativeKeys.getAsyncKeyState(161) == 0) {
                    this.pressKey(54, true);
                }
                if (this.shiftDown) {
                    this.pressKey(42, true);
                }
                return true;
            }
        }
        else {
            // Ctrl press: physical left Ctrl sends 29 unless right Alt is physically down while
            // AltGr is enabled; physical right Ctrl sends 285; with neither physically down, 285
            // is sent.
            if (n == 17) {
                boolean b4 = false;
                if (this.nativeKeys.getAsyncKeyState(162) != 0) {
                    b4 = true;
                    if (this.altGrDisabled) {
                        this.pressKey(29, false);
                    }
                    else if (this.nativeKeys.getAsyncKeyState(165) == 0) {
                        this.pressKey(29, false);
                    }
                }
                if (this.nativeKeys.getAsyncKeyState(163) != 0) {
                    b4 = true;
                    this.pressKey(285, false);
                }
                if (!b4) {
                    this.pressKey(285, false);
                }
                return true;
            }
            // Alt press: physical right Alt sends 312, or 56 when altGrDisabled; with neither side
            // tracked down afterwards, 56 is sent.
            if (n == 18) {
                if (this.nativeKeys.getAsyncKeyState(164) != 0) {
                    this.pressKey(56, false);
                }
                if (this.nativeKeys.getAsyncKeyState(165) != 0) {
                    if (this.altGrDisabled) {
                        this.pressKey(56, false);
                    }
                    else {
                        this.pressKey(312, false);
                    }
                }
                if (!this.altLeft && !this.altRight) {
                    this.pressKey(56, false);
                }
                return true;
            }
            else if (n == 16) {
                if (this.nativeKeys.getAsyncKeyState(160) != 0) {
                    this.pressKey(42, false);
                }
                if (this.nativeKeys.getAsyncKeyState(161) != 0) {
                    this.pressKey(54, false);
                }
                if (!this.shiftLeft && !this.shiftRight) {
                    this.pressKey(42, false);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Platform tags ranked by compareTables: a tag later in this list beats an earlier one when
     * the caller's vector does not decide.
     */
    private static final String[] preferredPlatforms;

    static {
        preferredPlatforms = new String[] { "SUSE9", "SUSE11", "UBUNTU9" };
    }
}
