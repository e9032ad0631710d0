/*
 * Stand-in for QuickTime for Java (quicktime.*), which isn't available here. The callback that receives
 * recorded data; the stand-in never calls it, as no recording can start.
 */
package quicktime.std.sg;

import quicktime.util.QTPointerRef;

public interface SGDataProc {

    int execute(SGChannel chan, QTPointerRef data, int offset, int chRefCon, int time, int writeType);
}
