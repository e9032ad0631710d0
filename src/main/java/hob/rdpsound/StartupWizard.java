/*
 * Drives a multi-step startup dialog over eleven ConnectionModule steps from a DialogActions
 * factory, showing the current step by its index label in a center panel between a configurable
 * banner and a row of Back, Next, Retry, Finish and Cancel buttons. Each step is asked through
 * loadSettings whether it applies in a numbered context, and the indices of entered steps are kept
 * in history so Back and Retry can walk them in reverse. Status codes and failures are posted as
 * TextChangeEvents with this wizard as source, which accept unpacks and hands to dispatch. A
 * sign-bit marker from runStep makes dispatch discard codes queued before it. Most state changes
 * run while holding the wizard's own monitor.
 */
package hob.rdpsound;

import app.awt.ActionComponent;
import app.awt.ComponentBuilder;
import app.awt.ContainerHandle;
import app.awt.DisplayHelper;
import app.awt.NativeHandleNode;
import app.awt.NativeWidget;
import app.awt.TextChangeEvent;
import app.awt.TraversableNode;
import app.awt.Widget;
import app.awt.WindowNode;
import app.awt.WindowPredicate;
import hob.awt.widget.NinePatchPanel;
import hob.concurrent.JobHandler;
import hob.concurrent.TimerJob;
import hob.concurrent.TimerThread;
import app.fileio.EventSink;
import app.fileio.ParamMap;
import app.fileio.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

final class StartupWizard implements WindowPredicate, JobHandler, EventSink, SessionUi, ActionListener {
    private final SessionCallback callback;
    private final JwtSession config;
    /**
     * Nonzero while a runStep marker is in flight; dispatch drops every event except the one with
     * this exact value, then clears it.
     */
    private int pendingAction;
    /**
     * Mixed into each marker so successive markers differ; the sign bit keeps a marker nonzero and
     * apart from ordinary codes, even when sequence is zero or wraps around.
     */
    private int sequence;
    private ConnectionModule[] steps;
    private int stepCount;
    private ConnectionParams session;
    private DialogActions panelFactory;
    /**
     * Indices of entered steps in entry order, with depth counting the live entries: advance
     * pushes one, goBack drops one and retry cuts back to an earlier entry.
     */
    private int[] history;
    private int depth;
    /**
     * Index of the step on screen, or -1 before the first step and after advance finds no further
     * step.
     */
    private int current;
    /**
     * Last code passed to dispatch, stored even when the switch does not recognise it; returned by
     * getStatus.
     */
    private int state;
    /**
     * Set to current only when runStep runs a step with context 3, otherwise -1; passed to
     * loadSettings by advance, retry and the look-ahead for status 1.
     */
    private int anchor;
    /**
     * Set by status 4 and cleared whenever a step is entered; while set, advance stays on the
     * current step.
     */
    private boolean advancing;
    private NativeWidget panel;
    private ActionComponent backButton;
    private ActionComponent nextButton;
    private ActionComponent finishButton;
    private ActionComponent retryButton;
    private ActionComponent cancelButton;
    private NativeWidget currentPage;
    /**
     * Timer job scheduled by showPage; runJob shows the page only while this is still set, and
     * showWaiting or runJob clear it.
     */
    private Object pendingRequest;
    private boolean completed;

    /**
     * Probes the steps in order with loadSettings in context 1 and stops at the first that returns
     * true; the return value only ends the loop and is not kept.
     */
    public static StartupWizard create(ConnectionParams session, DialogActions panelFactory, NativeWidget parent, SessionCallback callback, JwtSession config) {
        ConnectionModule[] steps = new ConnectionModule[11];
        steps[0] = panelFactory.getRight();
        steps[1] = panelFactory.getTop();
        steps[2] = panelFactory.getBottom();
        steps[3] = panelFactory.getFill();
        steps[4] = panelFactory.getDefault();
        steps[5] = panelFactory.getGrow();
        steps[6] = panelFactory.getStretch();
        steps[7] = panelFactory.getStart();
        steps[8] = panelFactory.getEnd();
        steps[9] = panelFactory.getCenter();
        steps[10] = panelFactory.getLeft();
        for (int i = 0; i < steps.length; i++) {
            if (steps[i].loadSettings(session, true, 1, i, -1)) break;
        }
        return new StartupWizard(steps, session, panelFactory, parent, callback, config);
    }

    private StartupWizard(ConnectionModule[] steps, ConnectionParams session, DialogActions panelFactory, NativeWidget parent, SessionCallback callback, JwtSession config) {
        ComponentBuilder builder = parent.getContainer();
        // The body panel receives the banner in the north, the step area in the center and the
        // button row in the south.
        NativeWidget bodyPanel = panelFactory.createPanel(parent, builder.padding(5, 5));
        this.steps = steps;
        this.stepCount = steps.length;
        this.session = session;
        this.panelFactory = panelFactory;
        this.callback = callback;
        this.config = config;
        NativeWidget centerPanel = (NativeWidget)builder.addPanel(bodyPanel, "Center", builder.getCenterStyle());
        bodyPanel.setProperty(builder.margin(10, 0), "wizard.enter");
        // The enter action is registered under the command E, which handleCommand maps to Finish
        // or Next.
        bodyPanel.addAction("wizard.enter", (ActionListener)this, "E");
        this.panel = centerPanel;
        NativeWidget northPanel = (NativeWidget)builder.addPanel(bodyPanel, "North", builder.getTopStyle(), builder.getFillStyle());
        String defaultBanner = "/hob/hltc/jwtbanner.jpg";
        // The banner setting is split at commas and read into params, which are then looked up by
        // the names url, scale, ng.*, align.*, min.* and bgcolor.
        String bannerValue = session.getOrDefault("STARTDIALOGBANNER", "");
        Insets defaultInsets = HltcSettings.defaultInsets;
        Object param = bannerValue;
        Object constraint = "Center";
        NativeWidget northCopy = northPanel;
        ParamMap params = new ParamMap(8);
        StringUtil.fillParams((String[])StringUtil.split((String)param, (char)','), (ParamMap)params);
        String url = params.get("url");
        Insets insets = defaultInsets;
        // Without a url the built-in banner is used and nine-grid scaling is forced with the
        // default insets. With a url, the insets come from the four ng values, each 0 when absent,
        // and nine-grid applies only if scale is ninegrid.
        if (url == null) {
            url = defaultBanner;
            params.putString("scale", "ninegrid");
        } else {
            insets = new Insets(params.getInt("ng.top", 0), params.getInt("ng.left", 0), params.getInt("ng.bottom", 0), params.getInt("ng.right", 0));
        }
        // Unrecognised alignment words keep the defaults left and top; the horizontal and vertical
        // codes are ORed into one alignment value.
        int alignh = 1;
        String alignStr = params.getOrDefault("align.h", "left");
        if (alignStr.equals("left")) {
            alignh = 1;
        } else if (alignStr.equals("center")) {
            alignh = 4;
        } else if (alignStr.equals("right")) {
            alignh = 2;
        }
        int alignv = 8;
        alignStr = params.getOrDefault("align.v", "top");
        if (alignStr.equals("top")) {
            alignv = 8;
        } else if (alignStr.equals("center")) {
            alignv = 32;
        } else if (alignStr.equals("bottom")) {
            alignv = 16;
        }
        Dimension minSize = new Dimension(params.getInt("min.width", 0), params.getInt("min.height", 0));
        Widget wpanel2 = params.equalsValue("scale", "ninegrid") ? northCopy.getContainer().addNinePatch(northCopy, (String)constraint, url, insets, alignh | alignv, minSize) : northCopy.getContainer().addImage(northCopy, (String)constraint, url, alignh | alignv, minSize);
        // A bgcolor of -1, also the value when it is absent, leaves the banner as it is. Otherwise
        // only the low 24 bits are kept, so 0x12336699 gives the colour 0x336699, which Color
        // treats as fully opaque.
        int c = params.getInt("bgcolor", -1);
        if (c != -1) {
            NinePatchPanel patch = (NinePatchPanel)wpanel2.getNative();
            Component component = patch;
            patch.makeOpaque();
            component.setBackground(new Color(c & 0xFFFFFF));
        }
        NativeWidget southPanel = (NativeWidget)builder.addPanel(bodyPanel, "South", builder.padding(10, 0));
        NativeWidget leftPanel = (NativeWidget)builder.addPanel(southPanel, "West", builder.padding(2, 0));
        // The one-letter texts set on these buttons are the commands handleCommand tests for.
        ActionComponent helpButton = builder.addIconButton(leftPanel, "West", "/hob/hltc/help2.png");
        helpButton.setText("H");
        helpButton.addActionListener((ActionListener)this);
        ActionComponent aboutButton = builder.addIconButton(leftPanel, "East", "/hob/hltc/about.png");
        aboutButton.setText("A");
        aboutButton.addActionListener((ActionListener)this);
        NativeWidget rightPanel = builder.addButtonBar(southPanel, "Center", 18);
        // Sized to one entry per step.
        this.history = new int[steps.length];
        ActionComponent backNew = builder.addTextButton(rightPanel, null, HltcSettings.textDx);
        backNew.setText("B");
        backNew.addActionListener((ActionListener)this);
        this.backButton = backNew;
        ActionComponent nextNew = builder.addTextButton(rightPanel, null, HltcSettings.textDy);
        nextNew.setText("N");
        this.nextButton = nextNew;
        nextNew.addActionListener((ActionListener)this);
        ActionComponent retryNew = builder.addTextButton(rightPanel, null, HltcSettings.textDz);
        retryNew.setText("R");
        this.retryButton = retryNew;
        retryNew.addActionListener((ActionListener)this);
        ActionComponent finishNew = builder.addTextButton(rightPanel, null, HltcSettings.textDA);
        finishNew.setText("F");
        this.finishButton = finishNew;
        finishNew.addActionListener((ActionListener)this);
        ActionComponent cancelNew = builder.addTextButton(rightPanel, null, HltcSettings.cancelLabel);
        cancelNew.addActionListener((ActionListener)this);
        cancelNew.setText("C");
        this.cancelButton = cancelNew;
        // Every step that accepts context 0 is painted into the center panel under its index as a
        // string, the same key that advance, goBack and retry pass to setStepLabel.
        ConnectionModule[] arr = this.steps;
        for (int i = 0; i < arr.length; ++i) {
            ConnectionModule step = arr[i];
            if (!step.loadSettings(this.session, true, 0, i, -1)) continue;
            step.paint(centerPanel, Integer.toString(i), session);
            bodyPanel.revalidate();
        }
    }

    /**
     * Resets current and anchor, so advance(1) starts scanning at step 0 without saving any
     * earlier step.
     */
    public final synchronized void showPage(NativeWidget page, int millis) {
        this.currentPage = page;
        this.current = -1;
        this.anchor = -1;
        this.advance(1);
        // A disabled page gets a timer job: runJob then posts status 12, which shows the page
        // through finishPage, unless showWaiting has cleared pendingRequest first.
        if (!page.isEnabled() && millis >= 0) {
            this.pendingRequest = TimerThread.getInstance().schedule(millis, 1, this, null);
        }
    }

    /**
     * Hides the page, moves a window page to state 8 and clears completed, so isCompleted returns
     * false until finishPage runs again.
     */
    public final synchronized void hidePage() {
        Widget page;
        page = this.currentPage;
        if (page != null) {
            page.setVisible(false);
            if (page instanceof WindowNode) {
                ((WindowNode)page).setState(8);
            }
        }
        this.currentPage = null;
        this.completed = false;
    }

    /**
     * Takes the same path as a close request, because test treats code 2 as Cancel.
     */
    public final void dismiss() {
        this.test(null, 2);
    }

    /**
     * Returns null for -1 and for any index outside steps.
     */
    private ConnectionModule currentStep() {
        int cur = this.current;
        if (cur < 0 || cur >= this.steps.length) {
            return null;
        }
        return this.steps[cur];
    }

    /**
     * Returns the current step's flags for context ctx, or 0 when no step is current.
     */
    private int runStep(int ctx) {
        int n;
        ConnectionModule step = this.currentStep();
        this.anchor = -1;
        if (step == null) {
            n = 0;
        } else {
            if (ctx == 3) {
                this.anchor = this.current;
            }
            n = step.getFlags(this.session, ctx);
            // Example: with sequence 5 the marker is 0x80000005, and only that event clears the
            // pending state in dispatch.
            this.pendingAction = this.sequence | Integer.MIN_VALUE;
            ++this.sequence;
            this.postEvent(this.pendingAction, null);
        }
        return n;
    }

    /**
     * Searches history below its top entry, nearest first, for a step that still accepts context
     * 2. Example: history [0,4,7] at depth 3 checks step 4, then step 0.
     */
    private boolean canGoBack() {
        int k = this.depth - 2;
        ConnectionModule[] arr = this.steps;
        ConnectionParams sess = this.session;
        while (k >= 0) {
            int idx = this.history[k];
            ConnectionModule prevStep = arr[idx];
            if (prevStep.loadSettings(sess, true, 2, idx, -1)) {
                return true;
            }
            --k;
        }
        return false;
    }

    /**
     * Clears advancing, then lets the step write its header against this wizard. A throwable from
     * writeHeader is logged, reported to the session and shown in an error box, then handled like
     * the Cancel button.
     */
    private void enterStep(ConnectionModule step) {
        this.advancing = false;
        try {
            step.writeHeader(this, this.panelFactory);
        }
        catch (Throwable th) {
            StringUtil.logThrowable(th);
            this.session.reportError("startup wizard - unexpected failure", th);
            String msg = BaseSession.formatError(HltcSettings.textFI, 8197, th);
            ContainerHandle root = ComponentBuilder.findRootAncestor(this.panel);
            root.getContainer().messageBox(root, 3, HltcSettings.errorTitle, msg, new String[]{HltcSettings.okButton}, 0).getDepth();
            this.cancelStep();
            synchronized (this) {
                this.runStep(5);
                this.callback.initialize();
            }
            return;
        }
    }

    /**
     * The current step may handle Back itself: a runStep(2) result of 1 leaves history and current
     * unchanged. Otherwise the top entry is dropped and the step below is entered. Example:
     * history [0,3,5] at depth 3 becomes depth 2 and re-enters step 3.
     */
    private boolean goBack() {
        if (this.current >= 0 && this.current <= this.steps.length && this.runStep(2) == 1) {
            return true;
        }
        --this.depth;
        if (this.depth <= 0) {
            return false;
        }
        int idx = this.history[this.depth - 1];
        ConnectionModule step = this.steps[idx];
        this.advancing = false;
        this.current = idx;
        // If that step now refuses context 2, goBack repeats one level lower. When history runs
        // out, scanning restarts from step 0 through advance(1).
        if (!step.loadSettings(this.session, false, 2, idx, -1)) {
            if (this.goBack()) {
                return true;
            }
            this.current = -1;
            return this.advance(1);
        }
        this.panel.getContainer().setStepLabel(this.panel, Integer.toString(idx));
        boolean back = this.canGoBack();
        this.backButton.setFocusable(back);
        this.nextButton.setFocusable(false);
        this.finishButton.setFocusable(false);
        this.retryButton.setFocusable(false);
        this.enterStep(step);
        return true;
    }

    /**
     * Saves the current step with the given direction, then enters the first later step that
     * accepts it. A save result of 2 stays put and changes nothing.
     */
    private boolean advance(int direction) {
        int cur = this.current;
        int idx = cur + 1;
        if (cur >= 0 && cur <= this.steps.length) {
            int res = this.steps[cur].saveSettings(this.session, direction);
            if (res == 2) {
                return true;
            }
            // Any other nonzero save result, a set advancing flag or a Next button whose hasFocus
            // is false also stays put, but disables Next and Finish.
            if (res != 0 || this.advancing || !this.nextButton.hasFocus()) {
                this.advancing = false;
                this.nextButton.setFocusable(false);
                this.finishButton.setFocusable(false);
                return true;
            }
        }
        // The direction is passed on as the loadSettings context, so Finish (4) skips each step
        // that declines context 4 while Next uses context 1.
        while (idx < this.stepCount) {
            if (!this.steps[idx].loadSettings(this.session, false, direction, idx, this.anchor)) {
                ++idx;
                continue;
            }
            this.panel.getContainer().setStepLabel(this.panel, Integer.toString(idx));
            ConnectionModule step = this.steps[idx];
            this.current = idx;
            // Entered indices always come after current, so each push follows a lower index.
            this.history[this.depth] = idx;
            ++this.depth;
            boolean back = this.canGoBack();
            this.backButton.setFocusable(back);
            this.nextButton.setFocusable(false);
            this.finishButton.setFocusable(false);
            this.retryButton.setFocusable(false);
            this.enterStep(step);
            return true;
        }
        // No later step accepts, so the wizard has no current step.
        this.current = -1;
        return false;
    }

    /**
     * A step that answers runStep(3) with 1 handles Retry itself. Otherwise history is searched
     * from the top for the nearest step that accepts context 3 with the anchor set by runStep,
     * history is cut back to end at that step, and it is entered again.
     */
    private boolean retry() {
        if (this.depth > 0 && this.runStep(3) == 1) {
            this.advancing = false;
            return true;
        }
        this.advancing = false;
        int k = this.depth;
        while (k > 0) {
            int idx = this.history[k - 1];
            if (!this.steps[idx].loadSettings(this.session, false, 3, idx, this.anchor)) {
                --k;
                continue;
            }
            ConnectionModule step = this.steps[idx];
            this.depth = k;
            this.current = idx;
            this.panel.getContainer().setStepLabel(this.panel, Integer.toString(idx));
            boolean back = this.canGoBack();
            this.backButton.setFocusable(back);
            this.nextButton.setFocusable(false);
            this.finishButton.setFocusable(false);
            this.retryButton.setFocusable(false);
            this.enterStep(step);
            return true;
        }
        return false;
    }

    public final int getStatus() {
        return this.state;
    }

    /**
     * Returns the wizard itself, the monitor its synchronized methods use, so callers can hold the
     * same lock.
     */
    public final Object getSyncObject() {
        return this;
    }

    /**
     * Events from postEvent carry this wizard as source and an [Integer code, payload] array. From
     * other sources only the ShowCert literal matters: it is compared by reference and becomes
     * status 12.
     */
    public final void accept(Object source, Object obj) {
        if (source == this) {
            Object[] evt = (Object[]) obj;
            this.dispatch(((Integer)evt[0]).intValue(), evt[1]);
            return;
        }
        if (obj == "ShowCert") {
            this.postEvent(12, null);
        }
    }

    /**
     * Applies one status code to the buttons and to navigation. While a marker is pending, every
     * other code is dropped, so statuses queued before the marker from runStep never reach the
     * switch.
     */
    private synchronized void dispatch(int action, Object arg) {
        if (this.pendingAction != 0) {
            if (this.pendingAction != action) {
                return;
            }
            this.pendingAction = 0;
        }
        // internal step markers carry the sign bit and only release the pending state
        if ((action & Integer.MIN_VALUE) != 0) return;
        this.state = action;
        switch (action) {
            case 0:
                this.nextButton.setFocusable(false);
                this.finishButton.setFocusable(false);
                return;
            case 1: {
                // Next is enabled only if some later step accepts context 1.
                int idx = this.current + 1;
                boolean hasNext = false;
                while (idx < this.stepCount) {
                    if (this.steps[idx].loadSettings(this.session, true, 1, idx, this.anchor)) {
                        hasNext = true;
                        break;
                    }
                    ++idx;
                }
                this.advancing = false;
                this.nextButton.setFocusable(hasNext);
                Widget targetButton = this.finishButton;
                // finishing is allowed unless a later step, the last one excluded, accepts context 4
                boolean finishable = true;
                if (hasNext) {
                    int next = this.current + 1;
                    // Example: stepCount 11 and current 2 probe steps 3 onward for Next, but only
                    // steps 3 to 9 for the Finish check.
                    int last = this.stepCount - 1;
                    while (next < last) {
                        if (this.steps[next].loadSettings(this.session, true, 4, next, this.anchor)) {
                            finishable = false;
                            break;
                        }
                        ++next;
                    }
                }
                targetButton.setFocusable(finishable);
                return;
            }
            // Codes 2 and 3 both move on when Next or Finish is enabled and differ only in which
            // one they prefer; with neither enabled, nothing happens.
            case 2:
                if (this.nextButton.hasFocus()) {
                    this.advance(1);
                    return;
                }
                if (this.finishButton.hasFocus()) {
                    this.advance(4);
                    return;
                }
                break;
            case 3:
                if (this.finishButton.hasFocus()) {
                    this.advance(4);
                    return;
                }
                if (this.nextButton.hasFocus()) {
                    this.advance(1);
                    return;
                }
                break;
            case 4:
                this.advancing = true;
                this.nextButton.setFocusable(true);
                // Finish is offered here only when the current step has the last index.
                this.finishButton.setFocusable(this.current + 1 == this.stepCount);
                return;
            case 6:
                // At depth 1 or less there is no earlier step to check, so Back is left as it is.
                if (this.depth <= 1) return;
                this.backButton.setFocusable(this.canGoBack());
                return;
            case 7:
                this.backButton.setFocusable(true);
                return;
            case 8:
                this.backButton.setFocusable(false);
                return;
            case 9:
                this.retryButton.setFocusable(true);
                return;
            case 10:
                this.retryButton.setFocusable(false);
                return;
            case 11:
                this.retry();
                return;
            case 12:
                this.finishPage();
                return;
            // Offers one choice per button whose hasFocus is true, in the fixed order Back, Next,
            // Retry, Finish, Cancel, and passes elements 1 to 5 of the record from onFailure; the
            // context in element 0 is not used.
            case 13: {
                Object[] object = (Object[])arg;
                String[] commands = new String[5];
                String[] titles = new String[5];
                String[] keys = new String[5];
                int fill = 0;
                if (this.backButton.hasFocus()) {
                    commands[0] = "BACK";
                    titles[0] = HltcSettings.textDx;
                    keys[0] = "B";
                    ++fill;
                }
                if (this.nextButton.hasFocus()) {
                    commands[fill] = "NEXT";
                    titles[fill] = HltcSettings.textDy;
                    keys[fill] = "N";
                    ++fill;
                }
                if (this.retryButton.hasFocus()) {
                    commands[fill] = "RETRY";
                    titles[fill] = HltcSettings.textDz;
                    keys[fill] = "R";
                    ++fill;
                }
                if (this.finishButton.hasFocus()) {
                    commands[fill] = "FINISH";
                    titles[fill] = HltcSettings.textDA;
                    keys[fill] = "F";
                    ++fill;
                }
                if (this.cancelButton.hasFocus()) {
                    commands[fill] = "CANCEL";
                    titles[fill] = HltcSettings.cancelLabel;
                    keys[fill] = "C";
                    ++fill;
                }
                // Example: with only Back and Cancel enabled, both arrays shrink to two entries,
                // and choice 1 runs command C.
                String[] names = StringUtil.truncate((String[])titles, (int)fill);
                String[] rcodes = StringUtil.truncate((String[])commands, (int)fill);
                int choice = this.config.chooseOption((String)object[1], (String[])names, (String)object[2], (String)object[3], (String)object[4], (Throwable)object[5], (String[])rcodes);
                // A negative choice shows the page instead of running a command.
                if (choice < 0) {
                    this.finishPage();
                    return;
                }
                this.handleCommand(keys[choice]);
                return;
            }
            // Unlisted codes, 5 among them, are only traced.
            default:
                this.session.traceLine(new StringBuffer("startup wizard - unknown state ").append(action).toString());
                break;
        }
    }

    /**
     * The code is queued rather than applied here, so it passes through the pending-marker filter
     * in dispatch.
     */
    public final void setStatus(int status) {
        this.postEvent(status, null);
    }

    /**
     * Wraps the code and payload in the two-element array that accept unpacks.
     */
    private void postEvent(int code, Object payload) {
        DisplayHelper dispatcher = DisplayHelper.getInstance();
        dispatcher.postEvent2(new TextChangeEvent(this, this, new Object[]{new Integer(code), payload}));
    }

    /**
     * Disables Back, Next and Finish; Retry and Cancel keep their state.
     */
    public final synchronized void hide() {
        this.backButton.setFocusable(false);
        this.nextButton.setFocusable(false);
        this.finishButton.setFocusable(false);
    }

    /**
     * Also clears pendingRequest, so a timer job scheduled by showPage no longer shows the page
     * when it fires.
     */
    public final synchronized void showWaiting() {
        this.backButton.setFocusable(false);
        this.nextButton.setFocusable(false);
        this.finishButton.setFocusable(false);
        this.pendingRequest = null;
    }

    public final SessionCallback getCallbacks() {
        return this.callback;
    }

    /**
     * Each caller runs this before its own synchronized block.
     */
    private void cancelStep() {
        ConnectionModule step = this.currentStep();
        if (step != null) {
            step.reset();
        }
    }

    public final void actionPerformed(ActionEvent event) {
        String cmd = event.getActionCommand();
        this.handleCommand(cmd);
    }

    /**
     * Runs a one-letter command from a button, the enter action or the failure dialog. B, R and C
     * reset the current step before they navigate. C runs the step in context 5 and then asks the
     * callback to initialize.
     */
    private void handleCommand(String cmd) {
        if (cmd.equals("B")) {
            this.cancelStep();
            synchronized (this) {
                this.goBack();
            }
        }
        if (cmd.equals("N")) {
            synchronized (this) {
                this.advance(1);
            }
        }
        if (cmd.equals("F")) {
            synchronized (this) {
                this.advance(4);
            }
        }
        if (cmd.equals("R")) {
            this.cancelStep();
            synchronized (this) {
                this.retry();
            }
        }
        if (cmd.equals("C")) {
            this.cancelStep();
            synchronized (this) {
                this.runStep(5);
                this.callback.initialize();
            }
        }
        // Help closes the current step, if there is one, and does not navigate.
        if (cmd.equals("H")) {
            ConnectionModule step;
            int cur = this.current;
            if (cur >= 0 && cur < this.stepCount) {
                step = this.steps[cur];
                step.close();
            }
        }
        // Builds the about dialog with the session's home directory and configuration URL.
        if (cmd.equals("A")) {
            ConnectionParams conn = this.session;
            ContainerHandle root = ComponentBuilder.findRootAncestor(this.panel);
            ContainerHandle rootCopy = root;
            String dir = conn.getHomeDir();
            URL configUrl = conn.getConfigUrl();
            String dirCopy = dir;
            ContainerHandle rootCopy2 = rootCopy;
            ComponentBuilder builder = rootCopy2.getContainer();
            NativeWidget[] aboutPanelRef = new NativeWidget[1];
            TraversableNode dialog = builder.createAboutDialog(rootCopy2, 0, HltcSettings.textBt, new String[]{HltcSettings.closeText}, 0, aboutPanelRef);
            NativeWidget aboutPanel = aboutPanelRef[0];
            NativeHandleNode centerArea = builder.addAreaItem(aboutPanel, "Center", 2);
            DialogActions.buildAboutPanel(centerArea, new Insets(5, 25, 5, 25));
            DialogActions.buildInfoPanel(centerArea, new Insets(5, 5, 5, 5), dirCopy, configUrl);
            dialog.getDepth();
        }
        // Enter prefers Finish over Next and does nothing when neither is enabled.
        if (cmd.equals("E")) {
            synchronized (this) {
                if (this.finishButton.hasFocus()) {
                    this.advance(4);
                } else if (this.nextButton.hasFocus()) {
                    this.advance(1);
                }
            }
        }
    }

    /**
     * Handles only code 2, treating it like Cancel and returning true; any other code returns
     * false and changes nothing.
     */
    public final boolean test(WindowNode win, int code) {
        if (code != 2) return false;
        this.cancelStep();
        synchronized (this) {
            this.runStep(5);
        }
        this.callback.initialize();
        return true;
    }

    /**
     * Posts status 12, which shows the page through finishPage.
     */
    public final void refresh() {
        this.postEvent(12, null);
    }

    /**
     * Does nothing without a page. Otherwise it marks the wizard completed, shows and raises the
     * page and tells the callback to finish.
     */
    private void finishPage() {
        Widget page;
        page = this.currentPage;
        if (page != null) {
            this.completed = true;
            page.setVisible(true);
            if (page instanceof WindowNode) {
                ((WindowNode)page).toFront();
            }
            this.callback.finish();
        }
    }

    /**
     * Packs the failure into a six-element record that dispatch handles later under code 13.
     */
    public final void onFailure(String context, String title, String text, String detail, String extra, Throwable exception) {
        Object[] rec = new Object[]{context, title, text, detail, extra, exception};
        this.postEvent(13, rec);
    }

    public final boolean isCompleted() {
        return this.completed;
    }

    /**
     * Runs the job scheduled in showPage: status 12 is posted only while that request is still
     * pending, and clearing it makes a second run do nothing.
     */
    public final void runJob(TimerJob job) {
        synchronized (this) {
            if (this.pendingRequest != null) {
                this.postEvent(12, null);
                this.pendingRequest = null;
            }
        }
    }
}
