/*
 * Builds a dialog with a keypad tab, a settings tab and a footer checkbox, and keeps its controls
 * in step with the session's keyboard state. The settings tab holds a checkbox that switches the
 * keyboard hook, a three-item mode choice, and C, N and S buttons with bullet images for the lock
 * bits 4, 2 and 1. The flags cFlag, nFlag and sFlag mirror which bullets show green:
 * actionPerformed flips one when a lock change is accepted, and syncBullets, run by refresh and on
 * key presses, key releases and focus gains, reconciles all three with the keyboard state.
 */
package hob.rdpsound;

import app.awt.ActionComponent;
import app.awt.ComboComponent;
import app.awt.ComponentBuilder;
import app.awt.NativeHandleNode;
import app.awt.NativeWidget;
import app.awt.SelectableComponent;
import app.awt.TooltipComponent;
import net.jaldetra.OrderEncoder;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

final class KeypadPanel implements ActionListener, FocusListener, ItemListener, KeyListener {
    private KeyboardContext session;
    private NativeHandleNode group;
    private SelectableComponent lockBox;
    private ComboComponent slotField;
    private ActionComponent cButton, nButton, sButton;
    /**
     * True means the bullet shows green; the flags start false, matching the red images the
     * bullets are created with.
     */
    private boolean cFlag, nFlag, sFlag;
    /**
     * setTooltip on these receives the green or red bullet image path.
     */
    private TooltipComponent cBullet, nBullet, sBullet;
    private SelectableComponent footerCheck;

    public KeypadPanel(NativeWidget parent, Object id, KeyboardContext session, boolean showFooter) {
        this.session = session;
        ComponentBuilder builder;
        NativeWidget panel, subPanel;
        NativeHandleNode rootPanel;
        Insets spacing;
        builder = parent.getContainer();
        panel = builder.createDialogPanel(parent, id, builder.createGapLayout(10, 10), null, 0);
        rootPanel = builder.createTabs(panel, "Center");

        // Create the keypad tab.
        spacing = new Insets(5, 5, 5, 5);
        subPanel = builder.addTab(rootPanel, HltcSettings.keypadTabTitle, builder.createBorderLayout(), spacing);
        // The editor is built for its effect on subPanel; no reference to it is kept.
        new HotkeyEditorListener(subPanel, "Center", session);
        // Create the settings tab.
        subPanel = builder.addTab(rootPanel, HltcSettings.settingsTabTitle, builder.createGridLayout(), spacing);
        NativeWidget shiftGroup;
        shiftGroup = builder.createTitledPanel(subPanel, builder.gridConstraints(0, 0, 0, 1, 0.5, 18, 1),
                builder.createGridLayout(), HltcSettings.keypadGroupTitle);
        SelectableComponent lockButton;
        lockButton = builder.createCheckbox(shiftGroup, builder.cellConstraints(0, 0, 0, 1, 18), HltcSettings.keypadEnabledLabel);
        builder.createLabel(shiftGroup, builder.insetConstraints(0, 1, 0, 1, 0.0, 0.0, 18, 0, new Insets(10, 0, 0, 0)),
                HltcSettings.keypadHintText.replace('\r', ' '));
        ComboComponent slotCombo;
        slotCombo = builder.createChoice(shiftGroup, builder.gridConstraints(0, 2, 0, 0, 0.0, 18, 2));
        // Positions 0, 1 and 2 stand for keyboard modes 1, 2 and 3, as refresh and
        // itemStateChanged convert them.
        slotCombo.addItem(HltcSettings.keypadChoiceFirst);
        slotCombo.addItem(HltcSettings.keypadChoiceSecond);
        slotCombo.addItem(HltcSettings.keypadChoiceThird);
        // Create the group for the individual lock keys.
        NativeWidget shiftPanel;
        shiftPanel = builder.createTitledPanel(subPanel, builder.gridConstraints(0, 1, 0, 0, 0.5, 18, 1),
                builder.createBorderLayout(), HltcSettings.lockKeysTitle);
        NativeWidget bulletGroup;
        ActionComponent cLockButton, nLockButton, sLockButton;
        TooltipComponent cBulletBox, nBulletBox, sBulletBox;
        bulletGroup = builder.createPanel(shiftPanel, "West", builder.createGridLayout());
        cBulletBox = builder.createImage(bulletGroup, builder.cellConstraints(0, 0, 1, 1, 17),
                "/hob/hltc/bullet_square_red.png");
        cLockButton = builder.createButton(bulletGroup, builder.rowConstraints(1, 0, 1), HltcSettings.capsLockLabel);
        // actionPerformed dispatches on the commands C, N and S.
        cLockButton.setText("C");
        nBulletBox = builder.createImage(bulletGroup, builder.cellConstraints(0, 1, 1, 1, 17),
                "/hob/hltc/bullet_square_red.png");
        nLockButton = builder.createButton(bulletGroup, builder.rowConstraints(1, 1, 1), HltcSettings.numLockLabel);
        nLockButton.setText("N");
        sBulletBox = builder.createImage(bulletGroup, builder.cellConstraints(0, 2, 1, 1, 17),
                "/hob/hltc/bullet_square_red.png");
        sLockButton = builder.createButton(bulletGroup, builder.rowConstraints(1, 2, 1), HltcSettings.scrollLockLabel);
        sLockButton.setText("S");
        SelectableComponent footerButton;
        footerButton = builder.createStateCheckbox(panel, "South", HltcSettings.footerCheckLabel, showFooter);

        // Remember the components and initialize their state.
        this.group = rootPanel;
        this.lockBox = lockButton;
        this.slotField = slotCombo;
        this.cButton = cLockButton;
        this.nButton = nLockButton;
        this.sButton = sLockButton;
        this.cBullet = cBulletBox;
        this.nBullet = nBulletBox;
        this.sBullet = sBulletBox;
        this.footerCheck = footerButton;

        // refresh runs before any listener is added, so its initial selections reach none of this
        // panel's handlers.
        refresh();
        lockButton.addItemListener(this);
        slotCombo.addItemListener(this);
        cLockButton.addActionListener(this);
        nLockButton.addActionListener(this);
        sLockButton.addActionListener(this);
        // Key and focus events refresh the lock indicators.
        lockButton.addKeyListener(this);
        slotCombo.addKeyListener(this);
        cLockButton.addKeyListener(this);
        nLockButton.addKeyListener(this);
        sLockButton.addKeyListener(this);
        lockButton.addFocusListener(this);
        slotCombo.addFocusListener(this);
        cLockButton.addFocusListener(this);
        nLockButton.addFocusListener(this);
        sLockButton.addFocusListener(this);
        // The footer checkbox gets only a key listener; its value is read through isFooterChecked.
        footerButton.addKeyListener(this);
    }

    final void refresh() {
        boolean selected;

        selected = session.isKeyboardHookActive();
        lockBox.setSelected(selected);

        int level = session.getHookMode();
        // Mode 3 selects position 2; mode 0 or a negative mode selects position 0.
        slotField.select(level > 0 ? level - 1 : 0);
        // The mode choice can take focus only while the hook is active.
        slotField.setFocusable(selected);

        // Initialize the bullet items per the keyboard state.
        syncBullets();
    }

    final void showHelp() {
        // Pick the help file depending on the selected tab.
        HltcSettings.showHelp(group.getFlags() == 0 ? "Content/PgKPKeypad.html"
                : "Content/PgKPSettings.html");
    }

    final boolean isFooterChecked() {
        return footerCheck.isSelected();
    }

    public final void itemStateChanged(ItemEvent e) {
        // Only events from the hook checkbox or the mode choice are handled.
        if (lockBox.handleItem(e) || slotField.handleItem(e)) {
            // If the level could not be applied, reset it.
            if (!lockBox.isSelected() || !session.setKeyboardMode(slotField.getSelectedIndex() + 1)) {
                lockBox.setSelected(false);
                slotField.setFocusable(false);
                session.setKeyboardMode(0);
            } else {
                slotField.setFocusable(true);
            }
        }
    }

    public final void actionPerformed(ActionEvent e) {
        // The logic is the same for C, N and S.
        KeyboardState state;
        String command;
        state = session.getKeyHandler();
        // C uses bit 4, N bit 2 and S bit 1; the requested state is always the opposite of the
        // current flag.
        if ((command = e.getActionCommand()).equals("C")) {
            if (!state.setLockState(4, !cFlag)) {
                // The lock state could not be changed, switch the button off.
                cButton.setFocusable(false);
                return;
            }
            // Flag and bullet change only after the keyboard state accepted the change.
            cFlag = !cFlag;
            cBullet.setTooltip(cFlag ? "/hob/hltc/bullet_square_green.png"
                    : "/hob/hltc/bullet_square_red.png");
        } else if (command.equals("N")) {
            if (!state.setLockState(2, !nFlag)) {
                // The lock state could not be changed, switch the button off.
                nButton.setFocusable(false);
                return;
            }
            nFlag = !nFlag;
            nBullet.setTooltip(nFlag ? "/hob/hltc/bullet_square_green.png"
                    : "/hob/hltc/bullet_square_red.png");
        } else if (command.equals("S")) {
            if (!state.setLockState(1, !sFlag)) {
                // The lock state could not be changed, switch the button off.
                sButton.setFocusable(false);
                return;
            }
            sFlag = !sFlag;
            sBullet.setTooltip(sFlag ? "/hob/hltc/bullet_square_green.png"
                    : "/hob/hltc/bullet_square_red.png");
        }
    }

    private void syncBullets() {
        KeyboardState state;
        int oldState, lockState;
        state = session.getKeyHandler();
        // The current mode bits are merged with the default capabilities into lockState.
        oldState = state.channel.mode;
        lockState = OrderEncoder.mergeOrderFlags(oldState,
                OrderEncoder.defaultCapabilities());
        // Set the state of the individual indicators.
        if (((lockState & 4) != 0) != cFlag) {
            cFlag = !cFlag;
            cBullet.setTooltip(cFlag ? "/hob/hltc/bullet_square_green.png"
                    : "/hob/hltc/bullet_square_red.png");
        }
        if (((lockState & 2) != 0) != nFlag) {
            nFlag = !nFlag;
            nBullet.setTooltip(nFlag ? "/hob/hltc/bullet_square_green.png"
                    : "/hob/hltc/bullet_square_red.png");
        }
        if (((lockState & 1) != 0) != sFlag) {
            sFlag = !sFlag;
            sBullet.setTooltip(sFlag ? "/hob/hltc/bullet_square_green.png"
                    : "/hob/hltc/bullet_square_red.png");
        }

        // The lock state is resent only when merging changed the value.
        if (oldState != lockState) {
            state.sendLockState();
        }
    }

    public final void keyPressed(KeyEvent e) {
        // Refresh the lock state.
        syncBullets();
    }

    public final void keyReleased(KeyEvent e) {
        // Refresh the lock state.
        syncBullets();
    }

    /**
     * Typed keys and focus loss cause no refresh; press, release and focus gain already do.
     */
    public final void keyTyped(KeyEvent e) {
    }

    public final void focusGained(FocusEvent e) {
        // Refresh the lock state.
        syncBullets();
    }

    public final void focusLost(FocusEvent e) {
    }
}
