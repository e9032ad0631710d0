/*
 * Captures audio through the QuickTime SequenceGrabber and serves it through the
 * javax.sound.sampled TargetDataLine interface. open(format, size) builds the grabber and sound
 * channel and starts an idle thread. While the line is running, that thread calls grabber.idle
 * every 10 ms. The grabber passes recorded chunks to execute, which writes them into a ring
 * buffer, and read drains that buffer, blocking on lock when it is empty. readOffset and fillCount
 * are shared between these threads under lock. The grabber exists only after open(format, size),
 * so start, stop, close and the position methods need that call first.
 */
package app.audio;

import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.sound.SoundConstants;
import quicktime.std.StdQTConstants;
import quicktime.std.clocks.TimeBase;
import quicktime.std.sg.SGChannel;
import quicktime.std.sg.SGDataProc;
import quicktime.std.sg.SGSoundChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTPointerRef;
import quicktime.util.QTUtils;

/**
 * Implements the <tt>javax.sound.sampled.TargetDataLine</tt> interface by
 * directly using the QuickTime sound recorder.
 */
public final class QTTargetDataLine
    implements Runnable, TargetDataLine,
               SoundConstants,
               StdQTConstants, SGDataProc
{

private static String logTag = "c_targetdataline_qt";

private SequenceGrabber grabber;

private SGSoundChannel soundChannel;
private int bufferSize = 44100 * 2 * 2;
private byte[] buffer;
private int readOffset;
/**
 * Unread bytes run from readOffset for fillCount bytes, wrapping at bufferSize; the next write
 * goes to (readOffset + fillCount) % bufferSize.
 */
private int fillCount;
private Line.Info lineInfo;
private Vector listeners;
private boolean running;
private AudioFormat format;
private int bytesPerSecond;
private Object lock;
private Thread idleThread;
private int chunkMillis;

private static float[] SAMPLE_RATES = { 8000, 11025, 22050, 32000, 44100, 48000 };
private static int[] SAMPLE_SIZES = { 8, 16 };
private static int[] CHANNEL_COUNTS = { 1, 2 };
private static boolean[] signedOptions = { true, false };
/**
 * Holds 6 rates × 2 sizes × 2 channel counts × 2 options = 48 formats.
 */
private static AudioFormat[] FORMATS =
    new AudioFormat[SAMPLE_RATES.length * SAMPLE_SIZES.length
    * CHANNEL_COUNTS.length * signedOptions.length];
static {
  int cnt = 0;
  for (int i = 0; i < SAMPLE_RATES.length; i++) {
    for (int j = 0; j < SAMPLE_SIZES.length; j++) {
      for (int k = 0; k < CHANNEL_COUNTS.length; k++) {
        for (int m = 0; m < signedOptions.length; m++) {
          // The signed argument is true only for 16-bit samples, and each signedOptions value is
          // passed as the big-endian argument.
          FORMATS[cnt++] = new AudioFormat (SAMPLE_RATES[i], SAMPLE_SIZES[j],
              CHANNEL_COUNTS[k], (SAMPLE_SIZES[j] == 16) ? true : false,
              signedOptions[m]);
        }
      }
    }
  }
} // static

private static Class lineClass;

public QTTargetDataLine(int bufferSize)
    throws Exception
 {
  this.bufferSize = bufferSize;
  if (lineClass == null) {
    lineClass = loadClass("javax.sound.sampled.TargetDataLine");
  }
  // The maximum buffer is 48000 × 2 channels × 16 bits / 8 = 192000 bytes, and the minimum is
  // 8000.
  lineInfo = new DataLine.Info (lineClass, FORMATS,
      8000, 48000 * CHANNEL_COUNTS[CHANNEL_COUNTS.length - 1]
      * SAMPLE_SIZES[SAMPLE_SIZES.length - 1] / 8);
  listeners = new Vector();
  running = false;
  lock = new Object();
  QTSession.open();
} // QTTargetDataLine

public final Line.Info getLineInfo()
 {
  return lineInfo;
} // getLineInfo

/**
 * Does nothing; only open(format, size) creates the grabber and channel.
 */
public final void open()
    throws LineUnavailableException
 {
} // open()

public final void close()
 {
  try {
    stop();
    grabber.disposeChannel(soundChannel);
    // Clearing soundChannel makes isOpen false, so the idle thread, once notified, leaves its loop
    // and ends.
    running = false;
    soundChannel = null;
    synchronized (idleThread) {
      idleThread.notify();
    }
    readOffset = 0;
    fillCount = 0;
    grabber.release();
    fireLineEvent(LineEvent.Type.CLOSE, 0);
  } catch (QTException qte) {
    if (AudioManager.log.isErrorEnabled()) {
      AudioManager.log.logErrorWithTrace(logTag, "close", "failed", qte);
    }
  }
} // close

public final boolean isOpen()
 {
  if (soundChannel != null) {
    return true;
  } else {
    return false;
  }
} // isOpen

public final Control[] getControls()
 {
  Control cs[] = new Control[0];
  return cs;
} // getControls

public final boolean isControlSupported(Control.Type type)
 {
  return false;
} // isControlSupported

public final Control getControl(Control.Type type)
 {
  return null;
} // getControl

public final void addLineListener(LineListener listener)
 {
  // A listener that is already registered is not added a second time.
  if (!listeners.contains(listener)) {
    listeners.addElement(listener);
  }
} // addLineListener

public final void removeLineListener(LineListener listener)
 {
  listeners.removeElement(listener);
} // removeLineListener

public final void drain()
 {
 } // drain

public final void flush()
 {
  synchronized (lock) {
    readOffset = 0;
    fillCount = 0;
  }
} // flush

public final void start()
 {
  if (running) {
    return;
  }
  try {
    // Prepares and starts preview, then recording, before running is set, so execute stores
    // nothing until both have started.
    grabber.prepare(true, false);
    grabber.startPreview();
    grabber.prepare(false, true);
    grabber.startRecord();
    running = true;
    // Wakes the idle thread, which waits while the line is stopped, so it begins calling
    // grabber.idle.
    synchronized (idleThread) {
      idleThread.notify();
    }
    fireLineEvent(LineEvent.Type.START, getFramePosition());
  } catch (Exception e) {
    if (AudioManager.log.isErrorEnabled()) {
      AudioManager.log.logErrorWithTrace(logTag, "start", "failed", e);
    }
  }
} // start

public final void stop()
 {
  if (!running) {
    return;
  }
  try {
    // Clearing running first lets read and execute leave their loops, and the frame position is
    // taken before the grabber stops so the STOP event carries it.
    running = false;
    int position = getFramePosition();
    grabber.stop();
    synchronized (lock) {
      // Wakes a reader blocked in read; it sees running false and returns the bytes it has copied
      // so far.
      lock.notify();
    }
    fireLineEvent(LineEvent.Type.STOP, position);
  } catch (QTException qte) {
    if (AudioManager.log.isErrorEnabled()) {
      AudioManager.log.logErrorWithTrace(logTag, "stop", "failed", qte);
    }
  }
} // stop

public final boolean isRunning()
 {
  return running;
} // isRunning

public final boolean isActive()
 {
  return running;
} // isActive

public final AudioFormat getFormat()
 {
  return format;
} // getFormat

public final int getBufferSize()
 {
  return bufferSize;
} // getBufferSize

public final int available()
 {
  // Read without lock, so the value may lag a concurrent read or execute.
  return fillCount;
} // available

public final int getFramePosition()
 {
  int position = 0;
  try {
    grabber.idle();
    TimeBase time = grabber.getTimeBase();
    // Milliseconds are turned into bytes and then frames: at 176400 B/s with 4-byte frames, 500 ms
    // gives 88200 bytes, or 22050 frames. The long cast keeps the product from overflowing int
    // after about 12174 ms.
    position = (int) (((long) bytesPerSecond * time.getTime(1000) / 1000)
        / format.getFrameSize());
  } catch (QTException e) {
    if (AudioManager.log.isErrorEnabled()) {
      AudioManager.log.logErrorWithTrace(logTag, "getFramePosition", "failed", e);
    }
  }
  return position;
} // getFramePosition

public final long getMicrosecondPosition()
 {
  long position = 0;
  try {
    TimeBase time = grabber.getTimeBase();
    // Time base milliseconds times 1000 gives microseconds.
    position = time.getTime(1000) * 1000L;
  } catch (QTException e) {
    if (AudioManager.log.isErrorEnabled()) {
      AudioManager.log.logErrorWithTrace(logTag, "getMicrosecondPosition", "failed", e);
    }
  }
  return position;
} // getMicrosecondPosition

public final float getLevel()
 {
  return 0.0f;
} // getLevel

public final void open(AudioFormat format, int bufferSize)
    throws LineUnavailableException
 {
  try {
    int bits;
    if (format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)) {
      bits = 1;
    } else if (format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
      bits = 0;
    } else {
      throw new LineUnavailableException("The specified format has an unsupported encoding.");
    }
    int fmt;
    // Eight-bit samples pick the code by signedness and 16-bit samples by byte order; any other
    // sample size is rejected.
    if (format.getSampleSizeInBits() == 8) {
      if (bits != 0) {
        fmt = 1936684916; // 'sowt'
      } else {
        fmt = 1918990112; // 'raw '
      }
    } else if (format.getSampleSizeInBits() == 16) {
      if (format.isBigEndian()) {
        fmt = 1953984371; // 'twos'
      } else {
        fmt = 1936684916; // 'sowt'
      }
    } else {
      throw new LineUnavailableException("The specified format has an unsupported sample size.");
    }
    this.format = format;
    // Frame rate times frame size, so 44100 Hz 16-bit stereo gives 44100 × 4 = 176400.
    bytesPerSecond = (int) (this.format.getFrameRate() * this.format.getFrameSize());
    // Chunk length in milliseconds; 17640 bytes at 176400 B/s gives 100.
    chunkMillis = bufferSize * 1000 / bytesPerSecond;
    grabber = new SequenceGrabber();
    soundChannel = new SGSoundChannel(grabber);
    soundChannel.setSoundInputParameters(format.getSampleSizeInBits(),
        format.getChannels(), fmt);
    soundChannel.setSoundInputRate(format.getSampleRate());
    soundChannel.setUsage(1);
    grabber.setDataOutput(null, 32);
    grabber.setDataProc(this);
    // Lengths from 1 to 999 ms are passed as a negated fraction of a second; anything else,
    // including one second or more, falls back to a tenth of a second.
    if (chunkMillis > 0 && chunkMillis < 1000) {
      soundChannel.setRecordChunkSize(
          QTUtils.X2Fix((float) -chunkMillis / 1000.0f));
    } else {
      soundChannel.setRecordChunkSize(QTUtils.X2Fix((float) -1 / 10.0f));
    }
    soundChannel.getInputDriver();
    // The ring size comes from the constructor's bufferSize; the size passed to open only sets the
    // chunk length.
    this.buffer = new byte[this.bufferSize];
    readOffset = 0;
    fillCount = 0;
    // The idle thread starts only after the buffer and offsets are ready, so the first chunk
    // handed to execute has somewhere to go.
    idleThread = new Thread(this, "QTTargetDataLine Idle Thread");
    idleThread.start();
    fireLineEvent(LineEvent.Type.OPEN, 0);
  } catch (Exception e) {
    throw new LineUnavailableException(e.getMessage());
  }
} // open(AudioFormat format, int bufferSize)

public final void open(AudioFormat format)
    throws LineUnavailableException
 {
  // Asks for one second of audio, for example 176400 bytes for 44100 Hz 16-bit stereo, which
  // chunkMillis turns into the tenth-of-a-second default.
  open(format, (int) (format.getFrameRate() * format.getFrameSize()));
} // open(AudioFormat format)

public final int read(byte[] bytes, int offset, int length)
 {
  int ioff = offset;
  int n = length;
  int bytesToCopy;
  // Returns fewer than length bytes only when running goes false or the thread is interrupted.
  while (n > 0 && running) {
    synchronized (lock) {
      if (fillCount <= 0) {
        try {
          // Woken by execute after each write or by stop.
          lock.wait();
        } catch (InterruptedException ie) {
          if (AudioManager.log.isErrorEnabled()) {
            AudioManager.log.logErrorWithTrace(logTag, "read", "interrupted", ie);
          }
          // Restores the interrupt flag and returns the count copied so far.
          Thread.currentThread().interrupt();
          return ioff - offset;
        }
      } else {
        bytesToCopy = fillCount;
        // readOffset can equal bufferSize after a wrap-around overwrite in execute, so it is
        // wrapped to 0 here before copying.
        if (readOffset >= bufferSize) {
          readOffset = 0;
        }
        if (bytesToCopy > n) {
          bytesToCopy = n;
        }
        // Only the run up to the end of the array is copied; the next pass takes the wrapped part.
        // With size 1000, offset 900, 300 filled and 500 wanted, 100 bytes are copied, then 200
        // from index 0.
        if (bytesToCopy > (bufferSize - readOffset)) {
          bytesToCopy = bufferSize - readOffset;
        }
        System.arraycopy(buffer, readOffset, bytes, ioff, bytesToCopy);
        ioff += bytesToCopy;
        n -= bytesToCopy;
        readOffset += bytesToCopy;
        fillCount -= bytesToCopy;
      }
    }
  }
  return ioff - offset;
} // read

public final int execute(SGChannel c, QTPointerRef ref, int res, int offset,
    int index, int flags)
 {
  // Only flags 0 and 2 store data; any other value is returned without copying.
  if (flags == 2 ||
      flags == 0) {
    int ioff = 0;
    int n = ref.getSize();
    int bytesToCopy;
    int writeOffset;
    while (n > 0 && running) {
      synchronized (lock) {
        bytesToCopy = n;
        writeOffset = (readOffset + fillCount) % bufferSize;
        if (bytesToCopy > (bufferSize - writeOffset)) {
          bytesToCopy = bufferSize - writeOffset;
        }
        ref.copyToArray(ioff, buffer, writeOffset, bytesToCopy);
        ioff += bytesToCopy;
        n -= bytesToCopy;
        fillCount += bytesToCopy;
        // When the buffer overflows, the oldest bytes are dropped. With size 1000, offset 0 and
        // 950 filled, a 100-byte chunk writes 50 bytes to fill it, then the other 50 at index 0,
        // which gives readOffset 50 and fillCount 1000.
        if (fillCount > bufferSize) {
          readOffset = writeOffset + bytesToCopy;
          fillCount = bufferSize;
        }
        // Wakes a reader waiting for data in read.
        lock.notify();
      }
    }
  }
  return flags;
} // execute

private void fireLineEvent(LineEvent.Type type, int position)
 {
  LineEvent e = new LineEvent(this, type, position);
  // Listeners run on the calling thread, in the order they were added.
  for (int i = 0; i < listeners.size(); i++) {
    ((LineListener) listeners.elementAt(i)).update(e);
  }
} // fireLineEvent

public final void run()
 {
  try {
    while (isOpen()) {
      if (running) {
        grabber.idle();
        Thread.sleep(10);
      } else {
        synchronized (idleThread) {
          // Rechecks under the monitor, so a notify from start or close that comes before the wait
          // is not missed.
          if (!running && isOpen()) {
            idleThread.wait();
          }
        }
      }
    }
  } catch (Exception e) {
    if (AudioManager.log.isErrorEnabled()) {
      AudioManager.log.logErrorWithTrace(logTag, "run", "failed", e);
    }
  }
} // run

public final long getLongFramePosition()
 {
  return getFramePosition();
} // getLongFramePosition

private static Class loadClass (String className)
 {
  try {
    return Class.forName (className);
  } catch (ClassNotFoundException cnf) {
    // A missing line class is turned into a NoClassDefFoundError, which the constructor does not
    // catch.
    throw new NoClassDefFoundError (cnf.getMessage());
  }
} // loadClass

} // QTTargetDataLine
