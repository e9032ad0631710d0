/*
 * Fixed-size table of CacheSlot entries whose values are objects created and released by an
 * RdpDisplay. store, storeExtended and cache reuse a slot through slotFor and pass its old value
 * to the display, which returns the new one. resize and clear give dropped values back through
 * releaseCached, and size is the logical bound that checkIndex enforces.
 */
package net.jaldetra;

import java.io.IOException;

class SlotCache {

  private CacheSlot[] slots;
  protected int size; // size of slot array
  private RdpDisplay display;

  SlotCache(int barrelCapacity, RdpDisplay display) {
    this.size = barrelCapacity;
    this.display = display;
    slots = new CacheSlot[barrelCapacity];
  }

  /**
   * When the size changes, it keeps slots up to the smaller of the old and new counts and releases
   * values above the new size. Shrinking from 8 to 5 releases slots 5 to 7, and growing from 5 to
   * 8 leaves slots 5 to 7 null.
   */
  final void resize(RdpDisplay display_arg, int length) 
  {
    int count ;

    if ((count = size) != length) 
     {
      CacheSlot[] buffer = new CacheSlot[length];
      System.arraycopy(slots, 0, buffer, 0, (length <= count) ? length : count);

      // release what the dropped slots still hold
      for (int i = length; i < count; i++)
       {
        CacheSlot slot;
        Object old;
        if (((slot = slots[i]) != null) && ((old = slot.value) != null)) 
        {
          slot.value = null;
          display.releaseCached(old);
        }
      }

      slots = buffer;
    }

    // Assigned after the release loop, so dropped values go back to the display that produced
    // them; an unchanged size only swaps the display.
    display = display_arg;
    size = length;
  }

  /**
   * Reuses an existing slot, keeping its value so the display can recycle it, and only overwrites
   * key and generation.
   */
  private CacheSlot slotFor(int length, int id, int length1) 
  {
    CacheSlot result;

    if ((result = slots[length]) == null) 
    {
      result = new CacheSlot(id, length1);
      slots[length] = result;
    } 
    else {
      result.key = id;
      result.generation = length1;
    }

    return (result);
  }


  /**
   * Rejects indexes outside both the logical size and the array with IOException.
   */
  private void checkIndex(int index) throws IOException {
    if (index < 0 || index >= size || index >= slots.length) {
      throw new IOException("bad cache index");
    }
  }

  CacheSlot store(int generation,  byte[] packet, int nullCount,  int numBars,  int geometric, int difference, int wheel, int isTrusted) throws IOException {

    CacheSlot result;

    checkIndex(generation);
    result = slotFor(generation, geometric, difference);
    // The slot's previous value goes in as the last argument and is replaced by whatever the
    // display returns.
    result.value = display.decodeBitmap(packet, nullCount, numBars, geometric, difference, wheel, result.value);
        return result;
  }

  CacheSlot storeExtended(int bmbits, byte[] packet,  int nullCount, int pan, int result, int tz,  int tzi,  int shown,  int isTrusted,int show, int trust) throws IOException {

    CacheSlot result1;

    checkIndex(bmbits);
    result1 = slotFor(bmbits, result, tz);
    result1.value = display.decodeBitmapEx(packet, nullCount, pan, result, tz, tzi, shown, isTrusted, show, result1.value);
     return result1;
  }

 /**
  * Makes no checkIndex call, so an index beyond the array raises ArrayIndexOutOfBoundsException
  * instead of IOException.
  */
 final CacheSlot cache(int generation, int nullCount, int result) 
 {

    CacheSlot result1;

    result1 = slotFor(generation, nullCount, result);
    result1.value = display.cacheBitmap(nullCount, result, result1.value);

    return(result1);
  }


  /**
   * Returns null for an index in range that has never been filled or has been cleared.
   */
  CacheSlot get(int magic) throws IOException {
        checkIndex(magic);
        return slots[magic];
  }

  int getSize() {
    return size;
  }

   /**
    * Empties each slot up to size, releasing any value through the current display and leaving the
    * array length unchanged.
    */
   void clear() {
    int stack_size = size;
    for (int i = 0; i < stack_size; i++) {
      CacheSlot slot;
      if ((slot = slots[i]) != null) {
        Object result;
        result = slot.value;
        slots[i] = null;
        if (result != null) 
        {
          slot.value = null;
          display.releaseCached(result);
        }
      }
    }
  }
}
