package hob.logging;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A logger that prints messages on a <tt>PrintStream</tt>.
 */
public final class PrintLogger extends LoggerBase {

private String name;
private PrintStream out;
private int level;

/**
 * Creates a logger that prints messages on a <tt>PrintStream</tt>.
 */
public PrintLogger(String name, PrintStream out)
 {
  this.name = name;
  this.out = out;
  level = 4;
} // PrintLogger

protected final boolean isErrorEnabled()
 {
  if (level > 0) {
    return true;
  } else {
    return false;
  }
} // isErrorEnabled

protected final boolean isDebugEnabled()
 {
  if (level >= 2) {
    return true;
  } else {
    return false;
  }
} // isDebugEnabled

private void write(String msgStr, Throwable throwable, int flags)
 {
  String tstr = "";
  if (throwable != null) {
    if ((flags & 0x2) != 0) {
      tstr = "(" + throwable.toString() + ")";
    } else {
      StringWriter sw = new StringWriter();
      throwable.printStackTrace(new PrintWriter(sw));
      tstr = System.getProperty("line.separator") + sw.toString();
    }
  }
  out.println(name + "." + msgStr + tstr);
} // write

protected final void emitError(String msgStr, Throwable throwable, int flags)
 {
   if (isErrorEnabled()) {
     write(msgStr, throwable, flags);
   }
} // emitError(String msgStr, Throwable throwable, int flags)

protected final void emitDebug(String msgStr, Throwable throwable, int flags)
 {
   if (isDebugEnabled()) {
     write(msgStr, throwable, flags);
   }
} // emitDebug(String msgStr, Throwable throwable, int flags)

} // class PrintLogger
