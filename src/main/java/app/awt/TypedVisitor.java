package app.awt;

public interface TypedVisitor extends ComponentVisitor {

  /**
   * Visits with a predicate.
   *
   * @param predicate The predicate which decides on each candidate.
   */
  void visitWith(ComponentPredicate predicate);
}
