/*
 * Carries a slot index, an owner, a size, a visibility flag and an int value, plus internal
 * pending and ready flags; updateFlags sets ready and value from a two-int array.
 */
package net.jaldetra;

public final class
ControlFlags
{
	// index of slot
	int		index;
	public Object   owner;

	public int      width;
	public int      height;
	public int      depth;

	public boolean      visible;

	public int              value;

	//----------------------------------------------------------------------------
	//---- internal fields -------------------------------------------------------
	//----------------------------------------------------------------------------
	boolean	pending;
	public boolean          ready;


	//----------------------------------------------------------------------------
	ControlFlags()
	{

	}

	//----------------------------------------------------------------------------
	final void updateFlags(  int[] values  )
	{
		// - bit 0 of the first value marks the second value as valid
		if( (values[0] & 0x01) != 0 )
		{
			this.ready = true;
			this.value  = values[1];
		}
		else
		{
			// Only ready is cleared here: value keeps what it held, and values may then have a
			// single element.
			this.ready = false;
		}
	}
}
