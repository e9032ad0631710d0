/*
 * Runs on its own thread and routes int records read from a native buffer to RdpPanel instances
 * kept in a HandlePool. findIndex stores a panel and returns its slot index, which select records
 * (code 0) name. stopAndRemove asks the native side to stop that slot's adapter, then waits on
 * this monitor until run sees record 13, clears the slot and calls notifyAll. The pool is only
 * accessed inside synchronized blocks on this, because both threads use it.
 */
package hob.rdp.ui.sys;

import app.awt.DisplayHelper;
import app.fileio.HandlePool;
import app.fileio.StringUtil;
import net.jaldetra.OrderEncoder;
import hob.rdp.ui.RegionTest;

class c_inputhandler implements Runnable
{
  private long nativeHandle;
  private HandlePool queue;

  private static native void n_initbuffer(long nativeHandle, int bufferLength);
  private static native void n_stopadapter(long nativeHandle, int i);
  private static native int n_readbuffer(long nativeHandle, int[] buffer);
  private static native void n_closebuffer(long nativeHandle);

  public c_inputhandler(long nativeHandle)
  {
    this.nativeHandle = nativeHandle;
    this.queue = new HandlePool(16);
  }

  public final synchronized int findIndex(RdpPanel peer)
  {
    return queue.add(peer);
  }

  public final synchronized void stopAndRemove(int index)
  {
    n_stopadapter(nativeHandle, index);
    try
    {
      do
        wait();
      while (queue.get(index) != null);
    }
    catch (InterruptedException ex)
    {
    }
    
    queue.release(index);
  }

  @Override
  public void run()
  {
    try
    {
      // i holds how many ints n_readbuffer filled, up to 1024.
      int i = -1, j, k, l, i1, buffer[] = new int[1024];
      int index = -1;
      RdpPanel currentPeer = null;
      OrderEncoder currentSink = null;
      RegionTest tester = null;
      boolean waitForFocusSet = false;
      n_initbuffer(nativeHandle, buffer.length);
      // each record is a type code followed by its int arguments
      while (!Thread.interrupted() && (i = n_readbuffer(nativeHandle, buffer)) > 0)
      {
        // j advances past each record's code and arguments; for example, record 1 consumes four
        // ints (code, k, x, y).
        for (j = 0; j < i;)
        {
          try
          {
            switch (buffer[j++])
            {
            case 0: // select the target panel
              // Selecting a panel caches its sink and hit tester and arms waitForFocusSet, so the
              // next record 2 requests focus for that panel.
              index = buffer[j++];
              synchronized (this)
              {
                currentPeer = (RdpPanel) queue.get(index);
              }
              currentSink = currentPeer.getEventSink();
              tester = currentPeer.getHitTester();
              waitForFocusSet = true;
              break;
            case 1:
              k = buffer[j++];
              l = buffer[j++]; // x
              i1 = buffer[j++]; // y
              if (currentPeer != null)
              {
                // Motion is posted to AWT only while bit 1 is set, that is, while the panel has
                // motion listeners; the sink gets every point.
                if ((currentPeer.getMouseMotionMask() & 1) != 0)
                  currentPeer.postMotionEvent(l, i1);
                if (currentSink != null)
                  currentSink.sendPoint(k, l, i1);
              }
              break;
            case 2:
              k = buffer[j++];
              l = buffer[j++];
              i1 = buffer[j++];
              int k1 = buffer[j++];
              if (currentSink != null)
                currentSink.sendOpaqueRect(k, l, i1, k1);
              if (waitForFocusSet && currentPeer != null)
              {
                if (!DisplayHelper.getInstance().requestComponentFocus(currentPeer, true))
                  currentPeer.getPainter().requestFocus();
                waitForFocusSet = false;
              }
              break;
            case 3:
              k = buffer[j++];
              l = buffer[j++];
              i1 = buffer[j++];
              k1 = buffer[j++];
              if (currentSink != null)
                currentSink.sendPatternBlt(k, l, i1, k1);
              break;
            case 4:
              k = buffer[j++];
              l = buffer[j++];
              i1 = buffer[j++];
              k1 = buffer[j++];
              // Records 4 and 5 are dropped when the hit tester has a non-empty region; record 6
              // is dropped when its point falls inside that region, and record 7 when the tester
              // reports it visible.
              if (tester == null || tester.isEmpty())
              {
                if (currentSink != null)
                  currentSink.sendMemBlt(k, l, i1, k1);
              }
              break;
            case 5:
              k = buffer[j++];
              l = buffer[j++];
              i1 = buffer[j++];
              k1 = buffer[j++];
              if (tester == null || tester.isEmpty())
              {
                if (currentSink != null)
                  currentSink.sendScrBlt(k, l, i1, k1);
              }
              break;
            case 6:
              k = buffer[j++];
              l = buffer[j++];
              i1 = buffer[j++];
              if (tester == null || !tester.containsPoint(l, i1))
              {
                if (currentSink != null)
                  currentSink.recordOrder(k, l);
              }
              break;
            case 7:
              k = buffer[j++];
              l = buffer[j++];
              i1 = buffer[j++];
              if (tester == null || !tester.isVisible(l, i1))
              {
                if (currentSink != null)
                  currentSink.clearCacheEntry(k, l);
              }
              break;
            case 9:
              k = buffer[j++];
              l = buffer[j++];
              if (currentSink != null)
                currentSink.sendChar(k, (char) l);
              break;
            case 8:
              k = buffer[j++];
              l = buffer[j++];
              if (currentSink != null)
                currentSink.sendCodeOrder(k, l);
              break;
            case 10: // focus gained
              waitForFocusSet = false;
              if (currentPeer != null)
                currentPeer.setFocusState(true);
              break;
            case 11: // focus lost
              if (currentPeer != null)
                currentPeer.setFocusState(false);
              waitForFocusSet = true;
              break;
            case 13:
              // Frees the slot and wakes the stopAndRemove caller waiting on this monitor.
              i1 = buffer[j++]; // index
              synchronized (this)
              {
                queue.clearSlot(i1);
                notifyAll();
              }
              break;
            }
          }
          catch (Throwable throwable)
          {
            // An error affects only the record that raised it; the loop goes on at the current j.
            // If a sink was selected, its slot is cleared and index and sink are reset, so later
            // sink-bound records are ignored until the next select.
            throwable.printStackTrace();
            if (currentSink != null)
            {
              synchronized (this)
              {
                queue.clearSlot(index);
                index = -1;
                currentSink = null;
              }
            }
            StringUtil.logThrowable(throwable);
          }
        }
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
    finally
    {
      // Runs however the loop ends, pairing with n_initbuffer.
      n_closebuffer(nativeHandle);
    }
  }
}
