package app.fileio;

import java.util.Comparator;

/**
 * Reverses the wrapped comparator's order by negating every result it returns.
 */
public final class ReverseComparator implements Comparator {

    private final Comparator inner;

    public ReverseComparator(Comparator wrapped) {
        this.inner = wrapped;
    }

    public final int compare(Object o, Object o2) {
        return -this.inner.compare(o, o2);
    }

}
