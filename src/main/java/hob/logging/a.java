package hob.logging;

import java.util.Hashtable;

/**
 * A uniform interface to the method calls of a logging implementation.
 */
public final class a extends Logger {

private static final Hashtable loggers = new Hashtable();

private LoggerBase impl;

private static Class implClass;

/**
 * Gets an object that interfaces a logging facility with the application.
 */
public static synchronized a getLogger(String name)
 {
  a l = (a) loggers.get(name);
  if (l != null) {
    return l;
  }
  LoggerBase base = new PrintLogger(name, System.out);;
  if (implClass == null) {
    implClass = loadClass("hob.logging.a");
  }
  String libClassName = implClass.getName() + ".";
  l = new a(base);
  loggers.put(name, l);
  return l;
} // getLogger

private a(LoggerBase impl)
 {
  this.impl = impl;
} // a

public final boolean isErrorEnabled()
 {
  return impl.isErrorEnabled();
} // isErrorEnabled

public final boolean isDebugEnabled()
 {
  return impl.isDebugEnabled();
} // isDebugEnabled

public final void logError(String sourceName, String methodName, String msgStr)
 {
  impl.logError(sourceName, methodName, msgStr, null, 0);
} // logError(String sourceName, String methodName, String msgStr)

public final void logErrorWithTrace(String sourceName, String methodName, String msgStr, Throwable throwable)
 {
  impl.logError(sourceName, methodName, msgStr, throwable, 0);
} // logErrorWithTrace

public final void logErrorBrief(String sourceName, String methodName, String msgStr, Throwable throwable)
  {
  impl.logError(sourceName, methodName, msgStr, throwable, 0x2);
} // logErrorBrief

public final void logDebug(String sourceName, String methodName, String msgStr)
 {
  impl.logDebug(sourceName, methodName, msgStr, null, 0);
} // logDebug(String sourceName, String methodName, String msgStr)

public final void logDebugWithTrace(String sourceName, String methodName, String msgStr, Throwable throwable)
 {
  impl.logDebug(sourceName, methodName, msgStr, throwable, 0);
} // logDebugWithTrace

public final void logDebugBrief(String sourceName, String methodName, String msgStr, Throwable throwable)
  {
  impl.logDebug(sourceName, methodName, msgStr, throwable, 0x2);
} // logDebugBrief

private static Class loadClass(String className)
 {
  try {
    return Class.forName(className);
  } catch (ClassNotFoundException cnf) {
    throw new NoClassDefFoundError(cnf.getMessage());
  }
} // loadClass

} // class a
