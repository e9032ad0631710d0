/*
 * Runs a background thread that periodically reports positive event counters to a metering server
 * and shows an error dialog when the server cannot be reached. Callers adjust the counters with
 * wakeUpCreate, and run turns them into a request with buildRequest. run tries UDP through sendUdp
 * or TCP through sendTcp according to the mode bits, then takes the next reporting interval from
 * the decoded reply. On failure the thread posts an AWT item event to itself and blocks on lock
 * until itemStateChanged has shown the dialog on the event thread. Setting stopped and calling
 * wake ends the loop.
 */
package eval.license;

import hob.tools.HobPlatform;
import hob.tools.MessageDialog;

import java.awt.Choice;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class MeteringClient extends Thread implements ItemListener
{

    /**
     * Wraps the mode in a fresh MeteringConfig whose other fields keep their defaults; the
     * returned client's thread is already running.
     */
    public static MeteringClient create(java.lang.String pLicSrv, int pLicPort, String pSessionID, int pMeteringMode) throws IOException
    {
        MeteringConfig meteringCfg = new MeteringConfig();
        meteringCfg.m_meteringMode = pMeteringMode;
        
        MeteringClient result = new MeteringClient(pLicSrv, pLicPort, pSessionID, meteringCfg);
        return result;
    }

    private MeteringClient(java.lang.String pLicSrv, int pLicPort, String pSessionID, MeteringConfig pMeteringCfg) throws IOException
    {
    	connecting = false;
    	// The interval defaults to 900 s until the first acknowledged reply replaces it with the
    	// server's value.
    	meteringStartMillis = 900000;                // default
    	udpServer = null;
        tcpConnected = false;

        m_SessionID = pSessionID;
        m_LicSrv = pLicSrv;
        m_LicPort = pLicPort;
        strMsg = null;

        ResourceBundle bundle = null;
        try {
        	// A missing bundle is only logged, so the English fallback texts below take over.
        	bundle = HobPlatform.getBundle("hob.hlc.res.RcHlSet");
        } catch (MissingResourceException ex) {
            ex.printStackTrace();
        }
        if (bundle != null) {
            if( strMsg == null || strMsg.equals(""))
                strMsg = bundle.getString("\u8050");
            strMsgHint = bundle.getString("\u8051");
        }
        if( strMsg == null || strMsg.equals(""))
            strMsg = "Metering failed.\nFor error details see the Java Console.";

        // strMsgHint starts as an empty string, so this holds both when the bundle is missing and
        // when it returns an empty hint.
        if( strMsgHint.length() == 0 )
            strMsgHint = "Check whether 'Users statistics' is activated on EA Server.";

        this.m_Config = pMeteringCfg;
        // A null config falls back to mode 12, which is bit 4 (UDP) plus bit 8 (TCP).
        if( this.m_Config == null ) {
            this.m_Config = new MeteringConfig();
            this.m_Config.m_meteringMode = 12;
        }

        // Maps counter key to a positive count; wakeUpCreate removes entries instead of storing
        // zero or negative values.
        ErrorCounter = new Hashtable<>(32);
        m_Choice = new Choice();
        // The hidden Choice only serves as the source of the event that run posts to reach the AWT
        // event thread.
        m_Choice.addItemListener(this);
        // The thread starts last so that every field run reads is already set.
        start();
    }



    // ------------------------------
    // Counts up (pState == true) or down the entry with key 15;
    // wakes up the metering thread when counting up while no TCP connect is in progress
    // ------------------------------
    public final void wakeUpCreate(boolean pState)
    {
        if (ErrorCounter == null)
			return;
		// Only key 15 is touched here.
		Integer key = new Integer(15);
        Integer oc;
        if ((oc = (Integer) ErrorCounter.get(key)) == null)
            oc = new Integer(0);
        Integer nc = new Integer(oc.intValue() + (pState ? 1 : -1));
        // Example: an absent key counted down gives -1, so it is removed rather than stored, and
        // buildRequest never sees non-positive counts.
        if (nc.intValue() > 0)
        {
            ErrorCounter.put(key, nc);
            // While sendTcp is connecting, no interrupt is sent, so a blocking connect is not
            // disturbed; the new count goes out with the next report.
            if (pState && !connecting)
            {
                // wake up the sleeping metering Thread
                try
                {
                    interrupt();
                }
                catch (Exception e)
                {
                    HobPlatform.logError(1, e, 1, "wakeUp");
                }
            }
        } else
        {
            ErrorCounter.remove(key);
        }
        return;
    }

    public final void wake()
    {
        try
        {
            // Interrupting makes the wait in run throw, and that exception is swallowed there, so
            // the loop re-checks stopped at once instead of sleeping out the interval; it also
            // releases a thread blocked in lock.wait.
            interrupt();
        }
        catch (Exception exception)
        {
        }
        return;
    }

    // ------------------------------
    // Metering thread: periodically sends the counters to the metering server
    // (mode bit 4: UDP, mode bit 8: TCP) and shows a message if there is no contact
    // ------------------------------
    public final synchronized void run()
    {
        // Despite its name, port holds the transport mode bits: 4 for UDP and 8 for TCP.
        int port = 0;
        int udpOk = 1;
        boolean connectedTCP = false;
        if(m_Config.m_meteringMode == 0) {
            System.out.println("Metering is not activated.");
                return;
        }
        port = m_Config.m_meteringMode;
        // Modes 1 and 2 enable both transports, e.g. 1 becomes 13.
        if(port == 1 || port == 2)
            port |= 4 | 8;
        if((port & 4) == 4) {
            try {
                // This socket stays open for the whole run and receives every UDP reply; its local
                // port is sent inside each request.
                udpServer = new DatagramSocket();
                udpServer.setSoTimeout(20000);
                // Building a packet resolves the server name, so a failure here tests whether UDP
                // can work at all; with TCP allowed, only the UDP bit is dropped, otherwise
                // sending is disabled.
                new DatagramPacket(new byte[500], 500, InetAddress.getByName(m_LicSrv), m_LicPort);
            } catch(Throwable t) {
                if((port & 8) == 8) {
                    System.out.println("Test for DatagramPacket failed -> bit pattern changed to TCP only");
                    port &= ~4;
                } else {
                    udpOk = 0;
                }
            }
        }
        long icnt = 0;
        String  tinm = "";
        // get own IP address
        try {
            InetAddress ha = InetAddress.getLocalHost();
            System.out.println("InetAddress: " + ha.toString());
            tinm = ha.getHostAddress();
            System.out.println("Local IP address: " + tinm);
        }
        catch(Exception ha)
        {
            ha.printStackTrace();
            // udpOk = 0 disables all reports, TCP included, but the loop keeps running and keeps
            // showing the failure message.
            udpOk = 0;
            System.out.println("Cannot detect local IP address");
        }
        try {
            meteringAdr = InetAddress.getByName(m_LicSrv);
        } catch(Exception e) {
            e.printStackTrace();
            udpOk = 0;
        }
        if(meteringAdr == null) {
            System.out.println("Invalid metering address: " + m_LicSrv);
        } else {
            System.out.println("Metering to: " + m_LicSrv + ":" + m_LicPort + " as " + m_SessionID);
        }
        // Any stop requested before this point is discarded.
        stopped = false;
        
        // After a success, the first failure is tolerated silently and only a second consecutive
        // failure shows the dialog; before any success, every failure shows it.
        boolean flagAfterConnectErr = false;
        for(boolean sentSuccessful = false; !stopped; ) {
            long tWait = 0L;
            sentSuccessful = false;
            // icnt is the time of the last acknowledged report. Example: with a 900 s interval and
            // success at time T, the wait lasts until T + 900000 ms; after a failure icnt is 0, so
            // the wait is 300000 ms.
            long wTime = icnt != 0L ? (icnt + (long)meteringStartMillis) - System.currentTimeMillis():  0L;
            tWait = wTime <= 0L ?  0x493e0L : wTime;
            
            try {
                // run is synchronized, so wait releases this thread's monitor; the wait ends by
                // timeout or by an interrupt from wake or wakeUpCreate.
                wait(tWait);
            } catch(Exception esleep) { }
            if(stopped)
				break;
            if(udpOk != 0) {
                byte[] reqMeteringInfo = buildRequest(tinm, m_SessionID);
                // With no positive counter nothing is sent and no dialog is shown; the loop simply
                // waits again.
                if(reqMeteringInfo == null)
                    continue;
                
                byte[] rcvMeteringInfo = null;
                if((port & 4) == 4) {
                    // Once a TCP exchange has succeeded, UDP is skipped until a failure clears
                    // connectedTCP; otherwise UDP gets two attempts.
                    if(!connectedTCP) {
                        rcvMeteringInfo = sendUdp(reqMeteringInfo);
                        if(rcvMeteringInfo == null) {
                            rcvMeteringInfo = sendUdp(reqMeteringInfo);
                        }
                    }
                }
				// TCP is the fallback whenever UDP was skipped or gave no reply and bit 8 is set.
				if((rcvMeteringInfo == null) && ((port & 8) == 8)) {
                	rcvMeteringInfo = sendTcp(reqMeteringInfo);
                	if(rcvMeteringInfo != null)
                    	connectedTCP = true;
            	}
                int values[] = null;
                try {
                    // A null reply from both transports reaches the decoder as well; a null result
                    // from it counts as no contact.
                    values = Base64Codec.decodeResponse(rcvMeteringInfo);
                } catch(UnsupportedEncodingException e) {
                    e.printStackTrace();
                    connectedTCP = false;
                }
                if(values != null) {
                    int backOffDelaySec;
                    backOffDelaySec = values[Base64Codec.intervalIndex];
                    // The server's interval in seconds becomes the next wait and is also echoed in
                    // the following request.
                    meteringStartMillis = 1000 * backOffDelaySec;
                    sentSuccessful = true;
                    flagAfterConnectErr = true;
                    icnt = System.currentTimeMillis();
                    System.out.println("Metering acknowledged; interval " + meteringStartMillis / 1000);
                } else {
                    icnt = 0L;
                    System.out.println("No contact with MeteringServer: " + meteringAdr.getHostAddress() + ":" + m_LicPort);
                    connectedTCP = false;
                }
            }
            if(!stopped && !sentSuccessful) {
                if(flagAfterConnectErr) {
                    flagAfterConnectErr = false;
                } else {
                    // The lock is held while posting, so itemStateChanged, which needs the same
                    // lock, cannot call notifyAll before this thread is waiting.
                    synchronized(lock) {
                        // Event id 701 is ItemEvent.ITEM_STATE_CHANGED, so the Choice's listener,
                        // this object, receives it on the AWT event thread.
                        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new ItemEvent(m_Choice, 701, null, -1));
                        try {
                            // Blocks until the dialog code calls notifyAll; meanwhile this thread
                            // still holds its own monitor from run.
                            lock.wait();
                        } catch(Exception e) { 
                        }
                    }
                }
            }
        }
        System.out.println("Metering terminated (" + meteringAdr.getHostAddress() + ":" + m_LicPort + " as " + m_SessionID + ")");
    }


    /**
     * Closes a DatagramSocket, or treats any other non-null object as a Socket, logging close
     * errors; it always returns null.
     */
    private static Object closeQuietly(Object object)
    {
        if(object != null)
            try {
                if(object instanceof DatagramSocket)
					((DatagramSocket)object).close();
                else
					((Socket)object).close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        return null;
    }




    // ------------------------------
    // Build request for MeteringInfo
    // Every counter with a positive value is written as 4 bytes:
    //  int (2): key
    //  int (2): value
    // Returns null if there is no such counter.
    // ------------------------------
    private byte[] buildRequest(String tlocalIP, String pSessionID)
    {
        // The first pass only counts positive entries so that the buffer can be sized exactly.
        int lPort = 0;
        Enumeration keys = ErrorCounter.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            if (((Integer) ErrorCounter.get(key)).intValue() > 0) {
                lPort++;
            }
        }
        if (lPort <= 0) {
            return null;
        }

        byte[] buffer = new byte[lPort * 4];
        int ix = 0;
        keys = ErrorCounter.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            Integer cntInteger = (Integer) ErrorCounter.get(key);
            if (cntInteger.intValue() > 0) {
                // Key and count are each written as their low 16 bits, high byte first; e.g. key
                // 15 with count 3 gives 00 0F 00 03.
                buffer[ix++] = (byte) (key.intValue() >> 8);
                buffer[ix++] = (byte) key.intValue();
                buffer[ix++] = (byte) (cntInteger.intValue() >> 8);
                buffer[ix++] = (byte) cntInteger.intValue();
            }
        }

        // Port 0 is sent when no UDP socket exists; the interval is sent in seconds.
        return Base64Codec.encodeRequest((udpServer != null ? udpServer.getLocalPort() : 0), tlocalIP, pSessionID, meteringStartMillis / 1000, buffer);
    }

    // ------------------------------
    // Client mode - read the metering results from server via UDP
    // ------------------------------
    private byte[] sendUdp(byte[] sndBuffer)
    {
        System.out.println("Metering: start UDP...");

        DatagramSocket sendSocket = null;
        try {
            // The packet is created with length 0 and then widened to the whole request array.
            DatagramPacket sndDatagram = new DatagramPacket(sndBuffer, 0, meteringAdr, m_LicPort);
            sndDatagram.setLength(sndDatagram.getData().length);
            // Sending uses a short-lived socket that is closed in finally, while the reply is read
            // from udpServer, whose port the request carried.
            sendSocket = new DatagramSocket();
            sendSocket.send(sndDatagram);
            sndDatagram = null;
        } catch (Throwable e) {
            e.printStackTrace();
            System.out.println("Metering: send on UDP failed");
            return null;
        }

        // receive acknoledge from server
        byte receiverBuffer[] = null;
        try {
            DatagramPacket receivePacket = new DatagramPacket(new byte[500], 500);
            // Blocks for at most the 20 s timeout set in run; the timeout lands in the
            // InterruptedIOException branch.
            udpServer.receive(receivePacket);
            if (receivePacket.getLength() > 0) {
                // The whole 500-byte buffer is returned, not trimmed to the received length.
                receiverBuffer = receivePacket.getData();
            }
            return receiverBuffer;
        } catch (java.io.InterruptedIOException ioe) {
            System.out.println("MeterCl: UDP timeout elapsed...");
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        } catch (Throwable thr) {
            thr.printStackTrace();
            try {
                Thread.sleep(1000);
                return null;
            } catch (Exception ew) {
                return null;
            }
        } finally {
        	closeQuietly(sendSocket);
        }
    }

    private byte[] sendTcp(byte[] sndBuffer)
    {
        System.out.println("Metering: start TCP...");

        Socket receiveSocket = null;
        DataInputStream rcvStream;
        DataOutputStream sndStream;
        try {
            // connecting keeps wakeUpCreate from interrupting this thread during the connect.
            connecting = true;
            tcpConnected = false;

            // connect wraps any socket failure in an Exception, which the catch below turns into a
            // null result.
            receiveSocket = connect(meteringAdr.getHostName(), m_LicPort);
            receiveSocket.setSoTimeout(20000);
            rcvStream = new DataInputStream(receiveSocket.getInputStream());
            sndStream = new DataOutputStream(receiveSocket.getOutputStream());
            System.out.println("Metering: TCP socket established " + receiveSocket.getInetAddress().getHostName() + ":" + receiveSocket.getPort());

            connecting = false;
            // tcpConnected stays true after later protocol failures, which makes the error dialog
            // add the hint text.
            tcpConnected = true;
        } catch (Throwable t) {
            connecting = false;
            System.out.println("Metering: TCP connect failed: " + t.getMessage());
            return null;
        }

        // Prepare the protocol for the TCP message
        try {
            int meteringReq[] = new int[5];
            meteringReq[0] = 0;
            meteringReq[1] = serverVersion;
            meteringReq[2] = 1;	// mandant 1 / 0
            meteringReq[3] = 0;
            meteringReq[4] = 11;
            // Command 11 in the last header field is also the command the reply must carry.
            byte[] tcpBuffer = Base64Codec.wrapTcpMessage(sndBuffer, meteringReq);
            sndStream.write(tcpBuffer,0,tcpBuffer.length);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }

        // receive acknoledge from server
        byte receiverBuffer[] = null;
        try {
            // Erst mal nur die 4 Header-Bytes lesen um die Länge der erhaltenen Nachricht zu ermitteln
            int iReceived = 0;
            // The reply starts with a 4-byte length that includes these header bytes, so it is
            // read first and completely, since read may return fewer bytes.
            byte[] tmp = new byte[4];
            while (iReceived < 4) 
            {
                int cur = rcvStream.read(tmp, iReceived, 4 - iReceived);
                if (cur <= 0) 
                {
                    System.out.println("Metering(TCP) failed: iReceived=" + cur);
                    return null;
                }
                iReceived += cur;
            }

            int pos = 0;
            int dataLength = Base64Codec.readInt(tmp, pos);
            // The payload begins at offset 28, so a shorter total cannot hold a full header.
            if (dataLength < 28)
            {
                System.out.println("Metering(TCP) failed: Invalid length " + dataLength);
                return null;
            }
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // The header bytes are kept so that the offsets 8, 20 and 28 below refer to the whole
            // message.
            received.write(tmp, 0, iReceived);

            int toReceive = dataLength;
            byte[] chunk = new byte[4096];
            // now read in the remaining data which has a length of (dataLength - iReceived)
            while (toReceive > iReceived) {
                int cur = rcvStream.read(chunk, 0, Math.min(chunk.length, toReceive - iReceived));
                if (cur <= 0) {
                    System.out.println("Metering(TCP) failed: iReceived(1)=" + cur);
                    return null;
                }
                received.write(chunk, 0, cur);
                iReceived += cur;
            }
            byte[] pTaskData = received.toByteArray();

            // the server version may differ from the client version, but the two main release numbers must not be lower
            pos = 8;
            int version = Base64Codec.readInt(pTaskData, pos);
            // Only the hundreds are compared: with serverVersion 1300, a reply version of 1350
            // passes (13 vs 13), while 1299 fails (13 > 12).
            if (serverVersion / 100 > version / 100) 
            {
                System.out.println("Metering(TCP) failed: Invalid version " + serverVersion + " > " + version);
                return null;
            }

            // command has to be 11
            pos = 20;
            int cmd = Base64Codec.readInt(pTaskData, pos);
            if (cmd != 11)
            {
                System.out.println("Metering(TCP) failed: Invalid command 11 != " + cmd);
                return null;
            }
            
            // Everything after the 28-byte header is returned as the metering reply for
            // Base64Codec.decodeResponse.
            int offset = 28;
            receiverBuffer = new byte[dataLength-28];
            System.arraycopy(pTaskData, offset, receiverBuffer, 0, dataLength-28);
            return receiverBuffer;
        }
        catch (Exception e) {
            System.out.println("Metering(TCP) Exception: " + e.getMessage());
            return null;
        } catch (Throwable thr) {
            thr.printStackTrace();
            try {
                Thread.sleep(1000);
                return null;
            } catch (Exception ew) {
                return null;
            }
        } finally {
            closeQuietly(receiveSocket);
        }
    }

    private java.net.Socket connect(java.lang.String host, int si)  throws Throwable {
        java.net.Socket s;
        try {
            s = Base64Codec.openSocket(host, si, m_Config);
        } catch (Throwable e) {
            String detailmessage;
            detailmessage = e.getMessage();
            // A message containing HSSL-RET is passed on unchanged; any other failure is reported
            // as server not found.
            if (detailmessage.indexOf("HSSL-RET") != -1) 
            {
                throw new java.lang.Exception(detailmessage);
            }
            String exmsg = "EA 7104 Server not found: " + e.getMessage();
            System.out.println(exmsg + " " + host + ":" + si + "  " + e.toString());
            throw new java.lang.Exception(exmsg);
        }
        return s;
    }

    // ------------------------------
    // shows the metering error message posted by the metering thread
    // ------------------------------
	public final void itemStateChanged(ItemEvent event) {
	        // Only the event run posted on m_Choice is handled; it arrives on the AWT event
	        // thread.
	        if(event.getSource() == m_Choice)
	        {
	            synchronized(lock)
	            {
	                java.lang.String msg = "";
	                // The hint is appended only when a TCP connection had been established, i.e.
	                // the server was reachable but metering still failed.
	                if(tcpConnected)
	                    msg = "\n" + strMsgHint;
	                MessageDialog.showMessage("Portal Client", strMsg + msg);
	                // Releases the metering thread waiting in run so that its loop continues.
	                lock.notifyAll();
	            }
	            return;
	        }
	    }

    private boolean tcpConnected;
	/**
	 * Set to true together with a call to wake to end the metering loop promptly.
	 */
	public boolean stopped;

    // ------------------------------
    // Definitions & instances
    // ------------------------------
    private static int serverVersion = 1300;

    private String	m_SessionID;
	private int	m_LicPort;

    private Hashtable ErrorCounter;
	private InetAddress meteringAdr;
	/**
	 * Set from the server's reply in seconds times 1000; read by run for the wait and by
	 * buildRequest.
	 */
	private int	meteringStartMillis;		// in milliseconds
	/**
	 * True only while sendTcp is opening its socket.
	 */
	private boolean connecting;
	
	private String m_LicSrv;
	/**
	 * Null unless UDP mode bit 4 was set; its local port goes into each request.
	 */
	private DatagramSocket udpServer;

    private String strMsg;
    private String strMsgHint = "";
    private Choice m_Choice;
    /**
     * Guards the handshake between the metering thread and the dialog on the event thread.
     */
    private Object lock = new Object();

    private MeteringConfig m_Config;
    
}
