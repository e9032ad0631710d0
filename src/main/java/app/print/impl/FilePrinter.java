/*
 * Sends a print job's bytes either to a native printer through c_winjni or to a file. flush starts
 * a worker thread running run, which waits on this object's monitor until write hands over a
 * chunk. The first non-empty chunk opens the destination, showing a save dialog when the
 * destination is "FILE:". Each chunk is then written and acknowledged with listener state 0, and a
 * zero-length write ends the loop, closes the output and reports state 1. setParameter must set
 * the listener, destination and native port before flush, because run reads them when it starts or
 * opens.
 */
package app.print.impl;

import app.awt.AwtUtils;
import app.awt.ContainerHandle;
import app.fileio.c_winjni;
import hob.print.PrintCallback;
import hob.print.PrintChannel;
import hob.tools.HOBException;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FilePrinter implements PrintChannel,
                                          Runnable {

    /**
     * Gets setState(2) before a frame is looked up, setState(0) after every chunk, including
     * dropped ones, and setState(1) when the job ends.
     */
    private PrintCallback listener;
    private Frame            frame;
    private byte[]           data;
    private int              dataOffset;
    private int              dataLength;
    private boolean          active;
    private c_winjni         nativePort;
    private ContainerHandle  owner;
    private String           destination;
    private String           printerName = "";
    private String           jobName     = "Example Spooler";

    public FilePrinter(PrintCallback printWatcher) {
        this.listener = printWatcher;
        this.frame    = null;
    }

    public FilePrinter() {
    }

    /**
     * Returns the parent for the file dialog: the configured frame, else the owner's ancestor
     * frame (looked up again on each call), else a new packed frame that is kept for later calls.
     */
    private Frame ensureFrame() {
        if (this.frame == null) {
            this.listener.setState(2);
            if (this.owner != null)
                return AwtUtils.findAncestorFrame((Component)this.owner.getNative());
            else {
                this.frame = new Frame();
                this.frame.setTitle("Example Spooler");
                this.frame.pack();
            }
        }
        return this.frame;
    }

    public final void run() {
        String           path     = null;
        long             handle   = 0;
        boolean          opened   = false;
        // The native port is read once per job, so setting it after flush has no effect on the
        // running job.
        c_winjni         port     = this.nativePort;
        FileOutputStream fos      = null;

        // active turns false when the dialog is cancelled or the file cannot be opened; later
        // chunks are then dropped but still acknowledged.
        this.active = true;
        synchronized (this) {
            while (true) {
                // wait releases the monitor so write can deliver; a non-null data field means a
                // chunk is pending.
                if (this.data == null) {
                    try {
                        wait();
                    }
                    catch (InterruptedException e) {
                        System.out.println("Error 999: "+e);
                    }
                    continue;
                }
                // A zero-length chunk is the end-of-job marker, and it is checked before anything
                // is opened.
                if (this.dataLength == 0)
                    break;
                if (this.active == false) {
                    this.data = null;
                    this.listener.setState(0);
                    continue;
                }
                if (opened == false)
                    try {
                        String target = this.destination;
                        if ((target != null) &&
                            (target.equalsIgnoreCase("FILE:"))) {
                            FileDialog fd = new FileDialog(this.ensureFrame(), "Select File to Print to", FileDialog.SAVE);
                            fd.setVisible(true);
                            String filename = fd.getFile();
                            // data is still set here, so the continue brings the loop back to the
                            // active check, which drops this chunk.
                            if (filename == null) {
                                this.active = false;
                                continue;
                            }
                            // The "FILE:" prefix is kept so the dummy check below sends the chosen
                            // path to a file stream.
                            target = "FILE:"+fd.getDirectory()+File.separator+filename;
                        }
                        if (port != null) {
                            // files and bare COM/LPT ports are written directly, not through the native printer
                            String  s        = target;
                            boolean isDummy  = false;
                            // Decides whether to bypass the native printer: "FILE:x" always does;
                            // "COM1:" or "lpt2: " (prefix COM or LPT, nothing after the colon)
                            // also does; "COM1:x" or "\\srv\q" goes to openPrinterEsc.
                            if (s != null) {
                                int idx = s.indexOf(':');
                                if (idx >= 0) {
                                    String protocol = s.substring(0, idx).toUpperCase();
                                    if (protocol.equals("FILE")) isDummy = true; else
                                        if ((s.substring(idx+1).trim().length() == 0) &&
                                            (protocol.startsWith("COM") ||
                                             protocol.startsWith("LPT")))
                                            isDummy = true;
                                }
                            }
                            if (isDummy == false)
                                try {
                                    handle = c_winjni.openPrinterEsc(this.printerName, target, this.jobName);
                                    opened = true;
                                }
                                catch (HOBException e) {
                                    System.out.println("Native Open failed: "+e);
                                }
                        }
                        // Reached with no native port, a dummy target or a failed native open;
                        // "file: /tmp/a" becomes "/tmp/a", while "COM1:" is opened as a file name
                        // as it stands.
                        if (opened == false) {
                            path   = target;
                            if (path.toUpperCase().startsWith("FILE:"))
                                path = path.substring(5).trim();
                            fos    = new FileOutputStream(path);
                            opened = true;
                        }
                    }
                    catch (IOException e) {
                        // opened stays false, so this chunk is cleared without being written and
                        // the following chunks take the inactive path.
                        System.out.println("Error 801: "+e);
                        this.active = false;
                    }
                if (opened == true)
                    try {
                       // An open file stream takes precedence over the native handle; a write
                       // error is only printed and the loop continues.
                       if (fos != null)
                            fos.write(this.data, this.dataOffset, this.dataLength);
                        else
                            if (port != null)
                                c_winjni.printEsc(handle, this.data, this.dataOffset, this.dataLength);
                    }
                    catch (Exception fw) {
                        System.out.println("Error 802: "+fw);
                    }
                // Clearing data makes the next pass wait for the following chunk.
                this.data = null;
                this.listener.setState(0);
            }
            if (opened == true)
                try {
                    if (fos != null)
                        fos.close();
                	else
                    	if (port != null)
                        	c_winjni.closePrinterEsc(handle);
                }
                catch (Exception exception) {
                    System.out.println("Error 803: "+exception);
                }
        }
        this.listener.setState(1);
    }

    /**
     * Keeps the array reference without copying it and wakes run; a second write before run takes
     * the first overwrites it, and a length of 0 ends the job.
     */
    public final synchronized void write(byte[] data, int offset, int length) {
        this.data       = data;
        this.dataOffset = offset;
        this.dataLength = length;
        notifyAll();
    }

    /**
     * Unknown ids are ignored and id 35 is accepted without effect; a value of the wrong type
     * throws ClassCastException.
     */
    public final void setParameter(int id, Object value) {
        switch (id)
        {
            case 22:
                this.destination = (String) value;
                break;
            case 25:
                this.listener = (PrintCallback)value;
                break;
            case 15:
                this.frame = (Frame)value;
                break;
            case 49:
                this.jobName = (String)value;
                break;
            case 35:
                break;
            case 47:
                this.owner = (ContainerHandle)value;
                break;
            case 65536:
                this.nativePort = (c_winjni)value;
                break;
            case 3:
                this.printerName = (String)value;
                break;
        }
    }

    /**
     * Each call starts a new worker thread, but only when a listener is set; data is cleared first
     * so the new thread waits for a fresh chunk.
     */
    public final void flush() {
        if (this.listener != null) {
            this.data = null;
            Thread t = new Thread(this, "File printer");
            t.setPriority(Thread.MIN_PRIORITY + 3);
            t.start();
        }
    }
}
