package hob.rdpsound;

import app.fileio.StringUtil;

/**
 * Wrapper around a native virtual channel library. It forwards the session
 * state changes to the library and creates the channel objects it offers.
 */
class c_libmsvcapi {
  // events sent when stepping up through the state of the same index
  private final static int[] initCodes = {-1, 0, 1, 5};
  private static int libraryState = 0;
  /** handle of the native library */
  long handle;
  /** number of channels available for this vc */
  private int channelCount;
  /** events sent when a state was entered */
  private int[] stateHistory;
  /** current state of the stack */
  private int state;
  /** ip address to use with the virtual channel commands */
  private String ipAddress;
  private int sendPriority;
  /** array of assigned channels */
  private c_vcmsvcapi[] channels;

  /**
   * loads the native support once and opens the library at the given path;
   * returns null if either is not available
   */
  static c_libmsvcapi load(ConnectionParams params, String resPath) {
    long handle;
    String ipAddress;
    boolean freeLibrary;
    int sendPriority;

    synchronized (cachedClass != null ? cachedClass : (cachedClass = classForName("hob.rdpsound.c_libmsvcapi"))) {
      if (libraryState == 0) {
        try {
          if (!params.loadLibrary("hob.hltc.jnivcapi")) {
            libraryState = -1;
            return(null);
          }
          libraryState = 1;
        } catch (Throwable t) {
          StringUtil.logThrowable(t);
          libraryState = -1;
          return(null);
        }
      } else if (libraryState == -1) return(null);
    }

    ipAddress = params.getOrDefault("IPADDRESS", "");
    freeLibrary = params.isSetToYes("VCFREELIBRARY");
    sendPriority = params.getInt("VCSENDPRIORITY", -1);
    if ((handle = n_init(resPath)) == 0) {
      params.reportError(new StringBuffer("Could not load library " + resPath).toString());
      return(null);
    }
    return(new c_libmsvcapi(handle, ipAddress, freeLibrary, sendPriority));
  }

  /**
   * stores the library handle and the options, reads the number of channels
   */
  private c_libmsvcapi(long lh, String ipAddress, boolean freeLibrary, int sendPriority) {
    // store handle and initialize device count
    handle = lh;
    n_set_additional_option(handle, 0, freeLibrary ? 1 : 0);
    state = 1;
    channelCount = n_get_channels(handle);
    this.ipAddress = ipAddress;
    this.sendPriority = sendPriority;
    // create reserve for history
    stateHistory = new int[4];
    if (channelCount > 0) channels = new c_vcmsvcapi[channelCount];
  }

  /** retrieve number of assigned channels */
  final int getChannelCount() {
    return(channelCount);
  }

  /** retrieve name of a channel given */
  final String getChannelName(int channel) {
    if (channel < 0 || channel >= channelCount) throw new IllegalArgumentException("invalid channel index");
    return(n_get_channel_name(handle, channel));
  }

  /** retrieve the virtual channel at the given index */
  final c_vcmsvcapi getChannel(int channel) {
    if (channel < 0 || channel >= channelCount) throw new IllegalArgumentException("invalid channel index");
    {
      c_vcmsvcapi vc;

      if ((vc = channels[channel]) == null) {
        String name;
        int options;

        name = n_get_channel_name(handle, channel);
        options = n_get_channel_options(handle, channel);
        vc = channels[channel] = new c_vcmsvcapi(name, options, this, channel, sendPriority);
      }
      return(vc);
    }
  }

  /**
   * maps a channel event to a state and sends the events needed to step
   * up or down to that state
   */
  final void setState(int newState) {
    int minState;
    int depth = -1;
    int depth2;

    switch (newState) {
      case 0:
        minState = 1;
        depth = 0;
        break;
      case 1:
      case 2:
        minState = 2;
        depth = 3;
        break;
      case 3:
        minState = 1;
        break;
      case 4:
        minState = 0;
        break;
      case 5:
        minState = 3;
        depth = 6;
        break;
      case 6:
        minState = 2;
        break;
      default:
        return;
    }
    if (minState > state && depth != -1) {
      for (depth2 = state; ++depth2 < minState; ) {
        stateHistory[depth2] = initCodes[depth2];
        n_send_init_event(handle, initCodes[depth2], ipAddress);
      }
      stateHistory[depth2] = depth;
      n_send_init_event(handle, newState, ipAddress);
      state = minState;
    } else if (minState < state) {
      for (depth2 = state; --depth2 > minState; ) {
        n_send_init_event(handle, stateHistory[depth2 + 1], ipAddress);
      }
      n_send_init_event(handle, newState, ipAddress);
      state = minState;
    }
  }

  /** frees the native library if it is still open */
  final void dispose() {
    if (handle != 0) {
      n_dispose(handle);
      handle = 0;
    }
  }

  protected void finalize() {
    dispose();
  }

  // native part
  private static native long n_init(String path);
  private static native boolean n_set_additional_option(long handle, int option, int value);
  private static native int n_get_channels(long handle);
  private static native String n_get_channel_name(long handle, int channel);
  private static native int n_get_channel_options(long handle, int channel);
  private static native boolean n_send_init_event(long handle, int eventType, String machineName);
  private static native void n_dispose(long handle);
  // helpers
  private static Class cachedClass = null;

  /** resolves a class by name, reporting a missing class as an error */
  private static Class classForName(String name) {
    try {
      return(Class.forName(name));
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
