package hob.tools;

import eval.license.Base64Codec;
import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class contains utility functions which are platform specific
 */
final public class HobPlatform {

  /** Hashtable of Resourcebundles */
  private static Hashtable bundleCache = null;

  private static String osName = ""; // the os.name from the system properties
  private static String vendorName = ""; // the java.vendor from the system properties
  public static int jvmVendor = -1; // 0 = Microsoft, 1 = Netscape, -1 = any other
  /**
   * The specific type of the operating system we are running on -- NOT
   * guaranteed to be a "general" open_system. Is to be treated as a constant
   * that is initialized at startup.
   */
  public static int osType = -1;
  private static int winVersion = -1;
  public static int archType = -1; // 0 = x86, 1 = amd/em64t, 2 = ia64, 3 = arm, 4 = ppc
  private static boolean tmpLowIntegrity = false;

  public static boolean webStart = false;
  private static Hashtable cacheDirs = null;


  public static String homeDir = "C:\\";

  private static Class stringClass; // this is used within openSocket()

  //Perform initialization at class loading time
  static {
    new StringBuffer(".").append(File.separatorChar);
    new StringBuffer(".").append(File.separatorChar);
  }

  /**
   * Get object from given class name and parameters
   * @param className The name of the class
   * @param argTypes The types of the arguments
   * @param args The arguments
   * @return The new object, if it could be instantiated
   */
  public static Object instantiate(String className, Class[] argTypes, Object[] args) throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, InstantiationException, SecurityException, IllegalArgumentException
  {
    Class myClass = Class.forName(className);

    if ((args == null) || (args.length == 0))
      return myClass.newInstance();
    else
    {
      if ((argTypes == null) || (argTypes.length != args.length))
        throw new IllegalArgumentException("Mismatch between argument types and arguments");

      Constructor myConstructor = myClass.getConstructor(argTypes);
      return myConstructor.newInstance(args);
    }
  }

  /**
   * Get the application URL
   * @return the application URL
   * @param path the path
   */
  public static URL getApplicationUrl(String path) {
    URL applicationUrl = null;

    Applet applet = (Applet) GlobalStore.get2("applet");
    if (applet != null) {
      try {
        applicationUrl = new URL(applet.getCodeBase() + path);
      }
      catch (Exception e) {
        System.out.println("mal URL " + e);
      }
    }
    else {
      String url = System.getProperty("HOB_ApplicationURL");
      if (url != null) {
        if (!url.endsWith("/")) url += "/";
        try {
          applicationUrl = new URL(url + path);
        } catch (Exception e) {
          System.out.println("mal URL " + url + " " + e);
        }
      }
    }
    return applicationUrl;
  }

  /**
   * Open a named resource file
   * @param classObject	The named resource is searched relative from this class object
   * @param path The name of the resource relative to the path of this class
   * @return An InputStream object or null
   */
  public static InputStream openResource(Class classObject, String path) {
    InputStream is = null;

    if (path.charAt(0) == '/') path = path.substring(1);
    // Needed, in order to load a resource from a jar file
    try {
      ClassLoader loader = classObject.getClassLoader();
      if (loader == null) {
        logError(0, new Exception("no classloader"), 0, "Class: " + classObject);
        loader = ClassLoader.getSystemClassLoader();
      }
      // Now try to load it
      URL url = loader.getResource(path);
      if (url != null) {
        is = url.openStream();
      }
    }
    catch (Exception e) {
      System.out.println("cannot openStream: " + path);
    }

    //  ... only if that did not work ....
    if (is == null) {
      URL resUrl = getApplicationUrl(path);
      if (resUrl != null) {
        try {
          is = resUrl.openStream();
        } catch (IOException e) {
          System.err.println("Warning: Could not open URL: " + resUrl);
        } catch (Throwable t) {
          System.err.println("Warning: Could not open URL: " + resUrl);
          t.printStackTrace();
        }
      }
      else {
        System.err.println("Could not get URL from getResourcePlus - " + classObject + ": " + path);
      }
    }
    return is;
  }

  /**
   * Read a byte array from a named resource
   * @param classObject  The named resource is searched relative from this class object
   * @param name  The name of the resource relative to the path of this class
   */
  public static byte[] loadResource(Class classObject, String name) {
    byte result[] = readResource(classObject, name);

    if (webStart) {
      if (name.startsWith("/")) name = name.substring(1);
      String jwsname = name.replace('/', File.separatorChar);
      if (result == null) {
        result = readFile(
            homeDir +
            File.separatorChar + ".jwscache" + File.separatorChar + jwsname);

        if (result == null) {
          System.out.println("JWSCache get failed: " + jwsname);
        }
      }
      else {
        String dirName = "";
        if (jwsname.lastIndexOf(File.separatorChar) != -1)
        {
          dirName = jwsname.substring(0, jwsname.lastIndexOf(File.separatorChar));
        }

        if (!cacheDirs.contains(dirName)) {
          writeFile(
            result,
            homeDir +
            File.separatorChar + ".jwscache" + File.separatorChar + jwsname, -1);
        }
      }
    }

    return result;
  }

  private static int trimmedLength(byte[] buffer, int length) {
    int minus1 = length - 1;
    try {
      while ((minus1 >= 0) && (buffer[minus1] == 0))
        minus1--;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return minus1 + 1;
  }

  /** Read a byte array from a named resource
   * @param classObject	The named resource is searched relative from this class object
   * @param name The name of the resource relative to the path of this class
   */
  private static byte[] readResource(Class classObject, String name) {

    InputStream is = openResource(classObject, name);

    byte result[] = null;

    if (is != null) {

      // Build array in memory with a temporary buffer
      byte[] buffer = new byte[2024];
      ByteArrayOutputStream aos = null;
      int bytesAvailable = 0;

      do {
        try {
          bytesAvailable = is.read(buffer);
          if (bytesAvailable >= 0) {
            if (name.endsWith("xml")) {
              bytesAvailable = trimmedLength(buffer, bytesAvailable);
            }
            if (aos == null) {
              aos = new ByteArrayOutputStream(is.available() + bytesAvailable);
            }
            aos.write(buffer, 0, bytesAvailable);
          }
        }
        catch(EOFException e) {
          break;
        }
        catch(Exception e)
        {
          System.out.println("reading resources " + e);
          aos = null;
          break;
        }
      } while (bytesAvailable >= 0);

      // Close the file
      try {
        is.close();
      } catch (IOException e) {
        // Ignore it
      }

      if (aos != null) {
        result = aos.toByteArray();
      }
    }
    return result;
  }

  /**
   * Load an image from a named resource
   * @param classObject The named resource is searched relative from this class object
   * @param name The name of the resource relative to the path of this class
   */
  public static Image loadImage(Class classObject, String name) {
    byte[] data;
    if ((data = loadResource(classObject, name)) != null)
      return Toolkit.getDefaultToolkit().createImage(data);
    else
      return null;
  }

  /**
   * Get a resource from a resource bundle
   * @param baseName The base name of the resource bundle
   * @exception MissingResourceException if the resource is missing
   */
  public static ResourceBundle getBundle(String baseName) throws MissingResourceException {
    return getBundle(baseName, (Locale) null);
  }

  /**
   * Get a resource from a resource bundle
   * @param baseName The base name of the resource bundle
   * @param locale The locale to use for the resource bundle
   * @exception MissingResourceException if the resource is missing
   */
  public static ResourceBundle getBundle(String baseName, Locale locale) throws MissingResourceException {

    // The cache shall be used with all language resources
    if (bundleCache == null) {
      bundleCache = new Hashtable();
    }
    // If necessary get the locale
    Locale loc = (locale == null) ? GlobalStore.getLocale() : locale;

    // Append the locale prefix to the base name
    String localeStr = "_" + loc.getLanguage();

    // Try to find the resource in the cache
    ResourceBundle resourceBundle = (ResourceBundle) bundleCache.get(baseName + localeStr);

    // If the resource did not exist yet, create it
    if (resourceBundle == null) {

      // This is the class used to load the resources
      Class resourceClass = null;

      try {
        resourceClass = Class.forName(baseName + localeStr);
      } catch (ClassNotFoundException ce) {

        // If we are already in English, there is no way out
        if (loc.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
          throw new MissingResourceException("Resources not found", baseName, "");
        }
        else {

          // Try again with english
          if (loc.getLanguage().equals(Locale.getDefault().getLanguage())) {
            resourceBundle = getBundle(baseName, Locale.ENGLISH);
            System.out.println("Substituting " + baseName + "_" + Locale.ENGLISH.getLanguage() + " for " + baseName + localeStr);
          }

          // Otherwise try the default language
          else {
            resourceBundle = getBundle(baseName, Locale.getDefault());
            System.out.println("Substituting " + baseName + "_" + Locale.getDefault().getLanguage() + " for " + baseName + localeStr);
          }
        }
      }

      // No substitute was loaded, so instantiate the resource class
      if (resourceBundle == null) {
        try {
          resourceBundle = (ResourceBundle) resourceClass.newInstance();
        // We cannot load Resources, it seems something is seriously corrupted
        } catch (Throwable t) {
          throw new MissingResourceException("Corrupted resources", baseName, "");
        }
      }
      bundleCache.put(baseName + localeStr, resourceBundle);
      System.out.println("Loaded resources " + baseName + localeStr + " (" + loc.getDisplayLanguage() + ")");
    }
    return resourceBundle;
  }

  /** Get a String from the resource bundle, while trapping the exception */
  public final static String getString(ResourceBundle rb, String key) {
    String retVal = "";
    try { retVal = rb.getString(key); } catch (Exception e) {}
    return retVal;
  }

  /** Get a Dimension from the resource bundle, while trapping the exception */
  public final static Dimension getDimension(ResourceBundle rb, String key) {
    Dimension retVal;
    try { retVal = (Dimension) rb.getObject(key); } catch (Exception e) { retVal = new Dimension(320, 240); }
    return retVal;
  }

  /** Read a byte array from a file */
  private static byte[] readFile(String name)  {
    byte[] bytes = null;
    FileInputStream fis = null;

    try
    {
      fis = new FileInputStream(name);
      int size = fis.available();
      bytes = new byte[size];
      fis.read(bytes, 0, size);
      fis.close();
    }
    catch (Exception e)
    {
      try { if (fis != null) fis.close(); } catch (IOException ce) { }
      return null;
    }
    return bytes;
  }

  /** Save data to a local file (replacing any existing file) */
  private static boolean writeFile(byte[] data, String name, int length) {
    try {
      String path = name.substring(0, name.lastIndexOf(File.separatorChar));
      File pathDir = new File(path);
      if (!pathDir.exists())
        pathDir.mkdirs();

      FileOutputStream fos = new FileOutputStream(name, false);
      try {
        length = (length == -1 || length > data.length) ? data.length : length;
        fos.write(data, 0, length);
      } finally {
        fos.close();
      }
    }

    catch (Exception e) {
      System.err.println("saveLFile failed: " + e);
      return false;
    }

    return true;
  }

  /** Detect the HTTP proxy
   * @param host The remote host
   * @return The result of the proxy search, or -1 if it failed
   * @exception Throwable The detection of the proxy has failed
   */
  public static int detectProxy(
					   String host,
					   int port,
					   Vector proxies) throws Throwable {

    try {
      // Use this class to find the Proxy
      ProxyFinder pf = ProxyFinder.getInstance();
      return pf.findProxies(host, port, proxies);
    } catch (Exception e) {
      logError(6006, null, 1, "no HTTP Proxy detected: " + e.toString());
    }
    return -1;
  }

  /** Open a Socket; through the TCP tracer if one is configured for this host and port */
  public static Socket openSocket(String host, int port) throws Exception {

	    String tcpHost = null;
	    int tcpPort = -1;
    //TCP-Retrace enabled
    Socket s = null;
    String tcpTrace = (String)GlobalStore.get2("tcptrace");
    if (tcpTrace != null) {
      String[] tcpTraceParams = splitString(tcpTrace, " ");
      String tcpPortStr = findParam("port", tcpTraceParams);
      tcpHost = findParam("host", tcpTraceParams);
      if (tcpPortStr != null)
        tcpPort = Integer.parseInt(tcpPortStr);
      else
        tcpPort = port;

		if (tcpHost == null)
			tcpHost = host;
    }
    if (tcpTrace != null){
		// Call Tracer
		if ((host.equals(tcpHost) && port == tcpPort)) {
		  s = (Socket) instantiate(
		      "hob.tools.tracer.trace_tcp_socket",
		      new Class[] {
		        null == stringClass ? (stringClass = loadClass("java.lang.String")) : stringClass,
		        int.class
		      },
		      new Object[] {
		        host,
		        new Integer(port)
		      }
		  );
		}
    else {
		  s = null;
    }
    }
    if (tcpTrace == null || tcpTrace != null && s == null)
    {
          // No tracer - use standard socket
          // Create socket, adressing all possible addresses
          s = connectAny(host, port);
    }
    return s;
  }
  private static Socket connectAny(String hostname, int port) throws Exception {

    // This method goes through all the Socket protocol addresses of the specified host.
    InetAddress[] addresses = InetAddress.getAllByName(hostname);
    Socket sk = null;
    Exception exception = null;
    for (int i = 0; i < addresses.length; i++)
    {
      try
      {
        // Create socket
        sk = new Socket(addresses[i], port);
        exception = null;
        break;
      }
      catch (Exception e1)
      {
        exception = e1;
        System.err.println("Connection to " + addresses[i] + ",  Exception: " + exception);
      }
    }
    if (exception != null) throw exception;
    return sk;
  }


  private static String findParam(String name, String[] tcpTrace)
  {
    name += "=";
    for (int i=0; i<tcpTrace.length; i++)
    {
      if (tcpTrace[i].startsWith(name))
      {
        return tcpTrace[i].substring(name.length());
      }
    }
    return null;
  }




  private final static String hxmlMainFileName = "hob/dlls/";

  private final static String hxmlPPCFileName = hxmlMainFileName + "ppc/";
  private final static String hxmlARMFileName = hxmlMainFileName + "arm/";
  private final static String hxmlEM64TFileName = hxmlMainFileName + "em64t/";
  private final static String hxmlIPFFileName = hxmlMainFileName + "ipf/";

  /**
   * Find a native library and make it loadable.
   *
   * @param className  The name of the library to load.
   * @return 1 if already installed, 2 if installed now, -1 on failure
   */
  public static final int loadNative(Class callingClass, String className) {
    String jarName = hxmlMainFileName + className + ".hxml";
    switch (archType)
    {
    case 4:
        jarName = hxmlPPCFileName + className + ".hxml";
        break;
    case 3:
        jarName = hxmlARMFileName + className + ".hxml";
        break;
    case 1:
        jarName = hxmlEM64TFileName + className + ".hxml";
        break;
    case 2:
        jarName = hxmlIPFFileName + className + ".hxml";
        break;
    }
    byte []data = loadResource(callingClass, jarName);
    if (data == null) {
      reportMissing(jarName);
      return -1;
    }

    HxmlConfig jarConfig = new HxmlConfig(new String(data));

    // here we have the general config, we also need to note the OS-specific entries
    String localPath = homeDir + File.separatorChar;
    switch (archType)
    {
    case 4:
        localPath += "ppc" + File.separatorChar;
        break;
    case 3:
        localPath += "arm" + File.separatorChar;
        break;
    case 1:
        localPath += "em64t" + File.separatorChar;
        break;
    case 2:
        localPath += "ipf" + File.separatorChar;
        break;
    }

    String localName = localPath + className + ".hxml";

    if (localPath == null)
    {
      return -1;
    }
    HxmlConfig jarSpecificConfig = jarConfig;

    byte []installedData = readFile(localName);
    HxmlConfig installedConfig = new HxmlConfig((installedData != null) ? new String(installedData) : "");
    int loadStatus = installedConfig.getInt("loadtype", 0);
    // if the versions differ, we discard the preferences
    if (installedConfig.getInt("version", 0) !=
        jarSpecificConfig.getInt("version", 0)) loadStatus = 0;
    else if ((loadStatus & 5) != 0) return 1;

    if (osType != 0) {
      String os = "OS" + osType;
      Enumeration e = jarSpecificConfig.children.keys();
      boolean found = false;
      while (e.hasMoreElements()) {
        HxmlConfig os_entry = jarSpecificConfig.getChild((String) e.nextElement());
        if (os_entry.name.equals(os)) {
          found = true;
          jarSpecificConfig = os_entry;
          break;
        }
      }
      if (!found) {
        reportMissing(jarName + "-" + os);
        return -1;
      }
    }

    if (installFiles(callingClass, jarSpecificConfig) == -1) return -1;
    else
    {
      int retVal;
      loadStatus |= 5;

      String key = "loadtype";
      HxmlConfig target = jarConfig;

      if (loadStatus == 0) target.attributes.remove(key);
      else target.attributes.put(key, Integer.toString(loadStatus));

      retVal = (writeFile(jarConfig.toConfigString().getBytes(), localName, -1)) ? 2 : -1;
      return retVal;
    }
  }

  private static void reportMissing(String name) {
    System.out.println("LoadNative - File \"" + name + "\" cannot be accessed");
  }

  /**
   * Install all the files specified in an HxmlConfig
   * @param callingClass The calling Class
   * @param config The HxmlConfig
   * @return 1 on success, -1 on failure
   */
  private static int installFiles(Class callingClass, HxmlConfig config) {
    // Unpack the files
    String localPath = homeDir + File.separatorChar;
    switch (archType)
    {
    case 4:
        localPath += "ppc" + File.separatorChar;
        break;
    case 3:
        localPath += "arm" + File.separatorChar;
        break;
    case 1:
        localPath += "em64t" + File.separatorChar;
        break;
    case 2:
        localPath += "ipf" + File.separatorChar;
        break;
    }
    byte data[] = null;
    Enumeration e3 = config.children.keys();
    while (e3.hasMoreElements()) {
      HxmlConfig fileEntry = config.getChild((String)e3.nextElement());
      String jarName = "/" + fileEntry.getString("from", "");
      String rights = fileEntry.getString("chmod", "-1");
      int type = fileEntry.getInt("type", -1);
      switch (type) {
        case 0: // Java classes, copied into the class path of a Netscape JVM
          if (jvmVendor == 1) {
            String jvmClassPath;
            if ((jvmClassPath = findClassPathEntry("java" + File.separatorChar + "classes" +
                                                   File.separatorChar)) == null)
            {
                return -1;
            }
            if ((data = loadResource(callingClass, jarName)) == null) {
              reportMissing(jarName);
              return -1;
            }
            String file = jarName.replace('/', File.separatorChar).substring(1);
            if (!writeFile(data, jvmClassPath + file, data.length)) return -1;
          }
          break;

        case 2: // zipped native files, unpacked into the local path
          if ((data = loadResource(callingClass, jarName)) == null)
          {
            reportMissing(jarName);
            return -1;
          }
          if (!unzipInto(data, localPath, rights)) return -1;
          break;
      }
    }
    return 1; // success
  }

  private static boolean unzipInto(byte[] data, String destPath, String rights) {

    ZipInputStream in = null;
    try {
      in = new ZipInputStream(new BufferedInputStream(new ByteArrayInputStream(data)));
      ZipEntry entry;

      while ((entry = in.getNextEntry()) != null) {
        String name = entry.getName();
        if (name == null || name.length() == 0) return false;
        if (!isWithinDir(destPath, destPath + name)) {
          System.err.println("Zip entry outside of target directory: " + name);
          return false;
        }
        long size = entry.getSize();

        if (entry.isDirectory()) {
          File directory = new File(destPath + name);
          if (!directory.exists() && !directory.mkdirs()) {
            System.out.println("Could not create directory: " + destPath + name);
          }
        }

        byte[] streamed = null;
        if (size < 0 && !entry.isDirectory()) {
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          byte[] buf = new byte[4096];
          int n;
          while ((n = in.read(buf, 0, buf.length)) != -1) bos.write(buf, 0, n);
          streamed = bos.toByteArray();
          size = streamed.length;
        }

        if (size > 0) {
          byte[] read_data = (streamed != null) ? streamed : new byte[(int) size];
          int l = (streamed != null) ? (int) size : 0;
          do {
            int numread = in.read(read_data, l, (int) size - l);

            if (numread == -1) return false; // did not read data

            l += numread;
            if (l >= (int) size) {
              if (l != (int) size) {
                System.err.println("Uncompressed file is too large");
                return false;
              }
              break; // go on with the file
            }
          } while (true);




          if (!writeFile(read_data, destPath + name, (int) size)) return false;
          else if (!rights.equals("-1")) {
            try {
              String sCmd = "chmod " + rights + " " + destPath + name;
              Runtime.getRuntime().exec(sCmd); // try to set the rights
            } catch (Throwable t) {
              t.printStackTrace();
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      try {
        if (in != null) {
          in.closeEntry();
          in.close();
        }
      } catch (IOException ioe) {
        // never mind
      }
    }
    return true;
  }


  private static boolean isWithinDir(String baseDir, String path) throws IOException {
    String base = new File(baseDir.length() == 0 ? "." : baseDir).getCanonicalPath();
    String target = new File(path).getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.equals(base) || target.startsWith(prefix);
  }

  /**
   * Find an entry on the class path
   * @param findthis The entry to find
   * @return The class path entry
   */
  private static String findClassPathEntry(String findthis) {
    String classPath = System.getProperty("java.class.path");
    String pathSeparator = System.getProperty("path.separator");
    String fileSeparator = System.getProperty("file.separator");
    String[] entries = splitString(classPath, pathSeparator);
    for (int i = 0; i < entries.length; i++) {
      if (!entries[i].endsWith(fileSeparator))
        entries[i] += fileSeparator;
      if (entries[i].endsWith(findthis))
        return entries[i];
    }
    return null;
  }

  /** Tokenize a delimited String. */
  private static String[] splitString(String string, String delimStr) {
    Vector ret = new Vector();
    StringTokenizer strtok;

    if (delimStr == null) {
      strtok = new StringTokenizer(string);
    } else {
      strtok = new StringTokenizer(string, delimStr);
    }
    while (strtok.hasMoreTokens()) {
      ret.addElement(strtok.nextToken());
    }
    String strarr[] = new String[ret.size()];
    ret.copyInto(strarr);
    return strarr;
  }


  //-----------------------------------------------------------------------------
  // Sort an array of Strings in place
  public static void sortStrings(String inputarray[]) {
    // Sort alphabetically according to the current locale
    Collator col = Collator.getInstance(GlobalStore.getLocale());
    col.setStrength(Collator.TERTIARY);
    int l = inputarray.length;
    CollationKey arr[] = new CollationKey[l];
    // Store String as CollationKeys
    for (int i = 0; i < l; i++)
      arr[i] = col.getCollationKey(inputarray[i]);

    int passes = 0;
    int last = arr.length - 1;

    for (int pass = 0; pass <= last; pass++) {
      boolean SortElements = false; // Don't know yet wether two Elements have to be swapped

      // Sort array elements and remember swappings
      for (int i = 0; i < last - passes; i++)
        if (arr[i].compareTo(arr[i + 1]) > 0) {
          CollationKey tmp = arr[i];
          arr[i] = arr[i + 1];
          arr[i + 1] = tmp;
          SortElements = true;
        }
      passes++;

      if (!SortElements) break;
    }
    for (int i = 0; i < l; i++) {
      inputarray[i] = arr[i].getSourceString();
    }
  }

  /**
   * This method needs to be issued in order to initialize all the
   * platform dependant information. For this reason it needs to be
   * issued at very early stages to guarantee that it is possible to
   * probe for this information. Dito for the configuration objects,
   * which contain information about the host.
   * <br><br>
   * Initialize all elements that can change during the execution of
   * the program only here!.
   */
  public static final void initPlatform(String defaultBaseDir) {

    // Set the architecture
    String os_arch = System.getProperty("os.arch");
    if (os_arch != null) {
      if (os_arch.indexOf("x86") != -1) archType = 0;
      if (os_arch.indexOf("i386") != -1) archType = 0;
      if (os_arch.indexOf("ia64") != -1) archType = 2;
      if (os_arch.indexOf("amd") != -1) archType = 1;
      if (os_arch.indexOf("x86_64") != -1) archType = 1;
      if (os_arch.indexOf("arm") != -1) archType = 3;
      if (os_arch.indexOf("ppc") != -1) archType = 4;
    }

    GlobalStore.get2("eclipse_path");

    // Detect the JVM vendor, the operating system and Web Start
    try {
      vendorName = System.getProperty("java.vendor");
      if (vendorName != null) {
        if (vendorName.indexOf("Microsoft", 0) != -1) jvmVendor = 0;
        else if (vendorName.indexOf("Netscape", 0) != -1) jvmVendor = 1;
      }
      osName = System.getProperty("os.name").toUpperCase();
      String vers = System.getProperty("os.version").toUpperCase();
      if (osName != null) {
        if (osName.indexOf("WINDOWS") != -1) {
          osType = 0;
          if (osName.indexOf("95") != -1)
              winVersion = 0;
          else if (osName.indexOf("98") != -1)
              winVersion = 1;
          else if (osName.indexOf("NT") != -1) {
              if (vers.equals("4.0"))
                  winVersion = 2;
              else if (vers.equals("5.0"))
                  winVersion = 7;
              else if (vers.equals("5.1"))
                  winVersion = 5;
              else if (vers.equals("5.2"))
                  winVersion = 6;
              else if (vers.equals("6.0"))
                  winVersion = 9;
              else if (vers.equals("6.1"))
                  winVersion = 12;
          } else if (osName.indexOf("WINDOWS 7") != -1)
              winVersion = 12;
          else if (osName.indexOf("VISTA") != -1)
              winVersion = 9;
          else if (osName.indexOf("2008") != -1)
              winVersion = 11;
          else if (osName.indexOf("XP") != -1) {
              winVersion = 5;
          } else if (osName.indexOf("2003") != -1) {
              winVersion = 6;
          } else if (osName.indexOf("2000") != -1)
              winVersion = 7;
          else if (osName.indexOf("ME") != -1)
              winVersion = 8;
          else if (osName.indexOf("CE") != -1)
              winVersion = 10;

          // Vista, Server 2008 and Windows 7
          if (winVersion == 9
              || winVersion == 11
              || winVersion == 12) {
              tmpLowIntegrity = System.getProperty("java.io.tmpdir").indexOf("Low") != -1;
          }
        } else if (osName.indexOf("LINUX") != -1)
            osType = 1;
        else if (osName.indexOf("OS/2") != -1) osType = 2;
        else if (osName.indexOf("MAC OS") != -1) {
          osType = 3;
          if (osName.indexOf("X") != -1) winVersion = 4;
          else winVersion = 3;
        }

        else if (osName.indexOf("SUN") != -1) osType = 4;
        else if (osName.indexOf("SUNOS") != -1) osType = 4;
        else if (osName.indexOf("SOLARIS") != -1) osType = 5;
        else if (osName.indexOf("AIX") != -1) osType = 6;
        else if (osName.indexOf("HP-UX") != -1) osType = 7;
        else if (osName.indexOf("FREEBSD") != -1) osType = 8;
      }

      // WebStart is enabled
      String webStartVersion = System.getProperty("javawebstart.version");
      String home = System.getProperty("jnlpx.home");

      if ((webStartVersion != null) && (home != null)) {
        webStart = true;

        cacheDirs = new Hashtable();

        cacheDirs.put("1",
                      "hob" + File.separatorChar +
                      "images");
        cacheDirs.put("2",
                      "hob" + File.separatorChar +
                      "fonts");
        cacheDirs.put("3",
                      "hob" + File.separatorChar +
                      "fonts" + File.separatorChar +
                      "HOB_APL");
        cacheDirs.put("4",
                      "hob" + File.separatorChar +
                      "fonts" + File.separatorChar +
                      "HOB_Classic");
        cacheDirs.put("5",
                      "hob" + File.separatorChar +
                      "fonts" + File.separatorChar +
                      "HOB_Legacy");
        cacheDirs.put("6",
                      "hob" + File.separatorChar +
                      "fonts" + File.separatorChar +
                      "HOB_Terminal");
        cacheDirs.put("7",
                      "hob" + File.separatorChar +
                      "tab");
        cacheDirs.put("8",
                      "hob" + File.separatorChar +
                      "dlls");
      }
    } catch (SecurityException se) {
      se.printStackTrace();
    }

//
// Determine the directory that is used for local storage.
//
    try {
      String value = System.getProperty("user.home");

      if (tmpLowIntegrity) {
        value = System.getProperty("java.io.tmpdir");
      }
      homeDir = value;
    } catch (Exception e) {
      homeDir = "C:\\";
    }

    if (!homeDir.endsWith(File.separator))
      homeDir += File.separator;

    if (defaultBaseDir != null)
      homeDir += defaultBaseDir;

    if (homeDir.endsWith(File.separator))
      homeDir = homeDir.substring(0, homeDir.length() - File.separator.length());

    File file = new File(homeDir);

    if (!file.exists() && !file.mkdirs()) {
      System.out.println("JTERM: Home couldn't be created: " + homeDir);
    }

    System.out.println("User Home Directory = " + homeDir);
  }

  /**
   * Print an error code together with an optional message and exception
   * @param hobReturnCode the error code
   * @param exc the exception
   * @param severity the severity of the error
   * @param traceMessage an addition message to identify the problem place
   * @return returns the resulting return code
   */
   public static int logError(int hobReturnCode, Exception exc, int severity, String traceMessage)
  {
    String traceMsg = "HOB-EA: 0x" + Integer.toHexString(hobReturnCode) + " - 0x" + Integer.toHexString(severity);
    if(traceMessage != null)
    {
      System.out.println(traceMessage);
    }
    System.out.println(traceMsg);

    // in error cases print some trace messages
    if(exc != null)
    {
      System.out.println("HOB-EA: " + exc.toString());
      exc.printStackTrace();
      if (exc instanceof InvocationTargetException) {
        Throwable exTarget = ((InvocationTargetException) exc).getTargetException();
        System.out.println("TargetException: " + exTarget.toString());
        exTarget.printStackTrace();
      }
    }

    return hobReturnCode;
  }

  public static boolean decodeWith(byte[] data, int hexChar, byte[][] allChars, int[] index) {
      return Base64Codec.decode(data, hexChar, allChars, index);
  }

  private static Class loadClass(String className) {
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
  }
}
