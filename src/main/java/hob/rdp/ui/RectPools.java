/*
 * Recycling store for rects, with one free list per type code 0 to 6 and 42 pool slots. poolFor
 * indexes the slots by type*6+op, giving each type and operation its own pending list over that
 * type's free list. sharedPool(n) uses slot n and draws from list 0. unlinkInto and distribute
 * push rects leaving area lists onto the free list of their type.
 */
package hob.rdp.ui;

final class RectPools
{

    RectList lists[];
    private RectPool pools[];

    RectPools()
    {
        lists = new RectList[7];
        for(int i = 0; i < 7; i++)
        {
            lists[i] = new RectList();
        }
        pools = new RectPool[42];
    }

    final RectPool poolFor(int type, int op)
    {
        // E.g. type 2 with op 3 gives slot 15.
        int interType = type * 6 + op;
        RectPool pool = pools[interType];
        if(pool != null)
            return pool;
        pool = new RectPool(lists[type]);
        pools[interType] = pool;
        return pool;
    }

    final RectPool sharedPool(int type)
    {
        RectPool pool = pools[type];
        if(pool != null)
        {
            return pool;
        } else
        {
            // All shared pools start with list zero
            if(lists[0] == null)
                lists[0] = new RectList();
            pool = new RectPool(lists[0]);
            pools[type] = pool;
            return pool;
        }
    }

    /**
     * Removes c from among, which clears its links, then pushes it onto the free list of its type.
     */
    final void unlinkInto(ClipRect c, RectListHead among)
    {
        among.unlink(c);
        RectList list = lists[c.type];
        if(list.head != null)
            c.next = list.head;
        list.head = c;
    }

    /**
     * area must be non-null and head a null-terminated chain; e.g. types 1,1,2,1 become three
     * pushes: two rects to list 1, one to list 2, one to list 1.
     */
    final void distribute(ClipRect area)
    {
        int lastType = area.type;
        ClipRect headArea = area;
        // Push each run of rects of the same type onto that type's list
        ClipRect last = null;
        int curType;

        do
        {
            if((curType = area.type) != lastType)
            {
                headArea.prev = null;
                last.next = null;
                lists[lastType].push(headArea, last);
                headArea = area;
                lastType = curType;
            }
            last = area;
        } while((area = area.next) != null);
        headArea.prev = null;
        last.next = null;
        lists[lastType].push(headArea, last);
    }

}
