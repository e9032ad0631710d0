/*
 * Holds a major and minor number; only this package can construct one.
 */
package net.jaldetra;

public final class Version {
  public int major;
  public int minor;

  Version() {
  }
}
