/*
 * Wraps an ActionListener as a Swing Action whose name and action command are both the given text,
 * and hands every actionPerformed call to that listener.
 */
package app.awt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;

final class ListenerAction extends AbstractAction
{

private ActionListener expr;

ListenerAction(String text, ActionListener alis)
    {
    super(text);
    putValue(Action.ACTION_COMMAND_KEY, (text));
    expr = alis;
    }

public final void actionPerformed(ActionEvent action)
	{
	expr.actionPerformed(action);
	}

}
