/*
 * Thread that runs the native event manager for a handle; waitReady blocks in native code until
 * that manager signals it is ready.
 */
package hob.rdp.ui.sys;

class c_inputlistener extends Thread
{
  private long nativeHandle;

  private native static boolean n_event_mgr(long nativeHandle);
  private native static void n_wait_ready(long nativeHandle);

  public c_inputlistener(long nativeHandle, String threadName)
  {
    super(threadName);
    this.nativeHandle = nativeHandle;
  }

  public final void waitReady()
  {
    n_wait_ready(nativeHandle);
  }

  @Override
  public void run()
  {
    n_event_mgr(nativeHandle);
  }
}
