/*
 * Holds a 256-entry ControlFlags table together with its size; every entry starts out null.
 */
package net.jaldetra;

final class
CacheIndex
{

	int        size ;
	ControlFlags[] entries;


	//----------------------------------------------------------------------------
	CacheIndex()
	{
		this.size    = 256;
		this.entries = new ControlFlags[256];
	}

}
