/*
 * Holds one cached object together with the key and generation values, which SlotCache overwrites
 * in place whenever it reuses the slot.
 */
package net.jaldetra;

public final class CacheSlot {

    public Object value;
    public int key;
    public int generation;

    CacheSlot(int key_pos, int length) {
        this.key = key_pos;
        this.generation = length;
    }

    public final Object getValue() {
        return (value);
    }
}
