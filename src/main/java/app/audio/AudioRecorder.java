package app.audio;

import java.io.UnsupportedEncodingException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * Audio recorder based on the Java Sound API (javax.sound.sampled).
 */

final class AudioRecorder extends CodecStream implements LineListener {

  /** Log tag. */
  private static String tag = "c_audiorecorder_jsnd";

  /** The audio format used to open the line. */
  private AudioFormat format2;

  /** The data line object */
  private TargetDataLine line = null;

  /** Lock guarding the line state. */
  private final Object lock = new Object();

  /** The last state reported by a line event. */
  private int lineState;

  /** The line's buffer size, or -1 for the default. */
  private int bufferSize;

  /** Creates a new instance of AudioRecorder. */
  public AudioRecorder(WaveFormat pcm, WaveFormat codecFormat, AudioCodec codec)
      throws Exception {
    super(pcm, codecFormat, codec);

    AudioFormat format;

    if ((format = c_multimediaapi_jsnd.toJavaFormat(pcm)) == null) {
      throw new UnsupportedEncodingException(
          tag + ": Unsupported format tag " + pcm.getFormatTag());
    }
    format2 = format;
    format2 = new FlaggedAudioFormat(format);

    DataLine.Info info;
    TargetDataLine tmpLine;

    info = new DataLine.Info((targetLineClass == null) ? (targetLineClass = loadClass("javax.sound.sampled.TargetDataLine")) : targetLineClass, format);

    tmpLine = openDataLine(info, false);

    // Register the listener
    tmpLine.addLineListener(this);

    line = tmpLine;
    updateFormatFlags();
  }

  /**
   * Gets a data line for the given description.
   *
   * @param info The line description
   * @param useQuickTime Not used
   * @return The data line
   */
  private TargetDataLine openDataLine(DataLine.Info info, boolean useQuickTime) throws Exception {
    TargetDataLine tmpLine;

    // Ask the multimedia API for a line first
    tmpLine = (TargetDataLine) c_multimediaapi_jsnd.getLine(info, false);

    if (tmpLine != null) {
      return tmpLine;
    }

    // Then ask the audio system
    if (AudioSystem.isLineSupported(info)) {
      try {
        return (TargetDataLine) AudioSystem.getLine(info);
      } catch (Exception e) {
        if (AudioManager.log.isEnabled()) {
          AudioManager.log.verbose(tag, "getDataLine", "AudioSystem failed", e);
        }
      }
    }

    // Finally, check for connections with QuickTime
    DataLineProvider dataProvider = DataLineProvider.getInstance();

    if (dataProvider != null) {
      try {
        return dataProvider.openLine(getFormat().getAvgBytesPerSecond());
      } catch (Throwable t) {
        if (AudioManager.log.isEnabled()) {
          AudioManager.log.verbose(tag, "getDataLine", "QTJava failed", t);
        }
      }
    }

    throw new Exception(tag + ": Format not supported " + format2);
  }

  /**
   * Opens the line with the given buffer size.
   *
   * @param bufferTime The buffer size, or -1 for the default
   * @exception Exception
   * @exception LineUnavailableException
   */
  public final void prepare(int bufferTime) throws Exception, LineUnavailableException {
    if (bufferTime != -1) {
      bufferTime = getFormat().alignSize(bufferTime, false);
    }
    bufferSize = bufferTime;

    TargetDataLine tmpLine;
    if (!(tmpLine = line).isOpen()) {
      runLineCommand(tmpLine, 1);
    }
    super.prepare(bufferTime);
  }

  /** Reads recorded data from the line in chunks of at most half its buffer size. */
  public final int processData(byte[] output, int offset, int bytesMax) {
    int bytesToRead;
    int bytesRead = 0;
    int totalBytes = 0;
    int chunkSize;

    TargetDataLine tmpLine = line;

    /* Read the data from the audio device */
    bytesToRead = tmpLine.getBufferSize();
    chunkSize = getFormat().alignSize(bytesToRead >> 1, true);

    while (bytesMax > 0) {
      bytesToRead = bytesMax;
      if (bytesMax > chunkSize) {
        bytesToRead = chunkSize;
      }
      bytesRead = tmpLine.read(output, offset, bytesToRead);

      /* A bytesRead of < 0 means that there was an I/O error of some sort */
      if (bytesRead < 0) {
        return bytesRead;
      }

      /* Nothing more could be read. */
      else if (bytesRead == 0) {
        break;
      }

      offset += bytesRead;
      bytesMax -= bytesRead;
      totalBytes += bytesRead;
    }

    return totalBytes;
  }

  /** Changes the state of the line to running. */
  public final void start() {
    TargetDataLine tmpLine = line;

    try {
      runLineCommand(tmpLine, 2);
    } catch (LineUnavailableException e) {
      if (AudioManager.log.isEnabled()) AudioManager.log.error(tag, "start", "failed", e);
    }

    setPackedVolume(getVolumeLevels());
  }

  /** Changes the state of the line to stopped. */
  public final void stop() {
    TargetDataLine tmpLine = line;

    try {
      runLineCommand(tmpLine, 3);
    } catch (LineUnavailableException e) {
      if (AudioManager.log.isEnabled()) AudioManager.log.error(tag, "stop", "failed", e);
    }
  }

  /** Flushes the line. */
  public void resetCodec() {
    if (line != null) line.flush();
    super.resetCodec();
  }

  /** Closes the line and opens a new one, keeping the volume. */
  public void resetStream() throws Exception {
    int vol = getVolumeLevels();
    TargetDataLine microphone;

    microphone = line;

    super.resetStream();

    stop();
    microphone.flush();
    runLineCommand(microphone, 4);

    /*
     ** Remove the line listener from the microphone object so that we don't pick up event
     ** associated with microphone.close()
     */
    microphone.removeLineListener(this);
    microphone = openDataLine(
        new DataLine.Info(
            (targetLineClass == null) ? (targetLineClass =
                loadClass("javax.sound.sampled.TargetDataLine")) : targetLineClass,
            format2), false);
    microphone.addLineListener(this);
    line = microphone;

    runLineCommand(microphone, 1);
    // We re-open the microphone. If the open fails, then we exit the method.
    setPackedVolume(vol);
  }

  /** Closes the line and the codec. */
  public final void closeCodec() {
    TargetDataLine dataLine;
    boolean closed;

    dataLine = line;
    if (dataLine != null && dataLine.isOpen()) {
      closed = dataLine.isOpen();
      if (closed) {
        try {
          runLineCommand(dataLine, 4);
        } catch (LineUnavailableException e) {
          // ignore
        }
      }
    }

    super.closeCodec();
  }

  /**
   * Runs a command on the line: 1 open, 2 start, 3 stop, 4 close. After open and close, waits
   * for the matching line event.
   *
   * @param dataLine The line to control
   * @param command The command to run
   * @exception LineUnavailableException If the line cannot be opened
   */
  private void runLineCommand(TargetDataLine dataLine, int command) throws LineUnavailableException {
    AudioFormat fmt;
    FlaggedAudioFormat dmf;

    fmt = format2;

    switch (command) {
      case 1:
        {
          if (fmt instanceof FlaggedAudioFormat) {
            dmf = (FlaggedAudioFormat) fmt;

            dmf.setOpening(true);
          }

          if (bufferSize != -1) {
            // Only open the line with buffer, if there is a buffer value
            dataLine.open(fmt, bufferSize);
          } else {
            dataLine.open(fmt);
          }

          if (fmt instanceof FlaggedAudioFormat) {
            dmf = (FlaggedAudioFormat) fmt;
            dmf.setOpening(false);
          }
          break;
        }
      case 2:
        {
          dataLine.start();
          return;
        }
      case 3:
        {
          dataLine.stop();
          return;
        }
      case 4:
        {
          dataLine.close();
          break;
        }
      default:
        return;
    }

    synchronized (lock) {
      int curLineState = lineState;

      while (lineState == curLineState) {
        try {
          lock.wait(250L);
        } catch (InterruptedException intEx) {
          if (AudioManager.log.isEnabled()) {
            AudioManager.log.error(tag, "waitOnLineEvent", "interrupted", intEx);
          }
          Thread.currentThread().interrupt();
        }

        // if the same, we timed out waiting for the event
        if (curLineState == lineState) {
          if (AudioManager.log.isVerbose())
            AudioManager.log.verbose(
                tag,
                "waitOnLineEvent",
                "command " + command + " current state " + lineState + " timeout!");
          break;
        }

        if (lineState == command) {
          return;
        }
      }
    }
  }

  /** Called when the line state changes. */
  public final void update(LineEvent event) {
    LineEvent.Type eventType = event.getType();
    int state = 0;

    if (eventType.equals(LineEvent.Type.OPEN)) {
      state = 1;
    } else if (eventType.equals(LineEvent.Type.START)) {
      state = 2;
    } else if (eventType.equals(LineEvent.Type.STOP)) {
      state = 3;
    } else if (eventType.equals(LineEvent.Type.CLOSE)) {
      state = 4;
    }

    synchronized (lock) {
      lineState = state;
      lock.notify();
    }
  }

  /**
   * Returns whether the given format represents PCM format.
   *
   * @param fmt The format to check
   * @return True if the format tag is 1.
   * @exception Exception
   */
  public static boolean isPcmFormat(WaveFormat fmt) throws Exception {
    boolean res;

    if (fmt.getFormatTag() == 1) res = true;
    else res = false;

    return res;
  }

  private static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static Class targetLineClass;
}
