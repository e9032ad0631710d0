package hob.hltc.items.widgets;

import app.awt.DisplayHelper;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Special menu window for use with image button. The up
 * and down keys on the keyboard move the focus between
 * the menu buttons.
 */
public class ButtonPopup 
extends Window
implements KeyListener 
{	
	// Attributes
	/** The parent of this menu. */
	private ImageButton owner;
	
	// Implementation
	/**
	 * General specification of button popup menu.
	 * @param parent a parent window
	 * @param owner the button owner
	 */
	public ButtonPopup(Window parent, ImageButton owner) 
	{
		super(parent);	
		this.owner = owner;
		
		// Set up layout
		setLayout(new GridLayout(0, 1, 0, 0));
		
		// Set up key listener
		addKeyListener(this);
	}
	
	/**
	 * Add a button to the popup menu.
	 * @param button the control button
	 */
	public final void addButton(Component button)
	{
		// Make the menu key sensitive.
		button.addKeyListener(this);
		
		// Add button
		add(button);		
		
		// Compute the size
		Dimension size = getSize();
		int comWidth = DisplayHelper.getComponentWidth(button);
		if (size.width < comWidth) {
			size.width = comWidth;
		}
		size.height += DisplayHelper.getComponentHeight(button);				
		setSize( size );
		// Show them out to the metric area.
		pack();
	}
	
	// Method of KeyListener interface
	public void keyPressed(KeyEvent keyevent) 
	{
		if (keyevent.getKeyCode() == KeyEvent.VK_DOWN) {
			Component focused = keyevent.getComponent();
			int count = getComponentCount();
			
			// Find a component. 
			for (int i=0; i<count; i++) {
				Component comp = getComponent(i);
				if (focused.equals(comp)) {
					// A component must not be the last
					// one, else request for the focus of
					// the first component.
					if (i+1 < count) {
						comp = getComponent(i+1);		
					}else{
						comp = getComponent(0);
					}
					focused = comp;
					break;
				}
			}
			
			focused.requestFocus();
		}else if (keyevent.getKeyCode() == KeyEvent.VK_UP) {
			 Component focused = keyevent.getComponent();
			 int count = getComponentCount();
			 
			 // Find a component. 
			 for (int i=count-1; i>=0; i--) {
				 Component comp = getComponent(i);
				 if (focused.equals(comp)) {
					 // A component must not be the first 
					 // one, else request for the focus 
					 // the last component.
					 if (i-1 >= 0) {
						 comp = getComponent(i-1);		
					 }else{
						 comp = getComponent( count - 1);
					 }
					 focused = comp;
					 break;
				 }
			 }
			
			 focused.requestFocus();
		}
	}
	public void keyReleased(KeyEvent keyEvent) {}	
	public void keyTyped(KeyEvent keyEvent) {}
	
	/**
	 * Get a button that owns this menu.
	 * @return the button owner
	 */
	public final ImageButton getOwnerButton() {
		return owner;
	}
}
