package hob.tools;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Vector;

/**
 * This class is for JVM 2SE 1.4 Support. It uses undocumented class access for
 * proxy discovery !
 * 
 * 
 */
public class C_jvmsupport14 extends C_jvmsupport12 {
    /**
	 * find proxies for 1.4 jvm.
	 * 
	 * @param hostname
	 *            the host name we are trying to connect too...
	 * @param port
	 *            the port we are trying to access
	 * @param proxyInfoVector
	 *            A vector which will contain all the proxy informations, every
	 *            two entries of the vector are a proxyhostname and a proxyport.
	 * @return returns the number of proxy informations found. too low values
	 *         indicate no connection to the internet (request is bypassed). a
	 *         negative value indicates an error. 0 indicates a direct
	 *         connection.
	 * @throws Exception
	 *             any stray exception thrown must cause the client to terminate
	 *             as no more connections can be established...
	 */

    public int findProxies(String hostname, int port, Vector proxyInfoVector)
            throws Exception {

        // Temp JVM 1.4 API Stuff
        Class proxyService;
        Method getProxyInfosMethod;
        URL severUrl;
        Object proxyInfoArray[];

        // Temp variables for a proxy entry
        Object proxyInfoEntry;
        Class proxyInfo;

        // JVM 1.4 getProxyInfo isSocks
        Boolean isSocks;
        // JVM 1.4 getProxyInfo hostname, int port
        String proxy;
        Integer proxyPort;

        proxyService = Class.forName("com.sun.java.browser.net.ProxyService");
        getProxyInfosMethod = proxyService.getMethod("getProxyInfo",
                urlClass == null ? (urlClass = resolveClass("java.net.URL"))
                        : urlClass);

        severUrl = new URL("http", hostname, "/");

        proxyInfoArray = (Object[]) getProxyInfosMethod.invoke(null, severUrl);

        if (proxyInfoArray == null) {
            return 0;
        }
        if (proxyInfoArray.length == 0) {
            return 0;
        }
        for (int i = 0; i < proxyInfoArray.length; i++) {
            proxyInfoEntry = proxyInfoArray[i];
            if (proxyInfoEntry == null) {
                System.out.println("proxyInfo[" + i + "]= " + proxyInfoEntry);
                continue;
            }
            proxyInfo = proxyInfoEntry.getClass();
            isSocks = (Boolean) proxyInfo.getMethod("isSocks", null).invoke(
                    proxyInfoEntry, null);

            if (!isSocks.booleanValue()) {
                proxy = (String) proxyInfo.getMethod("getHost", null).invoke(
                        proxyInfoEntry, null);

                proxyPort = (java.lang.Integer) proxyInfo.getMethod("getPort",
                        null).invoke(proxyInfoEntry, null);

                proxyInfoVector.addElement(proxy);
                proxyInfoVector.addElement(proxyPort);
                return 1;
            }
        }
        return 0;
    }

    private static Class urlClass;

    private static Class resolveClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
};
