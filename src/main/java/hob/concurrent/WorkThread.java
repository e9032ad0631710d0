package hob.concurrent;

class WorkThread extends Thread
{
	WorkThread(Worker worker, int operation, Object argument)
	{
		super("HOB workthread");
		this.operation = operation;
		this.worker = worker;
		this.argument = argument;
		// Add self to the head of the linked thread list.
		synchronized (WorkThread.class)
		{
			if (head != null)
			{
				next = head;
				head.previous = this;
			}
			head = this;
		}
		start();
	}

	private WorkThread previous;
	WorkThread next;

	int operation;
	Worker worker;
	Object argument;

	static WorkThread head = null;

	private static volatile boolean idle = false;

	public void run()
	{
		// Worker loop
		while (true)
		{
			// Process a work task
			try
			{
				worker.process(operation,argument);
			}
			catch (java.lang.Throwable t)
			{
				java.lang.System.out.println("c_workthread.run(): workthread_run failed - " + t);
				t.printStackTrace();
			}
			// Now, wait up to ten seconds for the next task.
			argument = null;
			worker = null;
			try
			{
				synchronized (this)
				{
					if (worker == null)
					{
						wait(10000L);
					}
				}
			}
			catch (java.lang.InterruptedException ix)
			{
			}
			if (worker == null)
			{
				// No new work arrived: remove self from the linked list and end the thread.
				synchronized (WorkThread.class)
				{
					if (this.worker != null)
					{
						continue;
					}
					WorkThread n = next;
					if (head == this)
					{
						// Remove the first entry of the linked list
						if (n != null)
						{
							head = n;
							n.previous = null;
						}
						else
						{
							head = null;
						}
					}
					else
					{
						previous.next = n;
						if (n != null)
						{
							n.previous = previous;
						}
					}
				}
				return;
			}
		}
	}
}
