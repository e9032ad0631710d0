/*
 * Sets up a connection through a proxy, either by a reflective handshake helper or by a
 * hand-written SOCKS5 exchange. run first creates hob.cuc.JSsocks by name and invokes its
 * doSocksHandshaking method. Then, when the proxy name is SOCKS and a target host is set, it sends
 * a SOCKS5 greeting offering no authentication, sends a CONNECT request by domain name, and reads
 * the full reply. connect decodes the stored proxy password into infoStore[2] before opening a
 * plain socket through HobPlatform. loadClass supplies the Class objects that run uses to build
 * the reflective method signature, and run keeps them in static fields.
 */
package hob.comm;

import eval.license.Base64Codec;
import hob.tools.FrameUtil;
import hob.tools.HobPlatform;
import java.awt.Frame;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Hashtable;

public final class ProxyConnector implements Runnable {

    /**
     * The reflective attempt and the SOCKS5 exchange each catch and log their own exceptions under
     * code 6010 with different tags, so a failure in the reflective call does not stop the SOCKS5
     * step from being tried.
     */
    public final void run() {
        String hostNeedingAuth = (String) ((Hashtable) null).get("host");
        Integer portNeedingAuth = (Integer) ((Hashtable) null).get("port");
        String name = null;

        // The frame is one of the handshake arguments, so the shared frame from FrameUtil is used
        // when none was set.
        if (frame == null) {
            frame = hob.tools.FrameUtil.getSharedFrame();
        }
        try {
            // The class is created by name with an empty constructor signature, so this class has
            // no compile-time reference to it.
            Object jssockshdl = hob.tools.HobPlatform.instantiate(
                "hob.cuc.JSsocks", new Class[]{  }, new Object[]{  });
            Class clazz = jssockshdl.getClass();
            // getMethod matches parameter types exactly, in this order: InputStream, OutputStream,
            // two Strings, Frame, String, two ints, String and Hashtable. Each Class is loaded
            // once and then read from its static field.
            Method meth = clazz.getMethod("doSocksHandshaking",
                new Class[] {
                    inputStreamClass == null ? (inputStreamClass = loadClass("java.io.InputStream")) : inputStreamClass,
                    outputStreamClass == null ? (outputStreamClass = loadClass("java.io.OutputStream")) : outputStreamClass,
                    stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass,
                    stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass,
                    frameClass == null ? (frameClass = loadClass("java.awt.Frame")) : frameClass,
                    stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass,
                    Integer.TYPE,
                    Integer.TYPE,
                    stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass,
                    hashtableClass == null ? (hashtableClass = loadClass("java.util.Hashtable")) : hashtableClass
                });
            // Arguments follow the same order as the signature, and the two int parameters are
            // passed boxed as Integer because Method.invoke unwraps them.
            meth.invoke(
                jssockshdl,
                new Object[] {
                    null /* InputStream */,
                    null /* OutputStream */,
                    null /* String */,
                    null /* String */,
                    frame,  /* Frame */
                    name, /* String */
                    new Integer(0), /* int */
                    new Integer(2), /* int */
                    null /* String */,
                    null /* Hashtable */
            });
        } catch (Exception _e) {
            // Reflection failures, including exceptions thrown inside the invoked method and
            // wrapped in InvocationTargetException, are logged here rather than rethrown.
            HobPlatform.logError(6010, _e, 6010, "WSP_AUTH");
        }

        // Try 2nd approach with SOCKS5 protocol
        if (name.equals("SOCKS") && hostNeedingAuth != null) {
            try {

                final int port = portNeedingAuth.intValue();
                final OutputStream out;
                final InputStream in;
                final String host = hostNeedingAuth;
                // Both 1024-byte scratch arrays are reused for every request and reply step below.
                final byte[] reply = new byte[1024];
                final byte[] requests = new byte[1024];
                final byte[] hostBytes;
                final DataInputStream in2;
                final int len; // bytes read for the greeting reply

                out = ((java.net.Socket)null).getOutputStream();
                in = ((java.net.Socket)null).getInputStream();

                /* 1. Socks5 greeting step */
                // version 5, one method offered: no authentication
                requests[0] = 5;
                // The greeting is three bytes: version 5, a method count of 1, then method 0.
                requests[1] = 1;
                requests[2] = 0;
                out.write(requests, 0, 3);
                out.flush();
                // A single read has to deliver at least the two greeting reply bytes, and only the
                // selected method in reply[1] is checked, not the version byte.
                len = in.read(reply);
                if (len == -1) { throw new Exception("Sock5 disconnects"); }
                if (len < 2) { throw new Exception("Sock5 response too short"); }
                if (reply[1] != 0) { throw new Exception("Sock5 authentication method not supported: " + reply[1]); }
                // reply [0] server socks version
                //       [1] selected authentication method
                //             0 = no authentication
                //             1 = GSSAPI
                //             2 = username/password
                //             0xFF no acceptable methods
                
                /* 2. Socks5 connect step */
                // CONNECT
                requests[0] = 5;
                // The command byte 1 and the reserved byte 0 follow the version byte.
                requests[1] = 1;
                requests[2] = 0;
                /* 1 = IPv4
                   3 = Domainname
                   4 = IPv6 */
                requests[3] = 3;
                // String.getBytes without arguments encodes the host with the platform default
                // charset.
                hostBytes = host.getBytes();
                // In domain-name form, one length byte precedes the name bytes, with no
                // terminator.
                requests[4] = (byte)hostBytes.length;
                System.arraycopy(hostBytes, 0, requests, 5, hostBytes.length);
                // The port goes out big-endian in two bytes, so 8080 (0x1F90) is written as 0x1F
                // then 0x90.
                requests[5 + hostBytes.length  ] = (byte) (port >> 8);
                requests[5 + hostBytes.length +1] = (byte) port;
                // The request is 4 header bytes, 1 length byte, the name and 2 port bytes, so a
                // 9-byte host gives 5 + 9 + 2 = 16 bytes.
                out.write(requests, 0, 5 + hostBytes.length + 2);
                out.flush();
                // the connect reply is read into the reply buffer
                in2 = new DataInputStream(in);
                // readFully blocks until all four header bytes arrive or throws EOFException,
                // unlike the single read used for the greeting.
                in2.readFully(reply, 0, 4);
                if (reply[1] != 0) { throw new Exception("Sock5 response Error: " + reply[1]); } // 0 = success
                // Skipping bound address and port from response
                if (reply[3] == (byte)0x01) { // 1 = IPv4
                    // The IPv4 bound address is 4 bytes and overwrites the header, which has
                    // already been checked.
                    in2.readFully(reply, 0, 4);
                } else if (reply[3] == (byte)0x03) { // 3 = Domainname
                    // The length byte is masked with 0xFF, so a byte such as 0x90 gives a count of
                    // 144 rather than a negative number.
                    in2.readFully(reply, 0, 1);
                    in2.readFully(reply, 0, reply[0] & 0xFF);
                } else {
                    // Any address type other than 1 or 3, IPv6 included, ends in this exception.
                    throw new Exception("Sock5: wrong Address Type");
                }
                // Reading the two bound-port bytes consumes the last part of the CONNECT reply.
                in2.readFully(reply, 0, 2);
                if (len == -1) { throw new Exception("Sock5 disconnects"); }
                if (len < 2) { throw new Exception("Sock5 response too short"); }
            } catch (Exception jzexp) {
                // This uses a separate tag from the reflective attempt, so the log shows which
                // step failed.
                HobPlatform.logError(6010, jzexp, 6010, "WSP_AUTH_SOCKS5");
            }
        }
    }

    /**
     * Filled from the shared frame on the first run when still null, and passed to the handshake.
     */
    private Frame     frame;
    /**
     * These Class objects are loaded on first use by loadClass and shared by all instances.
     */
    private static Class inputStreamClass;
    private static Class outputStreamClass;
    private static Class stringClass;
    private static Class frameClass;
    private static Class hashtableClass;

    /**
     * infoStore needs at least three slots: [0] user, [1] encoded password, and [2] receiving the
     * decoded password or an empty string. A decode failure throws before any socket is opened.
     */
    public static Socket connect(String[] infoStore, String host, int port) throws Throwable {
        String user = infoStore[0];
        String name = infoStore[1];
        // This one-element holder lets decodePassword hand back the decoded char array while its
        // boolean result signals success.
        char[][] rgpwd = new char[1][];
        rgpwd[0] = null;
    
        if (name != null && name.length() != 0) {
            if (!Base64Codec.decodePassword(name.toCharArray(), user.toCharArray(), rgpwd)) {
                throw new Exception("HTTP Proxy, Password ?");
            }
            infoStore[2] = new String(rgpwd[0]);
        } else {
            infoStore[2] = "";
        }
        try {
            // The returned frame is not used, and any Exception from the call is swallowed so it
            // cannot keep the socket from opening.
            FrameUtil.getSharedFrame();
        } catch (Exception exp1) {
            // ignored
        }

        return HobPlatform.openSocket(host, port);
    }

    /**
     * The checked ClassNotFoundException becomes NoClassDefFoundError with the same message. Being
     * an Error, it passes through the catch of Exception in run.
     */
    private static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
}
