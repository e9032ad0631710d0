package hob.hltc.items.widgets;

import hob.rdpsound.HltcSettings;
import hob.hltc.items.ListItem;

import java.awt.Image;
import java.awt.Window;

/**
 * A special popup for use with image button manager.
 * It holds the window actions of a list item.
 */
public final class ToolbarPopup
extends ButtonPopup
{
	/**
	 * General specification of button popup menu.
	 * @param parent a parent window
	 * @param owner the button owner
	 */
	public ToolbarPopup(Window parent, ImageButton owner) 
	{
		super(parent, owner);
	}
	
	/**
	 * Build this popup menu buttons.
	 * @param parentItem the parent list item
	 */
	public final void buildButtons(ListItem parentItem)
	{
		Image wdIcon = TaskbarPanel.loadIcon("/hob/hltc/twpj/tools/windows.png");
		Image wdNavIcon = TaskbarPanel.loadIcon("/hob/hltc/twpj/tools/navigate_minus.png");
		Image wdCloseIcon = TaskbarPanel.loadIcon("/hob/hltc/twpj/tools/delete2.png");
		
		// Restore item
		ImageButton ResBtn = new ImageButton(wdIcon, 
				HltcSettings.restoreText, null, null, ImageButton.IM_BTN_SPECIAL, 
				parentItem, 3);
		addButton(ResBtn);
		
		// Minimize item
		ImageButton MinBtn = new ImageButton(wdNavIcon, 
				HltcSettings.minimizeText, null, null, ImageButton.IM_BTN_SPECIAL, 
				parentItem, 2);
		addButton(MinBtn);
		
		// Close item
		ImageButton CloseBtn = new ImageButton(wdCloseIcon, 
				HltcSettings.closeText, null, null, ImageButton.IM_BTN_SPECIAL, 
				parentItem, 4);
		addButton(CloseBtn);
	}

}
