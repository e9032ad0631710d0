package hob.rdpsound;

import app.awt.ComponentBuilder;
import app.awt.LabeledComponent;
import app.awt.NativeWidget;
import app.awt.TooltipComponent;

/**
 * A titled row with an optional component at its west side, holding a small
 * west label and a text label.
 */
final class LabeledRow {
	
	public static String joinLines(String[] lines) {
		String text = lines[0];
		for (int i = 1; i < lines.length; i++) {
			text += '\n' + lines[i];
		}
		return text;
	}
	
	private LabeledComponent textField;
	private TooltipComponent labelField;
	NativeWidget outerPanel;
	NativeWidget innerPanel;

	private LabeledRow(NativeWidget outerPanel, NativeWidget innerPanel, LabeledComponent textField,
		TooltipComponent labelField) {
		this.outerPanel = outerPanel;
		this.innerPanel = innerPanel;
		this.textField = textField;
		this.labelField = labelField;
	}

	/**
	 * Creates a titled row with an optional component at its west side.
	 *
	 * @param owner The parent panel.
	 * @param accessory The constraint for embedding this component onto the
	 * layout manager of the parent panel.
	 * @param note The title of this component.
	 * @param iconPath The content placed west of the text; set to
	 * <code>null</code> if not applicable.
	 */
	protected static LabeledRow create(
		NativeWidget owner, Object accessory, String note, String iconPath) {
		return create(owner, accessory, note, iconPath, 3);
	}
	
	protected static LabeledRow create(NativeWidget owner, Object accessory,
		String note, String iconPath, int alignment) {
		ComponentBuilder xwc = owner.getBuilder();
		NativeWidget panel = xwc.createRow(owner, accessory, xwc.createSpacer(10, 5), note);
		NativeWidget textPanel = panel;
		if (iconPath != null) {
			xwc.createTooltip(panel, "West", iconPath);
			textPanel = xwc.createPanelCenter(panel, "Center", xwc.createSpacer(5, 5));
		}

		NativeWidget rowPanel = xwc.createPanelCenter(textPanel, "North", xwc.createSpacer(0, 5));
		TooltipComponent labelField = xwc.createTooltip(rowPanel, "West", (String) null);
		LabeledComponent textField =
			xwc.createLabeled(rowPanel, "Center", "", 20, alignment);

		return new LabeledRow(panel, textPanel, textField, labelField);
	}
	
	protected final void setText(String text) {
		textField.setLabel(text);
	}
	
	protected final void setTextAndHint(String text, String hint) {
		setText(text);

		labelField.setTooltip(hint);
		int insets = (hint != null) ? 5 : 0;

		NativeWidget panel = labelField.getOwnerPanel();
		panel.getBuilder().attach(panel, insets);
	}
}
