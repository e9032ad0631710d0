/*
 * Receives batches of Rect2 or Size entries, each call passing an array and a length.
 */
package net.jaldetra;

import java.io.IOException;

public interface UpdateListener 
{
    public void onRects(Rect2[] rect2s, int length) throws IOException;
    public void onSizes(Size[] sizes, int length) throws IOException;
   
}
