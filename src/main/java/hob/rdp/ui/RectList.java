/*
 * Singly linked stack of recycled rects, chained through next.
 */
package hob.rdp.ui;

public final class RectList
{

    ClipRect head;

    /**
     * Clears both links so the rect can be relinked anywhere.
     */
    final ClipRect pop()
    {
        if(head != null)
        {
            ClipRect clip = head;
            head = clip.next;
            clip.prev = null;
            clip.next = null;
            return clip;
        } else
        {
            return null;
        }
    }

    /**
     * Prepends first..last; last.next is set only when the stack is not empty, so callers null it
     * beforehand.
     */
    public final void push(ClipRect first, ClipRect last)
    {
        ClipRect old = head;
        if(old != null)
        {
            last.next = old;
        }
        head = first;
    }

}
