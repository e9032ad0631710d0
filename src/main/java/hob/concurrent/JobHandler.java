package hob.concurrent;

// Runs a due job of the timer.
public interface JobHandler
{
	public void runJob(TimerJob job);
}
