package hob.rdpsound;

import hob.concurrent.WorkDispatcher;
import hob.concurrent.Worker;
import app.fileio.PipeBuffer;
import app.fileio.PixelSink;
import net.jaldetra.ca_mcschannel;
import net.jaldetra.ca_mcschannel$i_data_input;
import net.jaldetra.ca_virtualchannel;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Base class providing common code for services in need of virtual channel
 * output.
 * <p>
 * Streams are written through pooled buffers which are reused, as are the
 * arrays data get copied into. Per channel flags decide whether the buffers
 * are handed over to a worker directly or through a queue.
 */
abstract class VirtualChannelWriter extends ca_virtualchannel implements Worker, PixelSink{


  private static final Boolean
    FALSE_VALUE = new Boolean(false),
    TRUE_VALUE = new Boolean(true);
  private final int[]
    channelFlags;
  private final PipeBuffer[]
    buffers;
  private final Vector[]
    pendingQueues;
  private final Stack
    bufferPool = new Stack(),
    writerPool = new Stack();



  /**
   * Derives a name unique among a table of keys from the supplied seed and
   * registers it.
   *
   * @param seed     the suggested name, or {@code null} or an empty string
   *                 if a generic name is to be used
   * @param v        the registry to pick unique names from
   * @param dflt     the prefix of a generic name, followed by an index from
   *                 1 to 128
   *
   * @return   the name not colliding with any other key from {@code v}, or
   *           {@code null} if none could be found
   */
  protected static String uniqueName(String seed, Hashtable v, String dflt) {

    String
      name = null;
    int
      idx;

    if (seed != null && seed.length() > 0)
      name = seed;
    if (name != null && v.put(name, name) != null)
      name = null;
    if (name == null) {
      for (idx = 1; idx <= 128; idx ++)
        if (v.put(name = dflt + idx, name) == null)
          return name;
      name = null;
    }//end if

    return name;

  }//end uniqueName






  /**
   * Initialize the channel with the supplied name and flags.
   * <p>
   * See {@link ca_virtualchannel ca_virtualchannel}.
   *
   * @param v    see {@link ca_virtualchannel#ca_virtualchannel ca_virtualchannel}
   * @param flags    see
   *          {@link ca_virtualchannel#ca_virtualchannel ca_virtualchannel}
   */
  protected VirtualChannelWriter(String v, int flags) {
    this(v, flags, new int[] {0});
  }//end constructor


  /**
   * Initialize the channel with the supplied name and flags, considering an
   * array of dispatch flags, one per output stream.
   * <p>
   * See {@link ca_virtualchannel ca_virtualchannel}.
   *
   * @param v    see {@link ca_virtualchannel#ca_virtualchannel ca_virtualchannel}
   * @param flags    see
   *          {@link ca_virtualchannel#ca_virtualchannel ca_virtualchannel}
   * @param perms    the dispatch flags by stream index
   */
  protected VirtualChannelWriter(String v, int flags, int[] perms) {
    super(v, flags);
    int
      len;

    len = perms.length;
    channelFlags = perms;

    buffers = new PipeBuffer[len];
    pendingQueues = new Vector[len];

  }//end constructor


  /**
   * See {@link ca_virtualchannel#write_blocking
   * ca_virtualchannel#write_blocking}.
   *
   * @throws Error    if writing failed
   */
  public final void writeBlocking(byte data[], int offset, int len) {
    writeBlockingFlags(data, offset, len, 0);
  }//end writeBlocking


  /**
   * See {@link ca_virtualchannel#write_blocking
   * ca_virtualchannel#write_blocking}.
   *
   * @param flags    see {@link ca_virtualchannel#write_blocking
   *     ca_virtualchannel#write_blocking}
   *
   * @throws Error  if writing failed
   */
  public void writeBlockingFlags(byte data[], int offset, int len, int flags) throws Error {
    try {
      write_blocking(data, offset, len, flags);
    } catch (IllegalStateException e) {
      throw e;
    } catch (Exception i) {
      throw new Error(i.getLocalizedMessage());
    }//end try
  }//end writeBlocking


  /**
   * See {@link ca_virtualchannel#write_async ca_virtualchannel#write_async}.
   *
   * @throws IllegalStateException   if the channel is not connected
   */
  public final void writeAsync(ca_mcschannel$i_data_input data, int offset) throws IllegalStateException {
    write_async(data, offset, 0, null);
  }//end writeAsync


  /**
   * See {@link ca_virtualchannel#event_connected ca_virtualchannel#event_connected}.
   */
  protected void event_connected(String p) {}


  /**
   * See {@link ca_virtualchannel#event_disconnected
   * ca_virtualchannel#event_disconnected}.
   */
  protected void event_disconnected() {}


  /**
   * See {@link ca_virtualchannel#event_initialized
   * ca_virtualchannel#event_initialized}.
   */
  protected void event_initialized() {}


  /**
   * See {@link ca_virtualchannel#event_remote_control_start
   * ca_virtualchannel#event_remote_control_start}.
   */
  protected void event_remote_control_start() {}


  /**
   * See {@link ca_virtualchannel#event_remote_control_stop
   * ca_virtualchannel#event_remote_control_stop}.
   */
  protected void event_remote_control_stop() {}


  /**
   * See {@link ca_virtualchannel#event_terminated
   * ca_virtualchannel#event_terminated}.
   */
  protected void event_terminated() {}


  /**
   * See {@link ca_virtualchannel#event_v1_connected
   * ca_virtualchannel#event_v1_connected}.
   */
  protected void event_v1_connected() {}


  /**
   * Does nothing.
   *
   * @param i    see {@link ca_virtualchannel#write_cancelled
   *        write_cancelled}
   * @param o      see {@link ca_virtualchannel#write_cancelled
   *     write_cancelled}
   */
  protected void write_cancelled(byte i[], Object o) {}


  /**
   * Does nothing.
   *
   * @param i    see {@link ca_virtualchannel#write_complete
   *        write_complete}
   * @param o      see {@link ca_virtualchannel#write_complete
   *     write_complete}
   */
  protected void write_complete(byte i[], Object o) {}


  /**
   * Called with a completed stream, either directly by
   * {@link #sendChannelData sendChannelData} or by a worker. The basic
   * implementation does nothing and returns {@code 0}.
   *
   * @param buffer    the buffer holding the stream
   * @param wait      the wait flag attached to the buffer
   *
   * @return  a result passed back by {@link #sendChannelData sendChannelData}
   */
  protected int handleWriteResult(PipeBuffer buffer, boolean wait) {
    return 0;
  }//end handleWriteResult


  /**
   * Inserts a chunk of a stream into the buffer of the given stream index
   * and hands the buffer over to a worker or handles it directly, depending
   * on the flags passed at construction.
   *
   * @param chn        the stream index
   * @param data       the data to be sent
   * @param offset     offset of the first data byte
   * @param len        the number of bytes
   * @param packetsize the size a new buffer is set up with
   * @param first      whether this chunk starts a stream
   * @param last       whether this chunk ends a stream
   * @param isFlush    whether the data are to be copied into a pooled array
   *                   (ignored if the stream consists of this chunk only)
   *
   * @return   {@code 0} if the data have been copied, else {@code 1} or the
   *           result of {@link #handleWriteResult handleWriteResult}
   */
  protected final int sendChannelData(int chn
            , byte data[]
            , int offset
            , int len
            , int packetsize
            , boolean first
            , boolean last
            , boolean isFlush
  ) {// begin sendChannelData

    int
      ret,
      flg = channelFlags[chn],
      mp = first && last ? 1 : 0;   // 1 if the entire stream comes with this call
    boolean
      owq = mp == 0 ? isFlush : false,  // data get copied into a pooled array
      wait = !owq,
      reqproc = false,          // a worker needs to be summoned
      flg2;
    PipeBuffer
      buf;
    Vector
      vQueue = null;


    // claiming a buffer -----------------------------------------------------

    if (first) {
      buf = null;
      synchronized (writerPool) {
        if (writerPool.size() != 0)
          buf = (PipeBuffer)writerPool.pop();
      }
      if (buf == null)
        buf = new PipeBuffer(this, packetsize);
      else
        buf.reset(packetsize);
      buf.setAttachment(owq ? FALSE_VALUE : TRUE_VALUE);
      buffers[chn] = buf;
    } else {
      flg2 = ((Boolean)(buf = buffers[chn]).getAttachment()).booleanValue();
      if (!wait) {
        if (flg2)
          wait = true;
      } else if (!flg2) {
        buf.setAttachment(TRUE_VALUE);
      }
    }//end else


    // dispatching the buffer to a worker ------------------------------------

    if ((flg & 3) != 0) {
      if ((flg & 4) != 0) {
        if ((vQueue = pendingQueues[chn]) == null)
          pendingQueues[chn] = vQueue = new Vector();
        synchronized (vQueue) {
          reqproc = !vQueue.isEmpty();    // the queue already held buffers
          vQueue.addElement(buf);
        }//end synchronized
        reqproc = !reqproc;     // a worker is needed only if the queue was empty
      }//end if
      if ((flg & 1) != 0) {
        reqproc = true;
      } else if ((flg & 2) != 0) {
        if (mp == 0)
          reqproc = true;
      }//end else
    }//end if


    // inserting the data stream ---------------------------------------------

    if (owq) {
      byte
        copy[];
      synchronized (bufferPool) {
        if (bufferPool.size() != 0)
          copy = (byte[])bufferPool.pop();
        else
          copy = null;
      }//end synchronized
      if (copy == null || copy.length < len)
        copy = new byte[len < 1600 ? 1600 : len];
      System.arraycopy(data, offset, copy, 0, len);
      buf.write(copy, 0, len, 1);           // the array returns to the pool
    } else {
      buf.write(data, offset, len, reqproc
          ? 0
          : 2);
    }//end else


    // finalizing the transfer and performing the write if not async ---------

    if (last)
      buf.commit();

    if (reqproc) {
      if (first) {
        if (vQueue == null)
          WorkDispatcher.submit(this, 0, buf);
        else
          WorkDispatcher.submit(this, 1, vQueue);
      }
      ret = 1;
    } else if (!last) {
      ret = 1;
    } else {              // stream complete, handle it synchronously
      ret = handleWriteResult(buf, wait);
    }//end else

    return owq ? 0 : ret;
  }//end sendChannelData


  /**
   * Worker interface implementation, handles buffers submitted by
   * {@link #sendChannelData sendChannelData}.
   *
   * @param w      {@code 0} for a single buffer, {@code 1} for a queue
   * @param job    the buffer or the queue of buffers
   */
  public void process(int w, Object job) {
    Vector
      vQueue;
    PipeBuffer
      buf;

    switch (w) {
    case 0:
      buf = (PipeBuffer)job;
      handleWriteResult(buf, ((Boolean)buf.getAttachment()).booleanValue());
      break;
    case 1:
      vQueue = (Vector)job;
      do {
        synchronized (vQueue) {
          if (vQueue.isEmpty())
            break;
          buf = (PipeBuffer)vQueue.elementAt(0);
        }//end synchronized
        handleWriteResult(buf, ((Boolean)buf.getAttachment()).booleanValue());
        synchronized (vQueue) {
          vQueue.removeElementAt(0);
          if (vQueue.isEmpty())
            break;
        }//end synchronized
      } while (true);
      break;
    default:
    }//end switch
  }//end process


  /**
   * {@link PixelSink PixelSink} interface implementation.
   */
  public final void writePixels(byte buf[], int p, int len, int type) {
    switch (type) {
    case 0:
      read_buffer_processed(buf, p, len);
      break;
    case 1:    // pooled array is free again
      synchronized (bufferPool) {
        bufferPool.push(buf);
      }//end synchronized
      break;
    default:
    }//end switch
  }//end writePixels


  /**
   * Returns a buffer to the pool.
   */
  public final void setSource(PipeBuffer buf) {
    synchronized (writerPool) {
      writerPool.push(buf);
    }//end synchronized
  }//end setSource


}//end VirtualChannelWriter
