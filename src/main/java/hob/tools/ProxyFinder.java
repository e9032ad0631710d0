/*
 * A static initialiser picks one proxy-discovery object by Java version, loading subclasses by
 * name and falling back to this base class when loading fails; getInstance hands out that shared
 * choice. The base findProxies asks the native Hobjni helper for proxy and bypass strings for a
 * URL built from the port's scheme. It returns 0 on a bypass match, otherwise appends host and
 * Integer port pairs to the caller's vector. openProxySocket here always returns null.
 */
package hob.tools;

import hob.comm.Hobjni;

import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is solely an interface to determine which implementation class has
 * to be instantiated depending on the jvm level. The instance is always created
 * statically and initialized as ProxyFinder, C_jvmsupport12, C_jvmsupport14 or
 * C_jvmsupport15. (jvmsupport12 if 1.2 or 1.3, jvmsupport14 if 1.4, jvmsupport15
 * if 1.5 or later). Anyway, other JVM's than SUN JVM 1.2 to 1.5 keep compatible
 * with the default ProxyFinder class.
 * 
 * 
 */
public class ProxyFinder {

    public int findProxies(String hostname, int port, Vector proxyInfoVector)
            throws Exception {

        // Only jvmVendor 0 uses the native lookup; any other value returns -1, the error result.
        if (HobPlatform.jvmVendor != 0)
            return -1;

        // get the underlying microsoft api find proxy
        {
            String str = "socks://";
            switch (port) {
                case 443:
                    str = "https://";
                    break;
                case 80:
                    str = "http://";
                    break;
                case 21:
                    str = "ftp://";
                    break;
                case 70:
                    str = "gopher://";
                    break;
            }
            str += hostname;

            // The result is read at index 0 for proxies, 1 for bypass entries and 2 for the
            // printed line, so it needs at least three entries.
            String[] proxyInformations = (new Hobjni(
                    HobPlatform.homeDir)).getProxyServer(str);
            System.out.println("MS HTTP Proxy: " + proxyInformations[2]);

            String proxyPortExtra = null;
            // A null or empty proxy string means a direct connection, reported as 0.
            if (proxyInformations[0] == null || proxyInformations[0].length() == 0)
                return 0;

            // Parse the MS HTTP Proxy information
            String proxyHost = null;
            // Parses host[:port[;rest]], defaulting the port to 8080 and keeping text after the
            // semicolon: "p1:3128;p2:80" gives p1/3128 with rest "p2:80". A non-numeric port makes
            // parseInt throw out of findProxies.
            int colon = proxyInformations[0].indexOf(":");
            int proxyPort = 8080;

            if (colon == -1) {
                proxyHost = proxyInformations[0];
            } else {
                proxyHost = proxyInformations[0].substring(0, colon);
                int semiColon = proxyInformations[0].indexOf(";", colon + 1);
                if (semiColon == -1) {
                    String portTxt = proxyInformations[0].substring(colon + 1,
                            proxyInformations[0].length());
                    proxyPort = Integer.parseInt(portTxt);

                } else {
                    String portTxt = proxyInformations[0].substring(colon + 1,
                            semiColon);
                    proxyPort = Integer.parseInt(portTxt);
                    proxyPortExtra = proxyInformations[0].substring(
                            semiColon + 1, proxyInformations[0].length());
                }
            }

            // Bypass entries are split on spaces and semicolons, and any match returns 0 before
            // the vector is touched.
            if (proxyInformations[1] != null && proxyInformations[1].length() > 0) {

                // Parse the MS HTTP Proxy bypass list
                StringTokenizer st = new StringTokenizer(proxyInformations[1], " ;", false);
                while (st.hasMoreElements()) {
                    System.out.println("MS HTTP Bypass connect to '" + hostname + ":" + port + "'");
                    String bypAddr = st.nextToken();
                    int astericsPos = bypAddr.indexOf('*');
                    // Without '*' the entry must equal the host name exactly, case included.
                    if (astericsPos == -1) {
                        // exact host name
                        if (hostname.equals(bypAddr)) {
                            return 0;
                        }
                    } else {
                        // wildcard, e.g. "*.example" or a prefix pattern
                        String bypPrefix = bypAddr.substring(0, astericsPos);
                        String bypSuffix = bypAddr.substring(
                                astericsPos + 1, bypAddr.length());
                        // The first '*' splits prefix and suffix, and the length check stops them
                        // overlapping: "*.corp" matches "a.corp", but "ab*ba" rejects "aba" since
                        // 3 < 4.
                        if (hostname.length() >= bypPrefix.length() + bypSuffix.length()
                                && hostname.startsWith(bypPrefix)
                                && hostname.endsWith(bypSuffix)) {
                            return 0;
                        }
                    }
                }
            }
            if (proxyHost == null) {
                return 0;
            }
            proxyInfoVector.addElement(proxyHost);
            proxyInfoVector.addElement(new Integer(proxyPort));

            // Remaining entries are parsed the same way: rest "p2:80;p3" adds p2/80, then p3/8080.
            while (proxyPortExtra != null && proxyPortExtra.length() != 0) {
                colon = proxyPortExtra.indexOf(":");
                proxyPort = 8080;

                if (colon == -1) {
                    // case "myProxy:8080;myotherproxy"
                    proxyHost = proxyPortExtra;
                    proxyPortExtra = null;
                } else {
                    proxyHost = proxyPortExtra.substring(0, colon);
                    int semiColon = proxyPortExtra.indexOf(";", colon + 1);
                    if (semiColon == -1) {
                        // case "myProxy:8080"
                        String portTxt = proxyPortExtra.substring(
                                colon + 1, proxyPortExtra.length());
                        proxyPort = Integer.parseInt(portTxt);
                        proxyPortExtra = null;
                    } else {
                        String portTxt = proxyPortExtra.substring(
                                colon + 1, semiColon);
                        proxyPort = Integer.parseInt(portTxt);
                        proxyPortExtra = proxyPortExtra.substring(
                                semiColon + 1, proxyPortExtra.length());
                    }
                }

                proxyInfoVector.addElement(proxyHost);
                proxyInfoVector.addElement(new Integer(proxyPort));
            }
            // Halves the vector's whole size, so pairs present before the call are counted too.
            return proxyInfoVector.size() / 2;
        }
    }

    /**
     * Assigned once by the static block below and shared by every getInstance caller.
     */
    private static final ProxyFinder instance;

    static {
        // static initialisation
        int jvmLevel = parseVersion(System.getProperty("java.version"));
        ProxyFinder pf;
        // Newest candidate first, falling through when loading returns null: level 0x01080024
        // tries C_jvmsupport15, then C_jvmsupport14, then C_jvmsupport12.
        if (jvmLevel >= 0x01050000 // 1.5
                && (pf = loadProvider("hob.tools.C_jvmsupport15")) != null)
            instance = pf;
        else if (jvmLevel >= 0x01040000 // 1.4
                && (pf = loadProvider("hob.tools.C_jvmsupport14")) != null)
            instance = pf;
        else if (jvmLevel >= 0x01020000 // 1.2
                && (pf = loadProvider("hob.tools.C_jvmsupport12")) != null)
            instance = pf;
        else
            instance = new ProxyFinder();
    }

    /**
     * Packs up to four numbers split on '.', '_' and '-' into one byte each from the top:
     * "1.8.0_292" becomes 0x01080024, since 292 & 0xff is 36.
     */
    private static int parseVersion(String versionStr) {
        int result = 0;
        StringTokenizer st = new StringTokenizer(versionStr, "._-");
        int n = 24;
        while (n >= 0 && st.hasMoreElements()) {
            String tok = st.nextToken();
            try {
                // A non-numeric token leaves its byte zero but still uses up a slot.
                result |= (Integer.parseInt(tok) & 0xff) << n;
            } catch (Exception ex) {
                System.err.println("Parsing failed: " + versionStr);
            }
            n -= 8;
        }
        return result;
    }

    /**
     * Any failure to find, instantiate or cast yields null, letting the static block try the next
     * candidate.
     */
    private static ProxyFinder loadProvider(String className) {
        try {
            return (ProxyFinder) Class.forName(className).newInstance();
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * get a ProxyFinder for the current JVM.
     * 
     * @return a ProxyFinder matching the current jvm level.
     */
    public static ProxyFinder getInstance() {
        return instance;
    }

    /**
     * C_jvmsupport15 overrides this for port 443.
     */
    public Socket openProxySocket(String phost, int pport, String host, int port,
            boolean[] tried) {
        return null;
    }

}
