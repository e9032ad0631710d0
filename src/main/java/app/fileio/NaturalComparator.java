package app.fileio;

import java.util.Comparator;

/**
 * Orders objects by their own compareTo. The first argument must be Comparable.
 */
final class NaturalComparator implements Comparator {

    public final int compare(Object o, Object o2) {
        return ((Comparable)o).compareTo(o2);
    }

}
