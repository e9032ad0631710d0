/*
 * Draws a string as centered lines wrapped to the component's current width. paint splits the text
 * at each '\n', trims each paragraph and hands it to wrapLine, which breaks it greedily at the
 * locale's line-break positions and appends the pieces to the lines cache. The cache is filled
 * only while empty, and componentResized empties it, so the first paint after a resize rewraps. A
 * null text paints only the background.
 */
package hob.tools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.text.BreakIterator;
import java.util.Vector;

/**
 * This class implements a label which automatically wraps its text over the
 * available number of lines.
 */
public final class WrapLabel extends Component implements ComponentListener {

    private String text;
    /**
     * Wrapped lines in display order; empty means paint still has to compute them.
     */
    private Vector lines;
    /**
     * Created once from GlobalStore.getLocale(), so break positions follow the locale in effect at
     * construction.
     */
    private BreakIterator lineBreaker;

    /**
     * Creates a wrap label with no text.
     */
    public WrapLabel() {
        this(null);
    }

    /**
     * Creates a wrap label with the specified text.
     */
    public WrapLabel(String text) {
        this.text = text;
        this.lines = new Vector();
        lineBreaker = BreakIterator.getLineInstance(GlobalStore.getLocale());
        // Listening to its own resize events is what invalidates the cached lines.
        addComponentListener(this);
    }

    public final void paint(Graphics g) {
        Dimension d = getSize();

        // fill background
        g.setColor(getBackground());
        g.fillRect(0, 0, d.width, d.height);

        if (this.text == null) {
            return;
        }

        g.setColor(getForeground());
        g.setFont(getFont());
        FontMetrics fm = g.getFontMetrics();
        int maxWidth = d.width;
        if (lines.size() == 0 && text != null) {
            // an empty text still produces one (empty) line
            int i = 0;
            do {
                int j = text.indexOf('\n', i);
                if (j == -1) {
                    wrapLine(i == 0 ? text.trim() : text.substring(i).trim(),
                             fm, maxWidth);
                    i = text.length();
                } else {
                    wrapLine(text.substring(i, j).trim(), fm, d.width);
                    i = j + 1;
                }
            } while (i < text.length());
        }
        int lh = fm.getHeight();
        int numLines = lines.size();
        // Centers the block vertically: height 100, line height 15 and 3 lines give (100 - 45) >>
        // 1 = 27; overflowing text is clamped to 0 so the first line stays visible.
        int y0 = (d.height - lh * numLines) >> 1;
        if (y0 < 0) {
            y0 = 0;
        }
        // drawString takes a baseline, so this moves from the top of the first line to its
        // baseline.
        y0 += lh - fm.getDescent();

        for (int i = 0; i < numLines; i++) {
            String line = (String) lines.elementAt(i);
            int xOffs;
            xOffs = (d.width - fm.stringWidth(line)) >> 1;
            // A line wider than the component, such as one long word, starts at the left edge
            // rather than at a negative offset.
            if (xOffs < 0) {
                xOffs = 0;
            }
            g.drawString(line, xOffs, y0 + i * lh);
        }
    }

    public final boolean isFocusTraversable() {
        return false;
    }

    public final void componentResized(ComponentEvent ce) {
        lines.removeAllElements();
    }

    public final void componentShown(ComponentEvent ce) {
    }

    public final void componentMoved(ComponentEvent ce) {
    }

    public final void componentHidden(ComponentEvent ce) {
    }

    /**
     * Greedy wrap: nextBreak is the last boundary that still fits, breakAt the candidate being
     * tried. With boundaries 0, 3, 6, 8 in "aa bb cc" and room for five characters, "aa bb" fits
     * but "aa bb cc" does not, so "aa bb" is emitted, wrapping resumes at 6 and yields "cc".
     */
    private void wrapLine(String line, FontMetrics fm, int maxWidth) {
        // Keeps blank lines between consecutive '\n' characters.
        if (line.length() == 0) {
            lines.addElement(line);
            return;
        }

        lineBreaker.setText(line);
        int lineBegin, breakAt, nextBreak;
        lineBegin = breakAt = nextBreak = lineBreaker.first();

        while (lineBegin != BreakIterator.DONE) {
            // A new candidate is fetched only when the last one was used; otherwise the boundary
            // that did not fit is tried first on the new line.
            if (breakAt == nextBreak) {
                breakAt = lineBreaker.next();
            }
            // try as many text portions as possible
            while (breakAt != BreakIterator.DONE) {
                // Trimmed so the spaces at a break do not count toward the width.
                String extWord = line.substring(lineBegin, breakAt).trim();
                if (fm.stringWidth(extWord) > maxWidth) { // it is too long
                    break;
                } else {
                    nextBreak = breakAt;
                    breakAt = lineBreaker.next();
                }
            }
            if (breakAt != BreakIterator.DONE) {
                // Not even the first segment fits, so it is emitted alone and overflows; this
                // keeps the loop advancing.
                if (lineBegin == nextBreak) {
                    lines.addElement(line.substring(lineBegin, breakAt).trim());
                    nextBreak = breakAt;
                    lineBegin = breakAt;
                } else {
                    lines.addElement(line.substring(lineBegin, nextBreak).
                                     trim());
                    lineBegin = nextBreak;
                }
            } else { // broken at end of text
                lines.addElement(line.substring(lineBegin).trim());
                break;
            }
        }
    }

}
