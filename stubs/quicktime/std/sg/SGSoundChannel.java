/*
 * Stand-in for QuickTime for Java (quicktime.*), which isn't available here. There is no sound input device,
 * so creating the channel and every call on it throw QTException.
 */
package quicktime.std.sg;

import quicktime.QTException;

public final class SGSoundChannel extends SGChannel {

    public SGSoundChannel(SequenceGrabber owner) throws QTException {
        throw new QTException("QuickTime for Java is not available");
    }

    public void setSoundInputParameters(int sampleSize, int numChannels, int compressionType) throws QTException {
        throw new QTException("QuickTime for Java is not available");
    }

    public void setSoundInputRate(float rate) throws QTException {
        throw new QTException("QuickTime for Java is not available");
    }

    public void setUsage(int usage) throws QTException {
        throw new QTException("QuickTime for Java is not available");
    }

    public void setRecordChunkSize(int seconds) throws QTException {
        throw new QTException("QuickTime for Java is not available");
    }

    public void getInputDriver() throws QTException {
        throw new QTException("QuickTime for Java is not available");
    }
}
