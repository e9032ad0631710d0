package app.fileio;

import app.net.sec.Hasher;
import hob.tools.HobPlatform;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Parses webres XML descriptions of native libraries and installs the
 * libraries that fit the running system.
 * Additionally this class loads resources from the code base or from JAR files.
 */
public final class WebResLibraryManager
{
    private static String TAG = "c_webresdl_mgr";
    /** magic begin of file header */
    private static byte[] HEADER_MAGIC = { 'h', 'o', 'b', 'w', 'e', 'b', 'r', 's' };
    
    /**
     * Hashes of installed files by absolute path.
     */
    private final Hashtable cachedHashes;
    
    private final URL codeBase;
    private final String basePath;
    private final File installDir;
    
    private final String osName;
    private final String archName;
    private final String[] osVariants;
    
    /**
     * A filled string array entry has following format:<br>
     * 0: root OS name (linux, win, solaris, hpux, ...)<br>
     * 1: sub OS name (linux24, winnt, win9x, ...)<br>
     * 2: architecture name (x86, parisc, ...)<br>
     * 3: name of the deps section<br>
     * 4: required system libraries separated by comma (optional)<br>
     * 5: key name<br>
     * 6: library file name<br>
     * 7: archive name where library is located (optional)<br>
     * 8: relative path of the installed file (optional)<br>
     * 9: md5 hash of library file (optional)<br>
     */
    private final Vector entryList;
    
    /**
     * Maps a library key to the entry selected for the running system.
     * For details of the string array see comments above.
     */
    private final Hashtable libraryEntries;
    
    private final Hasher hashFactory;
    
    /**
     * Installed library paths by key.
     */
    private final Hashtable installedPaths;
    
    /**
     * The library search dirs, see getSearchDirs() for details.
     */
    private File[] searchDirs;
    
    /**
     * Patterns of resource names that are loaded from the JAR file
     * of the same name.
     */
    private String[] requiredTags;
    
    public WebResLibraryManager(URL codeBase, String basePath, File installDir, Hasher hashFactory)
    {
        this.hashFactory = hashFactory;
        this.installedPaths = new Hashtable();
        this.cachedHashes = new Hashtable();
        if(installDir == null) {
            installDir = new File(".");
        }
        this.installDir = installDir;
        this.codeBase = codeBase;
        this.basePath = basePath;
        this.entryList = new Vector();
        this.libraryEntries = new Hashtable();
        
        String os;
        String[] osNameList = {"unknown"};
        String[] osVariants;
        String archName = "unknown";
        String sysOs = System.getProperty("os.version");
        String lcSysOs = sysOs.toLowerCase();
        
        if(SystemInfo.isWindows()) {
            /*
             * Note that the variables are Windows-specific
             */
            os = "win";
            if(SystemInfo.isVistaPlus()) {
                osNameList = new String[] {"winvista", "winnt", "win9x" };
            } else if(SystemInfo.isWinVistaBased()) {
                osNameList = new String[] { "winnt", "win9x" };
            } else if(SystemInfo.isWin9xOrMe()) {
                osNameList = new String[] { "win9x" };
            }
        } else if(SystemInfo.isLinux()) {
            os = "linux";
            final int version = SystemInfo.parseVersion(lcSysOs);
            if(version >= 0x02060000) {
                osNameList = new String[] { "linux26", "linux24" };
            } else if(version >= 0x02040000) {
                osNameList = new String[] { "linux24" };
            }
        } else if(SystemInfo.isMac()) {
            os = "mac";
            
            final int version = SystemInfo.parseVersion(lcSysOs);
            if(version >= 0x0A000000) {
                osNameList = new String[] { "macos10", "macos9" };
            } else if(version >= 0x09000000) {
                osNameList = new String[] { "macos9" };
            }
        } else if(SystemInfo.isAix()) {
            os = "aix";
        } else if(SystemInfo.isSolaris()) {
            os = "solaris";
            
            final int version = SystemInfo.parseVersion(lcSysOs);
            if(version >= 0x050A0000) {
                osNameList = new String[] { "solaris10", "solaris9" };
            } else if(version >= 0x05090000) {
                osNameList = new String[] { "solaris9" };
            }
        } else if(SystemInfo.isHpUx()) {
            os = "hpux";
        } else if(SystemInfo.isFreeBsd()) {
            os = "freebsd";
        } else {
            os = "unknown";
        }
        osVariants = osNameList;
        
        if(SystemInfo.is32Bit()) {
            archName = "x86";
        } else if(SystemInfo.isX64()) {
            archName = "x64";
        } else if(SystemInfo.isIa64()) {
            archName = "ia64";
        } else if(SystemInfo.isSparc()) {
            archName = "sparc";
        } else if(SystemInfo.isSparc64()) {
            archName = "sparc64";
        } else if(SystemInfo.isPpc()) {
            archName = "ppc";
        } else if(SystemInfo.isPpc64()) {
            archName = "ppc64";
        } else if(SystemInfo.isHpRisc32()) {
            archName = "parisc";
        } else if(SystemInfo.isHpRisc64()) {
            archName = "parisc64";
        } else {
            archName = "unknown";
        }
        
        this.osName = os;
        this.osVariants = osVariants;
        this.archName = archName;
    }
    
    private static boolean isAlreadyLoadedError(UnsatisfiedLinkError e)
    {
        final String message = e.getMessage();
        final String messageMatch = "already loaded in another classloader";
        final int messageFound = message.indexOf(messageMatch);
        if(messageFound >= 0) {
            return true;
        }
        return false;
    }
    
    private static Class classLoaderClass = null;
    
    /**
     * Loads a native library.
     * 
     * On FreeBSD the directory of the library is added to java.library.path
     * if it is not yet part of it, and a library named "lib*.so" is loaded
     * by its short name.
     * 
     * @param path the absolute path to the binary to load
     */
    public static void loadNative(String path) {
        if(SystemInfo.isFreeBsd()) {
            final File file = new File(path);
            final File dir = FileIoPlatform.getInstance().safeCanonicalFile(
                    new File(FileIoPlatform.parentPath(path, ".")));
            
            String joiner = ":";

            boolean pathReset = true;
            final String sysProp = System.getProperty("java.library.path");
            if(sysProp != null) {
                StringTokenizer st = new StringTokenizer(sysProp, joiner);
                while(st.hasMoreTokens()) {
                    File dir2 = toExistingDir(st.nextToken());
                    if(dir2 == null) {
                        continue;
                    }
                    if(dir.equals(dir2)) {
                        pathReset = false;
                        break;
                    }
                }
            }
            if(pathReset) {
                FileIoPlatform.setSystemProperty("java.library.path",
                        dir.getPath() + joiner + sysProp);
                /*
                 * Reset ClassLoader.sys_paths, so the changed path is read again.
                 */
                try {
                    Class cls;
                    if(classLoaderClass != null) {
                        cls = classLoaderClass;
                    } else {
                        classLoaderClass = classForName("java.lang.ClassLoader");
                        cls = classLoaderClass;
                    }
                    Field sys_paths = cls.getDeclaredField("sys_paths");
                    sys_paths.setAccessible(true);
                    Object o = sys_paths.get(null);
                    if(o instanceof String[]) {
                        sys_paths.set(null, null);
                    }
                } catch(Exception e) {
                    if(Messages.log.isEnabled()) {
                        final String msg = "failed to add library path to ClassLoader";
                        Messages.log.log(TAG, "system_load", msg, e);
                    }
                }
            }
            String name = file.getName();
            if(name.startsWith("lib") && name.endsWith(".so")) {
                name = name.substring("lib".length());
                System.loadLibrary(name.substring(0, name.length()
                        - ".so".length()));
                return;
            }
        }
        System.load(path);
    }
    
    public final void setRequiredTags(String[] tags) {
        this.requiredTags = tags;
    }
    
    private boolean matchesRequiredTag(String filename)
    {
        String[] tags = this.requiredTags;
        if(tags == null) {
            return false;
        }
        for(int i = 0; i < tags.length; i++) {
            if(FileIoPlatform.matchesWildcard(filename, tags[i], 1)) {
                return true;
            }
        }
        return false;
    }
    
    private InputStream openRawStream(URL base, String name) throws Exception
    {
        if(base == null || base.equals(codeBase)) {
            /*
             * A resource found on the class path is returned directly.
             */
            if(HobPlatform.webStart == false) {
                InputStream input = getClass().getResourceAsStream(
                        new StringBuffer("/").append(name).toString());
                if(input != null) {
                    return input;
                }
                /*
                 * Without a code base there is no other place to load from.
                 */
                if(codeBase == null) {
                    throw new FileNotFoundException("failed to load resource /" + name);
                }
            } else if(codeBase == null) {
                throw new IOException("JWS without URL, failed to load resource /" + name);
            }
            base = codeBase;
        }
        URL url = FileIoPlatform.getInstance().resolveUrl(base, name);
        try {
            return url.openStream();
        } catch(IOException ioe) {
            throw new FileNotFoundException(ioe.getMessage());
        }
    }
    
    /**
     * Opens a resource. If the name matches one of the required tags, the
     * resource is read from the entry of the same name in the JAR file
     * "name.jar".
     * 
     * @param base the base path for named entry
     * @param name the filename of the requested resource
     * @return the opened stream
     */
    public final InputStream openResourceFrom(URL base, String name) throws Exception
    {
        if(matchesRequiredTag("/" + name)) {
            final String jarName = name + ".jar";
            InputStream jarInput = openRawStream(base, jarName);
            
            /*
             * Skip entries till we have the requested one.
             */
            JarInputStream jarStream = new JarInputStream(jarInput);
            String file = StringUtil.normalize(name, '/');
            ZipEntry entry;
            while((entry = jarStream.getNextEntry()) != null) {
                if(StringUtil.normalize(entry.getName(), '/').equals(file)) {
                    return jarStream;
                }
            }
            jarStream.close();
            throw new IOException("missing entry '" + file + "' in JAR file '" + jarName + "'");
        }
        return openRawStream(base, name);
    }
    
    /**
     * Opens a resource relative to the code base.
     * 
     * @param filename the name of the resource
     * @return the newly opened stream for reading
     */
    public final InputStream openResource(String filename) throws Exception
    {
        return openResourceFrom(null, filename);
    }
    
    private InputStream openResourceQuiet(String filename)
    {
        try {
            return openResourceFrom(null, filename);
        } catch(Exception e) {
            if(Messages.log.isEnabled()) {
                Messages.log.log(TAG, "load_resource", "failed to load resource " + filename, e);
            }
            return null;
        }
    }
    
    public final void loadXml(String name) throws Exception
    {
        InputStream in = openResourceQuiet(basePath + "/" + name);
        if(in == null) {
            throw new FileNotFoundException("Could not load XML file '" + name + "'");
        }
        parseXml(in);
    }
    
    public final String getInstalledPath(String key)
    {
        return (String) installedPaths.get(key);
    }
    
    public final String installLibraryKey(String key)
    {
        try {
            return installLibrary(key, true, false);
        } catch(IOException e) {
            if(Messages.log.isEnabled()) {
                final String msg = "failed to install library (key=" + key + ")";
                Messages.log.log(TAG, "install_lib", msg, e);
            }
            return null;
        }
    }
    
    public final String installLibrary(String key, boolean retry) throws IOException
    {
        return installLibrary(key, retry, false);
    }
    
    /**
     * This method tries to download and install the given library.
     * 
     * @param key the name of the library
     * @param retry if set to false, the installation stops after the
     *            first attempt that did not succeed.
     * @param loadNow if set to true, the library is loaded after it
     *            has been found or installed.
     * @return null if no matching entry has been found, otherwise an
     *             absolute path of the installed library file is returned
     */
    private String installLibrary(String key,
                                  boolean retry, boolean loadNow) throws IOException
    {
        final String[] mainEntry = (String[]) libraryEntries.get(key);
        if(mainEntry == null) {
            return null;
        }
        ExposedByteArrayOutputStream outStream = null;
        byte[] digestData = null;
        
        /*
         * Build the target path. A resource name leading outside the
         * install directory is reduced to its file name.
         */
        File origFile;
        if(mainEntry[8] != null) {
            final File file = new File(mainEntry[8]);
            String absolute = installDir.getCanonicalPath();
            if(!absolute.endsWith(File.separator)) {
                absolute += File.separator;
            }
            origFile = new File(installDir, mainEntry[8]);
            String target = origFile.getCanonicalPath().toString();
            if(!target.startsWith(absolute)) {
                if(Messages.log.isEnabled()) {
                    Messages.log.log(TAG, "install_library", "the directory for file '" + target + "' is forbidden");
                }
                origFile = new File(installDir, file.getName());
            }
        } else {
            origFile = new File(mainEntry[6].replace('/', File.separatorChar));
            origFile = new File(installDir, origFile.getName());
        }
        
        /*
         * Use an already installed file with the expected hash.
         */
        String origPath = origFile.getAbsolutePath();
        {
            final File installedFile = findInstalledFile(mainEntry, origPath, loadNow);
            if(installedFile != null) {
                final String realPath = installedFile.getAbsolutePath(); 
                installedPaths.put(key, realPath);
                return realPath;
            }
        }
        /*
         * Only the resource.zip entry is used as a source.
         */
        final String[] resources = {
                mainEntry[7]
        };
        
        /*
         * Download and verify the resource.
         */
        for(int i = 0; i < resources.length; i++) {
            final String zipResource = resources[0];
            if(zipResource == null || zipResource.equals("")) {
                continue;
            }
            String path = basePath;
            path += "/libraries/";
            path += zipResource;
            
            final InputStream input = openResourceQuiet(path);
            if(input != null) {
                try {
                    final ExposedByteArrayOutputStream buffer = new ExposedByteArrayOutputStream();
                    digestData = downloadAndVerify(input, buffer, hashFactory.copy());
                    outStream = buffer;
                    break;
                } catch(IOException ioe) {
                    if(Messages.log.isEnabled()) {
                        final String msg = "download of resource '" + path + "' failed";
                        Messages.log.log(TAG, "install_library", msg, ioe);
                    }
                    /*
                     * Ensure the resource is closed and continue on trouble.
                     */
                    input.close();
                    continue;
                }
            }
        }
        if(outStream == null) {
            throw new FileNotFoundException("No resource available");
        }
        /*
         * Try the original file name and then numbered alternatives.
         */
        final String filenameOnly = origFile.getName();
        
        String lastPartFile = origPath;
        String lastPartExt = "";
        
        final int i = lastPartFile.lastIndexOf(".");
        if(filenameOnly != null && i != -1 && filenameOnly.lastIndexOf(".") != -1) {
            lastPartExt  = lastPartFile.substring(i);
            lastPartFile = lastPartFile.substring(0, i);
        }
        File installedFile = null;
        String installedPath = null;
        
        final int installTries = 10;
        
        installLoop : for(int i0 = 0; i0 < installTries; i0++) {
            boolean success = false;
            
            if(i0 > 0) {
                /*
                 * Create an extended file name like "name2.ext".
                 */
                installedPath = lastPartFile + (i0 + 1) + lastPartExt;
                installedFile = new File(installedPath);
            } else {
                installedPath = origPath;
                installedFile = origFile;
            }
            /*
             * Avoid overwriting an existing file with the same content.
             */
            if(installedFile.exists()) {
                try {
                    FileInputStream installedIn = new FileInputStream(installedFile);
                    ByteArrayInputStream check = 
                        new ByteArrayInputStream(outStream.getBuffer(), 0, outStream.size());
                    try {
                        if(FileIoPlatform.sameContent(installedIn, check)) {
                            success = true;
                        }
                    } finally {
                        installedIn.close();
                        check.close();
                    }
                } catch(IOException e) {
                    if(Messages.log.isEnabled()) {
                        final String msg = "file compare failed (existing='" + installedFile + "')";
                        Messages.log.log(TAG, "install_library", msg, e);
                    }
                }
            }
            /*
             * A file installed before with the same hash counts as installed.
             */
            final byte[] installHash = (byte[]) cachedHashes.get(installedPath);
            if(installHash != null && digestData != null
               && installHash.length == digestData.length) {
                if(StringUtil.mismatch(installHash, 0, installHash.length, digestData, 0, digestData.length)
                        == -1) {
                    success = true;
                }
            }
            
            /*
             * Install the native file.
             */
            if(success == false) {
                installDir.mkdirs();
                try {
                    FileOutputStream out = new FileOutputStream(installedFile);
                    try {
                        outStream.writeTo(out);
                    } finally {
                        out.close();
                    }
                    success = true;
                } catch(IOException e) {
                    if(Messages.log.isEnabled()) {
                        final String msg = "could not install file to '" + installedFile + "'";
                        Messages.log.log(TAG, "install_library", msg, e);
                    }
                    continue installLoop;
                }
            }
            /*
             * Attempt to load the library into the VM.
             */
            if(success) {
                if(loadNow) {
                    try {
                        loadNative(installedFile.getAbsolutePath());
                    } catch(UnsatisfiedLinkError e) {
                        if(isAlreadyLoadedError(e) == false) {
                            throw e;
                        }
                        success = false;
                    }
                }
            }
            if(success) {
                /*
                 * Remember the hash and the installed path.
                 */
                if(installedPath != null) {
                    if(digestData != null) {
                        cachedHashes.put(installedPath, digestData);
                    }
                    installedPaths.put(key, installedPath);
                }
                return installedPath;
            }
            /*
             * Decide to continue or stop.
             */
            if(retry == false) {
                return null;
            }
        }
        return null;
    }
    
    /**
     * Same functionality as "installLibrary", but also loads the library
     * natively.
     */
    public final String installAndLoad(String key) throws IOException {
        return installLibrary(key, true, true);
    }
    
    private File findInstalledFile(String[] entry, String installPath, boolean loadNow)
    {
        if(entry[9] == null) {
            return null;
        }
        File installedFile = new File(installPath);
        String lastPartFile = installPath;
        String lastPartExt = "";
        
        final String filenameOnly = installedFile.getName();
        final int i = lastPartFile.lastIndexOf(".");
        if(filenameOnly != null && i != -1 && filenameOnly.lastIndexOf(".") != -1) {
            lastPartExt = lastPartFile.substring(i);
            lastPartFile = lastPartFile.substring(0, i);
        }
        
        final byte[] hashBuffer;
        try {
            hashBuffer = StringUtil.fromHex(entry[9]);
        } catch(IllegalArgumentException e) {
            if(Messages.log.isEnabled()) {
                final String msg = "bad hash format '" + entry[9] + "'";
                Messages.log.log(TAG, "find_installed_library", msg, e);
            }
            entry[9] = null;
            return null;
        }
        if(hashBuffer.length != hashFactory.getDigestLength()) {
            entry[9] = null;
            return null;
        }
        final Hasher digest = hashFactory.copy();
        /*
         * Also look at the numbered alternative file names used by
         * the installation.
         */

        final int installTries = 10;
        
        for(int i2 = 0; i2 < installTries; i2++) {
            boolean success = false;
            String installDirName = null;
            
            if(i2 > 0) {
                installDirName = lastPartFile + (i2 + 1) + lastPartExt;
                installedFile = new File(installDirName);
            } else {
                installDirName = installPath;
            }
            if(installedFile.exists() == false) {
                continue;
            }
            final byte[] installedPathHash;
            byte[] hash = (byte[]) cachedHashes.get(installDirName);
            if(hash == null) {
                try {
                    final FileInputStream installedIn = new FileInputStream(installedFile);
                    try {
                        digest.reset();
                        digest.update(installedIn);
                        hash = digest.digest();
                    } finally {
                        installedIn.close();
                    }
                } catch(IOException e) {
                    if(Messages.log.isEnabled()) {
                        final String msg = "failed to build hash from file '" + installedFile + "'";
                        Messages.log.log(TAG, "find_installed_library", msg, e);
                    }
                    continue;
                }
                cachedHashes.put(installDirName, hash);
            }
            installedPathHash = hash;
            /*
             * Finally verify the hash and return the existing library.
             * The comparison covers the length of the hash computed
             * from the existing file.
             */
            final int hashOffset = 0;
            if(StringUtil.mismatch(installedPathHash, 0, hashBuffer, hashOffset,
                    installedPathHash.length) == -1) {
                success = true;
            }
            /*
             * Attempt to load the library into the VM and skip failures.
             */
            if(success) {
                if(loadNow) {
                    try {
                        loadNative(installedFile.getAbsolutePath());
                    } catch(UnsatisfiedLinkError e) {
                        if(isAlreadyLoadedError(e)) {
                            success = false;
                        } else {
                            throw e;
                        }
                    }
                }
            }
            if(success) {
                return installedFile;
            }
        }
        return null;
    }
    
    /**
     * Returns the canonical directory for the given path, or null if
     * the path is no directory.
     */
    private static File toExistingDir(String path)
    {
        File file = new File(path.trim());
        if(file.isDirectory()) {
            try {
                return new File(file.getCanonicalPath());
            } catch(IOException e) {
                return null;
            }
        }
        return null;
    }
    
    /**
     * A string must separated by colons (:). Entries that are no
     * directories are not added to the list and String.trim() is applied to
     * each.
     * 
     * @param path the string to split
     * @param dest the target vector for adding the determined directories
     */
    private static void addPathEntries(String path, Vector dest)
    {
        String splitLetter = ":";

        if(path == null) {
            return;
        }
        final StringTokenizer st = new StringTokenizer(path, splitLetter);
        while(st.hasMoreTokens()) {
            File dir = toExistingDir(st.nextToken());
            if(dir == null) {
                continue;
            }
            if(dest.contains(dir)) {
                continue;
            }
            dest.addElement(dir);
        }
    }
    
    private static void addConfEntries(File confFile, Vector dest, Hashtable knownFiles)
    {
        if(confFile.isFile() == false) {
            return;
        }
        /*
         * Do not read a file twice during recursion.
         */
        if(knownFiles.put(confFile, Boolean.TRUE) != null) {
            return;
        }
        try {
            final String text = new String(FileIoPlatform.readFileBytes(confFile));
            final StringTokenizer st = new StringTokenizer(text, "\r\n");
            
            /*
             * Included files are added immediately, in the order found.
             */
            while(st.hasMoreTokens()) {
                String line = st.nextToken();
                if(line.startsWith("#")) {
                    continue;
                }
                /*
                 * Include lines name files relative to the directory
                 * of this file.
                 */
                if(line.startsWith("include ")) {
                    line = line.substring("include ".length()).trim();
                    final File parent = new File(confFile.getParent());
                    final Vector matches = new Vector();
                    FileIoPlatform.listMatches(parent, line, matches);
                    final int m = matches.size();
                    for(int j = 0; j < m; j++) {
                        final File m2 = (File) matches.elementAt(j);
                        addConfEntries(m2, dest, knownFiles);
                    }
                    continue;
                }
                final File dir = toExistingDir(line);
                if(dir == null) {
                    continue;
                }
                if(dest.contains(dir)) {
                    continue;
                }
                dest.addElement(dir);
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The returned list depends on this.osName.
     */
    private synchronized File[] getSearchDirs()
    {
        if(searchDirs != null) {
            return searchDirs;
        }
        Vector searchDirs = new Vector();
        
        /*
         * Only Unix platforms are handled.
         */
        if(SystemInfo.isUnixFamily()) {
            File prj;
            
            if((prj = toExistingDir("/lib")) != null) {
                searchDirs.addElement(prj);
            }
            if((prj = toExistingDir("/usr/lib")) != null) {
                searchDirs.addElement(prj);
            }
            if((prj = toExistingDir("/usr/local/lib")) != null) {
                searchDirs.addElement(prj);
            }
            try {
                addPathEntries(System.getenv("LD_LIBRARY_PATH"), searchDirs);
            } catch(Throwable t) {
                StringUtil.logThrowable(t);
            }
            addPathEntries(System.getProperty("java.library.path"), searchDirs);
            
            if(osName.equals("linux")) {
                prj = new File("/etc/ld.so.conf");
                addConfEntries(prj, searchDirs, new Hashtable());
            }
        }
        File[] rtn = new File[searchDirs.size()];
        searchDirs.copyInto(rtn);
        this.searchDirs = rtn;
        return rtn;
    }
    
    private static String joinPath(String path, String append)
    {
        if(append == null) {
            return path;
        }
        if(path.length() > 0 && path.endsWith("/") == false) {
            path += "/";
        }
        return path + append;
    }

    private void parseLibraries(XmlNode library, String[] inheritedEntry)
    {
        final int length = library.children.size();
        
        ToLoop : for(int i = 0; i < length; i++) {
            final XmlNode node = library.getChild(i);
            final String type = node.getAttribute("type");
            final String typeName = type != null ? type : "";
            final String value = node.name;
            final String[] entry = (String[]) inheritedEntry.clone();
            
            if(typeName.equals("os")) {
                entry[0] = value;
            } else if(typeName.equals("subos")) {
                entry[1] = value;
            } else if(typeName.equals("arch")) {
                entry[2] = value;
            } else if(typeName.equals("deps")) {
                entry[3] = value;
            } else if(typeName.equals("key")) {
                entry[5] = value;
                
                final XmlNode files = node;
                final int elements = files.children.size();
                for(int j = 0; j < elements; j++) {
                    final XmlNode sub = files.getChild(j);
                    final String name = sub.name;
                    if(name.equals("file")) {
                        entry[6] = sub.text;
                    } else if(name.equals("resource.zip")) {
                        entry[7] = sub.text;
                    } else if(name.equals("resource.name")) {
                        entry[8] = sub.text;
                    } else if(name.equals("dependencies")) {
                        entry[4] = sub.text;
                    } else if(name.equals("resource.md5")) {
                        entry[9] = sub.text;
                    }
                }
                /*
                 * Remember the entry and check whether it fits the
                 * running system.
                 */
                entryList.addElement(entry);
                
                final String osKey = entry[5];
                /*
                 * Only entries for the running OS are considered.
                 */
                if(osKey == null || entry[0] == null || entry[0].equals(osName) == false) {
                    continue;
                }
                /*
                 * A lower variance means a more preferred sub OS.
                 */
                int entryVariance = 1;
                
                if(entry[1] != null) {
                    final String[] osEntryList = osVariants;
                    final int index = StringUtil.indexOfItem(osEntryList, entry[1]);
                    if(index < 0) {
                        continue;
                    }
                    entryVariance = index << 1;
                }
                /*
                 * The architecture must match exactly.
                 */
                if(entry[2] == null || entry[2].equals(archName) == false) {
                    continue;
                }
                /*
                 * Every dependency must be found as a file, either by its
                 * absolute path or in one of the search dirs.
                 */
                if(entry[4] != null) {
                    final String[] deplibs = StringUtil.split(entry[4], ',');
                    final File[] searchDirs = this.getSearchDirs();

                    depLoop : for(int i2 = 0; i2 < deplibs.length; i2++) {
                        final String deplib = deplibs[i2].trim();
                        if(deplib.length() == 0) {
                            continue;
                        }
                        /*
                         * check if the file exists and continue on a match.
                         * If an absolute pathname is given, no search is made.
                         */
                        if(deplib.startsWith(File.separator)) {
                            if(new File(deplib).isFile()) {
                                continue;
                            }
                        } else {
                            for(int i3 = 0; i3 < searchDirs.length; i3++) {
                                File sdir = searchDirs[i3];
                                if(sdir.isFile()) {
                                    if(sdir.equals(new File(deplib))) {
                                        continue;
                                    }
                                } else {
                                    if((new File(sdir, deplib)).isFile()) {
                                        continue depLoop;
                                    }
                                }
                            }
                        }
                        /*
                         * The dependency is missing: report it and skip this entry.
                         */
                        String msgtail = joinPath(joinPath(joinPath(joinPath("", entry[0]), entry[1]), entry[2]), entry[3]);
                        msgtail = entry[5] + "(" + msgtail + ")"; 
                        final String warnmsg = "Unresolved dependencies for library " + msgtail
                            + " (system library " + deplib + " could not be found).";
                        System.out.println(warnmsg);
                        continue ToLoop;
                    }
                }
                /*
                 * An existing entry with a more preferred sub OS is kept.
                 */
                final String[] oldEntry = (String[]) libraryEntries.get(osKey);
                if(oldEntry != null) {
                    int oldEntryVariance = 1;
                    final String oldSubOs = oldEntry[1];
                    
                    if(oldSubOs != null) {
                        final int index = StringUtil.indexOfItem(osVariants, oldSubOs, Integer.MAX_VALUE);
                        oldEntryVariance = index << 1;
                    }
                    if(oldEntryVariance < entryVariance) {
                        continue;
                    }
                }
                libraryEntries.put(osKey, entry);
                continue;
            }
            parseLibraries(node, entry);
        }
    }
    
    /**
     * Parses a webres XML document and its libraries sections.
     */
    private void parseXml(InputStream inStream) throws Exception
    {
        final XmlDocument document = new XmlDocument();
        document.load(inStream);
        final XmlNode root = document.getRoot();
        
        final String name = root.name;
        if(!"webres".equals(name)) {
            throw new Exception("wrong root section '" + name + "'");
        }
        final int length = root.children.size();
        final String[] entry = new String[10];
        for(int i = 0; i < length; i++) {
            final XmlNode node = root.getChild(i);
            final String tag = node.name;
            if("libraries".equals(tag)) {
                parseLibraries(node, entry);
            } else {
                if(Messages.log.isEnabled()) {
                    Messages.log.log(TAG, "parse_xml", "unsupported section " + tag);
                }
            }
        }
    }
    
    /**
     * Reads the file header, unpacks the first ZIP entry into the output
     * and verifies its hash against the one stored in the header.
     * 
     * @param targetedOut the output for the unpacked data
     * @return the hash of the unpacked data
     */
    private static byte[] downloadAndVerify(InputStream targetedIn,
            OutputStream targetedOut, Hasher digest) throws IOException
    {
        final byte[] buffer = new byte[1024];
        final int headerName = HEADER_MAGIC.length;
        FileIoPlatform.readFully(targetedIn, buffer, 0, headerName);
        if(StringUtil.mismatch(buffer, 0, headerName, HEADER_MAGIC, 0, HEADER_MAGIC.length)
                != -1) {
            throw new IOException("wrong header name");
        }
        FileIoPlatform.readFully(targetedIn, buffer, 0, 8);
        
        final int checkType = ReadBuffer.getShortLE(buffer, 0, 8);
        if(checkType != 0x00) {
            throw new IOException("unsupported file format");
        }
        final int checkVersion = ReadBuffer.getShortLE(buffer, 2, 8);
        if(checkVersion > 0x0100) {
            throw new IOException("unsupported file version");
        }
        final int md5DataLength = ReadBuffer.getShortLE(buffer, 6, 8);
        final byte[] md5Data = new byte[md5DataLength];
        FileIoPlatform.readFully(targetedIn, md5Data, 0, md5Data.length);
        
        FileIoPlatform.readFully(targetedIn, buffer, 0, 4);
        final int dataLength = ReadBuffer.getIntLE(buffer, 0, 4);
        
        final InputStream primaryStream;
        if(dataLength != targetedIn.available()) {
            final byte[] cacheStreamBuf = new byte[dataLength];
            FileIoPlatform.readFully(targetedIn, cacheStreamBuf, 0, cacheStreamBuf.length);
            primaryStream = new ByteArrayInputStream(cacheStreamBuf);
        } else {
            primaryStream = targetedIn;
        }
        final ZipInputStream secondaryStream = new ZipInputStream(primaryStream);
        ZipEntry entry = secondaryStream.getNextEntry();
        if(entry == null) {
            secondaryStream.close();
            throw new FileNotFoundException("no entry in zip file");
        }
        digest.reset();
        int res;
        while((res = secondaryStream.read(buffer, 0, buffer.length)) >= 0) {
            if(res > 0) {
                digest.update(buffer, 0, res);
            }
            targetedOut.write(buffer, 0, res);
        }
        final byte[] digestData = digest.digest();
        if(digestData.length != md5DataLength) {
            throw new IOException("the hashes have a different length");
        }
        if(StringUtil.mismatch(digestData, 0, md5Data, 0, md5DataLength) 
                != -1) {
            throw new IOException("wrong hash");
        }
        if(secondaryStream != targetedIn) {
            targetedIn.close();
        }
        return digestData;
    }
    
    /**
     * Maps to Class.forName and throws NoClassDefFoundError if the class
     * cannot be found.
     * 
     * @param className the fully qualified class name
     * @return the class object
     */
    private static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
