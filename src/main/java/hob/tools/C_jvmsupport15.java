/*
 * Finds HTTP proxies through the default ProxySelector and, for port 443, opens a socket through a
 * given HTTP proxy by running an HTTPS connection whose socket factory is wrapped so its socket
 * can be taken back. findProxies appends host and Integer port pairs to the caller's vector;
 * openProxySocket returns the socket or null.
 */
package hob.tools;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import sun.net.www.protocol.https.HttpsURLConnectionImpl;

/**
 * This class is for JVM 2SE 1.5 Support.
 * 
 */
public class C_jvmsupport15 extends C_jvmsupport14 {

    @Override
    public final int findProxies(String hostname, int port, Vector proxyInfoVector)
            throws Exception {
        URL severUrl;
        // Port 443 makes the selector see an https URL; any other port uses http.
        if (port == 443)
            severUrl = new URL("https", hostname, "/");
        else
            severUrl = new URL("http", hostname, "/");
        ProxySelector selector = ProxySelector.getDefault();
        List proxies = selector.select(severUrl.toURI());
        // Counting from the starting size covers only pairs added here: 2 existing entries plus 4
        // added returns 4 / 2 = 2.
        final int offs = proxyInfoVector.size();
        for (Iterator i = proxies.iterator(); i.hasNext();) {
            Proxy proxy = (Proxy) i.next();
            // DIRECT and SOCKS entries are skipped; only HTTP proxies are returned.
            if (proxy.type() == Proxy.Type.HTTP) {
                InetSocketAddress isa = (InetSocketAddress) proxy.address();
                String pHost = isa.getHostName();
                int pPort = isa.getPort();
                proxyInfoVector.addElement(pHost);
                proxyInfoVector.addElement(new Integer(pPort));
            }
        }
        int numProxies = (proxyInfoVector.size() - offs);
        if (numProxies == 0)
            System.out.println("No HTTP Proxy detected");
        return numProxies / 2;
    }

    @Override
    public final Socket openProxySocket(String phost, int pport, String host, int port,
            boolean[] tried) {
        if (port == 443) { // https
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(phost, pport));
            TracingSslSocketFactory psf = null;
            try {
                String loc;
                if (port != 443)
                    loc = "https://" + host + ":" + port;
                else
                    loc = "https://" + host;
                URL url = new URL(loc);
                HttpsURLConnectionImpl urlConn = (HttpsURLConnectionImpl) url.openConnection(proxy);
                // The wrapper records the socket created during connect so getLastSocket can
                // return it.
                psf = new TracingSslSocketFactory(urlConn.getSSLSocketFactory());
                urlConn.setSSLSocketFactory(psf);
                urlConn.connect();
            } catch (Exception ex) {
                HobPlatform.logError(1, ex, 0, "get http_socks");
                if (psf != null)
                    psf.closeSocket();
                return null;
            }

            // The caller's flag is set only after connect succeeded; failures return null without
            // touching it.
            if (tried != null)
                tried[0] = true;
            return psf.getLastSocket();
        }
        return null;
    }

}
