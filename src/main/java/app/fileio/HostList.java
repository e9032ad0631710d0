package app.fileio;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.Vector;

/**
 * Objects of this class contains an ordered List of hostnames,
 * that can be turned into a shuffled List, by calling the <code>shuffle()</code> method.
 * Each hostname in this list may have a port number, so you use different
 * ports for the same hostname.
 * <p>You may than iterate through all the hosts in the shuffled List by calling
 * <code>{@link #next next()}</code>.
 * After each shuffling the iteration process
 * has to be reset by calling <code>{@link #reset reset()}</code>.
 *
 * @see  #addHost addHost(String, int)
 */
public final class HostList
{
  static final private Vector shuffled (Vector items, Random r)
  {
    if (items.size() <= 1) return items;
    Vector v = (Vector)items.clone();
    Vector shuffled = new Vector();
    FileIoPlatform p =FileIoPlatform.getInstance();
    while (v.size() > 1)
    {
      int index = p.nextBoundedInt(r,v.size());
      shuffled.addElement(v.elementAt(index));
      v.removeElementAt(index);
    }
    if (!v.isEmpty()) shuffled.addElement(v.elementAt(0));
    return shuffled;
  }

  public Vector hosts;
  private Random random;
  private int count;
  private int  startIndex,index;
  public HostEntry current;

  /**
   * Creates a new empty HostList instance which will use <code>r</code> for
   * shuffling.
   */
  public HostList (Random r)
  {
    this.hosts = new Vector();
    this.random = r;
  }

  /**
   * Adds a new host plus a port number to this list.
   */
  public final void addHost (String host, int port)
  {
    this.hosts.addElement(new HostEntry(host, port));
    count++;
  }

  /**
   * Shuffles the list of hosts.
   */
  public final void shuffle ()
  {
    this.hosts = shuffled(hosts,this.random);
    this.index = 0;
  }

  /**
   * Resets the iteration process.
   * After reset, one may start iteration through the shuffled List of hosts
   * by calling <code>{@link #next next()}</code>.
   */
  public final void reset ()
  {
    this.startIndex = -1;
    this.current = null;
  }

  /**
   * Returns <code>true</code>,
   * if there is another element in the iteration sequence.
   */
  public final boolean next ()
  {
    if (hosts.isEmpty())
    {
      return false;
    }
    else if (startIndex == -1)
    {
      current =  (HostEntry)hosts.elementAt(index);
      startIndex = index;
      return true;
    }
    else
    {
      index ++;
      if (index >= hosts.size()) index = 0;
      if (index == startIndex)
      {
        return false;        // reached the end, so there is not one!
      }
      else
      {
        current =  (HostEntry)hosts.elementAt(index);
        return true;
      }
    }
  }

  /**
   * Whenever this method returns <code>true</code>, calling
   * <code>next()</code> will also return <code>true</code>.
   */
  public final boolean hasNext ()
  {
    if (hosts.isEmpty())
    {
      return false;
    }
    else if (startIndex == -1)
    {
      return true;
    }
    else
    {
      int i = index + 1;
      if (i >= hosts.size()) i = 0;
      if (i == startIndex)
      {
        return false;        // reached the end, so there is not one!
      }
      else
      {
        return true;
      }
    }
  }

  /**
   * Resolves the host name of the given entry by a DNS lookup
   * and stores all resolved addresses in that entry.
   * Addresses that are both reachable and multicast are placed last;
   * each of the two groups is shuffled.
   */
  public final void resolveAddresses (HostEntry host) throws UnknownHostException
  {
    Random rand = this.random;
    host.index = 0;

    InetAddress[] addr = FileIoPlatform.resolveAllHosts(host.host);
    Vector unicast = new java.util.Vector(addr.length);
    Vector multicasts = new java.util.Vector(addr.length);

    FileIoPlatform p =FileIoPlatform.getInstance();
    for (int i = 0; i < addr.length; i++)
    {
      if ( p.isReachable(addr[i]) && p.isMulticast(addr[i]) )
      {
        multicasts.addElement(addr[i]);
      }
      else
      {
        unicast.addElement(addr[i]);
      }
    }

    unicast = shuffled(unicast, rand);
    multicasts = shuffled(multicasts, rand);
    StringUtil.copyElements(unicast, 0, addr, 0, unicast.size());
    StringUtil.copyElements(multicasts, 0, addr, unicast.size(), multicasts.size());

    host.addresses = addr;
  }
}
