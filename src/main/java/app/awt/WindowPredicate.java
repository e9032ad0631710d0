/*
 * A test applied to a child window node together with an index.
 */
package app.awt;

public interface WindowPredicate {
  boolean test(WindowNode child, int index);
}
