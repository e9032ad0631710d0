/*
 * Lays out a panel for connection settings and keeps its widgets in step with ConnectionParams,
 * which is read and written by string keys. applyArguments fills each combo box with only the
 * choices that the key's adjustment values permit, and it installs text formatters. loadSettings
 * then decides which widgets are enabled and which values are selected, and saveSettings checks
 * the text fields and turns the selected display strings back into parameter values. loadSettings
 * stores per-field "has" flags that updateEnabledStates and loadCredentials read later. The combo
 * selections are always matched by the same HltcSettings display strings that applyArguments adds.
 */
package hob.rdpsound;

import app.awt.ComboComponent;
import app.awt.ComponentBuilder;
import app.awt.NativeHandleNode;
import app.awt.ReadOnlyText;
import app.awt.SelectableComponent;
import app.awt.TextComponent;
import app.fileio.StringUtil;

/**
 * Subclasses create and lay out the widgets in the protected fields. The methods here assume that
 * every one of those fields is already non-null, because they dereference them without checks.
 */
abstract class SessionSettingsBase {
    /**
     * Parent node handed to DialogActions.sendError whenever saveSettings validates a text field.
     */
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
    /**
     * Records whether each parameter was enabled, as loadSettings found it, with seamless startup
     * mode already taken into account. updateEnabledStates and loadCredentials combine these flags
     * with the current box selections, so a field becomes editable only when both allow it.
     */
    private boolean hasUserId;
    private boolean hasDomain;
    private boolean hasScreenRatioX;
    private boolean hasScreenRatioY;
    private boolean hasSessionWidth;
    private boolean hasSessionHeight;
    /**
     * Boxed flag passed to sendError for the credential fields (user, password, domain).
     * TRUE_VALUE is passed for the four numeric size and ratio fields. Both are created in the
     * static initializer at the end of the class.
     */
    private static Integer FALSE_VALUE;
    
    private static Integer TRUE_VALUE;
    
    /**
     * Restricts every combo box to the options that the parameter's adjustment values allow, and
     * items are added in the order written here. For example, if COLORDEPTH allows only 16 and 24,
     * the list holds just textAS then textAT. The method adds items without clearing the boxes
     * first, so calling it twice would list each option twice.
     */
    protected final void applyArguments(final ConnectionParams params) {
        final String[] layouts = params.getAdjustmentValues("KEYBOARDLAYOUT");
        int n;
        // keyboardLayouts holds pairs of display name and layout key
        for (int count = HltcSettings.textS.length >> 1, i = 0; i < count; ++i) {
            n = i << 1;
            final String display = HltcSettings.textS[n];
            final String name = HltcSettings.textS[n + 1];
            if (ConnectionParams.containsValue(layouts, name, true)) {
                this.keyboardLayoutField.addItem(display);
            }
        }
        // Hook values 0 to 3 each map to one display string, and none is added unless it is
        // listed.
        final String[] keyboardHooks = params.getAdjustmentValues("KEYBOARDHOOK");
        if (ConnectionParams.containsInt(keyboardHooks, 0)) {
            this.keyboardHookField.addItem(HltcSettings.none);
        }
        if (ConnectionParams.containsInt(keyboardHooks, 1)) {
            this.keyboardHookField.addItem(HltcSettings.keypadChoiceFirst);
        }
        if (ConnectionParams.containsInt(keyboardHooks, 2)) {
            this.keyboardHookField.addItem(HltcSettings.keypadChoiceSecond);
        }
        if (ConnectionParams.containsInt(keyboardHooks, 3)) {
            this.keyboardHookField.addItem(HltcSettings.keypadChoiceThird);
        }
        final String[] windows = params.getAdjustmentValues("WINDOW");
        if (ConnectionParams.containsString(windows, "maximized")) {
            this.windowModeField.addItem(HltcSettings.textN2);
        }
        if (ConnectionParams.containsString(windows, "fullscreen")) {
            this.windowModeField.addItem(HltcSettings.textO2);
        }
        // The applet window mode is offered only when the connection is shared and "applet" is
        // also allowed. This matches the same condition in loadSettings, so an applet window can
        // never be selected when it is not listed.
        if (params.isSharedConnection() && ConnectionParams.containsString(windows, "applet")) {
            this.windowModeField.addItem(HltcSettings.textM2);
        }
        if (ConnectionParams.containsString(windows, "frame")) {
            // When "frame" is allowed, the predefined resolutions are added in bulk. loadSettings
            // and saveSettings both look up these same strings to turn them into a width and
            // height.
            ComponentBuilder.addAll(this.windowModeField, HltcSettings.resolutionOptions);
        }
        final String[] screens = params.getAdjustmentValues("SCREEN");
        // Screen value -1 is added first, so the list order is -1, 1, 2, 0 and not numeric order.
        if (ConnectionParams.containsInt(screens, -1)) {
            this.screenModeField.addItem(HltcSettings.textEE);
        }
        if (ConnectionParams.containsInt(screens, 1)) {
            this.screenModeField.addItem(HltcSettings.textEF);
        }
        if (ConnectionParams.containsInt(screens, 2)) {
            this.screenModeField.addItem(HltcSettings.textEG);
        }
        if (ConnectionParams.containsInt(screens, 0)) {
            this.screenModeField.addItem(HltcSettings.textEH);
        }
        final String[] colors = params.getAdjustmentValues("COLORDEPTH");
        if (ConnectionParams.containsInt(colors, 0)) {
            this.colorDepthField.addItem(HltcSettings.textAP);
        }
        if (ConnectionParams.containsInt(colors, 8)) {
            this.colorDepthField.addItem(HltcSettings.textAQ);
        }
        if (ConnectionParams.containsInt(colors, 15)) {
            this.colorDepthField.addItem(HltcSettings.textAR);
        }
        if (ConnectionParams.containsInt(colors, 16)) {
            this.colorDepthField.addItem(HltcSettings.textAS);
        }
        if (ConnectionParams.containsInt(colors, 24)) {
            this.colorDepthField.addItem(HltcSettings.textAT);
        }
        if (ConnectionParams.containsInt(colors, 32)) {
            this.colorDepthField.addItem(HltcSettings.textAU);
        }
        final String[] clips = params.getAdjustmentValues("CLIPBOARD");
        // Clipboard options are listed in the order 2, 1, 0.
        if (ConnectionParams.containsInt(clips, 2)) {
            this.clipboardField.addItem(HltcSettings.textEI);
        }
        if (ConnectionParams.containsInt(clips, 1)) {
            this.clipboardField.addItem(HltcSettings.textEJ);
        }
        if (ConnectionParams.containsInt(clips, 0)) {
            this.clipboardField.addItem(HltcSettings.textEK);
        }
        final String[] autoLdms = params.getAdjustmentValues("AUTOLDM");
        if (ConnectionParams.containsString(autoLdms, "ms")) {
            this.autoLdmField.addItem(HltcSettings.textET);
        }
        if (ConnectionParams.containsString(autoLdms, "hob")) {
            this.autoLdmField.addItem(HltcSettings.textEU);
        }
        if (ConnectionParams.containsString(autoLdms, "no")) {
            this.autoLdmField.addItem(HltcSettings.textEV);
        }
        final String[] audioDevs = params.getAdjustmentValues("AUDIODEVOUT");
        if (ConnectionParams.containsString(audioDevs, "no")) {
            this.audioOutDeviceField.addItem(HltcSettings.none);
        }
        if (ConnectionParams.containsString(audioDevs, "rdpsound")) {
            this.audioOutDeviceField.addItem(HltcSettings.textEP);
        }
        if (ConnectionParams.containsString(audioDevs, "hobaudio")) {
            this.audioOutDeviceField.addItem(HltcSettings.textEQ);
        }
        final String[] audioQualities = params.getAdjustmentValues("AUDIOQUALITYOUT");
        if (ConnectionParams.containsString(audioQualities, "auto")) {
            this.audioOutQualityField.addItem(HltcSettings.textAX);
        }
        if (ConnectionParams.containsString(audioQualities, "min")) {
            this.audioOutQualityField.addItem(HltcSettings.textAY);
        }
        if (ConnectionParams.containsString(audioQualities, "low")) {
            this.audioOutQualityField.addItem(HltcSettings.textAZ);
        }
        if (ConnectionParams.containsString(audioQualities, "medium")) {
            this.audioOutQualityField.addItem(HltcSettings.textBa);
        }
        if (ConnectionParams.containsString(audioQualities, "high")) {
            this.audioOutQualityField.addItem(HltcSettings.textBb);
        }
        if (ConnectionParams.containsString(audioQualities, "max")) {
            this.audioOutQualityField.addItem(HltcSettings.textBc);
        }
        final String[] inDevs = params.getAdjustmentValues("AUDIODEVIN");
        if (ConnectionParams.containsString(inDevs, "no")) {
            this.audioInDeviceField.addItem(HltcSettings.none);
        }
        if (ConnectionParams.containsString(inDevs, "rdpsound")) {
            this.audioInDeviceField.addItem(HltcSettings.textEP);
        }
        if (ConnectionParams.containsString(inDevs, "hobaudio")) {
            this.audioInDeviceField.addItem(HltcSettings.textEQ);
        }
        final String[] inQualities = params.getAdjustmentValues("AUDIOQUALITYIN");
        if (ConnectionParams.containsString(inQualities, "auto")) {
            this.audioInQualityField.addItem(HltcSettings.textAX);
        }
        if (ConnectionParams.containsString(inQualities, "min")) {
            this.audioInQualityField.addItem(HltcSettings.textAY);
        }
        if (ConnectionParams.containsString(inQualities, "low")) {
            this.audioInQualityField.addItem(HltcSettings.textAZ);
        }
        if (ConnectionParams.containsString(inQualities, "medium")) {
            this.audioInQualityField.addItem(HltcSettings.textBa);
        }
        if (ConnectionParams.containsString(inQualities, "high")) {
            this.audioInQualityField.addItem(HltcSettings.textBb);
        }
        if (ConnectionParams.containsString(inQualities, "max")) {
            this.audioInQualityField.addItem(HltcSettings.textBc);
        }
        final String[] mappings = params.getAdjustmentValues("AUTOMAPPRT");
        if (ConnectionParams.containsString(mappings, "no")) {
            this.autoMapPrinterField.addItem(HltcSettings.textS2);
        }
        if (ConnectionParams.containsString(mappings, "all")) {
            this.autoMapPrinterField.addItem(HltcSettings.textT2);
        }
        if (ConnectionParams.containsString(mappings, "default")) {
            this.autoMapPrinterField.addItem(HltcSettings.textU2);
        }
        // hasDomain is set here and set again in loadSettings. In both places it comes from
        // isEnabled("DOMAIN").
        final String[] domains = params.getAdjustmentValues("DOMAIN");
        this.hasDomain = params.isEnabled("DOMAIN");
        final boolean hasPassword = params.isForced("USERID");
        // A domain counts as valid when the domain parameter is disabled, or when its adjustment
        // list passes isValidList.
        final boolean hasValidDomain = !this.hasDomain || ConnectionParams.isValidList(domains);
        // Picks one of four user-id formatters from two questions. Is USERID forced (the
        // "required" variants)? And is the domain valid? If it is not, the domain-qualified
        // variant is used. For example, a forced USERID with an invalid enabled domain list gets
        // requiredDomainUserFormat.
        this.userIdField.setFormatter(hasPassword ? (hasValidDomain ? HltcSettings.requiredUserFormat : HltcSettings.requiredDomainUserFormat) : (hasValidDomain ? HltcSettings.userFormat : HltcSettings.domainUserFormat), null);
        // Password and domain receive the required-text formatter only when they are forced;
        // otherwise their formatters are left as they were.
        if (params.isForced("PASSWORD")) {
            this.passwordField.setFormatter(HltcSettings.requiredTextFormat, null);
        }
        if (params.isForced("DOMAIN")) {
            this.domainField.setFormatter(HltcSettings.requiredTextFormat, null);
        }
        // Width, height and the two ratio fields share portFormat, each with its own value range.
        // The two ratio fields share valueRangeC.
        this.sessionWidthField.setFormatter(HltcSettings.portFormat, HltcSettings.valueRangeA);
        this.sessionHeightField.setFormatter(HltcSettings.portFormat, HltcSettings.valueRangeB);
        this.screenRatioXField.setFormatter(HltcSettings.portFormat, HltcSettings.valueRangeC);
        this.screenRatioYField.setFormatter(HltcSettings.portFormat, HltcSettings.valueRangeC);
    }
    
    /**
     * Returns false, and touches no widget, when no negotiation is needed, when pending flags are
     * nonzero, or when type is 3 or 4. Returns true otherwise. When skipLoad is true, the widgets
     * are also left alone, but the method still returns true. The parameters n and m are not read.
     */
    public boolean loadSettings(final ConnectionParams params, final boolean skipLoad, final int type, final int n, final int m) {
        if (!params.needsNegotiation() || params.getPendingFlags() != 0) {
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
            // Enablement comes first: isEnabled decides whether each check box or combo can take
            // focus, and whether each text field is editable.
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
            // In seamless startup mode, the session size, screen ratio, screen mode and connection
            // bar controls are all disabled, whatever their own enable flags say.
            final boolean seamless = connectionParams.equalsValue("STARTUPMODE", "seamless");
            final boolean hasSessionWidth = !seamless && connectionParams.isEnabled("SESSIONWIDTH");
            final boolean hasSessionHeight = !seamless && connectionParams.isEnabled("SESSIONHEIGHT");
            sessionSettingsBase.sessionWidthField.setEditable(hasSessionWidth);
            sessionSettingsBase.sessionHeightField.setEditable(hasSessionHeight);
            // Both size-choice boxes stay usable if either the width or the height parameter is
            // enabled.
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
            // The two printer-redirect boxes need the PRTREDIRECTOR parameter to be enabled, and
            // also need "hob" or "ms" respectively in its adjustment list.
            sessionSettingsBase.printerRedirectHobBox.setFocusable(enabled && ConnectionParams.containsString(adjustmentValues, "hob"));
            sessionSettingsBase.printerRedirectMsBox.setFocusable(enabled && ConnectionParams.containsString(adjustmentValues, "ms"));
            sessionSettingsBase.twainBox.setFocusable(connectionParams.isEnabled("TWAIN"));
            sessionSettingsBase.smartCardBox.setFocusable(connectionParams.isEnabled("SMARTCARD"));
            // These flags must be stored before loadCredentials and updateEnabledStates run below,
            // because both read them.
            sessionSettingsBase.hasScreenRatioX = hasScreenRatioX;
            sessionSettingsBase.hasScreenRatioY = hasScreenRatioY;
            sessionSettingsBase.hasSessionWidth = hasSessionWidth;
            sessionSettingsBase.hasSessionHeight = hasSessionHeight;
            this.autoLogonBox.setSelected(params.isSetToYes("AUTOLOGON"));
            this.singleSignOnBox.setSelected(params.isSetToYes("SINGLESIGNON"));
            // Sets the credential fields from the parameters (empty when unset). loadCredentials
            // below then overwrites them.
            this.userIdField.setText(params.getOrDefault("USERID", ""));
            this.passwordField.setText(params.getOrDefault("PASSWORD", ""));
            this.domainField.setText(params.getOrDefault("DOMAIN", ""));
            // Must run after singleSignOnBox has been selected two lines above, because it reads
            // that selection to choose between the account service and the plain parameters.
            this.loadCredentials(params);
            int layoutIndex;
            // findIndex finds the stored layout key, default "default", in the pair array. The
            // entry one position before it is that pair's display name, which is the string the
            // combo holds. If the key is not found, no layout is selected.
            if ((layoutIndex = StringUtil.findIndex(HltcSettings.textS, params.getOrDefault("KEYBOARDLAYOUT", "default"))) >= 0) {
                this.keyboardLayoutField.setSelectedItem(HltcSettings.textS[layoutIndex - 1]);
            }
            // Hook values 1 to 3 select their matching entry. Any other value, including the
            // default 0, selects none.
            switch (params.getInt("KEYBOARDHOOK", 0)) {
                case 1: {
                    this.keyboardHookField.setSelectedItem(HltcSettings.keypadChoiceFirst);
                    break;
                }
                case 2: {
                    this.keyboardHookField.setSelectedItem(HltcSettings.keypadChoiceSecond);
                    break;
                }
                case 3: {
                    this.keyboardHookField.setSelectedItem(HltcSettings.keypadChoiceThird);
                    break;
                }
                default: {
                    this.keyboardHookField.setSelectedItem(HltcSettings.none);
                    break;
                }
            }
            String lowerCase;
            // The window mode is compared in lowercase, so "FullScreen" and "fullscreen" both
            // select textO2.
            final String windowMode = lowerCase = params.getOrDefault("WINDOW", "").toLowerCase();
            if (lowerCase.equals("fullscreen")) {
                this.windowSizeBox.setSelected(true);
                this.windowModeField.setSelectedItem(HltcSettings.textO2);
            }
            else if (windowMode.equals("maximized")) {
                this.windowSizeBox.setSelected(true);
                this.windowModeField.setSelectedItem(HltcSettings.textN2);
            }
            else if (params.isSharedConnection() && windowMode.equals("applet")) {
                this.windowSizeBox.setSelected(true);
                this.windowModeField.setSelectedItem(HltcSettings.textM2);
            }
            else {
                // When no named window mode matches, the ratios are read first, clamped to 0 to
                // 400. Only when both are 0 does the code fall back to an explicit session size.
                int ratioX = params.getIntClamped("SCREENRATIOX", 0, 0, 400);
                int ratioY = params.getIntClamped("SCREENRATIOY", 0, 0, 400);
                if (ratioX <= 0 && ratioY <= 0) {
                    final int width = params.getInt("SESSIONWIDTH", 800);
                    final int height = params.getInt("SESSIONHEIGHT", 600);
                    final int sizeIndex;
                    // Builds "width x height" and looks it up among the predefined resolutions.
                    // With no size parameters this gives "800 x 600". If that string is listed,
                    // the window-size box is selected with that item; otherwise the custom width
                    // and height fields are filled.
                    if ((sizeIndex = StringUtil.indexOf((Object[]) HltcSettings.resolutionOptions, (Object) new StringBuffer().append(width).append(" x ").append(height).toString())) >= 0) {
                        final String sizeItem = HltcSettings.resolutionOptions[sizeIndex];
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
                    // A single positive ratio is copied to the other side. For example,
                    // SCREENRATIOX 0 with SCREENRATIOY 150 shows 150 and 150.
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
            // Screen value 1 is the default, and any value other than -1, 0 or 2 also falls back
            // to textEF.
            switch (params.getInt("SCREEN", 1)) {
                case -1: {
                    screenModeItem = HltcSettings.textEE;
                    break;
                }
                case 0: {
                    screenModeItem = HltcSettings.textEH;
                    break;
                }
                case 2: {
                    screenModeItem = HltcSettings.textEG;
                    break;
                }
                default: {
                    screenModeItem = HltcSettings.textEF;
                    break;
                }
            }
            this.screenModeField.setSelectedItem(screenModeItem);
            // The connection bar is selected unless CONNBAR is explicitly set to no, so an unset
            // value counts as on.
            this.connectionBarBox.setSelected(!params.isSetToNo("CONNBAR"));
            // Runs after the window-size, session-size and ratio boxes have been selected above,
            // so that the matching text fields pick up the right editable state.
            this.updateEnabledStates();
            String colorDepthItem;
            // Unset or unlisted color depths select textAP, the entry that stands for value 0.
            switch (params.getInt("COLORDEPTH", 0)) {
                case 8: {
                    colorDepthItem = HltcSettings.textAQ;
                    break;
                }
                case 15: {
                    colorDepthItem = HltcSettings.textAR;
                    break;
                }
                case 16: {
                    colorDepthItem = HltcSettings.textAS;
                    break;
                }
                case 24: {
                    colorDepthItem = HltcSettings.textAT;
                    break;
                }
                case 32: {
                    colorDepthItem = HltcSettings.textAU;
                    break;
                }
                default: {
                    colorDepthItem = HltcSettings.textAP;
                    break;
                }
            }
            this.colorDepthField.setSelectedItem(colorDepthItem);
            switch (params.getInt("CLIPBOARD", 0)) {
                case 1: {
                    this.clipboardField.setSelectedItem(HltcSettings.textEJ);
                    break;
                }
                case 2: {
                    this.clipboardField.setSelectedItem(HltcSettings.textEI);
                    break;
                }
                default: {
                    this.clipboardField.setSelectedItem(HltcSettings.textEK);
                    break;
                }
            }
            // An unset AUTOLDM defaults to "no". Any value other than "ms" or "hob" also selects
            // textEV.
            if ((lowerCase = params.getOrDefault("AUTOLDM", "no").toLowerCase()).equals("ms")) {
                this.autoLdmField.setSelectedItem(HltcSettings.textET);
            }
            else if (lowerCase.equals("hob")) {
                this.autoLdmField.setSelectedItem(HltcSettings.textEU);
            }
            else {
                this.autoLdmField.setSelectedItem(HltcSettings.textEV);
            }
            // The audio devices start at none and the qualities at textAX. Only the recognised
            // device names "rdpsound" and "hobaudio" replace these defaults.
            String audioDevOutItem = HltcSettings.none;
            String audioQualityOutItem = HltcSettings.textAX;
            String audioDevInItem = HltcSettings.none;
            String audioQualityInItem = HltcSettings.textAX;
            if ((lowerCase = params.getOrDefault("AUDIODEVOUT", "no").toLowerCase()).equals("rdpsound")) {
                audioDevOutItem = HltcSettings.textEP;
            }
            else if (lowerCase.equals("hobaudio")) {
                audioDevOutItem = HltcSettings.textEQ;
            }
            if ((lowerCase = params.getOrDefault("AUDIODEVIN", "no").toLowerCase()).equals("rdpsound")) {
                audioDevInItem = HltcSettings.textEP;
            }
            else if (lowerCase.equals("hobaudio")) {
                audioDevInItem = HltcSettings.textEQ;
            }
            final String qualityOut = params.getOrDefault("AUDIOQUALITYOUT", "auto");
            final String qualityIn = params.getOrDefault("AUDIOQUALITYIN", "auto");
            this.audioOutDeviceField.setSelectedItem(audioDevOutItem);
            this.audioOutQualityField.setSelectedItem(audioQualityFromName(qualityOut.toLowerCase()));
            this.audioInDeviceField.setSelectedItem(audioDevInItem);
            this.audioInQualityField.setSelectedItem(audioQualityFromName(qualityIn.toLowerCase()));
            // "all" and "yes" both select textT2, and "default" selects textU2. Anything else,
            // including an empty value, selects textS2.
            if (!(lowerCase = params.getOrDefault("AUTOMAPPRT", "").toLowerCase()).equals("all") && !lowerCase.equals("yes")) {
                if (lowerCase.equals("default")) {
                    this.autoMapPrinterField.setSelectedItem(HltcSettings.textU2);
                }
                else {
                    this.autoMapPrinterField.setSelectedItem(HltcSettings.textS2);
                }
            }
            else {
                this.autoMapPrinterField.setSelectedItem(HltcSettings.textT2);
            }
            // Only the exact value "hob" selects the HOB box. Every other value, or no value,
            // selects the MS box.
            if (params.equalsValue("PRTREDIRECTOR", "hob")) {
                this.printerRedirectHobBox.setSelected(true);
            }
            else {
                this.printerRedirectMsBox.setSelected(true);
            }
            this.twainBox.setSelected(params.isSetToYes("TWAIN"));
            this.smartCardBox.setSelected(params.isSetToYes("SMARTCARD"));
        }
        return true;
    }
    
    /**
     * Sends status 6 and then status 1 to the session UI before refreshing it. The dialogActions
     * argument is not read.
     */
    public final void writeHeader(final SessionUi sessionUi, final DialogActions dialogActions) {
        sessionUi.setStatus(6);
        sessionUi.setStatus(1);
        sessionUi.refresh();
    }
    
    public final void reset() {
    }
    
    /**
     * Always reports 0, whatever the parameters.
     */
    public final int getFlags(final ConnectionParams connectionParams, final int n) {
        return 0;
    }
    
    /**
     * Returns 2 as soon as any of the seven text fields fails sendError (a null result). It
     * returns 0 after writing. All seven checks run before the first put, so a failed check leaves
     * params untouched. Fields are checked in a fixed order, so the first invalid field stops the
     * check.
     */
    public final int saveSettings(final ConnectionParams params, final int n) {
        final String userId;
        if ((userId = DialogActions.sendError(this.userIdField, HltcSettings.userLabel, this.owner, SessionSettingsBase.FALSE_VALUE)) == null) {
            return 2;
        }
        final String password;
        if ((password = DialogActions.sendError(this.passwordField, HltcSettings.textI, this.owner, SessionSettingsBase.FALSE_VALUE)) == null) {
            return 2;
        }
        final String domain;
        if ((domain = DialogActions.sendError(this.domainField, HltcSettings.textI, this.owner, SessionSettingsBase.FALSE_VALUE)) == null) {
            return 2;
        }
        final String sessionWidthText;
        if ((sessionWidthText = DialogActions.sendError(this.sessionWidthField, HltcSettings.textV, this.owner, SessionSettingsBase.TRUE_VALUE)) == null) {
            return 2;
        }
        final String sessionHeightText;
        if ((sessionHeightText = DialogActions.sendError(this.sessionHeightField, HltcSettings.textW, this.owner, SessionSettingsBase.TRUE_VALUE)) == null) {
            return 2;
        }
        final String ratioXText;
        if ((ratioXText = DialogActions.sendError(this.screenRatioXField, HltcSettings.textV, this.owner, SessionSettingsBase.TRUE_VALUE)) == null) {
            return 2;
        }
        final String ratioYText;
        if ((ratioYText = DialogActions.sendError(this.screenRatioYField, HltcSettings.textW, this.owner, SessionSettingsBase.TRUE_VALUE)) == null) {
            return 2;
        }
        params.putBoolean("AUTOLOGON", this.autoLogonBox.isSelected());
        params.putBoolean("SINGLESIGNON", this.singleSignOnBox.isSelected());
        // The user id and domain go through hasCredentials instead of direct puts, and the
        // password is stored as a plain string.
        params.hasCredentials(userId, domain);
        params.putString("PASSWORD", password);
        String item;
        int layoutIndex;
        // The layout key is the entry just after the chosen display name in the pair array. If
        // nothing is selected, or the name is not found, KEYBOARDLAYOUT keeps its old value.
        if ((item = this.keyboardLayoutField.getSelectedItem()) != null && (layoutIndex = StringUtil.indexOfString(HltcSettings.textS, item)) >= 0) {
            params.putString("KEYBOARDLAYOUT", HltcSettings.textS[layoutIndex + 1]);
        }
        // A selected item that matches none of the three keypad choices, such as none, is written
        // as 0.
        int hookMode = 0;
        if ((item = this.keyboardHookField.getSelectedItem()) != null) {
            if (item.equals(HltcSettings.keypadChoiceFirst)) {
                hookMode = 1;
            }
            else if (item.equals(HltcSettings.keypadChoiceSecond)) {
                hookMode = 2;
            }
            else if (item.equals(HltcSettings.keypadChoiceThird)) {
                hookMode = 3;
            }
            params.putInt("KEYBOARDHOOK", hookMode);
        }
        // -1 marks "no explicit size chosen". The frame block below writes a size only when both
        // values end up positive.
        int width = -1;
        int height = -1;
        if (this.windowSizeBox.isSelected()) {
            if ((item = this.windowModeField.getSelectedItem()) != null) {
                if (item.equals(HltcSettings.textO2)) {
                    params.putString("WINDOW", "fullscreen");
                }
                else if (item.equals(HltcSettings.textN2)) {
                    params.putString("WINDOW", "maximized");
                }
                else if (item.equals(HltcSettings.textM2)) {
                    // The applet mode stores the connection's current session width and height as
                    // reported by params, not values typed into the size fields.
                    params.putString("WINDOW", "applet");
                    params.putInt("SESSIONWIDTH", params.getSessionWidth());
                    params.putInt("SESSIONHEIGHT", params.getSessionHeight());
                }
                else if (StringUtil.indexOf((Object[]) HltcSettings.resolutionOptions, (Object) item) >= 0) {
                    final int[] size;
                    // A predefined resolution is converted by parseResolution. Index 0 of the
                    // result is used as the width and index 1 as the height, and both are then
                    // written by the frame block below.
                    width = (size = HltcSettings.parseResolution(item))[0];
                    height = size[1];
                }
            }
        }
        else if (this.sessionSizeBox.isSelected()) {
            // Text that does not parse becomes -1, which stops the size from being written.
            width = StringUtil.parseInt(sessionWidthText, 10, -1);
            height = StringUtil.parseInt(sessionHeightText, 10, -1);
        }
        else if (this.screenRatioBox.isSelected()) {
            final int ratioX;
            // The ratio mode writes anything only when both ratios parse to positive numbers;
            // otherwise WINDOW and the ratios keep their previous values.
            if ((ratioX = StringUtil.parseInt(ratioXText, 10, 0)) > 0) {
                final int ratioY = StringUtil.parseInt(ratioYText, 10, 0);
                if (ratioY > 0) {
                    params.putString("WINDOW", "frame");
                    params.putInt("SCREENRATIOX", ratioX);
                    params.putInt("SCREENRATIOY", ratioY);
                }
            }
        }
        // An explicit size wins over ratios. It sets WINDOW to frame and clears both ratio keys by
        // storing null. For example, choosing 1024 and 768 writes those two numbers and removes
        // SCREENRATIOX and SCREENRATIOY.
        if (width > 0 && height > 0) {
            params.putString("WINDOW", "frame");
            params.putInt("SESSIONWIDTH", width);
            params.putInt("SESSIONHEIGHT", height);
            params.putString("SCREENRATIOX", (String)null);
            params.putString("SCREENRATIOY", (String)null);
        }
        if ((item = this.screenModeField.getSelectedItem()) != null) {
            // An unmatched item is written as 1, the same default that loadSettings applies.
            int screen = 1;
            if (item.equals(HltcSettings.textEE)) {
                screen = -1;
            }
            else if (item.equals(HltcSettings.textEF)) {
                screen = 1;
            }
            else if (item.equals(HltcSettings.textEG)) {
                screen = 2;
            }
            else if (item.equals(HltcSettings.textEH)) {
                screen = 0;
            }
            params.putInt("SCREEN", screen);
        }
        params.putBoolean("CONNBAR", this.connectionBarBox.isSelected());
        if ((item = this.colorDepthField.getSelectedItem()) != null) {
            // Each display string maps back to the depth that applyArguments paired it with. An
            // unmatched item is written as 0.
            int depth = 0;
            if (item.equals(HltcSettings.textAP)) {
                depth = 0;
            }
            else if (item.equals(HltcSettings.textAQ)) {
                depth = 8;
            }
            else if (item.equals(HltcSettings.textAR)) {
                depth = 15;
            }
            else if (item.equals(HltcSettings.textAS)) {
                depth = 16;
            }
            else if (item.equals(HltcSettings.textAT)) {
                depth = 24;
            }
            else if (item.equals(HltcSettings.textAU)) {
                depth = 32;
            }
            params.putInt("COLORDEPTH", depth);
        }
        if ((item = this.clipboardField.getSelectedItem()) != null) {
            // The mapping is the reverse of loadSettings: textEK gives 0, textEI gives 2, and
            // textEJ gives 1.
            int clipboard = 0;
            if (item.equals(HltcSettings.textEK)) {
                clipboard = 0;
            }
            else if (item.equals(HltcSettings.textEI)) {
                clipboard = 2;
            }
            else if (item.equals(HltcSettings.textEJ)) {
                clipboard = 1;
            }
            params.putInt("CLIPBOARD", clipboard);
        }
        if ((item = this.autoLdmField.getSelectedItem()) != null) {
            String autoLdm = "no";
            if (item.equals(HltcSettings.textET)) {
                autoLdm = "ms";
            }
            else if (item.equals(HltcSettings.textEU)) {
                autoLdm = "hob";
            }
            else if (item.equals(HltcSettings.textEV)) {
                autoLdm = "no";
            }
            params.putString("AUTOLDM", autoLdm);
        }
        if ((item = this.audioOutDeviceField.getSelectedItem()) != null) {
            // An unmatched item is written as "no". The same rule applies to the input device
            // below.
            String audioOut = "no";
            if (item.equals(HltcSettings.textEQ)) {
                audioOut = "hobaudio";
            }
            else if (item.equals(HltcSettings.textEP)) {
                audioOut = "rdpsound";
            }
            else if (item.equals(HltcSettings.none)) {
                audioOut = "no";
            }
            params.putString("AUDIODEVOUT", audioOut);
        }
        if ((item = this.audioOutQualityField.getSelectedItem()) != null) {
            params.putString("AUDIOQUALITYOUT", audioQualityToName(item));
        }
        if ((item = this.audioInDeviceField.getSelectedItem()) != null) {
            String audioIn = "no";
            if (item.equals(HltcSettings.textEQ)) {
                audioIn = "hobaudio";
            }
            else if (item.equals(HltcSettings.textEP)) {
                audioIn = "rdpsound";
            }
            else if (item.equals(HltcSettings.none)) {
                audioIn = "no";
            }
            params.putString("AUDIODEVIN", audioIn);
        }
        if ((item = this.audioInQualityField.getSelectedItem()) != null) {
            params.putString("AUDIOQUALITYIN", audioQualityToName(item));
        }
        if ((item = this.autoMapPrinterField.getSelectedItem()) != null) {
            // textT2 is written as "all", not "yes", even though loadSettings accepts both values
            // for that entry.
            String mapPrinters = "no";
            if (item.equals(HltcSettings.textT2)) {
                mapPrinters = "all";
            }
            else if (item.equals(HltcSettings.textU2)) {
                mapPrinters = "default";
            }
            else if (item.equals(HltcSettings.textS2)) {
                mapPrinters = "no";
            }
            params.putString("AUTOMAPPRT", mapPrinters);
        }
        // Exactly one printer-redirect value is always written; any state other than the HOB box
        // being selected stores "ms".
        params.putString("PRTREDIRECTOR", this.printerRedirectHobBox.isSelected() ? "hob" : "ms");
        params.putBoolean("TWAIN", this.twainBox.isSelected());
        params.putBoolean("SMARTCARD", this.smartCardBox.isSelected());
        return 0;
    }
    
    /**
     * Turns a lowercase quality name into its display string. Unknown names, including "auto",
     * give textAX.
     */
    private static String audioQualityFromName(final String s) {
        if (s.equals("max")) {
            return HltcSettings.textBc;
        }
        if (s.equals("high")) {
            return HltcSettings.textBb;
        }
        if (s.equals("medium")) {
            return HltcSettings.textBa;
        }
        if (s.equals("low")) {
            return HltcSettings.textAZ;
        }
        if (s.equals("min")) {
            return HltcSettings.textAY;
        }
        return HltcSettings.textAX;
    }
    
    /**
     * The inverse of audioQualityFromName. Any string it does not recognise, including textAX, is
     * written as "auto".
     */
    private static String audioQualityToName(final String s) {
        if (s.equals(HltcSettings.textBc)) {
            return "max";
        }
        if (s.equals(HltcSettings.textBb)) {
            return "high";
        }
        if (s.equals(HltcSettings.textBa)) {
            return "medium";
        }
        if (s.equals(HltcSettings.textAZ)) {
            return "low";
        }
        if (s.equals(HltcSettings.textAY)) {
            return "min";
        }
        return "auto";
    }
    
    /**
     * Fills the credential fields either from the service host's stored account (when single
     * sign-on is selected) or from the raw parameters. It then sets whether the user-id and domain
     * fields are editable.
     */
    protected final void loadCredentials(final ConnectionParams params) {
        // Both fields are editable by default. This can change only in the single sign-on branch,
        // and only when the account flag bit is set.
        final boolean isSelected = true;
        boolean hasUserId = isSelected;
        boolean hasDomain = isSelected;
        if (this.singleSignOnBox.isSelected()) {
            // account[0] = user id, account[1] = password, account[2] = domain
            final String[] account = new String[3];
            final int flags = params.getServiceHost().getCredentials(account);
            // The flags returned by the service host are kept in the parameters under an internal
            // key, whether or not the account is used.
            params.putInt("_useaccount_flags", flags);
            // the account values are only taken over when this flag bit is set
            if ((flags & 0x20000000) != 0x0) {
                final String user = account[0];
                this.userIdField.setText(user);
                this.passwordField.setText(account[1]);
                final String domain = account[2];
                this.domainField.setText(domain);
                // After an account is taken over, a field stays editable only if the service
                // returned null for that value. If the service did supply a value, the field is
                // locked.
                hasUserId = (user == null);
                hasDomain = (domain == null);
            }
        }
        else {
            this.userIdField.setText(params.get("USERID"));
            this.passwordField.setText(params.get("PASSWORD"));
            this.domainField.setText(params.get("DOMAIN"));
        }
        final TextComponent userIdField = this.userIdField;
        boolean editable = false;
        // Editability also needs the stored enable flag that loadSettings set. So a disabled
        // USERID is never editable, even when the account did not supply a user.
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
    
    /**
     * Keeps the size and ratio inputs in step with the three radio-style boxes. Each text field is
     * editable only while its box is selected and its parameter was enabled.
     */
    protected final void updateEnabledStates() {
        // The window-mode combo can take focus only while the window-size box is both selected and
        // focused.
        this.windowModeField.setFocusable(this.windowSizeBox.isSelected() && this.windowSizeBox.hasFocus());
        final boolean selected = this.sessionSizeBox.isSelected();
        this.sessionWidthField.setEditable(selected && this.hasSessionWidth);
        this.sessionHeightField.setEditable(selected && this.hasSessionHeight);
        final boolean selected2 = this.screenRatioBox.isSelected();
        this.screenRatioXField.setEditable(selected2 && this.hasScreenRatioX);
        this.screenRatioYField.setEditable(selected2 && this.hasScreenRatioY);
    }
    
    static {
        // Runs once when the class loads, before any saveSettings call passes these values to
        // sendError.
        SessionSettingsBase.FALSE_VALUE = new Integer(0);
        SessionSettingsBase.TRUE_VALUE = new Integer(1);
    }
}
