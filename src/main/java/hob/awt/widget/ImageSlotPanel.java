/*
 * Draws a clickable panel whose image and border style are looked up by a state index built from
 * the low flag bits: 1 while the pointer is inside, 2 while a button is held, 4 while activated.
 * processMouseEvent updates those bits and repaints. paint, computePreferredSize and getBorder
 * then read flags & 0xf to pick the per-state entry, falling back to state 0. A release inside
 * after a press fires the action listeners with the panel text as command. Higher bits such as
 * 0x100 and 0x200 are options, changed through setFlag.
 */
package hob.awt.widget;

import app.awt.AwtUtils;
import app.awt.BorderPainter;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * A panel with a per-state image and style that fires action events when clicked.
 */

public abstract class ImageSlotPanel extends BaseContainer
{
	/**
	 * States that setBorder assigns one border to; state 0 is among them, so the superclass border
	 * follows as well.
	 */
	public static final int[] stateOrder = { 0, 3, 1, 3, 4, 5, 7, 7 };
	/**
	 * State indices given the alternate style at construction; each of them has the pressed or the
	 * activated bit set.
	 */
	private static int[] pressedStates = { 3, 3, 4, 5, 7, 7 };
	/**
	 * State indices given the default style at construction: idle and hover-only.
	 */
	private static int[] enabledStates = { 0, 1 };

	private String text;
	private Image[] stateImages;
	private BorderPainter[] stateStyles;
	/**
	 * Bits 1, 2 and 4 form the state index, at most 7, which fits the eight-slot arrays; bits
	 * within 0xf00 are options changed through setFlag.
	 */
	private int flags;

// the action listener
	private ActionListener actionListener;

/**
 * Creates an image slot panel.
 */
	
	public ImageSlotPanel()
	{
	
// set the initial option flag
	
		flags |= 0x100;
	
// listen for mouse events
	
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);

// assign the default style to the base states
	
		setStates(enabledStates, AwtUtils.getDefaultStyle());

// assign the alternate style to the pressed states
	
		setStates(pressedStates, AwtUtils.getAlternateStyle());
	}

/**
 * Associates an image with a state of this panel.
 */
	
	public final void setStateImage(int state, Image image)
	{
		if((state < 0) || (state >= 8))
			throw new IllegalArgumentException("State out of range");

		if(image != null)
		{
			// The array is created only when a first image is stored, so clearing an image on a
			// panel that has none allocates nothing.
			if(stateImages == null)
				stateImages = new Image[8];
			stateImages[state] = image;
		}
		else
		{
			if(stateImages != null)
				stateImages[state] = null;
		}
	}
	
/**
 * Associates a style with the selected states.
 */

	public final void setStates(int[] states, BorderPainter style)
	{
		for(int i = 0; i < states.length; i++)
		{
			int state = states[i];

			if((state < 0) || (state >= 8))
				throw new IllegalArgumentException("State out of range");

			if(style != null)
			{
				if(stateStyles == null)
					stateStyles = new BorderPainter[8];
				stateStyles[state] = style;
			}
			else
			{
				if(stateStyles != null)
					stateStyles[state] = null;
			}

			// State 0 is the fallback for every other state, so its style also becomes the
			// superclass border, which getBorder returns when no per-state style applies.
			if(state == 0)
				super.setBorder(style);
		}
	}

/*
 * Sets the border of all states
 */

	public final void setBorder(BorderPainter border)
	{
		setStates(stateOrder, border);
	}

/**
 * Sets or clears option flags of this panel.
 */

	public final void setFlag(int mask, boolean state)
	{
	
// mask out pressed and enabled states
	
		mask &= 0xf00;
		// The mask was already cut to 0xf00, so callers cannot touch the state bits;
		// setFlag(0x207, true) sets only 0x200.
		if(state)
			flags |= mask;
		else
			flags &= ~mask;
	}
	
/**
 * Sets the activation state of this panel.
 */

	public final void setPressed(boolean state)
	{
		if(state)
			flags |= 4;
		else
			flags &= ~4;
		repaint();
	}
	
	public final boolean isTriggered()
	{
		// True only when option 0x200 and the activation bit 4 are both set (516 is 0x204).
		if((flags & 516) == 516)
			return(true);
		return(false);
	}
	
/**
 * Overrides the superclass method.
 */

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		
	// clear the hover, press and activation states when disabled
	
		if(!enabled)
			flags &= ~7;
			
	// Repaint
	
		repaint();
	}
	
/*
 * Overrides the superclass method.
 */

	protected void processMouseEvent(MouseEvent mouseEvent)
	{
		super.processMouseEvent(mouseEvent);
		
		// A disabled panel ignores all mouse events, and setEnabled(false) has already cleared the
		// state bits.
		if(isEnabled())
		{
			switch(mouseEvent.getID())
			{
			case MouseEvent.MOUSE_PRESSED:
				flags |= 2;
				repaint();
				break;

			case MouseEvent.MOUSE_RELEASED:
			{
				// The flags are copied before the press bit is cleared, so the toggle and the
				// action test below see the state as it was during the press.
				int f = flags;

				// With option 0x200 set (514 is 0x202), a release after a press flips the
				// activation bit, making the panel a toggle. Example: f = 0x203 becomes 0x207,
				// then clearing bit 2 leaves 0x205, state 5.
				if((f & 514) == 514)
				{
					if((f & 4) == 0)
						flags |= 4;
					else
						flags &= ~4;
				}

				flags &= ~2;
				// The action then fires only if the snapshot had both the hover and press bits,
				// that is, press and release happened with the pointer inside. The command is the
				// panel text, or an empty string when none is set.
				repaint();

			 // trigger the assigned action
			
				if(((f & 3) == 3) && (actionListener != null))
					actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, (text != null) ? text : ""));
			}

				break;

			case MouseEvent.MOUSE_ENTERED:
				flags |= 1;
				repaint();
				break;

			// Leaving clears only the hover bit; a press that drags out keeps bit 2 until release,
			// and the missing hover bit then stops the action.
			case MouseEvent.MOUSE_EXITED:
				flags &= ~1;
				repaint();
				break;
			}
		}
	}

/**
 * Computes the preferred size from the current state image and the insets.
 */

	public final Dimension computePreferredSize()
	{
		// The size starts at zero and grows to the current state image's dimensions, then the
		// insets are added; with no image only the insets remain.
		Dimension size = new Dimension();

	// Query the font metrics.
		
		FontMetrics fm = currentFontMetrics();
		int baseline = 0;
		
		if(fm != null)
		{
			baseline = fm.getHeight();
			
			int ascent = fm.getAscent();
		}
		
	// Compute the size required to draw the image.
		
		Image stateImage = getStateImage();

		if(stateImage != null)
		{
			// An image whose size is not yet known reports -1, which Math.max turns into 0.
			size.width = Math.max(size.width, stateImage.getWidth(null));		
			size.height = Math.max(size.height, stateImage.getHeight(null));	
		}
		
	// Add the margin, if any
		
		addInsets(size);
		return(size);
	}

/*
 * Determine the minimum size
 */

	public Dimension minimumSize()
	{
		// The minimum equals the preferred size, so the panel asks for no less than its image plus
		// insets.
		return(preferredSize());
	}

/**
 * Sets the text associated with this panel.
 */

	public final void setText(String text)
	{
		this.text = text;
	}
	
/**
 * Adds an action listener.
 */
	
	public final synchronized void addActionListener(ActionListener listener)
	{
		// Listeners are chained with AWTEventMulticaster, so one field holds any number of them; a
		// null listener is ignored.
		if (listener != null)
			actionListener = AWTEventMulticaster.add(actionListener, listener);
	}
	
/*
 * Overrides the superclass method
 */

	public void paint(Graphics g)
	{
	
	// Clear the background
	
		Dimension size = getSize();
		
		// The background is darkened only while option 0x100, set by the constructor, is on and
		// the pointer is inside (0x101).
		if((flags & 0x101) == 0x101)
			g.setColor(getBackground().darker());
		else
			g.setColor(getBackground());
		g.fillRect(0, 0, size.width, size.height);
	
	// Get the offsets on the x and y axes.
	
		Insets m = insets();
		Dimension prefSize = preferredSize();
		int xOffs = 0;
		int yOffs = 0;

		if(m != null)
		{
			xOffs = m.left;
			yOffs = m.top;
		}
		
	// Paint the icons, if any
		
		Image stateImage = getStateImage();
			
		// The image is drawn at its natural size at the top-left inset corner, and the superclass
		// then paints on top of it.
		if(stateImage != null)
			g.drawImage(stateImage, xOffs, yOffs, null);
			
	// Then let the superclass paint.
	
		super.paint(g);
	}

/**
 * Obtains the image associated with the current state.
 */

	private Image getStateImage()
	{
		if(stateImages != null)
		{
			// Example: hovered and pressed gives flags & 0xf = 3, so stateImages[3] is used, or
			// stateImages[0] if slot 3 is empty.
			int state = (flags & 0xf);
			Image stateImage = stateImages[state];

			if(stateImage != null)
				return(stateImage);
			
			if(state != 0)
				return(stateImages[0]);
		}
		
		return(null);
	}

/**
 * Obtains the border associated with the current state.
 */

	public final BorderPainter getBorder()
	{
		if(stateStyles != null)
		{
			int state = (flags & 0xf);
			BorderPainter stateStyle = stateStyles[state];

			if(stateStyle != null)
				return(stateStyle);
			
			// An unset state falls back to the state 0 style, then to the superclass border.
			if(state != 0)
			{
				stateStyle = stateStyles[0];
				
				if(stateStyle != null)
					return(stateStyle);
			}
		}
		
		return(super.getBorder());
	}
}
