/*
 * Plays one audio output channel of a remote sound protocol. handleCommand is called for each
 * incoming packet. It queues audio chunks on outputQueue and control commands on pendingCommands,
 * and answers position and volume queries. The session's own thread, run, consumes both queues and
 * drives a CodecChannel player. Each chunk and command carries a reset counter and a server
 * position, so run defers a command until playback has reached that position and drops chunks from
 * before a reset. outputQueue is also the monitor that run waits on and that the handler and close
 * notify.
 */
package hob.rdpsound;

import app.audio.AudioCodec;
import app.audio.CodecChannel;
import app.audio.ConcatenatedAudio;
import app.audio.WaveFormat;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;
import app.fileio.StringUtil;
import java.util.LinkedList;

final class PlaybackSession extends Thread implements SessionListener {
   /**
    * Counts successful open commands (cmd 7) across all sessions; it only appears in trace output.
    */
   private static int sessionCounter = 0;
   /**
    * Audio chunks from wave-data packets, taken one at a time by run; also the monitor run waits
    * on and that handleCommand and close wake.
    */
   private CommandQueue outputQueue;
   /**
    * Control commands in arrival order. run only peeks the head and removes it once it has been
    * carried out, so a command that cannot run yet stays in front and holds back those behind it.
    */
   private CommandQueue pendingCommands;
   /**
    * The channel run writes to. It is replaced on a format change and set to null by close and
    * releaseDevice.
    */
   private CodecChannel player;
   /**
    * Player targeted by the most recently accepted format change. handleCommand moves it on at
    * once, ahead of run's switch, so that successive format changes are judged against it.
    */
   private CodecChannel currentPlayer;
   /**
    * Server-side stream position at which the current player started; getStreamPos adds the
    * player's scaled position to it.
    */
   private long timeBase;
   protected int channelId;
   protected int channelIndex;
   private AudioOutputHandler connection;
   private AudioChannel frameCodec;
   /**
    * Bytes the player has accepted since the last open or reset. writeStreamPos compares it with
    * totalQueued to flag that all work is done.
    */
   private int bytesWritten;
   private VolumeControl parentVolume;
   private VolumeControl volume;
   private boolean closing;
   /**
    * Incremented when the driver reports state 1 (cmd 18); nothing else in this class reads it.
    */
   private int readyCount;
   /**
    * Smallest unplayed-byte count seen since the last position reply; MAX_VALUE means none seen
    * yet.
    */
   private int minRest;
   /**
    * Guards spareBuffers between the packet handler, which takes buffers, and run, which returns
    * them.
    */
   private Object restLock;
   /**
    * Message buffers whose data has been fully written, kept for reuse by obtainBuffer.
    */
   private LinkedList spareBuffers;
   /**
    * Largest chunk length seen so far. New buffers get this capacity, so a reused buffer can take
    * any chunk up to that size.
    */
   private int maxBufferSize;
   private int restSum;
   private int restCount;
   /**
    * Current reset generation. Chunks tagged with a lower counter are stale and are dropped; a
    * reset command sets this to its own counter plus one.
    */
   private int resetCounter;
   private long expectedUnderrunTime;
   /**
    * Server stream rate from the open command; positions sent by the server are in these units.
    */
   private int bytesPerSecond;
   /**
    * Server bytes per player output byte, used to turn player positions into server positions; it
    * stays 1.0 until a stream is opened.
    */
   private double speedRatio;
   /**
    * Lowest buffered time in ms seen while writing; set back to MAX_VALUE on each reset.
    */
   private int minBufferMs;
   /**
    * Bytes of audio queued since the last open or reset, reported in position replies.
    */
   private long totalQueued;
   private long closeStartTime;
   private boolean debugErrors;
   private boolean debugTrace;
   private boolean debugData;
   /**
    * Number of session threads currently inside run.
    */
   private static int concurrentSessions = 0;

   /**
    * The channel id and index go into driver state requests. The three debug switches are copied
    * from the owning channel's debug flag.
    */
   protected PlaybackSession(AudioOutputHandler connection, VolumeControl parentVolume, int channelId, int channelIndex) {
      super("JWT - HOBAudio playback");
      this.player = null;
      this.timeBase = 0L;
      this.outputQueue = new CommandQueue();
      this.pendingCommands = new CommandQueue();
      this.restSum = 0;
      this.restCount = 0;
      this.totalQueued = 0L;
      this.debugData = false;
      this.connection = connection;
      this.frameCodec = connection.owner;
      this.channelId = channelId;
      this.channelIndex = channelIndex;
      this.start();
      this.parentVolume = parentVolume;
      this.volume = new VolumeControl(parentVolume);
      this.volume.addListener(this);
      this.restLock = new Object();
      this.spareBuffers = new LinkedList();
      this.maxBufferSize = 0;
      this.minRest = Integer.MAX_VALUE;
      this.speedRatio = 1.0D;
      this.debugErrors = this.frameCodec.debug;
      this.debugData = this.frameCodec.debug;
      this.debugTrace = this.frameCodec.debug;
   }

   /**
    * Loops until closing. Each pass may check the driver state, then peeks the head command and
    * takes one chunk. It runs the command if its target has been reached, then writes the chunk,
    * joined with any leftover bytes, to the player. The locals carry state between passes: the
    * held command and chunk, the unwritten rest of the last write, serverPos (the last server
    * position written), and maxServerPos (the server position reached by the bytes handed to the
    * player). They also hold autoStart, forcePlay, and formatChanges, the number of format changes
    * carried out.
    */
   public final void run() {
      Message command = null;
      Message chunk = null;
      int restOffset = 0;
      int restLen = 0;
      byte[] restData = null;
      byte[] mergeBuffer = null;
      int serverPos = 0;
      boolean autoStart = true;
      boolean forcePlay = false;
      boolean checkDriver = false;
      long lastDriverCheck = 0L;
      long maxServerPos = 0L;
      int formatChanges = 0;
      // Counted down again in the finally block, however the loop ends.
      ++concurrentSessions;
      this.resetCounter = 0;
      this.minBufferMs = Integer.MAX_VALUE;

      try {
         while(!this.closing) {
            // Queue stayed quiet or a command got stale: query the driver state, at most every 5 seconds
            if(checkDriver) {
               long now = System.currentTimeMillis();
               // lastDriverCheck of 0 means no check has been made yet, so the first query goes
               // out at once.
               if(lastDriverCheck == 0L || now - lastDriverCheck > 5000L) {
                  lastDriverCheck = now;
                  // The request is 23 bytes. The header goes before offset 15, and the 8-byte
                  // payload (channel id, two fixed bytes, channel index) fills offsets 15 to 22.
                  byte[] request = new byte[23];
                  ProtoBuffer.writeIntLE(request, 15, this.channelId);
                  request[19] = 81;
                  request[20] = 18;
                  request[21] = (byte)this.channelIndex;
                  System.out.println("Sending Request: MAIN_GetDriverState");
                  boolean answered;
                  synchronized(this.outputQueue) {
                     int headerLen = this.frameCodec.buildHeader((byte)79, (byte)0, 0, (byte)0, -1, request, 0, 0, 8);
                     int start;
                     // buildHeader writes at the front of the array, so the header is moved to end
                     // right where the payload starts. Example: a 5-byte header is copied to
                     // offsets 10 to 14, and 13 bytes are sent from offset 10.
                     if((start = 15 - headerLen) > 0) {
                        System.arraycopy(request, 0, request, start, headerLen);
                     }

                     this.frameCodec.send((byte)80, request, start, headerLen + 8);

                     try {
                        // The cmd 18 branch of handleCommand wakes this monitor. A false result
                        // counts as no answer within 10 seconds; an interrupt counts as answered.
                        answered = this.outputQueue.waitFor(10000L);
                     } catch (InterruptedException e) {
                        answered = true;
                     }
                  }

                  // No answer: the player is stopped and the session closed, which ends this
                  // thread.
                  if(!answered) {
                     System.out.println("JHLTCSession.run(): Driver state timeout!");
                     this.stopPlayer();
                     this.close();
                     return;
                  }
               }

               checkDriver = false;
            }

            // The command is only peeked; it stays queued until one of the branches below dequeues
            // it.
            if(command == null) {
               synchronized(this.pendingCommands) {
                  if(this.pendingCommands.size() > 0) {
                     command = (Message)this.pendingCommands.getFirst();
                  }
               }
            }

            if(chunk == null) {
               chunk = this.outputQueue.dequeue();
            }

            // Nothing to do, so wait up to 10 s for a wake. A timeout makes the next pass query
            // the driver state.
            if(command == null && chunk == null) {
               synchronized(this.outputQueue) {
                  try {
                     if(!this.outputQueue.waitFor(10000L)) {
                        checkDriver = true;
                     }
                  } catch (InterruptedException e) {
                     System.out.println(">>> JHLTCSession.run() wait1 err: " + e);
                  }
                  continue;
               }
            }

            // idle stays true unless a command is consumed on this pass; it decides whether the
            // chunk stage below waits 50 ms before looping.
            boolean idle = true;
            if(command != null) {
               long now = System.currentTimeMillis();
               boolean chunkCurrent = true;
               // chunkCurrent means the held chunk belongs to the current reset generation and the
               // current format generation. That is audio still to be played before a close, drain
               // or format change may run.
               if(chunk == null || chunk.arg1 != this.resetCounter || chunk.obj != formatChanges) {
                  chunkCurrent = false;
               }

               // A command that has waited more than 10 s triggers a driver state check.
               if(now - command.lWhen > 10000L) {
                  checkDriver = true;
               }

               switch(command.cType) {
               // Force-play marker inserted by forceRestart. It only sets forcePlay, which later
               // picks the argument passed to addUrgent.
               case -1:
                  forcePlay = true;
                  this.pendingCommands.dequeue();
                  idle = false;
                  break;
               // Close runs only when no current chunk is pending and the last server position
               // written has reached the requested one. Otherwise it stays at the head and is
               // retried on the next pass.
               case 8:
                  if(!chunkCurrent) {
                     if(this.debugErrors) {
                        System.out.println("ASYNC: WOUT_CloseAudioChannel delay=" + (now - command.lWhen) + " restlen=" + restLen);
                        System.out.println("@@@ ASYNC: CLOSE bwto=" + this.player.getBytesProcessed());
                     }

                     if((long)serverPos >= command.arg2) {
                        if(this.debugTrace) {
                           System.out.println("@@@ ASYNC: CLOSE resetctr=" + this.resetCounter + " delay=" + (now - command.lWhen));
                        }

                        // The player is flushed, started and reset before close releases it. The
                        // thread ends here because close has set closing.
                        this.player.flush();
                        this.player.start();
                        this.stopPlayer();
                        this.close();
                        if(this.debugTrace) {
                           System.out.println("@@@ ASYNC: CLOSE done! time=" + (System.currentTimeMillis() - this.closeStartTime));
                        }
                        return;
                     }

                     if(this.debugErrors) {
                        System.out.println("########################################");
                        System.out.println("CAN\'T CLOSE: im_cursrvfmtpos=" + serverPos);
                        System.out.println("########################################");
                     }
                  }
                  break;
               case 9: {
                  if(this.debugErrors) {
                     System.out.println("ASYNC: WOUT_PauseDevice delay=" + (now - command.lWhen));
                     System.out.println("   ### im_resetctr=" + command.arg1 + " im_doat=" + command.arg2);
                  }

                  // The played position in server units (timeBase plus scaled latency) is compared
                  // with the target. With no current chunk pending, the target is capped at
                  // maxServerPos, since playback cannot pass the data handed over. Example: target
                  // 50000, maxServerPos 40000 and playPos 40000 is not behind, so the pause runs
                  // now.
                  long playPos = this.getPlayPosition();
                  long resetTo = command.arg2;
                  if(!chunkCurrent && resetTo > maxServerPos) {
                     resetTo = maxServerPos;
                  }

                  boolean behind = false;
                  if(playPos < resetTo) {
                     behind = true;
                  }

                  if(this.debugErrors) {
                     System.out.println("   ### il_obp2srv=" + playPos + " im_doat=" + command.arg2 + " resetto=" + resetTo);
                  }

                  // Any pause attempt, even one deferred below, stops the autoStart scan from
                  // queueing further entries.
                  autoStart = false;
                  if(behind) {
                     // A target of -1 skips the wait: the player is started first and then reset
                     // like any other pause.
                     if(command.arg2 != -1) {
                        if(this.debugErrors) {
                           System.out.println("########################################");
                           System.out.println("CAN\'T PAUSE: il_obp2srv=" + playPos);
                           System.out.println("########################################");
                        }
                        break;
                     }

                     this.player.start();
                  }

                  if(this.debugTrace) {
                     System.out.println("@@@ ASYNC: PAUSE resetctr=" + this.resetCounter + " delay=" + (now - command.lWhen) + " apAkt=" + this.player);
                  }

                  this.player.reset();
                  if(this.debugTrace) {
                     System.out.println("@@@ ASYNC: PAUSE done!");
                  }

                  this.pendingCommands.dequeue();
                  idle = false;
                  break;
               }
               case 10: {
                  // timeToPlay is serverPos converted to ms minus the value getBytesAvailable
                  // reports, floored at 0. Example: serverPos 88200 at 176400 bytes/s is 500 ms.
                  // With 400 reported, 100 is left, which is below 200, so a restart with a real
                  // target waits.
                  long playedMillis = this.player.getBytesAvailable();
                  int remaining;
                  int timeToPlay = (remaining = (int)(serverPos * 1000L / this.bytesPerSecond - playedMillis)) < 0 ? 0 : remaining;
                  autoStart = false;
                  if(this.debugErrors) {
                     System.out.println("ASYNC: WOUT_RestartDevice delay=" + (now - command.lWhen));
                     System.out.println("   ### im_resetctr=" + command.arg1 + " im_doat=" + command.arg2 + " timetoplay=" + timeToPlay + " bo_autostart_force=" + forcePlay);
                  }

                  // A target of -1, set by forceRestart or the autoStart scan, starts at once
                  // whatever is buffered.
                  if(command.arg2 != -1 && timeToPlay < 200) {
                     if(this.debugErrors) {
                        System.out.println("########################################");
                        System.out.println("CAN\'T RESTART: il_bwto=" + serverPos + " session=" + this + " time=" + System.currentTimeMillis());
                        System.out.println("########################################");
                     }
                     break;
                  }

                  if(this.debugTrace) {
                     System.out.println("@@@ ASYNC: START resetctr=" + this.resetCounter + " delay=" + (now - command.lWhen));
                  }

                  this.player.close();
                  if(this.debugTrace) {
                     System.out.println("@@@ ASYNC: START done!");
                  }

                  this.pendingCommands.dequeue();
                  idle = false;
                  break;
               }
               case 11: {
                  if(this.debugErrors) {
                     System.out.println("ASYNC: WOUT_ResetDevice delay=" + (now - command.lWhen));
                     System.out.println("   ### im_resetctr=" + command.arg1 + " im_doat=" + command.arg2);
                  }

                  // Same position check as for pause; if playback is behind, the reset is retried
                  // on the next pass.
                  long playPos = this.getPlayPosition();
                  long resetTo = command.arg2;
                  if(!chunkCurrent && resetTo > maxServerPos) {
                     resetTo = maxServerPos;
                  }

                  boolean behind = false;
                  if(playPos < resetTo) {
                     behind = true;
                  }

                  if(this.debugErrors) {
                     System.out.println("   ### il_obp2srv=" + playPos + " im_doat=" + command.arg2 + " resetto=" + resetTo);
                  }

                  if(behind) {
                     if(this.debugErrors) {
                        System.out.println("########################################");
                        System.out.println("CAN\'T RESET: il_obp2srv=" + playPos + " session=" + this);
                        System.out.println("########################################");
                     }
                     break;
                  }

                  // Counters change under the outputQueue lock because writeStreamPos reads
                  // resetCounter and the player under that lock. The new counter is the command's
                  // counter plus one, so chunks still tagged with the old counter are dropped
                  // below.
                  synchronized(this.outputQueue) {
                     this.totalQueued = 0L;
                     this.bytesWritten = 0;
                     this.resetCounter = command.arg1 + 1;
                     if(this.debugTrace) {
                        System.out.println("@@@ ASYNC: RESET resetctr=" + this.resetCounter + " delay=" + (now - command.lWhen));
                     }

                     try {
                        if(this.player != null) {
                           this.player.resetCodecOrFail();
                           this.player.close();
                           this.timeBase = 0L;
                        }
                     } catch (Exception e) {
                        System.out.println("ResetDevice " + e);
                        this.releaseDevice();
                     }

                     if(this.debugTrace) {
                        System.out.println("@@@ ASYNC: RESET done!");
                     }
                  }

                  // Local playback state restarts for the new generation: positions go to zero,
                  // leftover bytes are discarded and autoStart is enabled again.
                  serverPos = 0;
                  maxServerPos = 0L;
                  autoStart = true;
                  forcePlay = false;
                  this.minBufferMs = Integer.MAX_VALUE;
                  restOffset = 0;
                  restLen = 0;
                  restData = null;
                  mergeBuffer = null;
                  this.pendingCommands.dequeue();
                  idle = false;
                  break;
               }
               case 16: {
                  if(this.debugTrace) {
                     System.out.println("ASYNC: WOUT_ChangeFmtDevice delay=" + (now - command.lWhen));
                     System.out.println("   ### im_resetctr=" + command.arg1 + " im_doat=" + command.arg2);
                  }

                  // A current chunk means audio in the old format is still pending, so the change
                  // waits.
                  if(chunkCurrent) {
                     System.out.println("########################################");
                     System.out.println("CAN\'T CHANGE FORMAT: il_bwto2srv_max=" + maxServerPos);
                     System.out.println("########################################");
                     break;
                  }

                  AudioMessage change = (AudioMessage)command;
                  CodecChannel newPlayer = change.mixer;
                  // The stream position so far becomes timeBase, so positions continue across
                  // players. If the old player reports isFinished, the new one is closed and
                  // started and the old codec is closed. Otherwise the new player becomes a
                  // ConcatenatedAudio of old and new. The swap and the speedRatio update are
                  // synchronized on this, as getStreamPos is.
                  if(this.player != newPlayer) {
                     boolean running = this.player.isFinished();
                     if(running) {
                        newPlayer.close();
                        newPlayer.start();
                     }

                     this.timeBase = this.getStreamPos();
                     if(this.debugTrace) {
                        System.out.println(" BWTO: " + this.player.getBytesProcessed() + " CBPOS: " + this.player.getLatency());
                     }

                     this.player.flush();
                     this.player.start();
                     synchronized(this) {
                        if(running) {
                           this.player.closeCodec();
                        } else {
                           newPlayer = new ConcatenatedAudio(this.player, newPlayer);
                        }

                        this.player = newPlayer;
                        this.speedRatio = (double)this.bytesPerSecond / this.player.getOutputFormat().getAvgBytesPerSecond();
                     }
                  } else {
                     // Same player: it is flushed and given the new format and the converter chain
                     // chosen by handleCommand.
                     newPlayer.flush();
                     newPlayer.setCodec(change.device, change.port);
                  }

                  // Chunks whose third field (obj) does not equal formatChanges are held back.
                  // Leftover bytes in the old format are discarded.
                  ++formatChanges;
                  restOffset = 0;
                  restLen = 0;
                  restData = null;
                  mergeBuffer = null;
                  this.pendingCommands.dequeue();
                  idle = false;
                  break;
               }
               // Drain, like close, waits until no current chunk is pending and otherwise stays
               // queued.
               case 17:
                  if(!chunkCurrent) {
                     if(this.debugTrace) {
                        System.out.println("@@@ ASYNC: WOUT_DrainDevice delay=" + (now - command.lWhen));
                     }

                     if(!this.player.isFinished()) {
                        this.player.close();
                     }

                     this.player.flush();
                     this.player.start();
                     if(this.debugTrace) {
                        System.out.println("@@@ ASYNC: WOUT_DrainDevice done!");
                     }

                     this.pendingCommands.dequeue();
                     idle = false;
                  }
                  break;
               // Command types not handled above are dropped from the queue.
               default:
                  this.pendingCommands.dequeue();
                  idle = false;
               }
            }

            command = null;
            // Chunks from an earlier reset generation are discarded.
            if(chunk != null && chunk.arg1 < this.resetCounter) {
               chunk = null;
            } else if((chunk == null || chunk.arg1 != this.resetCounter || chunk.obj != formatChanges) && (!this.player.hasVolumeControl() || chunk != null || restLen <= 0)) {
               if(idle) {
                  synchronized(this.outputQueue) {
                     try {
                        this.outputQueue.waitFor(50L);
                     } catch (InterruptedException e) {
                        System.out.println(">>> JHLTCSession.run() wait2 err: " + e);
                     }
                  }
               }
            } else {
               byte[] data;
               int length;
               if(chunk == null) {
                  // Leftover bytes are moved to the start of their buffer and written on their
                  // own.
                  System.arraycopy(restData, restOffset, restData, 0, restLen);
                  restOffset = 0;
                  data = restData;
                  length = restLen;
               } else if(restLen > 0) {
                  if(this.debugErrors) {
                     System.out.println("iRestLen=" + restLen);
                  }

                  // Leftover bytes go in front of the new chunk in mergeBuffer, which grows only
                  // when too small. chunk.length becomes 0 because its data now lives in
                  // mergeBuffer.
                  if(mergeBuffer == null || mergeBuffer.length < restLen + chunk.length) {
                     mergeBuffer = new byte[restLen + chunk.length];
                  }

                  System.arraycopy(restData, restOffset, mergeBuffer, 0, restLen);
                  System.arraycopy(chunk.data, 0, mergeBuffer, restLen, chunk.length);
                  data = mergeBuffer;
                  length = restLen + chunk.length;
                  chunk.length = 0;
               } else {
                  data = chunk.data;
                  length = chunk.length;
               }

               // only whole sample blocks are handed to the player
               int writeLen = length - length % this.player.getInputFormat().getBlockAlign();
               // Example for writeLen: 1003 bytes with a block align of 4 gives 1000, and the 3
               // bytes left over become leftover below. latency, bytesProcessed and bufferedMs
               // feed only the minimum-buffer statistic and trace output.
               long latency = this.player.getLatency();
               long bytesProcessed = this.player.getBytesProcessed();
               int bufferedMs = (int)this.player.getPositionMillis();
               if(this.debugTrace) {
                  if(latency == bytesProcessed) {
                     System.out.println(">>> BUFFER UNDERRUN at pos=" + this.player.getBytesProcessed() + " time=" + System.currentTimeMillis());
                  } else {
                     System.out.println(">>> REST is " + latency + " (" + bufferedMs + " ms) time=" + System.currentTimeMillis());
                  }
               }

               // minBufferMs keeps the lowest buffered time seen once data has been processed and
               // while isFinished is true.
               if(bytesProcessed > 0L && this.player.isFinished() && bufferedMs < this.minBufferMs) {
                  this.minBufferMs = bufferedMs;
               }

               if(this.debugErrors) {
                  System.out.println(">>> write_in=" + writeLen + " available=" + this.player.available() + " bufminms=" + this.minBufferMs + " bufcurms=" + bufferedMs);
               }

               // processInput returns the number of bytes accepted, or -1 when it accepts none.
               int written = this.player.processInput(data, 0, writeLen);
               if(this.debugErrors) {
                  System.out.println(">>> WRITE_RES=" + written + " bwto=" + this.player.getBytesProcessed());
                  long untilUnderrun;
                  if((untilUnderrun = this.player.getPositionMillis()) > 0L) {
                     this.expectedUnderrunTime = System.currentTimeMillis() + untilUnderrun;
                     System.out.println("expected buffer underrun at: " + this.expectedUnderrunTime);
                  }
               }

               // Only a real chunk moves serverPos to its server position and maxServerPos to
               // timeBase plus the scaled bytes processed.
               if(chunk != null) {
                  serverPos = chunk.arg2;
                  long scaled = (long)(this.speedRatio * this.player.getBytesProcessed());
                  maxServerPos = this.timeBase + scaled;
               }

               // While autoStart holds, each write looks for a queued restart of the current
               // generation. If one is found, it is made unconditional (target -1) and autoStart
               // ends; a force-play marker passed on the way sets forcePlay. The scan stops at the
               // first later generation. If no restart is found, addUrgent queues an entry with -1
               // when forcePlay is set, else 0.
               if(autoStart) {
                  if(this.debugErrors) {
                     System.out.println(">>> AUTOSTART: session=" + this);
                  }

                  synchronized(this.pendingCommands) {
                     int size = this.pendingCommands.size();

                     for(int index = 0; index < size; ++index) {
                        Message pending;
                        if((pending = (Message)this.pendingCommands.get(index)).arg1 == this.resetCounter) {
                           if(pending.cType == -1) {
                              forcePlay = true;
                           }

                           if(pending.cType == 10) {
                              autoStart = false;
                              pending.arg2 = -1;
                              break;
                           }
                        }

                        if(pending.arg1 > this.resetCounter) {
                           break;
                        }
                     }

                     if(autoStart) {
                        this.pendingCommands.addUrgent(this.resetCounter, forcePlay ? -1 : 0);
                     }
                  }
               }

               // Nothing was accepted, so all of data is kept as leftover and retried.
               if(written == -1) {
                  restOffset = 0;
                  restLen = length;
                  restData = data;
               } else {
                  this.bytesWritten += written;
                  // Partial write: the leftover starts at offset written in the same buffer. A
                  // fully written chunk goes back to spareBuffers. A chunk whose data is still
                  // leftover does not, because its buffer is still in use.
                  restOffset = written;
                  restLen = length - written;
                  if(this.debugErrors && chunk != null) {
                     System.out.println("### iRestLen=" + restLen + " srvobps=" + chunk.arg2 + " bwto=" + this.player.getBytesProcessed() + " insrv=" + (long)(this.speedRatio * this.player.getBytesProcessed()));
                  }

                  if(restLen > 0) {
                     restData = data;
                  } else if(chunk != null) {
                     synchronized(this.restLock) {
                        this.spareBuffers.addLast(chunk);
                     }
                  }
               }

               chunk = null;
            }
         }

         return;
      } catch (Throwable e) {
         StringUtil.logThrowable(e);
         this.close();
      } finally {
         --concurrentSessions;
      }

   }

   /**
    * Handles one packet for this channel, with header.cmd choosing the action. Arguments are
    * little-endian ints read from header.iDataOffset within extraLen bytes. Commands tied to the
    * playback position are queued for run, and the queue monitor is woken. Replies put their
    * payload at offset 15 and go out only when bit 0 of cFlags is set, with the error code: 1
    * unknown command, 2 failure, 3 unsupported format, 4 open failure.
    */
   protected final void handleCommand(PacketHeader header, byte[] data) {
      byte[] reply = null;
      int replyLen = 0;
      int error = 0;
      int offset;
      int end = (offset = header.iDataOffset) + header.extraLen;
      switch(header.cmd) {
      // Open: the first int is the server's bytes per second, and the rest is the wave format.
      // Example: 176400 server bytes/s against a player output of 88200 gives speedRatio 2.0, so
      // each output byte counts as two server bytes.
      case 7:
         reply = new byte[19];
         this.bytesPerSecond = ReadBuffer.getIntLE(data, offset, end);
         if((error = this.openLine(data, offset + 4, header.extraLen - 4)) == 0) {
            if(this.player.isFinished()) {
               this.player.reset();
            }

            if(this.debugTrace) {
               System.out.println("Output BytesPerSecond: " + this.player.getOutputFormat().getAvgBytesPerSecond() + " SESSCTR=" + sessionCounter + " concurrent_sess=" + concurrentSessions);
            }

            ++sessionCounter;
            ProtoBuffer.writeIntLE(reply, 15, this.bytesPerSecond);
            replyLen = 4;
            // Chunks queued for a previous stream are discarded.
            this.outputQueue.clearQueue();
            this.timeBase = 0L;
            this.totalQueued = 0L;
            this.bytesWritten = 0;
            this.speedRatio = (double)this.bytesPerSecond / this.player.getOutputFormat().getAvgBytesPerSecond();
         }
         break;
      case 8:
         try {
            // Close: the third int is read and ignored. The session leaves connection.sessions at
            // once, while run completes the close once playback reaches the target.
            this.closeStartTime = System.currentTimeMillis();
            int resetCtr = ReadBuffer.getIntLE(data, offset, end);
            int doatPos = ReadBuffer.getIntLE(data, offset + 4, end);
            ReadBuffer.getIntLE(data, offset + 8, end);
            if(this.debugTrace) {
               System.out.println("*** WOUT_CloseAudioChannel im_resetctr=" + resetCtr + " im_doat_outbps=" + doatPos);
            }

            // forceRestart and addCommand run under one lock, so the force marker and the command
            // are placed without other commands in between.
            synchronized(this.pendingCommands) {
               this.forceRestart(resetCtr);
               this.pendingCommands.addCommand((byte)8, resetCtr, doatPos);
            }

            this.outputQueue.notifyWaiters();
            this.connection.sessions.removeElement(this);
         } catch (Exception e) {
            System.out.println("CloseDevReq " + e);
            this.releaseDevice();
            error = 2;
         }
         break;
      case 9: {
         reply = new byte[19];
         if(this.debugTrace) {
            System.out.println("WOUT_PauseDevice: q.size=" + this.outputQueue.size() + " q.rec=" + this.outputQueue.getTotalBytes() + " BWTO=" + this.player.getBytesProcessed() + " BPOS=" + this.player.getLatency());
         }

         int resetCtr = ReadBuffer.getIntLE(data, offset, end);
         int doatPos = ReadBuffer.getIntLE(data, offset + 4, end);
         ReadBuffer.getIntLE(data, offset + 8, end);
         if(this.debugTrace) {
            System.out.println("*** WOUT_PauseDevice im_resetctr=" + resetCtr + " im_doat_outbps=" + doatPos);
         }

         // delay is only used in trace output.
         int delay = (int)(doatPos - this.player.getLatency());
         if(this.debugTrace) {
            System.out.println(">>> must be delayed " + delay * 1000 / this.player.getOutputFormat().getAvgBytesPerSecond());
         }

         synchronized(this.pendingCommands) {
            this.forceRestart(resetCtr);
            this.pendingCommands.addCommand((byte)9, resetCtr, doatPos);
         }

         this.outputQueue.notifyWaiters();
         // The reply carries the current stream position in server units.
         ProtoBuffer.writeIntLE(reply, 15, (int)this.getStreamPos());
         replyLen = 4;
         break;
      }
      case 10: {
         reply = new byte[19];
         int resetCtr = ReadBuffer.getIntLE(data, offset, end);
         int serverFmtPos = ReadBuffer.getIntLE(data, offset + 4, end);
         if(this.debugTrace) {
            System.out.println("*** WOUT_RestartDevice im_resetctr=" + resetCtr + " im_srvfmtpos=" + serverFmtPos);
         }

         // A restart is queued as is, without forceRestart; its target is the server position
         // sent.
         this.pendingCommands.addCommand((byte)10, resetCtr, serverFmtPos);
         this.outputQueue.notifyWaiters();
         ProtoBuffer.writeIntLE(reply, 15, (int)this.getStreamPos());
         replyLen = 4;
         break;
      }
      case 11: {
         reply = new byte[19];
         int resetCtr = ReadBuffer.getIntLE(data, offset, end);
         int doatPos = ReadBuffer.getIntLE(data, offset + 4, end);
         int realPos = ReadBuffer.getIntLE(data, offset + 8, end);
         if(this.debugTrace) {
            System.out.println("*** WOUT_ResetDevice im_doat_outbps=" + doatPos + " im_resetctr=" + resetCtr + " obpsreal=" + realPos);
         }

         int delay = (int)(doatPos - this.player.getLatency());
         if(this.debugTrace) {
            System.out.println(">>> must be delayed " + delay * 1000 / this.player.getOutputFormat().getAvgBytesPerSecond());
         }

         synchronized(this.pendingCommands) {
            this.forceRestart(resetCtr);
            this.pendingCommands.addCommand((byte)11, resetCtr, doatPos);
         }

         this.outputQueue.notifyWaiters();
         ProtoBuffer.writeIntLE(reply, 15, (int)this.getStreamPos());
         replyLen = 4;
         break;
      }
      case 12:
         this.setVolume(data, offset, header.extraLen);
         break;
      case 13:
         // Right volume goes in the high 16 bits and left in the low 16.
         ProtoBuffer.writeIntLE(reply = new byte[19], 15, this.volume.volumeRight << 16 | this.volume.volumeLeft);
         replyLen = 4;
         break;
      case 14: {
         // Wave data: iChannelId carries device state bits, and bit 1 asks for a position reply.
         // Bits 0 and 4 are only traced. The payload follows three ints: reset counter, server
         // position, and a value stored in obj that run matches against its format change count.
         if(header.iChannelId == -1) {
            System.out.println("Warning: No iDeviceState specified");
         }

         boolean play = (header.iChannelId & 1) != 0;
         boolean moreData = (header.iChannelId & 16) != 0;

         try {
            int dataOffset = offset + 12;
            int dataLen = header.extraLen - 12;
            int resetCtr = ReadBuffer.getIntLE(data, offset, end);
            int serverFmtPos = ReadBuffer.getIntLE(data, offset + 4, end);
            int chunkNo = ReadBuffer.getIntLE(data, offset + 8, end);
            if(this.debugData) {
               System.out.println("WOUT_WaveData: im_resetctr=" + resetCtr + " im_srvfmtpos=" + serverFmtPos + " chunk=" + chunkNo + " bMore=" + moreData + " time=" + System.currentTimeMillis() + " devstate=0x" + Integer.toHexString(header.iChannelId));
            }

            if(dataLen > 0) {
               Message chunk;
               (chunk = this.obtainBuffer(dataLen)).arg1 = resetCtr;
               chunk.arg2 = serverFmtPos;
               chunk.obj = chunkNo;
               this.totalQueued += (long)dataLen;
               System.arraycopy(data, dataOffset, chunk.data, 0, dataLen);
               if((header.iChannelId & 2) != 0) {
                  reply = new byte[50];
                  replyLen = this.writeStreamPos(reply, header.cSeqNo, serverFmtPos, resetCtr);
               } else {
                  // Without a position request, the unplayed byte count still feeds minRest and
                  // the average, which the next writeStreamPos reports.
                  int rest;
                  if((rest = (int)(this.player.getBytesProcessed() - this.player.getLatency())) < 0) {
                     rest = 0;
                  }

                  if(rest < this.minRest) {
                     this.minRest = rest;
                  }

                  this.restSum += rest;
                  ++this.restCount;
               }

               this.outputQueue.enqueue(chunk);
               if(this.debugData) {
                  System.out.println("moredata=" + moreData + " bPlay=" + play);
               }
               break;
            }

            // Empty payload: nothing is queued; the packet is only traced and, if asked, answered
            // with a position.
            System.out.println("DirectPause: q.size=" + this.outputQueue.size() + " q.rec=" + this.outputQueue.getTotalBytes() + " BWTO=" + this.player.getBytesProcessed() + " BPOS=" + this.player.getLatency());
            if((header.iChannelId & 2) != 0) {
               System.out.print("WOUT_WaveData-> ");
               reply = new byte[50];
               replyLen = this.writeStreamPos(reply, header.cSeqNo, serverFmtPos, resetCtr);
            }
         } catch (Exception e) {
            System.out.println("WaveDataReq Error: " + e);
            e.printStackTrace();
            this.releaseDevice();
            error = 2;
         }
         break;
      }
      case 15:
         try {
            int resetCtr = ReadBuffer.getIntLE(data, offset, end);
            int serverFmtPos = ReadBuffer.getIntLE(data, offset + 4, end);
            // A position query also wakes run unless closing, so deferred commands are checked
            // again.
            if(!this.closing) {
               this.outputQueue.notifyWaiters();
            }

            reply = new byte[50];
            if(this.debugData) {
               System.out.println("WOUT_GetPosDevice: im_srvfmtpos=" + serverFmtPos);
            }

            replyLen = this.writeStreamPos(reply, header.cSeqNo, serverFmtPos, resetCtr);
         } catch (Exception e) {
            System.out.println("GetPosReq " + e);
            this.releaseDevice();
            error = 2;
         }
         break;
      case 16: {
         System.out.println("JHLTCSession ChangeFmtDevice at=" + System.currentTimeMillis());
         WaveFormat format = null;

         try {
            int resetCtr = ReadBuffer.getIntLE(data, offset, end);
            int serverFmtPos = ReadBuffer.getIntLE(data, offset + 4, end);
            format = WaveFormat.parseHeader(data, offset + 8, end);
            // A format the audio layer can play is accepted. If it matches the output format of
            // the current target player, no converter is needed. Otherwise a converter chain is
            // looked up, and a new player is created only when none exists. run makes the switch
            // when it reaches the queued AudioMessage.
            if(this.frameCodec.audio.canPlayFormat(format)) {
               System.out.println("JHLTCSession: ChangeFormat - Format supported." + format);
               AudioCodec codec = null;
               boolean needNewPlayer = false;
               WaveFormat lineFormat = this.currentPlayer.getOutputFormat();
               System.out.println("   ads_wfxline=" + lineFormat);
               CodecChannel target = this.currentPlayer;
               if(!format.matches(lineFormat) && (codec = this.frameCodec.audio.getConverterChain(format, lineFormat)) == null) {
                  needNewPlayer = true;
               }

               System.out.println("   ads_cdcnew=" + codec);
               if(needNewPlayer) {
                  target = this.createPlayer(format);
               }

               AudioMessage change;
               (change = new AudioMessage()).arg1 = resetCtr;
               change.arg2 = serverFmtPos;
               change.mixer = target;
               change.port = codec;
               change.device = format;
               // currentPlayer moves on now, so a later change is compared against this target.
               this.currentPlayer = target;
               this.pendingCommands.addTail(change);
               this.outputQueue.notifyWaiters();
               ProtoBuffer.writeIntLE(reply = new byte[19], 15, this.bytesPerSecond);
               replyLen = 4;
               System.out.println("*** WOUT_ChangeFmtDevice im_resetctr=" + resetCtr + " im_srvfmtpos=" + serverFmtPos);
            } else {
               error = 3;
            }
         } catch (Exception e) {
            System.out.println("ChangeSendFormatReq Error: " + e);
            error = 2;
         }

         // This message is also printed when parsing or player creation fails, not only for
         // unsupported formats.
         if(error != 0) {
            System.out.println("HOBAudio: ChangeFormat - Format not supported." + format);
         }
         break;
      }
      case 17: {
         int resetCtr = ReadBuffer.getIntLE(data, offset, end);
         if(this.debugTrace) {
            System.out.println("WOUT_DrainDevice: im_resetctr=" + resetCtr + " time=" + System.currentTimeMillis());
         }

         // Drain forces a restart and is queued with target -1.
         synchronized(this.pendingCommands) {
            this.forceRestart(resetCtr);
            this.pendingCommands.addCommand((byte)17, resetCtr, -1);
         }

         this.outputQueue.notifyWaiters();
         break;
      }
      case 18: {
         int state = ReadBuffer.getIntLE(data, offset, end);
         System.out.println("WOUT_SetDriverState: im_state=" + state);
         // State 1 is counted. Any state wakes one waiter, which is the answer run's driver state
         // query waits for.
         synchronized(this.outputQueue) {
            if(state == 1) {
               ++this.readyCount;
            }

            this.outputQueue.wakeOne();
         }
         break;
      }
      default:
         System.out.println("WOUT Unknown command cmd=" + Integer.toHexString(header.cmd));
         error = 1;
      }

      // A reply goes out only when requested. For close, volume set, drain and driver state the
      // reply array is null with length 0.
      if((header.cFlags & 1) != 0) {
         if(error != 0) {
            System.out.println("JHLTCSession Sending reply for cmd=" + header.cmd + " iExtraLen=" + replyLen + " iErr=" + error + " at=" + System.currentTimeMillis());
         }

         this.frameCodec.sendReply(header, reply, 15, replyLen, error);
      }

   }

   /**
    * Makes sure generation resetCtr gets started. If a restart for that counter is queued, its
    * target becomes -1 so run executes it without waiting. Otherwise a force-play marker for the
    * counter is inserted just after the last entry of an older generation. Example: counters [3,
    * 3, 4] with resetCtr 4 put the marker at index 2. Callers hold the pendingCommands lock.
    */
   private void forceRestart(int resetCtr) {
      int size = this.pendingCommands.size();
      int insertAfter = -1;
      if(this.debugTrace) {
         System.out.println("force_restart(): session=" + this + " adq_cmd.size=" + size + " time=" + System.currentTimeMillis() + " im_resetctr=" + resetCtr);
      }

      for(int index = 0; index < size; ++index) {
         Message pending = (Message)this.pendingCommands.get(index);
         if(this.debugTrace) {
            System.out.println("force_restart(): aqe_cmd.by_cmd=" + pending.cType + " aqe_cmd.im_resetctr=" + pending.arg1);
         }

         if(pending.arg1 < resetCtr) {
            insertAfter = index;
         } else if(pending.arg1 == resetCtr && pending.cType == 10) {
            pending.arg2 = -1;
            return;
         }
      }

      Message restart;
      (restart = new Message((byte)-1)).arg1 = resetCtr;
      this.pendingCommands.add(insertAfter + 1, restart);
   }

   /**
    * Prepares the player for a new stream. Any existing player is closed, the format is parsed,
    * and a player is created if the audio layer supports the format. Returns 0 on success, 3 for
    * an unsupported format and 4 for any exception; these become the open reply's error code.
    */
   private int openLine(byte[] data, int offset, int length) {
      try {
         if(this.debugTrace) {
            System.out.println("OpenLine: ExtraLen=" + length);
         }

         if(this.player != null) {
            this.player.closeCodec();
            this.player = null;
            this.currentPlayer = null;
         }

         WaveFormat format = WaveFormat.parseHeader(data, offset, offset + length);
         if(this.debugTrace) {
            System.out.println("OpenLine: c_waveformatex=" + format);
         }

         if(!this.frameCodec.audio.canPlayFormat(format)) {
            System.err.println("HOBAudio: Open - Format not supported." + format);
            return 3;
         } else {
            if(this.debugTrace) {
               System.out.println("OpenLine: createPlayer");
            }

            this.player = this.createPlayer(format);
            this.currentPlayer = this.player;
            return 0;
         }
      } catch (Throwable e) {
         System.err.println("HOBAudio: OpenLine -  " + e);
         return 4;
      }
   }

   /**
    * Gives the new player the session's effective volume and mute state, then leaves it paused
    * with autostart off.
    */
   private CodecChannel createPlayer(WaveFormat format) throws Exception {
      CodecChannel channel = this.frameCodec.audio.createPlayer(format);
      if(this.debugTrace) {
         System.out.println("JHLTCSession.createPlayer LeftVol=" + this.volume.effectiveLeft + " RightVol=" + this.volume.effectiveRight);
      }

      channel.setVolume(this.volume.effectiveLeft, this.volume.effectiveRight);
      channel.setFinished(this.volume.effectiveMuted);
      channel.setPaused(true);
      channel.prepareDefault();
      channel.setAutoStart(false);
      return channel;
   }

   private void stopPlayer() {
      if(this.player != null) {
         this.player.reset();
      }

   }

   /**
    * Drops the player after a failed command: it is reset, its codec reset and closed, and queued
    * chunks are discarded. currentPlayer is left unchanged.
    */
   private void releaseDevice() {
      if(this.player != null) {
         this.player.reset();
         this.player.resetCodec();
         this.outputQueue.clearQueue();
         this.player.closeCodec();
         this.player = null;
      }

   }

   // Fills the stream position reply: position, rest, minimum rest, state flags at 27, then echoed fields
   private int writeStreamPos(byte[] reply, int requestId, int serverFmtPos, int resetCtr) {
      int outBytesPerSecond;
      long bytesProcessed;
      long latency;
      int streamPos;
      int currentResetCounter;
      // Values are snapshotted under the outputQueue lock, the lock a reset holds, so they belong
      // to one reset generation.
      synchronized(this.outputQueue) {
         outBytesPerSecond = this.player.getOutputFormat().getAvgBytesPerSecond();
         bytesProcessed = this.player.getBytesProcessed();
         latency = this.player.getLatency();
         streamPos = (int)this.getStreamPos();
         currentResetCounter = this.resetCounter;
      }

      int rest;
      // rest is bytes processed minus latency, floored at 0. Example: 4410 bytes at 44100 output
      // bytes/s is 100 ms, and with speedRatio 2 the reply reports 8820.
      if((rest = (int)(bytesProcessed - latency)) < 0) {
         rest = 0;
      }

      int restMillis = rest * 1000 / outBytesPerSecond;
      if(rest < this.minRest) {
         this.minRest = rest;
      }

      this.restSum += rest;
      ++this.restCount;
      if(this.debugTrace && restMillis < 50) {
         System.out.println("STREAMPOS BytePos=" + streamPos + " iRest=" + rest + " iRestInMillis=" + restMillis + " ms iRestMin=" + this.minRest + " q.size()=" + this.outputQueue.size() + " iAvgRest=" + this.restSum / this.restCount);
      }

      int scaledRest = (int)(this.speedRatio * rest);
      int scaledMinRest = (int)(this.speedRatio * this.minRest);
      ProtoBuffer.writeIntLE(reply, 15, streamPos);
      ProtoBuffer.writeIntLE(reply, 19, scaledRest);
      ProtoBuffer.writeIntLE(reply, 23, scaledMinRest);
      // Statistics restart after each reply, so the minimum covers only the interval since the
      // previous position reply.
      this.minRest = Integer.MAX_VALUE;
      this.restSum = 0;
      this.restCount = 0;
      if(this.player.isFinished()) {
         reply[27] = (byte)(reply[27] | 1);
      }

      // Bit 3 is set when rest is zero and every queued byte has been accepted by the player.
      if(rest == 0 && this.bytesWritten == this.totalQueued) {
         reply[27] = (byte)(reply[27] | 8);
         System.out.println("STREAMPOS: All work done " + latency);
      }

      ProtoBuffer.writeShortLE(reply, 28, requestId);
      ProtoBuffer.writeIntLE(reply, 30, serverFmtPos);
      ProtoBuffer.writeIntLE(reply, 34, currentResetCounter);
      ProtoBuffer.writeIntLE(reply, 38, resetCtr);
      ProtoBuffer.writeIntLE(reply, 42, (int)this.totalQueued);
      ProtoBuffer.writeIntLE(reply, 46, 0);
      // 35 bytes, covering offsets 15 through 49 of the 50-byte reply.
      return 35;
   }

   /**
    * timeBase plus latency scaled by speedRatio, truncated to int; 0 without a player.
    * Synchronized on this, like run's player swap, so timeBase, player and speedRatio are read
    * together.
    */
   private synchronized long getStreamPos() {
      if(this.player != null) {
         long scaled = (long)(this.speedRatio * this.player.getLatency());
         return (int)(this.timeBase + scaled);
      } else {
         return 0L;
      }
   }

   /**
    * Same sum without the lock or the int truncation; it needs a non-null player and is called
    * only from run.
    */
   private long getPlayPosition() {
      long scaled = (long)(this.speedRatio * this.player.getLatency());
      return this.timeBase + scaled;
   }

   /**
    * Reads two little-endian shorts, left then right. Returns false on malformed input;
    * handleCommand ignores the result.
    */
   private boolean setVolume(byte[] data, int offset, int length) {
      try {
         int end = offset + length;
         int left = ReadBuffer.getShortLE(data, offset, end);
         int right = ReadBuffer.getShortLE(data, offset + 2, end);
         this.volume.setVolume(left, right);
         return true;
      } catch (Exception e) {
         System.out.println("SetVolumeControl " + e);
         return false;
      }
   }

   /**
    * Releases the player, marks the session closing, wakes run, detaches the volume control and
    * leaves connection.sessions. run calls it on each exit path except a normal loop end.
    */
   protected final void close() {
      if(this.debugTrace) {
         System.out.println("JHLTCSession.close() entered");
      }

      try {
         if(this.debugTrace) {
            System.out.println("CloseDevice() apAkt=" + this.player);
         }

         if(this.player != null) {
            this.outputQueue.clearQueue();
            this.player.closeCodec();
            this.player = null;
         }

         this.closing = true;
      } catch (Exception e) {
         System.err.println("HOBAudio: CloseDevice - " + e);
      }

      // closing is set again under the queue lock and a waiter is woken, so run leaves its wait
      // and sees the flag.
      synchronized(this.outputQueue) {
         this.closing = true;
         this.outputQueue.wakeOne();
      }

      if(this.parentVolume != null) {
         this.parentVolume.children.removeElement(this.volume);
         this.parentVolume = null;
      }

      if(this.volume != null) {
         this.volume.removeListener(this);
         this.volume = null;
      }

      this.connection.sessions.removeElement(this);
      if(this.debugTrace) {
         System.out.println("JHLTCSession.close() successful");
      }

   }

   /**
    * Reuses the oldest spare buffer if it is large enough, else allocates one with capacity
    * maxBufferSize. A spare that is too small is removed from the list and not put back. Example:
    * lengths 800 then 1200 with no spares allocate 800 and then 1200, and every later allocation
    * has 1200.
    */
   private Message obtainBuffer(int length) {
      if(this.spareBuffers.size() > 0) {
         Message buffer;
         synchronized(this.restLock) {
            buffer = (Message)this.spareBuffers.removeFirst();
         }

         if(length <= buffer.data.length) {
            buffer.length = length;
            return buffer;
         }
      }

      if(length > this.maxBufferSize) {
         this.maxBufferSize = length;
      }

      Message buffer = new Message(this.maxBufferSize);
      buffer.length = length;
      return buffer;
   }

   /**
    * Listener callback for volume changes, forwarded to the player if there is one.
    */
   public final void volumeHasChanged(int left, int right) {
      System.out.println("JHLTCSession.volumeHasChanged: iMSVolL=" + left + " iMSVolR=" + right);
      if(this.player != null) {
         this.player.setVolume(left, right);
      }

   }

   /**
    * Mute changes reach the player through setFinished, as in createPlayer.
    */
   public final void muteHasChanged(boolean mute) {
      System.out.println("JHLTCSession.muteHasChanged: bMute=" + mute);
      if(this.player != null) {
         this.player.setFinished(mute);
      }

   }
}
