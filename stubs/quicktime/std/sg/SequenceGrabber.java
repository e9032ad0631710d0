/*
 * Stand-in for QuickTime for Java (quicktime.*), which isn't available here. There is no sequence grabber, so
 * creating one and every call on it throw QTException.
 */
package quicktime.std.sg;

import java.io.File;

import quicktime.QTException;
import quicktime.std.clocks.TimeBase;

public final class SequenceGrabber {

    public SequenceGrabber() throws QTException {
        throw new QTException("QuickTime for Java is not available");
    }

    public void disposeChannel(SGChannel channel) throws QTException {
        throw new QTException("QuickTime for Java is not available");
    }

    public void release() throws QTException {
        throw new QTException("QuickTime for Java is not available");
    }

    public void prepare(boolean preview, boolean record) throws QTException {
        throw new QTException("QuickTime for Java is not available");
    }

    public void startPreview() throws QTException {
        throw new QTException("QuickTime for Java is not available");
    }

    public void startRecord() throws QTException {
        throw new QTException("QuickTime for Java is not available");
    }

    public void stop() throws QTException {
        throw new QTException("QuickTime for Java is not available");
    }

    public void idle() throws QTException {
        throw new QTException("QuickTime for Java is not available");
    }

    public TimeBase getTimeBase() throws QTException {
        throw new QTException("QuickTime for Java is not available");
    }

    public void setDataOutput(File movieFile, int whereFlags) throws QTException {
        throw new QTException("QuickTime for Java is not available");
    }

    public void setDataProc(SGDataProc proc) throws QTException {
        throw new QTException("QuickTime for Java is not available");
    }
}
