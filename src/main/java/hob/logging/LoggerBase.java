package hob.logging;

/**
 * An abstract superclass for a logging implementation.
 */
public abstract class LoggerBase {

protected abstract void emitError(String msgStr, Throwable throwable, int flags);

protected abstract void emitDebug(String msgStr, Throwable throwable, int flags);

protected abstract boolean isErrorEnabled();

protected abstract boolean isDebugEnabled();

private static String formatMessage(String sourceName, String methodName, String msgStr)
 {
  if (msgStr == null) {
    msgStr = "";
  }
  if (sourceName != null) {
    if (methodName != null) {
      return sourceName + "." + methodName + ": " + msgStr;
    } else {
      return sourceName + ": " + msgStr;
    }
  } else {
    return methodName + ": " + msgStr;
  }
} // formatMessage

protected final void logError(String sourceName, String methodName, String msgStr, Throwable throwable, int flags)
 {

  String s = formatMessage(sourceName, methodName, msgStr);
  emitError(s, throwable, flags);
} // logError(String sourceName, String methodName, String msgStr, Throwable throwable, int flags)

protected final void logDebug(String sourceName, String methodName, String msgStr, Throwable throwable, int flags)
 {

  String s = formatMessage(sourceName, methodName, msgStr);
  emitDebug(s, throwable, flags);
} // logDebug(String sourceName, String methodName, String msgStr, Throwable throwable, int flags)

} // class LoggerBase
