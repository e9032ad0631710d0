/*
 * Stand-in for QuickTime for Java (quicktime.*), which isn't available here. An empty constants interface;
 * QTTargetDataLine implements it but reads none of its constants.
 */
package quicktime.sound;

public interface SoundConstants {
}
