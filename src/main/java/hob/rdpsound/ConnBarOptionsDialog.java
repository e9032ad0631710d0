/*
 * Builds a dialog for the connection bar options: a delay panel on the left, and scrolling and
 * showing panels stacked on the right. It fills the radio buttons and text fields from the
 * "connbar" registry key. On OK it writes the choices back to that key, applies them to the
 * connection bar and calls the callback with 0. Cancel calls the callback with -1, and Help opens
 * a help page. The item listener keeps each delay field active only while its custom-delay button
 * is selected.
 */
package hob.rdpsound;

import app.awt.ActionComponent;
import app.awt.ComponentBuilder;
import app.awt.CellConstraints;
import app.awt.GridTrack;
import app.awt.IndexedVisitor;
import app.awt.NativeWidget;
import app.awt.ReadOnlyText;
import app.awt.SelectableComponent;
import app.fileio.RegistryAccessException;
import app.fileio.RegistryBase;
import app.fileio.RegistryHandle;
import app.fileio.StringUtil;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Dialog class to specify options for the connection bar.
 */
final class ConnBarOptionsDialog implements ActionListener, ItemListener {
  /** singular callback target */
  private IndexedVisitor callback;
  /** arg to attach to the callback */
  private Object callbackArg;
  private ConnectionParams settings;
  /**
   * Receives the new values on OK at the same time as they are written to the registry, so the bar
   * changes without being reloaded.
   */
  private ConnectionBar connBar;
  /**
   * The automatic button stands for a stored delay of 0, and the custom button plus its field
   * stand for a positive stored delay; the close delay fields below follow the same rule.
   */
  private SelectableComponent openDelayAutoBox;
  private SelectableComponent openDelayBox;
  private ReadOnlyText openDelayField;
  private SelectableComponent closeDelayAutoBox;
  private SelectableComponent closeDelayBox;
  private ReadOnlyText closeDelayField;
  /**
   * Selected when SCROLLING is 2; scrollSecondBox is selected when it is 0.
   */
  private SelectableComponent scrollFirstBox;
  private SelectableComponent scrollSecondBox;
  /**
   * showingOffBox stands for a stored SHOWING of 0, and showingOnBox for 1.
   */
  private SelectableComponent showingOffBox;
  private SelectableComponent showingOnBox;

  /** creates a dialog from a component builder */
  public ConnBarOptionsDialog(NativeWidget parent, Object title, IndexedVisitor callback, Object callbackArg, ConnectionParams settings, ConnectionBar connBar) {
    ComponentBuilder ct;
    NativeWidget parent2, parent3, panel, parent4, scrollPanel, showPanel, parent13;
    CellConstraints net;
    GridTrack[] columns, rows;
    SelectableComponent openAutoField, openFixedField, closeAutoField, closeFixedField;
    SelectableComponent scrollOnField, scrollOffField, showOffField, showOnField;
    ReadOnlyText raf1, raf2;
    ActionComponent okButton, cancelButton, helpButton;
    Object cg;

    // init fields
    this.callback = callback;
    this.callbackArg = callbackArg;
    this.settings = settings;
    this.connBar = connBar;
    ct = parent.getContainer();
    // The dialog uses a border layout: the option grid goes in the center and the button row in
    // the south.
    parent2 = ct.createDialog(parent, title, ct.createBorderLayout(10, 10), new Insets(5, 5, 5, 5), 0);
    // two columns of equal width
    columns = new GridTrack[2];
    columns[0] = new GridTrack(0.5F, 0);
    // Both columns share one track object, so each gets the same 0.5 weight.
    columns[1] = columns[0];
    rows = new GridTrack[1];
    rows[0] = new GridTrack(1.0F, 0);
    parent3 = ct.addPanel(parent2, "Center", ct.createGridLayout(columns, rows));
    // This one constraints object is changed and reused for each cell placed below, so the order
    // of the changes matters.
    net = new CellConstraints(0, 0, 209);
    panel = ct.addTitledPanel(parent3, net, ct.createGridBagLayout(), HltcSettings.connBarDelayTitle);
    net.column++;
    // the second column holds two panels above each other
    columns = new GridTrack[1];
    columns[0] = new GridTrack(1.0F, 0);
    rows = new GridTrack[2];
    rows[0] = new GridTrack(0.5F, 0);
    rows[1] = rows[0];
    parent4 = ct.addCellPanel(parent3, net, ct.createGridLayout(columns, rows));
    // Reset to the first cell because net now addresses the inner one-column grid rather than the
    // outer two-column grid.
    net.column = 0;
    net.row = 0;
    scrollPanel = ct.addTitledPanel(parent4, net, ct.createGridBagLayout(), HltcSettings.connBarScrollingTitle);
    net.advanceRow();
    showPanel = ct.addTitledPanel(parent4, net, ct.createGridBagLayout(), HltcSettings.connBarShowingTitle);
    // open delay
    ct.addLabel(panel, ct.gridConstraints(0, 0, 0, 1, 0.0, 17, 0), HltcSettings.connBarOpenDelayLabel);
    // Each option gets a new radio group, so the open, close, scrolling and showing choices are
    // exclusive only within their own pair.
    cg = ct.createRadioGroup();
    openAutoField = ct.addRadioButton(panel, ct.gridConstraints(0, 1, 0, 1, 0.0, 17, 0), HltcSettings.connBarDelayDefault, cg, false);
    openFixedField = ct.addRadioButton(panel, ct.gridConstraints(0, 2, 0, 1, 0.0, 17, 0), HltcSettings.connBarDelayCustom, cg, true);
    raf1 = ct.addTextField(panel, ct.gridConstraints(0, 3, 0, 1, 0.0, 17, 2), 6);
    // close delay
    ct.addLabel(panel, ct.gridConstraintsInsets(0, 4, 0, 1, 1.0, 0.0, 17, 0, new Insets(10, 0, 0, 0)), HltcSettings.connBarCloseDelayLabel);
    cg = ct.createRadioGroup();
    closeAutoField = ct.addRadioButton(panel, ct.gridConstraints(0, 5, 0, 1, 0.0, 17, 0), HltcSettings.connBarDelayDefault, cg, false);
    closeFixedField = ct.addRadioButton(panel, ct.gridConstraints(0, 6, 0, 1, 0.0, 17, 0), HltcSettings.connBarDelayCustom, cg, true);
    raf2 = ct.addTextField(panel, ct.gridConstraints(0, 7, 0, 1, 0.0, 17, 2), 6);
    // scrolling
    cg = ct.createRadioGroup();
    scrollOnField = ct.addRadioButton(scrollPanel, ct.gridConstraints(0, 0, 0, 1, 0.0, 17, 0), HltcSettings.connBarScrollingOn, cg, false);
    scrollOffField = ct.addRadioButton(scrollPanel, ct.gridConstraints(0, 1, 0, 1, 0.0, 17, 0), HltcSettings.connBarScrollingOff, cg, true);
    // showing
    cg = ct.createRadioGroup();
    showOffField = ct.addRadioButton(showPanel, ct.gridConstraints(0, 0, 0, 1, 0.0, 17, 0), HltcSettings.connBarShowingOff, cg, true);
    showOnField = ct.addRadioButton(showPanel, ct.gridConstraints(0, 1, 0, 1, 0.0, 17, 0), HltcSettings.connBarShowingOn, cg, false);
    // buttons
    parent13 = ct.addButtonPanel(parent2, "South");
    okButton = ct.addButton(parent13, null, HltcSettings.okButton);
    // actionPerformed compares the action command with "O", "C" and "H", so these texts must stay
    // in step with those checks.
    okButton.setText("O");
    cancelButton = ct.addButton(parent13, null, HltcSettings.cancelLabel);
    cancelButton.setText("C");
    helpButton = ct.addButton(parent13, null, HltcSettings.helpLabel);
    helpButton.setText("H");
    // work
    openDelayAutoBox = openAutoField;
    openDelayBox = openFixedField;
    openDelayField = raf1;
    closeDelayAutoBox = closeAutoField;
    closeDelayBox = closeFixedField;
    closeDelayField = raf2;
    scrollFirstBox = scrollOnField;
    scrollSecondBox = scrollOffField;
    showingOffBox = showOffField;
    showingOnBox = showOnField;
    // attach
    openDelayAutoBox.addItemListener(this);
    openDelayBox.addItemListener(this);
    closeDelayAutoBox.addItemListener(this);
    closeDelayBox.addItemListener(this);
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    helpButton.addActionListener(this);
    // set from the stored options
    {
      RegistryBase mrt;

      mrt = null;
      try {
        int del;
        boolean flag;
        RegistryHandle base;

        mrt = ConnectionParams.getDefaultInstance(true);
        base = mrt.openKey(mrt.getRootKey(7), "connbar");
        // A stored delay above 0 selects the custom button. For example, a missing key gives 150,
        // so custom is selected and the field shows "150". A stored 0 selects automatic and clears
        // the field.
        flag = (del = mrt.getInt(base, "OPENDELAY", 150)) > 0;
        openDelayAutoBox.setSelected(!flag);
        openDelayBox.setSelected(flag);
        openDelayField.setEnabled(flag);
        openDelayField.setReadOnly(flag);
        openDelayField.setText(flag ? Integer.toString(del) : null);
        flag = (del = mrt.getInt(base, "CLOSEDELAY", 800)) > 0;
        closeDelayAutoBox.setSelected(!flag);
        closeDelayBox.setSelected(flag);
        closeDelayField.setEnabled(flag);
        closeDelayField.setReadOnly(flag);
        closeDelayField.setText(flag ? Integer.toString(del) : null);
        // A stored 0 selects the second button and 2 selects the first; any other value selects
        // neither here.
        scrollSecondBox.setSelected((del = mrt.getInt(base, "SCROLLING", 2)) == 0);
        scrollFirstBox.setSelected(del == 2);
        // Any SHOWING value other than 0 selects the on button.
        if (mrt.getInt(base, "SHOWING", 0) == 0) showingOffBox.setSelected(true);
                    else showingOnBox.setSelected(true);
        mrt.closeKey(base);
      } catch (RegistryAccessException T) {}
      catch (Throwable T) {
        System.err.println(new StringBuffer("failed to read connection bar options: ").
                                          append(T).
                                          toString());
      } finally {
        // Runs whether reading succeeded or not, so the registry object is released on both paths.
        if (mrt != null) mrt.dispose();
      }
    }
  }

  /** enables the delay field when a fixed delay is chosen */
  public final void itemStateChanged(ItemEvent event) {
    // The open and close pairs are handled separately: the pair the event belongs to updates only
    // its own field and then returns.
    if (openDelayAutoBox.handleItem(event) || openDelayBox.handleItem(event)) {
      final boolean flag;

      // Reads the custom button's current state rather than the event's state, so events from
      // either button of the pair give the same result.
      flag = openDelayBox.isSelected();
      openDelayField.setEnabled(flag);
      openDelayField.setReadOnly(flag);
      if (flag) openDelayField.requestFocus();
      return;
    }
    if (closeDelayAutoBox.handleItem(event) || closeDelayBox.handleItem(event)) {
      boolean flag;

      flag = closeDelayBox.isSelected();
      closeDelayField.setEnabled(flag);
      closeDelayField.setReadOnly(flag);
      if (flag) closeDelayField.requestFocus();
      return;
    }
  }

  /** handle OK, Cancel, Help buttons */
  public final void actionPerformed(ActionEvent event) {
    String command;

    command = event.getActionCommand();
    // choose activity
    if ("O".equals(command)) {
      int waitDelay;
      RegistryBase base;
      RegistryHandle nh;

      base = null;
      try {
        base = ConnectionParams.getDefaultInstance(false);
        nh = base.openKey(base.getRootKey(7), "connbar");
        {
          // OPENDELAY
          waitDelay = openDelayAutoBox.isSelected()
                            ? 0
                            : (waitDelay = StringUtil.parseInt(openDelayField.getText(), 10, 150)) < 0
                                  ? (-waitDelay)
                                  : waitDelay;
          // Automatic stores 0. Otherwise the field is parsed in base 10 with 150 as the third
          // argument, and a negative result has its sign removed; for example "-300" stores 300. A
          // typed "0" stores 0, which reopens as automatic.
          base.setInt(nh, "OPENDELAY", waitDelay);
          connBar.setOpenDelay(waitDelay);
          // CLOSEDELAY
          waitDelay = closeDelayAutoBox.isSelected()
                            ? 0
                            : (waitDelay = StringUtil.parseInt(closeDelayField.getText(), 10, 800)) < 0
                                  ? (-waitDelay)
                                  : waitDelay;
          // Same derivation as the open delay, with 800 as the third argument.
          base.setInt(nh, "CLOSEDELAY", waitDelay);
          connBar.setCloseDelay(waitDelay);
          // SCROLLING
          waitDelay = scrollSecondBox.isSelected() ? 0 : 2;
          base.setInt(nh, "SCROLLING", waitDelay);
          connBar.setScrollStep(waitDelay);
          // SHOWING
          waitDelay = showingOnBox.isSelected() ? 1 : 0;
          base.setInt(nh, "SHOWING", waitDelay);
          connBar.setShowMode(waitDelay);
          // write back
          base.closeKey(nh);
          base.flush();
        }
      } catch (RegistryAccessException T) {} catch (Throwable T) {
        System.err.println(new StringBuffer("failed to save connection bar options: ").
                                          append(T).
                                          toString());
      } finally {
        if (base != null) {
          base.dispose();
        }
      }
      // Reached even when saving failed, because the exceptions above are caught, so OK always
      // reports 0.
      callback.accept(0, callbackArg);
      return;
    }
    if ("C".equals(command)) {
      // Cancel writes nothing and reports -1.
      callback.accept(-1, callbackArg);
      return;
    }
    if ("H".equals(command)) {
      // Help leaves the dialog open and does not call the callback.
      HltcSettings.showHelp("Content/DlgConnBarOpts.html");
    }
  }
}
