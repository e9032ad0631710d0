/*
 * Builds a four-tab settings page in paint (logon, display, system resources, local resources),
 * then hands every created control to fields inherited from SessionSettingsBase and calls the
 * inherited applyArguments. Loading is delegated to the base class after the parameters are kept
 * in params. itemStateChanged uses those kept parameters when the single-sign-on box changes, and
 * refreshes enabled states when one of the three display radio buttons changes. close picks a help
 * page from the tab container's getFlags value. paint must run before any item event, since the
 * listeners and the base fields are only set there.
 */
package hob.rdpsound;

import app.awt.GridTrack;
import app.awt.TextComponent;
import app.awt.CellConstraints;
import app.awt.ComboComponent;
import app.awt.NativeWidget;
import app.awt.ReadOnlyText;
import app.awt.NativeHandleNode;
import app.awt.SelectableComponent;
import app.awt.ComponentBuilder;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** Builds the tabbed start option pages (logon, display, system and local resources).
 */
final class StartOptionsPage extends SessionSettingsBase implements
	ConnectionModule, ItemListener {
    
    /**
     * Kept by loadSettings so itemStateChanged can reload credentials; it stays null until
     * loadSettings has run.
     */
    private ConnectionParams params;


    public final void paint(NativeWidget parent, Object defpan,
	    ConnectionParams param) {
	ComponentBuilder layouter = parent.getContainer();
        // Local names do not always match their role; the assignments at the end of paint decide
        // which base field each control becomes, e.g. keyboardLabel becomes keyboardLayoutField
        // and printerField becomes audioInQualityField.
        TextComponent userIdField;
        ReadOnlyText passwordField;
        TextComponent domainField;
        ComboComponent keyboardLabel;
        ComboComponent keyboardField;
        ComboComponent monitorLabel;
        SelectableComponent monitorCheck;
        SelectableComponent monitorCheck2;
        SelectableComponent sessionCheck;
        TextComponent sessionWidthField;
        TextComponent sessionHeightField;
        TextComponent screenRatioXField;
        TextComponent screenRatioYField;
        ComboComponent screenRatioLabel;
        SelectableComponent paletteCheck;
        ComboComponent paletteLabel;
        ComboComponent clipboardLabel;
        ComboComponent diskDriveLabel;
        ComboComponent loudspeakerField;
        ComboComponent loudspeakerCheck;
        ComboComponent loudspeakerLabel;
        ComboComponent printerField;
        ComboComponent printerLabel;
        SelectableComponent printerCheck;
        SelectableComponent scannerCheck;
        SelectableComponent scannerLabel;
        SelectableComponent smartcardCheck;
        SelectableComponent passwordLogon;
        SelectableComponent startChoose;
        
	// insetsStd puts a 5-pixel margin around each tab's content, and insetsImage leaves 15 pixels
	// to the right of every group icon so the icon keeps a gap from the controls.
	Insets insetsStd = new Insets(5, 5, 5, 5);
	Insets insetsImage = new Insets(0, 0, 0, 15);
	NativeHandleNode pg = layouter.createTabs(parent, defpan);
        
        // Logon
        GridTrack shared;
        // The second track array repeats one GridTrack instance, weight 0.5, for both of its
        // slots; the same pattern is used again for the display tab.
        Object pan = layouter.gridLayout(new GridTrack[] { new GridTrack(1.0F, 0) },
        	new GridTrack[] { shared = new GridTrack(0.5F, 0), shared });
        NativeWidget panPage = layouter.addTab(pg, HltcSettings.textI, pan, insetsStd);
        
        CellConstraints lay;
        
        // Logon credentials
        {
            // Each tab starts a new CellConstraints, so its first group is placed at the origin;
            // advanceRow after each group moves the next group down within the same tab.
            lay = new CellConstraints(0, 0, 209);
            // The credentials group wraps an inner grid-bag panel anchored north-west with weight
            // 1.0 in both directions, so it fills the group cell.
            NativeWidget panInner = layouter.addPanel(
        	    layouter.addGroup(panPage, lay, layouter.gridBagLayout(), HltcSettings.textI),
        	    layouter.constraints(0, 0, 0, 0, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, null),
        	    layouter.gridBagLayout());
            lay.advanceRow();
            
            // Logon credentials --> Image
            {
        	// The icon sits in column 0 and spans six rows, so every control below starts at
        	// column 1.
        	layouter.addImage(panInner, layouter.constraints(0, 0, 1, 6, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insetsImage), "/hob/hltc/user1_lock.png"); //NON-NLS
            }
            
            // Labels use row without incrementing it and the following field uses row++, so each
            // label and field share a row before the counter moves on.
            int row = 0;
            
            // A width of 0 equals GridBagConstraints.REMAINDER, so each check box fills the rest
            // of its row.
            passwordLogon = layouter.addCheckBox(panInner, layouter.constraints(
        	    1, row++, 0, 1, GridBagConstraints.WEST), HltcSettings.textM);
            
            startChoose = layouter.addCheckBox(panInner, layouter.constraints(
        	    1, row++, 0, 1, GridBagConstraints.WEST), HltcSettings.textAI);
            
            layouter.addLabel(panInner, layouter.constraints(
        	    1, row, 1, 1, GridBagConstraints.WEST), HltcSettings.userLabel);
            
            // Text fields are 16 columns wide and are filled from param.getAdjustmentValues for
            // their key; the password field below gets no initial values.
            userIdField = layouter.addTextField(panInner,
        	    layouter.constraints(2, row++, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL),
        	    16, param.getAdjustmentValues("USERID")); //NON-NLS
            
            layouter.addLabel(panInner, layouter.constraints(
        	    1, row, 1, 1, GridBagConstraints.WEST), HltcSettings.passwordLabel);
            
            passwordField = layouter.addPasswordField(panInner,
        	    layouter.constraints(2, row++, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL), 16);
            
            layouter.addLabel(panInner, layouter.constraints(
        	    1, row, 1, 1, GridBagConstraints.WEST), HltcSettings.domainLabel);
            
            domainField = layouter.addTextField(panInner,
        	    layouter.constraints(2, row++, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL),
        	    16, param.getAdjustmentValues("DOMAIN")); //NON-NLS
        }
        
        // Keyboard
        {
            // Added with the same lay after advanceRow, so the keyboard group sits below the
            // credentials group on the logon tab.
            NativeWidget panKeyboard = layouter.addGroup(panPage, lay, layouter.gridBagLayout(), HltcSettings.textQ);
            lay.advanceRow();

            // Keyboard --> Image
            {
        	layouter.addImage(panKeyboard, layouter.constraints(0, 0, 1, 3, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insetsImage), "/hob/hltc/keyboard.png"); //NON-NLS
            }
            
            layouter.addLabel(panKeyboard, layouter.constraints(
        	    1, 0, 1, 1, GridBagConstraints.WEST), HltcSettings.textR);

            // The layout choice uses row 0 and the second choice uses row 1, with the keypad note
            // label beside it.
            keyboardLabel = layouter.addChoice(panKeyboard,
        	    layouter.constraints(2, 0, 0, 1, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
            
            layouter.addNoteLabel(panKeyboard,
        	    layouter.constraints(1, 1, 1), HltcSettings.keypadHintText);

            keyboardField = layouter.addChoice(panKeyboard,
        	    layouter.constraints(2, 1, 0, 1, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        }
        
        // Display
        NativeWidget panDisplay;
        {
            pan = layouter.gridLayout(new GridTrack[] { new GridTrack(1.0F, 0) },
        	    new GridTrack[] { shared = new GridTrack(0.5F, 0), shared });
            panDisplay = layouter.addTab(pg, HltcSettings.textJ, pan, insetsStd);
            
            // A fresh CellConstraints puts the display group at the top of the new tab,
            // independent of the logon tab's position.
            lay = new CellConstraints(0, 0, 209);
            NativeWidget panDisplay2 = layouter.addGroup(panDisplay, lay, layouter.gridBagLayout(), HltcSettings.textJ);
            lay.advanceRow();
            
            // Display --> Image
            {
        	layouter.addImage(panDisplay2, layouter.constraints(0, 0, 1, 6, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insetsImage), "/hob/hltc/monitor2.png"); //NON-NLS
            }
            
            int row = 0;

            // monitorCheck, monitorCheck2 and sessionCheck share this group, so only one of window
            // size, session size or screen ratio can be selected; each of them later triggers
            // updateEnabledStates.
            Object group = layouter.createGroup();
            monitorCheck = layouter.addRadioButton(panDisplay2,
        	    layouter.constraints(1, row++, 2, 1, GridBagConstraints.WEST), HltcSettings.textT, group);

            // Placed at row - 1 because row++ has already moved past the first radio; column 3 is
            // used because that radio spans columns 1 and 2.
            monitorLabel = layouter.addChoice(panDisplay2,
        	    layouter.constraints(3, row - 1, 0, 1, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
            
            monitorCheck2 = layouter.addRadioButton(panDisplay2,
            	    layouter.constraints(1, row++, 0, 1, GridBagConstraints.WEST), HltcSettings.textU, group);
            
            // The 30-pixel left indent sets the size fields under their radio button, and
            // insetsGap adds 5 pixels after the first field of each pair.
            Insets insetsIndent = new Insets(0, 30, 0, 0);
            Insets insetsGap = new Insets(0, 0, 0, 5);
            {
            	// A nested grid-bag panel holds label, width field (5 columns), label and height
            	// field on one line, and takes a full row of the display group.
            	NativeWidget pan2 = layouter.addPanel(panDisplay2, layouter.constraints(1, row++, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insetsIndent), layouter.gridBagLayout());

            	layouter.addLabel(pan2, layouter.constraints(
            			0, 0, 1, 0, GridBagConstraints.WEST), HltcSettings.textV);
            	
            	sessionWidthField = layouter.addTextField(pan2,
            			layouter.constraints(1, 0, 1, 0, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insetsGap), 
            			5, param.getAdjustmentValues("SESSIONWIDTH")); //NON-NLS
            	
            	layouter.addLabel(pan2, layouter.constraints(
            			2, 0, 1, 0, GridBagConstraints.WEST), HltcSettings.textW);

            	sessionHeightField = layouter.addTextField(pan2,
            			layouter.constraints(3, 0, 0, 0, 0.0, GridBagConstraints.WEST,
            					GridBagConstraints.NONE),
            					5, param.getAdjustmentValues("SESSIONHEIGHT")); //NON-NLS
            }
            
        	sessionCheck = layouter.addRadioButton(panDisplay2,
            	    layouter.constraints(1, row++, 0, 1, GridBagConstraints.WEST), HltcSettings.textY2, group);
            
            {
            	// Same two-field layout as the session size block, here for the screen ratio X and
            	// Y values.
            	NativeWidget pan2 = layouter.addPanel(panDisplay2, layouter.constraints(1, row++, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insetsIndent), layouter.gridBagLayout());

            	layouter.addLabel(pan2, layouter.constraints(
            			0, 0, 1, 0, GridBagConstraints.WEST), HltcSettings.textV);
            	
            	screenRatioXField = layouter.addTextField(pan2,
            			layouter.constraints(1, 0, 1, 0, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insetsGap), 
            			5, param.getAdjustmentValues("SCREENRATIOX")); //NON-NLS
            	
            	layouter.addLabel(pan2, layouter.constraints(
            			2, 0, 1, 0, GridBagConstraints.WEST), HltcSettings.textW);

            	screenRatioYField = layouter.addTextField(pan2,
            			layouter.constraints(3, 0, 0, 0, 0.0, GridBagConstraints.WEST,
            					GridBagConstraints.NONE),
            					5, param.getAdjustmentValues("SCREENRATIOY")); //NON-NLS
            }
            
            // The label and choice share one row, with a 20-pixel top inset separating them from
            // the radio block; only the choice increments row.
            layouter.addLabel(panDisplay2, layouter.constraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 0, 0, 0)), HltcSettings.textEX);
            
            screenRatioLabel = layouter.addChoice(panDisplay2, layouter.constraints(2, row++, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 0, 0, 0)));
            
            // Despite its local name, this check box becomes connectionBarBox.
            paletteCheck = layouter.addCheckBox(panDisplay2,
            	    layouter.constraints(1, row++, 0, 0, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0)), HltcSettings.textEY);
        }
        
        // Display/Palette
        {
            // It reuses the display tab's lay after advanceRow, so the palette group sits below
            // the display group on the same tab.
            NativeWidget panPalette = layouter.addGroup(panDisplay, lay, layouter.gridBagLayout(), HltcSettings.textEZ);
            lay.advanceRow();
            
            // Palette --> Image
            {
        	layouter.addImage(panPalette, layouter.constraints(0, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insetsImage), "/hob/hltc/palette.png"); //NON-NLS
            }

            layouter.addLabel(panPalette, layouter.constraints(
        	    1, 0, 1, 1, GridBagConstraints.WEST), HltcSettings.textAO);

            paletteLabel = layouter.addChoice(panPalette,
        	    layouter.constraints(2, 0, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL));
        }
        
        // System resources
        {
            // The third tab uses three tracks of weight 1.0, all one shared instance, and receives
            // clipboard, disk-drive and sound groups in that order.
            pan = layouter.gridLayout(new GridTrack[] { new GridTrack(1.0F, 0) },
        	    new GridTrack[] { shared = new GridTrack(1.0F, 0), shared, shared });
            NativeWidget panLocalHardware = layouter.addTab(pg, HltcSettings.textFa, pan, insetsStd);
            
            lay = new CellConstraints(0, 0, 209);
            NativeWidget panClipboard = layouter.addGroup(panLocalHardware, lay, layouter.gridBagLayout(), HltcSettings.textK);
            lay.advanceRow();
            
            // Clipboard --> Image
            {
        	layouter.addImage(panClipboard, layouter.constraints(0, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insetsImage), "/hob/hltc/clipboard.png"); //NON-NLS
            }

            // The group title string is reused as the label text with a colon appended.
            layouter.addLabel(panClipboard, layouter.constraints(
        	    1, 0, 1, 1, GridBagConstraints.WEST), HltcSettings.textK + ":"); //NON-NLS

            clipboardLabel = layouter.addChoice(panClipboard,
        	    layouter.constraints(2, 0, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL));
            
            NativeWidget panLocalRes = layouter.addGroup(panLocalHardware, lay, layouter.gridBagLayout(), HltcSettings.textER);
            lay.advanceRow();
            
            // Disk drives --> Image
            {
        	layouter.addImage(panLocalRes, layouter.constraints(0, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insetsImage), "/hob/hltc/diskdrive.png"); //NON-NLS
            }

            layouter.addLabel(panLocalRes, layouter.constraints(
        	    1, 0, 1, 1, GridBagConstraints.WEST), HltcSettings.textES);

            diskDriveLabel = layouter.addChoice(panLocalRes,
        	    layouter.constraints(2, 0, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL));
            
            NativeWidget panSound = layouter.addGroup(panLocalHardware, lay, layouter.gridBagLayout(), HltcSettings.textAW);
            lay.advanceRow();
            
            // Sound --> Image
            {
        	// The sound group has four label-and-choice pairs in rows 0 to 3; they map in order to
        	// audio output device, audio output quality, audio input device and audio input
        	// quality.
        	layouter.addImage(panSound, layouter.constraints(0, 0, 1, 5, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insetsImage), "/hob/hltc/loudspeaker.png"); //NON-NLS
            }

            layouter.addLabel(panSound, layouter.constraints(
        	    1, 0, 1, 1, GridBagConstraints.WEST), HltcSettings.textEL);

            loudspeakerLabel = layouter.addChoice(panSound,
        	    layouter.constraints(2, 0, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL));
            
            layouter.addLabel(panSound, layouter.constraints(
        	    1, 1, 1, 1, GridBagConstraints.WEST), HltcSettings.textEM);

            loudspeakerCheck = layouter.addChoice(panSound,
        	    layouter.constraints(2, 1, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL));
            
            layouter.addLabel(panSound, layouter.constraints(
        	    1, 2, 1, 1, GridBagConstraints.WEST), HltcSettings.textEN);

            loudspeakerField = layouter.addChoice(panSound,
        	    layouter.constraints(2, 2, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL));
            
            layouter.addLabel(panSound, layouter.constraints(
        	    1, 3, 1, 1, GridBagConstraints.WEST), HltcSettings.textEO);

            printerField = layouter.addChoice(panSound,
        	    layouter.constraints(2, 3, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL));
        }
        
        // Local resources
        {
            // The fourth tab repeats the three-track layout for the printer, scanner and smart
            // card groups.
            pan = layouter.gridLayout(new GridTrack[] { new GridTrack(1.0F, 0) },
        	    new GridTrack[] { shared = new GridTrack(1.0F, 0), shared, shared });
            NativeWidget panDevices = layouter.addTab(pg, HltcSettings.textAV, pan, insetsStd);
            
            lay = new CellConstraints(0, 0, 209);
            NativeWidget panPrinters = layouter.addGroup(panDevices, lay, layouter.gridBagLayout(), HltcSettings.textQ2);
            lay.advanceRow();

            // Printers --> Image
            {
        	layouter.addImage(panPrinters, layouter.constraints(0, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insetsImage), "/hob/hltc/printer.png"); //NON-NLS
            }

            layouter.addNoteLabel(panPrinters, layouter.constraints(
        	    1, 0, 1, 1, GridBagConstraints.WEST), HltcSettings.textR2);

            printerLabel = layouter.addChoice(panPrinters,
        	    layouter.constraints(2, 0, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL));
            
            // A group separate from the display radios, so one of these two printer-redirect
            // options is selected independently of the display mode.
            Object printerGroup = layouter.createGroup();
            printerCheck = layouter.addRadioButton(
        	    panPrinters, layouter.constraints(2, 1, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL), HltcSettings.textV2, printerGroup);

            scannerCheck = layouter.addRadioButton(
        	    panPrinters, layouter.constraints(2, 2, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL), HltcSettings.textW2, printerGroup);
            
            NativeWidget panScanner = layouter.addGroup(panDevices, lay, layouter.gridBagLayout(), HltcSettings.textFb);
            lay.advanceRow();
            
            layouter.addImage(panScanner, layouter.constraints(0, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insetsImage), "/hob/hltc/scanner.png"); //NON-NLS
                
            // A check box despite its local name; it becomes twainBox.
            scannerLabel = layouter.addCheckBox(panScanner, layouter.constraints(1, 0, 0, 1, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE), HltcSettings.textFc);
            
            NativeWidget panSmartcard = layouter.addGroup(panDevices, lay, layouter.gridBagLayout(), HltcSettings.textFd);
            lay.advanceRow();
            
            layouter.addImage(panSmartcard, layouter.constraints(0, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insetsImage), "/hob/hltc/smartcard.png"); //NON-NLS
                
            smartcardCheck = layouter.addCheckBox(panSmartcard, layouter.constraints(1, 0, 0, 1, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE), HltcSettings.textFe);
        }
        
        // Only the single-sign-on box and the three display radio buttons get a listener from this
        // class; the other controls report no item events here.
        startChoose.addItemListener(this);
        monitorCheck.addItemListener(this);
        monitorCheck2.addItemListener(this);
        sessionCheck.addItemListener(this);

	// The inherited applyArguments comes last, after every base field below points at a control
	// built above.
	this.owner = pg;
	this.autoLogonBox = passwordLogon;
	this.singleSignOnBox = startChoose;
	this.userIdField = userIdField;
	this.passwordField = passwordField;
	this.domainField = domainField;
	this.keyboardLayoutField = keyboardLabel;
	this.keyboardHookField = keyboardField;
	this.windowSizeBox = monitorCheck;
	this.windowModeField = monitorLabel;
	this.sessionSizeBox = monitorCheck2;
	this.sessionWidthField = sessionWidthField;
	this.sessionHeightField = sessionHeightField;
	this.screenRatioBox = sessionCheck;
	this.screenRatioXField = screenRatioXField;
	this.screenRatioYField = screenRatioYField;
	this.screenModeField = screenRatioLabel;
	this.connectionBarBox = paletteCheck;
	this.colorDepthField = paletteLabel;
	this.clipboardField = clipboardLabel;
	this.autoLdmField = diskDriveLabel;
	this.audioOutDeviceField = loudspeakerLabel;
	this.audioOutQualityField = loudspeakerCheck;
	this.audioInDeviceField = loudspeakerField;
	this.audioInQualityField = printerField;
	this.autoMapPrinterField = printerLabel;
	this.printerRedirectHobBox = printerCheck;
	this.printerRedirectMsBox = scannerCheck;
	this.twainBox = scannerLabel;
	this.smartCardBox = smartcardCheck;
	
	applyArguments(param);
    }
    
    public final boolean loadSettings(ConnectionParams param,
	    boolean editOnly, int sesId, int sesType, int sesFlags) {
	// The parameters are kept before delegating, so later single-sign-on changes can reload
	// credentials from them.
	params = param;
	return super.loadSettings(param, editOnly, sesId, sesType, sesFlags);
    }
    
    public final void itemStateChanged(ItemEvent event) {
	// Each handleItem tells whether the event concerns that control. The single-sign-on box is
	// checked first, and || stops at the first display radio that claims the event, so one event
	// causes at most one update.
	if (singleSignOnBox.handleItem(event)) {
	    loadCredentials(params);
	} else if (windowSizeBox.handleItem(event) || sessionSizeBox.handleItem(event) || screenRatioBox.handleItem(event))
	    updateEnabledStates();
    }
    
    public final void close() {
	String ctxHelp;
	// Values 0 to 3 select help pages for logon, display, system resources and local resources, in
	// the order the tabs were created; any other value shows no help.
	switch (owner.getFlags()) {
	case 0:
	    ctxHelp = "Content/PgStartOptLogon.html";
	    break;
	    
	case 1:
	    ctxHelp = "Content/PgStartOptDisplay.html";
	    break;
	    
	case 2:
	    ctxHelp = "Content/PgStartOptSysRes.html";
	    break;
	    
	case 3:
	    ctxHelp = "Content/PgStartOptLocRes.html";
	    break;
	    
	default:
	    return;
	}
	HltcSettings.showHelp(ctxHelp);
    }
}
