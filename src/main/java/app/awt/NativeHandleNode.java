package app.awt;

/** A native widget with flags and a settable native handle.
 *
 * @see #isNative() */

public interface NativeHandleNode extends NativeWidget {

  int getFlags();
  void setNativeHandle(Object handle);
}
