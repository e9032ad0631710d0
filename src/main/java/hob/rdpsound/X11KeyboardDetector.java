/*
 * Detects the X11 keyboard layout, reads the pointer button mapping, and handles key press and
 * release events for the RDP keyboard. Xlib is reached either through the JSLinJni native bridge,
 * when it reports its base flag, or through toolkit and Xlib wrapper methods that initNativeAccess
 * finds once by reflection. getKeyboardLayout opens a display and finds the keyboard type by
 * turning 14 keysyms into keycodes. It then reads 3 levels of 48 keysyms for that type and scores
 * them against every layout and input type pair in StringTable. One mode value from openDisplay
 * drives display opening, AWT locking and closing, and both X11 queries lock after opening and
 * unlock before closing.
 */
package hob.rdpsound;

import app.fileio.JSLinJni;
import app.fileio.StringUtil;
import app.fileio.SystemInfo;
import app.fileio.TraceWriter;
import hob.hltc.strings.StringTable;
import net.jaldetra.OrderEncoder;
import hob.rdp.ui.RegionTest;

import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * X11キーボード検出
 */
public final class X11KeyboardDetector extends KeyboardState implements RegionTest {
    /**
     * Tri-state cache of the reflection probe: -1 means not yet tried, 1 means all methods were
     * found, 0 means the probe failed. A failure is kept, so the probe is never retried.
     */
    private static int detection_result = -1;
    private static Method awtLockMethod, awtUnlockMethod;
    private static Method getDisplayMethod;
    private static Method xOpenDisplayMethod, xCloseDisplayMethod, xKeycodeToKeysymMethod, xKeysymToKeycodeMethod;
    private static Method xGetPointerMappingMethod;
    private static Field ibufferField;
    private static Method toBytesMethod;

    /**
     * Boxed zero passed as the display-name argument of the reflected XOpenDisplay call, since
     * Method.invoke takes objects.
     */
    private static final Long LNULL = new Long(0L);

    private static final String keysymchar = "";

    /**
     * Keycode table read at (entry << 2) + group, so each entry takes four consecutive chars, one
     * keycode per keyboard type group 0..3. detectKeyboardType and fillKeysyms both index it
     * through keysymchar.
     */
    private static final String kbdchar = "";

    static {
        String[] keyentry = {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", ""
        };
    }

    /**
     * Together with type_count this fixes the search space of getKeyboardLayout: candidate k pairs
     * layout k % layout_count with input type k / layout_count, so with 10 layouts k = 23 means
     * layout 3 and type 2.
     */
    private static final int layout_count = StringTable.primaryTable.length;
    private static final int type_count = StringTable.secondaryTable.length;

    /**
     * Modifier state set by updateModifier from press and release events and read by containsPoint
     * for hotkey checks.
     */
    private boolean altDown3, leftCtrlDown, rightCtrlDown, leftShiftDown, rightShiftDown;

    /**
     * Loaded lazily through loadClass and compared with the return type of the wrapper's byte
     * conversion method.
     */
    private static Class byteArrayClass;

    /** X11アクセス用のメソッドを設定する */
    private static synchronized boolean initNativeAccess() {
        // Synchronized, so concurrent callers run the probe at most once. Each method is looked up
        // and its return type checked, and a mismatched type throws like a missing method, so the
        // whole probe fails. Any Throwable, including a NoClassDefFoundError from loadClass, sets
        // the result to 0.
        if (detection_result < 0) {
            final Toolkit t = Toolkit.getDefaultToolkit();
            try {
                Class tc = t.getClass();
                Method awtLock, awtUnlock, getDisplay, xOpenDisplay, xCloseDisplay;
                Method xKeycodeToKeysym, xKeysymToKeycode, xGetPointerMapping;
                Field ibuffer;
                if ((awtLock = tc.getMethod("", (Class[])null)).getReturnType() != void.class) {
                    throw new NoSuchMethodException("void awtLock()");
                }
                if ((awtUnlock = tc.getMethod("awtUnlock", (Class[])null)).getReturnType() != void.class) {
                    throw new NoSuchMethodException("void awtUnlock()");
                }
                // The display getter is optional: when it is absent, getDisplayMethod stays null
                // and openDisplay opens its own connection instead.
                getDisplay = null;
                try {
                    if ((getDisplay = tc.getDeclaredMethod("getDisplay", (Class[])null)).getReturnType() != long.class) {
                        throw new NoSuchMethodException("long getDisplay()");
                    }
                    getDisplay.setAccessible(true);
                } catch (NoSuchMethodException e) {
                }
                tc = Class.forName("");
                if ((xOpenDisplay = tc.getDeclaredMethod("XOpenDisplay", new Class[] {long.class})).getReturnType() != long.class) {
                    throw new NoSuchMethodException("long XOpenDisplay(long)");
                }
                xCloseDisplay = tc.getDeclaredMethod("XCloseDisplay", new Class[] {long.class});
                if ((xKeycodeToKeysym = tc.getDeclaredMethod("", new Class[] {long.class, int.class, int.class}))
                        .getReturnType() != long.class) {
                    throw new NoSuchMethodException("long XKeycodeToKeysym(long,int,int)");
                }
                if ((xKeysymToKeycode = tc.getDeclaredMethod("", new Class[] {long.class, long.class}))
                        .getReturnType() != int.class) {
                    throw new NoSuchMethodException("int XKeysymToKeycode(long,long)");
                }
                if ((xGetPointerMapping = tc.getDeclaredMethod("XGetPointerMapping", new Class[] {long.class, long.class, int.class}))
                        .getReturnType() != int.class) {
                    throw new NoSuchMethodException("int XGetPointerMapping(long,long,int)");
                }
                if ((ibuffer = tc.getDeclaredField("ibuffer")).getType() != long.class) {
                    throw new NoSuchFieldException("long ibuffer");
                }
                tc = Class.forName("");
                Method toBytes;
                if ((toBytes = tc.getDeclaredMethod("toBytes", new Class[ ]{long.class, int.class}))
                        .getReturnType() != (byteArrayClass == null ? (byteArrayClass = loadClass("")) : byteArrayClass)) {
                    throw new NoSuchMethodException("byte[] toBytes(long,int)");
                }
                // These calls run only after every lookup has succeeded, and the static fields are
                // assigned after them, so a failed probe leaves those fields unset.
                xOpenDisplay.setAccessible(true);
                xCloseDisplay.setAccessible(true);
                xKeycodeToKeysym.setAccessible(true);
                xKeysymToKeycode.setAccessible(true);
                xGetPointerMapping.setAccessible(true);
                ibuffer.setAccessible(true);
                toBytes.setAccessible(true);
                awtLockMethod = (Method)awtLock;
                awtUnlockMethod = (Method)awtUnlock;
                getDisplayMethod = (Method)getDisplay;
                xOpenDisplayMethod = (Method)xOpenDisplay;
                xCloseDisplayMethod = (Method)xCloseDisplay;
                xKeycodeToKeysymMethod = (Method)xKeycodeToKeysym;
                xKeysymToKeycodeMethod = (Method)xKeysymToKeycode;
                xGetPointerMappingMethod = (Method)xGetPointerMapping;
                ibufferField = (Field)ibuffer;
                toBytesMethod = (Method)toBytes;
                // Set only once all fields above hold their objects, which getKeyboardLayout and
                // getPointerMapping rely on whenever initNativeAccess returns true.
                detection_result = 1;
            } catch (Throwable e) {
                System.err.println(new StringBuffer("load_x11util: failed - ").append(e).toString());
                StringUtil.logThrowable(e);
                detection_result = 0;
            }
        }
        return detection_result != 0;
    }

    /**
     * Bit 1 of the mode means the display is used through the AWT toolkit, so Xlib calls must hold
     * the AWT lock; mode 0 from the JSLinJni path skips locking.
     */
    private static void lockAwt(int x11_display_mode)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {

        if ((x11_display_mode & 1) == 0) return;
        awtLockMethod.invoke(null, (Object[])null);
    }

    /**
     * Uses the same bit test as lockAwt, so each lock taken inside a try is matched by this unlock
     * in its finally.
     */
    private static void unlockAwt(int x11_display_mode)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {

        if ((x11_display_mode & 1) == 0) return;
        awtUnlockMethod.invoke(null, (Object[])null);
    }

    /**
     * Returns the display and reports in x11_display_mode[0] how it was obtained. The value is 0
     * for a JSLinJni connection, 3 (lock, do not close) for the toolkit's own display, and 1 (lock
     * and close) for a connection opened with XOpenDisplay.
     */
    private static Long openDisplay(JSLinJni jsl, int[] x11_display_mode)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {

        x11_display_mode[0] = 0;
        if (jsl != null) {
            return new Long(JSLinJni.openDisplay());
        }
        final Long display = getDisplayMethod == null? null: (Long)getDisplayMethod.invoke(null, (Object[])null);
        if (display != null) {
            x11_display_mode[0] = 3;
            return display;
        }
        x11_display_mode[0] = 1;
        return (Long)xOpenDisplayMethod.invoke(null, new Object[ ]{LNULL});
    }

    /**
     * Bit 2 marks the toolkit's own display, which must stay open, so only modes 0 and 1 close.
     * Mode 0 closes through JSLinJni and mode 1 through the reflected XCloseDisplay.
     */
    private static void closeDisplay(JSLinJni jsl, Long display, int x11_display_mode)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {

        if ((x11_display_mode & 2) != 0) return;
        if (jsl != null) {
            JSLinJni.closeDisplay(display.longValue());
            return;
        }
        xCloseDisplayMethod.invoke(null, new Object[ ]{display});
    }

    /**
     * Accepts the inclusive range 0xfe50..0xfe66, which matchLayout treats as dead keys; for
     * example 0xfe51 gives true and 0xfe67 gives false.
     */
    private static boolean isDeadKeysym(int ks) {
        if (ks < 0xfe50 || ks > 0xfe66) {
            return false;
        }
        return true;
    }

    /**
     * ksarray holds the keycodes found for 14 probe keysyms. For each group 0..3 the 14 values are
     * compared with that group's column of kbdchar, and the break moves on to the next group at
     * the first difference. The first group whose 14 entries all match is returned; -1 means none
     * matched, which getKeyboardLayout reports as a failed detection.
     */
    private static int detectKeyboardType(int[] ksarray) {
        String kc = keysymchar;
        String kb = kbdchar;

        for (int group = 0; group < 4; ++group) {
            for (int j = 0; j < 14; ++j) {
                if (kb.charAt((kc.charAt(j) << 2) + group) != ksarray[j]) {
                    break;
                }
                if (j + 1 == 14) {
                    return group;
                }
            }
        }
        return -1;
    }

    /**
     * Writes the 48 keysyms of one level into fullks_array starting at layout_type * 48, so level
     * 2 fills slots 96..143. Each keycode comes from the group_num column of kbdchar, and the
     * index argument of the lookup is taken per layout_type from a character table. The caller
     * must hold the AWT lock when the reflected wrapper is used.
     */
    private static void fillKeysyms(JSLinJni jsl, Long display, int group_num, int layout_type, int[] fullks_array)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {

        String kc = keysymchar;
        String kb = kbdchar;

        int index = layout_type * 48;
        char group_id = "".charAt(layout_type);
        Integer group_id_o = new Integer("".charAt(layout_type));
        for (int j = 0; j < 48; ++j) {
            char kc_val = kb.charAt((kc.charAt(j) << 2) + group_num);
            fullks_array[index++] =
                    jsl != null? JSLinJni.xkbKeycodeToKeysym(display.longValue(), kc_val, group_id):
                    jsl != null? JSLinJni.xKeycodeToKeysym(display.longValue(), kc_val, group_id_o.intValue()):
                    (int)((Long)xKeycodeToKeysymMethod.invoke(null, new Object[ ]{display, new Integer(kc_val), group_id_o}))
                            .longValue();
        }
    }

    /**
     * Decodes the idx-th 32-bit value from a string that stores two chars per value, high half
     * first. For example, chars 0x8000 and 0x0041 at positions 2*idx and 2*idx+1 give 0x80000041,
     * and its top bit is the flag matchLayout tests.
     */
    private static int parseHotkeys(String keyentry_itm, int idx) {
        return keyentry_itm.charAt(idx << 1) << 16 | keyentry_itm.charAt((idx << 1) + 1);
    }

    /**
     * Compares position by position over the shorter of the keysym array and the entry's value
     * count, ignoring the top bit. A flagged entry that differs is skipped entirely. An unflagged
     * difference counts as detected and is tolerated only if either side is a dead keysym;
     * otherwise the layout is rejected at once. On success result_count_array gets the detected
     * and matched counts, and equal counts mean no mismatch was tolerated.
     */
    private static boolean matchLayout(int[] fullks_array, String keyentry_itm, int[] result_count_array) {
        int result_count = Math.min(fullks_array.length, keyentry_itm.length() >> 1);
        int match_count = 0, detect_count = 0;
        for (int kf = 0; kf < result_count; ++kf) {
            int ks = fullks_array[kf];
            int ke = parseHotkeys(keyentry_itm, kf);
            if ((ks & 0x7fffffff) == (ke & 0x7fffffff)) {
                ++match_count;
                ++detect_count;
            } else if ((ke & 0x80000000) != 0) {
                /* ignore flagged entry */
            } else {
                ++detect_count;
                if (isDeadKeysym(ks)) {
                    /* ignore dead keys */
                } else if (isDeadKeysym(ke)) {
                    /* ignore dead keys */
                } else {
                    return false;
                }
            }
        }
        result_count_array[0] = detect_count;
        result_count_array[1] = match_count;
        return true;
    }

    /**
     * Returns null when the layout index has no extended entry, and getKeyboardLayout skips such
     * entries. With appendOnly false the extended entry is returned as is. Otherwise each char of
     * the index string selects a 96-char block (48 two-char values, one level), which is replaced
     * by the next 96 chars from entries; a char of value 2 replaces chars 192..287.
     */
    private static String buildLayoutString(boolean appendOnly, int layoutIndex) {
        String ke = StringTable.extendedTable[layoutIndex];
        if (ke == null) {
            return null;
        }
        if (!appendOnly) {
            return ke;
        }
        String ks = StringTable.entries[layoutIndex];
        String sub = "";
        int xi = 0;
        for (int k = 0; k < sub.length(); ++k) {
            int idx = sub.charAt(k) * 24 * 4;
            ke = new StringBuffer().append(ke.substring(0, idx)).append(ks.substring(xi, xi + 24 * 4)).append(ke.substring(idx + 24 * 4)).toString();
            xi += 24 * 4;
        }
        return ke;
    }

    /**
     * Returns the best matching layout name, or null when access, detection or matching fails or
     * when the lowest score is shared by different layouts. csetm is the caller's vector and is
     * refilled with the input type names behind the winning score. Exceptions other than the two
     * caught ones propagate, but the finally still closes the display.
     */
    public static String getKeyboardLayout(JSLinJni jsl, Vector csetm, TraceWriter tr) {

        // Without a usable JSLinJni, jsl is set to null so that every later step takes the
        // reflection path, which needs initNativeAccess to succeed.
        if (jsl == null || !jsl.hasBaseFlag()) {
            if (tr != null) {
                tr.writeKeyValue("x11kbd.detection", new StringBuffer("JSLinJni-Xlib is not supported (")
                        .append(jsl).append(")").toString());
            }
            jsl = null;
            if (!initNativeAccess()) {
                if (tr != null) {
                    tr.writeKeyValue("x11kbd.detection", "sun.awt.X11.XlibWrapper is not supported");
                }
                return null;
            }
        }

        Long display = null;
        int x11_display_mode = 0;
        try {
            /* open X11 display */
            int[] ia = new int[1];
            display = openDisplay(jsl, ia);
            x11_display_mode = ia[0];

            /* detect keyboard type */
            int[] akc_array = new int[14];
            // ks holds 14 probe keysyms of two chars each, which are turned into keycodes under
            // the AWT lock. The reflected call takes the keysym as an unsigned long, hence the
            // mask.
            String ks = "";
            try {
                lockAwt(x11_display_mode);
                for (int kc = 0; kc < 14; ++kc) {
                    int vq = parseHotkeys(ks, kc);
                    akc_array[kc] =
                            jsl != null? JSLinJni.xKeysymToKeycode(display.longValue(), vq):
                                    ((Integer)xKeysymToKeycodeMethod.invoke(null, new Object[ ]{display, new Long((vq) & 0xffffffffL)})).intValue();
                }
            } finally {
                unlockAwt(x11_display_mode);
            }
            int group_num = detectKeyboardType(akc_array);
            if (tr != null) {
                tr.writeKeyValue("x11kbd.detection", new StringBuffer("keyboard type is ").append(group_num).toString());
            }
            if (group_num < 0) {
                if (tr != null) {
                    tr.writeKeyValue("x11kbd.detection", "failed to detect keyboard type");
                    tr.writeIntArray("x11kbd.checkup_codes", akc_array, 0, akc_array.length);
                }
                return null;
            }

            /* generate full keysyms array */
            int[] fullks_array = new int[48 * 3];
            // The 144 slots hold three levels of 48 keys. fillKeysyms fills them in order 0..2
            // while the lock is held once for all 144 lookups.
            try {
                lockAwt(x11_display_mode);
                for (int j = 0; j < 3; ++j) {
                    fillKeysyms(jsl, display, group_num, j, fullks_array);
                }
            } finally {
                unlockAwt(x11_display_mode);
            }
            if (tr != null) {
                tr.writeIntArray("", fullks_array, 0, fullks_array.length);
            }

            /* compare keysyms array */
            String best_name = null;
            // Lowest score so far; starting at Integer.MAX_VALUE lets the first accepted candidate
            // win.
            int match_count_save = Integer.MAX_VALUE;
            int[] result_count_array = new int[2];
            for (int k = 0; k < layout_count * type_count; ++k) {
                // The reflection path (jsl null) uses the spliced layout string, and the JSLinJni
                // path uses the extended entry unchanged.
                String keyentry_itm = buildLayoutString(jsl == null, k);
                if (keyentry_itm == null) {
                    continue;
                }
                String layout = StringTable.primaryTable[k % layout_count];
                String iptname = StringTable.secondaryTable[k / layout_count];
                if (!matchLayout(fullks_array, keyentry_itm, result_count_array)) {
                    continue;
                }
                // The high half counts tolerated mismatches and the low half counts unexamined
                // slots, and a lower score is better. Detected 100 and matched 95 give 5 << 16 |
                // (144 - 100) = 327724, so one fewer tolerated mismatch beats any count of
                // unexamined slots.
                int mc_diff = (result_count_array[0] - result_count_array[1]) << 16 | (fullks_array.length - result_count_array[0]);
                // A strictly better score starts a new winner and clears the collected input
                // types; a worse score is skipped.
                if (mc_diff < match_count_save) {
                    match_count_save = mc_diff;
                    best_name = layout;
                    csetm.removeAllElements();
                } else if (mc_diff != match_count_save) {
                    continue;
                } else if (best_name == null || layout.equals(best_name)) {
                    /* keep */
                } else {
                    // An equal score from a different layout makes the result ambiguous, so the
                    // list is emptied and best_name becomes null. Later equal scores then find
                    // best_name null and are appended while it stays null, until a strictly lower
                    // score arrives.
                    csetm.removeAllElements();
                    best_name = null;
                    continue;
                }
                // Reached for a new winner or for an equal score under the same or cleared name,
                // so csetm can hold several input types for one layout.
                csetm.addElement(iptname);
            }
            if (tr != null) {
                tr.writeKeyValue("x11kbd.layout", best_name);
                tr.writeKeyValue("x11kbd.systems", csetm.toString());
            }
            return best_name;
        } catch (InvocationTargetException e) {
            // The reflected call's own exception is unwrapped. An UnsatisfiedLinkError, which
            // signals a missing native library behind the wrapper, is printed without its stack
            // trace.
            Throwable e2 = e.getTargetException();
            System.err.println(new StringBuffer("get_x11_keyboard_layout: failed(1) - ").append(e2).toString());
            if (!(e2 instanceof UnsatisfiedLinkError)) {
                e2.printStackTrace();
            }
        } catch (IllegalAccessException e) {
            System.err.println(new StringBuffer("get_x11_keyboard_layout: failed(2) - ").append(e).toString());
            e.printStackTrace();
        } finally {
            // display stays null when openDisplay failed, so closing is tried only for a display
            // actually obtained. A failure while closing is logged and never replaces the result.
            if (display != null) {
                try {
                    closeDisplay(jsl, display, x11_display_mode);
                } catch (Throwable e2) {
                    System.err.println(new StringBuffer("get_x11_keyboard_layout: failed(3) - ").append(e2).toString());
                    StringUtil.logThrowable(e2);
                }
            }
        }
        return null;
    }

    /**
     * get result of XGetPointerMapping
     */
    public static int getPointerMapping(JSLinJni jsl, byte[] resultArray, TraceWriter tr) {

        // Returns the number of mapping bytes written to resultArray, the Xlib result when it is
        // zero or less, or -1 when access fails or an exception is caught. Falls back from
        // JSLinJni in the same way as getKeyboardLayout.
        if (jsl == null || !jsl.hasBaseFlag()) {
            if (tr != null) {
                tr.writeKeyValue("", new StringBuffer("JSLinJni-Xlib is not supported (")
                        .append(jsl).append(")").toString());
            }
            jsl = null;
            if (!initNativeAccess()) {
                if (tr != null) {
                    tr.writeKeyValue("", "sun.awt.X11.XlibWrapper is not supported");
                }
                return -1;
            }
        }

        Long display = null;
        int x11_display_mode = 0;
        try {
            /* open X11 display */
            int[] ia = new int[1];
            display = openDisplay(jsl, ia);
            x11_display_mode = ia[0];

            /* get pointer mapping */
            try {
                lockAwt(x11_display_mode);

                byte[] sb = resultArray;
                if (jsl != null) {
                    // The JSLinJni path hands the whole array to native code and returns its
                    // result directly. The finally still runs, but unlockAwt does nothing in mode
                    // 0.
                    return JSLinJni.xGetPointerMapping(display.longValue(), sb);
                }

                // The reflected path reads at most 32 bytes through the wrapper's buffer, and a
                // zero buffer address means nothing can be read, so -1 is returned.
                int msiz = sb.length > 32? 32: sb.length;
                Long ibuffer = (Long)ibufferField.get(null);
                if (ibuffer.longValue() == 0L) {
                    return -1;
                }
                int rsiz = ((Integer)xGetPointerMappingMethod.invoke(null, new Object[ ]{display, ibuffer, new Integer(msiz)})).intValue();
                if (rsiz <= 0) {
                    return rsiz;
                }
                // Xlib reports the total number of buttons, which can exceed the requested size.
                // For a 5-byte array and a 7-button mouse, rsiz 7 is cut to 5, so the copy stays
                // within resultArray.
                if (rsiz > msiz) {
                    rsiz = msiz;
                }
                // Copied out before the finally releases the AWT lock.
                byte[] ba = (byte[])toBytesMethod.invoke(null,new Object[ ]{ibuffer, new Integer(rsiz)});
                System.arraycopy(ba, 0, sb, 0, rsiz);
                return rsiz;
            } finally {
                unlockAwt(x11_display_mode);
            }
        } catch (InvocationTargetException e) {
            Throwable e2 = e.getTargetException();
            System.err.println(new StringBuffer("get_x11_pointer_mapping: failed(1) - ").append(e2).toString());
            if (!(e2 instanceof UnsatisfiedLinkError)) {
                e2.printStackTrace();
            }
        } catch (IllegalAccessException e) {
            System.err.println(new StringBuffer("get_x11_pointer_mapping: failed(2) - ").append(e).toString());
            e.printStackTrace();
        } finally {
            if (display != null) {
                try {
                    closeDisplay(jsl, display, x11_display_mode);
                } catch (Throwable e2) {
                    System.err.println(new StringBuffer("get_x11_pointer_mapping: failed(3) - ").append(e2).toString());
                    StringUtil.logThrowable(e2);
                }
            }
        }
        return -1;
    }

    X11KeyboardDetector(KeyboardContext displayInfo, OrderEncoder encoder) {
        // The final argument is true on every platform except Windows.
        super("NativeRDP", displayInfo, encoder, 13, !SystemInfo.isWindows());
    }

    /* k is a scan code; 0x100 marks extended keys */
    private void updateModifier(int k, boolean down) {
        // Only five scan codes change state: 56 for Alt, 42 and 54 for the two shifts, 29 for left
        // Ctrl, and 285 (0x100 + 29) for right Ctrl. Any other code is ignored.
        switch (k) {
            case 56:
                altDown3 = down;
                break;
            case 42:
                leftShiftDown = down;
                break;
            case 54:
                rightShiftDown = down;
                break;
            case 29:
                leftCtrlDown = down;
                break;
            case 285:
                rightCtrlDown = down;
                break;
        }
    }

    /**
     * With tracing on, records the event with tag 3 for a release and tag 2 for a press before
     * passing it to KeyboardState.
     */
    protected final void sendKeyEvent(int k, boolean released) {
        if (keyTrace != null) {
            sendKey(released ? (byte) 3 : (byte) 2, k);
        }
        super.sendKeyEvent(k, released);
    }

    /**
     * Press path: traces with tag 0, and returns at once without sending anything when disabled.
     * Modifier presses are recorded only when keyCode is nonzero. For F1..F10, or while a modifier
     * is held, matchHotkey decides: 1 drops the key, 2 also clears all five modifier flags, and
     * any other value sends the press. Always returns true.
     */
    public final boolean containsPoint(int keyChar1, int keyCode) {

        if (keyTrace != null) {
            sendKeyPair((byte) 0, keyChar1, keyCode);
        }

        if (!enabled) {
            return true;
        }

        if (keyCode != 0) {
            updateModifier(keyChar1, true);
        }
        final boolean isShift = leftShiftDown || rightShiftDown, isCtrl = leftCtrlDown || rightCtrlDown, isAlt = altDown3;
        /* scan codes 59..68 are F1..F10 */
        if ((keyChar1 >= 59 && keyChar1 <= 68) || isShift || isCtrl || isAlt) {
            switch (matchHotkey(keyCode, isCtrl, isShift, isAlt)) {
                case 1:
                    return true;
                case 2:
                    leftCtrlDown = false;
                    rightCtrlDown = false;
                    leftShiftDown = false;
                    rightShiftDown = false;
                    altDown3 = false;
                    return true;
            }
        }

        sendKeyEvent(keyChar1, false);
        return true;
    }

    /**
     * Release path: traces with tag 1 and clears the modifier flag when keyCode is nonzero. While
     * a chord is active consumeKey may absorb the release; otherwise the release is sent. Always
     * returns true.
     */
    public final boolean isVisible(int keyChar1, int keyCode) {

        if (keyTrace != null) {
            sendKeyPair((byte) 1, keyChar1, keyCode);
        }

        if (!enabled) {
            return true;
        }

        if (keyCode != 0) {
            updateModifier(keyChar1, false);
        }

        if (chordActive) {
            if (consumeKey(keyCode)) {
                return true;
            }
        }

        sendKeyEvent(keyChar1, true);
        return true;
    }

    /**
     * Reports the inherited enabled flag.
     */
    public final boolean isEmpty() {
        return enabled;
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, which the Throwable
     * catch in initNativeAccess records as a failed probe.
     */
    private static Class loadClass(String string) {
        try {
            return Class.forName(string);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
}
