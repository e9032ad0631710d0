/*
 * Collects static helpers for files, streams, URLs, hashing, randomness and wildcard search,
 * together with an overridable platform object whose base methods mostly return -1, null or false.
 * The static initializer chooses the singleton in instance. It first tries named subclasses, but
 * only when the Java level allows them, and otherwise falls back to Platform. It then caches
 * detectEndian in endian. Every random operation first calls ensureRandomInitialized. connect and
 * process share an Object[] slot array: the caller waits on the lock in slot 0, and the worker
 * settles it through completeWithResult or failWithError.
 */
package app.fileio;

import hob.concurrent.WorkDispatcher;
import hob.concurrent.Worker;
import app.net.sec.Hasher;
import app.net.sec.Md5Digest;
import app.net.sec.Md4Digest;
import app.net.sec.MessageDigestState;
import app.net.sec.Sha1Digest;
import crypto.ssl.SecureSeeder;
import crypto.ssl.Sha256;
import hob.tools.HobPlatform;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Random;
import java.util.Vector;

public class FileIoPlatform implements Worker
{
  /**
   * Set first in the static block; sortStrings passes it to sortObjects.
   */
  private static NaturalComparator helper;
  /**
   * Assigned exactly once in the static block, before endian is computed from it.
   */
  private static final FileIoPlatform instance;
  /**
   * 1 for little-endian, 0 for big-endian, -1 if unknown, as returned by detectEndian.
   */
  public static final int endian;
  /**
   * Read and written only inside the class-synchronized ensureRandomInitialized.
   */
  private static boolean seeded;

  /**
   * File.getParent returns null for a bare name such as "a.txt", so such input yields fallback.
   */
  public static String parentPath(String path, String fallback)
  {
    String parent = new File(path).getParent();
    if (parent == null)
    { return fallback; }
    return parent;
  }

  public static String canonicalPath(File file)
  {
    try
    { return file.getCanonicalPath(); }
    catch (IOException ignore)
    { return file.getAbsolutePath(); }
  }

  /**
   *  返回文件所在的根目录，UNC 路径返回 \\server\share\。
   */
  public static File rootOf(File file)
  {
    // Uses the canonical form so that relative paths and ".." segments are resolved first; the
    // absolute path is the fallback when canonicalization fails.
    String path;
    try
    { path = file.getCanonicalPath(); }
    catch (IOException ignore)
    { path = file.getAbsolutePath(); }
    if (path.startsWith("\\\\"))
    {
      // For "\\srv\share\dir" the server ends at the backslash at index 5; an index of 2 or less
      // means an empty server name, which gives null.
      int index = path.indexOf('\\', 2);
      if (index <= 2)
      { return null; }
      int end = path.indexOf('\\', index + 1);
      // Without a separator after the share name, the whole path is the root and end points at its
      // last character.
      if (end < 0)
      { end = path.length() - 1; }
      return new File(path.substring(0, end + 1));
    }
    // Outside UNC the root runs up to and including the first separator, e.g. "/" for "/home/x" or
    // "C:\" for "C:\x"; a path with no separator gives null.
    int index = path.indexOf(File.separatorChar);
    if (index >= 0)
    { return new File(path.substring(0, index + 1)); }
    return null;
  }

  /**
   *  返回同一目录下尚不存在的临时文件 name.tmp、name.tmp0、name.tmp1 ...
   */
  public static File tempFileFor(File file)
  {
    // Only checks for existence and never creates the file. The loop tries "name.tmp" first and
    // then "name.tmp0", "name.tmp1" and so on, with no upper bound.
    File temp = new File(file.getParent(), file.getName() + ".tmp");
    if (!temp.exists())
    { return temp; }
    for (int i = 0;; i++)
    {
      temp = new File(file.getParent(), file.getName() + ".tmp" + i);
      if (!temp.exists())
      { return temp; }
    }
  }

  /**
   * Copies until read returns a non-positive count. Neither stream is flushed or closed.
   */
  public static void copy(InputStream in, OutputStream out) throws IOException
  {
    byte[] buf = new byte[1024];
    int read;
    while ((read = in.read(buf)) > 0)
    { out.write(buf, 0, read); }
  }

  /**
   * Starts at the file's current pointer, not at offset 0.
   */
  public static void copyRandomAccess(RandomAccessFile file, DataOutput out) throws IOException
  {
    byte[] buf = new byte[1024];
    int read;
    while ((read = file.read(buf)) > 0)
    { out.write(buf, 0, read); }
  }

  public static void closeStream(InputStream in)
  {
    try
    { in.close(); }
    catch (IOException ignore)
    {}
  }

  public static void closeReader(Reader reader)
  {
    try
    { reader.close(); }
    catch (IOException ignore)
    {}
  }

  /**
   *  先尝试重命名；失败时复制内容并删除源文件。
   */
  public static boolean moveFile(File source, File target) throws IOException
  {
    // Order: a plain rename, then deleting an existing target and renaming again, then a byte
    // copy. Only the copy path depends on deleting the source for its result.
    if (source.renameTo(target))
    { return true; }
    if (target.exists() && target.delete() && source.renameTo(target))
    { return true; }
    InputStream in = new FileInputStream(source);
    OutputStream out = null;
    try
    {
      out = new FileOutputStream(target);
      copy(in, out);
    }
    finally
    {
      // Output is closed before input, and close failures are swallowed so that the other close
      // still runs.
      if (out != null)
      {
        try
        { out.close(); }
        catch (IOException ignore)
        {}
      }
      try
      { in.close(); }
      catch (IOException ignore)
      {}
    }
    // After a copy, false means the target was written but the source still exists.
    return source.delete();
  }

  public static byte[] readAllBytes(InputStream in) throws IOException
  {
    // available() only sizes the first buffer; the sink grows as needed, and the result is copied
    // down to the exact byte count.
    ExposedByteArrayOutputStream sink = new ExposedByteArrayOutputStream(in.available());
    copy(in, sink);
    return StringUtil.copyOf(sink.getBuffer(), sink.getCount());
  }

  public static byte[] readRandomAccessBytes(RandomAccessFile file) throws IOException
  {
    // file.length() is only a capacity hint; reading starts at the current file pointer.
    ExposedByteArrayOutputStream sink = new ExposedByteArrayOutputStream((int) file.length());
    byte[] buf = new byte[1024];
    int read;
    while ((read = file.read(buf)) > 0)
    { sink.write(buf, 0, read); }
    return StringUtil.copyOf(sink.getBuffer(), sink.getCount());
  }

  public static byte[] readAndClose(InputStream in) throws IOException
  {
    try
    { return readAllBytes(in); }
    finally
    { in.close(); }
  }

  public static byte[] readFileBytes(File file) throws IOException
  {
    FileInputStream in = null;
    try
    {
      in = new FileInputStream(file);
      return readAllBytes(in);
    }
    finally
    {
      // in is still null when the FileInputStream constructor throws, so only an opened stream is
      // closed.
      if (in != null)
      { in.close(); }
    }
  }

  /**
   * Loops until exactly length bytes have been stored from offset onward and throws if the stream
   * ends first. For length 0 the single read returns 0 and the loop exits.
   */
  public static void readFully(InputStream in, byte[] data, int offset, int length) throws IOException
  {
    int read;
    do
    {
      if ((read = in.read(data, offset, length)) < 0)
      { throw new IOException("incomplete data"); }
      offset += read;
    }
    while ((length -= read) > 0);
  }

  /**
   * Reads a chunk from in1, then refills buf2 until in2 has supplied the same number of bytes, and
   * compares the two chunks. At the end of in1 it probes in2 for one more byte, and true results
   * only if the byte totals still agree.
   */
  public static boolean sameContent(InputStream in1, InputStream in2) throws IOException
  {
    byte[] buf1 = new byte[1024];
    byte[] buf2 = new byte[1024];
    int total1 = 0;
    int total2 = 0;
    for (;;)
    {
      int read1 = in1.read(buf1, 0, 1024);
      int read2;
      if (read1 > 0)
      {
        total1 += read1;
        read2 = read1;
      }
      else
      { read2 = 1; }
      for (;;)
      {
        // Example: read1 = 1024 and in2 returns 600. The next call writes at offset 600 with
        // length 424, so buf2 ends up aligned with buf1.
        int off = (read1 > 0) ? read1 - (total1 - total2) : 0;
        read2 = in2.read(buf2, off, (read1 > 0) ? total1 - total2 : 1);
        if (read2 > 0)
        { total2 += read2; }
        if (read1 < 0 || read2 < 0)
        { return (total1 == total2); }
        if (total1 == total2)
        {
          if (StringUtil.mismatch(buf1, 0, read1, buf2, 0, read1) != -1)
          { return false; }
          break;
        }
      }
    }
  }

  /**
   * Returns the property's previous value, or null if it had none.
   */
  public static String setSystemProperty(String key, String value)
  { return System.setProperty(key, value); }

  /**
   * The MessageDigestState path is preferred. Only when it throws NoSuchAlgorithmException are ids
   * 1, 2 and 3 mapped to the Md5Digest, Sha1Digest and Md4Digest classes; any other id then throws
   * IllegalArgumentException.
   */
  public static Hasher createDigest(int algorithm)
  {
    try
    { return new MessageDigestState(algorithm); }
    catch (NoSuchAlgorithmException e)
    {
      switch (algorithm)
      {
      case 1:
        return new Md5Digest();
      case 2:
        return new Sha1Digest();
      case 3:
        return new Md4Digest();
      default:
        throw new IllegalArgumentException("unsupported algorithm");
      }
    }
  }

  private static synchronized void ensureRandomInitialized()
  {
    if (seeded)
    { return; }
    // A status of zero or less is fatal and raises an Error instead of an exception, so callers
    // cannot go on without a generator.
    int status = SecureSeeder.initialize();
    if (status <= 0)
    { throw new Error("random generator initialization failed " + status); }
    seeded = true;
  }

  /**
   * Synchronized on the class, the same monitor as ensureRandomInitialized, so a reseed cannot
   * overlap initialization.
   */
  private static synchronized void addRandomSeed(byte[] seed)
  { SecureSeeder.reseed(seed); }

  /**
   *  将时间、数值、当前目录信息与文本的散列值加入随机数种子。
   */
  public static void seedRandom(String text, int value)
  {
    // Hashes, with SHA-256 and in this order, the current millis, value, the last-modified time of
    // ".", the total space when it is known, and the text in the default charset. The 32-byte
    // digest is fed to the seeder and then overwritten with zeros.
    ensureRandomInitialized();
    int[] state = new int[27];
    Sha256.doInit(state);
    byte[] buf = new byte[8];
    ProtoBuffer.writeLongLE(buf, 0, System.currentTimeMillis());
    Sha256.doUpdate(state, buf, 8);
    ProtoBuffer.writeIntLE(buf, 0, value);
    Sha256.doUpdate(state, buf, 4);
    File file = new File(".");
    ProtoBuffer.writeLongLE(buf, 0, file.lastModified());
    Sha256.doUpdate(state, buf, 8);
    long space = instance.getTotalSpace(file);
    // The base getTotalSpace returns -1, so only a subclass that overrides it adds disk size to
    // the hash.
    if (space != -1L)
    {
      ProtoBuffer.writeLongLE(buf, 0, space);
      Sha256.doUpdate(state, buf, 8);
    }
    if (text != null)
    {
      byte[] bytes = text.getBytes();
      Sha256.doUpdate(state, bytes, bytes.length);
    }
    byte[] seed = new byte[32];
    Sha256.doFinal(state, seed);
    addRandomSeed(seed);
    ProtoBuffer.writeZeros(seed, 0, seed.length);
  }

  /**
   * Same hashing path as seedRandom but over one long; process passes the measured connect
   * duration here.
   */
  public static void seedFromLong(long value)
  {
    ensureRandomInitialized();
    int[] state = new int[27];
    Sha256.doInit(state);
    byte[] buf = new byte[8];
    ProtoBuffer.writeLongLE(buf, 0, value);
    Sha256.doUpdate(state, buf, 8);
    byte[] seed = new byte[32];
    Sha256.doFinal(state, seed);
    addRandomSeed(seed);
    ProtoBuffer.writeZeros(seed, 0, seed.length);
  }

  public static void nextRandomBytes(byte[] data, int offset, int length)
  {
    ensureRandomInitialized();
    int status = SecureSeeder.nextBytes(data, offset, length);
    // Any nonzero status raises an Error.
    if (status != 0)
    { throw new Error("failed to get random bytes " + status); }
  }

  public static String hostNameOf(InetAddress address)
  {
    // The base reverseLookup returns null, so without an override this always falls back to
    // InetAddress.getHostName.
    String name = instance.reverseLookup(address);
    if (name != null)
    { return name; }
    return address.getHostName();
  }

  /**
   *  state[0] 为等待锁，state[1] 为异常，state[2] 为结果。
   */
  public static boolean completeWithResult(Object[] state, Object value)
  {
    // A non-null slot 0 means the request is still pending. The first unlocked check is a fast
    // exit. The recheck under the lock ensures that only one of completion, failure or caller
    // cancellation ever wins.
    Object lock = state[0];
    if (lock == null)
    { return false; }
    synchronized (lock)
    {
      if (state[0] == null)
      { return false; }
      // Clearing slot 0 before notifyAll lets the waiting caller tell a real wake-up from a
      // timeout.
      state[0] = null;
      state[2] = value;
      lock.notifyAll();
      return true;
    }
  }

  /**
   * Mirrors completeWithResult but stores the error in slot 1; false means the caller has already
   * given up or another outcome was recorded.
   */
  public static boolean failWithError(Object[] state, Throwable error)
  {
    Object lock = state[0];
    if (lock == null)
    { return false; }
    synchronized (lock)
    {
      if (state[0] == null)
      { return false; }
      state[0] = null;
      state[1] = error;
      lock.notifyAll();
      return true;
    }
  }

  public static FileIoPlatform getInstance()
  { return instance; }

  public static boolean isNonNegative(int n)
  { return (n >= 0); }

  public static boolean isNonZero(int n)
  { return (n != 0); }

  protected FileIoPlatform() {}

  /**
   * This and the following base methods that return -1, null or false mean "not available".
   * Subclasses chosen in the static block may override them.
   */
  public File[] listRoots()
  { return null; }

  public int getFileFlags(File file, boolean option, boolean enable)
  { return -1; }

  public File absoluteFile(File file)
  { return new File(file.getAbsolutePath()); }

  public File canonicalFile(File file) throws IOException
  { return new File(file.getCanonicalPath()); }

  /**
   * Goes through the overridable canonicalFile and falls back to absoluteFile when it throws.
   */
  public final File safeCanonicalFile(File file)
  {
    try
    { return canonicalFile(file); }
    catch (IOException ignore)
    { ; }
    return absoluteFile(file);
  }

  /**
   * Scales nextDouble, which lies in [0, 1), by n and truncates; e.g. n = 10 and 0.73 give 7. The
   * loop repeats any draw whose rounding reaches n.
   */
  public int nextBoundedInt(Random random, int n)
  {
    int result;
    do
    { result = (int) (random.nextDouble() * n); }
    while (result >= n);
    return result;
  }

  /**
   *  依照 RFC 4122，version 4 生成 UUID。
   */
  public String randomUuid()
  {
    byte[] data = new byte[16];
    // RFC 4122 version 4
    nextRandomBytes(data, 0, data.length);
    // Keeps the low nibble of byte 6 and sets the high nibble to 4, the version.
    data[6] &= 0xF;
    data[6] |= 0x40;
    // Forces the top two bits of byte 8 to binary 10, the RFC 4122 variant.
    data[8] &= 0x3F;
    data[8] |= 0x80;
    long hi = ReadBuffer.getLongBE(data, 0, 8);
    long lo = ReadBuffer.getLongBE(data, 8, 16);
    StringBuffer sb = new StringBuffer();
    // Groups of 8, 4, 4, 4 and 12 hex digits. The third group starts with the version digit 4, and
    // the fourth group's high bits hold the variant.
    sb.append(StringUtil.toHex((int) (hi >> 32), 8));
    sb.append("-");
    sb.append(StringUtil.toHex((int) (hi >> 16) & 0xFFFF, 4));
    sb.append("-");
    sb.append(StringUtil.toHex((int) (hi) & 0xFFFF, 4));
    sb.append("-");
    sb.append(StringUtil.toHex((int) (lo >> 48) & 0xFFFF, 4));
    sb.append("-");
    sb.append(StringUtil.toHexLong((lo & 0xFFFFFFFFFFFFL), 12));
    return sb.toString();
  }

  /**
   * Slots: 0 is the lock, 1 the error, 2 the socket, 3 the host, 4 the port. The socket is opened
   * on a dispatcher thread so that this thread can bound its wait with timeout milliseconds.
   */
  public Socket connect(InetAddress host, int port, int timeout, int timeMillis) throws IOException
  {
    Object lock = new Object();
    Object[] result = new Object[5];
    result[0] = lock;
    result[3] = host;
    result[4] = new Integer(port);
    WorkDispatcher.submit(this, 0, result);
    synchronized (lock)
    {
      // The worker may already have settled the request before this thread takes the lock; waiting
      // then would miss the notifyAll.
      if (result[0] != null)
      {
        try
        {
          lock.wait(timeout);
          if (result[0] != null)
          {
            // Cancelling under the lock makes a later completeWithResult return false, so process
            // closes the late socket instead of leaking it.
            result[0] = null;
            throw new InterruptedIOException("connect timed out");
          }
        }
        catch (InterruptedException e)
        {
          // 取消
          result[0] = null;
          throw new IOException("operation interrupted");
        }
      }
      // Slot 1 is checked first. Non-IOException failures are rewrapped with only their message.
      Throwable t = (Throwable) result[1];
      if (result[1] != null)
      {
        if (t instanceof IOException)
        { throw (IOException) t; }
        throw new IOException(t.getMessage());
      }
      Socket socket = (Socket) result[2];
      // In the base class setSocketOption does nothing and returns false.
      if (timeMillis > 0)
      { setSocketOption(socket, timeMillis); }
      return socket;
    }
  }

  /**
   * Runs on the dispatcher thread; action 0 is the only action defined. The time spent connecting
   * is fed to seedFromLong as extra entropy.
   */
  public final void process(int action, Object argument)
  {
    Object[] r = (Object[]) argument;
    try
    {
      switch (action)
      {
      case 0:
        long time = nanoTime();
        Socket socket = new Socket((InetAddress) r[3], ((Integer) r[4]).intValue());
        seedFromLong(nanoTime() - time);
        // False means the caller timed out or was interrupted, so nobody will read the socket.
        if (!completeWithResult(r, socket))
        {
          socket.close();
          return;
        }
        return;
      default:
        throw new IllegalArgumentException("undefined action " + action);
      }
    }
    catch (Throwable t)
    { failWithError(r, t); }
  }

  public int getSocketFlags(Socket socket) throws SocketException
  { return -1; }

  public boolean setSocketOption(Socket socket, int value) throws SocketException
  { return false; }

  public boolean configureDatagram(DatagramSocket socket) throws SocketException
  { return false; }

  public boolean isReachable(InetAddress address)
  { return false; }

  public boolean isMulticast(InetAddress address)
  { return false; }

  public InetAddress resolveAddress(String host, byte[] address) throws UnknownHostException
  { return null; }

  public String reverseLookup(InetAddress address)
  { return null; }

  public Object[] getNetworkInterfaces() throws SocketException
  { return null; }

  public InetAddress[] addressesOf(Object networkInterface)
  { return null; }

  public boolean prepareFile(RandomAccessFile file) throws IOException
  { return false; }

  /**
   * Sorts the entire array through the overridable sortObjects, using the shared helper
   * comparator.
   */
  public final void sortStrings(String[] a)
  { sortObjects(a, a.length, helper); }

  /**
   * Delegates to HobPlatform.sortStrings rather than to this class's sortStrings.
   */
  public static void launch(String[] a)
  { HobPlatform.sortStrings(a); }

  /**
   *  使用"冒泡排序"法对数组排序。
   */
  public void bubbleSort(int[] data, int len)
  {
    int limit = len - 1;
    int max = limit;
    compare:
    for (int i = 0; i <= max; i++)
    {
      boolean swapped = false;
      for (int j = 0; j < limit; j++)
      {
        if (data[j] > data[j + 1])
        {
          int line = data[j];
          data[j] = data[j + 1];
          data[j + 1] = line;
          swapped = true;
        }
      }
      if (!swapped)
      { break compare; }
      limit--;
    }
  }

  /**
   * Sorts only the first l elements.
   */
  public void sortObjects(Object[] a, int l, Comparator helper)
  { StringUtil.sortWith(a, l, helper); }

  /**
   *  将文件转换为 file: URL，路径中的特殊字符作百分号编码。
   */
  public URL toFileUrl(File file) throws MalformedURLException
  {
    // On Windows "C:\dir" becomes "/C:/dir". The leading slash is added because URL paths must be
    // absolute.
    String absPath = file.getAbsolutePath();
    if (File.separatorChar != '/')
    { absPath = absPath.replace(File.separatorChar, '/'); }
    if (!absPath.startsWith("/"))
    { absPath = "/" + absPath; }
    // isDirectory looks at the disk, so a trailing slash is added only for directories that exist.
    if (!absPath.endsWith("/") && file.isDirectory())
    { absPath = absPath + "/"; }
    absPath = encodeUrlPath(absPath);
    return new URL("file", "", absPath);
  }

  /**
   * Returns null for any URL other than a file URL with an empty host. An undecodable escape
   * leaves the raw text in place rather than failing.
   */
  public File fromFileUrl(URL url)
  {
    if (url.getProtocol().equals("file") && url.getHost().equals(""))
    {
      String oldStr = url.getFile();
      String newStr = oldStr;
      String buffer = oldStr;
      int index = buffer.indexOf('%');
      if (index >= 0)
      {
        int len = buffer.length();
        int pos = 0;
        StringBuffer sb = new StringBuffer(buffer.length());
        byte[] utf8 = new byte[7];
        decode:
        for (;;)
        {
          // skip %
          sb.append(buffer.substring(pos, index));
          index++;

          // An escape needs two more characters after '%'.
          if (index + 2 > len)
          {
            newStr = null;
            break decode;
          }
          int v1 = StringUtil.hexValue(buffer.charAt(index++));
          int v2 = StringUtil.hexValue(buffer.charAt(index++));
          if (v1 < 0 || v2 < 0)
          {
            newStr = null;
            break decode;
          }
          byte b1 = (byte) ((v1 << 4) | v2);
          // The lead byte determines how many further %XX escapes must follow. Each one consumes
          // three characters, including its '%'.
          int seqLen = StringUtil.sequenceLength(b1);
          utf8[0] = b1;
          int k = 1;
          for (; k < seqLen; k++)
          {
            if (index + 3 <= len && buffer.charAt(index++) == '%') // %XX%XX...
            {
              v1 = StringUtil.hexValue(buffer.charAt(index++));
              v2 = StringUtil.hexValue(buffer.charAt(index++));
              if (v1 < 0 || v2 < 0)
              {
                newStr = null;
                break decode;
              }
              utf8[k] = (byte) ((v1 << 4) | v2);
            }
            else
            {
              newStr = null;
              break decode;
            }
          }
          char ch;
          if (utf8[0] >= 0) // 0xxxxxxx
          {
            ch = (char) utf8[0];
          }
          else // 1xxxxxxx ...
          {
            ch = (char) utf8[0];
            if (1 < seqLen && utf8[1] < 0 && (utf8[1] & 0x40) == 0) // 10xxxxxx
            {
              byte trail = utf8[1];
              if ((ch & 0x20) == 0) // 110xxxxx 10xxxxxx
              { ch = (char) (ch & 0x1F); }
              else // 1110xxxx 10xxxxxx 10xxxxxx
              {
                ch = (char) ((ch & 0x0F) << 6);
                ch = (char) (ch | (trail & 0x3F));
                if (2 < seqLen && utf8[2] < 0 && (utf8[2] & 0x40) == 0) // 10xxxxxx
                { trail = utf8[2]; }
                else
                {
                  newStr = null;
                  break decode;
                }
              }
              ch = (char) ((ch << 6) | (trail & 0x3F));
            }
            else
            {
              newStr = null;
              break decode;
            }
          }
          sb.append(ch);
          pos = index;
          // When no further '%' follows, the unescaped tail is appended and decoding ends.
          index = buffer.indexOf('%', pos);
          if (index < 0)
          {
            if (pos < len)
            { sb.append(buffer.substring(pos)); }
            newStr = sb.toString();
            break;
          }
        }
      }
      if (newStr == null)
      { newStr = oldStr; }
      // Slashes go back to the platform separator only after decoding, so an escaped slash also
      // becomes a separator.
      return new File(newStr.replace('/', File.separatorChar));
    }
    return null;
  }

  /**
   *  将编码后的相对路径附加到 URL 的路径之后，查询部分被丢弃。
   */
  public URL resolveUrl(URL url, String text) throws Exception
  {
    // Keeps only the path before '?' and forces a trailing slash. For "/docs?x=1" and "img.png"
    // the result is "/docs/img.png", with protocol, host and port unchanged.
    String oldPath = url.getFile();
    String query = StringUtil.substringBefore(oldPath, '?');
    if (!query.endsWith("/"))
    { query = query + "/"; }
    query += encodeUrlPath(text);
    return new URL(url.getProtocol(), url.getHost(), url.getPort(), query);
  }

  public final InputStream openUrlStream(URL url) throws IOException
  {
    // Local file URLs are opened directly from disk; all other URLs go through URL.openStream.
    File file = fromFileUrl(url);
    if (file != null)
    { return new FileInputStream(file); }
    return url.openStream();
  }

  public String urlQuery(URL url)
  {
    String string = url.toString();
    int index = string.indexOf('?');
    if (index < 0)
    { return null; }
    int jndex = string.indexOf('#', index + 1);
    if (jndex < 0)
    { return string.substring(index); }
    else
    { return string.substring(index, jndex); }
  }

  /**
   *  @return -1 如果方法未实现。
   */
  public long getFreeSpace(File file)
  { return -1L; }

  /**
   *  @return -1 如果方法未实现。
   */
  public long getTotalSpace(File file)
  { return -1L; }

  public long getClockResolution()
  { return -1L; }

  public int getCpuCount()
  { return -1; }

  /**
   *  @return 以 System.currentTimeMillis() 近似的纳秒时间。
   */
  public long nanoTime()
  { return System.currentTimeMillis() * 1000000L; }

  /**
   *  @return 1 表示 Little-Endian，0 表示 Big-Endian，-1 如果字节序不可判断。
   */
  public int detectEndian()
  {
    // The JVM's own property takes precedence; the architecture checks are used only when it is
    // missing or holds another value.
    String endian = System.getProperty("sun.cpu.endian");
    if (endian != null)
    {
      endian = endian.toLowerCase();
      if (endian.equals("little"))
      { return 1; }
      else if (endian.equals("big"))
      { return 0; }
    }
    if (SystemInfo.is32Bit() || SystemInfo.isX64())
    { return 1; }
    if (SystemInfo.isPpc() || SystemInfo.isPpc64())
    { return 0; }
    if (SystemInfo.isSparc() || SystemInfo.isSparc64())
    { return 0; }
    if (SystemInfo.isHpRisc32() || SystemInfo.isHpRisc64())
    { return 0; }
    return -1;
  }

  public Object wrap(Object obj)
  { return obj; }

  public Object unwrap(Object o)
  { return o; }

  /**
   * Text that parseHexBytes accepts is first offered to resolveAddress. A ParseException or a null
   * result falls back to normal DNS resolution.
   */
  public static InetAddress[] resolveAllHosts(String hostName) throws UnknownHostException
  {
    try
    {
      InetAddress loopback;
      byte[] binary = StringUtil.parseHexBytes(hostName);
      if ((loopback = getInstance().resolveAddress(hostName, binary)) != null)
      { return new InetAddress[] { loopback }; }
    }
    catch (ParseException ignore)
    { ; }
    return InetAddress.getAllByName(hostName);
  }

  /**
   * Writes a 6-byte header and then 16 back-to-back copies of pattern; a 4-byte pattern gives 70
   * bytes, with copies at offsets 6, 10, and so on up to 66. An empty pattern yields only the
   * header.
   */
  public static byte[] repeatBytes(byte[] pattern)
  {
    byte[] bytes = null;
    final int repeatCount = 16;
    bytes = new byte[6 + repeatCount * pattern.length];
    StringUtil.writeHeader(bytes, 0);
    for (int k = 6; k < bytes.length; k += pattern.length)
    { System.arraycopy(pattern, 0, bytes, k, pattern.length); }
    return bytes;
  }

  /**
   * Returns a FileOutputStream as Object, or null when a rename or delete fails. An existing file
   * is renamed to path+ext, after any older file of that name is removed, and that renamed copy is
   * then deleted before a new file is opened.
   */
  public Object backupAndOpen(File file, String ext) throws IOException, InterruptedIOException
  {
    if (!file.exists())
    { return new FileOutputStream(file); }
    File previous = new File(file.getPath() + ext);
    if (previous.exists())
    {
      if (!previous.delete())
      { return null; }
    }
    if (!file.renameTo(previous))
    { return null; }
    previous.delete();
    return new FileOutputStream(file);
  }

  public void closeOutput(Object obj)
  {
    // Expects the FileOutputStream returned by backupAndOpen.
    FileOutputStream f = (FileOutputStream) obj;
    try
    { f.close(); }
    catch (IOException ignore)
    {}
  }

  /**
   * Recursive glob match of text[ti,tn) against pattern[pi,pn). Literal characters must be equal.
   * Without flag 2, '?' never matches '.'. A run of '*' is collapsed, and a trailing '*' matches
   * the rest of the text.
   */
  private static boolean matchPattern(String text, int ti, int tn, String pattern, int pi, int pn, int flags)
  {
    while (ti < tn)
    {
      char ch = text.charAt(ti);
      if (pi >= pn)
      { return false; }
      char pc = pattern.charAt(pi);
      if (ch == pc) // 匹配相等字符
      {
        pi++;
        ti++;
        continue;
      }
      if (pc == '?') // 任意字符
      {
        if (ch == '.' && (flags & 2) == 0) // 标志 2 未设置时 ? 不匹配 .
        { return false; }
        pi++;
        ti++;
        continue;
      }
      if (pc == '*')
      {
        do
        {
          if (++pi == pn)
          { return true; } // 通配扩展到当前的字符串结束
        }
        while (pattern.charAt(pi) == '*');
        // Tries every start position for the text after '*'; e.g. "ab.txt" against "a*.txt"
        // succeeds at ti = 2.
        for (; ti < tn; ti++) // 搜索字符串中，每一个子字符串
        {
          if (matchPattern(text, ti, tn, pattern, pi, pn, flags))
          { return true; }
        }
        return false;
      }
      return false;
    }
    // Once the text is used up, only '*' may remain in the pattern.
    while (pi < pn)
    {
      if (pattern.charAt(pi) != '*')
      { return false; }
      pi++;
    }
    return true;
  }

  /**
   *  标志 1：不区分大小写；标志 2：? 可匹配 .
   */
  public static boolean matchesWildcard(String string, String pattern, int flags)
  {
    // Flag 1 is applied by lowercasing both strings, so matchPattern itself ignores that bit.
    if ((flags & 1) != 0)
    {
      string = string.toLowerCase();
      pattern = pattern.toLowerCase();
    }
    return matchPattern(string, 0, string.length(), pattern, 0, pattern.length(), flags);
  }

  /**
   * Literal tokens are walked iteratively and must exist. Empty tokens, as from "a//b", are
   * skipped. A wildcard token lists the directory and recurses into every match. Results are added
   * only once, by File.equals.
   */
  private static boolean collectMatches(File parent, String[] tokens, int index, int flags, Vector results)
  {
    collect:
    for (;;)
    {
      if (index == tokens.length)
      {
        if (!results.contains(parent))
        { results.addElement(parent); }
        return true;
      }
      String token = tokens[index];
      if (token.length() == 0)
      { index++; continue collect; }
      if (token.indexOf('*') >= 0 || token.indexOf('?') >= 0)
      {
        String[] matches = parent.list();
        if (matches == null)
        { return false; }
        for (int i = 0; i < matches.length; i++)
        {
          String name = matches[i];
          if (matchesWildcard(name, token, flags))
          { collectMatches(new File(parent, name), tokens, index + 1, flags, results); }
        }
        // Returns true after listing even if nothing matched; the results of the recursive calls
        // are not used.
        return true;
      }
      File child = new File(parent, token);
      if (!child.exists())
      { return false; }
      index++;
      parent = child;
    }
  }

  public static boolean listMatches(File dir, String wildcard, Vector list)
  {
    // Default flag 2 lets '?' match '.'; on Windows flag 1 replaces it, so matching ignores case
    // but '?' no longer matches '.'.
    int flags = 2;
    if (SystemInfo.isWindows())
    {
      if (wildcard.startsWith("\\\\"))
      {
        int index = wildcard.indexOf('\\', 2);
        if (index <= 2)
        { return false; }
        index = wildcard.indexOf('\\', index + 1);
        if (index < 0)
        { index = wildcard.length() - 1; }
        String root = wildcard.substring(0, index + 1);
        dir = new File(root);
        wildcard = wildcard.substring(index + 1).replace('\\', '/');
      }
      else
      {
        wildcard = wildcard.replace('\\', '/');
        if (wildcard.startsWith("/"))
        {
          wildcard = wildcard.substring(1);
          dir = new File("/");
        }
        else
        {
          int index = wildcard.indexOf(":/");
          // ":/" at position 0 has no drive letter, so the search is rejected.
          if (index == 0)
          { return false; }
          else if (index > 0)
          {
            dir = new File(wildcard.substring(0, index + 2));
            wildcard = wildcard.substring(index + 2);
          }
        }
      }
      flags = 1; // Windows 上不区分大小写
    }
    else if (wildcard.startsWith("/"))
    {
      wildcard = wildcard.substring(1);
      dir = new File("/");
    }
    // Returns false only for a malformed root or a missing start directory; otherwise it returns
    // true and appends matches to list.
    if (!dir.exists())
    { return false; }
    String[] tokens = StringUtil.split(wildcard, '/');
    int index = 0;
    collectMatches(dir, tokens, index, flags, list);
    return true;
  }

  private static String encodeUrlPath(String text)
  {
    int len = text.length();
    StringBuffer segment = null;
    // This is always true, so non-ASCII space and control characters are always escaped.
    boolean encodeWhiteSpace = (1L != 0L);
    byte[] encoded = null;
    for (int i = 0; i < len; i++)
    {
      char c = text.charAt(i);
      if (c < 0x80)
      {
        // 位掩码标出无需编码的 ASCII 字符
        if (c < '@')
        {
          // A clear bit in the mask means the character is escaped as %XX; characters from '@' up
          // are tested against the second mask at c - 64.
          if (((1L << c) & 0x2fffffd200000001L) == 0L)
          {
            // The builder is created only at the first escape and copies the unescaped prefix, so
            // text that needs no escaping is returned as is.
            if (segment == null)
            {
              segment = new StringBuffer(len);
              segment.append(text.substring(0, i));
            }
            segment.append('%');
            segment.append(StringUtil.hexDigit(c >> 4));
            segment.append(StringUtil.hexDigit(c));
            continue;
          }
        }
        else
        {
          if (c < 0x80)
          if (((1L << (c - 64)) & 0x47fffffe87ffffffL) == 0L)
          {
            if (segment == null)
            {
              segment = new StringBuffer(len);
              segment.append(text.substring(0, i));
            }
            segment.append('%');
            segment.append(StringUtil.hexDigit(c >> 4));
            segment.append(StringUtil.hexDigit(c));
            continue;
          }
        }
      }
      else if (encodeWhiteSpace && (Character.isSpaceChar(c) || Character.isISOControl(c)))
      {
        if (segment == null)
        {
          segment = new StringBuffer(len);
          segment.append(text.substring(0, i));
        }
        if (encoded == null)
        { encoded = new byte[3]; }
        // One char encodes to at most 3 UTF-8 bytes, and each byte becomes its own %XX escape.
        int utflen = ProtoBuffer.writeUtf8(encoded, 0, String.valueOf(c));
        for (int k = 0; k < utflen; k++)
        {
          c = (char) encoded[k];
          segment.append('%');
          segment.append(StringUtil.hexDigit(c >> 4));
          segment.append(StringUtil.hexDigit(c));
        }
        continue;
      }
      // Non-ASCII characters that are neither spaces nor control characters are copied unescaped.
      if (segment != null)
      { segment.append(c); }
    }
    return (segment == null) ? text : segment.toString();
  }

  public static boolean splitOnBackslash(String text, String[] parts)
  {
    if (text == null)
    { return false; }
    // Splits at the first backslash: "a\b\c" gives parts[0] = "b\c" and parts[1] = "a". Without
    // one, only parts[0] is set and the result is false.
    int lastIndex = text.indexOf('\\');
    if (lastIndex < 0)
    {
      parts[0] = text;
      return false;
    }
    parts[0] = text.substring(lastIndex + 1);
    parts[1] = text.substring(0, lastIndex);
    return true;
  }

  static
  {
    // helper must exist before any sorting, and SystemInfo must be initialized before the version
    // and architecture checks below.
    helper = new NaturalComparator();
    new ReverseComparator(helper);
    SystemInfo.initialize();

    FileIoPlatform prefer;
    // Newest level first; the first subclass that loads becomes instance, and Platform is the
    // fallback.
    if (SystemInfo.isJava16OrLater() && (prefer = loadPlatform("c_iotools16")) != null)
    { instance = prefer; }
    else if (SystemInfo.isJava15OrLater() && (prefer = loadPlatform("c_iotools15")) != null)
    { instance = prefer; }
    else if (SystemInfo.isJava14OrLater() && (prefer = loadPlatform("c_iotools14")) != null)
    { instance = prefer; }
    else if (SystemInfo.isJava13OrLater() && (prefer = loadPlatform("c_iotools13")) != null)
    { instance = prefer; }
    else // 默认实现
    { instance = new Platform(); }

    // Computed after instance is set so that an overriding detectEndian is used.
    endian = instance.detectEndian();
  }

  private static FileIoPlatform loadPlatform(String optionalName)
  {
    try
    {
      // Any Throwable, such as a missing class, a failed instantiation or a failed cast, is logged
      // and null returned, so the static block moves on to the next option.
      Class loader = StringUtil.loadClass("app.fileio", optionalName);
      return (FileIoPlatform) loader.newInstance();
    }
    catch (Throwable ignore)
    { StringUtil.logThrowable(ignore); }
    return null;
  }
}
