/*
 * Classifies the running platform once, from system properties read in the static initializer.
 * os.arch, checked against sun.arch.data.model, sets at most one architecture flag. os.name, plus
 * os.version on Windows, sets the OS-family flags and a packed Windows code. java.version is
 * packed by parseVersion into the int behind the isJavaNNOrLater checks. The cached flags and
 * strings are then served by plain getters, while getPointerSize, isProtectedMode and expandEnv
 * derive further answers from them.
 */
package app.fileio;

import hob.logging.Logger;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Exposes platform information for the current machine: OS family and version,
 * 32/64-bit architecture details, and Java runtime attributes.
 * <p>
 * Flags are computed once during class initialization (by parsing
 * {@code os.name}, {@code os.arch} and related properties) and exposed through
 * boolean accessors.
 */
public final class SystemInfo {

    /**
     * Module name passed to the logger when parseVersion meets a non-numeric component.
     */
    private static String moduleName = "c_system";
    /**
     * Set at the end of initialize so that a second call does nothing.
     */
    private static boolean initialized;

    private static boolean isWindows;
    /**
     * Packed Windows code built in initialize. The high byte is 2 when isVistaOrLater is set,
     * otherwise 1, and the low 24 bits are the first three version bytes. It stays 0 on other
     * systems.
     */
    private static int osCode;
    private static boolean isWin9x;
    private static boolean isWinNT;
    private static boolean isWinXp;
    private static boolean isWin2000;
    private static boolean isWin2003;
    /**
     * Set on Windows when isWinNT is set or the version code is at least 0x05000000 (version 5.0).
     */
    private static boolean isVistaOrLater;
    /**
     * Set only when the Windows version code is at least 0x06000000 (version 6.0).
     */
    private static boolean isVistaPlus;
    private static boolean isUnix;
    private static boolean isLinux;
    private static boolean isMac;
    private static boolean isSolaris;
    private static boolean isHpUx;
    private static boolean isAix;
    private static boolean isFreeBsd;
    private static boolean is32Bit;
    private static boolean isX64;
    private static boolean isIa64;
    private static boolean isPpc;
    private static boolean isPpc64;
    private static boolean isSparc;
    private static boolean isSparc64;
    private static boolean isHpRisc32;
    private static boolean isHpRisc64;

    private static boolean isSunJvm;

    // cached paths and version info
    private static String userHome;
    private static String userProfileDir;
    private static String workingDir;
    private static String javaVendor;
    private static String javaVersionString;
    private static int javaVersionCode;
    private static String javaVmName;
    private static String osArch;
    private static String dataModel;
    private static String lineSeparator;

    /**
     * Result of isProtectedMode: -1 means not yet probed, 0 means false, 1 means true.
     */
    private static int protectedModeCache = -1;

    static {
        // Runs the classification before the module is registered, so any code reached by the
        // registration already sees the flags.
        initialize();
        hob.modules.ModuleRegistry.register("hob.cuc.c_system");
    }

    /**
     * Classify the operating system, architecture and Java environment from
     * system properties.  Invoked automatically on class load; calling it
     * again is harmless.
     */
    public static void initialize() {
        if (!initialized) {
            // Lower-cased with an empty default, so the exact-match tests below never see null; an
            // unknown name leaves every architecture flag false.
            String arch = System.getProperty("os.arch", "").toLowerCase();
            String archDataModel = System.getProperty("sun.arch.data.model");

            if (arch.equals("x86") || arch.equals("i86pc") || arch.equals("i386")
                    || arch.equals("i486") || arch.equals("i586") || arch.equals("i686")
                    || arch.equals("pentium") || arch.equals("ia32")) {
                is32Bit = true;
            } else if (arch.equals("x64") || arch.equals("x86_64") || arch.equals("amd64")) {
                // For an x86-64 style name the JVM data model decides: a "32" model counts as
                // 32-bit, and anything else, including a missing model, counts as x64.
                if (archDataModel != null && archDataModel.equals("32")) {
                    is32Bit = true;
                } else {
                    isX64 = true;
                }
            } else if (arch.equals("ia64") || arch.equals("ia64n")) {
                isIa64 = true;
            } else if (arch.equals("sparc")) {
                isSparc = true;
            } else if (arch.equals("sparc64")) {
                isSparc64 = true;
            } else if (arch.equals("powerpc") || arch.equals("ppc") || arch.equals("power")
                    || arch.equals("power_rs")) {
                // POWER names count as 32-bit unless the data model is explicitly "64".
                if (archDataModel != null && archDataModel.equals("64")) {
                    isPpc64 = true;
                } else {
                    isPpc = true;
                }
            } else if (arch.equals("ppc64")) {
                isPpc64 = true;
            } else if (arch.startsWith("pa-risc") || arch.startsWith("pa_risc")) {
                // With no data model the suffix decides: "pa-risc2.0w" gives isHpRisc64,
                // "pa_risc2.0" gives isHpRisc32.
                if (archDataModel != null ? archDataModel.equals("64") : arch.endsWith("w")) {
                    isHpRisc64 = true;
                } else {
                    isHpRisc32 = true;
                }
            }

            String name = System.getProperty("os.name", "").toLowerCase();
            // Accepts "windows" alone or followed by a space, so a name such as "windowsx" is not
            // treated as Windows.
            if (name.equals("windows") || name.startsWith("windows ")) {
                isWindows = true;
                String ver = System.getProperty("os.version");
                // A missing version becomes "0", which parses to 0 and sends the code to the
                // name-based default branch below.
                if (ver == null || ver.length() == 0) {
                    ver = "0";
                }
                // For example "5.1" packs to 0x05010000 and "4.10" to 0x040A0000.
                int verCode = parseVersion(ver);
                // Codes of 6.0 and above skip this classification entirely; only isVistaOrLater
                // and isVistaPlus are set for them further down.
                if (verCode < 0x06000000) {
                    if (verCode >= 0x05020000) {
                        isWin2003 = true;
                    } else if (verCode >= 0x05000000) {
                        isWin2000 = true;
                    } else {
                        // Below 5.0 only the exact codes 4.0, 4.10 and 4.90 are trusted; 4.0 is
                        // split into NT and 9x by the OS name.
                        switch (verCode) {
                            case 0x04000000:
                                if (name.equals("windows nt") || name.startsWith("windows nt ")) {
                                    isWinNT = true;
                                } else {
                                    isWin9x = true;
                                }
                                break;
                            case 0x040A0000:
                            case 0x045A0000:
                                isWin9x = true;
                                break;
                            // Any other code below 4.0 or between the exact values is replaced by
                            // one derived from the OS name, so the later comparisons and osCode
                            // see a consistent value.
                            default:
                                if (name.equals("windows 95")) {
                                    verCode = 0x04000000;
                                    isWin9x = true;
                                } else if (name.equals("windows 98")) {
                                    verCode = 0x040A0000;
                                    isWin9x = true;
                                } else if (name.equals("windows me")
                                        || name.startsWith("windows millennium")) {
                                    verCode = 0x045A0000;
                                    isWin9x = true;
                                } else if (name.equals("windows 2000")) {
                                    verCode = 0x05000000;
                                    isWin2000 = true;
                                } else if (name.equals("windows 2003")) {
                                    verCode = 0x05020000;
                                    isWin2003 = true;
                                } else if (name.equals("windows vista")
                                        || name.equals("windows server 2008")) {
                                    verCode = 0x06000000;
                                } else {
                                    // "windows xp" and any unrecognised name
                                    verCode = 0x05010000;
                                    isWinXp = true;
                                }
                                break;
                        }
                    }
                }
                // isWinNT is only set for an NT 4.0 name, so NT 4.0 and every code from 5.0 upward
                // set this flag; for example 5.1 sets it but not isVistaPlus.
                if (isWinNT || verCode >= 0x05000000) {
                    isVistaOrLater = true;
                    if (verCode >= 0x06000000) {
                        isVistaPlus = true;
                    }
                }
                // Worked example: code 0x05010000 shifts to 0x050100, and with isVistaOrLater set
                // becomes 0x02050100; code 0x040A0000 on 9x becomes 0x01040A00.
                osCode = (verCode >>> 8) | ((isVistaOrLater ? 2 : 1) << 24);
            } else if (name.equals("aix")) {
                isUnix = true;
                isAix = true;
            } else if (name.equals("sunos") || name.equals("solaris")) {
                isUnix = true;
                isSolaris = true;
            } else if (name.equals("hp-ux")) {
                isUnix = true;
                isHpUx = true;
            } else if (name.equals("sco")) {
                isUnix = true;
            } else if (name.equals("irix")) {
                isUnix = true;
            } else if (name.equals("freebsd")) {
                isUnix = true;
                isFreeBsd = true;
            } else if (name.equals("linux")) {
                isUnix = true;
                isLinux = true;
            } else if (name.equals("mac") || name.startsWith("mac ")) {
                isMac = true;
            }

            String javaVendorProperty = System.getProperty("java.vendor");
            javaVendor = javaVendorProperty;
            // isSunJvm is set only for a vendor string that is exactly "Sun" or starts with "Sun
            // ".
            if (javaVendorProperty != null && !javaVendorProperty.equals("Oracle Corporation")
                    && (javaVendorProperty.equals("Sun") || javaVendorProperty.startsWith("Sun "))) {
                isSunJvm = true;
            }

            String vstr = System.getProperty("java.version");
            javaVersionString = vstr;
            // For example "1.6.0_45" splits into 1, 6, 0 and 45 and packs to 0x0106002D, which
            // passes isJava16OrLater but not isJava17OrLater.
            javaVersionCode = parseVersion(vstr);
            javaVmName = System.getProperty("java.vm.name");
            osArch = System.getProperty("os.arch");
            dataModel = System.getProperty("sun.arch.data.model");

            String home = null;
            // javaVersionCode is assigned just above, so this check sees the real Java version.
            // System.getenv is only tried on Windows with Java 1.5 or later, and user.home is used
            // when it is skipped or returns null.
            if (isWindows && isJava15OrLater()) {
                home = System.getenv("USERPROFILE");
            }
            if (home == null) {
                home = System.getProperty("user.home");
            }

            String working = null;
            // On a Mac the lax.root.install.dir property is preferred, then user.dir, and "." is
            // used when both are missing.
            if (isMac) {
                working = System.getProperty("lax.root.install.dir");
            }
            if (working == null) {
                working = System.getProperty("user.dir");
            }
            if (working == null) {
                working = ".";
            }
            userHome = home;
            // The home and profile directory getters always return this same value.
            userProfileDir = home;
            workingDir = working;

            String line = System.getProperty("line.separator");
            if (line == null) {
                // A separator is chosen from the OS flags only when the line.separator property is
                // absent.
                line = isWindows ? "\r\n" : (isMac ? "\r" : "\n");
            }
            lineSeparator = line;
            initialized = true;
        }
    }

    /**
     * Convert a dotted version string into a packed integer, one byte per
     * numeric component (major high).
     */
    public static int parseVersion(String vstr) {
        int result = 0;
        // Splits on '.', '_' and '-'. The first four components fill the bytes from high to low
        // and the rest are ignored; an empty string gives 0.
        StringTokenizer st = new StringTokenizer(vstr, "._-");
        for (int shift = 24; shift >= 0 && st.hasMoreElements(); shift -= 8) {
            int value;
            try {
                value = Integer.parseInt(st.nextToken());
            } catch (java.lang.Exception e) {
                if (Logger.instance.isErrorEnabled()) {
                    Logger.instance.logErrorBrief(moduleName, "version_string2int",
                            "unexpected format " + vstr, e);
                }
                continue;
            }
            // Each component is clamped to one byte, so "1.300" packs to 0x01FF0000 instead of
            // spilling into the major byte.
            if (value < 0) {
                value = 0;
            } else if (value > 255) {
                value = 255;
            }
            result = result | (value << shift);
        }
        return result;
    }

    public static boolean isWindows() {
        return isWindows;
    }

    public static int getWindowsVersionCode() {
        return osCode;
    }

    public static boolean isWin9xOrMe() {
        return isWin9x;
    }

    public static boolean isWinNt() {
        return isWinNT;
    }

    public static boolean isWin2000OrLater() {
        // Masks off the high byte that initialize adds to osCode, so 0x02050100 compares as
        // 0x050100 and passes; on non-Windows osCode is 0 and this is false.
        return (osCode & 0xFFFFFF) >= 0x050000;
    }

    public static boolean isWinXpOrLater() {
        return (osCode & 0xFFFFFF) >= 0x050100;
    }

    public static boolean isWin2003OrLater() {
        return (osCode & 0xFFFFFF) >= 0x050200;
    }

    public static boolean isWinVistaBased() {
        return isVistaOrLater;
    }

    public static boolean isVistaPlus() {
        return isVistaPlus;
    }

    public static boolean isLinux() {
        return isLinux;
    }

    public static boolean isUnixFamily() {
        return isUnix;
    }

    public static boolean isUnixOrLinux() {
        return isUnix || isLinux;
    }

    public static boolean isMac() {
        return isMac;
    }

    public static boolean isSolaris() {
        return isSolaris;
    }

    public static boolean isHpUx() {
        return isHpUx;
    }

    public static boolean isAix() {
        return isAix;
    }

    public static boolean isFreeBsd() {
        return isFreeBsd;
    }

    public static boolean is32Bit() {
        return is32Bit;
    }

    public static boolean isX64() {
        return isX64;
    }

    public static boolean isIa64() {
        return isIa64;
    }

    public static boolean isPpc() {
        return isPpc;
    }

    public static boolean isPpc64() {
        return isPpc64;
    }

    public static boolean isSparc() {
        return isSparc;
    }

    public static boolean isSparc64() {
        return isSparc64;
    }

    public static boolean isHpRisc32() {
        return isHpRisc32;
    }

    public static boolean isHpRisc64() {
        return isHpRisc64;
    }

    public static boolean isJava13OrLater() {
        return javaVersionCode >= 0x1030000;
    }

    public static boolean isJava14OrLater() {
        return javaVersionCode >= 0x1040000;
    }

    public static boolean isJava15OrLater() {
        return javaVersionCode >= 0x1050000;
    }

    public static boolean isJava16OrLater() {
        return javaVersionCode >= 0x1060000;
    }

    public static boolean isJava17OrLater() {
        return javaVersionCode >= 0x1070000;
    }

    public static String getJavaVendor() {
        return javaVendor;
    }

    public static String getJavaVersion() {
        return javaVersionString;
    }

    public static String getJavaVmName() {
        return javaVmName;
    }

    public static String getOsArch() {
        return osArch;
    }

    public static String getDataModel() {
        return dataModel;
    }

    /**
     * Best-effort native pointer size in bytes derived from the data model.
     *
     * @return 4, 8 or 16 when determinable, otherwise -1.
     */
    public static int getPointerSize() {
        String dm = dataModel;
        if (dm != null) {
            // A data model of 32, 64 or 128 decides directly. StringUtil.parseInt is called with a
            // default of -1, and any other value falls through to the architecture flags.
            switch (StringUtil.parseInt(dm, -1)) {
                case 32:
                    return 4;
                case 64:
                    return 8;
                case 128:
                    return 16;
            }
        }
        // Any 32-bit flag gives 4 and any 64-bit flag gives 8; when initialize set no architecture
        // flag the size is reported as -1.
        if (!is32Bit && !isPpc && !isSparc && !isHpRisc32) {
            if (isX64 || isIa64 || isPpc64 || isSparc64 || isHpRisc64) {
                return 8;
            }
            return -1;
        }
        return 4;
    }

    public static String getUserHome() {
        return userHome;
    }

    public static String getUserProfileDir() {
        return userProfileDir;
    }

    public static String getWorkingDir() {
        return workingDir;
    }

    public static boolean isSunJvm() {
        return isSunJvm;
    }

    public static String getLineSeparator() {
        return lineSeparator;
    }

    /**
     * Determine whether the JVM appears to run under Vista-style protected
     * mode by writing a probe file inside {@code basePath} and looking for it
     * in the virtualized location.  Only meaningful on Windows Vista or later;
     * the result is cached after the first call.
     */
    public static boolean isProtectedMode(String basePath) {
        // Returns false on anything older than 6.0 without touching the cache, so the probe only
        // runs, and is only cached, when isVistaPlus is set.
        if (!isVistaPlus) {
            return false;
        }
        if (protectedModeCache < 0) {
            boolean result;
            try {
                File f = new File(basePath, "protected_mode.txt");
                String vstoreDirSuffix = "\\AppData\\Local\\Microsoft\\Windows\\Temporary Internet Files\\Virtualized\\";
                // Worked example: canonical path "C:\data\protected_mode.txt" gives drive "C" and
                // rest "\data\protected_mode.txt". The expected copy is then userProfileDir plus
                // the suffix plus "C\data\protected_mode.txt".
                String realPath = f.getCanonicalPath();
                String expectedFile = userProfileDir;
                int colon = realPath.indexOf(":");
                // A path without a drive colon is taken as not protected, and that result is
                // cached too.
                if (colon < 0) {
                    result = false;
                } else {
                    String rem = realPath.substring(colon + 1);
                    String driveLetter = realPath.substring(0, colon);
                    String pathOnDrive = driveLetter + rem;
                    String virtPath = expectedFile + vstoreDirSuffix + pathOnDrive;
                    long now = System.currentTimeMillis();
                    // The current time goes into the content so that an older probe file with
                    // other content does not compare equal.
                    byte[] content = ("Protected Mode detection " + now).getBytes();
                    File nf = new File(realPath);
                    File nfp = new File(nf.getParent());
                    if (!nfp.exists()) {
                        // Creates the parent directories first so the probe write does not fail on
                        // a missing directory.
                        nfp.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(nf);
                    try {
                        fos.write(content);
                    } finally {
                        fos.close();
                    }
                    File vf = new File(virtPath);
                    // When no copy appears at the virtualized location, the write went to the real
                    // path and the process is taken as not protected.
                    if (!vf.exists()) {
                        nf.delete();
                        result = false;
                    } else {
                        byte[] content2 = FileIoPlatform.readFileBytes(vf);
                        if (StringUtil.bytesEqual(content, content2)) {
                            result = true;
                        } else {
                            result = false;
                        }
                        // Only the probe at the real path is deleted; the file found at the
                        // virtualized path is left in place.
                        nf.delete();
                    }
                }
            } catch (IOException exc) {
                System.err.println("Protected mode detection failed: "
                        + exc.getLocalizedMessage());
                String tmpdir = System.getProperty("java.io.tmpdir");
                // When the probe throws IOException, the answer falls back to whether
                // java.io.tmpdir contains "Low".
                result = tmpdir.indexOf("Low") != -1;
            }
            // The first answer is cached for all later calls, so a different basePath on a later
            // call is not probed.
            protectedModeCache = result ? 1 : 0;
        }
        return protectedModeCache != 0;
    }

    /**
     * Extract the major component of a packed version code.
     */
    public static int getMajorVersion(int versionCode) {
        // For code 0x0106002D this returns 1, and getMinorVersion returns 6.
        return versionCode >>> 24;
    }

    /**
     * Extract the minor component of a packed version code.
     */
    public static int getMinorVersion(int versionCode) {
        return (versionCode >>> 16) & 0xff;
    }

    /**
     * Tells whether a variable name can be passed to the shell's echo without
     * the shell reading anything but a variable reference from it.
     */
    private static boolean isPlainVariableName(String name, boolean windows) {
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // On Windows only the listed cmd metacharacters, percent sign, quote and line breaks
            // are rejected. Elsewhere every character must be a letter, digit or underscore. An
            // empty name passes in both cases.
            if (windows ? "&|<>^\"%\r\n".indexOf(ch) >= 0
                    : !(Character.isLetterOrDigit(ch) || ch == '_')) {
                return false;
            }
        }
        return true;
    }

    private static String getEnvValue(String name, EnvSource envsrc) {
        String value;
        // A supplied EnvSource takes precedence, and its null answer is returned unchanged without
        // trying System.getenv.
        if (envsrc != null) {
            value = envsrc.getEnvironmentValue(name);
        } else {
            try {
                value = System.getenv(name);
            } catch (java.lang.Error e) {
                // System.getenv is unavailable: ask the shell to echo the variable
                try {
                    boolean windows = isWindows();
                    // A name that fails the check returns null before any process is started.
                    if (!isPlainVariableName(name, windows)) {
                        return null;
                    }
                    String varRef;
                    String osCmd;
                    String os1;
                    if (windows) {
                        // For name PATH this runs "cmd /c echo %PATH%" on Windows and "sh -c echo
                        // $PATH" elsewhere.
                        varRef = "%" + name + '%';
                        osCmd = "cmd";
                        os1 = "/c";
                    } else {
                        varRef = "$" + name;
                        osCmd = "sh";
                        os1 = "-c";
                    }
                    String[] envCmd = new String[3];
                    envCmd[0] = osCmd;
                    envCmd[1] = os1;
                    envCmd[2] = "echo " + varRef;
                    Process proc = Runtime.getRuntime().exec(envCmd);
                    InputStream stdout = proc.getInputStream();
                    int retcode = proc.waitFor();
                    // A non-zero exit code is reported on stderr and treated as an unset variable.
                    if (retcode != 0) {
                        System.err.println("c_system.get_env(" + name
                                + ") fails with system error code " + retcode);
                        return null;
                    }
                    byte[] stdOutOut = FileIoPlatform.readAndClose(stdout);
                    int len = stdOutOut.length;
                    // Strips a trailing LF; on Windows the byte before it is removed as well.
                    if (stdOutOut[len - 1] == 10) {
                        if (windows) {
                            value = new String(stdOutOut, 0, len - 2);
                        } else {
                            value = new String(stdOutOut, 0, len - 1);
                        }
                    } else {
                        value = new String(stdOutOut);
                    }
                } catch (java.lang.Exception exc) {
                    System.err.println("c_system.get_env(" + name + ") fails. Details:"
                            + exc.getMessage());
                    return null;
                }
            }
        }
        return value;
    }

    /**
     * Expands references of form &lt;percent&gt;SOME_VAR&lt;percent&gt; or
     * &lt;percent&gt;SOME_VAR:default&lt;percent&gt;.  The variable is looked up
     * in the supplied environment source, then in the system properties; the
     * fallback after the colon is used when neither has it.  Two adjacent
     * percent signs give a literal percent sign.
     */
    public static String expandEnv(String envName, EnvSource envsrc) {
        if (envName == null) {
            return null;
        }
        int slen = envName.length();
        // tokenStart is -1 outside a reference and otherwise the index just after the opening
        // percent sign.
        int tokenStart = -1;
        StringBuffer result = new StringBuffer(slen);
        for (int i = 0; i < slen; i++) {
            switch (envName.charAt(i)) {
                case '%':
                    if (tokenStart == -1) {
                        tokenStart = i + 1;
                    } else {
                        // A nonempty name is resolved, while an empty one, as in "x%%y", appends a
                        // single '%' to give "x%y".
                        if (i > tokenStart) {
                            String varName = envName.substring(tokenStart, i);
                            // Splits at the first colon: "%HOME:/tmp%" looks up HOME with "/tmp"
                            // as the fallback, and without a colon the fallback is "".
                            int pos = varName.indexOf(':');
                            String defaultValue = "";
                            if (pos >= 0) {
                                defaultValue = varName.substring(pos + 1);
                                varName = varName.substring(0, pos);
                            }
                            String value = getEnvValue(varName, envsrc);
                            // An unset variable is looked up as a system property of the same
                            // name, and the fallback is used only when that is missing too.
                            if (value == null) {
                                value = System.getProperty(varName, defaultValue);
                            }
                            result.append(value);
                        } else {
                            result.append('%');
                        }
                        tokenStart = -1;
                    }
                    break;
                default:
                    // Characters inside a reference are not copied here; they are taken by the
                    // substring when the closing percent sign is reached.
                    if (tokenStart == -1) {
                        result.append(envName.charAt(i));
                    }
                    break;
            }
        }
        // An unterminated reference is copied back including its percent sign, so "a%b" stays
        // "a%b".
        if (tokenStart != -1) {
            result.append(envName.substring(tokenStart - 1));
        }
        return result.toString();
    }
}
