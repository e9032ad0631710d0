/*
 * Stand-in for QuickTime for Java (quicktime.*), which isn't available here. open throws QTException, so no
 * QTTargetDataLine can be created: AudioRecorder logs the failure and reports the format as not
 * supported, as it does when no provider is there.
 */
package quicktime;

public final class QTSession {

    public static void open() throws QTException {
        throw new QTException("QuickTime for Java is not available");
    }
}
