/*
 * Opens an HTTP CONNECT tunnel through a proxy over caller-supplied streams and answers 407
 * challenges with Basic or NTLM authentication. connect is called repeatedly. The first call sends
 * a plain CONNECT and, on 407, records the method in static authState/authMethod; later calls go
 * to Http_Basic_Auth or NTLM_Auth. The static fields are shared by every instance, so a new
 * connection resumes the handshake where the last one stopped, and credentials that succeeded are
 * reused. sendAndReceive returns only response headers, consumes any body, and records whether the
 * proxy asked to close the connection.
 */
package hob.comm;

import eval.license.Base64Codec;
import hob.tools.HOBException;
import hob.tools.HobPlatform;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Hashtable;

/**
 * This class establishes the connection to the HTTP Proxy.
 */

public final class HttpProxyTunnel
{
    /**
     * Holds the "user:password" string that last produced a 200; connect prefers it over the UP
     * parameter.
     */
    private static String authenticatedUser = null;
    private boolean retryRequired = false;
    /**
     * 0 before any 407; 1 for Basic; 2 when the NTLM negotiate step must be sent; 3 when the proxy
     * closed after negotiate, so the stored challenge is used on the next call.
     */
    private static int authState = 0;
    /**
     * 0 selects Http_Basic_Auth and 1 selects NTLM_Auth in later connect calls.
     */
    private static int authMethod = 0;
    private DataInputStream input;
    private DataOutputStream output;
    /**
     * Ends with an empty line, so it must be appended last to close every request header block.
     */
    private static String proxyHeaders =
        "Proxy-Connection: Keep-alive\r\n"
            + "User-Agent: Acme Gateway 060209 \r\n\r\n";
    private boolean closeRequested = false;
    /**
     * Keeps the negotiate response headers so the NTLM challenge can still be parsed after the
     * proxy forced a reconnect.
     */
    private String negoMsg = "";
    /**
     * Output holders for Base64Codec: bReq[0] receives the bytes and bRLen[0] their length, shared
     * by every encode and decode in this instance.
     */
    private int[] bRLen = new int[1];
    private byte[][] bReq = new byte[1][];
    /**
     * Changes only when a response carries a Connection header; otherwise it keeps its last value.
     */
    private boolean connectionClosed;
    /**
     * Cached Class objects for the reflective ComputeNTLM constructor lookup, filled on first use.
     */
    private static Class stringClass;
    private static Class byteArrayClass;

    public final boolean getConnectionClosed()
    {
        return connectionClosed;
    }

    /**************************************************************************
     * Sends the CONNECT request and authenticates if required. Returns: 0 success, 1 retry
     * for this connection (user info needed), 2 new request on this connection required
     *************************************************************************/

    public final Integer connect(DataInputStream input, DataOutputStream output,
        Hashtable paramAll)
        throws java.lang.Throwable
    {

        // Parameters read: UP ("user:password"), CN (computer name), DN (domain name) and HOST
        // (target put after CONNECT).
        String userPass = (String) (paramAll.get("UP"));

        String ComputerName;
        if ((ComputerName = (String) (paramAll.get("CN"))) == null || ComputerName.length() == 0)
        {
            System.out.println("HTTPProxy: Computer name is null, set to 'computer'");
            ComputerName = "computer";
        }
        String DomainName;

        if ((DomainName = (String) (paramAll.get("DN"))) == null || DomainName.length() == 0)
        {
            System.out.println("HTTPProxy: Domain name is null, set to 'domain'");
            DomainName = "domain";
        }

        // build request header
        String hostName = (String) (paramAll.get("HOST"));
        StringBuffer http_connect = new StringBuffer();
        http_connect.append("CONNECT ");
        http_connect.append(hostName);
        http_connect.append(" HTTP/1.0\r\n");
        String httpConnect = http_connect.toString();

        this.input = input;
        this.output = output;
        // A single space stands in for absent credentials, so hasColon reports them missing and
        // the caller gets 1.
        if (userPass == null)
            userPass = " ";
        String tmpUserPass =
            (authenticatedUser != null ? authenticatedUser : userPass);

        closeRequested = false;

        if (authState == 0) // first request
        {
            String request = httpConnect + proxyHeaders;
            String rspBuf = sendAndReceive(request);
            if (rspBuf == null)
                throw new HOBException(6005, "HTTP Proxy");
            // Characters 8 to 19 hold the status code after "HTTP/1.x". For example, "HTTP/1.0 407
            // Proxy…" yields " 407 Proxy A", which contains "407 ".
            String http_construct = rspBuf.substring(8, 20);

            if (http_construct.indexOf("200 ") != -1)
                return new Integer(0);
            /* HTTP Proxy Authorisation required */
            else if (http_construct.indexOf("407 ") != -1)
            {
                if (rspBuf.indexOf("Proxy-Authenticate: Basic") != -1)
                {
                    //basic auth
                    authMethod = 0;
                    authState = 1;
                    closeRequested = false;
                    // Returns 1 when no "user:password" is available yet, and 2 when credentials
                    // exist so the caller sends the authenticated request next.
                    return new Integer(!hasColon(tmpUserPass) ? 1 : 2);
                }
                else if (rspBuf.indexOf("Proxy-Authenticate: NTLM") != -1)
                {
                    authMethod = 1;
                    authState = 2;
                    closeRequested = false;
                    return new Integer(!hasColon(tmpUserPass) ? 1 : 2);
                }
                else
                    /* neither Basic nor NTLM authentication offered */
                {
                    System.out.println("HTTP PROXY ERROR: /n" + rspBuf);
                    throw new HOBException(6004, "HTTP Proxy");
                }
            }
            else
            {
                System.out.println("HTTP PROXY ERROR: /n" + rspBuf);
                throw new HOBException(6005, "HTTP Proxy");
            }
        }
        else //isSecondReq
        {
            boolean oldRetry = retryRequired;
            if (authMethod == 0)
                return Http_Basic_Auth(httpConnect, tmpUserPass);
            else if (authMethod == 1)
                return (NTLM_Auth(httpConnect, tmpUserPass, DomainName, ComputerName));
            else
                throw new HOBException(6004, "HTTP Proxy");
        }
    }

    /**
     * Reads raw bytes up to and including LF, mapping each byte to one char. It throws on end of
     * stream even if part of a line was read.
     */
    private static String readLine(InputStream in) throws IOException
    {
        StringBuffer buf = new StringBuffer();
        int ch;
        while ((ch = in.read()) >= 0)
        {
            buf.append((char) ch);
            if (ch == '\n')
                break;
        }
        if (ch < 0)
        {
            throw new IOException("EOF reached");
        }

        String tmp = buf.toString();
        return tmp;
    }

    /**
     * Loops until exactly len bytes are in buf, or throws "incomplete data" if the stream ends
     * first. With len 0 it returns at once.
     */
    private static void readFully(InputStream in, byte[] buf, int len) throws IOException
    {
        int off = 0;
        int len2 = len;
        int count;

        while ((count = in.read(buf, off, len2)) > 0)
        {
            off += count;
            len2 -= count;
            if (len2 <= 0)
                break;
        }
        if (len2 > 0)
        {
            throw new IOException("incomplete data");
        }
    }

    private static boolean hasColon(String str)
    {
        if (str.indexOf(':') == -1)
            return false;

        return true;
    }

    /**
     * Writes the request in the platform charset and reads the header byte by byte up to the blank
     * line. It then drains a Content-Length or chunked body. Only the header text is returned, and
     * any exception yields null. An end of stream or read timeout stops header reading early with
     * whatever arrived.
     */
    private String sendAndReceive(String request)
    {
        StringBuffer buf = new StringBuffer();
        String rspBuf;

        try
        {

            output.write(request.getBytes());

            /* read the header up to the empty line */
            char ch;
            boolean newline = false;
            while (true)
            {
                // The blank-line test runs only just after a newline, so the growing buffer is
                // checked once per line rather than once per byte.
                if (newline)
                {
                    if ((rspBuf = buf.toString()).endsWith("\r\n\r\n")
                        || rspBuf.endsWith("\n\n"))
                        break;
                    else
                        newline = false;
                }

                try
                {
                    int tmp;
                    if ((tmp = input.read()) != -1)
                    {
                        if ((ch = (char) tmp) == '\n')
                            newline = true;
                        buf.append(ch);
                    }
                    else
                    {
                        System.out.println("HTTP PROXY end of stream");
                        break;
                    }
                } catch (InterruptedIOException ex1)
                {
                    System.out.println("HTTP PROXY Timeout");
                    break;
                }
            }
            rspBuf = buf.toString();

            /* check for (Proxy-)Connection: close */
            int startpos;
            // 11 is the length of "Connection:". The first match may sit inside
            // "Proxy-Connection:".
            if ((startpos = rspBuf.indexOf("Connection:")) != -1)
            {
                String tmp =
                    rspBuf.substring(startpos + 11, findLineEnd(rspBuf, startpos + 11))
                        .trim();
                if (tmp.toLowerCase().indexOf("close") != -1)
                {
                    closeRequested = true;
                    connectionClosed = true;
                }
                else
                {
                    closeRequested = false;
                    connectionClosed = false;
                }
            }

            startpos = rspBuf.indexOf("Content-Length:");
            if (startpos == -1)
            {
                /*
                 * If the body is sent as a sequence of chunks, a Transfer-Encoding: chunked field-value
                 * is added as the transfer-length of the message.
                 */
                if ((startpos = rspBuf.indexOf("Transfer-Encoding:")) >= 0)
                {
                    // 18 is the length of "Transfer-Encoding:"; the value runs to the next LF.
                    int endpos = rspBuf.indexOf('\n', startpos += 18);
                    if (endpos < 0)
                    {
                        throw new HOBException(6002, "invalid header");
                    }
                    String tmp = rspBuf.substring(startpos, endpos).trim();

                    if (tmp.equalsIgnoreCase("Chunked"))
                    {
                        // Chunk data is gathered here but not returned; reading it only keeps the
                        // stream positioned after the response.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] readBuffer = new byte[1024];
                        int chunksize;
                        String tmpstr;

                        do
                        {
                            // Each size line is hex; for example "1a" gives 26 bytes. A size of 0
                            // is the last chunk and ends the do-while.
                            chunksize = Integer.parseInt(readLine(input).trim(), 16);
                            if (chunksize < 0)
                            {
                                throw new HOBException(6002, "invalid chunked packet");
                            }
                            int remaining = chunksize;
                            // Reads the chunk in slices of at most 1024 bytes; for example, 2500
                            // is read as 1024, 1024 and 452.
                            while (remaining > 0)
                            {
                                int part = Math.min(remaining, readBuffer.length);
                                readFully(input, readBuffer, part);
                                baos.write(readBuffer, 0, part);
                                remaining -= part;
                            }

                            // Every chunk, including the final zero-size one, must be followed
                            // directly by an empty line.
                            tmpstr = readLine(input);
                            if (!tmpstr.equals("\r\n") && !tmpstr.equals("\n"))
                            {
                                throw new HOBException(6002, "invalid chunked packet");
                            }
                        } while (chunksize != 0);
                    }
                }
            }
            else
            // skip the body given by Content-Length
            {
                // 15 is the length of "Content-Length:"; the decimal value is taken up to the line
                // end.
                startpos += 15;
                int here = findLineEnd(rspBuf, startpos);
                String conLen = rspBuf.substring(startpos, here).trim();
                int iConLen = 0;

                try
                {
                    iConLen = Integer.valueOf(conLen, 10).intValue();
                } catch (Exception caughtException)
                {
                    HobPlatform.logError(0, caughtException, 0,
                        "HTTP PROXY Content Length Exception");
                    return null;
                }

                input.skipBytes(iConLen);

            }

        } catch (Exception caughtException)
        {
            HobPlatform.logError(0, caughtException, 0, "HTTP PROXY sendRecHTTP Exception");
            return null;
        }

        return rspBuf;
    }

    /**
     * Builds the Base64 NTLM authenticate message. ComputeNTLM is created reflectively and fills
     * lmResponse and ntResponse from the password and the decoded challenge. A 64-byte header of
     * length/offset fields follows, then domain, user, workstation, LM and NT responses. Example:
     * domain CORP, user bob, workstation PC1 give offsets 64, 72, 78, 84, 108, and 132 for the
     * session key. The encoded length is left in bRLen[0].
     */
    private byte[] buildNtlmAuthMessage(String workStation, String userName,
        String passwd, String Domain, byte[] challenge) throws Exception
    {

        byte[] ntResponse = new byte[24];
        byte[] lmResponse = new byte[24];

        try
        {
            // Looks up the (String, byte[], byte[], byte[]) constructor; "[B" is the JVM name of
            // byte[].
            HobPlatform
                .instantiate(
                    "hob.comm.ComputeNTLM",
                    new Class[]{
                            stringClass == null ? (stringClass =
                                loadClass("java.lang.String")) : stringClass,
                            byteArrayClass == null ? (byteArrayClass =
                                loadClass("[B")) : byteArrayClass,
                            byteArrayClass == null ? (byteArrayClass =
                                loadClass("[B")) : byteArrayClass,
                            byteArrayClass == null ? (byteArrayClass =
                                loadClass("[B")) : byteArrayClass},
                    new Object[]{passwd, challenge, lmResponse, ntResponse});
        } catch (Exception e)
        {  
        	HobPlatform.logError(0, e, 0, "Cannot load hob.comm.ComputeNTLM");
        	throw e;
        }

        // Domain and workstation are uppercased before lengths are taken; the user name keeps its
        // case.
        Domain = Domain.toUpperCase();
        workStation = workStation.toUpperCase();

        short LM_Response_Len = 24;
        short NT_Response_Len = 24;
        short Domain_Len = (short) (2 * Domain.length());
        short WorkStation_Len = (short) (2 * workStation.length());
        short User_Len = (short) (2 * userName.length());

        short Domain_Offset = (short) (64); // 32 + 32
        short User_Offset = (short) (Domain_Offset + Domain_Len);
        short WorkStation_Offset = (short) (User_Offset + User_Len);
        short LM_Response_Offset = (short) (WorkStation_Offset + WorkStation_Len);
        short NT_Response_Offset = (short) (LM_Response_Offset + LM_Response_Len);
        short EncryptedRandomSessionKey_Offset =
            (short) (NT_Response_Offset + NT_Response_Len);

        ByteArrayOutputStream bufT = new ByteArrayOutputStream(1024);
        DataOutputStream dos = new DataOutputStream(bufT);
        dos.writeBytes("NTLMSSP\0");
        // writeShort is big-endian, so the constant is written byte-swapped to get little-endian
        // bytes, as swapShortBytes does for the computed fields.
        dos.writeShort(0x0300);
        dos.writeShort(0x0000);
        dos.writeShort(swapShortBytes(LM_Response_Len));
        dos.writeShort(swapShortBytes(LM_Response_Len));
        dos.writeShort(swapShortBytes(LM_Response_Offset));
        dos.writeShort(0x0000);
        dos.writeShort(swapShortBytes(NT_Response_Len));
        dos.writeShort(swapShortBytes(NT_Response_Len));
        dos.writeShort(swapShortBytes(NT_Response_Offset));
        dos.writeShort(0x0000);
        dos.writeShort(swapShortBytes(Domain_Len));
        dos.writeShort(swapShortBytes(Domain_Len));
        dos.writeShort(swapShortBytes(Domain_Offset));
        dos.writeShort(0x0000);
        dos.writeShort(swapShortBytes(User_Len));
        dos.writeShort(swapShortBytes(User_Len));
        dos.writeShort(swapShortBytes(User_Offset));
        dos.writeShort(0x0000);
        dos.writeShort(swapShortBytes(WorkStation_Len));
        dos.writeShort(swapShortBytes(WorkStation_Len));
        dos.writeShort(swapShortBytes(WorkStation_Offset));
        dos.writeShort(0x0000);
        // Zero length and maximum length for the session key field, whose offset points just past
        // the NT response.
        dos.writeInt(0x0000);
        dos.writeShort(swapShortBytes(EncryptedRandomSessionKey_Offset));
        dos.writeShort(0x0000);
        dos.writeShort(0x0000);
        dos.writeShort(0x0000);

        int issety;

        // Each char is written as two little-endian bytes (UTF-16LE), matching the doubled lengths
        // computed above.
        for (issety = 0; issety < Domain.length(); issety++)
            dos.writeShort(swapShortBytes((short) Domain.charAt(issety)));

        for (issety = 0; issety < userName.length(); issety++)
            dos.writeShort(swapShortBytes((short) userName.charAt(issety)));

        for (issety = 0; issety < workStation.length(); issety++)
            dos.writeShort(swapShortBytes((short) workStation.charAt(issety)));

        dos.write(lmResponse);
        dos.write(ntResponse);
        dos.flush();

        byte[][] bytes_requ = new byte[1][];
        Base64Codec.encode(bufT.toByteArray(), bufT.size(), bytes_requ, bRLen);
        return bytes_requ[0];
    }

    /**
     * Swaps the two bytes; for example 0x0018 becomes 0x1800, which writeShort emits as 18 00.
     */
    private static short swapShortBytes(short value)
    {
        int high = value << 8 & 0xFF00;
        int low = value >>> 8 & 0xFF;
        return (short) (low | high);
    }

    /**
     * Returns the index of the LF, or of the CR just before it, so the result excludes the line
     * break; it returns -1 when no LF follows.
     */
    private static int findLineEnd(String buf, int startpos)
    {
        int here = buf.indexOf('\n', startpos);
        if (here > 0 && buf.charAt(here - 1) == '\r')
            return here - 1;
        return here;
    }

    /**
     * <p>
     * Description: Makes HTTP Basic authentication
     * </p>
     * returns:
     * <ul>
     * <li>1: retry for this connection
     * <li>2: new request on this connection required
     * <li>0: success
     * </ul>
     * @throws Throwable
     */
    
    private Integer Http_Basic_Auth(String httpConnect, String tmpUserPass) throws Throwable
    {
        // If the previous response asked to close, returns 2 without sending, so the caller
        // reconnects and calls again.
        authMethod = 0;
        authState = 1;
        if (closeRequested)
        {
            closeRequested = false;
            return new Integer(2);
        }

        // user info is needed
        if (!hasColon(tmpUserPass))
        {
            retryRequired = true;
            return new Integer(1);
        }

        retryRequired = false;

        /* handle username:password */
        byte[] tmpArr = tmpUserPass.getBytes();
        Base64Codec.encode(tmpArr, tmpArr.length, bReq, bRLen);
        tmpArr = null;
        String ProxyAuthenticationRequest =
            "Proxy-Authorization: Basic "
                + new String(bReq[0], 0, bRLen[0]);

        /* HTTPStdHeaders */
        StringBuffer request = new StringBuffer();
        request.append(httpConnect);
        request.append(ProxyAuthenticationRequest);
        request.append("\r\n");
        request.append(proxyHeaders);

        String httpRead;
        if ((httpRead = sendAndReceive(request.toString())) == null)
        {
            retryRequired = true;
            return new Integer(1);
        }
        String http_construct = httpRead.substring(8, 20);
        if (http_construct.indexOf("200 ") != -1)
        {
            // Caches the credentials so later connect calls use them instead of the UP parameter.
            authenticatedUser = tmpUserPass;
            return new Integer(0);
        }
        else if (http_construct.indexOf("407 ") != -1)
        {
            retryRequired = true;
            return new Integer(1);
        }
        else
        {
            System.out.println("HTTP PROXY Error: \n" + httpRead);
            throw new HOBException(6005, "HTTP Proxy");
        }

    }

    /**
     * Makes NTLM authentication; returns the same codes as Http_Basic_Auth.
     */
    private Integer NTLM_Auth(String httpConnect, 
        String tmpUserPass,
        String domainName, 
        String computerName) throws Throwable
    {
        authMethod = 1;
        System.out.println("HTTPProxy.NTLM_Auth() State:" + authState); //DEBUG
        
        if (authState == 0)
        {
            authState = 2;
            if (closeRequested)
            {
                closeRequested = false;
                return new Integer(2);
            }
        }

        // user info is needed
        if (!hasColon(tmpUserPass))
        {
            retryRequired = true;
            return new Integer(1);
        }


        // Sends the negotiate message: 32-byte header, then workstation at offset 0x20 and domain
        // right after it, as single-byte text.
        if (authState == 2) // negotiate phase
        {
            int flags1;
            short Domain_Len =
            0;
        short WorkStation_Len =
            0;
        short WorkStation_Offset =
            0;
        short Domain_Offset =
            0;
        if (domainName != null)
        {
            domainName = domainName.toUpperCase();
            computerName = computerName.toUpperCase();
            Domain_Len =
                (short) domainName.length();
            WorkStation_Len =
                (short) computerName.length();
            WorkStation_Offset =
                (short) 0x20;
            Domain_Offset =
                (short) (WorkStation_Len + 0x20);
            flags1 = 0xb203;
        }
        else
        {
            flags1 = 0x8303;
        }
        ByteArrayOutputStream bufT = new ByteArrayOutputStream(1024);
        DataOutputStream dos = new DataOutputStream(bufT);
        dos.writeBytes("NTLMSSP\0");
        dos.writeShort(0x0100);
        dos.writeShort(0x0000);
        dos.writeShort(swapShortBytes((short) flags1));
        dos.writeShort(0x0000);
        dos.writeShort(swapShortBytes(Domain_Len));
        dos.writeShort(swapShortBytes(Domain_Len));
        dos.writeShort(swapShortBytes(Domain_Offset));
        dos.writeShort(0x0000);
        dos.writeShort(swapShortBytes(WorkStation_Len));
        dos.writeShort(swapShortBytes(WorkStation_Len));
        dos.writeShort(swapShortBytes(WorkStation_Offset));
        dos.writeShort(0x0000);
        if (WorkStation_Len > 0)
            dos.write(computerName.getBytes());
        if (Domain_Len > 0)
            dos.write(domainName.getBytes());

        dos.flush();

        byte[][] bytes_requ = new byte[1][];
        Base64Codec.encode(bufT.toByteArray(), bufT.size(), bytes_requ, bRLen);
        byte[] bytes_requ2 = bytes_requ[0];

        String ProxyAuthenticationRequest =
            "Proxy-Authorization: NTLM " + new String(bytes_requ2, 0, bRLen[0]);
        String httpNegotiate;
        String request =
            httpConnect + ProxyAuthenticationRequest + "\r\n" + proxyHeaders;
        if ((httpNegotiate = sendAndReceive(request)) == null)
        {
            System.out.println("HTTP PROXY negotiate return null");
            return new Integer(2);
        }
        negoMsg = httpNegotiate;
        // If the proxy closes after negotiate, state 3 makes the next call skip this phase and
        // parse the challenge saved in negoMsg.
        if (closeRequested)
        {
            authState = 3;
            closeRequested = false;
            return new Integer(2);
        }
        } //hasToNegotiate
        authMethod = 1;

        int colPos = -1;
        if ((colPos = tmpUserPass.indexOf(':')) == -1)
        {
            retryRequired = true;
            return new Integer(1);
        }
        String userName = tmpUserPass.substring(0, colPos);
        String passwd = tmpUserPass.substring(colPos + 1, tmpUserPass.length());

        int messEnd = 0;

        // 24 is the length of "Proxy-Authenticate: NTLM"; the extra 1 below skips the space before
        // the Base64 text.
        int messStart = negoMsg.indexOf("Proxy-Authenticate: NTLM");
        if (messStart == -1)
            throw new HOBException(6004, "HTTP Proxy");
        messStart += 24;
        messEnd = findLineEnd(negoMsg, messStart);
        if (messEnd <= messStart)
            throw new HOBException(6004, "HTTP Proxy no challenge received!");
        String message = negoMsg.substring(messStart + 1, messEnd);

        byte[] tmpArr = message.getBytes("8859_1");
        int temp_len = message.length();

        Base64Codec.decode(tmpArr, temp_len, bReq, bRLen);

        byte[] temp = bReq[0];
        // The decoded challenge must be at least 32 bytes with type 2 at byte 8.
        if (temp == null || temp.length < 32 || temp[8] != 0x02)
            throw new HOBException(6004, "HTTP Proxy");

        // target name from the challenge message
        int TmpI = temp[12];
        int post = Base64Codec.getInt(temp, 16);

        if (TmpI > 0)
        {
            if (post < 0 || post > temp.length - TmpI)
                throw new HOBException(6004, "HTTP Proxy");
            domainName = new String(temp, post, TmpI, "UTF-16LE");
        }

        // Java evaluates the buildNtlmAuthMessage call first, so bRLen[0] already holds its
        // encoded length when read.
        String ProxyAuthenticationRequest =
            "Proxy-Authorization: NTLM "
                + new String(buildNtlmAuthMessage(computerName, userName, passwd, domainName,
                    temp), 0, bRLen[0]);

        StringBuffer request2 = new StringBuffer();
        request2.append(httpConnect);
        request2.append(ProxyAuthenticationRequest);
        request2.append("\r\n");
        request2.append(proxyHeaders);

        String ticket;
        // this is handled as a new request
        if ((ticket = sendAndReceive(request2.toString())) == null)
        {
            // A failed exchange returns state to 2 so the next attempt starts again with
            // negotiate.
            authState = 2;
            System.out.println("HTTP PROXY authentication return null");
            return new Integer(2);
        }
        else
        {
            String http_construct = ticket.substring(8, 20);
            if (http_construct.indexOf("200 ") != -1)
            {
                authenticatedUser = tmpUserPass;
                // State returns to 2 so a later tunnel negotiates afresh with the cached
                // credentials.
                authState = 2;
                return new Integer(0);
            }
            else if (http_construct.indexOf("407 ") != -1)
            {
                retryRequired = true;
                return new Integer(1);
            }
            else
            {
                System.out.println("HTTP PROXY ERROR: /n" + ticket);
                throw new HOBException(6005, "HTTP Proxy");
            }
        }
    }

    /**
     * Converts a missing class into NoClassDefFoundError, so callers need not catch a checked
     * exception.
     */
    private static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        } catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
