package app.awt;

/** A widget which gives access to its native implementation. */

public interface NativeWidget extends Widget {
  boolean isNative();
  Object getHandleObject();
}
