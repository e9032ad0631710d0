/*
 * Stand-in for QuickTime for Java (quicktime.*), which isn't available here. Base type of the sequence
 * grabber channels; it has no members of its own.
 */
package quicktime.std.sg;

public class SGChannel {
}
