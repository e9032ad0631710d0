/*
 * Keeps a fixed-size slot array. getSlot creates each slot with the shared capacity on first
 * request for its index.
 */
package net.jaldetra;

final class SlotTable {
  final int size;
  private final int slotCapacity;
  final Slot[] slots;

  SlotTable(int size, int slotCapacity) {
    this.size = size;
    this.slotCapacity = slotCapacity;
    slots = new Slot[size];
  }

  final Slot getSlot(int index) {
    Slot slot = slots[index];
    if (slot == null) {
      slots[index] = slot = new Slot(slotCapacity);
    }
    return slot;
  }
}
