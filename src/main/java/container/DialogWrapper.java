/*
 * Wraps an AWT Dialog as a titled window node. iconify hands the dialog to
 * DisplayHelper.applyDialogAction and returns its result, and setTitle forwards to the dialog.
 * setModal2 switches modality, which ModalDialogWrapper turns on only while a modal run is in
 * progress.
 */
package container;

import app.awt.ComponentBuilder;
import app.awt.ContainerNode;
import app.awt.DisplayHelper;
import app.awt.TitledNode;

import java.awt.Dialog;

/**
 * Encapsulates an AWT dialog.
 */

public class DialogWrapper extends WindowWrapper implements TitledNode
{
	public DialogWrapper(ContainerNode parent, Dialog component, ComponentBuilder context)
	{
		super(parent, component, context);
	}

/*
 * Overrides the superclass method
 */

	public final boolean iconify()
	{
		return(DisplayHelper.getInstance().applyDialogAction((Dialog)component));
	}

/*
 * Sets whether the dialog is modal.
 */

	public final void setModal2(boolean flag)
	{
		((Dialog)component).setModal(flag);
	}

/*
 * Overrides the superclass method.
 */

	public final void setTitle(String title)
	{
		((Dialog)component).setTitle(title);
	}
}
