/*
 * Paints a two-pixel vertical groove at its left edge, dark gray at x 0 and white at x 1, leaving
 * one pixel clear at top and bottom.
 */
package hob.hltc.items.widgets;

import hob.awt.panel.AnchoredPanel;

import java.awt.Color;
import java.awt.Graphics;

final class SeparatorPanel extends AnchoredPanel {

	public final void paint(final Graphics g) {
		int h = getSize().height;
		Graphics tg = g;
		tg.setColor(Color.darkGray);
		tg.drawLine(0, 1, 0, h - 2);
		tg.setColor(Color.white);
		tg.drawLine(1, 1, 1, h - 2);
	}
}
