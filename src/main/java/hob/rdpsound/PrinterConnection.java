package hob.rdpsound;

import app.fileio.BufferSegment;
import app.fileio.ParamTable;
import app.fileio.ReadBuffer;
import app.fileio.StringUtil;
import hob.print.PrintCallback;
import hob.print.PrintChannel;
import app.print.impl.EasyPrinter;
import app.print.impl.FilePrinter;
import app.print.impl.JIPrt;
import app.print.impl.LpdPrinter;
import app.print.impl.SocketPrinter;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Base implementation of a printer port handing print data over to a local
 * print channel (file, LPD, socket or Java printing).
 * <p>
 * Data written while the print channel is busy are queued and passed on as
 * soon as the channel reports to be ready again.
 */
abstract class PrinterConnection extends ChannelBase implements PrintCallback {

  final String
    name2, defaultName;
  final BaseSession
    service;
  final PrintChannel
    printer;
  private final LinkedList
    pendingWrites;
  final boolean
    isDefault;
  private int
    pendingFlush;   // control type deferred until the next ready state
  private boolean
    isOpen;
  private boolean
    isReady;






  /**
   * Creates a new unconnected printer port.
   *
   * @param type        the printer type (0 file, 2 LPD, 3 Java printing,
   *                    4 socket)
   * @param name        the name of the printer
   * @param defaultName the fallback name of the print job
   * @param params      the connection parameters
   * @param sess        the session owning this port
   * @param cfg         the configuration parameters for the printer
   *
   * @throws IllegalArgumentException  if {@code type} is an unknown value
   */
  public PrinterConnection(
        int type
      , String name
      , String defaultName
      , ConnectionParams params
      , BaseSession sess
      , ParamTable cfg
  ) {// begin constructor

    PrintChannel
      prt;

    switch (type) {
    default:
      throw new IllegalArgumentException("unknown printer type " + type);
    case 0:    // file port, "PORT=FILE:..."
      prt = new FilePrinter(this);
      String file = cfg.getNonEmpty("PORT", "");
      if (cfg.equalsValue("TYPE", "file")
          && !file.startsWith("FILE:"))
        file = "FILE:" + file;
      String jobName;
      if ((jobName = cfg.getNonEmpty("LOCALNAME", null)) == null)
        jobName = cfg.getNonEmpty("NAME", defaultName);
      prt.setParameter(3,   jobName);
      prt.setParameter(22,   file);
      prt.setParameter(65536, params.getWinJni());
      prt.setParameter(49, "Session Print Job");
      break;
    case 2:    // LPD
      prt = new LpdPrinter(this);
      int
        localport = cfg.getInt("LOCALPORT", -1),
        ipport = cfg.getInt("IPPORT", 515),
        mode = cfg.getInt("MODE", -1);
      String
        ipaddress = cfg.get("IPADDRESS"),
        host = cfg.get("QUEUE");
      if (localport != -1)
        prt.setParameter(41, new Integer(localport));
      if (ipaddress != null)
        prt.setParameter(42, ipaddress);
      if (host != null)
        prt.setParameter(43, host);
      prt.setParameter(44, new Integer(ipport));
      if (mode != -1)
        prt.setParameter(45, new Integer(mode));
      break;
    case 4:    // socket
      prt = new SocketPrinter(this);
      localport = cfg.getInt("LOCALPORT", -1);
      ipport = cfg.getInt("IPPORT", 9100);
      ipaddress = cfg.get("IPADDRESS");
      if (localport != -1)
        prt.setParameter(41, new Integer(localport));
      if (ipaddress != null)
        prt.setParameter(42, ipaddress);
      prt.setParameter(44, new Integer(ipport));
      break;
    case 3:    // Java printing
      prt = new EasyPrinter(this);
      try {
        JIPrt
          jip;
        if ((jip = JIPrt.getInstance(params)) != null)
          prt.setParameter(65536, jip);
      } catch (Throwable cnf) {
        StringUtil.logThrowable(cnf);
        params.traceLine("printer[" + name + "] - JIPrt failed (" + cnf + ")");
      }
      prt.setParameter(65538, params.getWinJni());
      localport = 0;
      String setting;
      if ((setting = params.getOrDefault("EASYPRINTIMPL", "auto").toLowerCase()).equals("native"))
        localport = 1;
      else if (setting.equals("java2d"))
        localport = 2;
      else if (setting.equals("java2d_img"))
        localport = 3;
      prt.setParameter(65539, new Integer(localport));
      setting = cfg.getOrDefault("SELECTPRINTER", cfg.getOrDefault("PRINTER", "")).toLowerCase();
      localport = 1;
      if (setting.equals("default"))
        localport = 0;
      else if (setting.equals("promptalways"))
        localport = 2;
      prt.setParameter(65540, new Integer(localport));
      if ((setting = cfg.getNonEmpty("DEFAULTPRINTER", null)) != null)
        prt.setParameter(22, setting);
      if ((setting = cfg.getNonEmpty("PRINTDLGMODE", null)) == null)
        setting = params.getOrDefault("PRINTDLGMODE", "");
      localport = 0;
      if (setting.equalsIgnoreCase("system"))
        localport = 1;
      prt.setParameter(65541, new Integer(localport));
    }//end switch

    this.name2 = name;
    this.defaultName = defaultName;
    this.service = sess;
    this.printer = prt;
    this.isDefault = (defaultName = params.getDefaultPrinter()) == null
        ? false
        : defaultName.replace('\\', '/').equalsIgnoreCase(name);
    this.pendingWrites = new LinkedList();

  }//end constructor


  /**
   * Opens the stream.
   *
   * @throws IOException   if data are still pending or the stream is open
   */
  protected final void open() throws IOException {
    if (!pendingWrites.isEmpty()) {
      throw new IOException("not ready");
    } else if (this.isOpen) {
      throw new IOException("duplicate open");
    } else {
      printer.flush();
      this.isReady = true;
      this.isOpen = true;
    }
  }//end open


  /**
   * Transfers data from incoming stream buffer to printer.
   *
   * @param l      holds the data from the incoming stream buffer
   * @param sz     the number of bytes to transfer
   * @param immed  copy the data into one array at once
   * @param hold   whether the length is to be reported as control message
   *               after writing the first chunk
   *
   * @throws IOException   if the stream is not open
   */
  protected final void writeStream(ReadBuffer l, int sz, boolean immed, boolean hold) throws IOException {
    int
      len = sz,
      count,
      ps,
      written,
      flg = hold ? len : -1;
    boolean
      held;
    BufferSegment
      buff;
    byte
      b[];

    if (len > 0) {
      if (immed) {
        b = new byte[len];
        l.readFully(b, 0, len);
        queueOrWrite(b, 0, len, flg);
      } else {
        buff = new BufferSegment();
        for (written = 0; written < len; written += count) {
          held = l.readInto(buff, -1);
          b = buff.getBytes();
          ps = buff.getOffset();
          count = buff.getLength();
          if (count > len - written)
            count = len - written;
          if (!held)
            l.skip(count);
          queueOrWrite(b, ps, count, flg);
          flg = -1;
        }//end for
      }//end else
    }//end if
  }//end writeStream


  /**
   * Writes or enqueues the given data.
   *
   * @param b    the source buffer
   * @param p    offset of the first data byte
   * @param l    number of data bytes
   * @param type control type to report after writing, or negative for none
   *
   * @throws IOException  if closed
   */
  private synchronized void queueOrWrite(byte b[], int p, int l, int type) throws IOException {
    Object[]
      e;

    if (!isOpen) {
      throw new IOException("not open");
    } if (isReady) {
      isReady = false;
      writeBytes(b, p, l);
      if (type >= 0)
        writeControl(type, 0);
    } else {
      (e = new Object[4])[0] = new Integer(type);
      e[1] = b;
      e[2] = new Integer(p);
      e[3] = new Integer(l);
      pendingWrites.addLast(e);
    }
  }//end queueOrWrite


  /**
   * Hands the data over to the print channel.
   *
   * @param buf    holds the outgoing data
   * @param off    offset pointing to the first byte to be written
   * @param count  number of bytes to be written
   */
  protected void writeBytes(byte buf[], int off, int count){
    printer.write(buf, off, count);
  }//end writeBytes


  /**
   * Closes the stream, signalling the end of data to the print channel if
   * it is ready.
   *
   * @throws IOException    if the stream is not open
   */
  protected final synchronized void close() throws IOException {
    if (!isOpen) {
      throw new IOException("not open");
    } if (isReady)
      writeBytes(new byte[]{}, 0, 0);
    this.isOpen = false;
  }//end close


  /**
   * Closes the stream if it is open, logging a failure.
   */
  public final void flush() {
    if (!isOpen)
      return;
    try {
      close();
    } catch (IOException e) {
      service.config.traceLine("printer[" + name2
          + "] - shutdown failed (" + e + ")");
    }//end catch
  }//end flush


  /**
   * Writes a control message.
   *
   * @param msg      the message contents
   * @param type     the message type
   */
  protected abstract void writeControl(int msg, int type);


  /**
   * Implementation of the PrintCallback interface; called when the state of
   * the print channel changes.
   *
   * @param state    the new state
   */
  public final synchronized void setState(int state) {
    Object[]
      e;
    byte
      b[];
    int
      type;

    switch (state) {
    case 0:    // ready for more data
      if (pendingFlush > 0) {
        writeControl(pendingFlush, 0);
        pendingFlush = 0;
      }//end if
      if (pendingWrites.isEmpty()) {
        isReady = true;
        if (!isOpen) {
          writeBytes(new byte[]{}, 0, 0);
        }//end if
      } else {
        e = (Object[])pendingWrites.removeFirst();
        type = ((Integer)e[0]).intValue();
        b = (byte[])e[1];
        state = ((Integer)e[2]).intValue();
        int len = ((Integer)e[3]).intValue();

        writeBytes(b, state, len);
        if (type < 0)
          ;// do nothing
        else if (pendingWrites.isEmpty())
          writeControl(type, 0);
        else
          pendingFlush = type;        //delay
      }//end else
      break;


    case 1:
      writeControl(-1, 0);
      break;


    case 2:
      printer.setParameter(47, service.getContainer());
      break;


    case 3:
      writeControl(-1, -1073741823);
      break;


    default:
      throw new Error("invalid state " + state);
    }//end switch
  }//end setState


}//end PrinterConnection
