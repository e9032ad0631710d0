package hob.rdp.ui;

public final class RectListHead extends ClipRect {

	int count;

	public RectListHead()
	{
		super(-1, -1, -1, -1);
		type = -1;
		next = this;
		prev = this;
	}

	private void reset() {
		next = this;
		prev = this;
		count = 0;
	}

	public final void releaseTo(RectPools pools) {
		ClipRect last;
		ClipRect first;
		if((first = next) != this) {
			last = prev;
			// detach the chain from the sentinel
			first.prev = null;
			last.next = null;
			pools.distribute(first);
			reset();
		}
	}

	public final void moveTo(RectList rects) {
		ClipRect last;
		ClipRect first;
		if((first = next) != this) {
			last = prev;
			// detach the chain from the sentinel
			first.prev = null;
			last.next = null;
			int count = this.count;
			rects.push(first, last);
			reset();
		}
	}

	/** Remove and return the first entry, or null if the list is empty. */
	public final ClipRect removeFirst() {
		ClipRect c;
		if((c = next) == this)
			return null;
		unlink(c);
		return c;
	}

	/** Remove c from the list. */
	public final void unlink(ClipRect c) {
		c.prev.next = c.next;
		c.next.prev = c.prev;
		c.next = null;
		c.prev = null;
		count--;
	}

	/** Link as last entry in the list (i.e. before the sentinel) */
	public final void linkLast(ClipRect c) {
		ClipRect p = prev;
		ClipRect n = p.next;
		p.next = c;
		c.prev = p;
		if(n != null) {
			c.next = n;
			n.prev = c;
		}
		count++;
	}

	/** Grab all elements from sub, and put immediately after c. */
	public final void spliceFrom(ClipRect c, RectListHead sub) {
		ClipRect first;
		if((first = sub.next) != sub) {
			ClipRect last = sub.prev;
			// detach the chain from sub's sentinel
			first.prev = null;
			last.next = null;

			ClipRect cn = c.next;
			c.next = first;
			first.prev = c;
			if(cn != null) {
				last.next = cn;
				cn.prev = last;
			}
			count += sub.count;
			sub.reset();
		}
	}
}
