package hob.logging;

/**
 * The logger type the application works with. getLogger hands out the logging facility of
 * class a, which implements the abstract methods; the other methods name the same two levels
 * (error and debug) in the forms the callers use.
 */
public abstract class Logger {

/**
 * The logger of the modules that have none of their own.
 */
public static final Logger instance = getLogger("hob");

/**
 * Gets the logger of the given name.
 */
public static Logger getLogger(String name)
 {
  return a.getLogger(name);
} // getLogger

public abstract boolean isErrorEnabled();

public abstract boolean isDebugEnabled();

public abstract void logError(String sourceName, String methodName, String msgStr);

public abstract void logErrorWithTrace(String sourceName, String methodName, String msgStr, Throwable throwable);

public abstract void logErrorBrief(String sourceName, String methodName, String msgStr, Throwable throwable);

public abstract void logDebug(String sourceName, String methodName, String msgStr);

public abstract void logDebugWithTrace(String sourceName, String methodName, String msgStr, Throwable throwable);

/**
 * True when any logging is done, that is when errors are logged.
 */
public final boolean isEnabled()
 {
  return isErrorEnabled();
} // isEnabled

public final boolean isWarnEnabled()
 {
  return isErrorEnabled();
} // isWarnEnabled

public final boolean isVerbose()
 {
  return isDebugEnabled();
} // isVerbose

public final void error(String sourceName, String methodName, String msgStr, Throwable throwable)
 {
  logErrorWithTrace(sourceName, methodName, msgStr, throwable);
} // error

public final void warn(String sourceName, String methodName, String msgStr)
 {
  logError(sourceName, methodName, msgStr);
} // warn(String sourceName, String methodName, String msgStr)

public final void warn(String sourceName, String methodName, String msgStr, Throwable throwable)
 {
  logErrorBrief(sourceName, methodName, msgStr, throwable);
} // warn(String sourceName, String methodName, String msgStr, Throwable throwable)

public final void write(String sourceName, String methodName, String msgStr)
 {
  logError(sourceName, methodName, msgStr);
} // write(String sourceName, String methodName, String msgStr)

public final void write(String sourceName, String methodName, String msgStr, Throwable throwable)
 {
  logErrorWithTrace(sourceName, methodName, msgStr, throwable);
} // write(String sourceName, String methodName, String msgStr, Throwable throwable)

public final void log(String sourceName, String methodName, String msgStr)
 {
  logError(sourceName, methodName, msgStr);
} // log(String sourceName, String methodName, String msgStr)

public final void log(String sourceName, String methodName, String msgStr, Throwable throwable)
 {
  logErrorWithTrace(sourceName, methodName, msgStr, throwable);
} // log(String sourceName, String methodName, String msgStr, Throwable throwable)

public final void debug(String sourceName, String methodName, String msgStr, Throwable throwable)
 {
  logDebugWithTrace(sourceName, methodName, msgStr, throwable);
} // debug

public final void verbose(String sourceName, String methodName, String msgStr)
 {
  logDebug(sourceName, methodName, msgStr);
} // verbose(String sourceName, String methodName, String msgStr)

public final void verbose(String sourceName, String methodName, String msgStr, Throwable throwable)
 {
  logDebugWithTrace(sourceName, methodName, msgStr, throwable);
} // verbose(String sourceName, String methodName, String msgStr, Throwable throwable)

public final void trace(String sourceName, String methodName, String msgStr)
 {
  logDebug(sourceName, methodName, msgStr);
} // trace

} // class Logger
