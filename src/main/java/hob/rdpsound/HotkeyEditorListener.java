/*
 * Drives a dialog panel for editing 14 hotkey entries held by the keyboard handler's
 * KeyboardState. The constructor builds the widgets and keeps a baseline copy of the table from
 * loadHotkeys. Selecting a row runs applySelection, which compares the live entry with that
 * baseline to set each button's focusable state. Key events in the macro field are decoded into a
 * modifier mask and a key code, which actionPerformed can write back through setHotkey, along with
 * baseline or cleared entries. applyHotkey works in two phases tracked by activateKey, and
 * applySelection completes a pending phase when the row changes.
 */
package hob.rdpsound;

import app.awt.ActionComponent;
import app.awt.ComponentBuilder;
import app.awt.DisplayHelper;
import app.awt.LabeledComponent;
import app.awt.ListComponent;
import app.awt.NativeWidget;
import app.awt.ReadOnlyText;
import app.fileio.SystemInfo;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Each table entry takes two ints, the modifiers at index*2 and the key code at index*2+1. The
 * modifier mask uses 1 for Shift, 2 for Ctrl and 8 for Alt throughout.
 */
final class HotkeyEditorListener implements ActionListener, ItemListener, KeyListener
{
    private KeyboardContext keyboardContext;
    /**
     * Baseline table read once in the constructor; applySelection compares against it and one
     * action restores an entry from it.
     */
    private int[] hotkeys;
    private String[] hotkeyLabels;
    private ListComponent hotkeyListComponent;
    private ActionComponent actionAddKey;
    private ActionComponent actionRemoveKey;
    private ReadOnlyText readonlyTextKey;
    private ReadOnlyText readonlyTextMacro;
    private ActionComponent actionClearMacro;
    private LabeledComponent labelcomponentMacro;
    private ReadOnlyText readonlyTextKeyPress;
    private ActionComponent actionCharKey;
    private ActionComponent actionLoadKey;
    private ActionComponent actionUseKey;
    /**
     * Modifier bits from modifier keys pressed so far in the macro field, carried into the next
     * key press and cleared on every release.
     */
    private int quickControlActivator;
    /**
     * Key code of the last accepted capture, 0 when none; keyReleased clears the display only
     * while this is 0.
     */
    private int quickControlCode;
    /**
     * Modifier mask saved together with quickControlCode when a capture is accepted.
     */
    private int macroText;
    /**
     * Row whose applyHotkey call waits for its second phase, or -1 when none.
     */
    private int activateKey;
    private AwtKeyboard awtKeyboard;

    /**
     * Builds the text in the fixed order Ctrl, Alt, Shift, then the key. For example, mask 3 with
     * key code 65 gives Ctrl+Shift+A in an English locale, while key code 0 leaves a trailing plus
     * after the modifiers.
     */
    static String formatHotkey(int controlActivator, int hotkeyString)
    {
        String keyName = "";

        if ((controlActivator & 2) != 0)
        {
            keyName = keyName + KeyEvent.getKeyText(17) + "+";
        }

        if ((controlActivator & 8) != 0)
        {
            keyName = keyName + KeyEvent.getKeyText(18) + "+";
        }

        if ((controlActivator & 1) != 0)
        {
            keyName = keyName + KeyEvent.getKeyText(16) + "+";
        }

        if (hotkeyString != 0)
        {
            keyName = keyName + KeyEvent.getKeyText(hotkeyString);
        }

        return keyName;
    }

    public HotkeyEditorListener(NativeWidget dlgparent, Object value, KeyboardContext kctx)
    {
        ComponentBuilder put = dlgparent.getContainer();
        AwtKeyboard keyb = kctx.getSessionInput();
        NativeWidget panel = put.addPanel(dlgparent, value, put.createLayout());
        Insets inset0 = new Insets(0, 0, 0, 10);
        put.addLabel(panel, put.gridConstraints(0, 0, 1, 1, 1.0D, 0.0D, 17, 0, inset0), HltcSettings.textBN + ":");
        ListComponent alst0 = put.addList(panel, put.gridConstraints(0, 1, 1, 10, 1.0D, 1.0D, 17, 1, inset0));
        put.addLabel(panel, put.cellConstraints(1, 0, 0, 1, 17), HltcSettings.textBO + ":");
        ReadOnlyText atxt0 = put.addTextField(panel, put.rowConstraints(1, 1, 0), 10);
        atxt0.setReadOnly(false);
        ActionComponent abtn0 = put.addButton(panel, put.rowConstraints(1, 2, 0), HltcSettings.textBJ);
        abtn0.setText("");
        ActionComponent abtn1 = put.addButton(panel, put.rowConstraints(1, 3, 0), HltcSettings.textBI);
        abtn1.setText("");
        Insets inset1 = new Insets(10, 0, 0, 0);
        put.addLabel(panel, put.gridConstraints(1, 4, 0, 1, 0.0D, 0.0D, 17, 0, inset1), HltcSettings.textBP + ":");
        ReadOnlyText atxt1 = put.addTextField(panel, put.rowConstraints(1, 5, 0), 10);
        ActionComponent abtn2 = put.addButton(panel, put.rowConstraints(1, 6, 0), HltcSettings.textBK);
        abtn2.setText("");
        ActionComponent abtn3 = put.addButton(panel, put.gridConstraints(1, 7, 0, 1, 0.0D, 0.0D, 17, 2, inset1), HltcSettings.textBL);
        abtn3.setText("");
        put.addLabel(panel, put.gridConstraints(1, 8, 0, 1, 0.0D, 0.0D, 17, 0, inset1), HltcSettings.textBR + ":");
        ReadOnlyText atxt2 = put.addTextField(panel, put.rowConstraints(1, 9, 0), 10);

        if (keyb.isKeyEventMode() || SystemInfo.isJava14OrLater())
        {
            DisplayHelper.getInstance().prepareKeyCapture((Component) atxt2.getComponent());
        }

        put.addLabel(panel, put.gridConstraints(0, 11, 0, 1, 1.0D, 0.0D, 17, 0, new Insets(10, 0, 0, 0)), HltcSettings.textBQ + ":");
        LabeledComponent llbl5 = put.addTextArea(panel, put.weightedConstraints(0, 12, 0, 1, 0.0D, 17, 2), null, 20, 2);
        NativeWidget apan0 = put.addPanel(panel, put.gridConstraints(0, 13, 0, 0, 0.0D, 0.0D, 10, 0, inset1), put.createRowLayout());
        ActionComponent abtn4 = put.addButton(apan0, null, " <== ");
        abtn4.setText("");
        ActionComponent abtn5 = put.addButton(apan0, null, HltcSettings.textBM);
        abtn5.setText("");
        ActionComponent abtn6 = put.addButton(apan0, null, " ==> ");
        abtn6.setText("");
        String[] aiter = new String[] {HltcSettings.textCg, HltcSettings.textCh, HltcSettings.textCi, HltcSettings.textCj, HltcSettings.textCk, HltcSettings.textCl, HltcSettings.textCm, HltcSettings.textCn, HltcSettings.textCo, HltcSettings.textCp, HltcSettings.textCq, HltcSettings.textCr, HltcSettings.textCs, HltcSettings.textCt};
        int ki = 0;

        // Fills the list with the 14 row titles; once all are added, the branch below stores the
        // widgets, registers the listeners and returns from inside the loop.
        while (true)
        {
            if (ki >= 14)
            {
                // Row captions for the text area, looked up by the same row index as the list.
                String[] akey = new String[] {HltcSettings.textBS, HltcSettings.textBT, HltcSettings.textBU, HltcSettings.textBV, HltcSettings.textBW, HltcSettings.textBX, HltcSettings.textBY, HltcSettings.textBZ, HltcSettings.textCa, HltcSettings.textCb, HltcSettings.textCc, HltcSettings.textCd, HltcSettings.textCe, HltcSettings.textCf};
                // Buttons start unfocusable until a row is selected; abtn3 is the only button left
                // as created.
                abtn0.setFocusable(false);
                abtn1.setFocusable(false);
                abtn2.setFocusable(false);
                abtn4.setFocusable(false);
                abtn5.setFocusable(false);
                abtn6.setFocusable(false);
                this.keyboardContext = kctx;
                this.hotkeys = kctx.getKeyHandler().loadHotkeys();
                this.hotkeyLabels = akey;
                this.hotkeyListComponent = alst0;
                this.actionAddKey = abtn0;
                this.actionRemoveKey = abtn1;
                this.readonlyTextKey = atxt0;
                this.readonlyTextMacro = atxt1;
                this.actionClearMacro = abtn2;
                this.labelcomponentMacro = llbl5;
                this.readonlyTextKeyPress = atxt2;
                this.actionCharKey = abtn4;
                this.actionLoadKey = abtn5;
                this.actionUseKey = abtn6;
                this.activateKey = -1;
                this.awtKeyboard = keyb;
                alst0.addItemListener(this);
                atxt1.addKeyListener(this);
                abtn0.addActionListener(this);
                abtn1.addActionListener(this);
                abtn2.addActionListener(this);
                abtn3.addActionListener(this);
                atxt2.addKeyListener(this);
                abtn4.addActionListener(this);
                abtn5.addActionListener(this);
                abtn6.addActionListener(this);
                return;
            }

            alst0.addItem(aiter[ki]);
            ++ki;
        }
    }

    /**
     * s0 is the live entry, taken from a fresh copy of the table, and s1 is the baseline entry;
     * each is formatted only when its key code is above 0. For example, a live Ctrl+F5 against a
     * cleared baseline gives different strings, so actionRemoveKey becomes focusable.
     */
    private void applySelection(int index)
    {
        KeyboardState state = this.keyboardContext.getKeyHandler();
        int[] current = state.copyHotkeys();
        String s0;
        String s1 = s0 = "";
        int keyCode = current[1 + (index << 1)];

        if (keyCode > 0)
        {
            s0 = formatHotkey(current[index << 1], keyCode);
        }

        if ((keyCode = this.hotkeys[1 + (index << 1)]) > 0)
        {
            s1 = formatHotkey(this.hotkeys[index << 1], keyCode);
        }

        boolean flag = s0.length() > 0;
        // Row 10 never makes actionAddKey focusable, even when it is assigned.
        this.actionAddKey.setFocusable(s0.length() > 0 && index != 10);
        this.actionRemoveKey.setFocusable(!s0.equals(s1));
        this.readonlyTextKey.setText(s0);
        // A half-finished capture in the macro field is discarded whenever a row is shown.
        this.readonlyTextMacro.setText(null);
        this.actionClearMacro.setFocusable(false);
        this.labelcomponentMacro.setLabel(this.hotkeyLabels[index]);
        this.quickControlCode = 0;

        // A pending first phase from applyHotkey is completed for its own row before activateKey
        // is reset, so switching rows never drops it.
        if (this.activateKey != -1)
        {
            this.applyHotkey(this.activateKey, state, true);
        }

        this.activateKey = -1;

        // Row 2 and row 3 each enable their own button, and every other row enables actionLoadKey,
        // in each case only when the live entry has a key.
        switch (index)
        {
            case 2:
                this.actionCharKey.setFocusable(false);
                this.actionLoadKey.setFocusable(false);
                this.actionUseKey.setFocusable(flag);
                return;

            case 3:
                this.actionCharKey.setFocusable(flag);
                this.actionLoadKey.setFocusable(false);
                this.actionUseKey.setFocusable(false);
                return;

            default:
                this.actionCharKey.setFocusable(false);
                this.actionLoadKey.setFocusable(flag);
                this.actionUseKey.setFocusable(false);
        }
    }

    /**
     * Reacts only when handleItem accepts the event; the value from getCount serves as the row
     * index and must lie within 0 to 13.
     */
    public final void itemStateChanged(ItemEvent itemevent)
    {
        if (this.hotkeyListComponent.handleItem(itemevent))
        {
            int selected = this.hotkeyListComponent.getCount();

            if (selected >= 0 && selected < 14)
            {
                this.applySelection(selected);
            }
        }
    }

    public final void keyPressed(KeyEvent keyevent)
    {
        // Key events of the test field go to the keyboard handler
        if (this.readonlyTextKeyPress.handleKey(keyevent))
        {
            this.awtKeyboard.handlePress(keyevent, false, false);
        }
        else
        {
            // Other key events are captured for the macro field: each is consumed, and an event
            // without a key code changes nothing.
            int keyCode = keyevent.getKeyCode();
            keyevent.consume();

            if (keyCode == 0)
            {
                return;
            }

            // Starts from the modifiers remembered from earlier presses, so Ctrl followed by K in
            // two events still yields mask 2 with key code 75.
            int modifiers = this.quickControlActivator;

            if (keyevent.isControlDown())
            {
                modifiers |= 2;
            }

            if (keyevent.isAltDown())
            {
                modifiers |= 8;
            }

            if (keyevent.isShiftDown())
            {
                modifiers |= 1;
            }

            boolean modifierKey = true;

            // Codes 16, 17 and 18 are Shift, Ctrl and Alt, and each adds its bit; 65406 is Alt
            // Graph, which counts as a modifier key but adds no bit.
            switch (keyCode)
            {
                case 16:
                    modifiers |= 1;
                    break;

                case 17:
                    modifiers |= 2;
                    break;

                case 18:
                    modifiers |= 8;
                    break;

                case 65406:
                    break;

                default:
                    modifierKey = false;
                    break;
            }

            String s0 = "";

            if ((modifiers & 2) != 0)
            {
                s0 = s0 + KeyEvent.getKeyText(17) + "+";
            }

            if ((modifiers & 8) != 0)
            {
                s0 = s0 + KeyEvent.getKeyText(18) + "+";
            }

            if ((modifiers & 1) != 0)
            {
                s0 = s0 + KeyEvent.getKeyText(16) + "+";
            }

            if (!modifierKey)
            {
                boolean functionKey = true;
                s0 = s0 + KeyEvent.getKeyText(keyCode);

                // Function keys are F1 to F12 (112 to 123) and F13 to F24 (0xF000 to 0xF00B).
                if ((keyCode < 112 || keyCode > 123) && (keyCode < '\uf000' || keyCode > '\uf00b'))
                {
                    functionKey = false;
                }

                // Other keys only count together with Ctrl or Alt
                if (!functionKey && (modifiers & 10) == 0)
                {
                    // Mask 10 is Ctrl 2 plus Alt 8. Shift+A gives mask 1, which fails the test, so
                    // the capture and any held modifiers are dropped.
                    this.quickControlActivator = 0;
                    this.readonlyTextMacro.setText(null);
                    this.actionClearMacro.setFocusable(false);
                }
                else
                {
                    // An accepted capture, such as mask 2 with code 75, is kept for
                    // actionPerformed to store and is shown as Ctrl+K.
                    this.quickControlCode = keyCode;
                    this.macroText = modifiers;
                    this.quickControlActivator = 0;
                    this.readonlyTextMacro.setText(formatHotkey(modifiers, keyCode));
                    this.actionClearMacro.setFocusable(true);
                }
            }
            else
            {
                // A modifier press alone is shown with a trailing plus and clears any earlier
                // accepted key.
                this.quickControlActivator = modifiers;
                this.quickControlCode = 0;
                this.readonlyTextMacro.setText(formatHotkey(modifiers, 0));
            }
        }
    }

    public final void keyReleased(KeyEvent keyevent)
    {
        if (this.readonlyTextKeyPress.handleKey(keyevent))
        {
            this.awtKeyboard.handleRelease(keyevent, false, false);
        }
        else
        {
            // A release without an accepted key clears the partial display; an accepted capture
            // stays until the next press or row change.
            if (this.quickControlCode == 0)
            {
                this.readonlyTextMacro.setText(null);
                this.actionClearMacro.setFocusable(false);
            }

            // Held modifiers are forgotten on every release, so K pressed after Ctrl is released
            // counts without Ctrl unless isControlDown still reports it.
            this.quickControlActivator = 0;
            keyevent.consume();
        }
    }

    public final void keyTyped(KeyEvent keyevent)
    {
        if (this.readonlyTextKeyPress.handleKey(keyevent))
        {
            this.awtKeyboard.handleTyped(keyevent, false);
        }
        else
        {
            // Typed characters never reach the macro field.
            keyevent.consume();
        }
    }

    /**
     * Reads the live entry and calls matchHotkey with its key code and its Ctrl, Shift and Alt
     * flags, except for rows 2 and 3 when active is true. With active false it makes actionLoadKey
     * focusable and records index as pending. With active true it calls consumeKey for the key and
     * for each modifier set in the mask (17, 16, 18), disables actionLoadKey for rows 2 and 3, and
     * clears the pending row.
     */
    private void applyHotkey(int index, KeyboardState state, boolean active)
    {
        int[] current = state.copyHotkeys();
        int modifiers = current[index << 1];
        int keyc = current[1 + (index << 1)];
        boolean flag = index == 2 || index == 3;

        if (!active || !flag)
        {
            state.matchHotkey(keyc, (modifiers & 2) != 0, (modifiers & 1) != 0, (modifiers & 8) != 0);
        }

        if (active)
        {
            state.consumeKey(keyc);

            if ((modifiers & 2) != 0)
            {
                state.consumeKey(17);
            }

            if ((modifiers & 1) != 0)
            {
                state.consumeKey(16);
            }

            if ((modifiers & 8) != 0)
            {
                state.consumeKey(18);
            }

            if (flag)
            {
                this.actionLoadKey.setFocusable(false);
            }

            this.activateKey = -1;
        }
        else
        {
            this.actionLoadKey.setFocusable(true);
            this.activateKey = index;
        }
    }

    /**
     * Every command acts on the selected row, whose index must lie within 0 to 13, and every
     * branch that edits the table then refreshes that row through applySelection.
     */
    public final void actionPerformed(ActionEvent actionevent)
    {
        String s0 = actionevent.getActionCommand();
        int index = this.hotkeyListComponent.getCount();

        if (index >= 0 && index < 14)
        {
            KeyboardState state = this.keyboardContext.getKeyHandler();
            boolean flag = false;

            if (s0.equals(""))
            {
                // Storing -1 for both values leaves the row unassigned, since applySelection
                // formats only key codes above 0.
                state.setHotkey(index, -1, -1);
                this.applySelection(index);
            }
            else
            {
                if (s0.equals(""))
                {
                    // Restores the row from the baseline taken in the constructor.
                    state.setHotkey(index, this.hotkeys[index << 1], this.hotkeys[1 + (index << 1)]);
                    this.applySelection(index);
                    return;
                }

                if (s0.equals(""))
                {
                    // Stores the last accepted capture; if none was accepted since the row was
                    // shown, quickControlCode is 0 and the row is stored with key code 0.
                    state.setHotkey(index, this.macroText, this.quickControlCode);
                    this.applySelection(index);
                    return;
                }

                if (s0.equals(""))
                {
                    // Resets every row from a fresh loadHotkeys table, stepping two ints per row,
                    // so a 28-int table gives rows 0 to 13.
                    int[] defaults = state.loadHotkeys();
                    int[] table = state.hotkeys;

                    for (int i = 0; i < table.length; i += 2)
                    {
                        state.setHotkey(i >> 1, defaults[i], defaults[1 + i]);
                    }

                    this.applySelection(index);
                    return;
                }

                // flag is assigned only when the first two comparisons fail, so applyHotkey runs
                // its second phase for the third command and its first phase otherwise.
                if (s0.equals("") || s0.equals("") || (flag = s0.equals("")))
                {
                    this.applyHotkey(index, state, flag);
                }
            }
        }
    }
}
