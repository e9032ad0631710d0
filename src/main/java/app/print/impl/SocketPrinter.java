/*
 * Streams raw print bytes over one TCP connection to a host and port. flush starts a thread
 * running run, which connects once and then waits on this object's monitor for chunks handed over
 * by write. Each chunk is written to a buffered stream and acknowledged with listener state 0. A
 * zero-length chunk ends the job, the connection is closed, and the listener gets state 1 if the
 * connection is still up, or 3 if it is not.
 */
package app.print.impl;

import hob.print.PrintCallback;
import hob.print.PrintChannel;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public final class SocketPrinter implements PrintChannel,
                                            Runnable {

    private PrintCallback         listener;
    private boolean               connected;
    private byte[]                data;
    private int                   dataOffset;
    private int                   dataLength;
    private String host  = 	"localhost";
    private int    port  =	9000;
	private	int	   localPort = 0;

    private Socket                socket;
    private BufferedOutputStream  output;

    public SocketPrinter(PrintCallback printWatcher) {
        this.listener = printWatcher;
        this.data     = null;
    }

    public SocketPrinter() {
    }

    public final void run() {
        // The connection is made before any chunk is awaited; if it fails, every chunk is dropped
        // and the job ends with state 3.
        if (this.connect() == 0)
            this.connected = true;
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
                if (this.connected == false) {
                    this.data = null;
                    this.listener.setState(0);
                    continue;
                }
                // On a send error the socket is closed and connected cleared, so later chunks are
                // dropped.
                if (this.sendData(this.data, this.dataOffset, this.dataLength) != 0) {
                    this.connected = false;
                    try {
                        this.socket.close();
                    }
                    catch (IOException e) {
                    }
                }
                this.data = null;
                this.listener.setState(0);
            }
        }
        // A failed close also turns the final state into 3.
        if (this.connected && this.disconnect() != 0)
            this.connected = false;
        this.listener.setState(this.connected ? 1 : 3);
    }

    /**
     * Makes up to 10 attempts with a 30-second sleep after each of the first 9 failures and
     * returns -20 after the tenth; localPort 0 lets the system choose, and any other value binds
     * that port on the local host address.
     */
    private int connect() {
        this.socket = null;
        int retries = 10;
        while(--retries >= 0 && this.socket == null){
            try {
				if (localPort == 0)
           	    	this.socket = new Socket(this.host, this.port);
				else
					this.socket = new Socket(this.host, this.port,InetAddress.getLocalHost(),localPort);
				break;
            }
            catch (IOException e) {
				this.socket = null;
                if (retries>0){
                  System.out.println("Retrying after 30 seconds");
                  try {Thread.sleep(30000);}
                  catch (InterruptedException ee) {}
                }
                else{
                  System.out.println("Max Retries reached, aborted");
                  return -20;
                }
            }
        }
        try {
            this.output = new BufferedOutputStream(this.socket.getOutputStream());
            return 0;
        }
        catch (IOException e) {
            System.out.println("Error while start printing on port "+this.host+":"+this.port);
            return -23;
        }
    }

    /**
     * Writes into the buffer without flushing; the data goes out when the buffer fills or when
     * disconnect closes the stream.
     */
    private int sendData(byte[] data, int offset, int length) {
        try {
            this.output.write(data, offset, length);
            return 0;
        }
        catch (IOException e) {
            System.out.println("Error while sending data on port "+this.host+":"+this.port);
            return -35;
        }
    }

    /**
     * Closing the output flushes the remaining buffered bytes before the socket closes; any
     * IOException returns -99.
     */
    private int disconnect() {
        try {
            this.output.close();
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
     * Id 48 clears host and port but keeps the local port and listener; integer ids need an
     * Integer value.
     */
    public final void setParameter(int id, Object value) {
        switch (id) {
        case 42:
            this.host  = (String) value;
            break;
        case 44:
            this.port      = ((Integer) value).intValue();
            break;
        case 25:
            this.listener      = (PrintCallback)value;
            break;
	case 41:
            this.localPort	= ((Integer) value).intValue();
            break;
        case 48:
            this.host  = new String();
            this.port  = 0;
            break;
        }
    }

    /**
     * Starts a new worker per call, but only when a listener is set; data is cleared so the thread
     * waits for fresh chunks.
     */
    public final void flush() {
        if (this.listener != null) {
            this.data = null;
            Thread t  = new Thread(this, "IP printer");
            t.setPriority(Thread.MIN_PRIORITY + 3);
            t.start();
        }
    }
}
