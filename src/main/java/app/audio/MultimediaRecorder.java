package app.audio;

/**
 * Audio recorder using the native multimedia support.
 */

final class MultimediaRecorder extends CodecStream {

  /** The native recorder object */
  private cn_mmsupport recorder = null;

  /** Creates a new instance of MultimediaRecorder. */
  public MultimediaRecorder(WaveFormat serverFormat, WaveFormat clientFormat, AudioCodec audioCodec)
      throws Exception {
    super(serverFormat, clientFormat, audioCodec);

    recorder = new cn_mmsupport(2);
  }

  /**
   * Opens the recorder device with the stream's format.
   *
   * @param buf int
   * @exception Exception If the recorder could not be opened
   */
  public final void prepare(int buf) throws Exception {
    super.prepare(buf);

    cn_mmsupport audioDevice;
    audioDevice = recorder;
    if (!audioDevice.open(format))
      throw (new Exception("The recorder could not be opened."));
  }

  /** Reads recorded data. */
  public final int processData(byte[] destBuffer, int startOffset, int maxBytes) {
    return recorder.read(destBuffer, startOffset, maxBytes);
  }

  /** Called to start recording. */
  public final void start() {
    recorder.start();
  }

  /** Called to stop recording. */
  public final void stop() {
    recorder.stop();
  }

  /** Reset the CodecStream. */
  public void resetCodec() {
    recorder.flush();
  }

  /** Resets the recorder and the stream. */
  public void resetStream() throws Exception {
    recorder.reset();
    super.resetStream();
  }

  /** Close the recorder in the normal way. */
  public final void closeCodec() {
    recorder.close();
    super.closeCodec();
  }
}
