/*
 * Maps int ids to stored objects and reuses freed ids. freeIds is a single array split at freeTop.
 * Entries below freeTop are ids ready to hand out, and entries from freeTop up are ids in use.
 * generations[id] holds the capacity minus that id's index in the in-use part, and a zero there
 * makes get reject the id. add takes the entry just below freeTop. release swaps the in-use entry
 * at freeTop into the released id's place. The three arrays double together when growth is
 * allowed.
 */
package app.fileio;

public final class HandlePool {

    private Object[] values;
    private int[] freeIds;
    private int freeTop;
    private int[] generations;
    private boolean growable;

    public HandlePool(int capacity) {
        this(capacity, true);
    }

    public HandlePool(int capacity, boolean growable) {
        this.growable = growable;
        // Capacities below 8 are raised to 8.
        if (capacity < 8) {
            capacity = 8;
        }
        this.values = new Object[capacity];
        this.freeIds = new int[capacity];
        // Fills the array with capacity-1 down to 0, so the first add hands out id 0.
        int i = capacity;
        int j = 0;
        while (j < capacity) {
            i--;
            this.freeIds[j] = i;
            j++;
        }
        this.freeTop = capacity;
        this.generations = new int[capacity];
    }

    public final int add(Object v) {
        int f = --freeTop;
        // A negative index means there is no free id left.
        if (f < 0) {
            if (!growable) {
                // Undoes the decrement so that the pool stays full, not corrupt.
                freeTop = 0;
                return -1;
            }
            int oldCap = values.length;
            Object[] newValues = new Object[oldCap << 1];
            int[] newFree = new int[oldCap << 1];
            System.arraycopy(values, 0, newValues, 0, oldCap);
            // The old in-use entries shift up by oldCap while the capacity doubles, so capacity
            // minus index is unchanged and the generations can be copied as they are. For example,
            // a full pool of 8 grows to 16 and hands out id 8 with value 9.
            System.arraycopy(freeIds, 0, newFree, oldCap, oldCap);
            int[] newGen = new int[oldCap << 1];
            System.arraycopy(generations, 0, newGen, 0, oldCap);
            int idx = newFree.length;
            int j = 0;
            while (j < oldCap) {
                idx--;
                newFree[j] = idx;
                j++;
            }
            values = newValues;
            freeIds = newFree;
            freeTop = oldCap - 1;
            generations = newGen;
            f = freeTop;
        }
        int id = freeIds[f];
        // For example, with capacity 8 the first add has f = 7 and takes id 0, so it records 1.
        generations[id] = generations.length - f;
        values[id] = v;
        return id;
    }

    public final Object get(int id) throws ArrayIndexOutOfBoundsException {
        // An id outside the array throws from the array access itself.
        if (generations[id] == 0) {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append("invalid id ").append(id).toString());
        }
        return values[id];
    }

    public final Object getOrNull(int id) {
        if (id < 0 || id >= values.length || generations[id] == 0) {
            return null;
        }
        return values[id];
    }

    public final Object clearSlot(int id) throws ArrayIndexOutOfBoundsException {
        // Drops the value but keeps the id in use, so get then returns null for it.
        Object v = values[id];
        values[id] = null;
        return v;
    }

    public final Object release(int id) throws ArrayIndexOutOfBoundsException {
        Object v = values[id];
        int gen = generations[id];
        if (gen == 0) {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append("invalid id ").append(id).toString());
        }
        // This is the in-use id at the boundary. Its recorded position must equal freeTop before
        // the swap.
        int topId = freeIds[freeTop];
        int cap = generations.length;
        if (cap - generations[topId] != freeTop) {
            throw new Error("invalid map state");
        }
        freeIds[cap - gen] = topId;
        generations[id] = 0;
        generations[topId] = gen;
        freeIds[freeTop++] = id;
        values[id] = null;
        return v;
    }

    /**
     * Calls release on the id at the boundary once for each active entry, and collects the
     * returned values in that order.
     */
    public final Object[] drainAll() {
        int n = activeCount();
        Object[] out = new Object[n];
        int i = 0;
        while (i < n) {
            out[i] = release(freeIdAt(0));
            i++;
        }
        return out;
    }

    public final int activeCount() {
        return generations.length - freeTop;
    }

    public final int freeIdAt(int i) {
        // i counts up from freeTop, into the in-use part.
        return freeIds[freeTop + i];
    }
}
