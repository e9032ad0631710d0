/*
 * Acts as a WaitableQueue that reports one free slot and uses its own monitor: await blocks until
 * clear wakes every waiter.
 */
package app.audio;

final class c_sunaudiodevice_macos9 implements WaitableQueue
{


    public final int available()
    {
        return 1;
    }

    public final void clear()
    {
        synchronized (this)
        {
            notifyAll();
        }
    }

    public final void await() throws InterruptedException
    {
        synchronized (this)
        {
            wait();
        }
    }


}
