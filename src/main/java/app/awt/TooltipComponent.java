package app.awt;

/** A {@link Widget} which can show a tooltip. */

public interface TooltipComponent extends Widget {

  void setTooltip(String tooltipMessage);

  /** Return the panel that holds this widget, the same as {@link Widget#getHandle()}. */
  NativeWidget getOwnerPanel();
}
