/*
 * Stand-in for QuickTime for Java (quicktime.*), which isn't available here. X2Fix converts a float to the
 * 16.16 fixed-point value QuickTime takes.
 */
package quicktime.util;

public final class QTUtils {

    public static int X2Fix(float x) {
        return Math.round(x * 65536.0f);
    }
}
