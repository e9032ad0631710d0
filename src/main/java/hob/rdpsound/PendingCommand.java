package hob.rdpsound;

import hob.concurrent.Worker;
import hob.tools.OutputBuffer;

/**
 * Copy of a driver command which is handed to its owner when the worker runs.
 */
final class PendingCommand implements Worker {
  private OutputBuffer sink;
  private short channelIndex;
  private short option;
  private byte[] data;
  private int length;
  private final DriveRedirector owner;

  PendingCommand(DriveRedirector parent, short channelIndex, short option, byte[] data, OutputBuffer sink, int size3) {
    this.owner = parent;
    this.sink = sink;
    this.length = size3;
    // copy the command
    this.data = new byte[size3];
    System.arraycopy(data, 0, this.data, 0, size3);
    this.channelIndex = channelIndex;
    this.option = option;
  }

  public final void process(int size, Object idx) {
    owner.handleSmart(channelIndex, option, data, length, sink);
  }
}
