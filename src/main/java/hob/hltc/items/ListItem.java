package hob.hltc.items;

import hob.hltc.display.IconCache;
import hob.hltc.items.widgets.ImageButton;

import java.awt.Image;

public final class ListItem
{
	/**
	 * The parent of this list item.
	 */
	private final IconCache registry;

	// Attributes

	/** The handle of this item. */
	public long handle;
	/** The text label of this item. */
	public String label;
	/** A flag that determines if the item has to be restored on activation. */
	public boolean flagged;
	/** A flag that determines if the item is selected. */
	public boolean highlighted;
	/** The image button of this item. */
	public final ImageButton button;

	// Implementation
	/**
	 * Creates a list item with its image button.
	 */
	public ListItem(IconCache  parent, long handle, String label, Image icon) {
		this.flagged = false;
		this.highlighted = false;
		this.registry = parent;
		this.handle = handle;
		this.label = label;
		// Create item button
		button = new ImageButton(icon, label, label, null, 
				ImageButton.IM_BTN_DEFAULT, this, 0);	
	}
		
	/**
	 * Perform this list item action.
	 * @param action the action constant
	 */
	public final void performAction(int action) {
		long handle = this.handle;
		IconCache parent = this.registry;
		int[] message;
		switch( action ) {
		case 0:
		case 3:
			// Select the project and restore it if needed.
			ListItem li = parent.findEntry(handle);
			if (li != null) {
				// Select the project.
				if (li.highlighted == false) {
					parent.hub.sendIntTriple(
							10, 
							(int) handle, (int) (handle >> 32));	
					li.setHighlighted(true);
				}
				// Restore the project window.
				if (li.flagged == true) {
					message = new int[10];
					message[0] = 8; 
					message[1] = 32;
					message[2] = 14;
					message[3] = (int) handle;
					message[4] = (int) (handle >> 32);
					message[5] = 274;
					message[6] = 61728;
					message[7] = 0;
					message[8] = 0;
					message[9] = 0;					
					parent.hub.sendIntArray(message);	
					li.flagged = false;
				}
			}
			break;
		case 1:
			// Deselect the project
			li = parent.findEntry(handle);
			if (li != null) {
				if (li.highlighted == true) {
					// Hide popup menu.
					ImageButton pButton = li.button;
					pButton.hideMenu();	
					pButton.deactivate();
					
					parent.hub.sendIntTriple(
							9,
							(int) handle, (int) (handle >> 32));	
					li.setHighlighted(false);	
				}
			}
			break;
			
		case 2:
			// Send minimize request to the project window
			message = new int[10];
			message[0] = 8; 
			message[1] = 32;
			message[2] = 14;
			message[3] = (int) handle;
			message[4] = (int) (handle >> 32);
			message[5] = 274;
			message[6] = 61472;
			message[7] = 0;
			message[8] = 0;
			message[9] = 0;	
			parent.hub.sendIntArray(message);
			break;	
			
		case 4:
			// Send close request to the project.
			message = new int[10];
			message[0] = 8; 
			message[1] = 32;
			message[2] = 14;
			message[3] = (int) handle;
			message[4] = (int) (handle >> 32);
			message[5] = 16;
			message[6] = 0;
			message[7] = 0;
			message[8] = 0;
			message[9] = 0;	
			parent.hub.sendIntArray(message);
			break;
		}            
	}
	
	/**
	 * Activate or deactivate the list item system.
	 * @param activate boolean<br>
	 *'true' if you want to activate the item, else<br>
	 *       'false'.
	 */
	public final void setHighlighted(boolean activate) 
	{
		this.highlighted = activate;
		if (activate == true) {
			button.activate();
		}else{
			button.deactivate();
		}
	}
}
