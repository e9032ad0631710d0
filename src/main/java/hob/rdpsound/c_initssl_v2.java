/*
 * Loads the SSL configuration, an optional certificate database and password bytes in init, and
 * uses them in connectSsl to build an SSL session and socket and then decide whether the server
 * certificate is accepted. The bridge gets this object and the method name askUserShowDialog as
 * its callback. If that callback runs while the socket is created, it records a problem type,
 * message, certificate fields and validity times in instance fields, which connectSsl passes to
 * verifyServerCertificate. Verification checks the host name, session keys in the settings and
 * registry trust entries, shows a warning dialog when needed and can store a permanent acceptance.
 * init must succeed before connectSsl, which reads config and password without a null check.
 */
package hob.rdpsound;

import app.awt.ComponentBuilder;
import app.awt.Widget;
import app.fileio.EventSink;
import app.fileio.FileIoPlatform;
import app.fileio.ReadBuffer;
import app.fileio.RegistryAccessException;
import app.fileio.RegistryBase;
import app.fileio.RegistryHandle;
import app.fileio.StringUtil;
import app.fileio.SystemInfo;
import crypto.ssl.BufferPool;
import crypto.ssl.DataBuffer;
import crypto.ssl.NativeBridge;
import crypto.ssl.NativeLoader;
import crypto.ssl.ConnectionState;
import crypto.ssl.SecureLinkCodec;
import crypto.ssl.SslBuffers;
import crypto.ssl.SslSocket;
import hob.ssl.SslEngine;
import hob.tools.HobPlatform;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class c_initssl_v2 extends SslProvider {

  /**
   * Bytes of the .cfg file found by init; handed to the bridge as inBuffer with its full length.
   */
  private byte[] config;
  /**
   * Either the caller's password bytes or the .pwd file contents; the bridge uses them as both
   * outBuffer and nonce.
   */
  private byte[] password;
  /**
   * 1 when the password came from the .pwd file, 0 when the caller supplied it.
   */
  private int flags;
  /**
   * Certificate database bytes; stays null when bit 0 of the parsed configuration flags is set.
   */
  private byte[] cdb;

  /**
   * Stored by connectSsl so verifyServerCertificate can look up session keys and report errors.
   */
  private ConnectionParams settings;

  /**
   * Parent for the warning dialog; its root ancestor is used.
   */
  private Widget dialogOwner;
  /**
   * Receives the certificate fields with "ShowCert" before a warning is shown; may be null.
   */
  private EventSink certDialogListener;

  // private variables to store and transfer the event data
  private int certDialogType;
  /**
   * Byte array from the callback, passed to verification as the certificate digest.
   */
  private byte[] certInfo;
  private String[] certFields;
  private String certDialogText;
  private long validFrom;
  private long validTo;

  /**
   * Tries dir/fileName after environment expansion, then, only if executableSpec is set, a
   * resource of that name. Returns the whole content, or null if neither source exists, so dir
   * null with executableSpec false always gives null.
   */
  private static byte[] loadSslFile(final String dir, final String fileName, ConnectionParams parms, boolean executableSpec) throws Exception {
    InputStream is = null;

    if (dir != null) {
      // Expansion uses the connection's environment source, so variables inside SSLDIR resolve per
      // connection.
      String fn = SystemInfo.expandEnv(dir + java.io.File.separator + fileName, parms.getEnvSource());
      java.io.File file = new java.io.File(fn);

      try {
        System.out.println("searching for SSL files in " + file);

        // A missing file leaves is null, which lets the resource fallback below apply.
        if (file.exists()) {
          is = new java.io.FileInputStream(file);
        }
      } catch (FileNotFoundException fzfe) {
        is = null;
      }
    }

    if (is == null && executableSpec) {
      try {
        is = parms.openResource(fileName);
      } catch (FileNotFoundException fzfe) {
        is = null;
      }
    }

    if (is == null) {
      return null;
    }

    // Reads the stream to its end and closes it.
    return FileIoPlatform.readAndClose(is);
  }

  /**
   * Reads a two-byte big-endian character count at offset 0 and decodes that many UTF-16BE
   * characters starting at offset 2. For example, bytes 00 02 00 41 00 42 give "AB". A null buffer
   * or a count of zero or less gives null.
   */
  private static String extractHostName(byte[] buf) {
    String out;
    int len;

    if (buf == null) {
      return null;
    }

    if ((len = ReadBuffer.getShortBE(buf, 0, buf.length)) <= 0) {
      return null;
    }

    out = ReadBuffer.decodeUtf16BE(buf, 2, buf.length, len);

    return out;
  }

  public final void init(String password, ConnectionParams settings, boolean isRdp) throws SslException {
    byte[] config;
    byte[] cdb;
    byte[] password2;
    int flags;
    String conf;
    String spec;
    boolean strict;
    boolean localStrict;

    conf = null;
    // For RDP connections SSLFILERDP wins, and SSLFILE is only the fallback.
    if (isRdp) {
      conf = settings.getNonEmpty("SSLFILERDP", null);
    }
    if (conf == null) {
      conf = settings.getNonEmpty("SSLFILE", null);
    }

    // strict needs web start plus SERVERCERTIFICATES set to yes and searches only the working
    // directory and its templates folder; localStrict needs no web start, a config URL and that
    // setting, and reads only resources.
    strict = HobPlatform.webStart && settings.isSetToYes("SERVERCERTIFICATES");
    localStrict = !HobPlatform.webStart && settings.hasConfigUrl() && settings.isSetToYes("SERVERCERTIFICATES");

    spec = conf;
    if (conf == null) {
      // With no configured name, the base name "hclient" is used for .cfg, .cdb and .pwd.
      spec = "hclient";
    }

    // Keeps the directory where the .cfg was found, so the .cdb and .pwd are read from the same
    // place; in the localStrict branch it stays null and they come from resources.
    String fileloc = null;

    try {
      if (strict) {
        fileloc = SystemInfo.getWorkingDir();
        config = loadSslFile(fileloc, spec + ".cfg", settings, false);
        // In strict mode the default template is tried even when a name was configured.
        if (config == null) {
          spec = "default";
          fileloc = SystemInfo.getWorkingDir() + java.io.File.separator + "templates";
          config = loadSslFile(fileloc, spec + ".cfg", settings, false);
        }
      } else if (!localStrict) {
        // SSLDIR if set, otherwise the home directory.
        fileloc = settings.getNonEmpty("SSLDIR", settings.getHomeDir());
        config = loadSslFile(fileloc, spec + ".cfg", settings, false);
        // Fallbacks run only when no name was configured, so a missing explicitly named file ends
        // in the error below.
        if (config == null && conf == null) {
          spec = "default";
          fileloc = settings.getHomeDir() + java.io.File.separator + "globalconfig";
          config = loadSslFile(fileloc, spec + ".cfg", settings, false);
          if (config == null) {
            // The templates directory is searched only when there is no config URL.
            if (!settings.hasConfigUrl()) {
              fileloc = SystemInfo.getWorkingDir() + java.io.File.separator + "templates";
              config = loadSslFile(fileloc, spec + ".cfg", settings, false);
            }
          }
        }
      } else {
        config = loadSslFile(null, spec + ".cfg", settings, true);
        if (config == null && conf == null) {
          spec = "globalconfig/default";
          config = loadSslFile(null, spec + ".cfg", settings, true);
        }
      }
    } catch (Exception e) {
      // Any I/O or lookup failure during the search becomes error code 2 with the cause kept.
      throw new SslException(2, "Unable to find SSL configuration file", e);
    }

    if (config == null) {
      throw new SslException(2, "Unable to find SSL configuration file");
    }

    int[] iok = new int[1];
    int errno;

    // parseFlags writes the configuration flags into iok[0]; a nonzero return means the file is
    // rejected with code 3.
    if ((errno = SecureLinkCodec.parseFlags(config, config.length, iok)) != 0) {
      throw new SslException(3, "SSL configuration file invalid. errno=" + errno);
    }

    cdb = null;

    // With bit 0 clear a .cdb file is mandatory; with it set no database is loaded and only the
    // native library directory is configured.
    if ((iok[0] & 1) == 0) {

      try {
        cdb = loadSslFile(fileloc, spec + ".cdb", settings, localStrict);
      } catch (Exception e) {
        throw new SslException(4, "Unable to find certificate database", e);
      }

      if (cdb == null) {
        throw new SslException(4, "Unable to find certificate database");
      }
    } else {
      // pass the directory of the native SSL library to the loader
      try {
        String libfile = settings.getLibraryPath("hob.sec.jnissl");

        settings.getLibraryPath("hob.sec.mscapics");
        settings.getLibraryPath("hob.sec.mscapiap");

        if (libfile != null) {
          // Only the parent directory of the resolved library path is handed to the loader.
          NativeLoader.setNativePath(new java.io.File(libfile).getParent());
        }

      } catch (Exception e) {
        // A failure here is only reported; init goes on without throwing.
        settings.reportError("unable to load HOBLink Secure extensions", e);
      }
    }

    password2 = null;
    flags = 0;
    // Without a caller password the .pwd file is mandatory and flags becomes 1.
    if (password == null) {
      try {
        password2 = loadSslFile(fileloc, spec + ".pwd", settings, localStrict);
      } catch (Exception e) {
        throw new SslException(5, "Unable to find password file", e);
      }

      if (password2 == null) {
        throw new SslException(5, "Unable to find password file");
      }

      flags = 1;
    } else {
      // Converted with the platform default charset.
      password2 = password.getBytes();
    }

    // ok everything found and no problem
    this.config = config;
    // Fields are assigned only after every lookup succeeded, so a failing init leaves the values
    // of an earlier successful init in place.
    this.password = password2;
    this.flags = flags;
    this.cdb = cdb;
  }

  /**
   * Fills the bridge from the init data, builds the engine (the channel factory when withFtp is
   * set), checks its state, opens or wraps the socket and verifies the server certificate. Any
   * failure after engine creation closes the socket and is rethrown as code 8.
   */
  public final java.net.Socket connectSsl(final String host, final int port, java.net.Socket socket,
          String[] host2, ConnectionParams settings, Widget owner,
          final EventSink evs, boolean withFtp) throws SslException {
    final NativeBridge bridge = new NativeBridge();
    SslEngine sess;
    SslSocket sslSocket = null;

    bridge.inBuffer = config;
    // Positions are set to the full lengths so the whole buffers are consumed.
    bridge.inPos = config.length;
    bridge.outBuffer = password;
    bridge.outPos = password.length;
    bridge.flags = flags;
    bridge.tag = cdb;
    bridge.tagLen = cdb != null ? cdb.length : 0;
    bridge.nonce = password;
    bridge.nonceLen = password.length;
    bridge.counter = -1;
    // Bit 0 is always set; COMPRESSION set to yes adds bit 1, giving 3.
    bridge.maxLen = 1;
    bridge.target = this;
    bridge.methodName = "askUserShowDialog";

    if (settings.isSetToYes("COMPRESSION")) {
      bridge.maxLen |= 2;
    }

    // Stored before the engine and socket exist because the callback and verification read them.
    this.settings = settings;
    this.dialogOwner = owner;
    this.certDialogListener = evs;

    sess = !withFtp ? new SslEngine(bridge) : new SslChannelFactory(bridge);

    // A nonzero state after construction means setup failed; -410 and -411 map to code 6, every
    // other value to code 7.
    if (bridge.state != 0) {
      if (bridge.state == -410 || bridge.state == -411) {
        throw new SslException(6, "Unable to init SSL. Reason: " + bridge.state, bridge.state);
      } else {
        throw new SslException(7, "Unable to init SSL. Reason: " + bridge.state, bridge.state);
      }
    }

    try {
      // Reset so that, if no callback fills the dialog fields during socket creation, verification
      // reads the certificate from the connection itself.
      certDialogType = -1;
      if (socket == null) {
        sslSocket = new SslSocket(sess, host, port);
      } else {
        sslSocket = new SslSocket(sess, socket);
      }

      if (!verifyServerCertificate(certDialogType, certInfo, certFields, certDialogText, validFrom, validTo, sslSocket, host2)) {
        sslSocket.close();
        // This IOException is caught below, which closes the socket again and wraps it as code 8.
        throw new IOException("HSSL-RETCODE:-224");
      }
    } catch (Exception e) {
      if (sslSocket != null) {
        try {
          sslSocket.close();
        } catch (Exception ce) {
          /* already failing */
        }
      }
      // Every failure, including an SslException from verification, is rewrapped as code 8 with
      // its cause.
      throw new SslException(8, "Unable to create SSL socket ", e);
    }

    return sslSocket;
  }

  private static String buildTrustedCertKey(int type, String thumb, byte[] fp) {
    // Must produce exactly the string stored under _ssl_trusted_cert so the session shortcut in
    // isTrustedCert matches.
    return StringUtil.join(new String[]{"" + type, thumb, StringUtil.bytesToString(fp)});
  }

  private static String buildTrustedPartnerKey(String partner, byte[] fp) {
    return StringUtil.join(new String[]{partner, StringUtil.bytesToString(fp)});
  }

  /**
   * Accepts the host first through the session key _ssl_trusted_partner, then through the SHA1Hash
   * stored under TrustedHosts for that host name. A registry access failure means not trusted;
   * other failures are reported and also give false.
   */
  private static boolean isTrustedHost(ConnectionParams settings, String host, final byte[] fp) {
    String host2;

    host2 = settings.get("_ssl_trusted_partner");
    if (host2 != null && host2.equals(buildTrustedPartnerKey(host, fp))) {
      return true;
    }

    RegistryBase reg = null;

    try {
      RegistryHandle hostKey;
      byte[] cfp;

      reg = ConnectionParams.getDefaultInstance(true);

      hostKey = reg.openKey(reg.getRootKey(6), RegistryBase.subKeyPath("Secure/Certificates/TrustedHosts", host));

      cfp = reg.getBinary(hostKey, "SHA1Hash");

      // Closed before comparing; the registry object itself is disposed in finally.
      reg.closeKey(hostKey);

      return StringUtil.bytesEqual(fp, cfp);
    } catch (RegistryAccessException rae) {
      /* treated as not trusted */
    } catch (Exception e) {
      settings.reportError("failed to read trusted root certificates", e);
    } finally {
      if (reg != null) {
        reg.dispose();
      }
    }

    return false;
  }

  /**
   * Scans TrustedRoots for a subkey whose ErrorId equals type and whose Fingerprint and SHA1Hash
   * match thumb and fp. A null thumb or fp skips that comparison, and both null gives false at
   * once.
   */
  private static boolean isTrustedCert(ConnectionParams settings, int type, String thumb, final byte[] fp) {
    String host;

    if (thumb == null && fp == null) {
      return false;
    }

    host = settings.get("_ssl_trusted_cert");
    if (host != null && host.equals(buildTrustedCertKey(type, thumb, fp))) {
      return true;
    }

    RegistryBase reg = null;

    try {
      reg = ConnectionParams.getDefaultInstance(true);

      RegistryHandle certKey;
      String[] certKeys;
      int i;

      certKey = reg.openKey(reg.getRootKey(6), "Secure/Certificates/TrustedRoots");
      certKeys = reg.listSubKeys(certKey);
      for (i = 0; i < certKeys.length; i++) {
        String certKey2;
        byte[] cert;
        String thumb2;

        certKey2 = certKeys[i];
        if (reg.getInt(certKey, certKey2, "ErrorId", -1) != type) {
          continue;
        }

        if (thumb != null) {
          thumb2 = reg.getString(certKey, certKey2, "Fingerprint", null);
          if (thumb2 == null || !thumb2.equals(thumb)) {
            continue;
          }
        }

        if (fp != null) {
          cert = reg.getSubKeyBinary(certKey, certKey2, "SHA1Hash");
          if (cert == null || !StringUtil.bytesEqual(fp, cert)) {
            continue;
          }
        }

        // The key is closed before returning true, and the registry is disposed by finally.
        reg.closeKey(certKey);

        return true;
      }

      reg.closeKey(certKey);

      return false;
    } catch (RegistryAccessException rae) {
      /* treated as not trusted */
    } catch (Exception e) {
      settings.reportError("failed to read trusted root certificates", e);
    } finally {
      if (reg != null) {
        reg.dispose();
      }
    }

    return false;
  }

  /**
   * Writes a new trust entry under the first CertN subkey name not already present. Nothing is
   * stored when both thumb and digest are null.
   */
  private static void storeTrustedCert(ConnectionParams settings, int type, String thumb, final byte[] digest,
                                       String issuer, String subject, String serial, long validFrom, long validTo) {
    RegistryHandle addKey;
    int i;

    if (thumb == null && digest == null) {
      return;
    }

    RegistryBase reg = null;

    try {
      // Writing opens the default instance with false, while the read paths pass true.
      reg = ConnectionParams.getDefaultInstance(false);

      RegistryHandle certKey;
      String[] certKeys;

      certKey = reg.openKey(reg.getRootKey(6), "Secure/Certificates/TrustedRoots");
      certKeys = reg.listSubKeys(certKey);
      // store under the first free "Cert<n>" key
      for (i = 0; i <= certKeys.length; i++) {
        // The loop bound includes the list length, so among Cert0 to CertN at least one is free;
        // with Cert0 and Cert2 present, Cert1 is used.
        if (StringUtil.indexOf((Object[]) certKeys, "Cert" + i) >= 0) {
          continue;
        }

        addKey = reg.openKey(certKey, "Cert" + i);

        reg.setInt(addKey, "ErrorId", type);

        if (issuer != null) {
          reg.setString(addKey, "Issuer", issuer);
        }

        if (subject != null) {
          reg.setString(addKey, "Subject", subject);
        }

        if (serial != null) {
          reg.setString(addKey, "SerialNumber", serial);
        }

        reg.setLong(addKey, "ValidFrom", validFrom);
        reg.setLong(addKey, "ValidTo", validTo);

        if (thumb != null) {
          reg.setString(addKey, "Fingerprint", thumb);
        }

        if (digest != null) {
          reg.setValue(addKey, "SHA1Hash", digest, 0, digest.length);
        }

        reg.closeKey(addKey);

        break;
      }

      reg.closeKey(certKey);

      // Flushed after the key is closed so the new entry is persisted.
      reg.flush();
    } catch (RegistryAccessException rae) {
      /* nothing is stored */
    } catch (Exception e) {
      settings.reportError("failed to write trusted root certificates", e);
    } finally {
      if (reg != null) {
        reg.dispose();
      }
    }
  }

  /**
   * Builds six strings: issuer-like text from masterKey and iv, the two validity dates formatted
   * short, then texts from sendBuf and recvBuf; index 5 serves as fingerprint for trust checks.
   * times receives both dates in milliseconds.
   */
  private static String[] describeCertificate(SslBuffers cert, long[] times) {
    String[] info;
    java.util.Calendar d;
    java.text.DateFormat fmt;
    java.util.Date vf;
    java.util.Date vt;

    info = new String[6];
    info[0] = extractHostName(cert.masterKey);
    info[1] = extractHostName(cert.iv);

    d = java.util.Calendar.getInstance();
    // The arrays hold year, 1-based month, day, hour, minute and second, so the month is reduced
    // by one for Calendar. set leaves the millisecond field as it was.
    d.set(cert.lengths[0], cert.lengths[1] - 1, cert.lengths[2], cert.lengths[3], cert.lengths[4], cert.lengths[5]);

    fmt = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT);
    vf = d.getTime();
    // Formatting uses this calendar and its time zone.
    fmt.setCalendar(d);
    info[2] = fmt.format(vf);

    // The same Calendar is reused for the end date, after the start date was already taken.
    d.set(cert.offsets[0], cert.offsets[1] - 1, cert.offsets[2], cert.offsets[3], cert.offsets[4], cert.offsets[5]);
    vt = d.getTime();
    fmt.setCalendar(d);
    info[3] = fmt.format(vt);

    info[4] = extractHostName(cert.sendBuf);
    info[5] = extractHostName(cert.recvBuf);

    times[0] = vf.getTime();
    times[1] = vt.getTime();

    return info;
  }

  /**
   * When type is negative no callback ran, so the certificate is read from the connection, its
   * digest is computed into a new 20-byte array, and fields and dates are rebuilt. Then the host
   * name and trust are checked, and a dialog is shown if needed. Returns false only when the user
   * aborts.
   */
  private boolean verifyServerCertificate(int type, byte[] fp, String[] fields, String msg, long validFrom, long validTo, SslSocket socket, String[] host) throws IOException, SslException {
    String userWarning;
    SslSocket sock;

    if (type < 0) {
      fp = new byte[20]; // sha1 digest length
      sock = socket;

      int[] info = new int[1];

      int errno;

      // Two-step read: the first call with null returns the needed size in info[0], the second
      // fills the buffer.
      if ((errno = sock.readRaw(null, info)) != 0) {
        throw new SslException(7, "Unable to querying connection information. Reason: " + errno, errno);
      }

      if (info[0] <= 1) {
        throw new SslException(7, "Too less data when querying connection information");
      }

      byte[] certData = new byte[info[0]];

      if ((errno = sock.readRaw(certData, info)) != 0) {
        throw new SslException(7, "Unable to get connection information. Reason: " + errno, errno);
      }

      // At least 194 bytes are needed to reach the host name text.
      if (info[0] < 194) {
        throw new SslException(7, "Too less data when returning connection information");
      }

      // parse cert data
      // access issued to hostname
      int len = ReadBuffer.getShortBE(certData, 192, certData.length);

      // as reported by server hostname
      String reportedPartner = ReadBuffer.decodeUtf16BE(certData, 194, certData.length, len);

      // parse the cert data
      ConnectionState[] outCert = new ConnectionState[1];

      // Skips the UTF-16 host name; with len 5, pos is 204, where the two-byte certificate length
      // starts.
      int pos = 194 + (len << 1);
      len = ReadBuffer.getShortBE(certData, pos, certData.length);

      if ((errno = BufferPool.parseStructure(certData, pos + 2, len, 0, 7, null, 0, outCert)) != 0) {
        throw new SslException(7, "Data processing (step 1) of server certificate failed. Reason: " + errno, errno);
      }
      // retrieve information
      SslBuffers sb[][] = new SslBuffers[1][];
      if ((errno = hob.ssl.BlockCodec.buildEntries(outCert, 1, sb, fp)) != 0) {
        throw new SslException(7, "Data processing (step 2) of server certificate failed. Reason: " + errno, errno);
      }

      SslBuffers[] rw = sb[0];
      long[] vt = new long[2];

      // Overwrites the parameters only; the instance fields keep their values.
      fields = describeCertificate(rw[0], vt);
      validFrom = vt[0];
      validTo = vt[1];
    }

    // high-level warning messages
    userWarning = null;

    // check the host name of the server certificate against the expected host names
    boolean done = false;
    if (socket != null && host != null) {
      String cert;
      String head;

      // default to the host name of the remote address
      if (host.length == 0) {
        // An empty list of expected names falls back to the remote host name.
        host = new String[]{socket.getInetAddress().getHostName()};
      }

      // The local machine's domain is used to qualify unqualified expected names.
      head = StringUtil.domainOf(FileIoPlatform.hostNameOf(socket.getLocalAddress()));

      cert = null;

      if (socket instanceof SslSocket) {
        sock = socket;

        int[] info = new int[1];

        int errno;

        // Reads the connection information again in the same two steps and takes the name at
        // offset 194.
        if ((errno = sock.readRaw(null, info)) != 0) {
          throw new SslException(7, "unable to retrieve server certificate", errno);
        }

        byte[] buf = new byte[info[0]];

        if ((errno = sock.readRaw(buf, info)) != 0) {
          throw new SslException(7, "unable to retrieve server certificate", errno);
        }

        int len = ReadBuffer.getShortBE(buf, 192, info[0]);
        // cert data
        cert = ReadBuffer.decodeUtf16BE(buf, 194, info[0], len);
      }

      if (cert != null) {
        for (int i = 0; i < host.length; i++) {
          final String cn;

          cn = host[i].toLowerCase();
          // Both names are compared in lower case.
          cert = cert.toLowerCase();
          final String p = StringUtil.domainOf(cn);
          String full = null;

          // When an expected name has an empty domain part and the local domain is known, the
          // qualified form is tried too; "srv" with local domain "corp.example" also matches
          // "srv.corp.example".
          if (p != null && p.length() == 0 && head != null && head.length() > 0) {
            full = cn + "." + head.toLowerCase();
          }

          // A mismatch is still accepted when the host's stored digest equals this certificate's.
          done = cert.equals(cn) || cert.equals(full) || isTrustedHost(settings, cn, fp);

          if (done) {
            break;
          }
        }

        if (!done) {
          // build warning message
          userWarning = StringUtil.format(HltcSettings.textK2, host[0], cert);
        }
      }
    }

    // skip stays true when no callback reported a problem or the reported problem is already
    // trusted.
    boolean skip = type < 0;

    if (!skip) {
      skip = isTrustedCert(settings, type, fields[5], fp);
    }

    // Returns at once when the host matched and no certificate problem is left open.
    if (!(userWarning != null || !skip)) {
      return true;
    }

    // trigger show certificate
    if (certDialogListener != null) {
      certDialogListener.accept(fields, "ShowCert");
    }

    int rc = 0;

    if (userWarning != null || !skip) {
      String texts[]; // status and warnings

      texts = new String[2];

      if (!skip) {
        // The callback's message is shown only when the certificate problem is unresolved.
        texts[0] = msg;
      }

      texts[1] = userWarning;

      rc = DialogActions.showWarning(ComponentBuilder.findRootAncestor(dialogOwner), texts, fields);

      // 0 accepts for this session, 1 accepts permanently, any other value aborts.
      switch (rc) {
        case 0:
          break;
        case 1: // accepted permanently
          if (userWarning != null) {
            RegistryBase reg = null;

            try {
              RegistryHandle hostKey;

              reg = ConnectionParams.getDefaultInstance(false);

              // Permanent host acceptance stores the digest under TrustedHosts for the first
              // expected name.
              hostKey = reg.openKey(reg.getRootKey(6), RegistryBase.subKeyPath("Secure/Certificates/TrustedHosts", host[0]));

              reg.setValue(hostKey, "SHA1Hash", fp, 0, fp.length);

              reg.closeKey(hostKey);

              reg.flush();
            } catch (RegistryAccessException rae) {
              /* nothing is stored */
            } catch (Exception e) {
              settings.reportError("failed to save trusted host", e);
            } finally {
              if (reg != null) {
                reg.close();
              }
            }
          }
          if (!skip) {
            storeTrustedCert(settings, type, fields[5], fp, fields[0], fields[1], fields[4], validFrom, validTo);
          }
          break;
        default: // abort
          return false;
      }
    }

    if (userWarning != null) {
      // Session keys let later checks on the same settings pass without another dialog.
      settings.putString("_ssl_trusted_partner", buildTrustedPartnerKey(host[0], fp));
    }

    if (!skip) {
      settings.putString("_ssl_trusted_cert", buildTrustedCertKey(type, fields[5], fp));
    }

    return true;
  }

  /**
   * Maps certPos bits to a problem type and picks one certificate from certs. The checks run in
   * order: 2, 4, 64 and 128 give types 1 to 4 on the first certificate; 16 gives 5 on the last; 32
   * gives 7. Returns -3 for bad input or a clear bit 0; otherwise it stores the results for
   * connectSsl and returns 1.
   */
  public int askUserShowDialog(int certPos, Object certs, int certCount, byte[] certInfo) {
    int type;
    int uc;
    SslBuffers[] rw;
    long validFrom;
    long validTo;

    if (certCount <= 0 || certs == null || !(certs instanceof SslBuffers[])) {
      return -3;
    }

    type = 0;
    rw = (SslBuffers[]) certs;
    uc = -1;
    if ((certPos & 1) == 0) {
      return -3;
    }

    if ((certPos & 2) != 0) {
      uc = 0;
      type = 1;
    } else if ((certPos & 4) != 0) {
      uc = 0;
      type = 2;
    } else if ((certPos & 64) != 0) {
      uc = 0;
      type = 3;
    } else if ((certPos & 128) != 0) {
      uc = 0;
      type = 4;
    } else if ((certPos & 16) != 0) {
      uc = certCount - 1;
      type = 5;
    } else if ((certPos & 32) != 0) {
      uc = -1;
      type = 7;
    }

    if (type == 7) {
      // For type 7 the first certificate whose bufferUsed low byte is not 1 is chosen.
      for (int i = 0; i < certCount; i++) {
        if ((rw[i].bufferUsed & 0xff) != 1) {
          uc = i;
          break;
        }
      }
    }

    // When no bit matched or no certificate was chosen, the generic type 0 on the first
    // certificate is used.
    if (uc < 0) {
      type = 0;
      uc = 0;
    }

    // A low byte of 2 moves type 5 to 6 and type 7 to 8; certPos 0x11 with three certificates and
    // rw[2] at 2 gives uc 2, type 6.
    if ((type == 5 || type == 7) && (rw[uc].bufferUsed & 0xff) == 2) {
      type++;
    }

    String[] fields;
    String msg;
    long[] vt = new long[2];

    fields = describeCertificate(rw[uc], vt);
    validFrom = vt[0];
    validTo = vt[1];

    // Types beyond the message table fall back to the generic message.
    if (type >= HltcSettings.textZ.length) {
      type = 0;
    }

    msg = HltcSettings.textZ[type];

    if (type == 0) {
      // The generic message gets certPos formatted as hexadecimal.
      msg = StringUtil.format(msg, "0x" + StringUtil.toHex(certPos, 8));
    }

    // These fields are read by connectSsl once the socket exists.
    this.certDialogType = type;
    this.certInfo = certInfo;
    this.certFields = fields;
    this.certDialogText = msg;
    this.validFrom = validFrom;
    this.validTo = validTo;

    return 1;
  }

  public final String[] getProtocols() {
    int[] got;
    int[] len;
    byte[] buffer;

    got = new int[1];
    got[0] = -1;
    len = new int[1];
    len[0] = -1;
    buffer = null;
    // The first call with null asks only for the length; the buffer gets one extra byte.
    if (SecureLinkCodec.getVersion(null, null, len) == 0) {
      buffer = new byte[len[0] + 1];
    }
    if (SecureLinkCodec.getVersion(got, buffer, len) == 0) {
      // A successful second call yields a comma-separated list; otherwise a fixed single name is
      // returned.
      return StringUtil.split(new String(buffer, 0, len[0]), ',');
    }

    return new String[]{"HOBLink Secure SSL Module"};
  }

  /**
   * Returns null for sockets that are not SslSocket; otherwise it reads the connection
   * information, skips the host name and parses the certificate. It then copies the first public
   * key item.
   */
  public final byte[] getCertificate(java.net.Socket socket) throws IOException, SslException {
    byte[] buf;
    SslSocket s;

    if (!(socket instanceof SslSocket)) {
      return null;
    }
    s = (SslSocket) socket;

    {
      int[] len;
      int errno;
      byte[] certData;
      DataBuffer cd;
      int vpos;
      int vlen;
      ConnectionState[] key;

      len = new int[1];

      if ((errno = s.readRaw(null, len)) != 0) {
        throw new SslException(7, "unable to retrieve server certificate", errno);
      }

      certData = new byte[len[0]];

      if ((errno = s.readRaw(certData, len)) != 0) {
        throw new SslException(7, "unable to retrieve server certificate", errno);
      }

      // Same layout as in verification: a length at 192, UTF-16 text from 194, then the
      // certificate's own length.
      vpos = 194 + (ReadBuffer.getShortBE(certData, 192, len[0]) << 1);
      // cert length
      vlen = ReadBuffer.getShortBE(certData, vpos, len[0]);
      key = new ConnectionState[1];
      if ((errno = BufferPool.parse(certData, vpos + 2, vlen, key)) != 0) {
        throw new SslException(7, "unable to parse server certificate", errno);
      }
      cd = key[0].publicKeyBits.items[0];
      buf = StringUtil.copyRange(cd.data, cd.offset, cd.length);
      // The parsed structure is wiped only after the bytes are copied, so the returned array stays
      // valid.
      BufferPool.wipeFrame(key[0]);
    }
    return buf;
  }
}
