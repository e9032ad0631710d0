/*
 * Stand-in for QuickTime for Java (quicktime.*), which isn't available here. There is no clock to read, so
 * getTime throws QTException.
 */
package quicktime.std.clocks;

import quicktime.QTException;

public final class TimeBase {

    public int getTime(int scale) throws QTException {
        throw new QTException("QuickTime for Java is not available");
    }
}
