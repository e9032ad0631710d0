package app.awt;

/** Visitor called for widgets. */
public interface ComponentVisitor {

  /** Visits a widget.
   * @param component The component to visit. */
  void visit(Widget component);
}
