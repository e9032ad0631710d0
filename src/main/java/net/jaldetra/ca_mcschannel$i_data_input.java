/*
 * Supplies data for a queued write through read, then is released with an error flag.
 */
package net.jaldetra;

public interface
ca_mcschannel$i_data_input
{
	int read( byte[] data, int im_offset, int im_available, int im_len );

	void
		release( boolean bo_error );
}
