package app.awt;

/** A {@link Widget} with a label. */

public interface LabeledComponent extends Widget {

  /** Allows a component to be given a label value.
   * @param label the string to set as a label on the component.
   */
  void setLabel(String label);
}
