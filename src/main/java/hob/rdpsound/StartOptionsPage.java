package hob.rdpsound;

import app.awt.CellSpec;
import app.awt.EditField;
import app.awt.GroupPlacer;
import app.awt.OptionBox;
import app.awt.Pane;
import app.awt.SecretField;
import app.awt.TabPane;
import app.awt.ToggleBox;
import app.awt.WidgetFactory;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** Builds the tabbed start option pages (logon, display, system and local resources).
 */
final class StartOptionsPage extends SessionSettingsBase implements
	ProtocolCallbacks, ItemListener {
    
    private RdpSessionConfig params;


    public final void paint(Pane parent, Object defpan,
	    RdpSessionConfig param) {
	WidgetFactory layouter = parent.getFactory();
        EditField userIdField;
        SecretField passwordField;
        EditField domainField;
        OptionBox keyboardLabel;
        OptionBox keyboardField;
        OptionBox monitorLabel;
        ToggleBox monitorCheck;
        ToggleBox monitorCheck2;
        ToggleBox sessionCheck;
        EditField sessionWidthField;
        EditField sessionHeightField;
        EditField screenRatioXField;
        EditField screenRatioYField;
        OptionBox screenRatioLabel;
        ToggleBox paletteCheck;
        OptionBox paletteLabel;
        OptionBox clipboardLabel;
        OptionBox diskDriveLabel;
        OptionBox loudspeakerField;
        OptionBox loudspeakerCheck;
        OptionBox loudspeakerLabel;
        OptionBox printerField;
        OptionBox printerLabel;
        ToggleBox printerCheck;
        ToggleBox scannerCheck;
        ToggleBox scannerLabel;
        ToggleBox smartcardCheck;
        ToggleBox passwordLogon;
        ToggleBox startChoose;
        
	Insets insetsStd = new Insets(5, 5, 5, 5);
	Insets insetsImage = new Insets(0, 0, 0, 15);
	TabPane pg = layouter.createTabs(parent, defpan);
        
        // Logon
        CellSpec shared;
        Object pan = layouter.gridLayout(new CellSpec[] { new CellSpec(1.0F, 0) },
        	new CellSpec[] { shared = new CellSpec(0.5F, 0), shared });
        Pane panPage = layouter.addTab(pg, Texts.logonTitle, pan, insetsStd);
        
        GroupPlacer lay;
        
        // Logon credentials
        {
            lay = new GroupPlacer(0, 0, 209);
            Pane panInner = layouter.addPanel(
        	    layouter.addGroup(panPage, lay, layouter.gridBagLayout(), Texts.logonTitle),
        	    layouter.constraints(0, 0, 0, 0, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, null),
        	    layouter.gridBagLayout());
            lay.next();
            
            // Logon credentials --> Image
            {
        	layouter.addImage(panInner, layouter.constraints(0, 0, 1, 6, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insetsImage), "/hob/hltc/user1_lock.png"); //NON-NLS
            }
            
            int row = 0;
            
            passwordLogon = layouter.addCheckBox(panInner, layouter.constraints(
        	    1, row++, 0, 1, GridBagConstraints.WEST), Texts.lockCheckText);
            
            startChoose = layouter.addCheckBox(panInner, layouter.constraints(
        	    1, row++, 0, 1, GridBagConstraints.WEST), Texts.userCheckText);
            
            layouter.addLabel(panInner, layouter.constraints(
        	    1, row, 1, 1, GridBagConstraints.WEST), Texts.userIdCaption);
            
            userIdField = layouter.addTextField(panInner,
        	    layouter.constraints(2, row++, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL),
        	    16, param.getText("USERID")); //NON-NLS
            
            layouter.addLabel(panInner, layouter.constraints(
        	    1, row, 1, 1, GridBagConstraints.WEST), Texts.passwordCaption);
            
            passwordField = layouter.addPasswordField(panInner,
        	    layouter.constraints(2, row++, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL), 16);
            
            layouter.addLabel(panInner, layouter.constraints(
        	    1, row, 1, 1, GridBagConstraints.WEST), Texts.domainCaption);
            
            domainField = layouter.addTextField(panInner,
        	    layouter.constraints(2, row++, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL),
        	    16, param.getText("DOMAIN")); //NON-NLS
        }
        
        // Keyboard
        {
            Pane panKeyboard = layouter.addGroup(panPage, lay, layouter.gridBagLayout(), Texts.keyboardTitle);
            lay.next();

            // Keyboard --> Image
            {
        	layouter.addImage(panKeyboard, layouter.constraints(0, 0, 1, 3, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insetsImage), "/hob/hltc/keyboard.png"); //NON-NLS
            }
            
            layouter.addLabel(panKeyboard, layouter.constraints(
        	    1, 0, 1, 1, GridBagConstraints.WEST), Texts.keyboardCaption);

            keyboardLabel = layouter.addChoice(panKeyboard,
        	    layouter.constraints(2, 0, 0, 1, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
            
            layouter.addNoteLabel(panKeyboard,
        	    layouter.constraints(1, 1, 1), Texts.keyboardFieldCaption);

            keyboardField = layouter.addChoice(panKeyboard,
        	    layouter.constraints(2, 1, 0, 1, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        }
        
        // Display
        Pane panDisplay;
        {
            pan = layouter.gridLayout(new CellSpec[] { new CellSpec(1.0F, 0) },
        	    new CellSpec[] { shared = new CellSpec(0.5F, 0), shared });
            panDisplay = layouter.addTab(pg, Texts.displayTitle, pan, insetsStd);
            
            lay = new GroupPlacer(0, 0, 209);
            Pane panDisplay2 = layouter.addGroup(panDisplay, lay, layouter.gridBagLayout(), Texts.displayTitle);
            lay.next();
            
            // Display --> Image
            {
        	layouter.addImage(panDisplay2, layouter.constraints(0, 0, 1, 6, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insetsImage), "/hob/hltc/monitor2.png"); //NON-NLS
            }
            
            int row = 0;

            Object group = layouter.createGroup();
            monitorCheck = layouter.addRadioButton(panDisplay2,
        	    layouter.constraints(1, row++, 2, 1, GridBagConstraints.WEST), Texts.monitorCheckText, group);

            monitorLabel = layouter.addChoice(panDisplay2,
        	    layouter.constraints(3, row - 1, 0, 1, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
            
            monitorCheck2 = layouter.addRadioButton(panDisplay2,
            	    layouter.constraints(1, row++, 0, 1, GridBagConstraints.WEST), Texts.monitorCheck2Text, group);
            
            Insets insetsIndent = new Insets(0, 30, 0, 0);
            Insets insetsGap = new Insets(0, 0, 0, 5);
            {
            	Pane pan2 = layouter.addPanel(panDisplay2, layouter.constraints(1, row++, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insetsIndent), layouter.gridBagLayout());

            	layouter.addLabel(pan2, layouter.constraints(
            			0, 0, 1, 0, GridBagConstraints.WEST), Texts.widthCaption);
            	
            	sessionWidthField = layouter.addTextField(pan2,
            			layouter.constraints(1, 0, 1, 0, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insetsGap), 
            			5, param.getText("SESSIONWIDTH")); //NON-NLS
            	
            	layouter.addLabel(pan2, layouter.constraints(
            			2, 0, 1, 0, GridBagConstraints.WEST), Texts.heightCaption);

            	sessionHeightField = layouter.addTextField(pan2,
            			layouter.constraints(3, 0, 0, 0, 0.0, GridBagConstraints.WEST,
            					GridBagConstraints.NONE),
            					5, param.getText("SESSIONHEIGHT")); //NON-NLS
            }
            
        	sessionCheck = layouter.addRadioButton(panDisplay2,
            	    layouter.constraints(1, row++, 0, 1, GridBagConstraints.WEST), Texts.sessionCheckText, group);
            
            {
            	Pane pan2 = layouter.addPanel(panDisplay2, layouter.constraints(1, row++, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insetsIndent), layouter.gridBagLayout());

            	layouter.addLabel(pan2, layouter.constraints(
            			0, 0, 1, 0, GridBagConstraints.WEST), Texts.widthCaption);
            	
            	screenRatioXField = layouter.addTextField(pan2,
            			layouter.constraints(1, 0, 1, 0, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insetsGap), 
            			5, param.getText("SCREENRATIOX")); //NON-NLS
            	
            	layouter.addLabel(pan2, layouter.constraints(
            			2, 0, 1, 0, GridBagConstraints.WEST), Texts.heightCaption);

            	screenRatioYField = layouter.addTextField(pan2,
            			layouter.constraints(3, 0, 0, 0, 0.0, GridBagConstraints.WEST,
            					GridBagConstraints.NONE),
            					5, param.getText("SCREENRATIOY")); //NON-NLS
            }
            
            layouter.addLabel(panDisplay2, layouter.constraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 0, 0, 0)), Texts.screenRatioCaption);
            
            screenRatioLabel = layouter.addChoice(panDisplay2, layouter.constraints(2, row++, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 0, 0, 0)));
            
            paletteCheck = layouter.addCheckBox(panDisplay2,
            	    layouter.constraints(1, row++, 0, 0, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0)), Texts.paletteCheckText);
        }
        
        // Display/Palette
        {
            Pane panPalette = layouter.addGroup(panDisplay, lay, layouter.gridBagLayout(), Texts.paletteTitle);
            lay.next();
            
            // Palette --> Image
            {
        	layouter.addImage(panPalette, layouter.constraints(0, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insetsImage), "/hob/hltc/palette.png"); //NON-NLS
            }

            layouter.addLabel(panPalette, layouter.constraints(
        	    1, 0, 1, 1, GridBagConstraints.WEST), Texts.paletteCaption);

            paletteLabel = layouter.addChoice(panPalette,
        	    layouter.constraints(2, 0, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL));
        }
        
        // System resources
        {
            pan = layouter.gridLayout(new CellSpec[] { new CellSpec(1.0F, 0) },
        	    new CellSpec[] { shared = new CellSpec(1.0F, 0), shared, shared });
            Pane panLocalHardware = layouter.addTab(pg, Texts.systemResourcesTitle, pan, insetsStd);
            
            lay = new GroupPlacer(0, 0, 209);
            Pane panClipboard = layouter.addGroup(panLocalHardware, lay, layouter.gridBagLayout(), Texts.clipboardTitle);
            lay.next();
            
            // Clipboard --> Image
            {
        	layouter.addImage(panClipboard, layouter.constraints(0, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insetsImage), "/hob/hltc/clipboard.png"); //NON-NLS
            }

            layouter.addLabel(panClipboard, layouter.constraints(
        	    1, 0, 1, 1, GridBagConstraints.WEST), Texts.clipboardName + ":"); //NON-NLS

            clipboardLabel = layouter.addChoice(panClipboard,
        	    layouter.constraints(2, 0, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL));
            
            Pane panLocalRes = layouter.addGroup(panLocalHardware, lay, layouter.gridBagLayout(), Texts.diskDriveTitle);
            lay.next();
            
            // Disk drives --> Image
            {
        	layouter.addImage(panLocalRes, layouter.constraints(0, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insetsImage), "/hob/hltc/diskdrive.png"); //NON-NLS
            }

            layouter.addLabel(panLocalRes, layouter.constraints(
        	    1, 0, 1, 1, GridBagConstraints.WEST), Texts.diskDriveCaption);

            diskDriveLabel = layouter.addChoice(panLocalRes,
        	    layouter.constraints(2, 0, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL));
            
            Pane panSound = layouter.addGroup(panLocalHardware, lay, layouter.gridBagLayout(), Texts.soundTitle);
            lay.next();
            
            // Sound --> Image
            {
        	layouter.addImage(panSound, layouter.constraints(0, 0, 1, 5, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insetsImage), "/hob/hltc/loudspeaker.png"); //NON-NLS
            }

            layouter.addLabel(panSound, layouter.constraints(
        	    1, 0, 1, 1, GridBagConstraints.WEST), Texts.loudspeakerCaption);

            loudspeakerLabel = layouter.addChoice(panSound,
        	    layouter.constraints(2, 0, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL));
            
            layouter.addLabel(panSound, layouter.constraints(
        	    1, 1, 1, 1, GridBagConstraints.WEST), Texts.loudspeakerCheckCaption);

            loudspeakerCheck = layouter.addChoice(panSound,
        	    layouter.constraints(2, 1, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL));
            
            layouter.addLabel(panSound, layouter.constraints(
        	    1, 2, 1, 1, GridBagConstraints.WEST), Texts.loudspeakerFieldCaption);

            loudspeakerField = layouter.addChoice(panSound,
        	    layouter.constraints(2, 2, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL));
            
            layouter.addLabel(panSound, layouter.constraints(
        	    1, 3, 1, 1, GridBagConstraints.WEST), Texts.printerFieldCaption);

            printerField = layouter.addChoice(panSound,
        	    layouter.constraints(2, 3, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL));
        }
        
        // Local resources
        {
            pan = layouter.gridLayout(new CellSpec[] { new CellSpec(1.0F, 0) },
        	    new CellSpec[] { shared = new CellSpec(1.0F, 0), shared, shared });
            Pane panDevices = layouter.addTab(pg, Texts.localResourcesTitle, pan, insetsStd);
            
            lay = new GroupPlacer(0, 0, 209);
            Pane panPrinters = layouter.addGroup(panDevices, lay, layouter.gridBagLayout(), Texts.printerTitle);
            lay.next();

            // Printers --> Image
            {
        	layouter.addImage(panPrinters, layouter.constraints(0, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insetsImage), "/hob/hltc/printer.png"); //NON-NLS
            }

            layouter.addNoteLabel(panPrinters, layouter.constraints(
        	    1, 0, 1, 1, GridBagConstraints.WEST), Texts.printerCaption);

            printerLabel = layouter.addChoice(panPrinters,
        	    layouter.constraints(2, 0, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL));
            
            Object printerGroup = layouter.createGroup();
            printerCheck = layouter.addRadioButton(
        	    panPrinters, layouter.constraints(2, 1, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL), Texts.printerCheckText, printerGroup);

            scannerCheck = layouter.addRadioButton(
        	    panPrinters, layouter.constraints(2, 2, 0, 1, 0.0, GridBagConstraints.WEST,
        		    GridBagConstraints.HORIZONTAL), Texts.scannerCheckText, printerGroup);
            
            Pane panScanner = layouter.addGroup(panDevices, lay, layouter.gridBagLayout(), Texts.scannerTitle);
            lay.next();
            
            layouter.addImage(panScanner, layouter.constraints(0, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insetsImage), "/hob/hltc/scanner.png"); //NON-NLS
                
            scannerLabel = layouter.addCheckBox(panScanner, layouter.constraints(1, 0, 0, 1, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE), Texts.scannerLabelText);
            
            Pane panSmartcard = layouter.addGroup(panDevices, lay, layouter.gridBagLayout(), Texts.smartcardTitle);
            lay.next();
            
            layouter.addImage(panSmartcard, layouter.constraints(0, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insetsImage), "/hob/hltc/smartcard.png"); //NON-NLS
                
            smartcardCheck = layouter.addCheckBox(panSmartcard, layouter.constraints(1, 0, 0, 1, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE), Texts.smartcardCheckText);
        }
        
        startChoose.addItemListener(this);
        monitorCheck.addItemListener(this);
        monitorCheck2.addItemListener(this);
        sessionCheck.addItemListener(this);

	panel = pg;
	lockCheck = passwordLogon;
	userCheck = startChoose;
	this.userIdField = userIdField;
	this.passwordField = passwordField;
	this.domainField = domainField;
	this.keyboardLabel = keyboardLabel;
	this.keyboardField = keyboardField;
	this.monitorCheck = monitorCheck;
	this.monitorLabel = monitorLabel;
	this.monitorCheck2 = monitorCheck2;
	this.sessionWidthField = sessionWidthField;
	this.sessionHeightField = sessionHeightField;
	this.sessionCheck = sessionCheck;
	this.screenRatioXField = screenRatioXField;
	this.screenRatioYField = screenRatioYField;
	this.screenRatioLabel = screenRatioLabel;
	this.paletteCheck = paletteCheck;
	this.paletteLabel = paletteLabel;
	this.clipboardLabel = clipboardLabel;
	this.diskDriveLabel = diskDriveLabel;
	this.loudspeakerLabel = loudspeakerLabel;
	this.loudspeakerCheck = loudspeakerCheck;
	this.loudspeakerField = loudspeakerField;
	this.printerField = printerField;
	this.printerLabel = printerLabel;
	this.printerCheck = printerCheck;
	this.scannerCheck = scannerCheck;
	this.scannerLabel = scannerLabel;
	this.smartcardCheck = smartcardCheck;
	
	loadStdParams(param);
    }
    
    public final boolean loadSettings(RdpSessionConfig param,
	    boolean editOnly, int sesId, int sesType, int sesFlags) {
	params = param;
	return super.loadSettings(param, editOnly, sesId, sesType, sesFlags);
    }
    
    public final void itemStateChanged(ItemEvent event) {
	if (userCheck.isSource(event)) {
	    loadCredentials(params);
	} else if (monitorCheck.isSource(event) || monitorCheck2.isSource(event) || sessionCheck.isSource(event))
	    updateEnabledStates();
    }
    
    public final void close() {
	String ctxHelp;
	switch (panel.getSelectedIndex()) {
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
	Texts.showHelp(ctxHelp);
    }
}
