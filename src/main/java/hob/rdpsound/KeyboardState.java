/*
 * Keeps the client-side record of which Shift, Ctrl and Alt sides are held and turns key presses,
 * modifier changes and configured hotkeys into scancode press and release events on an
 * OrderEncoder channel. sendKeyEvent is the single path to the channel: it filters lock and
 * extended keys, updates the side flags, then records or clears the key. matchHotkey compares a
 * key against at least 14 configured pairs, plays a synthetic key sequence or runs a context
 * action, and opens a chord whose keys consumeKey then swallows until all are seen. pollKeys and
 * applyModifiers resynchronise modifiers with the lock state and, when a native key reader exists,
 * with physical key readings. Hotkey pairs are parsed from hex settings text, and their
 * differences from the defaults are written back to the registry.
 */
package hob.rdpsound;

import app.awt.DisplayHelper;
import app.fileio.KeyException;
import app.fileio.ProtoBuffer;
import app.fileio.RegistryBase;
import app.fileio.RegistryHandle;
import app.fileio.SystemInfo;
import app.fileio.TraceWriter;
import app.fileio.c_winjni;
import net.jaldetra.OrderEncoder;
import net.jaldetra.ScreenSurface;

import java.io.IOException;
import java.util.Vector;

/**
 * Base state holder for keyboard emulation. Tracks pressed keys, modifier state, and issues
 * scancode events. Subclasses may override modifier handling and key sending.
 */
abstract class KeyboardState {

    final String name;

    /** Whether scancodes 347, 348 and 349 are passed on. */
    private final boolean acceptsExtendedKeys;

    // -- Modifier state --

    boolean enabled;

    /**
     * Per-side Ctrl flags plus ctrlDown, which sendKeyEvent keeps equal to ctrlLeft || ctrlRight
     * whenever 29 or 285 passes through it.
     */
    protected boolean ctrlLeft, ctrlRight, ctrlDown;

    /**
     * Alt counterpart: altLeft follows scancode 56, altRight follows 312, and altDown is their OR.
     */
    protected boolean altDown, altLeft, altRight;

    /**
     * Shift counterpart: shiftLeft follows 42, shiftRight follows 54, and shiftDown is their OR.
     */
    protected boolean shiftDown, shiftLeft, shiftRight;

    /**
     * Set while scancode 347 is tracked as pressed; applyModifiers treats either of these two
     * flags as the current extended state.
     */
    protected boolean extendedStateA;
    /**
     * Same for scancode 348.
     */
    protected boolean extendedStateB;

    /**
     * Every key press, key release and lock-state order in this class goes through this encoder;
     * its mode bits and cache size also feed the lock-state values.
     */
    OrderEncoder channel;

    /**
     * True exactly when the settings supplied a native key reader; updateModifiers passes it on as
     * keysChecked, which is what allows applyModifiers to call nativeKeys.
     */
    protected boolean asyncKeysAvailable;
    /**
     * Taken from DISABLEALTGR at construction; nothing in this class reads it.
     */
    protected boolean altGrDisabled;

    // -- Hotkey state --

    int[] hotkeys;
    /**
     * Source of getAsyncKeyState readings; when it is null, pollKeys skips its physical resync.
     */
    protected c_winjni nativeKeys;
    protected KeyboardContext context;
    /**
     * When true, pollKeys forwards left Ctrl changes even while 165 reads pressed, and does not
     * release left Ctrl before a right Alt change.
     */
    protected boolean ctrlAltGrMode;
    // -- Chord state --

    protected boolean chordActive;
    /**
     * Keys still expected to close the current chord: up to three modifier codes (18, 17, 16) plus
     * the trigger key, hence four slots. After copyStateFrom this buffer is shared with the source
     * object.
     */
    private int[] pendingKeys = new int[4];
    /**
     * Number of live entries at the front of pendingKeys; consumeKey removes an entry by moving
     * the last live one into the freed slot.
     */
    private int pendingCount;
    /**
     * Trigger key of a sequence hotkey that consumeKey still has to swallow once; -1 means none.
     */
    private int pendingKey = -1;
    /**
     * Set by hotkey actions 2 and 3; makes consumeKey swallow every key, treat code 27 as a
     * cancel, and release Alt and Shift when the chord empties.
     */
    private boolean sequenceMode;

    /**
     * From ENABLEKEYPAD; gates both the _USERHOTKEYS overrides in the constructor and hotkey
     * action 10.
     */
    private boolean keypadEnabled;
    /**
     * matchHotkey answers 0 until the constructor sets this.
     */
    private boolean ready;

    /**
     * Non-null only when TRACEKEYBOARD is yes; the three trace helpers write through it and
     * traceBuffer without checking, so callers must test it first.
     */
    final TraceWriter keyTrace;
    /**
     * One buffer is reused by all three trace helpers: the command byte always goes at index 0 and
     * encoded values follow from index 1.
     */
    private byte[] traceBuffer;  // scratch buffer for trace command encoding
    /**
     * Identifier passed with every trace entry.
     */
    private final int traceId;

    /**
     * Reads all options from context.config; hotkeys must be loaded before the _USERHOTKEYS merge
     * writes into it.
     */
    protected KeyboardState(String name, KeyboardContext context,
            OrderEncoder channel, int traceId, boolean acceptsExtended) {
        this.name = name;
        this.context = context;
        this.channel = channel;
        this.acceptsExtendedKeys = acceptsExtended;

        ConnectionParams settings = context.config;
        this.nativeKeys = settings.getWinJni();
        this.asyncKeysAvailable = nativeKeys != null;

        // ACTIVATENUMLOCK set to yes sets DisplayHelper key state 1 to 1, set to no sets it to 0,
        // and any other value leaves it untouched.
        if (settings.isSetToYes("ACTIVATENUMLOCK")) {
            DisplayHelper.getInstance().setKeyState(1, 1);
        } else if (settings.isSetToNo("ACTIVATENUMLOCK")) {
            DisplayHelper.getInstance().setKeyState(1, 0);
        }

        this.altGrDisabled = settings.isSetToYes("DISABLEALTGR");
        boolean keypad = settings.isSetToYes("ENABLEKEYPAD");
        this.keypadEnabled = keypad;
        this.ready = true;

        this.hotkeys = loadHotkeys();
        if (keypad) {
            // Overrides are parsed with default 0, so unparseable or missing tokens read as 0 and
            // are skipped by the merge below.
            String customHotkeys = settings.getOrDefault("_USERHOTKEYS", "");
            int[] custom = parseHotkeys(customHotkeys, 0);
            // Only the first 14 pairs are merged, and a pair replaces the loaded one when either
            // of its values is nonzero. Example: '0,0,1f,2' keeps pair 0 and sets hotkeys[2] to 31
            // and hotkeys[3] to 2.
            for (int i = 0; i < 28; i += 2) {
                int code = custom[i];
                int flags = custom[i + 1];
                if (code != 0 || flags != 0) {
                    this.hotkeys[i] = code;
                    this.hotkeys[i + 1] = flags;
                }
            }
        }

        TraceWriter tw = null;
        if (settings.isSetToYes("TRACEKEYBOARD")) {
            tw = settings.getTraceWriter();
            traceBuffer = new byte[16];
        }
        keyTrace = tw;
        this.traceId = traceId;
    }

    // ---- Trace helpers ----

    /**
     * Write a trace entry of a command byte followed by one encoded value.
     */
    protected final void sendKey(byte cmd, int scanCode) {
        // The value returned by writeRawVarint32 is added to the position, so pos ends as the
        // total entry length passed to the writer.
        byte[] buf = traceBuffer;
        buf[0] = cmd;
        int pos = 1 + ProtoBuffer.writeRawVarint32(buf, 1, scanCode);
        keyTrace.writeDataWithId(traceId, buf, 0, pos);
    }

    /**
     * Write a trace entry of a command byte followed by two encoded values.
     */
    protected final void sendKeyPair(byte cmd, int scanCode, int extended) {
        byte[] buf = traceBuffer;
        buf[0] = cmd;
        // The second value is encoded at the offset where the first one ended.
        int pos = 1 + ProtoBuffer.writeRawVarint32(buf, 1, scanCode);
        pos += ProtoBuffer.writeRawVarint32(buf, pos, extended);
        keyTrace.writeDataWithId(traceId, buf, 0, pos);
    }

    /**
     * Write a trace entry of a command byte followed by three encoded values.
     */
    protected final void sendKeyTriple(byte cmd, int extended, int scanCode, int virtualKey) {
        // Encodes extended before scanCode and virtualKey, whereas sendKeyPair puts scanCode
        // first.
        byte[] buf = traceBuffer;
        buf[0] = cmd;
        int pos = 1 + ProtoBuffer.writeRawVarint32(buf, 1, extended);
        pos += ProtoBuffer.writeRawVarint32(buf, pos, scanCode);
        pos += ProtoBuffer.writeRawVarint32(buf, pos, virtualKey);
        keyTrace.writeDataWithId(traceId, buf, 0, pos);
    }

    /**
     * Poll the key state when requested, ignoring I/O errors. Always returns true.
     */
    protected boolean refreshKeys(boolean sendBatch) {
        // The old lock flags returned by pollKeys are discarded here.
        if (sendBatch) {
            try {
                pollKeys();
            } catch (IOException ex) {
            }
        }
        return true;
    }

    protected final ConnectionParams getSettings() {
        return context.config;
    }

    protected final boolean isActive() {
        return context.isSizeLocked();
    }

    protected final ScreenSurface getScreen() {
        return context.getRemoteDisplay();
    }

    protected final boolean hasToggleFlag() {
        // Tests the bit of value 4 in channel.mode; for example, mode 5 gives true and mode 3
        // gives false.
        if ((channel.mode & 4) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copy runtime state from another keyboard state.
     */
    final void copyStateFrom(KeyboardState other) {
        // Array fields are assigned by reference, so afterwards both objects share one hotkeys
        // array and one pendingKeys buffer, and edits through either are seen by both; copying
        // onto itself is skipped.
        if (this != other) {
            hotkeys = other.hotkeys;
            chordActive = other.chordActive;
            pendingKeys = other.pendingKeys;
            pendingCount = other.pendingCount;
            pendingKey = other.pendingKey;
            sequenceMode = other.sequenceMode;
        }
    }

    /**
     * Check if the given key + modifier combination matches any configured hotkey.
     * If matched, dispatches the action and initializes pending chord state.
     *
     * @return 1 = chord started, 2 = handled by the context, 0 = no match
     */
    protected final int matchHotkey(int scanCode, boolean ctrlPressed, boolean shiftPressed, boolean altPressed) {
        if (!ready) {
            return 0;
        }
        boolean needAlt = false;
        boolean needCtrl = false;
        boolean needShift = false;
        // Entries are read in pairs: the even element is a modifier mask (8 Alt, 2 Ctrl, 1 Shift),
        // the odd element is compared with scanCode, and the pair's index picks the action. Pairs
        // whose mask is 0 or negative, such as the -1 markers from loadHotkeys, are skipped.
        int pairCount = hotkeys.length / 2;
        for (int idx = 0; idx < pairCount; idx++) {
            int combo = hotkeys[idx << 1];
            if (combo <= 0) {
                continue;
            }
            needAlt = ((combo & 8) != 0);
            needCtrl = ((combo & 2) != 0);
            needShift = ((combo & 1) != 0);
            if (hotkeys[(idx << 1) + 1] != scanCode) {
                continue;
            }
            // Every modifier must match exactly: a requested one must be pressed and an
            // unrequested one must not be. Example: mask 10 (8|2) matches Ctrl+Alt without Shift
            // but not Ctrl+Alt+Shift, and a mismatch keeps searching later pairs.
            if (!(needCtrl ^ ctrlPressed) & !(needShift ^ shiftPressed) & !(needAlt ^ altPressed)) {
                // Modifiers pressed only for the synthetic sequence are recorded here and released
                // after the switch; no action adds more than two.
                int[] cleanupKeys = new int[3];
                int cleanupCount = 0;
                switch (idx) {
                    // Actions 0 to 8 release any modifiers the target combination must not carry,
                    // press any it needs, tap one key (press, then release) and go on to the chord
                    // setup after the switch.
                    case 0:
                        if (altDown) {
                            sendKeyEvent(56, true);
                        }
                        if (shiftLeft) {
                            sendKeyEvent(42, true);
                        }
                        if (shiftRight) {
                            sendKeyEvent(54, true);
                        }
                        // Ctrl is pressed, and queued for release, only when not already held, so
                        // a Ctrl the user is holding stays down afterwards.
                        if (!ctrlDown) {
                            sendKeyEvent(29, false);
                            cleanupKeys[cleanupCount++] = 29;
                        }
                        sendKeyEvent(1, false);
                        sendKeyEvent(1, true);
                        break;
                    // Ends with Ctrl and Alt down and Shift up around a tap of 339; whichever of
                    // Ctrl and Alt it had to press goes into cleanupKeys.
                    case 1:
                        if (shiftLeft) {
                            sendKeyEvent(42, true);
                        }
                        if (shiftRight) {
                            sendKeyEvent(54, true);
                        }
                        if (!ctrlDown) {
                            sendKeyEvent(29, false);
                            cleanupKeys[cleanupCount++] = 29;
                        }
                        if (!altDown) {
                            sendKeyEvent(56, false);
                            cleanupKeys[cleanupCount++] = 56;
                        }
                        sendKeyEvent(339, false);
                        sendKeyEvent(339, true);
                        break;
                    // Sequence hotkey: Alt is pressed but not queued for release, so it stays down
                    // across the chord until consumeKey empties pendingKeys and releases it;
                    // pendingKey makes consumeKey swallow the trigger once.
                    case 2:
                        sequenceMode = true;
                        pendingKey = scanCode;
                        if (shiftLeft) {
                            sendKeyEvent(42, true);
                        }
                        if (shiftRight) {
                            sendKeyEvent(54, true);
                        }
                        if (ctrlLeft) {
                            sendKeyEvent(29, true);
                        }
                        if (ctrlRight) {
                            sendKeyEvent(285, true);
                        }
                        if (!altDown) {
                            sendKeyEvent(56, false);
                        }
                        sendKeyEvent(15, false);
                        sendKeyEvent(15, true);
                        break;
                    // Like action 2 but with left Shift held during the tap; left Shift, unless
                    // the user already holds it, is released again afterwards while Alt stays
                    // down.
                    case 3:
                        sequenceMode = true;
                        pendingKey = scanCode;
                        if (ctrlLeft) {
                            sendKeyEvent(29, true);
                        }
                        if (ctrlRight) {
                            sendKeyEvent(285, true);
                        }
                        if (!altDown) {
                            sendKeyEvent(56, false);
                        }
                        if (shiftRight) {
                            sendKeyEvent(54, true);
                        }
                        if (!shiftLeft) {
                            sendKeyEvent(42, false);
                            cleanupKeys[cleanupCount++] = 42;
                        }
                        sendKeyEvent(15, false);
                        sendKeyEvent(15, true);
                        break;
                    case 4:
                        if (ctrlLeft) {
                            sendKeyEvent(29, true);
                        }
                        if (ctrlRight) {
                            sendKeyEvent(285, true);
                        }
                        if (shiftLeft) {
                            sendKeyEvent(42, true);
                        }
                        if (shiftRight) {
                            sendKeyEvent(54, true);
                        }
                        if (!altDown) {
                            sendKeyEvent(56, false);
                            cleanupKeys[cleanupCount++] = 56;
                        }
                        sendKeyEvent(1, false);
                        sendKeyEvent(1, true);
                        break;
                    case 5:
                        if (shiftLeft) {
                            sendKeyEvent(42, true);
                        }
                        if (shiftRight) {
                            sendKeyEvent(54, true);
                        }
                        if (ctrlLeft) {
                            sendKeyEvent(29, true);
                        }
                        if (ctrlRight) {
                            sendKeyEvent(285, true);
                        }
                        if (!altDown) {
                            sendKeyEvent(56, false);
                            cleanupKeys[cleanupCount++] = 56;
                        }
                        sendKeyEvent(57, false);
                        sendKeyEvent(57, true);
                        break;
                    // Actions 6 and 7 both tap 311: action 6 with every modifier released, action
                    // 7 with Alt down.
                    case 6:
                        if (shiftLeft) {
                            sendKeyEvent(42, true);
                        }
                        if (shiftRight) {
                            sendKeyEvent(54, true);
                        }
                        if (ctrlLeft) {
                            sendKeyEvent(29, true);
                        }
                        if (ctrlRight) {
                            sendKeyEvent(285, true);
                        }
                        if (altDown) {
                            sendKeyEvent(56, true);
                        }
                        sendKeyEvent(311, false);
                        sendKeyEvent(311, true);
                        break;
                    case 7:
                        if (shiftLeft) {
                            sendKeyEvent(42, true);
                        }
                        if (shiftRight) {
                            sendKeyEvent(54, true);
                        }
                        if (ctrlLeft) {
                            sendKeyEvent(29, true);
                        }
                        if (ctrlRight) {
                            sendKeyEvent(285, true);
                        }
                        if (!altDown) {
                            sendKeyEvent(56, false);
                            cleanupKeys[cleanupCount++] = 56;
                        }
                        sendKeyEvent(311, false);
                        sendKeyEvent(311, true);
                        break;
                    case 8:
                        if (shiftLeft) {
                            sendKeyEvent(42, true);
                        }
                        if (shiftRight) {
                            sendKeyEvent(54, true);
                        }
                        if (ctrlLeft) {
                            sendKeyEvent(29, true);
                        }
                        if (ctrlRight) {
                            sendKeyEvent(285, true);
                        }
                        if (!altDown) {
                            sendKeyEvent(56, false);
                            cleanupKeys[cleanupCount++] = 56;
                        }
                        sendKeyEvent(62, false);
                        sendKeyEvent(62, true);
                        break;
                    // Actions 9 to 13 release every held modifier, run a context or canvas action
                    // instead of sending keys, and return 2 without opening a chord.
                    case 9:
                        if (altDown) {
                            sendKeyEvent(56, true);
                        }
                        if (ctrlRight) {
                            sendKeyEvent(285, true);
                        }
                        if (ctrlLeft) {
                            sendKeyEvent(29, true);
                        }
                        if (shiftLeft) {
                            sendKeyEvent(42, true);
                        }
                        if (shiftRight) {
                            sendKeyEvent(54, true);
                        }
                        context.updateLayout();
                        return 2;
                    case 10:
                        // This return ends the whole search before anything is released, so a
                        // later pair with the same key is not tried.
                        if (!keypadEnabled) {
                            return 0;
                        }
                        if (altDown) {
                            sendKeyEvent(56, true);
                        }
                        if (ctrlLeft) {
                            sendKeyEvent(29, true);
                        }
                        if (ctrlRight) {
                            sendKeyEvent(285, true);
                        }
                        if (shiftLeft) {
                            sendKeyEvent(42, true);
                        }
                        if (shiftRight) {
                            sendKeyEvent(54, true);
                        }
                        context.showKeypadDialog();
                        return 2;
                    case 11:
                        if (altDown) {
                            sendKeyEvent(56, true);
                        }
                        if (ctrlLeft) {
                            sendKeyEvent(29, true);
                        }
                        if (ctrlRight) {
                            sendKeyEvent(285, true);
                        }
                        if (shiftLeft) {
                            sendKeyEvent(42, true);
                        }
                        if (shiftRight) {
                            sendKeyEvent(54, true);
                        }
                        context.showSettingsDialog();
                        return 2;
                    case 12:
                        ConnectionBar ic;
                        // Also reports no match when there is no session canvas or it is not
                        // enabled.
                        if ((ic = context.getSessionCanvas()) == null || !ic.isEnabledFlag()) {
                            return 0;
                        }
                        if (altDown) {
                            sendKeyEvent(56, true);
                        }
                        if (ctrlLeft) {
                            sendKeyEvent(29, true);
                        }
                        if (ctrlRight) {
                            sendKeyEvent(285, true);
                        }
                        if (shiftLeft) {
                            sendKeyEvent(42, true);
                        }
                        if (shiftRight) {
                            sendKeyEvent(54, true);
                        }
                        ic.toggle();
                        return 2;
                    case 13:
                        if (altDown) {
                            sendKeyEvent(56, true);
                        }
                        if (ctrlLeft) {
                            sendKeyEvent(29, true);
                        }
                        if (ctrlRight) {
                            sendKeyEvent(285, true);
                        }
                        if (shiftLeft) {
                            sendKeyEvent(42, true);
                        }
                        if (shiftRight) {
                            sendKeyEvent(54, true);
                        }
                        context.hideWindow();
                        return 2;
                    // Pairs beyond index 13 never trigger anything and end the search with 0.
                    default:
                        return 0;
                }
                // Releases borrowed modifiers last-in first-out; for example, action 1 pressing 29
                // then 56 releases 56 then 29.
                while (--cleanupCount >= 0) {
                    sendKeyEvent(cleanupKeys[cleanupCount], true);
                }
                // Records the keys that close the chord: 18, 17 and 16 for each required Alt, Ctrl
                // and Shift, then the trigger. Example: mask 3 with key 30 gives [17, 16, 30] and
                // pendingCount 3.
                int offset = 0;
                int[] buf = pendingKeys;
                if (needAlt) {
                    buf[offset++] = 18;
                }
                if (needCtrl) {
                    buf[offset++] = 17;
                }
                if (needShift) {
                    buf[offset++] = 16;
                }
                buf[offset++] = scanCode;
                pendingCount = offset;
                chordActive = true;
                return 1;
            }
        }
        return 0;
    }

    /**
     * Send the current lock state and return it.
     *
     * @return the lock state that was sent
     */
    final int sendLockState() {
        // Merges channel.mode with the cache size and stamps the order with the millisecond clock
        // truncated to int; a failed send is only printed and the computed state is still
        // returned.
        OrderEncoder ch = channel;
        int state = OrderEncoder.mergeOrderFlags(channel.mode, ch.getCacheSize());
        try {
            ch.sendCodeOrder((int) System.currentTimeMillis(), state);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return state;
    }

    /**
     * Set or clear a specific keyboard lock state flag.
     *
     * @param flag  lock flag to modify
     * @param value true to enable, false to disable
     * @return false for an unknown flag or when the channel reports no change
     */
    final boolean setLockState(int flag, boolean value) {
        // Maps the flag to a cache bit: 2 to 1, 1 to 4, 4 to 2. Example: flag 1 with value true
        // queries lookupCache(4, 4) and, if that returns nonzero, sends the merged state with bit
        // 1 set.
        int bit;
        switch (flag) {
            case 2:
                bit = 1;
                break;
            case 1:
                bit = 4;
                break;
            case 4:
                bit = 2;
                break;
            default:
                return false;
        }

        OrderEncoder ch = channel;
        int state = OrderEncoder.mergeOrderFlags(channel.mode, ch.getCacheSize());
        if (ch.lookupCache(bit, value ? bit : 0) == 0) {
            return false;
        }
        // The outgoing state is changed by the flag value itself, not by the mapped cache bit.
        state = value ? state | flag : state & (~flag);
        try {
            ch.sendCodeOrder((int) System.currentTimeMillis(), state);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // True also when the send failed, since the exception is only printed.
        return true;
    }

    final int exchangeLockState(int newFlags) throws IOException {
        // Mode 2 is merged with newFlags and the high 16 bits of the result are returned as the
        // old flags; unlike the two methods above, a send failure propagates.
        int data = OrderEncoder.mergeOrderFlags(2, newFlags);
        int oldFlags = data >> 16;
        channel.sendCodeOrder((int) System.currentTimeMillis(), data);
        return oldFlags;
    }

    int pollKeys() throws IOException {
        // Sends the cache size as the new lock state, then releases tracked modifiers through
        // applyModifiers with keysChecked false; if Ctrl and Alt are both held, that call does
        // nothing.
        int oldFlags = exchangeLockState(channel.getCacheSize());
        applyModifiers(false, false, false, false, false);

        // A reading below zero counts as pressed; where it disagrees with the tracked flag,
        // sendKeyEvent is called with released set to the old tracked flag. Example: shiftLeft
        // true while 160 reads not pressed sends 42 released.
        if (nativeKeys != null) {
            boolean leftDown = nativeKeys.getAsyncKeyState(160) < 0;
            if (shiftLeft != leftDown) {
                sendKeyEvent(42, !shiftLeft);
            }

            boolean rightDown = nativeKeys.getAsyncKeyState(161) < 0;
            if (shiftRight != rightDown) {
                sendKeyEvent(54, !shiftRight);
            }

            boolean lctrl = nativeKeys.getAsyncKeyState(162) < 0;
            if (ctrlLeft != lctrl) {
                // Unless ctrlAltGrMode is set, a left Ctrl change is not forwarded while 165 reads
                // pressed.
                if (this.ctrlAltGrMode) {
                    sendKeyEvent(29, !ctrlLeft);
                } else {
                    boolean altGr = nativeKeys.getAsyncKeyState(165) < 0;
                    if (!altGr) {
                        sendKeyEvent(29, !ctrlLeft);
                    }
                }
            }

            boolean rctrl = nativeKeys.getAsyncKeyState(163) < 0;
            if (ctrlRight != rctrl) {
                sendKeyEvent(285, !ctrlRight);
            }

            boolean lalt = nativeKeys.getAsyncKeyState(164) < 0;
            if (altLeft != lalt) {
                sendKeyEvent(56, !altLeft);
            }

            boolean ralt = nativeKeys.getAsyncKeyState(165) < 0;
            if (altRight != ralt) {
                // Before a right Alt change, outside ctrlAltGrMode, a left Ctrl that is both
                // tracked and physically pressed is released first.
                if (!this.ctrlAltGrMode && ctrlLeft) {
                    boolean physCtrl = nativeKeys.getAsyncKeyState(162) < 0;
                    if (physCtrl) {
                        sendKeyEvent(29, true);
                    }
                }
                sendKeyEvent(312, !altRight);
            }
        }

        // Returns the lock flags reported before the exchange.
        return oldFlags;
    }

    final void updateModifiers(boolean shift, boolean alt, boolean ctrl, boolean altGr) {
        // asyncKeysAvailable becomes keysChecked, so applyModifiers calls nativeKeys only when a
        // reader exists.
        applyModifiers(shift, alt, ctrl, altGr, asyncKeysAvailable);
    }

    protected void applyModifiers(boolean newShift, boolean newCtrl, boolean newAlt, boolean newCtrlAlt,
            boolean keysChecked) {
        // Without physical readings, a request to drop both Ctrl and Alt while both are held is
        // ignored entirely, including the Shift and extended checks below.
        if (!keysChecked && ctrlDown && !newCtrl && altDown && !newAlt) {
            return;
        }

        // Only transitions are acted on: a release sends key-up for each held side, and a press
        // consults physical readings when keysChecked and then falls back to one default side.
        if (newAlt != altDown) {
            if (altDown) {
                if (altRight) {
                    // Right Alt is released only on systems outside the Unix family and, when
                    // readings are used, only if 165 reads positive.
                    if (!SystemInfo.isUnixFamily()) {
                        if (!keysChecked || nativeKeys.getAsyncKeyState(165) > 0) {
                            sendKeyEvent(312, true);
                        }
                    }
                }
                if (altLeft) {
                    sendKeyEvent(56, true);
                }
            } else {
                if (keysChecked) {
                    boolean lctrl = nativeKeys.getAsyncKeyState(164) < 0;
                    if (lctrl) {
                        sendKeyEvent(56, false);
                    }
                    boolean rctrl = nativeKeys.getAsyncKeyState(165) < 0;
                    if (rctrl) {
                        sendKeyEvent(312, false);
                    }
                }
                // Falls back to left Alt (56) when no Alt side is tracked as down after the
                // readings.
                if (!altLeft && !altRight) {
                    sendKeyEvent(56, false);
                }
            }
        }
        if (newCtrl != ctrlDown) {
            if (ctrlDown) {
                if (ctrlRight) {
                    sendKeyEvent(285, true);
                }
                if (ctrlLeft) {
                    sendKeyEvent(29, true);
                }
            } else {
                // hasPhysical records whether any Ctrl reading was pressed; without one, right
                // Ctrl (285) is pressed as the default side, whereas Alt and Shift default to the
                // left key.
                boolean hasPhysical = false;
                if (keysChecked) {
                    boolean lctrl = nativeKeys.getAsyncKeyState(162) < 0;
                    if (lctrl) {
                        hasPhysical = true;
                        // Left Ctrl is pressed only when 165 reads exactly 0.
                        boolean altGr = nativeKeys.getAsyncKeyState(165) == 0;
                        if (altGr) {
                            sendKeyEvent(29, false);
                        }
                    }
                    boolean rctrl = nativeKeys.getAsyncKeyState(163) < 0;
                    if (rctrl) {
                        hasPhysical = true;
                        sendKeyEvent(285, false);
                    }
                }
                if (!hasPhysical) {
                    sendKeyEvent(285, false);
                }
            }
        }

        if (newShift != shiftDown) {
            if (shiftDown) {
                if (shiftRight) {
                    sendKeyEvent(54, true);
                }
                if (shiftLeft) {
                    sendKeyEvent(42, true);
                }
            } else {
                if (keysChecked) {
                    boolean lshift = nativeKeys.getAsyncKeyState(160) < 0;
                    if (lshift) {
                        sendKeyEvent(42, false);
                    }
                    boolean rshift = nativeKeys.getAsyncKeyState(161) < 0;
                    if (rshift) {
                        sendKeyEvent(54, false);
                    }
                }

                // Left Shift (42) is the fallback when neither Shift side is tracked as down.
                if (!shiftLeft && !shiftRight) {
                    sendKeyEvent(42, false);
                }
            }
        }

        // The extended state counts as on when either 347 or 348 is tracked down; on a mismatch,
        // setExtendedState receives released = !newCtrlAlt.
        boolean wantExtended = extendedStateA || extendedStateB;
        if (newCtrlAlt != wantExtended) {
            setExtendedState(!newCtrlAlt);
        }
    }

    /** Called when the requested state of keys 347/348 differs from the tracked one. */
    public void setExtendedState(boolean released) {
    }

    /**
     * Final, but routed through the overridable sendKeyEvent, so subclass overrides still apply.
     */
    protected final void pressKey(int scanCode, boolean released) {
        sendKeyEvent(scanCode, released);
    }

    /**
     * released true means key up. Runs three stages in order: the drop filters, modifier tracking,
     * then the channel send.
     */
    protected void sendKeyEvent(int scanCode, boolean released) {
        switch (scanCode) {
            // For 69, 70 and 58, the channel cache is asked first with a different argument pair
            // for each, and the event is dropped when it reports a hit.
            case 69:
                if (channel.checkCacheHit(0, 1, released)) {
                    return;
                }
                break;
            case 70:
                if (channel.checkCacheHit(2, 4, released)) {
                    return;
                }
                break;
            case 58:
                if (channel.checkCacheHit(1, 2, released)) {
                    return;
                }
                break;
            case 347:
            case 348:
            case 349:
                // Extended keys 347, 348 and 349 are dropped entirely, with no state change,
                // unless the constructor allowed them.
                if (!this.acceptsExtendedKeys) {
                    return;
                }
                break;
            default:
        }
        KeyboardState ks = this;
        // Tracking uses the low nine bits, so a code carrying higher bits still updates the side
        // flags; for example, 29 | 512 = 541 masks back to 29. The combined flag is recomputed
        // only on a real change.
        switch (scanCode & 511) {
            case 29:
                if (ks.ctrlLeft != !released) {
                    ks.ctrlLeft = !released;
                    ks.ctrlDown = ks.ctrlLeft || ks.ctrlRight;
                }
                break;
            case 42:
                if (ks.shiftLeft != !released) {
                    ks.shiftLeft = !released;
                    ks.shiftDown = ks.shiftLeft || ks.shiftRight;
                }
                break;
            case 54:
                if (ks.shiftRight != !released) {
                    ks.shiftRight = !released;
                    ks.shiftDown = ks.shiftLeft || ks.shiftRight;
                }
                break;
            case 56:
                if (ks.altLeft != !released) {
                    ks.altLeft = !released;
                    ks.altDown = ks.altLeft || ks.altRight;
                }
                break;
            case 285:
                if (ks.ctrlRight != !released) {
                    ks.ctrlRight = !released;
                    ks.ctrlDown = ks.ctrlLeft || ks.ctrlRight;
                }
                break;
            case 312:
                if (ks.altRight != !released) {
                    ks.altRight = !released;
                    ks.altDown = ks.altLeft || ks.altRight;
                }
                break;
            case 347:
                ks.extendedStateA = !released;
                break;
            case 348:
                ks.extendedStateB = !released;
                break;
            default:
        }
        // Flags are updated before sending, so they change even when the send fails; the full
        // unmasked code is sent, stamped with the millisecond clock truncated to int.
        ks = this;
        try {
            if (released) {
                ks.channel.clearCacheEntry((int) System.currentTimeMillis(), scanCode);
            } else {
                ks.channel.recordOrder((int) System.currentTimeMillis(), scanCode);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /** @return true if the key was consumed by an active chord */
    protected final boolean consumeKey(int keyCode) {
        // Returns false outside a chord, so the caller handles the key normally.
        if (!this.chordActive) {
            return false;
        }
        int cnt;
        int[] buf = this.pendingKeys;
        int i;
        if (this.sequenceMode) {
            // In sequence mode, code 27 cancels: the buffer is emptied, 27 is tapped, and both
            // chord flags are cleared.
            if (keyCode == 27) {
                this.pendingCount = 0;
                sendKeyEvent(27, false);
                sendKeyEvent(27, true);
                this.chordActive = false;
                this.sequenceMode = false;
                return true;
            }
            cnt = this.pendingCount;
            // The first key after a sequence hotkey is swallowed as the trigger: one copy of
            // pendingKey is removed from the buffer whatever keyCode was, and pendingKey is reset.
            if (this.pendingKey != -1) {
                i = 0;
                while (i < cnt) {
                    if (buf[i] == this.pendingKey) {
                        if (i != --cnt) {
                            buf[i] = buf[cnt];
                        }
                        this.pendingCount = cnt;
                        break;
                    }
                    i++;
                }
                this.pendingKey = -1;
                return true;
            }
            // Removes matches by moving the last live entry into the slot, and the decrement runs
            // only on a match because && short-circuits. Example: [18, 30] with keyCode 18 becomes
            // [30] with count 1.
            for (i = 0; i < cnt; i++) {
                if (buf[i] == keyCode && i != --cnt) {
                    buf[i] = buf[cnt];
                }
            }
            this.pendingCount = cnt;
            // When the chord empties, the Alt that action 2 or 3 left held is released, and 42 is
            // released if Shift is tracked down; every key in sequence mode is swallowed.
            if (cnt <= 0) {
                if (this.altDown) {
                    sendKeyEvent(56, true);
                }
                if (this.shiftDown) {
                    sendKeyEvent(42, true);
                }
                this.chordActive = false;
                this.sequenceMode = false;
            }
            return true;
        }
        // Plain chords use the same removal, then decide per key whether to swallow it.
        cnt = this.pendingCount;
        for (i = 0; i < cnt; i++) {
            if (buf[i] == keyCode && i != --cnt) {
                buf[i] = buf[cnt];
            }
        }

        this.pendingCount = cnt;
        if (cnt <= 0) {
            this.chordActive = false;
            this.sequenceMode = false;
        }
        // Codes 16, 17 and 18 are swallowed only while the matching tracked modifier is up; if it
        // is still held, the caller must process the key. Example: after mask 2 with key 30, code
        // 17 arriving with ctrlDown false returns true and leaves [30].
        switch (keyCode) {
            case 16:
                if (!this.shiftDown) {
                    return true;
                }
                return false;
            case 17:
                if (!this.ctrlDown) {
                    return true;
                }
                return false;
            case 18:
                if (!this.altDown) {
                    return true;
                }
                return false;
        }

        // Any other key is swallowed while a chord was active, even one not in pendingKeys.
        return true;
    }

    /**
     * Load hotkey definitions from the settings, marking pairs without a key as -1.
     */
    final int[] loadHotkeys() {
        // Unparseable or missing tokens also become -1.
        int noneMarker = -1;
        String raw = this.context.config.getOrDefault("KEYCOMBINATIONS", "");
        int[] keys = parseHotkeys(raw, noneMarker);
        for (int i = 0; i < keys.length; i += 2) {
            // A pair with key 0 is disabled as -1,-1, which matchHotkey skips because its mask is
            // not positive. Example: '2,0,a,1e' leaves pair 0 as -1,-1 and pair 1 as 10,30.
            if (keys[i + 1] == 0) {
                keys[i] = -1;
                keys[i + 1] = -1;
            }
        }
        return keys;
    }

    final int[] copyHotkeys() {
        // Returns an independent copy, unlike copyStateFrom, which shares the array.
        int[] copy = new int[this.hotkeys.length];
        System.arraycopy(this.hotkeys, 0, copy, 0, this.hotkeys.length);
        return copy;
    }

    final String getHotkeyString() {
        // Reads pair 12, whose action in matchHotkey toggles the session canvas; returns null when
        // its odd element is 0 or negative, including the -1 marker.
        int offset = 12 * 2;
        int code = this.hotkeys[offset];
        int flags = this.hotkeys[offset + 1];
        if (flags > 0) {
            return HotkeyEditorListener.formatHotkey(code, flags);
        }
        return null;
    }

    final void setHotkey(int index, int scanCode, int modifiers) {
        // index selects a pair and must be below hotkeys.length / 2, or the store throws
        // ArrayIndexOutOfBoundsException.
        this.hotkeys[index << 1] = scanCode;
        this.hotkeys[(index << 1) + 1] = modifiers;
        // Only a change to pair 12 refreshes the canvas label, which becomes null when that pair
        // has no positive odd element.
        if (index != 12) {
            return;
        }
        ConnectionBar ic = this.context.getSessionCanvas();
        if (ic != null) {
            String chordStr = getHotkeyString();
            ic.setHotkeyLabel(chordStr);
        }
    }

    protected final void saveHotkeys(RegistryBase r) throws KeyException {
        // Freshly loaded defaults from KEYCOMBINATIONS serve as the baseline for the comparison
        // below.
        int[] origHotkeys = loadHotkeys();
        int[] hk = this.hotkeys;
        ConnectionParams p = this.context.config;
        // Writes under config/<config name>/keypad beneath root key 7; a KeyException from the
        // registry propagates to the caller.
        RegistryHandle hEntry = r.openKey(r.getRootKey(7), new StringBuffer().append("config/").append(p.getConfigName()).append("/keypad").toString());
        StringBuffer sb = new StringBuffer();
        // Always writes exactly 14 pairs in hex; a pair equal to its default is written as 0,0,
        // the form the constructor's _USERHOTKEYS merge skips. Example: a pair changed to 1f,2 is
        // written '1f,2', and a -1 value as 'ffffffff'.
        for (int i = 0; i < 28; i += 2) {
            int code = hk[i];
            int flags = hk[i + 1];
            if (code == origHotkeys[i] && flags == origHotkeys[i + 1]) {
                flags = 0;
                code = flags;
            }
            if (i > 0) {
                sb.append(',');
            }
            sb.append(Integer.toHexString(code));
            sb.append(',');
            sb.append(Integer.toHexString(flags));
        }
        // The raw defaults string is stored next to the differences.
        r.setString(hEntry, "orighotkeys", p.getOrDefault("KEYCOMBINATIONS", ""));
        r.setString(hEntry, "userhotkeys", sb.toString());
        r.closeKey(hEntry);
    }

    /**
     * Splits raw on commas and parses each token as hex; the result length is the larger of 28 and
     * the token count, and slots past the tokens hold defaultValue.
     */
    private static int[] parseHotkeys(String raw, int defaultValue) {
        Vector hotkeyVals = new Vector(64);
        int len = raw.length();
        int start = 0;
        for (int i = 0; i < len; i++) {
            // A token ends at each comma or at the last character, which is then included. So an
            // empty string yields no tokens, an empty token between commas fails to parse, and a
            // trailing comma lands inside the final token, which also fails.
            if (raw.charAt(i) != ',' && i != len - 1) {
                continue;
            }
            try {
                String token = i + 1 == len ? raw.substring(start, i + 1) : raw.substring(start, i);
                // Parsing as long and then casting keeps eight-digit values: 'ffffffff' is
                // 4294967295 as a long and -1 as an int. A failed parse stores defaultValue, so
                // later tokens keep their positions.
                hotkeyVals.addElement(new Integer((int) Long.parseLong(token, 16)));
            } catch (NumberFormatException ex) {
                hotkeyVals.addElement(new Integer(defaultValue));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            start = i + 1;
        }
        int[] hotkeys;
        // At least 28 slots are always returned, so callers can index the first 14 pairs without
        // checks.
        if (hotkeyVals.size() < 28) {
            hotkeys = new int[28];
        } else {
            hotkeys = new int[hotkeyVals.size()];
        }

        for (int i = 0; i < hotkeyVals.size(); i++) {
            hotkeys[i] = ((Integer) hotkeyVals.elementAt(i));
        }
        for (int i = hotkeyVals.size(); i < 28; i++) {
            hotkeys[i] = defaultValue;
        }
        return hotkeys;
    }
}
