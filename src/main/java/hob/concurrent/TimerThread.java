package hob.concurrent;

import app.fileio.StringUtil;

public final class TimerThread implements Runnable
{
	public static synchronized TimerThread getInstance()
	{
		if (instance == null)
		{
			instance = new TimerThread();
		}
		return instance;
	}

	private static synchronized void clearInstance(TimerThread timer)
	{
		if (instance == timer)
		{
			instance = null;
		}
	}

	private static TimerThread instance;

	private boolean running;
	private Thread thread;
	private TimerJob j;

	// Default job runner: the payload field contains a Runnable.
	private static final RunnableJobRunner defaultRunner = new RunnableJobRunner();

	public final TimerJob schedule(int timeout, int repeatCount, JobHandler runner, Object payload)
	{
		TimerJob job;
		job = new TimerJob(timeout,repeatCount,runner,payload);
		synchronized (this)
		{
			// New jobs are added at the head of the list.
			job.next = j;
			j = job;
			if (!running)
			{
				running = true;
				thread = new Thread(this,"HOB timer thread");
				thread.start();
			}
			else
			{
				notify();
			}
		}
		return job;
	}

	public final TimerJob scheduleRunnable(Runnable runnable)
	{
		return schedule(50,1,defaultRunner,runnable);
	}

	public final void cancel(TimerJob job)
	{
		if (job.runner == null)
		{
			return;
		}
		synchronized (this)
		{
			if (job.runner == null)
			{
				return;
			}
			removeJob(job);
			notify();
		}
	}

	private void removeJob(TimerJob job)
	{
		if (job.runner == null)
		{
			return;
		}
		TimerJob j = this.j;
		TimerJob prev = null;
		while (j != null)
		{
			if (j == job)
			{
				if (prev == null)
				{
					this.j = j.next;
				}
				else
				{
					prev.next = j.next;
				}
				// Mark job as removed.
				job.runner = null;
				return;
			}
			prev = j;
			j = j.next;
		}
		throw new IllegalArgumentException("Job is not part of this timer");
	}

	public final void run()
	{
		try
		{
			TimerJob jobToExec = null;
			JobHandler runner;
			while (true)
			{
				long time = java.lang.Long.MAX_VALUE;
				jobToExec = null;
				// First pass: search the job with the earliest due time, so we don't have to
				// sort the entire linked list.
				synchronized (this)
				{
					TimerJob job = j;
					while (job != null)
					{
						if (job.dueTime < time)
						{
							time = job.dueTime;
							jobToExec = job;
						}
						job = job.next;
					}
					// Wait until it is time to execute the job or until someone adds a new
					// job to the list.
					try
					{
						if (jobToExec == null)
						{
							wait(10000L);
							if (j == null)
							{
								// Done, when the thread wakes up and there is nothing
								running = false;
								thread = null;
								return;
							}
							continue;
						}
						int wtime = ((int)(time - java.lang.System.currentTimeMillis()));
						if (wtime > 0)
						{
							wait(wtime);
						}
						if (java.lang.System.currentTimeMillis() < time)
						{
							// Woken up before the due time; search again.
							continue;
						}
						if (jobToExec.runner == null)
						{
							// Job has been cancelled.
							continue;
						}
					}
					catch (java.lang.InterruptedException ix)
					{
						java.lang.System.err.println("c_timer.run() error: " + ix);
						continue;
					}
					runner = jobToExec.runner;
					// Now get out of the synchronized part, and run the job.
				}
				try
				{
					runner.runJob(jobToExec);
				}
				catch (java.lang.Throwable t)
				{
					java.lang.System.err.println("c_timer::run() job failed: The job is being removed (" + t + ")");
					StringUtil.logThrowable(t);
					t.printStackTrace();
					synchronized (this)
					{
						removeJob(jobToExec);
					}
					continue;
				}
				if (jobToExec.repeatCount >= 0)
				{
					jobToExec.repeatCount--;
					if (jobToExec.repeatCount == 0)
					{
						// A job with repeat count = negative value, will be executed forever.
						// When the job fails, the job is removed anyway.
						synchronized (this)
						{
							removeJob(jobToExec);
						}
						continue;
					}
				}
				// Job complete, still needed to be repeated, so recalc the due time:
				jobToExec.dueTime += (long)jobToExec.interval;
			}
		}
		catch (java.lang.Throwable t)
		{
			java.lang.System.err.println("c_timer.run() error: " + t);
		}
		clearInstance(this);
	}
}
