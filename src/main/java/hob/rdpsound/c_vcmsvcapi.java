package hob.rdpsound;

import app.fileio.StringUtil;

/**
 * Virtual channel backed by a channel of the native library; session events
 * are passed to the library as state changes.
 */
class c_vcmsvcapi extends VirtualChannelWriter
{
  private c_libmsvcapi library;
  private long handle;
  private long channelHandle;

  /** assigns the native channel at the given index */
  c_vcmsvcapi(String channelName, int options, c_libmsvcapi library, int index, int sendPriority)
  {
    super(channelName, options);
    this.library = library;
    this.handle = library.handle;
    channelHandle = n_assign(handle, index);
    if (channelHandle == 0) {
      throw new Error("Could not assign channel");
    }
    n_set_additional_option(channelHandle, 0, sendPriority);
  }

  /** event callback from VC - pass data over to the native channel */
  public int data_received(byte[] buffer, int index, int size, int hdr, int totalsize)
  {
    n_data_received(channelHandle, buffer, index, size, hdr, totalsize);

    return(0);
  }

  protected void event_initialized()
  {
    library.setState(0);
  }

  protected void event_connected(String address)
  {
    library.setState(1);
  }

  protected void event_disconnected()
  {
    library.setState(3);
  }

  protected void event_remote_control_start()
  {
    library.setState(5);
  }

  protected void event_remote_control_stop()
  {
    library.setState(6);
  }

  protected void event_terminated()
  {
    library.setState(4);
  }

  protected void event_v1_connected()
  {
    library.setState(2);
  }

  protected void event_disconnecting()
  {
    library.setState(3);
    n_shutdown(channelHandle);
  }

  /** writes through the blocking write; false if it failed */
  protected boolean write_trapped(byte[] buffer, int index, int size)
  {
    try
    {
      write_blocking(buffer, index, size, 0);
    }
    catch (Throwable T)
    {
      StringUtil.logThrowable(T);
      return(false);
    }
    return(true);
  }

  // native part
  private native long n_assign(long handle, int chIndex);
  private static native boolean n_set_additional_option(long channelHandle, int option,  int value);
  private static native boolean n_data_received(long channelHandle, byte[] buffer, int offset, int length, int hdr, int totalsize);
  private static native boolean n_shutdown(long channelHandle);
}
