package hob.tools;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Vector;

/**
 * This class is for JVM 2SE 1.2 Support. It uses undocumented class access for
 * proxy discovery !
 * 
 * 
 */
public class C_jvmsupport12 extends ProxyFinder {

    /**
	 * find proxies for 1.2 jvm version.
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

        // Sun plugin class: get default proxy handler
        Class protocolPluginProxyHandlerClass;
        Method getDefaultProxyHandlerMethod;

        Object protocolPluginProxyHandler;

        // Get help from plugin getProxyInfo: get proxy info
        Method getProxyInfoMethod;
        URL severUrl;
        Object proxyInfo;

        // Sun plugin/proxyBean/System.out values
        String pluginProxy;
        Integer pluginProxyPort;

        // try to use the plugin
        protocolPluginProxyHandlerClass = Class
                .forName("sun.plugin.protocol.PluginProxyHandler");

        // use plugin part if possible
        // Get plugin default proxy handler
        getDefaultProxyHandlerMethod = protocolPluginProxyHandlerClass
                .getMethod("getDefaultProxyHandler", null);

        // statically invoke the getDefaultProxyHandler method to get the
        // protocolplugin proxy handler:
        protocolPluginProxyHandler = getDefaultProxyHandlerMethod.invoke(null,
                null);
        if (protocolPluginProxyHandler == null) {
            return 0;
        }

        // we got something, so use data
        // get proxy info from the plugin proxy handler
        getProxyInfoMethod = protocolPluginProxyHandler.getClass().getMethod(
                "getProxyInfo",
                urlClass == null ? (urlClass = loadClass("java.net.URL"))
                        : urlClass);
        severUrl = new URL("http", hostname, "/");
        proxyInfo = getProxyInfoMethod.invoke(protocolPluginProxyHandler,
                severUrl);

        if (proxyInfo == null) {
            return 0;
        }
        // if proxy info seems available:
        pluginProxy = (String) proxyInfo.getClass().getMethod("getProxy", null)
                .invoke(proxyInfo, null);
        if (pluginProxy == null) {
            return 0;
        }
        pluginProxyPort = (java.lang.Integer) proxyInfo.getClass().getMethod(
                "getPort", null).invoke(proxyInfo, null);

        // return one http proxy
        proxyInfoVector.addElement(pluginProxy);
        proxyInfoVector.addElement(pluginProxyPort);
        return 1;
    }

    private static Class urlClass;

    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
};
