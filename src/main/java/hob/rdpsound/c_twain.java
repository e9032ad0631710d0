/*
 * Bridges to a native TWAIN library. load() loads the native support at most once for the whole
 * class, and each instance registers its own random session id with the library. start() launches
 * a listener thread that forwards native output to the redirector, and dispatch() sends commands
 * to the library. stop() interrupts the thread and the native listen, then cleans up the session.
 */
package hob.rdpsound;

import app.fileio.FileIoPlatform;
import app.fileio.ReadBuffer;
import app.fileio.StringUtil;

/**
 * Bridge to the native TWAIN library; data from the library is passed on
 * by a listener thread.
 */
public class c_twain extends KeyEventListener {
  private String sessionId = null;
  private c_twain$c_twainlistener listener;
  private DeviceRedirector handler;
  private Thread worker;
  /**
   * 0 means not tried, 1 loaded and -1 failed; a failure is remembered, so later load calls return
   * null without trying again.
   */
  private static int libraryState = 0;
  private static Class cachedClass = null;
  private static Object lock = new Object();

  // loads the native support once; returns null if it is not available
  static c_twain load(ConnectionParams params, DeviceRedirector vth) throws Exception {
    // Locks on the lazily resolved Class object, so concurrent first loads try the library only
    // once.
    synchronized (cachedClass != null ? cachedClass : (cachedClass = classForName("hob.rdpsound.c_twain"))) {
      if (libraryState == 0) {
        try {
          if (!params.loadLibrary("hob.hltc.jnitwain")) {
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
    return(new c_twain(vth));
  }

  private c_twain(DeviceRedirector vh) throws Exception {
    handler = vh;
    // A random id keeps the native sessions of separate instances apart.
    sessionId = FileIoPlatform.getInstance().randomUuid();
    // The shared lock keeps native init and cleanup calls of all instances from running at the
    // same time.
    synchronized(lock) {
      if (!n_init(sessionId)) {
        throw new Exception("error while initialising class");
      }
    }
  }

  public final void start() {
    listener = new c_twain$c_twainlistener(handler, sessionId);
    worker = new Thread(listener, "JWT - TWAIN");
    worker.start();
  }

  /**
   * Both interrupts are needed: the thread flag ends the loop, and n_interrupt lets a blocked
   * native listen return. Cleanup comes after both.
   */
  public final void stop() {
    if(worker != null) {
      worker.interrupt();
    }
    if(listener != null) {
      listener.n_interrupt(sessionId);
    }

    synchronized(lock) {
      n_cleanup(sessionId);
    }
  }

  public final void dispatch(ReadBuffer arg) {
    // Copies exactly the unread bytes of the buffer and passes them to the library as one command.
    byte[] data = new byte[arg.remaining()];
    arg.readFully(data, 0, data.length);

    n_processcommand(data, sessionId);
  }

  private native static boolean n_init(String sessionId);
  private native static void            n_processcommand(byte[] data, String sessionId);
  private native static void            n_cleanup(String sessionId);

  /** resolves a class by name, reporting a missing class as an error */
  private static Class classForName(String name) {
    try {
      return(Class.forName(name));
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
