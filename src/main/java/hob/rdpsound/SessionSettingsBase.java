package hob.rdpsound;

import app.awt.ComboComponent;
import app.awt.ComponentBuilder;
import app.awt.NativeHandleNode;
import app.awt.ReadOnlyText;
import app.awt.SelectableComponent;
import app.awt.TextComponent;
import app.fileio.StringUtil;

abstract class SessionSettingsBase {
    protected NativeHandleNode owner;
    protected SelectableComponent autoLogonBox;
    protected SelectableComponent singleSignOnBox;
    protected TextComponent userIdField;
    protected ReadOnlyText passwordField;
    protected TextComponent domainField;
    protected ComboComponent keyboardLayoutField;
    protected ComboComponent keyboardHookField;
    protected SelectableComponent windowSizeBox;
    protected ComboComponent windowModeField;
    protected SelectableComponent sessionSizeBox;
    protected TextComponent sessionWidthField;
    protected TextComponent sessionHeightField;
    protected SelectableComponent screenRatioBox;
    protected TextComponent screenRatioXField;
    protected TextComponent screenRatioYField;
    protected ComboComponent screenModeField;
    protected SelectableComponent connectionBarBox;
    protected ComboComponent colorDepthField;
    protected ComboComponent clipboardField;
    protected ComboComponent autoLdmField;
    protected ComboComponent audioOutDeviceField;
    protected ComboComponent audioOutQualityField;
    protected ComboComponent audioInDeviceField;
    protected ComboComponent audioInQualityField;
    protected ComboComponent autoMapPrinterField;
    protected SelectableComponent printerRedirectHobBox;
    protected SelectableComponent printerRedirectMsBox;
    protected SelectableComponent twainBox;
    protected SelectableComponent smartCardBox;
    private boolean hasUserId;
    private boolean hasDomain;
    private boolean hasScreenRatioX;
    private boolean hasScreenRatioY;
    private boolean hasSessionWidth;
    private boolean hasSessionHeight;
    private static Integer FALSE_VALUE;
    
    private static Integer TRUE_VALUE;
    
    protected final void applyArguments(final ConnectionParams params) {
        final String[] layouts = params.getAdjustmentValues("KEYBOARDLAYOUT");
        int n;
        // keyboardLayouts holds pairs of display name and layout key
        for (int count = Messages.keyboardLayouts.length >> 1, i = 0; i < count; ++i) {
            n = i << 1;
            final String display = Messages.keyboardLayouts[n];
            final String name = Messages.keyboardLayouts[n + 1];
            if (ConnectionParams.containsValue(layouts, name, true)) {
                this.keyboardLayoutField.addItem(display);
            }
        }
        final String[] keyboardHooks = params.getAdjustmentValues("KEYBOARDHOOK");
        if (ConnectionParams.containsInt(keyboardHooks, 0)) {
            this.keyboardHookField.addItem(Messages.none);
        }
        if (ConnectionParams.containsInt(keyboardHooks, 1)) {
            this.keyboardHookField.addItem(Messages.keyboardHookOne);
        }
        if (ConnectionParams.containsInt(keyboardHooks, 2)) {
            this.keyboardHookField.addItem(Messages.keyboardHookTwo);
        }
        if (ConnectionParams.containsInt(keyboardHooks, 3)) {
            this.keyboardHookField.addItem(Messages.keyboardHookThree);
        }
        final String[] windows = params.getAdjustmentValues("WINDOW");
        if (ConnectionParams.containsString(windows, "maximized")) {
            this.windowModeField.addItem(Messages.windowMaximized);
        }
        if (ConnectionParams.containsString(windows, "fullscreen")) {
            this.windowModeField.addItem(Messages.windowFullScreen);
        }
        if (params.isSharedConnection() && ConnectionParams.containsString(windows, "applet")) {
            this.windowModeField.addItem(Messages.windowApplet);
        }
        if (ConnectionParams.containsString(windows, "frame")) {
            ComponentBuilder.addAll(this.windowModeField, Messages.windowSizes);
        }
        final String[] screens = params.getAdjustmentValues("SCREEN");
        if (ConnectionParams.containsInt(screens, -1)) {
            this.screenModeField.addItem(Messages.screenMinusOne);
        }
        if (ConnectionParams.containsInt(screens, 1)) {
            this.screenModeField.addItem(Messages.screenOne);
        }
        if (ConnectionParams.containsInt(screens, 2)) {
            this.screenModeField.addItem(Messages.screenTwo);
        }
        if (ConnectionParams.containsInt(screens, 0)) {
            this.screenModeField.addItem(Messages.screenZero);
        }
        final String[] colors = params.getAdjustmentValues("COLORDEPTH");
        if (ConnectionParams.containsInt(colors, 0)) {
            this.colorDepthField.addItem(Messages.colorDepthAuto);
        }
        if (ConnectionParams.containsInt(colors, 8)) {
            this.colorDepthField.addItem(Messages.colorDepth8);
        }
        if (ConnectionParams.containsInt(colors, 15)) {
            this.colorDepthField.addItem(Messages.colorDepth15);
        }
        if (ConnectionParams.containsInt(colors, 16)) {
            this.colorDepthField.addItem(Messages.colorDepth16);
        }
        if (ConnectionParams.containsInt(colors, 24)) {
            this.colorDepthField.addItem(Messages.colorDepth24);
        }
        if (ConnectionParams.containsInt(colors, 32)) {
            this.colorDepthField.addItem(Messages.colorDepth32);
        }
        final String[] clips = params.getAdjustmentValues("CLIPBOARD");
        if (ConnectionParams.containsInt(clips, 2)) {
            this.clipboardField.addItem(Messages.clipboardTwo);
        }
        if (ConnectionParams.containsInt(clips, 1)) {
            this.clipboardField.addItem(Messages.clipboardOne);
        }
        if (ConnectionParams.containsInt(clips, 0)) {
            this.clipboardField.addItem(Messages.clipboardZero);
        }
        final String[] autoLdms = params.getAdjustmentValues("AUTOLDM");
        if (ConnectionParams.containsString(autoLdms, "ms")) {
            this.autoLdmField.addItem(Messages.autoLdmMs);
        }
        if (ConnectionParams.containsString(autoLdms, "hob")) {
            this.autoLdmField.addItem(Messages.autoLdmHob);
        }
        if (ConnectionParams.containsString(autoLdms, "no")) {
            this.autoLdmField.addItem(Messages.autoLdmNo);
        }
        final String[] audioDevs = params.getAdjustmentValues("AUDIODEVOUT");
        if (ConnectionParams.containsString(audioDevs, "no")) {
            this.audioOutDeviceField.addItem(Messages.none);
        }
        if (ConnectionParams.containsString(audioDevs, "rdpsound")) {
            this.audioOutDeviceField.addItem(Messages.audioRdpSound);
        }
        if (ConnectionParams.containsString(audioDevs, "hobaudio")) {
            this.audioOutDeviceField.addItem(Messages.audioHobAudio);
        }
        final String[] audioQualities = params.getAdjustmentValues("AUDIOQUALITYOUT");
        if (ConnectionParams.containsString(audioQualities, "auto")) {
            this.audioOutQualityField.addItem(Messages.qualityAuto);
        }
        if (ConnectionParams.containsString(audioQualities, "min")) {
            this.audioOutQualityField.addItem(Messages.qualityMin);
        }
        if (ConnectionParams.containsString(audioQualities, "low")) {
            this.audioOutQualityField.addItem(Messages.qualityLow);
        }
        if (ConnectionParams.containsString(audioQualities, "medium")) {
            this.audioOutQualityField.addItem(Messages.qualityMedium);
        }
        if (ConnectionParams.containsString(audioQualities, "high")) {
            this.audioOutQualityField.addItem(Messages.qualityHigh);
        }
        if (ConnectionParams.containsString(audioQualities, "max")) {
            this.audioOutQualityField.addItem(Messages.qualityMax);
        }
        final String[] inDevs = params.getAdjustmentValues("AUDIODEVIN");
        if (ConnectionParams.containsString(inDevs, "no")) {
            this.audioInDeviceField.addItem(Messages.none);
        }
        if (ConnectionParams.containsString(inDevs, "rdpsound")) {
            this.audioInDeviceField.addItem(Messages.audioRdpSound);
        }
        if (ConnectionParams.containsString(inDevs, "hobaudio")) {
            this.audioInDeviceField.addItem(Messages.audioHobAudio);
        }
        final String[] inQualities = params.getAdjustmentValues("AUDIOQUALITYIN");
        if (ConnectionParams.containsString(inQualities, "auto")) {
            this.audioInQualityField.addItem(Messages.qualityAuto);
        }
        if (ConnectionParams.containsString(inQualities, "min")) {
            this.audioInQualityField.addItem(Messages.qualityMin);
        }
        if (ConnectionParams.containsString(inQualities, "low")) {
            this.audioInQualityField.addItem(Messages.qualityLow);
        }
        if (ConnectionParams.containsString(inQualities, "medium")) {
            this.audioInQualityField.addItem(Messages.qualityMedium);
        }
        if (ConnectionParams.containsString(inQualities, "high")) {
            this.audioInQualityField.addItem(Messages.qualityHigh);
        }
        if (ConnectionParams.containsString(inQualities, "max")) {
            this.audioInQualityField.addItem(Messages.qualityMax);
        }
        final String[] mappings = params.getAdjustmentValues("AUTOMAPPRT");
        if (ConnectionParams.containsString(mappings, "no")) {
            this.autoMapPrinterField.addItem(Messages.mapPrintersNo);
        }
        if (ConnectionParams.containsString(mappings, "all")) {
            this.autoMapPrinterField.addItem(Messages.mapPrintersAll);
        }
        if (ConnectionParams.containsString(mappings, "default")) {
            this.autoMapPrinterField.addItem(Messages.mapPrintersDefault);
        }
        final String[] domains = params.getAdjustmentValues("DOMAIN");
        this.hasDomain = params.isEnabled("DOMAIN");
        final boolean hasPassword = params.isForced("USERID");
        final boolean hasValidDomain = !this.hasDomain || ConnectionParams.isValidList(domains);
        this.userIdField.setFormatter(hasPassword ? (hasValidDomain ? Messages.userIdForcedText : Messages.userIdForcedDomainText) : (hasValidDomain ? Messages.userIdText : Messages.userIdDomainText), null);
        if (params.isForced("PASSWORD")) {
            this.passwordField.setFormatter(Messages.forcedText, null);
        }
        if (params.isForced("DOMAIN")) {
            this.domainField.setFormatter(Messages.forcedText, null);
        }
        this.sessionWidthField.setFormatter(Messages.numberText, Messages.widthText);
        this.sessionHeightField.setFormatter(Messages.numberText, Messages.heightText);
        this.screenRatioXField.setFormatter(Messages.numberText, Messages.ratioText);
        this.screenRatioYField.setFormatter(Messages.numberText, Messages.ratioText);
    }
    
    public boolean loadSettings(final ConnectionParams params, final boolean skipLoad, final int type, final int n, final int m) {
        if (!params.needsNegotiation() || params.getState() != 0) {
            return false;
        }
        switch (type) {
            case 3:
            case 4: {
                return false;
            }
        }
        if (!skipLoad) {
            final ConnectionParams connectionParams = params;
            final SessionSettingsBase sessionSettingsBase = this;
            sessionSettingsBase.autoLogonBox.setFocusable(connectionParams.isEnabled("AUTOLOGON"));
            sessionSettingsBase.singleSignOnBox.setFocusable(connectionParams.isEnabled("SINGLESIGNON"));
            final boolean hasUserId = connectionParams.isEnabled("USERID");
            sessionSettingsBase.hasUserId = hasUserId;
            sessionSettingsBase.userIdField.setEditable(hasUserId);
            sessionSettingsBase.passwordField.setEditable(connectionParams.isEnabled("PASSWORD"));
            final boolean hasDomain = connectionParams.isEnabled("DOMAIN");
            sessionSettingsBase.hasDomain = hasDomain;
            sessionSettingsBase.domainField.setEditable(hasDomain);
            sessionSettingsBase.keyboardLayoutField.setFocusable(connectionParams.isEnabled("KEYBOARDLAYOUT"));
            sessionSettingsBase.keyboardHookField.setFocusable(connectionParams.isEnabled("KEYBOARDHOOK"));
            final boolean seamless = connectionParams.hasValue("STARTUPMODE", "seamless");
            final boolean hasSessionWidth = !seamless && connectionParams.isEnabled("SESSIONWIDTH");
            final boolean hasSessionHeight = !seamless && connectionParams.isEnabled("SESSIONHEIGHT");
            sessionSettingsBase.sessionWidthField.setEditable(hasSessionWidth);
            sessionSettingsBase.sessionHeightField.setEditable(hasSessionHeight);
            sessionSettingsBase.windowSizeBox.setFocusable(hasSessionWidth || hasSessionHeight);
            sessionSettingsBase.sessionSizeBox.setFocusable(hasSessionWidth || hasSessionHeight);
            final boolean notSeamless = !seamless;
            final boolean hasScreenRatioX = notSeamless && connectionParams.isEnabled("SCREENRATIOX");
            final boolean hasScreenRatioY = notSeamless && connectionParams.isEnabled("SCREENRATIOY");
            sessionSettingsBase.screenRatioXField.setEditable(hasScreenRatioX);
            sessionSettingsBase.screenRatioYField.setEditable(hasScreenRatioY);
            sessionSettingsBase.screenRatioBox.setFocusable(hasScreenRatioX || hasScreenRatioY);
            sessionSettingsBase.screenModeField.setFocusable(!seamless && connectionParams.isEnabled("SCREEN"));
            sessionSettingsBase.connectionBarBox.setFocusable(!seamless && connectionParams.isEnabled("CONNBAR"));
            sessionSettingsBase.colorDepthField.setFocusable(connectionParams.isEnabled("COLORDEPTH"));
            sessionSettingsBase.clipboardField.setFocusable(connectionParams.isEnabled("CLIPBOARD"));
            sessionSettingsBase.autoLdmField.setFocusable(connectionParams.isEnabled("AUTOLDM"));
            sessionSettingsBase.audioOutDeviceField.setFocusable(connectionParams.isEnabled("AUDIODEVOUT"));
            sessionSettingsBase.audioOutQualityField.setFocusable(connectionParams.isEnabled("AUDIOQUALITYOUT"));
            sessionSettingsBase.audioInDeviceField.setFocusable(connectionParams.isEnabled("AUDIODEVIN"));
            sessionSettingsBase.audioInQualityField.setFocusable(connectionParams.isEnabled("AUDIOQUALITYIN"));
            sessionSettingsBase.autoMapPrinterField.setFocusable(connectionParams.isEnabled("AUTOMAPPRT"));
            final boolean enabled = connectionParams.isEnabled("PRTREDIRECTOR");
            final String[] adjustmentValues = connectionParams.getAdjustmentValues("PRTREDIRECTOR");
            sessionSettingsBase.printerRedirectHobBox.setFocusable(enabled && ConnectionParams.containsString(adjustmentValues, "hob"));
            sessionSettingsBase.printerRedirectMsBox.setFocusable(enabled && ConnectionParams.containsString(adjustmentValues, "ms"));
            sessionSettingsBase.twainBox.setFocusable(connectionParams.isEnabled("TWAIN"));
            sessionSettingsBase.smartCardBox.setFocusable(connectionParams.isEnabled("SMARTCARD"));
            sessionSettingsBase.hasScreenRatioX = hasScreenRatioX;
            sessionSettingsBase.hasScreenRatioY = hasScreenRatioY;
            sessionSettingsBase.hasSessionWidth = hasSessionWidth;
            sessionSettingsBase.hasSessionHeight = hasSessionHeight;
            this.autoLogonBox.setSelected(params.getBoolean("AUTOLOGON"));
            this.singleSignOnBox.setSelected(params.getBoolean("SINGLESIGNON"));
            this.userIdField.setText(params.getString("USERID", ""));
            this.passwordField.setText(params.getString("PASSWORD", ""));
            this.domainField.setText(params.getString("DOMAIN", ""));
            this.loadCredentials(params);
            int layoutIndex;
            if ((layoutIndex = StringUtil.findIndex(Messages.keyboardLayouts, params.getString("KEYBOARDLAYOUT", "default"))) >= 0) {
                this.keyboardLayoutField.setSelectedItem(Messages.keyboardLayouts[layoutIndex - 1]);
            }
            switch (params.getInt("KEYBOARDHOOK", 0)) {
                case 1: {
                    this.keyboardHookField.setSelectedItem(Messages.keyboardHookOne);
                    break;
                }
                case 2: {
                    this.keyboardHookField.setSelectedItem(Messages.keyboardHookTwo);
                    break;
                }
                case 3: {
                    this.keyboardHookField.setSelectedItem(Messages.keyboardHookThree);
                    break;
                }
                default: {
                    this.keyboardHookField.setSelectedItem(Messages.none);
                    break;
                }
            }
            String lowerCase;
            final String windowMode = lowerCase = params.getString("WINDOW", "").toLowerCase();
            if (lowerCase.equals("fullscreen")) {
                this.windowSizeBox.setSelected(true);
                this.windowModeField.setSelectedItem(Messages.windowFullScreen);
            }
            else if (windowMode.equals("maximized")) {
                this.windowSizeBox.setSelected(true);
                this.windowModeField.setSelectedItem(Messages.windowMaximized);
            }
            else if (params.isSharedConnection() && windowMode.equals("applet")) {
                this.windowSizeBox.setSelected(true);
                this.windowModeField.setSelectedItem(Messages.windowApplet);
            }
            else {
                int ratioX = params.getIntInRange("SCREENRATIOX", 0, 0, 400);
                int ratioY = params.getIntInRange("SCREENRATIOY", 0, 0, 400);
                if (ratioX <= 0 && ratioY <= 0) {
                    final int width = params.getInt("SESSIONWIDTH", 800);
                    final int height = params.getInt("SESSIONHEIGHT", 600);
                    final int sizeIndex;
                    if ((sizeIndex = StringUtil.indexOf((Object[]) Messages.windowSizes, (Object) new StringBuffer().append(width).append(" x ").append(height).toString())) >= 0) {
                        final String sizeItem = Messages.windowSizes[sizeIndex];
                        this.windowSizeBox.setSelected(true);
                        this.windowModeField.setSelectedItem(sizeItem);
                    }
                    else {
                        this.sessionSizeBox.setSelected(true);
                        this.sessionWidthField.setText(Integer.toString(width));
                        this.sessionHeightField.setText(Integer.toString(height));
                    }
                }
                else {
                    if (ratioX <= 0) {
                        ratioX = ratioY;
                    }
                    else if (ratioY <= 0) {
                        ratioY = ratioX;
                    }
                    this.screenRatioBox.setSelected(true);
                    this.screenRatioXField.setText(Integer.toString(ratioX));
                    this.screenRatioYField.setText(Integer.toString(ratioY));
                }
            }
            String screenModeItem;
            switch (params.getInt("SCREEN", 1)) {
                case -1: {
                    screenModeItem = Messages.screenMinusOne;
                    break;
                }
                case 0: {
                    screenModeItem = Messages.screenZero;
                    break;
                }
                case 2: {
                    screenModeItem = Messages.screenTwo;
                    break;
                }
                default: {
                    screenModeItem = Messages.screenOne;
                    break;
                }
            }
            this.screenModeField.setSelectedItem(screenModeItem);
            this.connectionBarBox.setSelected(!params.isFalse("CONNBAR"));
            this.updateEnabledStates();
            String colorDepthItem;
            switch (params.getInt("COLORDEPTH", 0)) {
                case 8: {
                    colorDepthItem = Messages.colorDepth8;
                    break;
                }
                case 15: {
                    colorDepthItem = Messages.colorDepth15;
                    break;
                }
                case 16: {
                    colorDepthItem = Messages.colorDepth16;
                    break;
                }
                case 24: {
                    colorDepthItem = Messages.colorDepth24;
                    break;
                }
                case 32: {
                    colorDepthItem = Messages.colorDepth32;
                    break;
                }
                default: {
                    colorDepthItem = Messages.colorDepthAuto;
                    break;
                }
            }
            this.colorDepthField.setSelectedItem(colorDepthItem);
            switch (params.getInt("CLIPBOARD", 0)) {
                case 1: {
                    this.clipboardField.setSelectedItem(Messages.clipboardOne);
                    break;
                }
                case 2: {
                    this.clipboardField.setSelectedItem(Messages.clipboardTwo);
                    break;
                }
                default: {
                    this.clipboardField.setSelectedItem(Messages.clipboardZero);
                    break;
                }
            }
            if ((lowerCase = params.getString("AUTOLDM", "no").toLowerCase()).equals("ms")) {
                this.autoLdmField.setSelectedItem(Messages.autoLdmMs);
            }
            else if (lowerCase.equals("hob")) {
                this.autoLdmField.setSelectedItem(Messages.autoLdmHob);
            }
            else {
                this.autoLdmField.setSelectedItem(Messages.autoLdmNo);
            }
            String audioDevOutItem = Messages.none;
            String audioQualityOutItem = Messages.qualityAuto;
            String audioDevInItem = Messages.none;
            String audioQualityInItem = Messages.qualityAuto;
            if ((lowerCase = params.getString("AUDIODEVOUT", "no").toLowerCase()).equals("rdpsound")) {
                audioDevOutItem = Messages.audioRdpSound;
            }
            else if (lowerCase.equals("hobaudio")) {
                audioDevOutItem = Messages.audioHobAudio;
            }
            if ((lowerCase = params.getString("AUDIODEVIN", "no").toLowerCase()).equals("rdpsound")) {
                audioDevInItem = Messages.audioRdpSound;
            }
            else if (lowerCase.equals("hobaudio")) {
                audioDevInItem = Messages.audioHobAudio;
            }
            final String qualityOut = params.getString("AUDIOQUALITYOUT", "auto");
            final String qualityIn = params.getString("AUDIOQUALITYIN", "auto");
            this.audioOutDeviceField.setSelectedItem(audioDevOutItem);
            this.audioOutQualityField.setSelectedItem(audioQualityFromName(qualityOut.toLowerCase()));
            this.audioInDeviceField.setSelectedItem(audioDevInItem);
            this.audioInQualityField.setSelectedItem(audioQualityFromName(qualityIn.toLowerCase()));
            if (!(lowerCase = params.getString("AUTOMAPPRT", "").toLowerCase()).equals("all") && !lowerCase.equals("yes")) {
                if (lowerCase.equals("default")) {
                    this.autoMapPrinterField.setSelectedItem(Messages.mapPrintersDefault);
                }
                else {
                    this.autoMapPrinterField.setSelectedItem(Messages.mapPrintersNo);
                }
            }
            else {
                this.autoMapPrinterField.setSelectedItem(Messages.mapPrintersAll);
            }
            if (params.hasValue("PRTREDIRECTOR", "hob")) {
                this.printerRedirectHobBox.setSelected(true);
            }
            else {
                this.printerRedirectMsBox.setSelected(true);
            }
            this.twainBox.setSelected(params.getBoolean("TWAIN"));
            this.smartCardBox.setSelected(params.getBoolean("SMARTCARD"));
        }
        return true;
    }
    
    public final void writeHeader(final SessionUi sessionUi, final DialogActions dialogActions) {
        sessionUi.setStatus(6);
        sessionUi.setStatus(1);
        sessionUi.refresh();
    }
    
    public final void reset() {
    }
    
    public final int getFlags(final ConnectionParams connectionParams, final int n) {
        return 0;
    }
    
    public final int saveSettings(final ConnectionParams params, final int n) {
        final String userId;
        if ((userId = DialogActions.sendError(this.userIdField, Messages.userIdLabel, this.owner, SessionSettingsBase.FALSE_VALUE)) == null) {
            return 2;
        }
        final String password;
        if ((password = DialogActions.sendError(this.passwordField, Messages.credentialLabel, this.owner, SessionSettingsBase.FALSE_VALUE)) == null) {
            return 2;
        }
        final String domain;
        if ((domain = DialogActions.sendError(this.domainField, Messages.credentialLabel, this.owner, SessionSettingsBase.FALSE_VALUE)) == null) {
            return 2;
        }
        final String sessionWidthText;
        if ((sessionWidthText = DialogActions.sendError(this.sessionWidthField, Messages.widthLabel, this.owner, SessionSettingsBase.TRUE_VALUE)) == null) {
            return 2;
        }
        final String sessionHeightText;
        if ((sessionHeightText = DialogActions.sendError(this.sessionHeightField, Messages.heightLabel, this.owner, SessionSettingsBase.TRUE_VALUE)) == null) {
            return 2;
        }
        final String ratioXText;
        if ((ratioXText = DialogActions.sendError(this.screenRatioXField, Messages.widthLabel, this.owner, SessionSettingsBase.TRUE_VALUE)) == null) {
            return 2;
        }
        final String ratioYText;
        if ((ratioYText = DialogActions.sendError(this.screenRatioYField, Messages.heightLabel, this.owner, SessionSettingsBase.TRUE_VALUE)) == null) {
            return 2;
        }
        params.setBoolean("AUTOLOGON", this.autoLogonBox.isSelected());
        params.setBoolean("SINGLESIGNON", this.singleSignOnBox.isSelected());
        params.hasCredentials(userId, domain);
        params.setString("PASSWORD", password);
        String item;
        int layoutIndex;
        if ((item = this.keyboardLayoutField.getSelectedItem()) != null && (layoutIndex = StringUtil.indexOfString(Messages.keyboardLayouts, item)) >= 0) {
            params.setString("KEYBOARDLAYOUT", Messages.keyboardLayouts[layoutIndex + 1]);
        }
        int hookMode = 0;
        if ((item = this.keyboardHookField.getSelectedItem()) != null) {
            if (item.equals(Messages.keyboardHookOne)) {
                hookMode = 1;
            }
            else if (item.equals(Messages.keyboardHookTwo)) {
                hookMode = 2;
            }
            else if (item.equals(Messages.keyboardHookThree)) {
                hookMode = 3;
            }
            params.setInt("KEYBOARDHOOK", hookMode);
        }
        int width = -1;
        int height = -1;
        if (this.windowSizeBox.isSelected()) {
            if ((item = this.windowModeField.getSelectedItem()) != null) {
                if (item.equals(Messages.windowFullScreen)) {
                    params.setString("WINDOW", "fullscreen");
                }
                else if (item.equals(Messages.windowMaximized)) {
                    params.setString("WINDOW", "maximized");
                }
                else if (item.equals(Messages.windowApplet)) {
                    params.setString("WINDOW", "applet");
                    params.setInt("SESSIONWIDTH", params.getSessionWidth());
                    params.setInt("SESSIONHEIGHT", params.getSessionHeight());
                }
                else if (StringUtil.indexOf((Object[]) Messages.windowSizes, (Object) item) >= 0) {
                    final int[] size;
                    width = (size = Messages.parseSize(item))[0];
                    height = size[1];
                }
            }
        }
        else if (this.sessionSizeBox.isSelected()) {
            width = StringUtil.parseInt(sessionWidthText, 10, -1);
            height = StringUtil.parseInt(sessionHeightText, 10, -1);
        }
        else if (this.screenRatioBox.isSelected()) {
            final int ratioX;
            if ((ratioX = StringUtil.parseInt(ratioXText, 10, 0)) > 0) {
                final int ratioY = StringUtil.parseInt(ratioYText, 10, 0);
                if (ratioY > 0) {
                    params.setString("WINDOW", "frame");
                    params.setInt("SCREENRATIOX", ratioX);
                    params.setInt("SCREENRATIOY", ratioY);
                }
            }
        }
        if (width > 0 && height > 0) {
            params.setString("WINDOW", "frame");
            params.setInt("SESSIONWIDTH", width);
            params.setInt("SESSIONHEIGHT", height);
            params.setString("SCREENRATIOX", (String)null);
            params.setString("SCREENRATIOY", (String)null);
        }
        if ((item = this.screenModeField.getSelectedItem()) != null) {
            int screen = 1;
            if (item.equals(Messages.screenMinusOne)) {
                screen = -1;
            }
            else if (item.equals(Messages.screenOne)) {
                screen = 1;
            }
            else if (item.equals(Messages.screenTwo)) {
                screen = 2;
            }
            else if (item.equals(Messages.screenZero)) {
                screen = 0;
            }
            params.setInt("SCREEN", screen);
        }
        params.setBoolean("CONNBAR", this.connectionBarBox.isSelected());
        if ((item = this.colorDepthField.getSelectedItem()) != null) {
            int depth = 0;
            if (item.equals(Messages.colorDepthAuto)) {
                depth = 0;
            }
            else if (item.equals(Messages.colorDepth8)) {
                depth = 8;
            }
            else if (item.equals(Messages.colorDepth15)) {
                depth = 15;
            }
            else if (item.equals(Messages.colorDepth16)) {
                depth = 16;
            }
            else if (item.equals(Messages.colorDepth24)) {
                depth = 24;
            }
            else if (item.equals(Messages.colorDepth32)) {
                depth = 32;
            }
            params.setInt("COLORDEPTH", depth);
        }
        if ((item = this.clipboardField.getSelectedItem()) != null) {
            int clipboard = 0;
            if (item.equals(Messages.clipboardZero)) {
                clipboard = 0;
            }
            else if (item.equals(Messages.clipboardTwo)) {
                clipboard = 2;
            }
            else if (item.equals(Messages.clipboardOne)) {
                clipboard = 1;
            }
            params.setInt("CLIPBOARD", clipboard);
        }
        if ((item = this.autoLdmField.getSelectedItem()) != null) {
            String autoLdm = "no";
            if (item.equals(Messages.autoLdmMs)) {
                autoLdm = "ms";
            }
            else if (item.equals(Messages.autoLdmHob)) {
                autoLdm = "hob";
            }
            else if (item.equals(Messages.autoLdmNo)) {
                autoLdm = "no";
            }
            params.setString("AUTOLDM", autoLdm);
        }
        if ((item = this.audioOutDeviceField.getSelectedItem()) != null) {
            String audioOut = "no";
            if (item.equals(Messages.audioHobAudio)) {
                audioOut = "hobaudio";
            }
            else if (item.equals(Messages.audioRdpSound)) {
                audioOut = "rdpsound";
            }
            else if (item.equals(Messages.none)) {
                audioOut = "no";
            }
            params.setString("AUDIODEVOUT", audioOut);
        }
        if ((item = this.audioOutQualityField.getSelectedItem()) != null) {
            params.setString("AUDIOQUALITYOUT", audioQualityToName(item));
        }
        if ((item = this.audioInDeviceField.getSelectedItem()) != null) {
            String audioIn = "no";
            if (item.equals(Messages.audioHobAudio)) {
                audioIn = "hobaudio";
            }
            else if (item.equals(Messages.audioRdpSound)) {
                audioIn = "rdpsound";
            }
            else if (item.equals(Messages.none)) {
                audioIn = "no";
            }
            params.setString("AUDIODEVIN", audioIn);
        }
        if ((item = this.audioInQualityField.getSelectedItem()) != null) {
            params.setString("AUDIOQUALITYIN", audioQualityToName(item));
        }
        if ((item = this.autoMapPrinterField.getSelectedItem()) != null) {
            String mapPrinters = "no";
            if (item.equals(Messages.mapPrintersAll)) {
                mapPrinters = "all";
            }
            else if (item.equals(Messages.mapPrintersDefault)) {
                mapPrinters = "default";
            }
            else if (item.equals(Messages.mapPrintersNo)) {
                mapPrinters = "no";
            }
            params.setString("AUTOMAPPRT", mapPrinters);
        }
        params.setString("PRTREDIRECTOR", this.printerRedirectHobBox.isSelected() ? "hob" : "ms");
        params.setBoolean("TWAIN", this.twainBox.isSelected());
        params.setBoolean("SMARTCARD", this.smartCardBox.isSelected());
        return 0;
    }
    
    private static String audioQualityFromName(final String s) {
        if (s.equals("max")) {
            return Messages.qualityMax;
        }
        if (s.equals("high")) {
            return Messages.qualityHigh;
        }
        if (s.equals("medium")) {
            return Messages.qualityMedium;
        }
        if (s.equals("low")) {
            return Messages.qualityLow;
        }
        if (s.equals("min")) {
            return Messages.qualityMin;
        }
        return Messages.qualityAuto;
    }
    
    private static String audioQualityToName(final String s) {
        if (s.equals(Messages.qualityMax)) {
            return "max";
        }
        if (s.equals(Messages.qualityHigh)) {
            return "high";
        }
        if (s.equals(Messages.qualityMedium)) {
            return "medium";
        }
        if (s.equals(Messages.qualityLow)) {
            return "low";
        }
        if (s.equals(Messages.qualityMin)) {
            return "min";
        }
        return "auto";
    }
    
    protected final void loadCredentials(final ConnectionParams params) {
        final boolean isSelected = true;
        boolean hasUserId = isSelected;
        boolean hasDomain = isSelected;
        if (this.singleSignOnBox.isSelected()) {
            // account[0] = user id, account[1] = password, account[2] = domain
            final String[] account = new String[3];
            final int flags = params.getServiceHost().readAccount(account);
            params.setInt("_useaccount_flags", flags);
            // the account values are only taken over when this flag bit is set
            if ((flags & 0x20000000) != 0x0) {
                final String user = account[0];
                this.userIdField.setText(user);
                this.passwordField.setText(account[1]);
                final String domain = account[2];
                this.domainField.setText(domain);
                hasUserId = (user == null);
                hasDomain = (domain == null);
            }
        }
        else {
            this.userIdField.setText(params.getValue("USERID"));
            this.passwordField.setText(params.getValue("PASSWORD"));
            this.domainField.setText(params.getValue("DOMAIN"));
        }
        final TextComponent userIdField = this.userIdField;
        boolean editable = false;
        if (hasUserId) {
            editable = this.hasUserId;
        }
        userIdField.setEditable(editable);
        final TextComponent domainField = this.domainField;
        boolean editable2 = false;
        if (hasDomain) {
            editable2 = this.hasDomain;
        }
        domainField.setEditable(editable2);
    }
    
    protected final void updateEnabledStates() {
        this.windowModeField.setFocusable(this.windowSizeBox.isSelected() && this.windowSizeBox.hasFocus());
        final boolean selected = this.sessionSizeBox.isSelected();
        this.sessionWidthField.setEditable(selected && this.hasSessionWidth);
        this.sessionHeightField.setEditable(selected && this.hasSessionHeight);
        final boolean selected2 = this.screenRatioBox.isSelected();
        this.screenRatioXField.setEditable(selected2 && this.hasScreenRatioX);
        this.screenRatioYField.setEditable(selected2 && this.hasScreenRatioY);
    }
    
    static {
        SessionSettingsBase.FALSE_VALUE = new Integer(0);
        SessionSettingsBase.TRUE_VALUE = new Integer(1);
    }
}
