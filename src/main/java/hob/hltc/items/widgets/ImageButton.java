package hob.hltc.items.widgets;

import app.awt.AwtUtils;
import app.awt.DisplayHelper;
import hob.awt.panel.AnchoredPanel;
import hob.awt.widget.NinePatchPanel;
import hob.awt.widget.TextLabel;
import hob.hltc.items.ListItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public final class ImageButton 
extends AnchoredPanel
implements KeyListener, MouseListener
{	
	// Static
    /**
     * If IM_BTN_NORMAL flag is set to the button type then the
     * button shows a dotted focus frame inside its raised border.
     */ 
    public static final int IM_BTN_NORMAL = 0;
    
    /**
     * If IM_BTN_DEFAULT flag is set to the button type then the
     * button will behaves like a normal button that is raised
     * to one pixel.
     */ 
    public static final int IM_BTN_DEFAULT = 1;
    /**
     * Menu button of a popup menu.
     */
    public static final int IM_BTN_SPECIAL = 2;
    /**
     * The IM_BTN_POPUP flag is set to the button type if
     * left mouse presses are passed to the base panel.
     */
    public static final int IM_BTN_POPUP = 3;
    
	// Attributes
    /** The text label of this component. */
	private TextLabel label;
    /** Button background image. */
	private Image image;
	/** The type of this button. */
	private int buttonType;
	
	/** Boolean represent the button in an active state
	 * or normal state. An active button is painted with
	 * a pushed border.  */
	private boolean pressed;
	/** Indicate that a normal button shows its focus frame. */
	private boolean armed;
	/** The border and icon view for button. */
	private NinePatchPanel iconView;
	/** A popup menu associated with this button.  */
	private ButtonPopup menu;
	/** Indicate if this button menu is showed. */
	private boolean menuShown;
	/** The mouse button of the last press (0 left, 2 right). */
	private int menuTrigger;
	/** Button dragging state. */
	private boolean dragging;
	/** A button text hint. */
	private String hint;
	/** The parent list item. */
	private final ListItem item;
	/** The proposed action of the button. */
	private final int action;
	
	// Implementation
	/**
	 * Gives the panel the control background of the toolbar.
	 */
	private void initPanel()
	{
		setBackground(SystemColor.control);
	}

    /**
     * Constructs a button with an image representing
     * its appearance.
     * @param image Button image
     * @param text Text label
     * @param hint Button text hint
     * @param size the button size.
     * @param type the button purpose. 
     * @param parent the parent list item.
     * @param action the proposed action of the button
     */
	public ImageButton(
			Image image, 
			String text, String hint,
			Dimension size, int type, 
			ListItem parent, int action) 
	{
		// Setup background.
		this.image = image;
		// Setup hint.
		this.hint = hint;
		// Setup type.
		this.buttonType = type;
		// Setup parent.
		this.item = parent;
		// Setup default action.
		this.action = action;
		
	    // Initialize the panel.
		initPanel();
		
		// Setup layout and components
		iconView = new NinePatchPanel(this.image);	
		label = new TextLabel(text);
		label.opaque = true;
		if (label.getParent() != null) {
			iconView.setBackground(label.getParent().getBackground());
		}
			
		// Add a tool tip to the button if needed.
		if ((hint != null) && (IM_BTN_SPECIAL != buttonType)) {
			new ToolTip(hint, this);
		}
		
		// Setup the button size, 
		// If no defined size is provided, then
		// create a button of a default size.
		if (size == null) {
			size = new Dimension(150, 25);
		}
		setFixedSize(size);
		
		// Establish mouse and key handling
		if (parent != null) {
			addMouseListener(this);
    		addKeyListener(this);
		}
		
    	// Setup layout.
    	setLayout(new GridBagLayout());
    	
    	// Add icon view to the layout.
        GridBagConstraints cst = new GridBagConstraints();
        cst.anchor = GridBagConstraints.CENTER;
        cst.fill = GridBagConstraints.NONE;
        cst.insets = new Insets(1,2,2,0);
        add(iconView, cst);
        
        // Add text area to the layout
        cst = new GridBagConstraints();
        cst.anchor = GridBagConstraints.WEST;
        cst.fill = GridBagConstraints.BOTH;
        cst.weightx = 1.0d;
        cst.weighty = 1.0d;
        cst.insets = new Insets(2,4,2,2);
        cst.gridwidth = GridBagConstraints.REMAINDER;
        add(label, cst);
	}	
	
	// Overrode method of the base panel
	public final Dimension computePreferredSize()
	{
		Dimension lsize = super.computePreferredSize();
		if (lsize == null) {
			return new Dimension( 150, 25);
		}
		
		if (lsize.width < 150) {
			lsize.width = 150;
		}
		if (lsize.height < 25) {
			lsize.height = 25;
		}
		
		return lsize;
	}	
	
    // Overrode method of container
    public final void paint(Graphics graphics) 
    {				
    	super.paint(graphics);
    	
		if (IM_BTN_NORMAL == buttonType) {
			Graphics g = label.getGraphics();
	    	// Select colors  
	    	if (armed == true) {
	    		g.setColor(Color.black);
	    	}else{
	    		g.setColor(getParent().getBackground());
	    	}
	    	
	    	// Draw the button shape
	    	Dimension comSize = label.getSize();
	   	
	    	// draw horizontal line
	    	for(int i=2; i < comSize.width - 2; i++,i++) {
	    		g.drawLine(i, 1, i, 1);
	    		g.drawLine(i, comSize.height - 2, i, comSize.height - 2);
	    	}
	    	
	    	// draw vertical line
	    	for(int i=2; i < comSize.height - 2; i++, i++) {
	    		g.drawLine(1, i, 1, i);
	    		g.drawLine(comSize.width - 2, i, comSize.width - 2, i);    	
	    	} 
	    	g.dispose();
	    	drawBorder(graphics);
		}else if (IM_BTN_DEFAULT == buttonType) {
			drawBorder(graphics);
		}else if (IM_BTN_SPECIAL == buttonType) {
    		Graphics g = graphics;
	    	Dimension size = getSize();
	    	g.setColor( Color.gray );
	    	g.drawRect( 0, 0, size.width - 1, size.height - 1 );
		}
    }
    
	/**
	 * Paints the raised or pushed border of the button.
	 * @param graphics the graphics context
	 */
	private void drawBorder(Graphics graphics)
	{
		Graphics g = graphics;
		
		// Obtain the button size
    	Dimension size = getSize();
		
    	if ( pressed == false ) {
	    	g.setColor( Color.white );
	    	g.drawLine( 0, 0, size.width - 1, 0 );
	    	g.drawLine( 0, 0, 0, size.height - 1 );
	    	
	    	g.setColor( getParent().getBackground() );
	    	g.drawLine( 1, 1, size.width - 2, 1 );
	    	g.drawLine( 1, 2, 1, size.height - 1 );
	    	
	    	g.setColor( Color.darkGray );
	    	g.drawLine( 0, size.height - 1, size.width - 1, size.height - 1 );
	    	g.drawLine( size.width - 1, 0, size.width - 1, size.height - 1 );
	    	
	    	g.setColor( Color.gray );
	    	g.drawLine( 1, size.height - 2, size.width - 2, size.height - 2 );
	    	g.drawLine( size.width - 2, 1, size.width - 2, size.height - 2 );
    	}else {
    		// PUSHED
    		g.setColor( Color.darkGray );
	    	g.drawLine( 0, 0, size.width - 1, 0 );
	    	g.drawLine( 0, 0, 0, size.height - 1 );
	    	
	    	g.setColor( Color.gray );
	    	g.drawLine( 1, 1, size.width - 2, 1 );
	    	g.drawLine( 1, 2, 1, size.height - 1 );
	    	
	    	g.setColor( Color.white );
	    	g.drawLine( 0, size.height - 1, size.width - 1, size.height - 1 );
	    	g.drawLine( size.width - 1, 0, size.width - 1, size.height - 1 );
	    	
	    	g.setColor( getParent().getBackground() );
	    	g.drawLine( 1, size.height - 2, size.width - 2, size.height - 2 );
	    	g.drawLine( size.width - 2, 1, size.width - 2, size.height - 2 );
    	}
	}
	
    /**
     * Supplied function of system to react the mouse action.
     * Used by the button type IM_BTN_SPECIAL.
     * @param onSelect Select or deselect the button.
     */
    private void applyColors(boolean onSelect) 
    {
    	if ( onSelect == false ) {
    		label.setBackground( getParent().getBackground() );
    		label.setForeground( Color.black );
    	}else {
    		label.setBackground( new Color(0,0,128) );
    		label.setForeground( Color.white );
    	}
    	
		label.repaint();
    }
    
    /**
     * small helper method.
     */
    private void resetToNormal() 
    {
		System.out.println("Wrong button type:"+buttonType);
		System.out.println("Change button to normal button type.");
		buttonType = IM_BTN_NORMAL;
    }
    
	/**
	 * Provide absolute location to that component,
	 * seeking stop is a first frame ancestor seeking
	 * from bottom to top. This static function is used 
	 * to find a location for a popup window. The
	 * "from bottom to top" rule will return a frame 
	 * location if that component is inserted into
	 * several frames.
	 * 
     * @param comp the computable component
	 * @param p the location on that component
	 * @return the absolute location 
	 */
	private static Point absoluteLocation(Component comp, Point p)
	{
		// Convert component coordinate to frame view
		int x = p.x + DisplayHelper.getComponentX(comp);
		int y = p.y + DisplayHelper.getComponentY(comp);
		Container parent = comp.getParent();
		while (parent != null) {
			// Add parent's coordinate
			x += DisplayHelper.getComponentX(parent);
			y += DisplayHelper.getComponentY(parent);
			// From bottom to top seeking,
			// Note that, ButtonPopup is ancestor as well
			if (parent instanceof ButtonPopup
				|| parent instanceof Frame
			    || parent instanceof Window	) {
				break;
			}
			// Up one level in the container tree
			parent = parent.getParent();
		}	
		// Create logical point in absolute coordinate
		return new Point (x, y);
	}
	
	/**
	 * Search up in the alignment structure to find a
	 * button layer that corresponds to button that 
	 * holds this component.
	 * 
	 * @param direct the button for hide
	 */
	private void hidePopupOf(ImageButton direct)
	{
		// Include this button, only if it is internal 
		//  part of an drop down menu
		if (direct.getParent() instanceof ButtonPopup) {
			ButtonPopup popup = (ButtonPopup) 
			                 direct.getParent();
			// Make recursive call on parent
			Object parent = popup.getOwnerButton();
			if (parent instanceof ImageButton) {
				hidePopupOf( (ImageButton) parent);
			}
			// Hide current
			popup.setVisible(false);
		}
	}
	
	/**
	 * Recursive function. This function search inside that
	 * popup objects for containing button and hide all menu
	 * buttons that have contained sub menu still be visible.
	 * 
	 * @param popup the parent popup menu
	 */
	private void hideChildPopups(ButtonPopup popup)
	{
		// Search internal objects
		int count = popup.getComponentCount();
		for (int i=0; i<count; i++) {
			Component comp = popup.getComponent(i);
			// Only buttons could have popup 
			// menu.
			if (comp instanceof ImageButton) {
				ImageButton button = (ImageButton) comp;
				if (button.menuShown == true) {
					// Hide all menus in the structure,
					// all menus MUST be hide together.
					// try recursive one more time.
					hideChildPopups(button.menu);
					// Hide child
					button.hideMenu();				
				}
			}
		}
	}
	
	/**
	 * Show the button in its active state.
	 */
	public final void activate()
	{
		if (buttonType == IM_BTN_NORMAL) {
			armed = true;
			repaint();
		}else if (buttonType == IM_BTN_DEFAULT) {
			if (dragging) {
				dragging = false;
			}
			pressed = true;
			repaint();
		}else if (buttonType == IM_BTN_SPECIAL) {
			applyColors(true);
		}else if (buttonType != IM_BTN_POPUP) {
			resetToNormal();
		}
	}
	
	/**
	 * Show the button in its normal state.
	 */
	public final void deactivate()
	{
		if (buttonType == IM_BTN_NORMAL) {
			armed = false;
			repaint();
		}else if (buttonType == IM_BTN_DEFAULT) {
			// Keep the state while a menu opened by the
			// right mouse button is shown.
			if (menuShown && menuTrigger == 2 && dragging) {
				dragging = false;
				return;
			}
			pressed = false;
			if (menu != null && menuShown) {
				hideMenu();
			}
			repaint();
		}else if (buttonType == IM_BTN_SPECIAL) {
			applyColors(false);
		}else if (buttonType != IM_BTN_POPUP) {
			resetToNormal();
		}
	}
	
	// Methods for KeyListener
	public final void keyPressed(KeyEvent keyevent) 
	{
		if (buttonType == IM_BTN_NORMAL) {
	    	if (keyevent.getKeyCode() == KeyEvent.VK_SPACE) {
	    		pressed = true;
	    		repaint();
	    		return;
	    	}
		}else if (buttonType == IM_BTN_SPECIAL) {
			if (keyevent.getKeyCode() == KeyEvent.VK_ENTER) {
				// Hide popup list	
				hidePopupOf( this );
			}else if (keyevent.getKeyCode() == KeyEvent.VK_ESCAPE) {
				// Hide popup list
				Container parentPopup = getParent();
				if (parentPopup instanceof ButtonPopup) {
					// Hide current
					((ButtonPopup)parentPopup).setVisible(false);
					// Set focus to the parent button
					((ButtonPopup)parentPopup).getOwnerButton().requestFocus();
				}
			}
		}else if (buttonType == IM_BTN_DEFAULT) { 
			if (keyevent.getKeyCode() == KeyEvent.VK_ENTER) {
				// Send current action to the item
				// container object.
				item.performAction(action);
				// Close menu
				hideMenu();
			}
		}
	}
	public final void keyReleased(KeyEvent keyevent) 
	{
		if (buttonType == IM_BTN_NORMAL) {
	    	if(keyevent.getKeyCode() == KeyEvent.VK_SPACE) {
	    		pressed = false;
	    		repaint();
	    	}
		}
	}
	public final void keyTyped(KeyEvent keyEvent) { }
		
	// Methods for MouseListener
	public final void mouseClicked(MouseEvent mouseevent) { }
    public final void mouseEntered(MouseEvent mouseEvent) 
    {
		// raise background of label if needed
		if (buttonType == IM_BTN_SPECIAL) {
			applyColors(true); 
	    	
	    	// Hide other children menus if they exist.
			if (menu != null) {
				// Hide this menu submenu if exists.
				hideChildPopups( menu );
				// Hide the menu of this button
				if ( menuShown == true) {
					hideMenu();	
				}
			}else {
				Container c = getParent();
				if (c instanceof ButtonPopup) {
					// Up one level in the hierarchy
					hideChildPopups((ButtonPopup)c);
				}
			}	
		}
    };
	public final void mouseExited(MouseEvent mouseevent) 
	{
		if (buttonType == IM_BTN_SPECIAL) {
			applyColors(false); 
		}
	};
	
    /**
     * Mouse handler
     * @param me mouse event
     */
    public final void mousePressed(MouseEvent me) 
    {
    	int button = me.getModifiers();
    	dragging = true;
    	
    	if ((button & MouseEvent.BUTTON1_MASK) != 0) {	
    		menuTrigger = 0;
	    	if (IM_BTN_NORMAL == buttonType) { 		
		    	// Close context menu and show pressed state
	    		hideMenu(); 	
	    		
	    		pressed = true;
	    		
		    	// post a focus event to the base class
		    	FocusEvent fe = new FocusEvent(iconView, FocusEvent.FOCUS_GAINED);
		    	requestFocus();
		    	processFocusEvent(fe);
		    	
	    	}else if (IM_BTN_DEFAULT == buttonType) {		
	    		// Make an action for mouse pressed
	    		if (action == 0 
	    		    || action == 1) {
	    			if (pressed == false) {
	    				// Send call activate.
	    				item.performAction(0);
		    			pressed = true;
	    			}else {
	    				// Send call for un activate
	    				item.performAction(1);
		    			pressed = false;
	    			}
	    			// Repaint button frame
	    			repaint();
	    		}else {
	    			// Send a standard call to the application.
	    			item.performAction( action );
	    		}
	    		
    			// Hide menu.
	    		hideMenu();
	    	}else if (IM_BTN_SPECIAL == buttonType) {
	    		// Send the button action.
    			item.performAction( action );	
    			// Hide menu.
	    		hidePopupOf( this );
	    	}else if (IM_BTN_POPUP == buttonType) {
	    		// Pass the event to the base panel
	    		super.processMouseEvent( me );
	    	}
    	}else if ((button & MouseEvent.BUTTON3_MASK) != 0) {
	    	// Right mouse button shows the context menu.
	    	menuTrigger = 2;
	    	
	    	if (buttonType == IM_BTN_DEFAULT || buttonType == IM_BTN_SPECIAL) {
	    		
	    		if (menu != null) {
		    		// Compute point location and show a popup menu
	    			Component comp = me.getComponent();
		    		Point p = absoluteLocation(comp, me.getPoint());
		    		setMenuShowLocation(menu, p);
		    		// 	Show this button context popup menu if it has buttons
		    		if (menu != null 
		    		    && menu.getComponentCount() != 0) {	    			
		    			menu.repaint();
		    			menu.setVisible(true);
		    			menuShown = true;
		    		}
		    	}

	    		if (buttonType == IM_BTN_DEFAULT) {
		    		if (pressed == false) {		    			
		    			pressed = true;	 
		    		}
		    		
	    			System.out.println("MousePressed=" + item.label);
	    			// Send call to the application
	    			item.performAction(1);
    				repaint();
	    		}
	    	}
    	}
    };
    
    public final void mouseReleased(MouseEvent mouseevent) 
    {
    	int button = mouseevent.getModifiers();
    	
    	if ((button & MouseEvent.BUTTON1_MASK) != 0) {	
	    	if (IM_BTN_NORMAL == buttonType) {
	    		pressed = false;
				
	    		// post a focus event to the base class 
				FocusEvent fe = new FocusEvent(iconView, FocusEvent.FOCUS_GAINED);
				processFocusEvent(fe);				
	    	}
    	}
    };
       
	/**
	 * Changes the image of this button.
	 * @param image the new button image
	 */
	public final void setImage(Image image) {
		this.image = image;
		iconView.setImage(image);
	}

	/**
	 * This function allow to change the text component of button.
	 * @param text the button text
	 */
    public final void setLabel(String text) {
		label.setText(text);
	}    
    
	/**
	 * Setup a context menu for this button.
	 * 
	 * @param parent a button parent
	 * @param owner the menu owner
	 */
	public final void showContextMenu(Container parent, ImageButton owner)
	{
		// Check the button type
		if (buttonType == IM_BTN_NORMAL) {
			System.out.println("Context menu is not supported for button type IM_BTN_NORMAL");
			return;
		}
		
		// Create popup menu
		Window wnd = AwtUtils.findAncestorWindow( parent );
		if (wnd == null) {
			return;
		}
				
		if (menu == null) {
			// Create popup menu
			ToolbarPopup menuPopup = new ToolbarPopup(wnd, owner);
			menuPopup.buildButtons(item);
			menuPopup.pack();	
			menu = menuPopup;
		
		}else {
			System.out.println("This image button still has a context menu");
		}		
	}
	
	/**
	 * Place a popup menu at the given screen point so that
	 * it stays on the screen.
	 * 
	 * @param menu the popup menu
	 * @param p popup location
	 */
	private void setMenuShowLocation(ButtonPopup menu, Point p)
	{
		// Verify bounds. Get display dimension.
    	Dimension disp = Toolkit.getDefaultToolkit().getScreenSize();
    	// Get popup size
    	Dimension popup = menu.getSize();
    	
        // Round bounds
        int pleft = p.x;
        if (popup.width >= disp.width - p.x) {
        	pleft -= popup.width;      
        }        
        // Round bounds
        int ptop = p.y;
        if (popup.height < disp.height - p.y) {
        	ptop = p.y;
        }else {
        	ptop -= popup.height;
        }
        // Create screen point
    	p = new Point (pleft, ptop);
    	// Move menu
    	menu.setLocation( p );
	}
	
	/**
	 * Hide this button drop down menu.
	 */
	public final void hideMenu() 
	{
		if (menu == null) {
			return;
		}
		menu.setVisible(false);
		menuShown = false;
	}

}
