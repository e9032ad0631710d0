/*
 * Stand-in for QuickTime for Java (quicktime.*), which isn't available here. The exception every QuickTime
 * call of the stand-in throws.
 */
package quicktime;

public class QTException extends Exception {

    public QTException(String message) {
        super(message);
    }
}
