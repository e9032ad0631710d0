/*
 * An AWTEvent that the event queue runs through dispatch. dispatch either runs a Runnable or hands
 * the event source and a stored argument to an EventSink.
 */
package app.awt;

import app.fileio.EventSink;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

/**
 * Active AWT event that, when dispatched, either runs its task
 * or passes its source and argument to its sink.
 */

public final class TextChangeEvent extends AWTEvent implements ActiveEvent
  {
    private EventSink action;
    private Object argument;
    private Runnable runnable;

    public TextChangeEvent(Object source, Runnable task)
      {
        // Both constructors use event id 0.
        super(source, 0);
        this.runnable = task;
      }

    public TextChangeEvent(Object source, EventSink sink, Object arg)
      {
        super(source, 0);
        this.action = sink;
        this.argument = arg;
      }

    @Override
    public void dispatch()
      {
        // Each constructor sets only one of runnable and action, so only one branch can apply. A
        // null task or sink makes dispatch do nothing.
        if (runnable != null)
          {
            runnable.run();
            return;
          }

        if (action != null)
          {
            action.accept(getSource(), argument);
          }
      }
  }
