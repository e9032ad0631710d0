/*
 * Implements the client side of the device-redirection virtual channel. Incoming PDUs are split by
 * a component word and a packet word: announce and capability requests get fixed replies, device
 * I/O requests go to the device bound to the given id, and server printer-cache events are stored
 * in the registry. Locally configured drives, serial and parallel ports, printers and a smart card
 * are built by findEntry and kept in the devices vector. Once the server confirms the client id,
 * they are bound to ids in deviceTable and announced together; devices added later are announced
 * one at a time. deviceTable also serves as the lock for devices, the name tables and the
 * initialized flag.
 */
package hob.rdpsound;

import app.fileio.HandlePool;
import app.fileio.ParamTable;
import app.fileio.PipeBuffer;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;
import app.fileio.RegistryAccessException;
import app.fileio.RegistryBase;
import app.fileio.StringUtil;
import app.fileio.SystemInfo;
import net.jaldetra.ca_mcschannel$i_data_input;

import java.util.Hashtable;
import java.util.Vector;

final class RdpdrChannel extends VirtualChannelWriter implements ChannelDataListener, ChannelRegistry {

  /**
   * Builds the channel, registers it under the category "ms" and turns DEVICELIST sections into
   * device tables handed to config.findEntry with type 0. For example, the lines "[p1]",
   * "DRIVER=x" and "NAME = a" yield one table {DRIVER=x, NAME=a}.
   */
  static RdpdrChannel create(ConnectionParams config, BaseSession owner) {
    RdpdrChannel obj = new RdpdrChannel(config, owner, config.getClientName());
    config.registerHandler("ms", obj);
    // the printers of the settings ("[name]" opens each, its KEY=VALUE lines follow) go to the
    // handler that PRTREDIRECTOR names
    String list = config.get("DEVICELIST");
    if (list != null) {
      String category = config.equalsValue("PRTREDIRECTOR", "hob") ? "hob" : "ms";
      String[] lines = StringUtil.parseArgs(list);
      Hashtable device = null;
      // The loop runs one step past the end and feeds a synthetic "[" line, so the last open
      // section is flushed too; lines before the first "[" are dropped because device is still
      // null.
      for (int i = 0; i <= lines.length; i++) {
        String line = (i < lines.length) ? lines[i] : "[";
        int eq = line.indexOf('=');
        if (line.startsWith("[")) {
          if (device != null) {
            config.findEntry(0, new ParamTable(device), category);
          }
          device = new Hashtable();
        } else if (device != null && eq > 0) {
          // Keys are trimmed and upper-cased and values are trimmed; lines without '=', or that
          // begin with '=', are skipped because eq must be above 0.
          device.put(line.substring(0, eq).trim().toUpperCase(), line.substring(eq + 1).trim());
        }
      }
    }
    return obj;
  }

  private final ConnectionParams session;
  private final BaseSession owner;
  private final String clientName;
  /**
   * The name tables hold names already given out per device kind, so each new device gets a
   * distinct name; addEntry removes entries again.
   */
  private final Hashtable printerNames;
  private final Hashtable printerPorts;
  private final Hashtable diskNames;
  private final Hashtable comNames;
  private final Hashtable lptNames;
  private final Hashtable scardNames;
  /**
   * Devices in creation order; their positions are the ranges that announceDevices and
   * sendDeviceList work on.
   */
  private final Vector devices;
  /**
   * Set once all devices have been bound to ids, and cleared on disconnect so the next confirm
   * binds them again.
   */
  private boolean initialized;
  /**
   * Passed to each device's receive when the announce list is built.
   */
  private boolean serverReady;
  private final boolean ignoreInvalidDevices;
  private final HandlePool deviceTable;
  private int majorVersion;
  private int minorVersion;
  /**
   * Flags from the server's general capability; bit 4 tells whether the server-ready state waits
   * for the user-logged-on PDU.
   */
  private int capabilityFlags;

  private RdpdrChannel(ConnectionParams config, BaseSession owner, String clientName) {
    super("rdpdr", 1115684864);
    session = config;
    this.owner = owner;
    this.clientName = clientName;
    this.printerNames = new Hashtable();
    this.printerPorts = new Hashtable();
    this.diskNames = new Hashtable();
    this.comNames = new Hashtable();
    this.lptNames = new Hashtable();
    this.scardNames = new Hashtable();
    this.devices = new Vector();
    // Maps the device ids sent to the server back to devices; it is created with 256 slots.
    this.deviceTable = new HandlePool(256);
    this.ignoreInvalidDevices = config.isSetToYes("RDPDRIGNOREINVALIDDEVS");
    // Versions reported in the general capability reply; they default to 2.5 and are taken from
    // the Windows version code only in beta test mode on Windows.
    int major = 2, minor = 5;
    if (config.isBetaTest() && SystemInfo.isWindows()) {
      int code = SystemInfo.getWindowsVersionCode();
      major = SystemInfo.getMajorVersion(code);
      minor = SystemInfo.getMinorVersion(code);
    }
    this.majorVersion = major;
    this.minorVersion = minor;
  }

  /**
   * Forwards the data to sendChannelData on slot 0. The three booleans come from bit 0, from bit
   * 1, and from any bit in the 0xff0000 range of flags.
   */
  protected final int data_received(byte data[], int off, int len, int totalLen, int flags) {
    return sendChannelData(0,
                           data, off, len, totalLen,
                           (flags & 1) != 0,
                           (flags & 2) != 0,
                           (flags & 0xff0000) != 0);
  }

  /**
   * Reads the component and packet id as little-endian words and dispatches on them. It returns 1
   * only when a device's processData declines the request, and 0 otherwise; unknown components
   * throw.
   */
  protected final int handleWriteResult(PipeBuffer rx, boolean autodelete) {
    ReadBuffer bb = new ReadBuffer(rx);
    int major = bb.readUShortLE();
    int minor = bb.readUShortLE();
    switch (major) {
      case 17522: { // Core component.
        switch (minor) {
          case 17219: { // Client ID confirm.
            // Asynchronous device enumeration.
            bb.readUShortLE();
            bb.readUShortLE();
            bb.readIntLE(); // Not used.
            // Without the user logged on PDU (flag 4) the server is ready now.
            if ((capabilityFlags & 4) == 0) {
              serverReady = true;
            }
            startDevices();
            break;
          }
          case 18770: { // Device I/O request.
            if (!dispatchDeviceRequest(bb, autodelete)) {
              // Leaves at once with 1, before the close at the end of the method is reached.
              return 1;
            }
            break;
          }
          case 18798: { // Server announce request.
            ConnectionParams session = this.session;
            bb.readUShortLE(); // Ignored.
            // The first word is skipped, the server minor version decides the reply below, and the
            // int that follows is echoed back.
            int serverMinor = bb.readUShortLE();
            int codePage = bb.readIntLE();
            boolean beta = session.isBetaTest();
            ProtoBuffer reply = new ProtoBuffer(50);
            // Writing begins at offset 38, the same free prefix every outgoing buffer in this
            // class leaves ahead of the PDU.
            reply.setStart(38);
            reply.writeShortLEAt(17522);
            reply.writeShortLEAt(17219); // Client announce reply.
            reply.writeShortLEAt(1); // Major version 1.
            reply.writeShortLEAt(beta ? 12 : 10);
            // For a server minor version below 12, the echoed value is replaced by the first 4
            // bytes of the local address, read as a little-endian int.
            if (serverMinor < 12) {
              codePage = ReadBuffer.getIntLE(session.getLocalAddressBytes(), 0, 4);
            }
            reply.writeIntLEAt(codePage);
            reply.markLimit();
            writeBlocking(reply.buf, reply.start, reply.length());
            String name = clientName;
            // The byte count of the UTF-16 name plus its terminator; for "PC1" this is (3 + 1) * 2
            // = 8.
            int len = (name.length() + 1) << 1; // String, zero terminated.
            // 54 is the 38-byte prefix plus 16 header bytes (two words and three ints).
            ProtoBuffer nameReq = new ProtoBuffer(len + 54);
            nameReq.setStart(38);
            nameReq.writeShortLEAt(17522);
            nameReq.writeShortLEAt(17230); // Client name request.
            nameReq.writeIntLEAt(1);
            nameReq.writeIntLEAt(0);
            nameReq.writeIntLEAt(len);
            nameReq.writeUtf16(name);
            nameReq.markLimit();
            writeBlocking(nameReq.buf, nameReq.start, nameReq.length());
            break;
          }
          case 21328: { // Server capabilities.
            handleServerCaps(bb);
            break;
          }
          case 21836: {
            // Server user logged on.
            serverReady = true;
            startDevices();
            break;
          }
          case 25714: {
            // Server response to a device announcement.
            int id = bb.readIntLE(); // Device ID.
            int status = bb.readIntLE(); // Result code.
            ChannelBase device;
            // Only the lookup takes the lock; the device is then handled outside it.
            synchronized (deviceTable) {
              device = (ChannelBase) deviceTable.getOrNull(id);
            }
            if (device == null) {
              // Unknown device
              if (ignoreInvalidDevices) {
                break;
              }
              throw new Error("invalid device id 0x"
                  + Integer.toHexString(id));
            }
            // A non-zero status leaves the device state unchanged. State 2 marks a confirmed
            // device; a repeated confirm flushes it before it is reset.
            if (status == 0) {
              if (device.state == 2) {
                device.flush();
              }
              device.state = 2;
              device.onReset();
            }
            break;
          }
          default: {
            session.traceLine("unknown core packet 0x"
                + Integer.toHexString(minor));
            break;
          }
        }
        break;
      }
      case 20562: { // Printing component.
        switch (minor) {
          case 20547: {
            // Server printer cache event.
            ConnectionParams session = this.session;
            int event = bb.readIntLE();
            switch (event) {
              case 1: // PRN_CACHE_DATA_EVENT_ADD
              case 2: { // PRN_CACHE_DATA_EVENT_UPDATE
                // len1 and len2 are byte lengths of the name, including its terminator, and of the
                // settings data.
                int len1 = bb.readIntLE();
                int len2 = bb.readIntLE();
                // The name length in characters leaves out the terminator; len1 = 10 gives 4
                // characters, after which the 2 terminator bytes are skipped.
                String name = bb.readUtf16((len1 >> 1) - 1);
                bb.skip(2); // Skip zero-termination.
                byte[] data = null;
                RegistryBase registry = null;
                // A RegistryAccessException is ignored without a report, while any other failure
                // is reported; the registry is closed in every case.
                try {
                  registry = session.openRegistry(false);
                  // '/' in the printer name becomes '!' in the key, the same mapping
                  // readPrinterSettings uses, so data stored here is read back there.
                  String key = "Software/Microsoft/Terminal Server Client/Default/AddIns/RDPDR/" + name.replace('/', '!');
                  data = new byte[len2];
                  bb.readFully(data, 0, len2);
                  registry.writeValue(registry.getRootKey(2), key, "AutoPrinterCacheData", data, len2);
                  registry.flush();
                } catch (RegistryAccessException e) {
                } catch (Exception e) {
                  session.reportError("failed to write printer settings", e);
                } finally {
                  if (registry != null) {
                    try { registry.close(); } catch (java.io.IOException ignored) { }
                  }
                }
                break;
              }
              case 3: // PRN_CACHE_DATA_EVENT_DELETE
              {
                // Delete and rename events only consume their names from the buffer and change
                // nothing locally.
                int len1 = bb.readIntLE();
                String name = bb.readUtf16((len1 >> 1) - 1);
                bb.skip(2); // Skip zero-termination.
                break;
              }
              case 4: // PRN_CACHE_DATA_EVENT_RENAME
              {
                int len1 = bb.readIntLE();
                int len2 = bb.readIntLE();
                String nameOld = bb.readUtf16((len1 >> 1) - 1);
                bb.skip(2); // Skip zero-termination.
                String nameNew = bb.readUtf16((len2 >> 1) - 1);
                bb.skip(2); // Skip zero-termination.
                break;
              }
              default: {
                throw new IllegalArgumentException("unknown server printer cache event " + event);
              }
            }
            break;
          }
          default: {
            session.traceLine("unknown printing packet 0x"
                + Integer.toHexString(minor));
            break;
          }
        }
        break;
      }
      default: {
        throw new Error("RDPDR unknown component 0x" + Integer.toHexString(major)
            + " packetid 0x" + Integer.toHexString(minor));
      }
    }
    // Reached only on the paths that return 0.
    bb.close();
    return 0;
  }

  /**
   * Makes the inherited write public and final without changing what it does.
   */
  public final void writeBlockingFlags(byte data[], int off, int len, int flags) {
    super.writeBlockingFlags(data, off, len, flags);
  }

  protected final void event_disconnected() {
    // Clearing initialized makes the next start rebind every device to a new id.
    ChannelBase.flushPending(deviceTable);
    initialized = false;
  }

  /**
   * Returns the cached settings stored by a printer cache event. It returns null when nothing can
   * be read; registry access errors are silent, and other errors are reported.
   */
  private byte[] readPrinterSettings(String printerName) {
    ConnectionParams session = this.session;
    byte settings[] = null;
    RegistryBase reg = null;

    try {
      reg = session.openRegistry(true);
      String key = "Software/Microsoft/Terminal Server Client/Default/AddIns/RDPDR/"
          + printerName.replace('/', '!');
      settings = reg.readValue(reg.getRootKey(2), key,
          "AutoPrinterCacheData");
    } catch (RegistryAccessException ex) {
    } catch (Exception ex) {
      session.reportError("failed to read printer settings", ex);
    } finally {
      if (reg != null) {
        try { reg.close(); } catch (java.io.IOException ignored) { }
      }
    }
    return settings;
  }

  /**
   * Builds a device from a configuration table according to type: 1 serial, 5 drive, 6 parallel, 0
   * and 2 to 4 printer, 7 smart card. It returns null for other types, a missing local path or
   * when no name can be allocated. When devices are already bound, the new device is announced at
   * once.
   */
  public final ChannelBase findEntry(int type, ParamTable config) {
    ChannelBase device = null;
    String name;
    ConnectionParams session = this.session;

    switch (type) {
      case 1: { // Serial port.
        String localpath = config.get("LOCALPATH");
        if (localpath == null || localpath.length() == 0) {
          return null;
        }

        // uniqueName draws the name from SHARENAME or the "locCOM" default and records it in
        // comNames, so two ports do not share a name.
        name = uniqueName(config.get("SHARENAME"), comNames, "locCOM");
        if (name == null) {
          return null;
        }
        device = new DriveRedirector(0, 2, localpath, name, '\0', 3, 0, session);
        device.index = 1;
        break;
      }
      case 5: { // Drive.
        String localpath = config.get("LOCALPATH");
        String shareName = config.get("SHARENAME");
        // An empty SHARENAME or the text "null" falls back to the local path as the source of the
        // drive name.
        if (shareName == null || shareName.length() == 0 || shareName.equalsIgnoreCase("null")) {
          shareName = localpath;
        }

        name = DriveRedirector.allocateSingleCharName(shareName, diskNames);

        if (name == null) {
          return null;
        }

        // Access and case bits are combined: READACCESS 1, WRITEACCESS 2, case-sensitive 4, strict
        // 8, _16BIT 0x10, TEMPORARY 0x20. With read and write access and CASESENSITIVE=SYSTEM on a
        // non-Windows host, mode is 1 | 2 | 4 = 7.
        int mode = 0;
        if (config.isSetToYes("READACCESS")) {
          mode = 1;
        }

        if (config.isSetToYes("WRITEACCESS")) {
          mode |= 2;
        }

        // Use system default for case sensitivity.
        boolean systemDefined;
        if (config.equalsValue("CASESENSITIVE", "SYSTEM")) {
          systemDefined = SystemInfo.isWindows() ? false : true;
        } else {
          systemDefined = config.isSetToYes("CASESENSITIVE");
        }
        if (systemDefined) {
          mode |= 4;
        }
        if (config.isSetToYes("STRICTCASESENSITIVITY")) {
          mode |= 8;
        }

        if (config.isSetToYes("_16BIT")) {
          mode |= 0x10;
        }

        if (config.isSetToYes("TEMPORARY")) {
          mode |= 0x20;
        }

        device = new DriveRedirector(0, 0, localpath, name, '\0', mode, config.getInt("CASETYPE", 0), session);
        // index is the device type written into the announce list; addEntry also uses it to pick
        // the name table, and lookup uses the value 8 to find drives.
        device.index = 8;
        break;
      }
      case 6: { // Parallel port.
        String localpath = config.get("LOCALPATH");
        if (localpath == null || localpath.length() == 0) {
          return null;
        }

        name = uniqueName(config.get("SHARENAME"), lptNames, "locLPT");
        if (name == null) {
          return null;
        }
        device = new DriveRedirector(0, 1, localpath, name, '\0', 3, 0, session);
        device.index = 2;
        break;
      }
      case 0:
      case 2:
      case 3:
      case 4: { // Printers.
        String printerType = config.get("DRIVER");
        if (printerType == null) {
          throw new IllegalArgumentException(
              "missing DRIVER field for configured printer");
        }

        // NAME is used if set, with DRIVER as getNonEmpty's default; backslashes are then turned
        // into '/'.
        String printerName = config.getNonEmpty("NAME", printerType);
        printerName = printerName.replace('\\', '/');

        printerName = uniqueName(printerName, printerNames, printerName);
        String printerPort = "PRN";
        // Port names come from the "PRN" default and are kept distinct in printerPorts; the
        // printer receives the port name with ":" added.
        name = uniqueName(null, printerPorts, printerPort);

        if (name == null) {
          return null;
        }

        byte[] settings = readPrinterSettings(printerName);

        device = new NamedPrinter(type, printerName, printerType, name + ":", settings, session, owner, config);
        device.index = 4;
        break;
      }
      case 7: {
        // There can only be one!
        name = "SCARD";
        // Hashtable.put returns the previous value, so a second smart card is refused and at most
        // one exists.
        if (scardNames.put(name, name) != null) {
          return null;
        }
        device = new DriveRedirector(0, 3, "", name, '\0', 3, 0, session);
        device.index = 32;
        break;
      }
      default: {
        return null;
      }
    }
    device.name = name;
    synchronized (deviceTable) {
      devices.addElement(device);

      // After the initial binding, only the new last element is bound and announced, as a
      // one-element range.
      if (initialized) {
        int start = devices.size() - 1;
        announceDevices(devices, start, start);
        sendDeviceList(devices, start, start);
      }
    }
    return device;
  }

  /**
   * Removes a device that findEntry added and throws if it is unknown. An announced device (state
   * not 0) gets a removal PDU before its id is released; a device in state 0 only has its id
   * released, and only if devices have been bound.
   */
  public final void addEntry(ChannelBase dev) {
    synchronized(deviceTable) {
      int idx = devices.indexOf(dev);
      if (idx < 0) {
        throw new IllegalArgumentException("Unknown device");
      }
      int id = dev.getChannelId();
      if (dev.state == 0) {
        if (initialized) {
          deviceTable.release(id);
        }
      } else {
        byte data[] = new byte[50];
        // The 12-byte body (tag, count 1, id) fills offsets 38 to 50 of the array exactly; 50 - 38
        // = 12 is the length written.
        ProtoBuffer.writeIntBE(data, 42 - 4, 0x72444D44); // Device list remove.
        int off = 46 - 4;
        ProtoBuffer.writeIntLE(data, off, 1);
        off += 4;
        ProtoBuffer.writeIntLE(data, off, id);
        off += 4;
        writeBlocking(data, 42 - 4, off - 38);
        dev.state = 0;
        deviceTable.release(id);
      }
      devices.removeElementAt(idx);

      // Remove name mapping, too.
      switch (dev.index) {
        case 2: {
          lptNames.remove(dev.name);
          break;
        }
        case 1: {
          comNames.remove(dev.name);
          break;
        }
        case 4: {
          // A printer holds two names, its printer name and its port name, and both are released.
          printerNames.remove(((NamedPrinter) dev).name2);
          printerPorts.remove(dev.name);
          break;
        }
        case 8: {
          diskNames.remove(dev.name);
          break;
        }
        case 32: {
          scardNames.remove(dev.name);
          break;
        }
      }
    }
  }

  /**
   * Find the redirection root directory drive that also contains a particular
   * path.
   */
  public final DriveRedirector lookup(String path, boolean nameOnly) {
    // Walks the devices in list order and returns the first drive whose root covers the path, or
    // null if none does.
    synchronized (deviceTable) {
      int i, len = devices.size();
      for (i = 0; i < len; i++) {
        ChannelBase elem = (ChannelBase) devices.elementAt(i);
        if (elem.index == 8) {
          DriveRedirector drv = (DriveRedirector) elem;
          if (drv.isUnderRoot(path, nameOnly)) {
            return drv;
          }
        }
      }
    }
    return null;
  }

  /**
   * Gives each device in the inclusive range an id from deviceTable and binds it to this channel;
   * when first is greater than last, as with an empty list, nothing happens.
   */
  private void announceDevices(Vector devices, int first, int last) {
    for (int i = first; i <= last; i++) {
      ChannelBase device = (ChannelBase) devices.elementAt(i);
      int id = deviceTable.add(device);
      device.bind(id, this);
    }
  }

  /**
   * Builds one announce PDU for the inclusive range in two passes. A probing receive with a null
   * buffer returns each device's data length, or a negative value to skip the device. The second
   * pass writes type, id and data and sets state 1. Nothing is sent when no device qualifies.
   */
  private void sendDeviceList(Vector devices, int first, int last) {
    boolean ready = serverReady;
    int idx, total = 8, j = 0;
    ChannelBase list[] = new ChannelBase[last - first + 1];

    for (idx = first; idx <= last; idx++) {
      ChannelBase dev = (ChannelBase) devices.elementAt(idx);
      int len = dev.receive(null, 0, 0, ready);
      if (len >= 0) {
        // Each device adds 8 header bytes plus its data to the 8-byte list header; devices with 20
        // and 0 data bytes give 8 + 28 + 8 = 44.
        total += 8 + len;
        list[j++] = dev;
      }
    }
    if (j == 0) {
      // No devices.
      return;
    }
    byte[] req = new byte[38 + total];
    int off = 38;
    ProtoBuffer.writeIntBE(req, off, 0x72444144); // Device list announce.
    off += 4;
    ProtoBuffer.writeIntLE(req, off, j);
    off += 4;
    for (idx = 0; idx < j; idx++) {
      ChannelBase dev = list[idx];
      // The data goes 8 bytes past off, leaving room for the type and id written just below it.
      int len = dev.receive(req, off + 8, 0, ready);
      if (len < 0) {
        throw new IllegalStateException("unexpected device status");
      }
      ProtoBuffer.writeIntLE(req, off, dev.index);
      off += 4;
      ProtoBuffer.writeIntLE(req, off, dev.getChannelId());
      off += 4 + len;
      dev.state = 1;
    }
    writeBlocking(req, 38, off - 38);
  }

  /**
   * Binds the devices only the first time, but always sends the full list, so a second call (after
   * the user-logged-on PDU) announces every device again with serverReady set.
   */
  private void startDevices() {
    synchronized (deviceTable) {
      if (!initialized) {
        initialized = true;
        announceDevices(devices, 0, devices.size() - 1);
      }
      sendDeviceList(devices, 0, devices.size() - 1);
    }
  }

  /**
   * Reads the device id and lets that device process the request. An unknown id counts as handled
   * when ignoreInvalidDevices is set, and throws otherwise.
   */
  private boolean dispatchDeviceRequest(ReadBuffer bb, boolean single) {
    int id = bb.readIntLE(); // Device ID.
    ChannelBase device;
    synchronized (deviceTable) {
      device = (ChannelBase) deviceTable.getOrNull(id);
    }
    if (device == null) {
      // Unknown device
      if (ignoreInvalidDevices) {
        return true;
      }
      throw new Error("invalid device id 0x" + Integer.toHexString(id));
    }
    return device.processData(bb, single);
  }

  /**
   * Reads the server's capability blocks, keeps the general-capability flags, and replies with the
   * client's five blocks.
   */
  private void handleServerCaps(ReadBuffer bb) {
    int num_caps = bb.readUShortLE();
    bb.skip(2); // Ignored.

    int capabilityFlags = 0;
    for (int idx = 0; idx < num_caps; idx++) {
      /** Capability type. */
      int capsType = bb.readUShortLE();
      /**
       * Length of capability data, including the 8 bytes for type,
       * length and version.
       */
      int capsLen = bb.readUShortLE() - 8;
      /*** Capability version. */
      int version = bb.readIntLE();
      /** Position to skip to once this block has been dealt with. */
      int next = bb.position() + capsLen;

      // Each block's length includes its 8-byte header, so next points past the whole block and
      // setPosition skips any bytes a case does not read.
      switch (capsType) {
        case 1: { // General capability.
          bb.readIntLE();
          bb.readIntLE();
          bb.readUShortLE();
          bb.readUShortLE(); // Ignored.
          bb.readIntLE(); // Ignored.
          bb.readIntLE(); // Ignored.
          // The seventh field of the general capability is the only one kept.
          capabilityFlags = bb.readIntLE();
          bb.readIntLE(); // Ignored.
          bb.readIntLE(); // Ignored.
          if (version > 1) {
            bb.readIntLE(); // Ignored.
          }
          break;
        }
        case 2:
        case 3:
        case 4:
        case 5:
          // Ignore
          break;
        default: {
          // Unknown types are printed and then skipped through next like the rest.
          System.out.println("unknown caps type" + capsType);
        }
      }
      bb.setPosition(next);
    }
    // Saved only after every block has been read, so a block list without a general capability
    // leaves the flags at 0.
    this.capabilityFlags = capabilityFlags;
    boolean beta = session.isBetaTest();
    ProtoBuffer reply = new ProtoBuffer(122);
    reply.setStart(38);
    reply.writeShortLEAt(17522);
    reply.writeShortLEAt(17232); // Client capabilities.
    reply.writeShortLEAt(5); // Replying with 5 capability blocks.
    reply.writeShortLEAt(0); // Padding.
    // General capability.
    reply.writeShortLEAt(1);
    // Length of capability data, including the 8 bytes for type,
    // length and version.
    reply.writeShortLEAt(beta ? 44 : 40);
    // In beta mode the general block grows from 40 to 44 bytes through the version-2 field at its
    // end; 40 is the 8-byte header plus 32 bytes of fields.
    int version_general = beta ? 2 : 1;
    reply.writeIntLEAt(version_general); // Version.
    reply.writeIntLEAt(majorVersion); // Major version.
    reply.writeIntLEAt(minorVersion); // Minor version.
    reply.writeShortLEAt(1);
    reply.writeShortLEAt(beta ? 12 : 5);
    reply.writeIntLEAt(0xFFFF); // Supported flags (0-15).
    reply.writeIntLEAt(0);
    reply.writeIntLEAt(7); // Extended PDU.
    reply.writeIntLEAt(0);
    reply.writeIntLEAt(0);
    if (version_general >= 2) {
      reply.writeIntLEAt(0); // Ignored.
    }

    // ADD PRINTER
    reply.writeShortLEAt(2);
    reply.writeShortLEAt(8);
    reply.writeIntLEAt(1);

    // ADD COMPORT
    reply.writeShortLEAt(3);
    reply.writeShortLEAt(8);
    reply.writeIntLEAt(1);
    // ADD DRIVE
    reply.writeShortLEAt(4);
    reply.writeShortLEAt(8);
    reply.writeIntLEAt(1);

    // ADD SMARTCARD
    reply.writeShortLEAt(5);
    reply.writeShortLEAt(8);
    reply.writeIntLEAt(1);

    reply.markLimit();
    writeBlocking(reply.buf, reply.start, reply.length());
  }

  /**
   * Sends a device I/O completion reply.
   */
  public final void onData(int error, byte data[], int off, int len, boolean single) {
    /**
     * The 8 byte header is written in front of the data when there is room,
     * otherwise the data is copied into a new buffer.
     */
    int pos = off - 8;
    byte req[];
    // The caller's buffer is reused only for multi-part replies with at least 8 bytes before off,
    // and the 8 bytes in front of the data are overwritten; off = 8 gives pos = 0. Otherwise the
    // data is copied to offset 46 and the header goes at 38.
    if (!single && pos >= 0) {
      req = data;
    } else {
      pos = 38;
      req = new byte[len + 46];
      System.arraycopy(data, off, req, 46, len);
    }
    ProtoBuffer.writeShortLE(req, pos, 17522);
    ProtoBuffer.writeShortLE(req, pos + 2, 18755);
    ProtoBuffer.writeIntLE(req, pos + 4, error);
    writeBlocking(req, pos, len + 8);
  }

  public final void onPacket(int status, ProtoBuffer data, ca_mcschannel$i_data_input callback, int callbackState) {
    // Prepending in reverse order puts the component word first, then the packet id, then the
    // status; callbackState is passed on raised by 8, the size of the header just prepended.
    data.prependIntLE(status);
    data.prependShortLE(18755);
    data.prependShortLE(17522);
    data.markStart();
    writeAsync(callback, callbackState + 8);
  }
}
