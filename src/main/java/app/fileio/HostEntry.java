/*
 * Pairs a host name and port with the addresses later stored for it, and walks those addresses as
 * a ring: the first nextAddress call records index as the start, later calls step forward with
 * wraparound, and the walk ends when the start comes round again. With three addresses and index
 * 0, calls return true at 0, 1 and 2, then false.
 */
package app.fileio;

import java.net.InetAddress;

public final class HostEntry
{
  public String host;
  public int    port;
  public Object[] addresses;
  public int index;
  public int startIndex;

  protected HostEntry (String host, int port)
  {
    this.host = host;
    this.port = port;
    this.index = -1;
    this.startIndex = -1;
  }

  public final boolean hasAddress ()
  {
    if (index >=0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Advances to the next resolved address; returns <code>false</code>
   * once all addresses have been visited.
   */
  public final boolean nextAddress ()
  {
    if (addresses != null && addresses.length > 0)
    {
      if (startIndex == -1)
      {
        this.startIndex = index;
        return true;
      }
      else
      {
        index++;
        if (index >= addresses.length) index = 0;
        if (index == startIndex)
        {
          return false;        // reached the end, so there is not one!
        }
        else
        {
          return true;
        }
      }
    }
    return false;
  }

  public final InetAddress currentAddress ()
  {
    return (InetAddress)addresses[index];
  }

  public final String toString ()
  {
    return host+":"+port;
  }
}
