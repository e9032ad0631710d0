/*
 * Hands a worker's task to a WorkThread, reusing an idle thread from the shared list before
 * starting a new one; a null worker is ignored.
 */
package hob.concurrent;

import app.fileio.HandlePool;

public final class WorkDispatcher
{
	static 
	{
		HandlePool workThreadPool = new HandlePool(64);
	}

	public static void submit(Worker worker, int functionNumber, Object param)
	{
		if (worker == null)
		{
			java.lang.System.out.println("c_workthread m_put_work l00026 invalid call, function less than zero " + functionNumber + " - ignored");
			return;
		}
		synchronized (WorkThread.class)
		{
			WorkThread wt = WorkThread.head;
			while (wt != null)
			{
				// A null worker marks a thread that is waiting after its last task; that thread
				// takes this task instead of exiting.
				if (wt.worker == null)
				{
					// Un-idle the thread first
					wt.operation = functionNumber;
					wt.argument = param;
					wt.worker = worker;
					synchronized (wt)
					{
						wt.notify();
					}
					return;
				}
				wt = wt.next;
			}
		}
		new WorkThread(worker,functionNumber,param); // adds itself to the thread list
	}
}
