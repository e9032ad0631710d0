package app.awt;

/** A {@link Widget} which can show a tooltip. */

public interface TooltipComponent extends Widget {

  void setTooltip(String tooltipMessage);
}
