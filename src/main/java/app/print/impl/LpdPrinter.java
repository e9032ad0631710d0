/*
 * Sends a print job to an LPD server over TCP as a control file followed by one data file. flush
 * starts a thread running run, which consumes chunks handed over by write under this object's
 * monitor. In mode 1 or 2, run connects, sends the control file and announces the data file before
 * any chunk arrives, then streams each chunk as it comes. In mode 0, it connects and sends the
 * control file on the first chunk, buffers every chunk, and only after the zero-length end marker
 * announces the exact total and sends the buffer. Each chunk gets listener state 0; the job ends
 * with a terminating zero byte, close and state 1. The private helpers return 0 on success and
 * distinct negative codes on failure.
 */
package app.print.impl;

import hob.print.PrintCallback;
import hob.print.PrintChannel;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

public final class LpdPrinter implements PrintChannel,
                                         Runnable {

    private PrintCallback            listener;
    private boolean                  connected;
    private byte[]                   data;
    private int                      dataOffset;
    private int                      dataLength;
    /**
     * The host name and job number form the file names, e.g. "dfA001EXAMPLE-CLIENT" for the data
     * file and "cfA001EXAMPLE-CLIENT" for the control file.
     */
    private String localHostname  = "EXAMPLE-CLIENT";
    private String localUsername  = "EXAMPLE-USER";
    private String host  = "localhost";
    private String queue = "";
    private int    port  = 515;
    private int localPort = 0;
    private String jobNumber = "001";

    private Socket                   socket;
    private DataInputStream          input;
    private BufferedOutputStream     output;
    /**
     * 0 buffers the whole job; 1 and 2 stream chunks after announcing the data file with a fixed
     * length string.
     */
    private int                      mode = 0;

    public LpdPrinter(PrintCallback printWatcher) {
        this.listener = printWatcher;
        this.data     = null;
    }

    public LpdPrinter() {
    }

    public final void run() {
        // Holds mode-0 chunks in arrival order; length is their running byte total.
        Vector vector = new Vector();
        int    length = 0;
        switch (this.mode) {
            case 1:
                // The && chain stops at the first failing step, leaving connected false, so every
                // chunk of the job is then dropped.
                if ((this.connect() == 0) && (this.sendControlFile() == 0) && (this.sendDataFileCommand("0") == 0))
                    this.connected = true;
                break;
            case 2:
                if ((this.connect() == 0) && (this.sendControlFile() == 0) && (this.sendDataFileCommand("125899906843000") == 0))
                    this.connected = true;
                break;
        }
        synchronized (this) {
            while (true) {
                if (this.data == null) {
                    try {
                        wait();
                    }
                    catch (InterruptedException e) {
                        System.out.println("Error 999: "+e);
                    }
                    continue;
                }
                if (this.dataLength == 0)
                    break;
                // In mode 0, a failed connect or control file ends the loop at once, so the
                // finishing switch is skipped and the job ends with close and state 1.
                if ((this.mode == 0) && (this.connected == false))
                    if ((this.connect() != 0) || (this.sendControlFile() != 0))
                        break;
                    else
                        this.connected = true;
                if (this.connected == false) {
                    this.data = null;
                    this.listener.setState(0);
                    continue;
                }
                if (this.mode == 0) {
                    // mode 0 buffers the whole job, since the data file size must be sent first
                    if ((this.dataOffset == 0) && (this.dataLength == this.data.length))
                        vector.addElement(this.data);
                    else {
                        byte[] clipped = new byte[this.dataLength];
                        System.arraycopy(this.data, this.dataOffset, clipped, 0, this.dataLength);
                        vector.addElement(clipped);
                    }
                    length += this.dataLength;
                }
                else
                    if (this.sendData(this.data, this.dataOffset, this.dataLength) != 0)
                        this.connected = false;
                this.data = null;
                this.listener.setState(0);
            }
        }
        if (this.connected)
            switch (this.mode) {
            case 0:
               // Example: chunks of 100 and 50 bytes send "\003150 dfA001EXAMPLE-CLIENT\n", the
               // 150 bytes and a zero byte; a job with no data sends no data file.
               if ((length > 0) &&
                   (this.sendDataFileCommand(Integer.toString(length)) == 0)) {
                    for (int i = 0; i < vector.size(); i++) {
                        byte[] b = (byte[])vector.elementAt(i);
                        // A failed send skips the remaining chunks, but the zero terminator is
                        // still written.
                        if (this.sendData(b, 0, b.length) != 0)
                            break;
                    }
                    this.finishDataFile();
                }
                break;
            case 1:
            case 2:
                this.finishDataFile();
                break;
        }
        // Close runs on every path, even when connecting failed.
        this.close();
        this.listener.setState(1);
    }

    /**
     * Makes up to 10 attempts with a 30-second sleep between them (9 sleeps in all). localPort 721
     * tries local ports 721 to 731 in each attempt, 0 lets the system pick, and any other value
     * binds that port. Returns -20 when all attempts fail, -22 on a non-zero ack, and -23 on a
     * stream error.
     */
    private int connect() {
        this.socket    = null;
        int retries = 10;
        while((--retries >= 0) && (socket == null)) {
            if (localPort == 721) {
			    for (int portnr=721;(this.socket == null) && (portnr <= 731);portnr++) {
				    try {
					    this.socket = new Socket(this.host, this.port,
										    InetAddress.getLocalHost(),portnr);
				    }
				    catch (IOException e) {
					    this.socket = null;
						if (portnr == 731)
	    				    System.out.println("LPR Connect failed. reason:"+e);
				    }
			    }
			} else {
				if (localPort == 0) {
				    try {
					    this.socket = new Socket(this.host, this.port);
				    }
				    catch (IOException e) {
					    this.socket = null;
	    				  System.out.println("LPR Connect failed. reason:"+e);
				    }
			    }
				else {
				    try {
					    this.socket = new Socket(this.host, this.port,
										    InetAddress.getLocalHost(),localPort);
				    }
				    catch (IOException e) {
					    this.socket = null;
	    				  System.out.println("LPR Connect failed. reason:"+e);
				    }
			    }
			}
                if (socket==null && retries>0) {
                    System.out.println("Retrying after 30 seconds");
                    try {Thread.sleep(30000);}
                    catch (InterruptedException ee) {}
                }
        }
        if (socket==null) {
            System.out.println("LPR Connection failed, no or no more Retries.");
            return -20;
            }
        try {
            this.input     = new DataInputStream(this.socket.getInputStream());
            this.output    = new BufferedOutputStream(this.socket.getOutputStream());
            // LPD "receive a printer job" command
            String command = "\002"+this.queue+"\n";
            this.output.write(command.getBytes(), 0, command.length());
            this.output.flush();
            // The server acknowledges each command with one byte, and zero means accepted.
            if (this.input.readByte() == 0x0)
                return 0;
            else {
                System.out.println("Error while start printing on queue "+this.queue);
                return -22;
            }
        }
        catch (IOException e) {
            System.out.println("Error while start printing on queue "+this.queue);
            return -23;
        }
    }

    /**
     * Takes the length as a string so mode 2 can send its fixed value; returns -31 on a non-zero
     * ack and -32 on an I/O error.
     */
    private int sendDataFileCommand(String length) {
        try {
            // LPD "receive data file" subcommand
            String command = "\003"+length+" dfA"+this.jobNumber+this.localHostname+"\n";
            this.output.write(command.getBytes(), 0, command.length());
            this.output.flush();
            if (this.input.readByte() == 0x0)
                return 0;
            else {
                System.out.println("Error while start sending data file");
                return -31;
            }
        }
        catch (IOException e) {
 		    System.out.println("Error while start sending data file");
            return -32;
        }
    }

    /**
     * Writes into the buffered stream without flushing; the bytes reach the socket at a later
     * flush or close.
     */
    private int sendData(byte[] data, int offset, int length) {
        try {
            this.output.write(data, offset, length);
            return 0;
        }
        catch (IOException e) {
 		    System.out.println("Error while sending data on queue "+this.queue);
            return -35;
        }
    }

    /**
     * The zero byte ends the data file. Mode 0 reads no acknowledgement here, while modes 1 and 2
     * wait for one; run ignores the result.
     */
    private int finishDataFile() {
        try {
            byte[] char0 = new byte[1];
            char0[0] = '\000';
            this.output.write(char0, 0, char0.length);
            this.output.flush();
            if (   (this.mode == 0) || (this.input.readByte() == 0x0))
                return 0;
            else {
                System.out.println("Error while sending data file");
                return -36;
            }
        }
        catch (IOException e) {
 		    System.out.println("Error while sending data file");
            return -37;
        }
    }

    /**
     * Builds the control file from the lines P, l, U and H. With the defaults the text is
     * 14+22+22+16 = 74 characters, so the announcement is "\00274 cfA001EXAMPLE-CLIENT\n". The
     * trailing zero byte is sent but not counted, and both the announcement and the content need a
     * zero ack.
     */
    private int sendControlFile() {
        StringBuffer sb = new StringBuffer();
        LpdPrinter.appendControlLine(sb, 'P', this.localUsername);
        LpdPrinter.appendControlLine(sb, 'l', "dfA"+this.jobNumber+this.localHostname);
        LpdPrinter.appendControlLine(sb, 'U', "dfA"+this.jobNumber+this.localHostname);
        LpdPrinter.appendControlLine(sb, 'H', this.localHostname);
        try {
            // LPD "receive control file" subcommand
            String command = "\002"+sb.length()+" cfA"+this.jobNumber+this.localHostname+"\n";
            this.output.write(command.getBytes(), 0, command.length());
            this.output.flush();
            if (this.input.readByte() != 0) {
                System.out.println("Error while start sending control file");
                return -41;
            }
            command = sb.toString() + "\0";
            this.output.write(command.getBytes(), 0, command.length());
            this.output.flush();
            if (this.input.readByte() == 0)
                return 0;
            else {
                System.out.println("Error while sending control file");
                return -42;
            }
        }
        catch (IOException e) {
 		    System.out.println("Error while sending control file");
            return -43;
        }
    }

    /**
     * Appends one control line: the code letter, the value's string form and a newline.
     */
    private static void appendControlLine(StringBuffer sb, char code, Object value) {
        sb.append(code);
        sb.append(value);
        sb.append('\n');
    }

    /**
     * Also clears connected. Closing the buffered output flushes pending bytes, and the first
     * IOException skips the remaining closes and returns -99.
     */
    private int close() {
        this.connected = false;
        try {
            if (this.output != null)
                this.output.close();
            if (this.input != null)
                this.input.close();
            if (this.socket != null)
                this.socket.close();
            return 0;
        }
        catch (IOException e) {
            return -99;
        }
    }

    /**
     * Stores the array reference and wakes run; a zero length ends the job.
     */
    public final synchronized void write(byte[] data, int offset, int length) {
        this.data       = data;
        this.dataOffset = offset;
        this.dataLength = length;
        notifyAll();
    }

    /**
     * Id 48 clears host and queue to empty strings and sets port, local port and mode to 0;
     * integer ids need an Integer value or the cast throws.
     */
    public final void setParameter(int id, Object value) {
        switch (id)	{
        case 42:
            this.host  = (String) value;
            break;
        case 44:
            this.port      = ((Integer) value).intValue();
            break;
	case 41:
            this.localPort = ((Integer) value).intValue();
            break;
        case 25:
            this.listener  = (PrintCallback)value;
            break;
        case 43:
            this.queue     = (String) value;
            break;
        case 45:
            this.mode      = ((Integer) value).intValue();
            break;
        case 48:
			this.localPort = 0;
            this.host  = new String();
            this.queue = new String();
            this.port  = 0;
            this.mode  = 0;
            break;
        }
    }

    /**
     * Each call starts a new worker, but only when a listener is set; data is cleared so the
     * thread waits for fresh chunks.
     */
    public final void flush() {
        if (this.listener != null) {
            this.data = null;
            Thread t  = new Thread(this, "LPD printer");
            t.setPriority(Thread.MIN_PRIORITY + 3);
            t.start();
        }
    }
}
