/*
 * The X11 keyboard layout tables that X11KeyboardDetector compares the keysyms of the
 * running X server against. The tables themselves are not part of this tree (nor are the probe
 * strings in X11KeyboardDetector that their format depends on), so all tables are empty here:
 * getKeyboardLayout then finds no matching layout and returns null, as it does for a layout it does
 * not know, and the caller falls back to the next way of finding the layout.
 *   primaryTable   - layout names, the column of a table index (index % primaryTable.length)
 *   secondaryTable - input system names, the row of a table index (index / primaryTable.length)
 *   extendedTable  - per table index the expected keysyms, two chars (high, low 16 bits) each
 *   entries        - per table index the keysym rows that replace rows of extendedTable
 */
package hob.hltc.strings;

public final class StringTable {

    public static final String[] primaryTable = {};

    public static final String[] secondaryTable = {};

    public static final String[] extendedTable = {};

    public static final String[] entries = {};

    private StringTable() {
    }
}
