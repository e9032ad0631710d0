package app.awt;

/** Predicate deciding on widgets. */

public interface ComponentPredicate {

  /**
   * Decide on a widget.
   *
   * @param component The widget.
   * @param arguments Additional arguments.
   * @return The decision.
   */
  boolean accept(Widget component, Object arguments);
}
