package hob.rdpsound;

import app.audio.AudioBuffer;
import app.awt.AwtUtils;
import app.awt.CursorToolkit;
import app.awt.DisplayHelper;
import hob.concurrent.JobHandler;
import hob.concurrent.TimerJob;
import hob.concurrent.WorkDispatcher;
import app.fileio.ColorConverter;
import app.fileio.EnvironmentAccess;
import app.fileio.EventSink;
import app.fileio.FileIoPlatform;
import app.fileio.PipeBuffer;
import app.fileio.PixelFormat;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;
import app.fileio.StringUtil;
import app.fileio.SystemInfo;
import app.fileio.XmlNode;
import hob.rdp.ui.pixels.ColorModels;

import java.awt.Component;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

final class RdpClipboard extends VirtualChannelWriter implements JobHandler, EventSink, Dispatcher, ClipboardOwner, Transferable {
   private static MessageLog messageLog = new MessageLog();
   private static int instanceCount;
   private static final DataFlavor rtfFlavor = createFlavor("text/rtf; class=\"[B\"", null);
   private static final DataFlavor richTextFlavor = createFlavor("text/richtext; class=java.lang.String", null);
   private static final DataFlavor htmlFlavor = createFlavor("text/html; class=java.lang.String", null);
   private static final DataFlavor imageFlavor = createFlavor("image/x-java-image; class=java.awt.Image", "Image");
   private static final DataFlavor pngFlavor = createFlavor("image/png; class=java.io.InputStream", "PNG");
   private static final DataFlavor tiffFlavor = createFlavor("image/tiff; class=java.io.InputStream", "TIFF");
   private static final DataFlavor jpegFlavor = createFlavor("image/jpeg; class=java.io.InputStream", "JPEG");
   private static final DataFlavor fileListFlavor = createFlavor("application/x-java-file-list; class=java.util.List", null);
   private static final DataFlavor kdeUriListFlavor = createFlavor("application/x-kde-urilist; class=java.io.InputStream", null);
   private static final DataFlavor gnomeFileListFlavor = createFlavor("x-special/gnome-copied-files; class=java.io.InputStream", null);
   private static final DataFlavor uriListFlavor = createFlavor("text/uri-list; class=java.lang.String", null);
   private static final DataFlavor urlFlavor = createFlavor("application/x-java-url; class=java.net.URL", null);
   private static final byte[] EMPTY_BYTES = new byte[0];
   private static final EmptyTransferable emptyContents;
   private final boolean debugEnabled;
   private final String ownerTag;
   private final String logPrefix;
   private final boolean fullSupport;
   private final ConnectionParams session;
   private NativeNotif nativeNotif;
   private boolean tempDirResolved;
   private String tempDir;
   private String tempDirRoot;
   private String tempDirServer;
   private int serverCapVersion;
   private int serverCapFlags;
   private final Vector pendingRequests;
   private boolean formatListPending;
   private int rejectCount;
   private int pendingDataRequests;
   private Clipboard systemClipboard;
   private Object clipboardToken;
   private DataFlavor[] ownedFlavors;
   private Object[] cachedData;
   private int[] formatMap;
   private int lastFormatId;
   private byte[] lastData;
   private volatile int changeCount;
   private int serverFormatCount;
   private final Component hostPanel;
   private int[] serverFormatIds;
   private String[] serverFormatNames;
   private byte[][] serverDataCache;
   private int serverFormatTotal;
   private volatile boolean notifyQueued;
   private long lastActivityTime;
   private boolean initialized;
   private boolean enabled = true;
   private int sessionModeSetting = 1;
   private int capsMask = 6;
   private boolean sessionActive;
   private boolean s2cSyncNeeded;
   private boolean c2sSyncNeeded;
   private boolean forcedC2sSync;
   private boolean emptyMode;
   private static final char[] ZERO_PAD;
   private static final byte[] NUL_BYTE;
   private Vector asyncQueue = new Vector();
   private static Object owner;
   private static final Vector activeSessions;
   private int formatCount;

   static {
      if (SystemInfo.isWindows()) {
         removeNativeMapping(DataFlavor.stringFlavor, "UniformResourceLocator");
         removeNativeMapping(htmlFlavor, "UniformResourceLocator");
      }

      emptyContents = new EmptyTransferable();
      ZERO_PAD = new char[]{'0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};
      NUL_BYTE = new byte[]{0};
      activeSessions = new Vector();
   }

   // Removes the given native format name from the natives mapped to the flavor.
   private static void removeNativeMapping(DataFlavor flavor, String nativeName) {
      FlavorMap flavorMap;
      if (!((flavorMap = SystemFlavorMap.getDefaultFlavorMap()) instanceof SystemFlavorMap)) {
         return;
      }

      CursorToolkit toolkit = (CursorToolkit)DisplayHelper.getInstance();
      SystemFlavorMap map = (SystemFlavorMap)flavorMap;
      List natives;
      if ((natives = toolkit.getNativesForFlavor(map, flavor)) == null) {
         return;
      }

      Vector remaining = null;
      ListIterator iterator = natives.listIterator();

      while(iterator.hasNext()) {
         String name;
         if (!(name = (String)iterator.next()).equals(nativeName)) {
            if (remaining == null) {
               remaining = new Vector();
            }

            remaining.add(name);
         }
      }

      if (remaining == null) {
         return;
      }

      toolkit.addFlavorNative(map, flavor, StringUtil.toArray(remaining));
   }

   static RdpClipboard create(ConnectionParams config) {
      boolean fullSupport;
      switch(config.getInt("CLIPBOARD", 0)) {
      case 0:
         return null;
      case 2:
         fullSupport = true;
         break;
      default:
         fullSupport = false;
      }

      FileIoPlatform.setSystemProperty("awt.datatransfer.clipboard.poll.interval", String.valueOf(1000));
      RdpClipboard clipboard = new RdpClipboard(fullSupport, config);
      config.setSessionCallback(clipboard);
      return clipboard;
   }

   private RdpClipboard(boolean fullSupport, ConnectionParams session) {
      super("cliprdr", 1151336448);
      this.fullSupport = fullSupport;
      this.session = session;
      this.pendingRequests = new Vector();
      this.formatMap = new int[13];
      this.hostPanel = new Panel();
      this.debugEnabled = session.isSetToYes("PROBLEMSNAPSHOT");
      String configName = this.session.getConfigName();
      int index = instanceCount++;
      this.ownerTag = (new StringBuffer("[")).append(index).append(",").append(configName).append("]").toString();
      this.logPrefix = (new StringBuffer("#CLIP[")).append(index).append(",").append(configName).append("]: ").toString();
   }

   private static String tagOf(RdpClipboard clipboard) {
      return clipboard == null ? null : clipboard.ownerTag;
   }

   private void log(String message) {
      messageLog.append2((new StringBuffer()).append(this.logPrefix).append(message).toString());
   }

   public static String[] getLogEntries() {
      return messageLog.getLines();
   }

   private static String readFileText(String path) {
      if (path == null) {
         return null;
      } else {
         File file;
         return !(file = new File(path)).exists() ? null : FileIoPlatform.canonicalPath(file);
      }
   }

   private static String joinWinPath(String base, String child) {
      if (base.endsWith("\\")) {
         return child.startsWith("\\") ? (new StringBuffer()).append(base).append(child.substring(1)).toString() : (new StringBuffer()).append(base).append(child).toString();
      } else {
         return child.startsWith("\\") ? (new StringBuffer()).append(base).append(child).toString() : (new StringBuffer()).append(base).append("\\").append(child).toString();
      }
   }

   // Determines the local temp directory and, if it is reachable through a share, its path as seen by the server.
   private String resolveTempDir() {
      if (this.tempDirResolved) {
         return this.tempDir;
      } else {
         String dir = null;
         String root = null;
         String serverDir = null;
         if (this.fullSupport) {
            ConnectionParams session = this.session;
            EnvironmentAccess environment;
            if ((environment = session.getEnvSource()) != null && (dir = readFileText(environment.getEnvironmentValue("TEMP"))) == null) {
               dir = readFileText(environment.getEnvironmentValue("TMP"));
            }

            File file;
            if (dir == null || !(file = new File(dir)).exists()) {
               dir = (new StringBuffer()).append(session.getHomeDir()).append(File.separator).append("temp").toString();
               if (!(file = new File(dir)).exists() && !file.mkdirs()) {
                  dir = null;
               }
            }

            if (dir != null) {
               String autoMapRule = session.getClipboardAutoMapRule();
               String localRoot = null;
               String sharePath = null;
               if (autoMapRule.equals("never")) {
                  localRoot = dir;
                  sharePath = session.resolveSharePath(localRoot, null, "ms", true);
               } else {
                  File rootFile;
                  if ((rootFile = FileIoPlatform.rootOf(file)) != null) {
                     localRoot = rootFile.getPath();
                     sharePath = session.resolveSharePath(localRoot, localRoot, "ms", false);
                  }
               }

               if (sharePath != null && localRoot != null) {
                  int hostStart;
                  int shareStart;
                  int pathStart;
                  if ((hostStart = sharePath.indexOf("\\\\")) >= 0 && (shareStart = sharePath.indexOf("\\", hostStart + 2)) >= 0 && (pathStart = sharePath.indexOf("\\", shareStart + 1)) >= 0) {
                     root = joinWinPath(dir, "\\");
                     String drive = sharePath.substring(shareStart + 1, pathStart);
                     String sharePart = sharePath.substring(pathStart + 1);
                     String relative = dir.substring(localRoot.length());
                     String serverPath = (new StringBuffer()).append(drive).append(":\\").toString();
                     if (sharePart.length() > 0) {
                        serverPath = joinWinPath(serverPath, sharePart);
                     }

                     if (relative.length() > 0) {
                        serverPath = joinWinPath(serverPath, relative);
                     }

                     dir = serverPath.replace(File.separatorChar, '\\');
                     serverDir = joinWinPath(dir, "\\");
                  }
               } else {
                  dir = null;
               }
            }
         }

         this.tempDirResolved = true;
         this.tempDir = dir;
         this.tempDirRoot = root;
         this.tempDirServer = serverDir;
         return dir;
      }
   }

   protected final void event_connected(String name) {
      super.event_connected(name);
      this.resolveTempDir();
      this.serverCapVersion = 1;
      this.serverCapFlags = 1;
   }

   private void releaseClipboard() {
      if (!this.initialized) {
         return;
      } else {
         this.initialized = false;
         boolean hadFlavors;
         synchronized(this) {
            hadFlavors = this.ownedFlavors != null;
            this.ownedFlavors = null;
         }

         NativeNotif notif = this.nativeNotif;
         this.session.getServiceHost().removeEventListener(this);
         if (notif != null) {
            notif.release();
            this.nativeNotif = null;
         } else if (this.systemClipboard != null) {
            Clipboard clipboard = this.systemClipboard;
            Object token;
            if ((token = this.clipboardToken) != null) {
               DisplayHelper.getInstance().setClipboardData(clipboard, token);
               this.clipboardToken = null;
            }

            if (hadFlavors) {
               StringSelection selection = new StringSelection("");
               clipboard.setContents(selection, selection);
            }

            this.systemClipboard = null;
         }

         unregisterSession(this);
         clearOwner(this);
      }
   }

   protected final void event_disconnecting() {
      this.releaseClipboard();
   }

   protected final void event_disconnected() {
      this.releaseClipboard();
   }

   private boolean isOwner() {
      if (this.serverFormatIds != null && getOwner() == this) {
         return true;
      } else {
         return false;
      }
   }

   private boolean isActiveOwner() {
      if (this.serverFormatIds == null) {
         return false;
      } else {
         RdpClipboard ownerSession;
         if ((ownerSession = getOwner()) != null) {
            if (ownerSession == this) {
               return true;
            } else {
               return false;
            }
         } else {
            NativeNotif notif;
            if ((notif = this.nativeNotif) != null) {
               return notif.isReady();
            } else {
               return !this.emptyMode;
            }
         }
      }
   }

   private boolean isFormatAllowed(int direction) {
      if (!this.enabled) {
         return true;
      } else {
         int modeBit = this.sessionActive ? 2 : 1;
         return (this.capsMask & modeBit << direction) != 0;
      }
   }

   protected final int data_received(byte[] data, int offset, int length, int totalLength, int flags) {
      if (this.debugEnabled && (flags & 3) != 0) {
         StringWriter stringWriter = new StringWriter();
         PrintWriter printWriter = new PrintWriter(stringWriter);
         printWriter.println((new StringBuffer("data_received total=")).append(totalLength).append(" len=").append(length).append(" flags=").append(flags).toString());
         printWriter.print(StringUtil.hexDump(data, offset, Math.min(length, 128)));
         this.log(stringWriter.toString());
      }

      this.lastActivityTime = System.currentTimeMillis();
      return this.sendChannelData(0, data, offset, length, totalLength, (flags & 1) != 0, (flags & 2) != 0, (flags & 0xff0000) != 0);
   }

   public final void writeBlockingFlags(byte[] data, int offset, int length, int flags) {
      if (this.debugEnabled) {
         StringWriter stringWriter = new StringWriter();
         PrintWriter printWriter = new PrintWriter(stringWriter);
         printWriter.println((new StringBuffer("vc_senddata im_length=")).append(length).toString());
         printWriter.print(StringUtil.hexDump(data, offset, Math.min(length, 128)));
         this.log(stringWriter.toString());
      }

      super.writeBlockingFlags(data, offset, length, flags);
   }

   private static DataFlavor createFlavor(String mimeType, String humanName) {
      try {
         return new DataFlavor(mimeType, humanName);
      } catch (IllegalArgumentException e) {
         System.err.println((new StringBuffer("Failed to create DataFlavor: ")).append(mimeType).toString());
         return null;
      }
   }

   protected final int handleWriteResult(PipeBuffer message, boolean last) {
      ReadBuffer reader = new ReadBuffer(message);
      int msgType = reader.readUShortLE();
      int msgFlags = reader.readUShortLE();
      int dataLen = reader.readIntLE();
      switch(msgType) {
      case 1: {
         // server capabilities received: answer with the client capabilities
         ProtoBuffer caps;
         (caps = new ProtoBuffer(62)).setStart(38);
         caps.writeShortLEAt(7);
         caps.writeShortLEAt(0);
         caps.writeIntLEAt(16);
         caps.writeShortLEAt(1);
         caps.writeShortLEAt(0);
         caps.writeShortLEAt(1);
         caps.writeShortLEAt(12);
         caps.writeIntLEAt(2);
         caps.writeIntLEAt(10);
         caps.markLimit();
         this.writeBlocking(caps.buf, caps.start, caps.length());
         if (!this.initialized) {
            this.changeCount = 0;
            ConnectionParams session;
            if (!(session = this.session).isEnabled("NATIVECLIPBOARD") && session.getServiceHost().addEventListener(this) && this.nativeNotif == null) {
               this.nativeNotif = NativeNotif.create(session, 2);
            }

            boolean useNative = this.nativeNotif != null;
            if (!useNative) {
               Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
               Object token = DisplayHelper.getInstance().getClipboardData(clipboard, this);
               this.systemClipboard = clipboard;
               this.clipboardToken = token;
            }

            this.initialized = true;
            session.setFeature(0, useNative ? 3 : 2);
         }

         String tempDir;
         if ((tempDir = this.resolveTempDir()) != null) {
            ProtoBuffer tempDirPdu;
            (tempDirPdu = new ProtoBuffer(566)).setStart(38);
            tempDirPdu.writeShortLEAt(6);
            tempDirPdu.writeShortLEAt(0);
            tempDirPdu.writeIntLEAt(520);
            int end = tempDirPdu.pos + 520;
            tempDirPdu.writeChars(tempDir);
            tempDirPdu.pos = end;
            tempDirPdu.markLimit();
            this.writeBlocking(tempDirPdu.buf, tempDirPdu.start, tempDirPdu.length());
         }

         this.formatListPending = false;
         this.notifyQueued = false;
         this.serverFormatCount = Integer.MAX_VALUE;
         this.pendingDataRequests = 0;
         this.rejectCount = 0;
         this.clearOwnership();
         this.scheduleAsyncCheck(3);
         NativeNotif notif = this.nativeNotif;
         registerSession(this);
         break;
      }
      case 2: {
         // format list from the server
         int[] formatIds;
         String[] formatNames;
         int count;
         if ((this.serverCapFlags & 2) != 0) {
            int maxCount;
            formatIds = new int[maxCount = reader.remaining() / 6];
            formatNames = new String[maxCount];
            count = 0;

            while(reader.remaining() >= 6) {
               formatIds[count] = reader.readIntLE();
               String name;
               if ((name = reader.readUtf16Z(reader.remaining() >> 1)).length() > 0) {
                  formatNames[count] = name;
               }

               ++count;
            }
         } else {
            int maxCount;
            formatIds = new int[maxCount = reader.remaining() / 36];
            formatNames = new String[maxCount];
            count = 0;
            boolean asciiNames = (msgFlags & 4) != 0 || this.serverCapVersion == 1 && (this.serverCapFlags & 1) != 0;

            while(reader.remaining() >= 36) {
               formatIds[count] = reader.readIntLE();
               int next = reader.position() + 32;
               String name;
               if ((name = asciiNames ? reader.readLatin1Z(32) : reader.readUtf16Z(16)).length() > 0) {
                  formatNames[count] = name;
               }

               ++count;
               reader.setPosition(next);
            }
         }

         if (!this.fullSupport) {
            count = filterFormats(count, formatIds, formatNames);
         }

         int total = this.removeShellIdList(count, formatIds, formatNames);
         synchronized(this) {
            boolean activeOwner = this.isActiveOwner();
            boolean accepted = true;
            if (total != 0 || activeOwner) {
               this.serverFormatTotal = total;
               this.serverFormatIds = formatIds;
               this.serverFormatNames = formatNames;
               this.rejectCount = 0;
               this.serverDataCache = new byte[total][];
               boolean allowed = this.isFormatAllowed(2);
               this.s2cSyncNeeded = !allowed;
               if (allowed) {
                  accepted = this.setClipboardFormats(total, formatIds, formatNames);
               }
            }

            ProtoBuffer response;
            (response = new ProtoBuffer(46)).setStart(38);
            response.writeShortLEAt(3);
            response.writeShortLEAt(accepted ? 1 : 2);
            response.writeIntLEAt(0);
            response.markLimit();
            this.writeBlocking(response.buf, response.start, response.length());
            break;
         }
      }
      case 3:
         // response to our format list
         synchronized(this) {
            this.formatListPending = false;
            if ((msgFlags & 2) != 0) {
               this.session.traceLine("CLIPRDR - format list not accepted by server");
               ++this.rejectCount;
               if (this.rejectCount <= 3) {
                  this.scheduleAsyncCheck(3);
               }
            } else {
               this.rejectCount = 0;
            }
            break;
         }
      case 4: {
         // data request from the server
         int requestedFormat = reader.readIntLE();
         synchronized(this) {
            ++this.pendingDataRequests;
         }

         this.enqueueAsync(2, new Integer(requestedFormat));
         break;
      }
      case 5: {
         // data response from the server
         Object[] request;
         synchronized(this) {
            if (this.pendingRequests.isEmpty()) {
               this.session.traceLine("CLIPRDR - unexpected CB_FORMAT_DATA_RESPONSE");
               break;
            }

            request = (Object[])this.pendingRequests.elementAt(0);
            this.pendingRequests.removeElementAt(0);
         }

         byte[] response = null;
         byte[][] cache = (byte[][])request[2];
         if (request[0] != null && (msgFlags & 2) == 0) {
            int format = (Integer)request[0];
            if (dataLen >= 0 && dataLen <= reader.remaining()) {
               response = new byte[dataLen];
               reader.readFully(response, 0, dataLen);
               if (format == 15) {
                  response = joinFileUrlsBytes(response, this.tempDirServer, this.tempDirRoot);
               }
            } else {
               this.session.traceLine("CLIPRDR - invalid CB_FORMAT_DATA_RESPONSE length");
            }
         }

         synchronized(this) {
            request[0] = null;
            request[1] = response;
            if (cache != null) {
               cache[((Integer)request[3]).intValue()] = response;
            }

            this.notifyAll();
            break;
         }
      }
      case 7: {
         // capabilities
         int capCount = reader.readUShortLE();
         reader.skip(2);

         for(int index = 0; index < capCount; ++index) {
            int capType = reader.readUShortLE();
            int capLen = reader.readUShortLE();
            int next = reader.position() + capLen - 4;
            switch(capType) {
            case 1:
               this.serverCapVersion = reader.readIntLE();
               this.serverCapFlags = reader.readIntLE();
               break;
            default:
               this.session.traceLine((new StringBuffer("CLIPRDR - unknown capability type ")).append(capType).toString());
            }

            reader.setPosition(next);
         }
         break;
      }
      default:
         break;
      }

      return 0;
   }

   private int fetchFormats(Object[] result) {
      RdpClipboard ownerSession;
      int count;
      int[] formatIds;
      String[] formatNames;
      if ((ownerSession = getOwner()) == null) {
         if (this.nativeNotif != null) {
            int attempts = 0;
            int expected;

            do {
               ++attempts;
               expected = NativeNotif.countFormats();
               formatIds = new int[expected];
               formatNames = new String[expected];
            } while((count = this.nativeNotif.getFormats(formatIds, formatNames)) != expected && attempts < 3);
         } else {
            Transferable contents = null;

            try {
               FileIoPlatform.setSystemProperty("sun.awt.datatransfer.timeout", String.valueOf(1000));
               int attempts = 0;

               while(attempts < 10) {
                  try {
                     contents = this.systemClipboard.getContents(this);
                  } catch (IllegalStateException e) {
                     this.session.reportError("CLIPRDR - get contents failed", e);

                     try {
                        Thread.sleep(100L);
                        ++attempts;
                        continue;
                     } catch (InterruptedException interrupted) {
                     }
                  }
                  break;
               }

               if (contents == null) {
                  return -1;
               }
            } catch (Throwable e) {
               StringUtil.logThrowable(e);
               this.session.reportError("CLIPRDR - failed to get format list", e);
               return -1;
            } finally {
               FileIoPlatform.setSystemProperty("sun.awt.datatransfer.timeout", String.valueOf(3000));
            }

            DataFlavor[] flavors;
            int flavorCount;
            formatIds = new int[(flavorCount = (flavors = contents.getTransferDataFlavors()).length) * 3];
            formatNames = new String[flavorCount * 3];
            int found = 0;

            for(int index = 0; index < flavorCount; ++index) {
               DataFlavor flavor;
               int added;
               if ((added = flavorToFormats(flavor = flavors[index], formatIds, formatNames, found)) != 0 && (added != 1 || formatIds[found] != 15 || !SystemInfo.isWindows() || flavor.equals(fileListFlavor))) {
                  found += added;
               }
            }

            if (!this.fullSupport) {
               found = filterFormats(found, formatIds, formatNames);
            }

            count = this.removeShellIdList(found, formatIds, formatNames);
            byte[] previousData = this.lastData;
            int previousFormat = this.lastFormatId;

            try {
               // skip formats without data; report nothing if the content is unchanged
               while(count > 0) {
                  int format = formatIds[0];
                  byte[] data;
                  if ((data = this.getClipboardData(format, true)) == null) {
                     if (--count > 0) {
                        System.arraycopy(formatIds, 1, formatIds, 0, count);
                        System.arraycopy(formatNames, 1, formatNames, 0, count);
                     }
                     continue;
                  }

                  if (format == previousFormat && StringUtil.bytesEqual(previousData, data)) {
                     return -1;
                  }

                  this.lastData = data;
                  this.lastFormatId = format;
                  break;
               }
            } catch (Exception e) {
               this.session.reportError("CLIPRDR - unable to get contents", e);
            }
         }
      } else {
         synchronized(ownerSession) {
            count = ownerSession.formatCount;
            formatIds = ownerSession.serverFormatIds;
            formatNames = ownerSession.serverFormatNames;
         }
      }

      result[0] = formatIds;
      result[1] = formatNames;
      return count;
   }

   // Sends the local clipboard formats to the server as a format list.
   private void syncLocalClipboard(boolean force) {
      int startChangeCount = this.changeCount;
      Object[] result = new Object[2];
      int count;
      if ((count = this.fetchFormats(result)) < 0) {
         if (!force) {
            return;
         }

         count = 0;
      }

      int[] formatIds = (int[])result[0];
      String[] formatNames = (String[])result[1];
      if (!this.fullSupport) {
         count = filterFormats(count, formatIds, formatNames);
      }

      synchronized(this) {
         this.c2sSyncNeeded = false;
         if (startChangeCount != this.changeCount) {
            return;
         }

         int sentCount = this.serverFormatCount;
         if (count == 0 && sentCount == 0) {
            return;
         }

         if (this.formatListPending) {
            return;
         }

         if (this.pendingDataRequests > 0) {
            return;
         }

         this.serverFormatCount = count;
         ProtoBuffer pdu;
         if ((this.serverCapFlags & 2) == 0) {
            int listFlags = 4;

            scan:
            for(int index = 0; index < count; ++index) {
               String name;
               if ((name = formatNames[index]) != null) {
                  int length = name.length();

                  for(int position = 0; position < length; ++position) {
                     if (name.charAt(position) >= '\u0080') {
                        listFlags = 0;
                        break scan;
                     }
                  }
               }
            }

            int listLen = count * 36;
            (pdu = new ProtoBuffer(listLen + 46)).setStart(38);
            pdu.writeShortLEAt(2);
            pdu.writeShortLEAt(listFlags);
            pdu.writeIntLEAt(listLen);

            for(int index = 0; index < count; ++index) {
               pdu.writeIntLEAt(formatIds[index]);
               String name = StringUtil.toUnicodeName(formatNames[index]);
               if ((listFlags & 4) != 0) {
                  pdu.writeFixedAscii(name, 31);
               } else {
                  pdu.writePaddedChars(name, 15);
               }
            }
         } else {
            int chars = 0;

            for(int index = 0; index < count; ++index) {
               String name;
               if ((name = formatNames[index]) != null) {
                  chars += name.length();
               }

               ++chars;
            }

            int listLen = (count << 2) + (chars << 1);
            (pdu = new ProtoBuffer(listLen + 46)).setStart(38);
            pdu.writeShortLEAt(2);
            pdu.writeShortLEAt(0);
            pdu.writeIntLEAt(listLen);

            for(int index = 0; index < count; ++index) {
               pdu.writeIntLEAt(formatIds[index]);
               pdu.writeCharsTerminated(StringUtil.toUnicodeName(formatNames[index]));
            }
         }

         pdu.markLimit();
         this.formatListPending = true;
         this.notifyQueued = false;
         this.writeBlocking(pdu.buf, pdu.start, pdu.length());
      }
   }

   private byte[] getClipboardData(int format, boolean checkDecoding) {
      if (this.nativeNotif != null) {
         return this.nativeNotif.getFormatData(format);
      } else {
         DataFlavor[] flavors = new DataFlavor[4];
         int flavorCount;
         if ((flavorCount = formatToFlavors(format, flavors, 0)) == 0) {
            switch(format) {
            case 49152:
               flavors[flavorCount++] = rtfFlavor;
               flavors[flavorCount++] = richTextFlavor;
               break;
            case 49153:
            case 49154:
               flavors[flavorCount++] = htmlFlavor;
               break;
            case 49155:
            case 49156:
               flavors[flavorCount++] = pngFlavor;
               break;
            case 49157:
            case 49158:
               flavors[flavorCount++] = tiffFlavor;
               break;
            case 49159:
            case 49160:
               flavors[flavorCount++] = jpegFlavor;
               break;
            case 49161:
            case 49162:
               flavors[flavorCount++] = urlFlavor;
               break;
            case 49163:
               flavors[flavorCount++] = null;
               break;
            case 49164:
               flavors[flavorCount++] = null;
               break;
            default:
               return null;
            }
         }

         Clipboard clipboard;
         if ((clipboard = this.systemClipboard) == null) {
            return null;
         } else {
            Transferable contents;
            try {
               if ((contents = clipboard.getContents(this)) == null) {
                  return null;
               }
            } catch (IllegalStateException e) {
               this.session.reportError("CLIPRDR - get_clipboard_data - clipoard unavailable", e);
               return null;
            }

            for(int index = 0; index < flavorCount; ++index) {
               DataFlavor flavor = flavors[index];
               if (contents.isDataFlavorSupported(flavor)) {
                  try {
                     Object data;
                     if ((data = contents.getTransferData(flavor)) == null) {
                        continue;
                     }

                     if (data instanceof String) {
                        String text = (String)data;
                        switch(format) {
                        case 1:
                           return StringUtil.concat(normalizeNewlines(text).getBytes("Cp1252"), NUL_BYTE);
                        case 7:
                           return StringUtil.concat(normalizeNewlines(text).getBytes("Cp437"), NUL_BYTE);
                        case 13: {
                           String normalized = normalizeNewlines(text);
                           byte[] bytes = new byte[normalized.length() + 1 << 1];
                           ProtoBuffer.writeUtf16LE(bytes, 0, normalized);
                           return bytes;
                        }
                        case 15:
                           return encodeFileList(SystemInfo.isMac() ? parseXmlUriList(text) : parseUriList(text));
                        case 49152:
                           return text.getBytes();
                        case 49153: {
                           String decoded;
                           if ((decoded = decodeUnicodeText(text, checkDecoding)) == null) {
                              return null;
                           }

                           return decoded.getBytes("UTF8");
                        }
                        case 49154: {
                           String decoded;
                           if ((decoded = decodeUnicodeText(text, checkDecoding)) == null) {
                              return null;
                           }

                           // CF_HTML header; its fixed length of 128 bytes is the start offset of the HTML
                           byte[] html = decoded.getBytes("UTF8");
                           StringBuffer header = new StringBuffer(128);
                           header.append("Version:");
                           header.append("1.0");
                           header.append("\r\n");
                           header.append("StartHTML:");
                           String startHtml = String.valueOf(128);
                           header.append(ZERO_PAD, 0, 10 - startHtml.length());
                           header.append(startHtml);
                           header.append("\r\n");
                           int end = 128 + html.length;
                           header.append("EndHTML:");
                           String endHtml = String.valueOf(end);
                           header.append(ZERO_PAD, 0, 10 - endHtml.length());
                           header.append(endHtml);
                           header.append("\r\n");
                           header.append("StartFragment:");
                           String startFragment = String.valueOf(128);
                           header.append(ZERO_PAD, 0, 10 - startFragment.length());
                           header.append(startFragment);
                           header.append("\r\n");
                           header.append("EndFragment:");
                           String endFragment = String.valueOf(128 + html.length);
                           header.append(ZERO_PAD, 0, 10 - endFragment.length());
                           header.append(endFragment);
                           header.append("\r\n");
                           header.append("SourceURL:");
                           header.append("about:blank");
                           header.append("\r\n");
                           return StringUtil.joinBytes3((new String(header)).getBytes(), html, NUL_BYTE);
                        }
                        default:
                           throw new Error((new StringBuffer("unsupported format 0x")).append(Integer.toHexString(format)).toString());
                        }
                     }

                     if (data instanceof byte[]) {
                        byte[] bytes = (byte[])data;
                        switch(format) {
                        case 49152:
                        case 49163:
                        case 49164:
                           return bytes;
                        default:
                           throw new Error((new StringBuffer("unsupported format 0x")).append(Integer.toHexString(format)).toString());
                        }
                     }

                     if (data instanceof Image) {
                        Image image = (Image)data;
                        switch(format) {
                        case 8: {
                           if (!AwtUtils.ensureImageLoaded(image, this.hostPanel)) {
                              return null;
                           }

                           ColorModel[] models = new ColorModel[1];
                           Object pixels;
                           if ((pixels = DisplayHelper.getInstance().grabImagePixels(image, models)) == null) {
                              return null;
                           }

                           PixelFormat sourceFormat = ColorModels.formatOf(models[0]);
                           int width = image.getWidth(null);
                           int height = image.getHeight(null);
                           if (pixels instanceof int[]) {
                              if (sourceFormat.isIndexed()) {
                                 return null;
                              }

                              PixelFormat targetFormat = !sourceFormat.hasAlpha() ? ColorModels.rgb888 : ColorModels.argb;
                              ColorConverter converter = targetFormat.findConverter(sourceFormat);
                              int[] intPixels = (int[])pixels;
                              converter.convertInts(intPixels, 0, intPixels.length);
                              return encodeDib(targetFormat.depth, width, height, pixels, null, 0);
                           }

                           if (pixels instanceof short[]) {
                              if (sourceFormat.isIndexed()) {
                                 return null;
                              }

                              PixelFormat targetFormat = ColorModels.rgb555;
                              ColorConverter converter = targetFormat.findConverter(sourceFormat);
                              short[] shortPixels = (short[])pixels;
                              converter.convertShorts(shortPixels, 0, shortPixels.length);
                              return encodeDib(targetFormat.depth, width, height, pixels, null, 0);
                           }

                           if (pixels instanceof byte[]) {
                              if (!sourceFormat.isIndexed()) {
                                 return null;
                              }

                              int[] palette = sourceFormat.getPalette();
                              int paletteSize = sourceFormat.palette.length;
                              ColorModels.argb.findConverter(sourceFormat.parent).convertInts(palette, 0, paletteSize);
                              return encodeDib(8, width, height, pixels, palette, paletteSize);
                           }

                           return null;
                        }
                        default:
                           throw new Error((new StringBuffer("unsupported format 0x")).append(Integer.toHexString(format)).toString());
                        }
                     }

                     if (data instanceof InputStream) {
                        InputStream stream = (InputStream)data;
                        switch(format) {
                        case 15: {
                           Vector files;
                           if (flavor.equals(kdeUriListFlavor)) {
                              byte[] bytes = FileIoPlatform.readAllBytes(stream);
                              files = parseUriList(new String(bytes, 0, bytes.length, "UTF8"));
                           } else {
                              if (!flavor.equals(gnomeFileListFlavor)) {
                                 throw new Error((new StringBuffer("unsupported format 0x")).append(Integer.toHexString(format)).toString());
                              }

                              // the first line holds the operation, the file URLs follow
                              byte[] bytes = FileIoPlatform.readAllBytes(stream);
                              String text;
                              int lineEnd;
                              if ((lineEnd = (text = new String(bytes, 0, bytes.length, "UTF8")).indexOf(10)) >= 0) {
                                 text = text.substring(lineEnd + 1);
                              }

                              files = parseUriList(text);
                           }

                           return encodeFileList(files);
                        }
                        default:
                           return FileIoPlatform.readAndClose(stream);
                        }
                     }

                     if (data instanceof URL) {
                        String url = ((URL)data).toString();
                        switch(format) {
                        case 49161:
                           return StringUtil.concat(url.getBytes("Cp1252"), NUL_BYTE);
                        case 49162: {
                           byte[] bytes = new byte[url.length() + 1 << 1];
                           ProtoBuffer.writeUtf16LE(bytes, 0, url);
                           return bytes;
                        }
                        default:
                           throw new Error((new StringBuffer("unsupported format 0x")).append(Integer.toHexString(format)).toString());
                        }
                     }

                     if (!(data instanceof List)) {
                        continue;
                     }

                     return encodeFileList(listToVector((List)data));
                  } catch (Exception e) {
                     this.session.reportError((new StringBuffer("CLIPRDR - get_clipboard_data - data unavailable for flavor ")).append(flavor).toString(), e);
                     return null;
                  }
               }
            }

            return null;
         }
      }
   }

   // Takes over the server's format list as the content of the local clipboard.
   private boolean setClipboardFormats(int count, int[] formatIds, String[] formatNames) {
      this.formatCount = count;
      RdpClipboard previousOwner;
      if ((previousOwner = getOwner()) != null && previousOwner != this) {
         previousOwner.clearOwnership();
      }

      if (this.debugEnabled) {
         this.log((new StringBuffer("set_clipboard_formats: SESS-CB ds_old=")).append(tagOf(previousOwner)).append(" new=").append(tagOf(this)).append(" bo_empty=false").toString());
      }

      setOwner(this);
      notifyOtherSessions(this);
      if (this.nativeNotif != null) {
         if (this.debugEnabled) {
            this.log("set_clipboard_formats: NAT-CB bo_empty=false");
         }

         return this.nativeNotif.setData(count, formatIds, formatNames);
      } else {
         DataFlavor[] flavors = new DataFlavor[4];
         Vector flavorList;
         (flavorList = new Vector()).addElement(DataFlavor.stringFlavor);
         StringUtil.clear(this.formatMap, 0, 13);

         for(int index = 0; index < count; ++index) {
            int formatId;
            int flavorCount;
            if ((flavorCount = formatToFlavors(formatId = formatIds[index], flavors, 0)) == 0) {
               String name;
               if (formatId < 49152 || (name = formatNames[index]) == null) {
                  continue;
               }

               if (name.equals("Rich Text Format")) {
                  if (rtfFlavor == null) {
                     continue;
                  }

                  flavors[flavorCount++] = rtfFlavor;
                  this.mapFormat(49152, formatId);
               } else if (name.equals("HTML (HyperText Markup Language)")) {
                  if (htmlFlavor == null) {
                     continue;
                  }

                  flavors[flavorCount++] = htmlFlavor;
                  this.mapFormat(49153, formatId);
               } else if (name.equals("HTML Format")) {
                  if (htmlFlavor == null) {
                     continue;
                  }

                  flavors[flavorCount++] = htmlFlavor;
                  this.mapFormat(49154, formatId);
               } else if (name.equals("PNG")) {
                  if (pngFlavor == null) {
                     continue;
                  }

                  flavors[flavorCount++] = pngFlavor;
                  this.mapFormat(49155, formatId);
               } else if (name.equals("image/png")) {
                  if (pngFlavor == null) {
                     continue;
                  }

                  flavors[flavorCount++] = pngFlavor;
                  this.mapFormat(49156, formatId);
               } else if (name.equals("TIFF")) {
                  if (tiffFlavor == null) {
                     continue;
                  }

                  flavors[flavorCount++] = tiffFlavor;
                  this.mapFormat(49157, formatId);
               } else if (name.equals("image/tiff")) {
                  if (tiffFlavor == null) {
                     continue;
                  }

                  flavors[flavorCount++] = tiffFlavor;
                  this.mapFormat(49158, formatId);
               } else if (name.equals("JPEG")) {
                  if (jpegFlavor == null) {
                     continue;
                  }

                  flavors[flavorCount++] = jpegFlavor;
                  this.mapFormat(49159, formatId);
               } else if (name.equals("image/jpeg")) {
                  if (jpegFlavor == null) {
                     continue;
                  }

                  flavors[flavorCount++] = jpegFlavor;
                  this.mapFormat(49160, formatId);
               } else if (name.equals("UniformResourceLocator")) {
                  if (urlFlavor == null) {
                     continue;
                  }

                  flavors[flavorCount++] = urlFlavor;
                  this.mapFormat(49161, formatId);
               } else {
                  if (!name.equals("UniformResourceLocatorW") || urlFlavor == null) {
                     continue;
                  }

                  flavors[flavorCount++] = urlFlavor;
                  this.mapFormat(49162, formatId);
               }
            }

            for(int position = 0; position < flavorCount; ++position) {
               if (flavorList.indexOf(flavors[position]) < 0) {
                  flavorList.addElement(flavors[position]);
               }
            }
         }

         int size;
         DataFlavor[] newFlavors = new DataFlavor[size = flavorList.size()];
         Object[] cache = new Object[size];
         flavorList.copyInto(newFlavors);
         this.ownedFlavors = newFlavors;
         this.cachedData = cache;
         if (this.debugEnabled) {
            this.log((new StringBuffer("set_clipboard_formats: JAVA-CB bo_empty=false data_flavors=")).append(flavorList).toString());
         }

         this.enqueueAsync(1, newFlavors);
         return true;
      }
   }

   private void clearOwnership() {
      this.ownedFlavors = null;
      this.cachedData = null;
      this.serverFormatTotal = 0;
      this.serverFormatIds = null;
      this.s2cSyncNeeded = false;
      this.c2sSyncNeeded = true;
      if (this.debugEnabled) {
         this.log("clear_ownership!");
      }

      clearOwner(this);
   }

   // Remembers the server format id behind a registered format.
   private void mapFormat(int localFormat, int serverFormat) {
      this.formatMap[localFormat - 49152] = serverFormat;
   }

   private static boolean isTextFormat(int format) {
      switch(format) {
      case 1:
      case 7:
      case 13:
         return true;
      default:
         return false;
      }
   }

   public final synchronized void sessionModeChanged(int mode) {
      if (!this.enabled) {
         return;
      } else {
         boolean wasActive = this.sessionActive;
         boolean active;
         switch(this.sessionModeSetting) {
         case 0:
            active = mode > 0;
            break;
         default:
            active = mode >= 2;
         }

         if (active == wasActive) {
            return;
         } else {
            this.sessionActive = active;
            if (this.debugEnabled) {
               this.log((new StringBuffer("session_mode_changed: df=")).append(this.ownedFlavors).append(" active=").append(active).append(" owner=").append(this.isOwner()).append(" native=").append(this.isActiveOwner()).append(" initialized=").append(this.initialized).append(" sync_c2s_needed=").append(this.c2sSyncNeeded).append(" sync_s2c_needed=").append(this.s2cSyncNeeded).toString());
            }

            if (!this.initialized) {
               return;
            } else {
               if (this.serverFormatIds == null) {
                  boolean noOwner = true;
                  RdpClipboard ownerSession;
                  if ((ownerSession = getOwner()) != null) {
                     if (this.debugEnabled) {
                        this.log((new StringBuffer("session_mode_changed: owner_session=")).append(tagOf(ownerSession)).toString());
                     }

                     noOwner = false;
                     ownerSession.enqueueAsync(6, null);
                  }

                  if (active) {
                     this.rejectCount = 0;
                     this.forcedC2sSync = true;
                     this.scheduleAsyncCheck(1);
                  }

                  if (noOwner) {
                     NativeNotif notif = this.nativeNotif;
                  }
               } else if (!active) {
                  this.enqueueAsync(6, null);
               }

            }
         }
      }
   }

   public final int handleEvent(int event, Object argument, int result) {
      if (this.initialized && this.can_send()) {
         switch(event) {
         case 0:
            if (this.debugEnabled) {
               this.log((new StringBuffer("sysevent_notification: CLIPBOARD_CHANGED id=0x")).append(Long.toHexString(((Long)argument).longValue())).append(" self=0x").append(Long.toHexString(this.nativeNotif.getHandle())).toString());
            }

            if (this.nativeNotif.getHandle() != ((Long)argument).longValue()) {
               synchronized(this) {
                  this.clearOwnership();
               }

               this.scheduleAsyncCheck(0);
            }
            break;
         case 1:
            if (this.debugEnabled) {
               int format = (Integer)argument;
               this.log((new StringBuffer("sysevent_notification: CLIPBOARD_RENDER provider=")).append(this.nativeNotif.isReady()).append(" format=0x").append(Integer.toHexString(format)).append(" bo_fullsupport=").append(this.fullSupport).append(" is_text_format=").append(isTextFormat(format)).toString());
            }

            if (this.nativeNotif.isReady()) {
               int format = (Integer)argument;
               if (!this.fullSupport && !isTextFormat(format)) {
                  break;
               }

               this.enqueueAsync(5, argument);
            }
            break;
         default:
            break;
         }

         return result;
      }

      return result;
   }

   public final void accept(Object source, Object argument) {
      if (!this.initialized) {
         return;
      } else if (this.emptyMode) {
         return;
      } else {
         this.scheduleAsyncCheck(0);
      }
   }

   private synchronized void scheduleAsyncCheck(int force) {
      if (this.notifyQueued) {
         return;
      } else {
         this.notifyQueued = true;
         this.enqueueAsync(0, new Integer(force));
      }
   }

   public final void runJob(TimerJob job) {
   }

   // Extracts the fragment from CF_HTML data.
   private static String parseHtmlClipboard(byte[] data) throws IllegalArgumentException, UnsupportedEncodingException {
      String text = new String(data, "UTF8");
      StringTokenizer tokenizer = new StringTokenizer(text, "\r\n", false);
      int startHtml = -1;
      int endHtml = -1;
      int startFragment = -1;
      int endFragment = -1;

      while(tokenizer.hasMoreTokens()) {
         String line;
         if ((line = tokenizer.nextToken()).startsWith("Version:")) {
            StringUtil.verifyVersion(line.substring(8).trim());
         } else if (line.startsWith("StartHTML:")) {
            startHtml = Integer.parseInt(line.substring(10).trim());
         } else if (line.startsWith("EndHTML:")) {
            endHtml = Integer.parseInt(line.substring(8).trim());
         } else if (line.startsWith("StartFragment:")) {
            startFragment = Integer.parseInt(line.substring(14).trim());
         } else if (line.startsWith("EndFragment:")) {
            endFragment = Integer.parseInt(line.substring(12).trim());
         }

         if (startHtml != -1 && endHtml != -1 && startFragment != -1 && endFragment != -1) {
            break;
         }
      }

      if (startHtml == -1) {
         throw new IllegalArgumentException("bad HTML format");
      } else {
         if (endHtml == -1) {
            endHtml = data.length;
         }

         if (startFragment == -1) {
            startFragment = startHtml;
         }

         if (endFragment == -1) {
            endFragment = endHtml;
         }

         String fragment = new String(data, startFragment, endFragment - startFragment, "UTF8");
         int skip = 0;
         int length = fragment.length();
         char c;
         while (skip < length && ((c = fragment.charAt(skip)) == '\r' || c == '\n')) {
            ++skip;
         }

         if (skip > 0) {
            fragment = fragment.substring(skip);
         }

         return (new StringBuffer("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\r\n")).append(fragment).toString();
      }
   }

   private static String decodeUnicodeText(String text, boolean rejectReplacement) {
      if (text.length() > 2 && text.startsWith("\ufffd\ufffd")) {
         byte[] bytes = StringUtil.fromHex(text.substring(2));
         int length = bytes.length;
         int charCount = bytes.length >> 2;
         int position = 0;
         StringBuffer buffer = new StringBuffer(charCount);
         if (0 + (charCount << 2) > length) {
            throw new Error("Invalid data");
         }

         for(; charCount > 0; --charCount) {
            buffer.append((char)(bytes[position++] & 255 | (bytes[position++] & 255) << 8 | (bytes[position++] & 255) << 16 | (bytes[position++] & 255) << 24));
         }

         text = buffer.toString();
         if (rejectReplacement && text.indexOf('\ufffd') >= 0) {
            return null;
         }
      }

      return text;
   }

   // Converts the local line ends to CR LF.
   private static String normalizeNewlines(String text) {
      String lineSeparator = SystemInfo.getLineSeparator();
      StringBuffer buffer = null;
      int length = text.length();
      if (lineSeparator.equals("\r")) {
         for(int index = 0; index < length; ++index) {
            char c;
            if ((c = text.charAt(index)) == '\r' && (index + 1 == length || text.charAt(index + 1) != '\n')) {
               if (buffer == null) {
                  buffer = new StringBuffer(length << 1);
                  buffer.append(text.substring(0, index));
               }

               buffer.append('\r');
               buffer.append('\n');
            } else if (buffer != null) {
               buffer.append(c);
            }
         }

         if (buffer != null) {
            text = buffer.toString();
            length = text.length();
            buffer = null;
         }
      }

      char previous = '\0';

      for(int index = 0; index < length; ++index) {
         char c;
         if ((c = text.charAt(index)) == '\n' && previous != '\r') {
            if (buffer == null) {
               buffer = new StringBuffer(length << 1);
               buffer.append(text.substring(0, index));
            }

            buffer.append('\r');
         }

         if (buffer != null) {
            buffer.append(c);
         }

         previous = c;
      }

      return buffer != null ? buffer.toString() : text;
   }

   // Builds a bottom-up DIB (BITMAPINFOHEADER, palette, pixel rows).
   private static byte[] encodeDib(int bitsPerPixel, int width, int height, Object pixels, int[] palette, int paletteSize) {
      int paletteBytes = 0;
      switch(bitsPerPixel) {
      case 8:
         if (!(pixels instanceof byte[])) {
            return null;
         }

         paletteBytes = paletteSize << 2;
         break;
      case 16:
         if (!(pixels instanceof short[])) {
            return null;
         }
         break;
      case 24:
         if (!(pixels instanceof int[])) {
            return null;
         }
         break;
      case 32:
         if (!(pixels instanceof int[])) {
            return null;
         }
         break;
      default:
         return null;
      }

      int rowBytes;
      int stride = (rowBytes = width * (bitsPerPixel >> 3)) + 3 >> 2 << 2;
      ProtoBuffer dib;
      (dib = new ProtoBuffer(paletteBytes + 40 + stride * height)).writeIntLEAt(40);
      dib.writeIntLEAt(width);
      dib.writeIntLEAt(height);
      dib.writeShortLEAt(1);
      dib.writeShortLEAt(bitsPerPixel);
      dib.writeIntLEAt(0);
      dib.writeIntLEAt(stride * height);
      dib.writeIntLEAt(0);
      dib.writeIntLEAt(0);
      dib.writeIntLEAt(bitsPerPixel <= 8 ? paletteSize : 0);
      dib.writeIntLEAt(0);
      int rowStart = width * (height - 1);
      int padding = stride - rowBytes;
      switch(bitsPerPixel) {
      case 8: {
         for(int index = 0; index < paletteSize; ++index) {
            dib.writeIntLEAt(palette[index]);
         }

         byte[] bytePixels = (byte[])pixels;

         for(int row = height - 1; row >= 0; --row) {
            dib.writeBytesRange(bytePixels, rowStart, width);
            dib.skip(padding);
            rowStart -= width;
         }
         break;
      }
      case 16: {
         short[] shortPixels = (short[])pixels;

         for(int row = height - 1; row >= 0; --row) {
            int position = rowStart;
            int end = position + width;

            while(position < end) {
               short value = shortPixels[position++];
               dib.buf[dib.pos++] = (byte)value;
               dib.buf[dib.pos++] = (byte)(value >> 8);
            }

            dib.skip(padding);
            rowStart -= width;
         }
         break;
      }
      case 24: {
         int[] intPixels = (int[])pixels;

         for(int row = height - 1; row >= 0; --row) {
            int position = rowStart;
            int end = position + width;

            while(position < end) {
               int value = intPixels[position++];
               dib.buf[dib.pos++] = (byte)value;
               dib.buf[dib.pos++] = (byte)(value >> 8);
               dib.buf[dib.pos++] = (byte)(value >> 16);
            }

            dib.skip(padding);
            rowStart -= width;
         }
         break;
      }
      case 32: {
         int[] intPixels = (int[])pixels;

         for(int row = height - 1; row >= 0; --row) {
            int position = rowStart;
            int end = position + width;

            while(position < end) {
               int value = intPixels[position++];
               dib.buf[dib.pos++] = (byte)value;
               dib.buf[dib.pos++] = (byte)(value >> 8);
               dib.buf[dib.pos++] = (byte)(value >> 16);
               dib.buf[dib.pos++] = (byte)(value >> 24);
            }

            dib.skip(padding);
            rowStart -= width;
         }
         break;
      }
      default:
         return null;
      }

      return dib.buf;
   }

   // Rewrites the paths of a file list from the server's temp directory to the local one.
   private static byte[] joinFileUrlsBytes(byte[] data, String serverPrefix, String localPrefix) {
      ReadBuffer reader;
      if ((reader = new ReadBuffer(data, 0, data.length)).remaining() >= 4 && serverPrefix != null && localPrefix != null) {
         int start;
         int end = (start = reader.position()) + reader.remaining();
         int headerLen = reader.readIntLE();
         int namesStart;
         if ((namesStart = start + headerLen) >= reader.position() && namesStart <= end) {
            reader.setPosition(namesStart);
            Vector paths = new Vector();
            int size = headerLen;

            int remaining;
            while((remaining = reader.remaining()) >= 4) {
               String path;
               if ((path = reader.readUtf16Z(remaining >> 1)).startsWith(serverPrefix)) {
                  path = (new StringBuffer()).append(localPrefix).append(path.substring(serverPrefix.length())).toString();
               }

               String localPath = path.replace('\\', File.separatorChar);
               paths.addElement(localPath);
               size += localPath.length() + 1 << 1;
            }

            ProtoBuffer out;
            (out = new ProtoBuffer(size + reader.remaining())).setStart(0);
            out.writeBytesRange(data, start, headerLen);
            int pathCount = paths.size();

            for(int index = 0; index < pathCount; ++index) {
               out.writeCharsTerminated((String)paths.elementAt(index));
            }

            out.writeBytesRange(data, reader.position(), reader.remaining());
            out.markLimit();
            return StringUtil.copyOf(out.buf, out.length());
         } else {
            return data;
         }
      } else {
         return data;
      }
   }

   // Rewrites the local paths of a file list to the paths of the drives mapped to the server.
   private static byte[] joinFileUrlsBytesLocal(byte[] data, ChannelRegistry nameBuilder) {
      ReadBuffer reader;
      if ((reader = new ReadBuffer(data, 0, data.length)).remaining() < 4) {
         return data;
      } else {
         int start;
         int end = (start = reader.position()) + reader.remaining();
         int headerLen = reader.readIntLE();
         int namesStart;
         if ((namesStart = start + headerLen) >= reader.position() && namesStart <= end) {
            reader.setPosition(namesStart);
            Vector paths = new Vector();
            int size = headerLen;

            int remaining;
            while((remaining = reader.remaining()) >= 4) {
               String path = reader.readUtf16Z(remaining >> 1);
               DriveRedirector drive;
               if ((drive = nameBuilder.lookup(path, false)) != null) {
                  String serverPath = ConnectionParams.toDrivePath(drive, path);
                  paths.addElement(serverPath);
                  size += serverPath.length() + 1 << 1;
               }
            }

            ProtoBuffer out;
            (out = new ProtoBuffer(size + reader.remaining())).setStart(0);
            out.writeBytesRange(data, start, headerLen);
            int pathCount = paths.size();

            for(int index = 0; index < pathCount; ++index) {
               out.writeCharsTerminated((String)paths.elementAt(index));
            }

            out.writeBytesRange(data, reader.position(), reader.remaining());
            out.markLimit();
            return StringUtil.copyOf(out.buf, out.length());
         } else {
            return data;
         }
      }
   }

   private static Vector decodeFileList(byte[] data) {
      ReadBuffer reader;
      if ((reader = new ReadBuffer(data, 0, data.length)).remaining() < 4) {
         return null;
      } else {
         int start;
         int end = (start = reader.position()) + reader.remaining();
         int namesStart;
         if ((namesStart = start + reader.readIntLE()) >= reader.position() && namesStart <= end) {
            reader.setPosition(namesStart);
            Vector files = new Vector();

            int remaining;
            while((remaining = reader.remaining()) >= 4) {
               String path = reader.readUtf16Z(remaining >> 1);
               files.addElement(new File(path));
            }

            return files;
         } else {
            return null;
         }
      }
   }

   private static Vector listToVector(List list) {
      Iterator iterator = list.iterator();
      Vector vector = new Vector();

      while(iterator.hasNext()) {
         vector.addElement(iterator.next());
      }

      return vector;
   }

   // Encodes files as a DROPFILES structure with wide-character paths.
   private static byte[] encodeFileList(Vector files) {
      int size = 20;
      Vector paths = new Vector();
      int fileCount = files.size();

      for(int index = 0; index < fileCount; ++index) {
         Object element;
         if ((element = files.elementAt(index)) != null && element instanceof File) {
            String path = ((File)element).getPath();
            paths.addElement(path);
            size += path.length() + 1 << 1;
         }
      }

      size += 2;
      ProtoBuffer out;
      (out = new ProtoBuffer(size)).setStart(0);
      out.writeIntLEAt(20);
      out.writeIntLEAt(0);
      out.writeIntLEAt(0);
      out.writeIntLEAt(0);
      out.writeIntLEAt(1);
      int pathCount = paths.size();

      for(int index = 0; index < pathCount; ++index) {
         out.writeCharsTerminated((String)paths.elementAt(index));
      }

      out.writeShortLEAt(0);
      out.markLimit();
      return StringUtil.copyOf(out.buf, out.length());
   }

   private static String toFileUrl(File file) throws MalformedURLException {
      String url;
      if ((url = FileIoPlatform.getInstance().toFileUrl(file).toExternalForm()).startsWith("file:") && !url.startsWith("file://")) {
         url = (new StringBuffer("file://")).append(url.substring(5)).toString();
      }

      return url;
   }

   private static String joinFileUrls(Vector files, String separator) throws IOException {
      if (files == null) {
         return "";
      } else {
         int size = files.size();
         StringBuffer buffer = new StringBuffer();

         for(int index = 0; index < size; ++index) {
            buffer.append(toFileUrl((File)files.elementAt(index)));
            if (index + 1 < size) {
               buffer.append(separator);
            }
         }

         return buffer.toString();
      }
   }

   private static String joinFileUrlsCrLf(Vector files) throws IOException {
      return joinFileUrls(files, "\r\n");
   }

   private static String encodeFileUrlsPlist(Vector files) throws IOException {
      XmlNode plist;
      (plist = new XmlNode("plist")).setAttribute("version", "1.0");
      XmlNode array = new XmlNode("array");
      plist.addChild(array);
      int size = files.size();

      for(int index = 0; index < size; ++index) {
         String url = toFileUrl((File)files.elementAt(index));
         XmlNode entry;
         (entry = new XmlNode("string")).setText(url);
         array.addChild(entry);
      }

      array.addChild(new XmlNode("string"));
      return plist.toXmlString("", "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">", 0);
   }

   private static Vector parseUriList(String text) throws IOException {
      StringTokenizer tokenizer = new StringTokenizer(text, "\r\n");
      Vector files = new Vector();
      FileIoPlatform platform = FileIoPlatform.getInstance();

      while(tokenizer.hasMoreTokens()) {
         String line;
         File file;
         if ((line = tokenizer.nextToken()).length() != 0 && line.startsWith("file://") && (file = platform.fromFileUrl(new URL(line))) != null) {
            files.addElement(file);
         }
      }

      return files;
   }

   private static Vector parseXmlUriList(String text) throws IOException {
      try {
         XmlNode root;
         XmlNode array;
         if ((root = XmlNode.parse(text, false)).name.equals("plist") && (array = root.findChild("array")) != null) {
            FileIoPlatform platform = FileIoPlatform.getInstance();
            int size = array.children.size();
            Vector files = new Vector();

            for(int index = 0; index < size; ++index) {
               XmlNode entry;
               String url;
               File file;
               if ((entry = array.getChild(index)).name.equals("string") && (url = entry.text).startsWith("file://") && (file = platform.fromFileUrl(new URL(url))) != null) {
                  files.addElement(file);
               }
            }

            return files;
         }
      } catch (ParseException e) {
      }

      throw new IOException("invalid XML text/uri-list");
   }

   // Requests data in the given format from the server and waits for the response; callers hold the lock.
   private byte[] requestServerData(int format) throws IOException, InterruptedException {
      while(!this.pendingRequests.isEmpty()) {
         int waitTime;
         if ((waitTime = 3000 - (int)(System.currentTimeMillis() - this.lastActivityTime)) <= 0) {
            throw new InterruptedIOException("RDP timeout occurred");
         }

         this.wait((long)waitTime);
      }

      int[] formatIds;
      if ((formatIds = this.serverFormatIds) == null) {
         throw new IOException("RDP-CLIPRDR no data");
      } else {
         int total = this.serverFormatTotal;

         for(int index = 0; index < total; ++index) {
            if (formatIds[index] == format) {
               byte[] cached;
               if ((cached = this.serverDataCache[index]) != null) {
                  if (cached == EMPTY_BYTES) {
                     throw new InterruptedIOException("RDP timeout occurred");
                  }

                  return cached;
               }

               this.lastActivityTime = System.currentTimeMillis();
               byte[][] cache = this.serverDataCache;
               ProtoBuffer pdu;
               (pdu = new ProtoBuffer(50)).setStart(38);
               pdu.writeShortLEAt(4);
               pdu.writeShortLEAt(0);
               pdu.writeIntLEAt(4);
               pdu.writeIntLEAt(format);
               pdu.markLimit();
               Object[] request = new Object[]{new Integer(format), null, cache, new Integer(index)};
               this.pendingRequests.addElement(request);
               this.writeBlocking(pdu.buf, pdu.start, pdu.length());
               int timeout = 3000;
               if (format == 15) {
                  timeout = 10000;
               }

               while(request[0] != null) {
                  int waitTime;
                  if ((waitTime = timeout - (int)(System.currentTimeMillis() - this.lastActivityTime)) <= 0) {
                     if (this.serverFormatIds == formatIds) {
                        this.serverDataCache[index] = EMPTY_BYTES;
                     }

                     throw new InterruptedIOException("RDP timeout occurred");
                  }

                  this.wait((long)waitTime);
               }

               byte[] response;
               if ((response = (byte[])request[1]) == null) {
                  throw new IOException("RDP-CLIPRDR no data");
               }

               return response;
            }
         }

         return null;
      }
   }

   private synchronized byte[] requestServerDataSafe(int format) {
      try {
         byte[] data;
         if ((data = this.requestServerData(format)) != null) {
            return data;
         }

         this.session.traceLine((new StringBuffer("CLIPRDR - invalid server format requested 0x")).append(Integer.toHexString(format)).toString());
         return null;
      } catch (Throwable e) {
         StringUtil.logThrowable(e);
         this.session.reportError("CLIPRDR - server data request failed", e);
         return null;
      }
   }

   public final synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      if (this.debugEnabled) {
         this.log((new StringBuffer("getTransferData A: ds_flavor=")).append(flavor).append(" this.dsr_dataflavors=").append(this.ownedFlavors).append(" dsr_srvdata_cache=").append(this.cachedData).toString());
      }

      DataFlavor[] flavors = this.ownedFlavors;
      Object[] cache = this.cachedData;
      int flavorIndex;
      if (flavors != null && cache != null && flavor != null && (flavorIndex = StringUtil.indexOfFlavor(flavors, flavor)) >= 0) {
         if (this.debugEnabled) {
            this.log((new StringBuffer("getTransferData B: dsr_srvdata_cache[")).append(flavorIndex).append("]=").append(cache[flavorIndex]).toString());
         }

         Object cached;
         if ((cached = cache[flavorIndex]) != null) {
            return cached;
         }

         int[] formats = new int[3];
         int formatCount = flavorToFormats(flavor, formats, null, 0);
         int localFormat = 0;
         int serverFormat = 0;

         for(int index = 0; index < formatCount; ++index) {
            if ((localFormat = formats[index]) < 49152) {
               serverFormat = localFormat;
               break;
            }

            if ((serverFormat = this.formatMap[localFormat - 49152]) != 0) {
               break;
            }
         }

         if (localFormat == 0) {
            throw new UnsupportedFlavorException(flavor);
         }

         try {
            byte[] data;
            if ((data = this.requestServerData(serverFormat)) == null) {
               if (serverFormat == 13) {
                  return "";
               }

               throw new IOException((new StringBuffer("RDP-CLIPRDR invalid format 0x")).append(Integer.toHexString(serverFormat)).toString());
            }

            Object result;
            if (flavor.equals(DataFlavor.stringFlavor)) {
               String text;
               switch(localFormat) {
               case 1:
                  text = new String(data, 0, Math.max(data.length - 1, 0), "Cp1252");
                  break;
               case 7:
                  text = new String(data, 0, Math.max(data.length - 1, 0), "Cp437");
                  break;
               case 13:
                  text = ReadBuffer.decodeUtf16LE(data, 0, data.length, Math.max((data.length >> 1) - 1, 0));
                  break;
               default:
                  throw new Error((new StringBuffer("invalid text format 0x")).append(Integer.toHexString(localFormat)).toString());
               }

               String trimmed = text;
               int nul;
               if ((nul = text.indexOf(0)) >= 0) {
                  trimmed = trimmed.substring(0, nul);
               }

               String lineSeparator;
               result = (lineSeparator = SystemInfo.getLineSeparator()).equals("\r\n") ? trimmed : StringUtil.replaceAll(trimmed, "\r\n", lineSeparator);
            } else if (flavor.equals(rtfFlavor)) {
               result = data;
            } else if (flavor.equals(richTextFlavor)) {
               result = new String(data);
            } else if (flavor.equals(htmlFlavor)) {
               switch(localFormat) {
               case 49153:
                  result = new String(data, "UTF8");
                  break;
               case 49154:
                  try {
                     result = parseHtmlClipboard(data);
                  } catch (Exception e) {
                     e.printStackTrace();
                     throw new IOException(e.getMessage());
                  }
                  break;
               default:
                  throw new Error((new StringBuffer("invalid HTML format 0x")).append(Integer.toHexString(localFormat)).toString());
               }

               if (((String)result).endsWith("\u0000")) {
                  result = ((String)result).substring(0, ((String)result).length() - 1);
               }
            } else if (flavor.equals(imageFlavor)) {
               ByteArrayInputStream stream = new ByteArrayInputStream(data);
               ImageProducer producer = AudioBuffer.createProducer(stream);
               result = Toolkit.getDefaultToolkit().createImage(producer);
            } else {
               if (flavor.equals(pngFlavor) || flavor.equals(tiffFlavor) || flavor.equals(jpegFlavor)) {
                  return new ByteArrayInputStream(data);
               }

               if (flavor.equals(urlFlavor)) {
                  String url;
                  switch(localFormat) {
                  case 49161: {
                     String text = new String(data, 0, Math.max(data.length - 1, 0), "Cp1252");
                     url = StringUtil.removeChar(text, '\u0000');
                     break;
                  }
                  case 49162:
                     url = ReadBuffer.decodeUtf16Z(data, 0, data.length, Math.max(data.length >> 1, 0));
                     break;
                  default:
                     throw new Error((new StringBuffer("invalid URL format 0x")).append(Integer.toHexString(localFormat)).toString());
                  }

                  result = new URL(url);
               } else if (flavor.equals(kdeUriListFlavor)) {
                  String urls = joinFileUrlsCrLf(decodeFileList(data));
                  byte[] bytes = StringUtil.toAsciiBytes(urls);
                  result = new ByteArrayInputStream(bytes);
               } else if (flavor.equals(gnomeFileListFlavor)) {
                  Vector files = decodeFileList(data);
                  String text = (new StringBuffer("copy\n")).append(joinFileUrls(files, "\n")).toString();
                  byte[] bytes = StringUtil.toAsciiBytes(text);
                  result = new ByteArrayInputStream(bytes);
               } else if (flavor.equals(uriListFlavor)) {
                  Vector files = decodeFileList(data);
                  if (SystemInfo.isMac()) {
                     result = encodeFileUrlsPlist(files);
                  } else {
                     result = joinFileUrlsCrLf(files);
                  }
               } else {
                  if (!flavor.equals(fileListFlavor)) {
                     return null;
                  }

                  result = decodeFileList(data);
               }
            }

            if (this.debugEnabled) {
               this.log((new StringBuffer("getTransferData C: ds_data=")).append(result).toString());
            }

            cache[flavorIndex] = result;
            return result;
         } catch (InterruptedIOException e) {
            if (this.debugEnabled) {
               this.log((new StringBuffer("getTransferData D: ds_e=")).append(e).toString());
            }

            return null;
         } catch (InterruptedException e) {
            if (this.debugEnabled) {
               this.log((new StringBuffer("getTransferData E: ds_e=")).append(e).toString());
            }

            throw new IOException(e.getMessage());
         }
      } else {
         throw new UnsupportedFlavorException(flavor);
      }
   }

   public final synchronized DataFlavor[] getTransferDataFlavors() {
      return this.ownedFlavors == null ? new DataFlavor[0] : (DataFlavor[])this.ownedFlavors.clone();
   }

   public final synchronized boolean isDataFlavorSupported(DataFlavor flavor) {
      DataFlavor[] flavors;
      return (flavors = this.ownedFlavors) != null && flavor != null ? StringUtil.indexOfFlavor(flavors, flavor) != -1 : false;
   }

   public final void lostOwnership(Clipboard clipboard, Transferable contents) {
      if (this.debugEnabled) {
         this.log((new StringBuffer("lostOwnership: ds_clipboard=")).append(clipboard).append(" ds_contents=").append(contents).append(" bo_jclip_empty_mode=").append(this.emptyMode).append(" java_owner=").append((Object)null).append(" rdp_owner=").append(tagOf(getOwner())).toString());
      }

      synchronized(this) {
         if (this.initialized) {
            this.emptyMode = false;
            this.clearOwnership();
         }
      }
   }

   private void enqueueAsync(int type, Object argument) {
      Vector queue = this.asyncQueue;
      boolean wasEmpty;
      synchronized(queue) {
         wasEmpty = this.asyncQueue.isEmpty();
         queue.addElement(new Object[]{new Integer(type), argument});
      }

      if (wasEmpty) {
         WorkDispatcher.submit(this, 2, null);
      }
   }

   public final void process(int type, Object argument) {
      switch(type) {
      case 2: {
         // work off the queued clipboard tasks
         Vector queue = this.asyncQueue;

         while(true) {
            Object[] task;
            synchronized(queue) {
               if (queue.isEmpty()) {
                  return;
               }

               task = (Object[])queue.elementAt(0);
            }

            try {
               int taskType = (Integer)task[0];
               Object taskArgument = task[1];
               switch(taskType) {
               case 0:
               case 3:
                  try {
                     int force = (Integer)taskArgument;
                     boolean sendEmpty;
                     synchronized(this) {
                        if (this.debugEnabled) {
                           this.log((new StringBuffer("ASYNC_CHECK_CONTENTS: im_force=")).append(force).append(" RDP_CLIPBOARD_CHANGE=").append(taskType == 3).append(" is_owner=").append(this.isOwner()).append(" bo_sync_c2s_forced=").append(this.forcedC2sSync).toString());
                        }

                        if (this.isOwner()) {
                           break;
                        }

                        if ((force & 1) == 0) {
                           if (this.forcedC2sSync) {
                              this.forcedC2sSync = false;
                           } else if (!this.isFormatAllowed(0)) {
                              this.c2sSyncNeeded = true;
                              break;
                           }
                        }

                        sendEmpty = (force & 2) != 0;
                     }

                     this.syncLocalClipboard(sendEmpty);
                  } finally {
                     synchronized(this) {
                        this.notifyQueued = false;
                     }
                  }
                  break;
               case 1: {
                  DataFlavor[] expectedFlavors = (DataFlavor[])taskArgument;
                  boolean setEmpty = false;
                  Clipboard clipboard;
                  int attempts;
                  synchronized(this) {
                     clipboard = this.systemClipboard;
                     if (this.debugEnabled) {
                        this.log((new StringBuffer("ASYNC_SET_CONTENTS: ds_c=")).append(clipboard).append(" dsr_dfs=").append(expectedFlavors).append(" this.dsr_dataflavors=").append(this.ownedFlavors).append(" java_owner=").append((Object)null).toString());
                     }

                     if (clipboard == null || expectedFlavors != null && this.ownedFlavors != expectedFlavors) {
                        break;
                     }

                     if (expectedFlavors == null) {
                        setEmpty = true;
                     }

                     this.lastData = null;
                     ++this.changeCount;
                     attempts = 0;
                  }

                  while(attempts < 10) {
                     try {
                        if (setEmpty) {
                           clipboard.setContents(emptyContents, this);
                           this.emptyMode = true;
                           break;
                        }

                        clipboard.setContents(this, this);
                        this.emptyMode = false;
                        break;
                     } catch (IllegalStateException e) {
                        this.session.reportError("CLIPRDR - set contents failed", e);

                        try {
                           Thread.sleep(100L);
                           ++attempts;
                        } catch (InterruptedException interrupted) {
                           break;
                        }
                     }
                  }
                  break;
               }
               case 2: {
                  int requestedFormat = (Integer)taskArgument;
                  RdpClipboard ownerSession;
                  byte[] data;
                  if ((ownerSession = getOwner()) != null) {
                     if (this.debugEnabled) {
                        this.log((new StringBuffer("ASYNC_DATA_REQ: im_reqformat=0x")).append(Integer.toHexString(requestedFormat)).append(" rdp_owner=").append(ownerSession).toString());
                     }

                     data = ownerSession.requestServerDataSafe(requestedFormat);
                  } else {
                     if (this.debugEnabled) {
                        this.log((new StringBuffer("ASYNC_DATA_REQ: im_reqformat=0x")).append(Integer.toHexString(requestedFormat)).toString());
                     }

                     data = this.getClipboardData(requestedFormat, false);
                  }

                  if (data != null && requestedFormat == 15) {
                     data = joinFileUrlsBytesLocal(data, this.session.findHandler("ms"));
                  }

                  int dataLen = data != null ? data.length : 0;
                  ProtoBuffer pdu;
                  (pdu = new ProtoBuffer(dataLen + 46)).setStart(38);
                  pdu.writeShortLEAt(5);
                  pdu.writeShortLEAt(data != null ? 1 : 2);
                  pdu.writeIntLEAt(dataLen);
                  if (data != null) {
                     pdu.writeBytes(data);
                  }

                  pdu.markLimit();
                  this.writeBlocking(pdu.buf, pdu.start, pdu.length());
                  synchronized(this) {
                     --this.pendingDataRequests;
                  }
                  break;
               }
               case 5: {
                  int serverFormat = (Integer)taskArgument;
                  NativeNotif notif;
                  if ((notif = this.nativeNotif) != null) {
                     try {
                        byte[] data;
                        synchronized(this) {
                           if (this.debugEnabled) {
                              this.log((new StringBuffer("ASYNC_NATIVE_CLIPBOARD_RENDER: is_owner=")).append(this.isOwner()).append(" im_srvformat=0x").append(Integer.toHexString(serverFormat)).toString());
                           }

                           if (!this.isOwner()) {
                              break;
                           }

                           data = this.requestServerData(serverFormat);
                        }

                        if (this.debugEnabled) {
                           this.log((new StringBuffer("ASYNC_NATIVE_CLIPBOARD_RENDER: byr_data=")).append(data).toString());
                        }

                        if (data != null) {
                           notif.renderData(serverFormat, data, data.length);
                           break;
                        }
                     } catch (Exception e) {
                        if (this.debugEnabled) {
                           this.log((new StringBuffer("ASYNC_NATIVE_CLIPBOARD_RENDER: EXC ds_e=")).append(e).toString());
                        }
                     }

                     notif.renderData(serverFormat, null, 0);
                  }
                  break;
               }
               case 6:
                  synchronized(this) {
                     if (this.debugEnabled) {
                        this.log((new StringBuffer("ASYNC_SYNCHRONIZE_S2C_DATA: bo_sync_s2c_needed=")).append(this.s2cSyncNeeded).append(" imr_srvformat_ids=").append(this.serverFormatIds).append(" im_nformats=").append(this.serverFormatTotal).toString());
                     }

                     if (!this.s2cSyncNeeded) {
                        break;
                     }

                     this.s2cSyncNeeded = false;
                     int[] formatIds = this.serverFormatIds;
                     int total = this.serverFormatTotal;
                     String[] formatNames = this.serverFormatNames;
                     if (formatIds != null) {
                        this.setClipboardFormats(total, formatIds, formatNames);
                     }
                  }
                  break;
               default:
                  break;
               }
            } catch (Throwable e) {
               this.session.reportError("CLIPRDR - async request failed", e);
               if (this.debugEnabled) {
                  this.log((new StringBuffer("workthread_run: EXC ds_e=")).append(e).toString());
               }
            }

            synchronized(queue) {
               if (queue.isEmpty()) {
                  return;
               }

               queue.removeElement(task);
               if (queue.isEmpty()) {
                  return;
               }
            }
         }
      }
      default:
         super.process(type, argument);
      }
   }

   private static synchronized RdpClipboard getOwner() {
      return owner == null ? null : (RdpClipboard)FileIoPlatform.getInstance().unwrap(owner);
   }

   private static synchronized void setOwner(RdpClipboard clipboard) {
      owner = FileIoPlatform.getInstance().wrap(clipboard);
   }

   private static synchronized void clearOwner(RdpClipboard clipboard) {
      if (owner == null) {
         return;
      } else {
         if (clipboard == FileIoPlatform.getInstance().unwrap(owner)) {
            owner = null;
         }

      }
   }

   private static synchronized void registerSession(RdpClipboard clipboard) {
      Vector sessions = activeSessions;
      FileIoPlatform platform = FileIoPlatform.getInstance();
      int size = sessions.size();

      for(int index = 0; index < size; ++index) {
         Object session;
         if ((session = platform.unwrap(sessions.elementAt(index))) == null) {
            sessions.removeElementAt(index);
            --size;
         } else if (session == clipboard) {
            return;
         }
      }

      sessions.addElement(platform.wrap(clipboard));
   }

   private static synchronized void unregisterSession(RdpClipboard clipboard) {
      Vector sessions = activeSessions;
      FileIoPlatform platform = FileIoPlatform.getInstance();
      int size = sessions.size();

      for(int index = 0; index < size; ++index) {
         Object session;
         if ((session = platform.unwrap(sessions.elementAt(index))) == null) {
            sessions.removeElementAt(index);
            --size;
         } else if (session == clipboard) {
            sessions.removeElementAt(index);
            return;
         }
      }

   }

   private static synchronized void notifyOtherSessions(RdpClipboard clipboard) {
      Vector sessions = activeSessions;
      FileIoPlatform platform = FileIoPlatform.getInstance();
      int size = sessions.size();

      for(int index = 0; index < size; ++index) {
         RdpClipboard session;
         if ((session = (RdpClipboard)platform.unwrap(sessions.elementAt(index))) == null) {
            sessions.removeElementAt(index);
            --size;
         } else if (session != clipboard) {
            session.enqueueAsync(3, new Integer(0));
         }
      }

   }

   // Keeps only the text formats.
   private static int filterFormats(int count, int[] formatIds, String[] formatNames) {
      int kept = 0;

      for(int index = 0; index < count; ++index) {
         int formatId;
         if (isTextFormat(formatId = formatIds[index])) {
            if (kept != index) {
               formatIds[kept] = formatId;
               formatNames[kept] = formatNames[index];
            }

            ++kept;
         }
      }

      return kept;
   }

   private int removeShellIdList(int count, int[] formatIds, String[] formatNames) {
      int found;
      if (this.tempDir != null && StringUtil.firstNonZeroIndex(formatIds) >= 0 && (found = StringUtil.indexOfObject((Object[])formatNames, (Object)"Shell IDList Array")) >= 0) {
         --count;
         int moved = count - found;
         System.arraycopy(formatIds, found + 1, formatIds, found, moved);
         System.arraycopy(formatNames, found + 1, formatNames, found, moved);
      }

      return count;
   }

   // Adds the clipboard format ids (and names of registered formats) for a flavor; returns how many were added.
   private static int flavorToFormats(DataFlavor flavor, int[] formatIds, String[] formatNames, int offset) {
      if (flavor.equals(DataFlavor.stringFlavor)) {
         int position = offset;
         formatIds[position] = 13;
         if (formatNames != null) {
            formatNames[position] = null;
         }

         ++position;
         formatIds[position] = 1;
         if (formatNames != null) {
            formatNames[position] = null;
         }

         ++position;
         formatIds[position] = 7;
         if (formatNames != null) {
            formatNames[position] = null;
         }

         ++position;
         return position - offset;
      } else if (flavor.equals(imageFlavor)) {
         formatIds[offset] = 8;
         if (formatNames != null) {
            formatNames[offset] = null;
         }

         return 1;
      } else if (!flavor.equals(kdeUriListFlavor) && !flavor.equals(uriListFlavor) && !flavor.equals(gnomeFileListFlavor)) {
         if (flavor.equals(fileListFlavor)) {
            int position = offset;
            formatIds[position] = 15;
            if (formatNames != null) {
               formatNames[position] = null;
            }

            ++position;
            return position - offset;
         } else if (!flavor.equals(rtfFlavor) && !flavor.equals(richTextFlavor)) {
            if (flavor.equals(htmlFlavor)) {
               formatIds[offset] = 49153;
               if (formatNames != null) {
                  formatNames[offset] = "HTML (HyperText Markup Language)";
               }

               ++offset;
               formatIds[offset] = 49154;
               if (formatNames != null) {
                  formatNames[offset] = "HTML Format";
               }

               return 2;
            } else if (flavor.equals(pngFlavor)) {
               formatIds[offset] = 49155;
               if (formatNames != null) {
                  formatNames[offset] = "PNG";
               }

               ++offset;
               formatIds[offset] = 49156;
               if (formatNames != null) {
                  formatNames[offset] = "image/png";
               }

               return 2;
            } else if (flavor.equals(tiffFlavor)) {
               formatIds[offset] = 49157;
               if (formatNames != null) {
                  formatNames[offset] = "TIFF";
               }

               ++offset;
               formatIds[offset] = 49158;
               if (formatNames != null) {
                  formatNames[offset] = "image/tiff";
               }

               return 2;
            } else if (flavor.equals(jpegFlavor)) {
               formatIds[offset] = 49159;
               if (formatNames != null) {
                  formatNames[offset] = "JPEG";
               }

               ++offset;
               formatIds[offset] = 49160;
               if (formatNames != null) {
                  formatNames[offset] = "image/jpeg";
               }

               return 2;
            } else if (flavor.equals(urlFlavor)) {
               formatIds[offset] = 49162;
               if (formatNames != null) {
                  formatNames[offset] = "UniformResourceLocatorW";
               }

               ++offset;
               formatIds[offset] = 49161;
               if (formatNames != null) {
                  formatNames[offset] = "UniformResourceLocator";
               }

               return 2;
            } else {
               return 0;
            }
         } else {
            formatIds[offset] = 49152;
            if (formatNames != null) {
               formatNames[offset] = "Rich Text Format";
            }

            return 1;
         }
      } else {
         formatIds[offset] = 15;
         if (formatNames != null) {
            formatNames[offset] = null;
         }

         return 1;
      }
   }

   // Fills in the flavors for a standard clipboard format; returns how many were set.
   private static int formatToFlavors(int format, DataFlavor[] flavors, int offset) {
      switch(format) {
      case 1:
      case 7:
      case 13:
         flavors[0] = DataFlavor.stringFlavor;
         return 1;
      case 8:
         if (imageFlavor == null) {
            return 0;
         }

         flavors[0] = imageFlavor;
         return 1;
      case 15:
         if (SystemInfo.isUnixOrLinux()) {
            if (kdeUriListFlavor != null) {
               ++offset;
               flavors[0] = kdeUriListFlavor;
            }

            if (gnomeFileListFlavor != null) {
               flavors[offset++] = gnomeFileListFlavor;
            }
         }

         if (fileListFlavor != null) {
            flavors[offset++] = fileListFlavor;
         }

         if (uriListFlavor != null) {
            flavors[offset++] = uriListFlavor;
         }

         return offset;
      default:
         return 0;
      }
   }
}
