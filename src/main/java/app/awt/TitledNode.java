/*
 * A window node whose title can be set.
 */
package app.awt;

public interface TitledNode extends WindowNode {
  void setTitle(String title);
}
