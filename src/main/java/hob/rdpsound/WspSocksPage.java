/*
 * Runs the WSP SOCKS dialog on top of ProxyConnector, using one card-layout panel with four cards.
 * "C" holds a password prompt and log, "L" holds user, password and an optional password change,
 * "S" holds a choice list, and "T" holds a waiting image. The connector's thread calls
 * askPassword, getCredentials and chooseOption. Each fills a card, switches to it with _show and
 * blocks on the shared lock until the UI side signals. Listeners and validate set the status that
 * enables confirming. currentBanner records the visible card and steers _show, _checkInput,
 * getFlags and close.
 */
package hob.rdpsound;

import app.awt.ComponentBuilder;
import app.awt.LabeledComponent;
import app.awt.ListComponent;
import app.awt.NativeWidget;
import app.awt.ReadOnlyText;
import app.awt.SelectableComponent;
import app.awt.TextComponent;
import app.awt.TextFormatter;
import app.fileio.Messages;
import app.fileio.ParamMap;
import app.fileio.StringUtil;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class WspSocksPage extends ProxyConnector implements
    TextFormatter, ConnectionModule, ActionListener, ItemListener {

    private NativeWidget cdbPanel;

    private NativeWidget passwordRow;

    private ReadOnlyText cdbField;

    private ReadOnlyText logArea;

    private LabeledComponent userCheck;

    private TextComponent userField;

    private LabeledComponent passCheck;

    private ReadOnlyText passField;

    private SelectableComponent methodCombo;

    private LabeledComponent hostCheck;

    private ReadOnlyText hostField;

    private LabeledComponent portCheck;

    private ReadOnlyText confirmField;

    private ListComponent socksList;

    private LabeledRow cdbBanner;

    private LabeledRow loginBanner;

    private LabeledRow selectBanner;

    private LabeledRow doDBanner;

    /**
     * Banner of the card last shown by _show. It stays null until the first switch, and while
     * null, close shows no help.
     */
    private LabeledRow currentBanner;

    /**
     * Switching cards sets status 7 for the select and waiting cards and 8 for the others. Asking
     * for the card already shown only revalidates.
     */
    private void _show(final LabeledRow banner, final String s) {

    if (banner == currentBanner) {
        cdbPanel.revalidate();
        return;
    }

    if (banner != doDBanner && banner != selectBanner) {
        ui.setStatus(8);
    } else {
        ui.setStatus(7);
    }

    cdbPanel.getContainer().showCard(cdbPanel, s);
    cdbPanel.revalidate();

    currentBanner = banner;

    }

    public final void log(String s) {

    String s3;
    if ((s3 = logArea.getText()).length() > 0) {
        s3 = s3 + "\n";
    }
    logArea.setText(s3 + s);

    // Any log line brings the C card forward.
    _show(cdbBanner, "C");

    }

    /**
     * The waiting card's text is always updated, but the card is shown only when i equals j.
     */
    protected final void connectSocks(final String s, int i, final int j) {

    doDBanner.setTextAndHint(s, "/hob/hltc/information2.png");

    if (i == j) {
        _show(doDBanner, "T");
    }

    cdbPanel.revalidate();

    }

    /**
     * Maps states 1 to 4 to icons; any other state yields a null hint.
     */
    private static String _iconForState(final int i) {

    switch (i) {

        case 1:
            return "/hob/hltc/information2.png";

        case 2:
            return "/hob/hltc/error.png";

        case 3:
            return "/hob/hltc/lock.png";

        case 4:
            return "/hob/hltc/lock_error.png";

        default:
            return null;
    }

    }

    protected final void showProgress(final int i, final String s) {

    super.showProgress(i, s);

    cdbBanner.setTextAndHint(s, _iconForState(i));

    _show(cdbBanner, "C");

    }

    /**
     * Cards are added under the names C, L, S and T, which _show later passes to showCard.
     */
    public final void paint(final NativeWidget h, final Object object, final ConnectionParams q) {

    Messages.loadMessages();

    ComponentBuilder z;

    final NativeWidget h2 = (z = h.getContainer()).addPanel(h, object, z.cardLayout());

    cdbBanner = LabeledRow.create(h2, "C", HltcSettings.wspSocksTitle, "/hob/cuc/rdvpn2.jpg");

    final NativeWidget h3 = z.addPanel(cdbBanner.innerPanel, "Center", z.borderLayout(5, 5));

    final NativeWidget h4 = z.addBorderedPanel(h3, "North", z.gridBagLayout(), null, 2);

    z.addCaption(h4, z.cell(0, 0, 1), HltcSettings.passwordLabel);

    cdbField = z.addPasswordField(h4, z.constraints(1, 0, 1, 1, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL), 10);

    final ReadOnlyText textarea;

    (textarea = z.addTextArea(h3, "Center", 20)).setEditable(false);

    loginBanner = LabeledRow.create(h2, "L", Messages.loginTitle, "/hob/cuc/rdvpn2.jpg");

    final NativeWidget h6 = z.addPanel(z.addPanel(loginBanner.innerPanel, "Center", z.plainBorderLayout()), "North", z.gridBagLayout());

    final LabeledComponent checkbox2 = z.addLabel(h6, z.anchoredCell(0, 0, 1, 1, GridBagConstraints.WEST), Messages.userLabel);

    final TextComponent textfield3 = z.addTextField(h6, z.constraints(1, 0, 0, 1, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL), 10, q.getAdjustmentValues("WSP_USERID"));

    final LabeledComponent checkbox3 = z.addLabel(h6, z.anchoredCell(0, 1, 1, 1, GridBagConstraints.WEST), Messages.passwordLabel);
    final ReadOnlyText textfield2 = z.addPasswordField(h6, z.constraints(1, 1, 0, 1, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL), 10);

    // Checkbox that enables the new password and confirmation fields; it is stored as methodCombo.
    final SelectableComponent combo = z.addCheckbox(h6, z.insetCell(2, 0, new
            Insets(10, 0, 0, 0)), Messages.changePasswordLabel);

    // This row is stored as hostCheck and hostField and holds the new password. The next row
    // becomes portCheck and confirmField and holds its confirmation.
    final LabeledComponent checkbox4 = z.addLabel(h6, z.anchoredCell(0, 3, 1, 1, GridBagConstraints.WEST), Messages.newPasswordLabel);
    final ReadOnlyText textfield4 = z.addPasswordField(h6, z.constraints(1, 3, 0, 1, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL), 10);

    final LabeledComponent checkbox5 = z.addLabel(h6, z.anchoredCell(0, 4, 1, 1, GridBagConstraints.WEST), Messages.confirmPasswordLabel);
    final ReadOnlyText textfield5 = z.addPasswordField(h6, z.constraints(1, 4, 0, 0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL), 10);

    selectBanner = LabeledRow.create(h2, "S", Messages.selectTitle,
            "/hob/cuc/rdvpn2.jpg");
    final ListComponent list;

    (list = z.addList(selectBanner.innerPanel, "Center")).addItemListener((ItemListener) this);
    // The list reports both item changes and action events to this page.
    list.addActionListener((ActionListener) this);

    doDBanner = LabeledRow.create(h2, "T", HltcSettings.wspSocksTitle, null);
    z.addImage(z.addPanel(doDBanner.innerPanel, "Center", z.flowLayout()), null, "/hob/cuc/rdvpn2.gif");

    cdbPanel = h2;
    passwordRow = h4;
    logArea = textarea;
    userCheck = checkbox2;
    userField = textfield3;
    passCheck = checkbox3;
    passField = textfield2;

    methodCombo = combo;
    hostCheck = checkbox4;
    hostField = textfield4;
    portCheck = checkbox5;
    confirmField = textfield5;
    socksList = list;

    combo.addItemListener(this);

    // Each field gets this page as its formatter, so every edit passes through validate.
    userField.setProperty(this, HltcSettings.requiredUserFormat);
    passField.setProperty(this, HltcSettings.requiredTextFormat);
    hostField.setProperty(this, HltcSettings.requiredTextFormat);
    confirmField.setProperty(this, HltcSettings.requiredTextFormat);
    cdbField.setProperty(this, HltcSettings.requiredTextFormat);

    }

    /**
     * Accepts only WSP SOCKS connections; for modes 2 and 3, the redirector's current proxy must
     * also be wspList. With flag false it stores b, clears the log and hides the password row.
     * Mode 2 also forgets the previous SOCKS selection.
     */
    public final boolean loadSettings(ConnectionParams b, final boolean flag, int i, final int j, final int k) {

    if (!ConnectionRouter.isWspSocks(b)) {
        return false;
    }

    if (i == 2 || i == 3) {
        final ConnectionRouter redirector = b.getRedirector();

        if (!redirector.isCurrentProxy(redirector.wspList)) {
            return false;
        }
    }

    if (!flag) {
        this.settings = b;
        logArea.setText(null);
        passwordRow.setVisible(false);

    if (i == 2) {
        b.putString("WSP_SOCKS_SELECTION", (String) null);
    }

    }

    return true;

    }

    public final void writeHeader(final SessionUi g, final DialogActions h) {

    g.setStatus(8);

    attach(g, h);

    }

    public final int saveSettings(ConnectionParams q, int i) {

    i = super.saveSettings(q, i);

    return i;

    }

    /**
     * Single-password prompt on the C card; waitForNotify blocks until woken. Returns null when
     * the attempt was cancelled, otherwise the field content.
     */
    protected final String askPassword(final String s, final int i) {

    passwordRow.setVisible(true);

    final ReadOnlyText component = cdbField;

    cdbBanner.setTextAndHint(s, _iconForState(i));

    component.setEnabled(true);

    component.requestFocus();

    _show(cdbBanner, "C");

    _setBusy(_checkInput(null));

    ui.refresh();

    waitForNotify();

    component.setEnabled(false);

    if (isCancelled()) {
        return null;
    }

    ui.setStatus(0);

    return component.getSelection();

    }

    /**
     * Fills the L card from the bit mask i and blocks in waitIfNotCancelled. Only if that returns
     * true does it write user id, password and new password into s2, which needs at least three
     * slots. Example: i = 11 (1+2+8) shows user and password and forces the change checkbox on and
     * disabled.
     */
    public final boolean getCredentials(final String s, final String s3, final int i, final String[] s2) {

    boolean confirmed;

    // The card is set up and the wait is made while holding the lock's monitor.
    synchronized (getLock()) {

        // bit 0: user id, bit 1: password, bits 2-3: password change (bit 3 forces it)
        final boolean showUser = (i & 1) != 0;
        final boolean showPassword = (i & 2) != 0;
        final boolean showChange = (i & 12) != 0;
        final boolean forceChange = (i & 8) != 0;

        final TextComponent component = userField;

        component.setText(s3);

        final ReadOnlyText component2 = passField;

        component2.setText(null);

        userCheck.setVisible(showUser);
        component.setVisible(showUser);

    if (showUser) {
        component.setEnabled(true);
    }

    passCheck.setVisible(showPassword);
    component2.setVisible(showPassword);

    if (showPassword) {
        component2.setEnabled(true);
    }

    final SelectableComponent combo = methodCombo;

    combo.setVisible(showChange);

    if (forceChange) {
        combo.setSelected(true);
    }

    combo.setEnabled(!forceChange);
    hostCheck.setVisible(showChange);

    final ReadOnlyText component3 = hostField;

    component3.setVisible(showChange);
    // Editable only when the checkbox is ticked, which is always so when the change is forced.
    component3.setEnabled(combo.isSelected());

    portCheck.setVisible(showChange);

    final ReadOnlyText component4 = confirmField;

    component4.setVisible(showChange);
    component4.setEnabled(combo.isSelected());

    loginBanner.setTextAndHint(s, "/hob/hltc/lock.png");

    _show(loginBanner, "L");

    // Focus goes to the first visible input; with neither shown, focus is left alone.
    if (showUser) {
        component.requestFocus();
    } else if (showPassword) {
        component2.requestFocus();
    }

    _setBusy(_checkInput(null));

    confirmed = waitIfNotCancelled();

    if (showUser) {
        component.setEnabled(false);
    }

    if (showPassword) {
        component2.setEnabled(false);
    }

    // The confirmation is not returned; validate already required it to match the new password.
    if (confirmed) {
        s2[0] = component.getSelection();
        s2[1] = component2.getSelection();
        s2[2] = component3.getSelection();
    }

    }

    return confirmed;

    }

    /**
     * Shows the choices on the S card with the earlier pick preselected. Returns the chosen index,
     * or -1 as soon as waitUntilCancelled returns false.
     */
    public final int chooseOption(final String s, final String[] as) {

    final SessionUi status = ui;
    final ConnectionParams settings;

    final String s3 = (settings = this.settings).get("_WSPSOCKS_LIST_SEL");
    // Stays -1 when no earlier choice was saved.
    int i = -1;
    if (s3 != null) {
        i = StringUtil.indexOf((Object[]) as, (Object) s3);
    }

    final ListComponent list = socksList;

    synchronized (getLock()) {

        status.setStatus(0);

        list.clear();

    for (int j = 0; j < as.length; j++) {
        list.addItem(as[j]);
    }

    list.select(i);

    selectBanner.setTextAndHint(s, "/hob/hltc/information2.png");

    _show(selectBanner, "S");

    list.requestFocus();

    int selected;
    // The value from list.getCount() is used as the chosen index. A negative value means nothing
    // is chosen, so the loop waits again.
    do {
        if (!waitUntilCancelled()) {
            return -1;
        }
        selected = list.getCount();
        status.setStatus(0);
    } while (selected < 0);

    // Remembered by text rather than index, so the same entry is preselected next time even if its
    // position changes.
    settings.putString("_WSPSOCKS_LIST_SEL", as[selected]);
    return selected;

    }
    }

    /**
     * An action on the list while status is nonzero sets status 2.
     */
    public final void actionPerformed(final ActionEvent actionevent) {

    if (ui.getStatus() != 0) {
        ui.setStatus(2);
    }

    }

    /**
     * A list event sets status 4 when getCount is not negative, and 0 otherwise. A checkbox event
     * enables or disables the new password and confirmation fields together.
     */
    public final void itemStateChanged(final ItemEvent itemevent) {

    if (socksList.handleItem(itemevent)) {
        if (socksList.getCount() >= 0) {
            ui.setStatus(4);
        } else {
            ui.setStatus(0);
        }
    } else if (methodCombo.handleItem(itemevent)) {
        final boolean flag = methodCombo.isSelected();
        hostField.setEnabled(flag);
        confirmField.setEnabled(flag);
    }

    }

    /**
     * Mode 5 goes straight to closing the socket. Mode 2 drops the saved SOCKS selection, and also
     * the SOCKS user when a WSP selection is set. On the select or waiting card, an open
     * redirector is released and a new connect started, returning 1. All other paths close the
     * socket and return 0.
     */
    public final int getFlags(ConnectionParams q, final int i) {

    if (i != 5) {
        if (i == 2) {
            final ParamMap vector = q;

            if (q.get("WSP_SELECTION") != null) {
                vector.putString("WSP_SOCKS_USER", (String) null);
            }

            vector.putString("WSP_SOCKS_SELECTION", (String) null);
        }

    if (currentBanner == doDBanner || currentBanner == selectBanner) {

    // Leaving the select card in mode 2 without a selection also drops the stored SOCKS password.
    if (i == 2 && currentBanner == selectBanner && !q.hasText("WSP_SOCKS_SELECTION")) {
        q.putString("WSP_SOCKS_PASSWORD", (String) null);
    }

    if (q.getRedirector().isClosed()) {
        closeSocket();
        return 0;
    }

    final ProxyConnector proxied = this;

    super.release();

    proxied.startConnect();

    return 1;

    }

    }

    closeSocket();

    return 0;

    }

    /**
     * Opens the help page that matches the card now shown.
     */
    public final void close() {

    final LabeledRow banner;
    if ((banner = currentBanner) == cdbBanner) {
        HltcSettings.showHelp("Content/PgStartWSPSocksCDB.html");
    } else if (banner == loginBanner) {
        HltcSettings.showHelp("Content/PgStartWSPSocksLogin.html");
    } else if (banner == selectBanner) {
        HltcSettings.showHelp("Content/PgStartWSPSocksSelect.html");
    } else if (banner == doDBanner) {
        HltcSettings.showHelp("Content/PgStartWSPSocksDoD.html");
    }

    }

    /**
     * On the C card, input is refused only when the password row is visible and its field is
     * invalid. On the L card, every one of the four fields except l must pass
     * DialogActions.isDone, whether shown or not. Any other card always accepts.
     */
    private boolean _checkInput(final TextComponent l) {

    if (currentBanner == cdbBanner) {
        if (l != cdbField && !cdbField.hasValidValue() && passwordRow.isVisible()) {
            return false;
        }
        return true;
    }

    if (currentBanner == loginBanner) {
        if ((l != userField && !DialogActions.isDone(userField))
            || (l != passField && !DialogActions.isDone(passField))
            || (l != hostField && !DialogActions.isDone(hostField))
            || (l != confirmField && !DialogActions.isDone(confirmField))) {
            return false;
        }

        return true;
    }
    return true;

    }

    private void _setBusy(final boolean flag) {

    final int i = flag ? 4 : 0;

    ui.setStatus(i);

    }

    public final String format(final TextComponent l, final Object object) {

    return DialogActions.describe(l, object);

    }

    public final boolean validate(final TextComponent l, final Object object) {

    boolean flag;
    flag = DialogActions.check(l, object);

    if (methodCombo.isSelected()
        && (l == passField || l == confirmField || l == hostField)
        && DialogActions.isActive(l)) {

        // Example: old a, new b, confirmation b passes. New a with confirmation a fails because it
        // equals the old one, and both new fields turn orange.
        if (flag) {
            // the new password must match its confirmation and differ from the old one
            final String s = passField.getText();
            final String s2 = hostField.getText();
            if (!(flag = s2.equals(confirmField.getText()) && !s.equals(s2))) {
                hostField.setForeground(Color.orange);
                confirmField.setForeground(Color.orange);
            }
        }

        // All three password texts are selected after each such check, whatever its result.
        passField.selectAll();
        hostField.selectAll();
        confirmField.selectAll();
    }

    // Before ui is set, only the check result is returned and no status changes.
    if (ui != null) {
        _setBusy(flag && _checkInput(l));
    }
    return flag;

    }

    public final String parse(final String s, final Object object) {

    return DialogActions.formatWith(s, object);

    }

}
