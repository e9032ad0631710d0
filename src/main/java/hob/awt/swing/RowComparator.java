/*
 * Orders Pairs whose first element is a String sort key, using StringUtil.compareStrings with case
 * ignored. Descending order swaps the two keys, so equal keys still compare as 0 and a stable sort
 * keeps their order.
 */
package hob.awt.swing;

import app.fileio.StringUtil;
import app.fileio.Pair;

import java.util.Comparator;

/// Comparator used to sort the rows for an externally provided order criteria
final class RowComparator implements Comparator {

    /// Constructs a new object that will sort the rows with the specified criteria
    /// @param order flag for the ascending order sorting
    RowComparator(boolean order) {
        // Prepare the sorting criteria
        ascending = order;

        // Always compare with the case flag set
        ignoreCase = true;
    }
//----------------------------------------------------------------------------
// Comparator interface
//----------------------------------------------------------------------------

    /**
     * Compare two elements in the item order array
     *
     * @param o1 first pair to be compared
     * @param o2 second pair to be compared
     * @return the result of the string comparison, reversed for descending order
     */
    public final int compare(Object o1, Object o2) {

        // Try to cast the objects to Pair
        Pair cast1 = (Pair) o1;
        // Any element that is not a Pair, or a first element that is not a String, fails here with
        // ClassCastException.
        Pair cast2 = (Pair) o2;

        // Extract the sort keys from the pairs
        String s1 = (String) cast1.getFirst();
        String s2 = (String) cast2.getFirst();

        // Return the current column string comparison
        return StringUtil.compareStrings(ascending ? s1 : s2, ascending ? s2 : s1, ignoreCase);
    }
//----------------------------------------------------------------------------
// Private data
//----------------------------------------------------------------------------
    /// Flag denoting if the comparison should be ascending or descending
    private boolean ascending;

    /// String comparison flag
    private boolean ignoreCase;
}
