/*
 * Runs a PCL page interpreter on a worker thread: write hands it byte buffers, and run and resume2
 * pass them to processStream, which decodes control bytes, parameterized escapes, macros, GL/2
 * passages and counted data blocks into calls on a PclTextRenderer driver. Positions are converted
 * to device dots with state.resolution only at each driver call. processStream reports page
 * boundaries as result bits: run opens the first page through driver.drawString, resume2 continues
 * the stream, and unread input is parked in carryOver so the next call resumes at the same byte.
 * Raster rows pass from handleBlock through a row decoder into planeData, and emitImage turns them
 * into pixel rows using the plane layout that configureColorSpace derives from the CID block or
 * configuration table. chooseFromList is a separate dialog helper that shares no state with the
 * interpreter.
 */
package app.print.impl;

import app.awt.ComboComponent;
import app.awt.ComponentBuilder;
import app.awt.ContainerHandle;
import app.awt.NativeWidget;
import app.awt.TraversableNode;
import app.fileio.Messages;
import app.fileio.StringUtil;
import hob.print.PrintCallback;
import hob.print.PrintChannel;

import java.util.Vector;

/**
 * Interprets a PCL print stream and renders it through a PclTextRenderer.
 * Page positions are kept in units of 1/7200 inch.
 */
public final class EasyPrinter implements PrintChannel, Runnable
{
    /**
     * Printer handle set through setParameter key 65536; when it is present, createDriver(1) can
     * build a RasterPrintJob, and run tries that driver before the EasyPrinter2 fallback.
     */
    private JIPrt printer;
    /**
     * Renderer that receives every drawing, font and page call; run creates it only when it is
     * still null, so a later run on the same instance reuses the driver built by the first.
     */
    private PclTextRenderer driver;
    /**
     * Callback told of progress through setState: 0 after each buffer has been consumed, 1 when
     * run returns, and 2 whenever getContainer is called.
     */
    private PrintCallback sink;
    /**
     * Driver kind from setParameter key 65539; 0 means none was requested, and run then falls back
     * to a printer-backed driver or EasyPrinter2.
     */
    private int driverType;
    private int jobId;
    /**
     * Set by setParameter key 65541 and only returned by getStatusFlags; nothing else in the class
     * reads it.
     */
    private int statusFlags;
    private String jobName;
    /**
     * Opaque value from setParameter key 15, passed unchanged to the EasyPrinter2 and RasterPage
     * constructors.
     */
    private Object driverArg;
    /**
     * Buffer last handed to write, held as the same array; null makes the worker wait, and the
     * worker sets it back to null once it has finished with that buffer.
     */
    private byte[] inputBytes;
    /**
     * Start of the unread slice in inputBytes; parsing never advances it, so it stays at the value
     * write stored.
     */
    private int inputPos;
    /**
     * Exclusive end of the slice, inputPos plus the length given to write.
     */
    private int inputEnd;
    /**
     * Buffer whose parsing stopped on a non-zero result before its end; carryPos is the first
     * unread byte and carryLen the saved end, and the next top-level processStream call resumes
     * there.
     */
    private byte[] carryOver;
    private int carryPos;
    private int carryLen;
    /**
     * Set by the first resume2 call; before that, colour changes are only stored and
     * configureColorSpace and driver.updateColor are not called from the escape handlers.
     */
    private boolean started;
    /**
     * Set when the driver cannot be built, opening a page fails or parsing throws; afterwards
     * buffers reaching run or resume2 are dropped instead of parsed.
     */
    private boolean failed;
    /**
     * True while a page is open on the driver; drawing while it is false makes processStream
     * return bit 2, and a page end clears it again.
     */
    private boolean streaming;
    /**
     * Title from setParameter key 22, passed to drawString when a page is opened.
     */
    private String title;
    /**
     * Fixed configuration tables installed through setRenderData: resetSequence on every reset and
     * on ESC*r1U, the other three by ESC*r#U with the values 3, -3 and -4.
     */
    private static byte[] resetSequence;
    private static byte[] paperSeqA;
    private static byte[] paperSeqB;
    private static byte[] paperSeqC;
    /**
     * True for colour spaces 1 and 4 as chosen by configureColorSpace; the colorType 6 path of
     * emitImage uses it to choose between taking colour bits as they are or complementing them.
     */
    private boolean invertBits;
    /**
     * Passed to the driver with every page start and refresh; setRenderData sets it when byte 1 of
     * the table is 1, and a CID block clears it.
     */
    private boolean rasterFlag;
    /**
     * Colour last selected with ESC*v#S; configureColorSpace sends it to the driver again after
     * each reconfiguration.
     */
    private int colorIndex;
    /**
     * Current configuration table; configureColorSpace reads it only while renderData is null, and
     * ESC*b#M consults byte 0 to decide whether the compression mode may be changed.
     */
    private byte[] crdData;
    /**
     * CID block from ESC*v#W; when present it takes precedence over crdData, and setRenderData
     * clears it.
     */
    private byte[] renderData;
    private int[] palette;
    private int curRed;
    private int curGreen;
    private int curBlue;
    /**
     * Number of plane rows that make up one raster row; sizes planeData when the first plane of a
     * row arrives.
     */
    private int planeCount;
    /**
     * Selects the emitImage path: 0 and 1 build palette indices, 2 joins bits from per-channel
     * plane groups, 3 unpacks packed pixel values, 6 combines a bit plane with packed colour
     * bytes.
     */
    private int colorType;
    /**
     * Index of the next plane to fill in planeData; reset after the last plane of a row and by
     * configureColorSpace.
     */
    private int planeIndex;
    /**
     * Set by a universal exit with value -12345; every byte up to the next ESC is then dropped.
     */
    private boolean skipToEscape;
    /**
     * Current page and font settings; replaced wholesale on reset and swapped with savedStates
     * entries around macro calls and page overlays.
     */
    private PrintSettings state;
    /**
     * Set whenever a setting the driver must see changes; resume2 then passes the settings to
     * driver.paintGlyph and keeps the flag while that call returns false.
     */
    private boolean needsRefresh;
    /**
     * Largest vertical ratio among the channels, which is the number of pixel rows emitImage
     * produces from one set of planes.
     */
    private int maxChannel;
    /**
     * Vertical ratio per channel: a channel with ratio d changes to its next plane group every
     * maxChannel/d output rows, and ratio 0 leaves the channel out.
     */
    private int channel0Depth;
    private int channel1Depth;
    private int channel2Depth;
    private int channel3Depth;
    /**
     * Bits per pixel of each channel, which is also the number of planes in one group of that
     * channel.
     */
    private int channel0Bits;
    private int channel1Bits;
    private int channel2Bits;
    private int channel3Bits;
    /**
     * Horizontal repeat factor per channel, maxHres divided by the channel's own resolution;
     * emitImage reads source pixel x/scale for output pixel x.
     */
    private int channel0Scale;
    private int channel1Scale;
    private int channel2Scale;
    private int channel3Scale;
    /**
     * Sum of the channel bits, or the index width for colour types 0 and 1; emitImage uses it to
     * unpack packed pixels.
     */
    private int bitsPerPixel;
    /**
     * Page extents from applyPageLayout: pageMinX is the width across, from which the right margin
     * is derived, and pageMaxX the length down, which bounds every vertical move; landscape swaps
     * the two.
     */
    private int pageMinX;
    private int pageMaxX;
    /**
     * Current print position; converted to dots with state.resolution at each driver call.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Advance of the last drawn character, converted back from dots; backspace moves left by this
     * much.
     */
    private int advanceStep;
    /**
     * Default margins computed by applyPageLayout; ESC9 copies them back into state.columnWidth
     * and state.rowSpacing, which hold the margins in force.
     */
    private int leftMargin;
    private int rightMargin;
    /**
     * Number of ints in use in savedPositions; each push writes two, so it is always even.
     */
    private int stackDepth;
    /**
     * Cursor stack for ESC&f#S with room for 20 positions, x then y per entry.
     */
    private int[] savedPositions;
    /**
     * First text line position, the top offset plus three quarters of a line; the cursor returns
     * here after a page end.
     */
    private int topRow;
    /**
     * Lowest position a line feed may reach before the page ends: state.textLength when wrapLines
     * is set, otherwise the full page length.
     */
    private int bottomRow;
    /**
     * Set after a horizontal move while state.fontIndex is 3; the next vertical move or page end
     * calls driver.flushUnderline first and clears it.
     */
    private boolean pendingMove;
    /**
     * True between raster start and end; text drawing is suppressed and cursor moves also
     * reposition the raster.
     */
    private boolean inBlock;
    /**
     * True when the raster started with presentation mode 3 on a landscape page; rows then advance
     * along x instead of y.
     */
    private boolean rotated;
    /**
     * Decoded rows of the current raster row, one per plane; emitImage reads them, and afterwards
     * they become previousPlaneData.
     */
    private byte[][] planeData;
    /**
     * Previous row's planes, used as the seed for delta-coded rows; vertical moves, row skips and
     * colour reconfiguration set it to null so the next row decodes without a seed.
     */
    private byte[][] previousPlaneData;
    /**
     * Pixel rows emitted since the raster start or the last reposition; emitImage increments it
     * once per emitted row.
     */
    private int scanOffset;
    /**
     * Device row of the raster start, rounded to the nearest dot.
     */
    private int baseRow;
    /**
     * Set when any font attribute of the active set changes; selectFont runs before the next
     * character advance is needed and clears it.
     */
    private boolean stateDirty;
    /**
     * True while the primary font set (SI) is active, false after SO; decides which group of font
     * fields selectFont uses and which escapes mark the font dirty.
     */
    private boolean primarySet;
    /**
     * True between ESC&f0X and ESC&f1X; bytes are then stored in currentMacro instead of being
     * interpreted.
     */
    private boolean recordingMacro;
    /**
     * Offset in the macro being recorded of its most recent ESC, used to recognize the closing
     * command.
     */
    private int escapeStart;
    /**
     * Defined macros; a CharBitmap's height holds the macro id and its compressed flag keeps the
     * entry across resets.
     */
    private Vector<CharBitmap> macros;
    private CharBitmap currentMacro;
    /**
     * Number of macro calls and overlays in progress whose states wait in savedStates; while it is
     * non-zero, processStream leaves carryOver and the streaming flag untouched.
     */
    private int replayDepth;
    /**
     * States saved around ESC&f3X calls and page overlays, indexed by replayDepth; there are two
     * slots.
     */
    private PrintSettings[] savedStates = new PrintSettings[2];
    /**
     * Macro replayed at every page end, set by ESC&f4X and cleared by ESC&f5X or a page-size or
     * orientation change.
     */
    private CharBitmap pendingMacro;
    /**
     * Bytes recorded so far in currentMacro.data.
     */
    private int macroLength;
    /**
     * Digits of the current escape parameter read as one integer; numberScale is a power of ten
     * for digits after the point and is negated by a minus sign.
     */
    private int numberValue;
    private int numberScale;
    /**
     * True once a point was seen, so each following digit multiplies numberScale by ten.
     */
    private boolean decimalSeen;
    /**
     * True when a plus or minus sign was given; handlers treat the value as relative to the
     * cursor.
     */
    private boolean signSeen;
    /**
     * Category byte of the escape being parsed (33..47), or 0 before it is read.
     */
    private char escCategory;
    /**
     * Group letter (96..126) after the category, a space when the category is followed directly by
     * a parameter, or 0 before it is read.
     */
    private char escCommand;
    /**
     * Kind of counted data block still being read: 1 skip, 2 print bytes as text, 3 font header, 4
     * character data, 5 and 6 raster plane, 7 configuration table, 8 CID block, 9 and 10 collected
     * with no handleBlock branch.
     */
    private int pendingCommand;
    /**
     * Bytes of the data block still to come.
     */
    private int pendingArg;
    /**
     * Bytes of a data block that spans several writes, accumulated until complete; partialLength
     * counts the bytes held.
     */
    private byte[] partialBlock;
    private int partialLength;
    /**
     * True while parameters of an escape are being read; the terminating upper-case letter clears
     * it.
     */
    private boolean inEscape;
    /**
     * True while GL/2 mode is on, entered by ESC%#B and left by ESC%#A or a universal exit.
     */
    private boolean inGl2;
    /**
     * Cursor saved on entering GL/2 with an odd value, restored on leaving with an odd value.
     */
    private int savedX;
    private int savedY;
    /**
     * Two-letter mnemonic of the GL/2 command being scanned; a zero entry means that letter has
     * not been read yet.
     */
    private char[] gl2Cmd;
    /**
     * Copied into and out of the GL/2 scanner unchanged.
     */
    private char[] gl2Buffer;
    /**
     * Byte that alone ends one GL/2 command's text; starts at 3 and can be replaced by another
     * GL/2 command.
     */
    private byte gl2Terminator;
    private boolean gl2Flag;
    /**
     * Index of the argument being scanned within the current GL/2 command; 1 right after the
     * mnemonic.
     */
    private int gl2ArgIndex;
    /**
     * Set by commands seen in the stream: 1 by ESC*r#U (only from 0), 2 by ESC&i#W, 3 by ESC*v#W;
     * applyPageLayout picks margins and the top offset by it.
     */
    private int languageLevel;
    /**
     * Symbol set written into both font sets of every new page state; setParameter key 35 chooses
     * 0 or 277.
     */
    private int defaultSymbolSet;
    /**
     * Container handle from setParameter key 47, returned by getContainer.
     */
    private ContainerHandle awtContext;
    /**
     * Value from setParameter key 65537 or 65538, returned by getUserData.
     */
    private Object userData;

    /**
     * Builds an interpreter without a sink; flush starts no worker until setParameter key 25
     * supplies one.
     */
    public EasyPrinter()
    {
        this.started = false;
        this.title = null;
        this.invertBits = false;
        this.rasterFlag = true;
        this.colorIndex = 1;
        this.palette = null;
        this.curRed = 0;
        this.curGreen = 0;
        this.curBlue = 0;
        this.skipToEscape = false;
        this.stackDepth = 0;
        // Twenty positions of two ints each fit before further pushes are ignored.
        this.savedPositions = new int[40];
        this.inBlock = false;
        this.planeData = null;
        this.previousPlaneData = null;
        this.recordingMacro = false;
        this.replayDepth = 0;
        this.pendingMacro = null;
        this.numberValue = 0;
        this.numberScale = 1;
        this.decimalSeen = false;
        this.signSeen = false;
        this.escCategory = '\0';
        this.escCommand = '\0';
        this.pendingCommand = 0;
        this.pendingArg = 0;
        this.inEscape = false;
        // Both letters zero means no GL/2 command is in progress.
        this.gl2Cmd = new char[] {'\0', '\0'};
        this.gl2Buffer = null;
        // Terminator used until the GL/2 scanner reads another one.
        this.gl2Terminator = (byte)3;
        this.gl2Flag = false;
        this.gl2ArgIndex = 0;
        this.languageLevel = 0;
        this.defaultSymbolSet = 0;
        this.jobName = "Acme Connect";
    }

    /**
     * Same defaults as the no-argument constructor, plus the sink, so flush can start the worker
     * at once.
     */
    public EasyPrinter(final PrintCallback sink) {
        this.started = false;
        this.title = null;
        this.invertBits = false;
        this.rasterFlag = true;
        this.colorIndex = 1;
        this.palette = null;
        this.curRed = 0;
        this.curGreen = 0;
        this.curBlue = 0;
        this.skipToEscape = false;
        this.stackDepth = 0;
        this.savedPositions = new int[40];
        this.inBlock = false;
        this.planeData = null;
        this.previousPlaneData = null;
        this.recordingMacro = false;
        this.replayDepth = 0;
        this.pendingMacro = null;
        this.numberValue = 0;
        this.numberScale = 1;
        this.decimalSeen = false;
        this.signSeen = false;
        this.escCategory = '\0';
        this.escCommand = '\0';
        this.pendingCommand = 0;
        this.pendingArg = 0;
        this.inEscape = false;
        this.gl2Cmd = new char[] {'\0', '\0'};
        this.gl2Buffer = null;
        this.gl2Terminator = (byte)3;
        this.gl2Flag = false;
        this.gl2ArgIndex = 0;
        this.languageLevel = 0;
        this.defaultSymbolSet = 0;
        this.jobName = "Acme Connect";
        this.sink = sink;
        this.driverArg = null;
        this.inputBytes = null;
    }

    /**
     * Hands a slice to the worker and wakes it; the array itself is stored, so its contents must
     * stay unchanged until the worker reports setState(0). Both this method and the worker loop
     * hold the monitor, and the worker's wait() releases it so this call can run. A zero-length
     * array signals the end of input.
     */
    public final synchronized void write(final byte[] inputBytes, final int inputPos, final int n) {
        this.inputBytes = inputBytes;
        this.inputPos = inputPos;
        this.inputEnd = inputPos + n;
        this.notifyAll();
    }

    /**
     * Maps a driver kind to a renderer: 2 and 3 always produce one, 1 produces one only when a
     * printer handle is set, and any other value gives null.
     */
    private PclTextRenderer createDriver(final int n) {
        switch (n) {
            case 2: {
                return new EasyPrinter2(this, this.driverArg);
            }
            case 3: {
                return new RasterPage(this, this.driverArg);
            }
            case 1: {
                if (this.printer != null) {
                    final Object driverArg = this.driverArg;
                    return new RasterPrintJob(this, this.printer);
                }
                break;
            }
        }
        return null;
    }

    public final int getStatusFlags() {
        return this.statusFlags;
    }

    /**
     * Worker body started by flush: it resets the parser, builds the driver if needed and then
     * parses buffers until a page has been opened, input ends, or a failed worker sees an empty
     * slice; it reports setState(1) on return.
     */
    @Override
    public final void run() {
        // Parser state from an earlier run is reset so a new job starts outside any escape, macro
        // or raster block.
        this.inGl2 = false;
        this.inEscape = false;
        this.pendingCommand = 0;
        this.skipToEscape = false;
        this.recordingMacro = false;
        this.streaming = false;
        this.inBlock = false;
        // Fresh settings and the default configuration table are in place before the driver is
        // created.
        this.state = this.newPageState();
        this.setRenderData(EasyPrinter.resetSequence, 0, EasyPrinter.resetSequence.length);
        this.failed = false;
        this.started = false;
        // Kind order: the configured kind, then the printer-backed kind 1, then kind 2; a driver
        // kept from an earlier run skips all of this.
        if (this.driver == null) {
            final int driverType = this.driverType;
            try {
                if (driverType != 0) {
                    this.driver = this.createDriver(driverType);
                }
                if (this.driver == null) {
                    if (this.printer != null) {
                        this.driver = this.createDriver(1);
                    }
                    if (this.driver == null) {
                        this.driver = this.createDriver(2);
                    }
                }
            }
            catch (Exception ex) {
                // A failure leaves driver null and failed set, so the loop below discards every
                // buffer.
                System.out.println(new StringBuffer("Error initializing c_easyprint:").append(ex).toString());
                ex.printStackTrace();
                this.driver = null;
                this.carryOver = null;
                this.failed = true;
            }
        }
        // The monitor is held for the whole loop; wait() releases it, which is what lets write
        // deliver the next buffer.
        synchronized (this) {
            // Page geometry for the fresh state must exist before the first byte is parsed.
            this.applyPageLayout();
            while (true) {
                // No buffer yet: wait for write, and after an interrupt simply check again.
                if (this.inputBytes == null) {
                    try {
                        this.wait();
                    }
                    catch (InterruptedException ex) {
                        System.out.println(ex);
                    }
                    continue;
                }
                processing: {
                    // After a failure, a buffer whose slice is empty ends the loop; any other
                    // buffer falls through and is discarded.
                    if (this.failed) {
                        if (this.inputBytes != null && this.inputPos >= this.inputEnd) {
                            break;
                        }
                    }
                    else {
                        int status;
                        try {
                            // Bit 1 here means a page ended while none had been opened; it is only
                            // logged.
                            if (((status = this.processStream(this.inputBytes, this.inputPos, this.inputEnd)) & 0x1) != 0x0) {
                                System.out.println("EasyPrint: formfeed ocurred before initialize page");
                            }
                            // Bit 2 means something must be drawn before a page is open: the page
                            // is opened with the extents converted from 1/7200 inch to dots, e.g.
                            // a width of 61200 at resolution 300 gives 2550.
                            if ((status & 0x2) != 0x0) {
                                int printStatus;
                                try {
                                    printStatus = this.driver.drawString(this.jobId, this.title, this.state, this.pageMinX * this.state.resolution / 7200, this.pageMaxX * this.state.resolution / 7200, this.rasterFlag, this.jobName);
                                    this.needsRefresh = false;
                                }
                                catch (Exception ex) {
                                    System.out.println(new StringBuffer("c_easyprint:startprint ").append(ex).toString());
                                    ex.printStackTrace();
                                    this.carryOver = null;
                                    this.failed = true;
                                    continue;
                                }
                                // A non-zero status from drawString counts as a failure; continue
                                // returns to the loop top with the same buffer, which the failed
                                // branch then handles.
                                if (printStatus != 0) {
                                    this.carryOver = null;
                                    this.failed = true;
                                    continue;
                                }
                                // A successful page start leaves the loop, so run ends and reports
                                // setState(1).
                                break;
                            }
                        }
                        catch (Exception ex) {
                            this.carryOver = null;
                            this.failed = true;
                            System.out.println(new StringBuffer("process_pcl ").append(ex).toString());
                            ex.printStackTrace();
                            break processing;
                        }
                        // Bit 4 means the zero-length end-of-input buffer was seen.
                        if ((status & 0x4) != 0x0) {
                            break;
                        }
                    }
                }
                // The buffer is finished; setState(0) tells the sink that another write may
                // follow.
                this.inputBytes = null;
                this.sink.setState(0);
            }
            this.inputBytes = null;
        }
        // Reported after the monitor has been released.
        this.sink.setState(1);
    }

    /**
     * Continues parsing after a page has been opened and returns the first non-zero status, or 0
     * when a buffer with an empty slice arrives. It calls wait() without synchronizing, so its
     * caller must already hold this object's monitor.
     */
    public final int resume2() {
        int status = 0;
        if (!this.started) {
            // First call only: colour layout and the current font are sent to the driver before
            // any drawing.
            this.configureColorSpace();
            this.selectFont();
            this.started = true;
        }
        while (true) {
            // Wait for write to deliver the next buffer.
            if (this.inputBytes == null) {
                try {
                    this.wait();
                }
                catch (InterruptedException ex) {
                    System.out.println(new StringBuffer().append(ex).append("while waiting in resume()").toString());
                }
                continue;
            }
            // Parsing stops at the first non-zero status so the caller can act on a page boundary;
            // the unread rest of the buffer stays in carryOver.
            if (!this.failed) {
                try {
                    if ((status = this.processStream(this.inputBytes, this.inputPos, this.inputEnd)) != 0) {
                        break;
                    }
                }
                catch (Exception ex) {
                    this.carryOver = null;
                    this.failed = true;
                    System.out.println(new StringBuffer("process_pcl ").append(ex).toString());
                    ex.printStackTrace();
                }
            }
            // inputPos and inputEnd are never advanced by parsing, so this holds only when the
            // write had a length of zero or less; the loop then ends with status 0.
            if (this.inputPos >= this.inputEnd) {
                this.inputBytes = null;
                break;
            }
            // Buffer consumed with status 0: release it and wait for the next one.
            this.inputBytes = null;
            this.sink.setState(0);
        }
        // Settings changed since the last driver update are pushed now; the flag stays set if
        // paintGlyph returns false.
        if (this.needsRefresh) {
            this.needsRefresh = !this.driver.paintGlyph(this.state, this.pageMinX * this.state.resolution / 7200, this.pageMaxX * this.state.resolution / 7200, this.rasterFlag);
        }
        return status;
    }

    /**
     * Builds default settings for a new job or a reset: both symbol sets take defaultSymbolSet,
     * the primary set becomes active, the font must be reselected, the driver must be refreshed,
     * and the cursor stack is emptied.
     */
    private PrintSettings newPageState() {
        final PrintSettings printSettings = new PrintSettings();
        this.needsRefresh = true;
        this.primarySet = true;
        printSettings.lineOffset = printSettings.lineSpacing = this.defaultSymbolSet;
        this.stateDirty = true;
        this.stackDepth = 0;
        return printSettings;
    }

    // Result bits: 1 = page ended, 2 = page must be started first, 4 = end of input.
    private int processStream(byte[] data, int pos, final int end) throws Exception {
        // Parses data[pos..end) byte by byte; all parser state lives in fields, so an escape, GL/2
        // command or data block may be split across calls. The loop stops at the first byte giving
        // a non-zero result, and carryEnd is the end that gets saved for resuming.
        int carryEnd = end;
        int result = 0;
        // A top-level call given null, or the carried array itself, resumes at the saved position;
        // macro replays never take the carry.
        if (this.replayDepth == 0 && this.carryOver != null && (data == null || data == this.carryOver)) {
            data = this.carryOver;
            pos = this.carryPos;
            carryEnd = this.carryLen;
            this.carryOver = null;
        }
        while (pos < end) {
            final byte ch = data[pos];
            // While a macro is recorded every byte is stored raw, including the ESC&f1X that
            // closes it, so a replay runs that command at its end.
            if (this.recordingMacro) {
                // The recording array grows to the current length plus 64 before it is full.
                if (this.macroLength >= this.currentMacro.data.length) {
                    final byte[] grown = new byte[this.macroLength + 64];
                    System.arraycopy(this.currentMacro.data, 0, grown, 0, this.currentMacro.data.length);
                    this.currentMacro.data = grown;
                }
                // Remember where each escape starts so the closing command can be recognized.
                if (ch == 27) {
                    this.escapeStart = this.macroLength;
                }
                this.currentMacro.data[this.macroLength++] = ch;
                ++pos;
                // ESC&f1X ends the macro definition
                if (this.macroLength > this.escapeStart + 4 && this.currentMacro.data[this.escapeStart + 1] == 38 && this.currentMacro.data[this.escapeStart + 2] == 102 && this.currentMacro.data[this.escapeStart + 3] == 49 && (this.currentMacro.data[this.escapeStart + 4] == 120 || this.currentMacro.data[this.escapeStart + 4] == 88)) {
                    // A lower-case 'x' means more parameters of the same group follow, so the
                    // parser re-enters escape state for '&' 'f' with a cleared number.
                    final boolean continuesEscape = this.currentMacro.data[this.escapeStart + 4] == 120;
                    // With recordingMacro still set, value 1 ends the recording instead of
                    // restoring a saved state.
                    this.executeEscape('&', 'f', (byte)120, 1, 0.0f, false);
                    if (continuesEscape) {
                        this.inEscape = true;
                        this.escCategory = '&';
                        this.escCommand = 'f';
                        this.numberValue = 0;
                        this.numberScale = 1;
                        this.decimalSeen = false;
                        this.signSeen = false;
                    }
                }
                continue;
            }
            // A data block is being read; its bytes bypass all parsing.
            if (this.pendingCommand > 0) {
                // A negative count from the escape is treated as an empty block.
                if (this.pendingArg < 0) {
                    this.pendingArg = 0;
                }
                // Only the bytes present in this call are taken: a 100-byte block with 40 bytes
                // left in the buffer takes 40 now and leaves pendingArg at 60.
                final int available = Math.min(end - pos, this.pendingArg);
                switch (this.pendingCommand) {
                    // Skipped block: the bytes are stepped over without being looked at.
                    case 1: {
                        pos += available;
                        this.pendingArg -= available;
                        break;
                    }
                    // Transparent print data: each byte, control codes included, is drawn as a
                    // character, one per loop pass.
                    case 2: {
                        // No page open: result 2 leaves this byte unread, so it is drawn after the
                        // caller opens the page.
                        if (!this.streaming) {
                            result = 2;
                            break;
                        }
                        if (this.stateDirty) {
                            this.selectFont();
                        }
                        // Auto wrap when the next character would cross the right margin and
                        // ESC&s0C is in effect: cursorX 59000 plus an advance of 720 exceeds a
                        // right margin of 59500, so the cursor moves to the next line at the left
                        // margin.
                        if (this.cursorX + this.state.pageWidth > this.state.rowSpacing && this.state.hasMoreData) {
                            if (this.pendingMove) {
                                this.driver.flushUnderline(this.cursorY * this.state.resolution / 7200);
                                this.pendingMove = false;
                            }
                            this.cursorY += this.state.marginBottom;
                            this.cursorX = this.state.columnWidth;
                            // Passing the last line gives result 3, ending this page and asking
                            // for the next one before the byte is drawn.
                            if (this.cursorY > this.bottomRow) {
                                this.cursorY = this.topRow;
                                result = 3;
                                break;
                            }
                        }
                        // The driver works in dots and returns the advance in dots, which is
                        // converted back: 25 dots at resolution 300 become 25 * 7200 / 300 = 600.
                        this.advanceStep = this.driver.drawChar(this.cursorX * this.state.resolution / 7200, this.cursorY * this.state.resolution / 7200, ch & 0xFF, this.state.pageWidth * this.state.resolution / 7200, this.state.fontIndex) * 7200 / this.state.resolution;
                        this.cursorX += this.advanceStep;
                        ++pos;
                        --this.pendingArg;
                        break;
                    }
                    // Blocks for handleBlock: a block wholly inside this buffer is handed over in
                    // place, and only a block spanning buffers is copied into partialBlock.
                    default: {
                        if (this.partialBlock == null) {
                            if (available != this.pendingArg) {
                                this.partialBlock = new byte[available];
                                System.arraycopy(data, pos, this.partialBlock, 0, available);
                                this.partialLength = available;
                                this.pendingArg -= available;
                            }
                            else {
                                this.handleBlock(this.pendingCommand, data, pos, available);
                                this.pendingArg = 0;
                                this.pendingCommand = 0;
                            }
                        }
                        else {
                            // Growth at least doubles the buffer but never beyond the block's
                            // total size: with 40 held, 60 still owed and 30 arriving, needed is
                            // 70, total 100 and doubling 80, so 80 bytes are allocated.
                            if (this.partialLength + available > this.partialBlock.length) {
                                final long needed = (long)this.partialLength + available;
                                final long total = (long)this.partialLength + this.pendingArg;
                                final byte[] grown = new byte[(int)Math.min(total, Math.max(needed, (long)this.partialBlock.length << 1))];
                                System.arraycopy(this.partialBlock, 0, grown, 0, this.partialLength);
                                this.partialBlock = grown;
                            }
                            System.arraycopy(data, pos, this.partialBlock, this.partialLength, available);
                            this.partialLength += available;
                            this.pendingArg -= available;
                            // The block is complete: it is handed over and the accumulated copy
                            // dropped.
                            if (this.pendingArg <= 0) {
                                this.handleBlock(this.pendingCommand, this.partialBlock, 0, this.partialLength);
                                this.partialBlock = null;
                                this.pendingCommand = 0;
                            }
                        }
                        // The consumed bytes are skipped and parsing continues.
                        pos += available;
                        continue;
                    }
                }
                // With the count used up, parsing returns to normal at the next byte.
                if (this.pendingArg <= 0) {
                    this.pendingCommand = 0;
                }
                // A non-zero result falls through to the loop's final break.
                if (result == 0) {
                    continue;
                }
            }
            else {
                if (this.inEscape) {
                    // Before the group letter: a byte 33..47 right after ESC is the category, and
                    // a byte 96..126 after a category is the group letter; any other byte after a
                    // category means the category takes no group, recorded as a space, and the
                    // same byte is then read as part of the parameter.
                    if (this.escCommand == '\0') {
                        if (this.escCategory != '\0') {
                            if (ch >= 96 && ch <= 126) {
                                this.escCommand = (char)ch;
                                ++pos;
                                continue;
                            }
                            this.escCommand = ' ';
                        }
                        else {
                            if (ch >= 33 && ch <= 47) {
                                this.escCategory = (char)ch;
                                ++pos;
                                continue;
                            }
                            // A byte 48..126 right after ESC is a complete two-byte command; only
                            // '9', '=' and 'E' (57, 61, 69) act, any other is consumed and
                            // ignored.
                            if (ch >= 48 && ch <= 126) {
                                // two character escape sequence
                                int escResult = 0;
                                switch (ch & 0xFF) {
                                    // ESC9 restores the default margins and shifts the cursor with
                                    // the left margin, keeping its distance from that margin.
                                    case 57: {
                                        this.cursorX += this.leftMargin - this.state.columnWidth;
                                        this.state.columnWidth = this.leftMargin;
                                        this.state.rowSpacing = this.rightMargin;
                                        break;
                                    }
                                    // Half line feed: with 1200 per line the cursor moves 600;
                                    // passing bottomRow returns to topRow and ends the page if one
                                    // is open.
                                    case 61: {
                                        if (this.pendingMove) {
                                            this.driver.flushUnderline(this.cursorY * this.state.resolution / 7200);
                                            this.pendingMove = false;
                                        }
                                        this.cursorY += this.state.marginBottom / 2;
                                        if (this.cursorY > this.bottomRow) {
                                            this.cursorY = this.topRow;
                                            if (this.streaming) {
                                                escResult = 1;
                                            }
                                        }
                                        break;
                                    }
                                    // Reset: new settings, the default table and layout, temporary
                                    // fonts removed, and macros without the compressed flag
                                    // deleted; an open page is ended.
                                    case 69: {
                                        this.state = this.newPageState();
                                        this.setRenderData(EasyPrinter.resetSequence, 0, EasyPrinter.resetSequence.length);
                                        this.applyPageLayout();
                                        if (this.driver != null) {
                                            this.driver.removeTemporaryFonts();
                                        }
                                        if (this.macros != null) {
                                            // The walk runs from the end so removeElementAt never
                                            // shifts an entry that has not been visited yet.
                                            int size = this.macros.size();
                                            while (--size >= 0) {
                                                if (!this.macros.elementAt(size).compressed) {
                                                    this.macros.removeElementAt(size);
                                                }
                                            }
                                        }
                                        if (this.streaming) {
                                            escResult = 1;
                                        }
                                        break;
                                    }
                                }
                                // The command byte is consumed in both cases; a non-zero result
                                // then stops the loop.
                                result = escResult;
                                this.inEscape = false;
                                if (result != 0) {
                                    ++pos;
                                    break;
                                }
                                ++pos;
                                continue;
                            }
                        }
                    }
                    // Parameter bytes of a parameterized escape.
                    switch (ch) {
                        // A plus sign only marks the value as relative.
                        case 43: {
                            this.signSeen = true;
                            ++pos;
                            continue;
                        }
                        // A minus sign flips numberScale, so "-3" yields -3 through the division
                        // at the terminator.
                        case 45: {
                            this.signSeen = true;
                            this.numberScale = -this.numberScale;
                            ++pos;
                            continue;
                        }
                        // After the point each digit multiplies numberScale by ten: "1.5" gives
                        // numberValue 15 and numberScale 10.
                        case 46: {
                            this.decimalSeen = true;
                            ++pos;
                            continue;
                        }
                        case 48:
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                        case 57: {
                            this.numberValue = this.numberValue * 10 + (ch - 48);
                            if (this.decimalSeen) {
                                this.numberScale *= 10;
                            }
                            ++pos;
                            continue;
                        }
                        default: {
                            // Any other byte ends the parameter if it is a letter.
                            byte lower = ch;
                            // an upper case letter terminates the sequence
                            if (ch > 63 && lower < 95) {
                                this.inEscape = false;
                                lower += 32;
                            }
                            // A lower-case letter keeps inEscape set, so further parameters of the
                            // same group follow, as in ESC&l1o2A; ESC&l1O reaches
                            // executeEscape('&', 'l', 111, 1, 1.0, false).
                            if (lower > 95 && lower < 127) {
                                // fraction keeps the decimal value for commands that take one,
                                // while numberValue is truncated: "1.5" gives fraction 1.5 and
                                // value 1.
                                final float fraction = (float)this.numberValue / this.numberScale;
                                this.numberValue /= this.numberScale;
                                result = this.executeEscape(this.escCategory, this.escCommand, lower, this.numberValue, fraction, this.signSeen);
                                this.numberValue = 0;
                                this.numberScale = 1;
                                this.decimalSeen = false;
                                this.signSeen = false;
                                // The terminating byte is consumed even when the command asks to
                                // stop.
                                if (result != 0) {
                                    ++pos;
                                    break;
                                }
                            }
                            // Bytes that are neither digits, signs nor letters are skipped while
                            // the escape stays open.
                            ++pos;
                            continue;
                        }
                    }
                }
                else {
                    // After a universal exit with -12345, bytes are dropped until an ESC starts a
                    // new escape.
                    if (this.skipToEscape) {
                        if (ch == 27) {
                            this.inEscape = true;
                            this.escCategory = '\0';
                            this.escCommand = '\0';
                            this.numberValue = 0;
                            this.numberScale = 1;
                            this.decimalSeen = false;
                            this.signSeen = false;
                            this.skipToEscape = false;
                        }
                        ++pos;
                        continue;
                    }
                    // Ordinary input: control bytes act on the cursor, ESC starts an escape, all
                    // other bytes are printable.
                    switch (ch & 0xFF) {
                        // NUL, HT and VT are consumed without effect.
                        case 0:
                        case 9:
                        case 11: {
                            break;
                        }
                        // BEL only calls driver.resetState.
                        case 7: {
                            this.driver.resetState();
                            break;
                        }
                        // Backspace moves left by the last character's advance, stopping at 0.
                        case 8: {
                            if (this.cursorX > this.advanceStep) {
                                this.cursorX -= this.advanceStep;
                                break;
                            }
                            this.cursorX = 0;
                            break;
                        }
                        // Line feed: a line-termination mode above 1 also returns to the left
                        // margin; passing bottomRow returns to topRow with result 1, which leaves
                        // this byte unread for the next call.
                        case 10: {
                            if (this.state.pageOffset > 1) {
                                this.cursorX = this.state.columnWidth;
                            }
                            if (this.pendingMove) {
                                this.driver.flushUnderline(this.cursorY * this.state.resolution / 7200);
                                this.pendingMove = false;
                            }
                            this.cursorY += this.state.marginBottom;
                            if (this.cursorY > this.bottomRow) {
                                this.cursorY = this.topRow;
                                result = 1;
                            }
                            break;
                        }
                        // Form feed: result 1 only while a page is open; the byte is left unread,
                        // so on the next call, with no page open, it only moves the cursor to
                        // topRow.
                        case 12: {
                            if (this.state.pageOffset > 1) {
                                this.cursorX = this.state.columnWidth;
                            }
                            if (this.pendingMove) {
                                this.driver.flushUnderline(this.cursorY * this.state.resolution / 7200);
                                this.pendingMove = false;
                            }
                            this.cursorY = this.topRow;
                            if (this.streaming) {
                                result = 1;
                            }
                            break;
                        }
                        // Carriage return; when bit 0 of the line-termination mode is set it also
                        // performs a line feed, which can end the page.
                        case 13: {
                            this.cursorX = this.state.columnWidth;
                            if ((this.state.pageOffset & 0x1) == 0x1) {
                                if (this.pendingMove) {
                                    this.driver.flushUnderline(this.cursorY * this.state.resolution / 7200);
                                    this.pendingMove = false;
                                }
                                this.cursorY += this.state.marginBottom;
                                if (this.cursorY > this.bottomRow) {
                                    this.cursorY = this.topRow;
                                    result = 1;
                                }
                            }
                            break;
                        }
                        // SO makes the secondary font set active; the font is reselected before
                        // the next character.
                        case 14: {
                            this.primarySet = false;
                            this.stateDirty = true;
                            break;
                        }
                        // SI makes the primary font set active.
                        case 15: {
                            this.primarySet = true;
                            this.stateDirty = true;
                            break;
                        }
                        // ESC clears the parameter state; continue skips the ++pos below, so the
                        // byte is consumed here.
                        case 27: {
                            this.inEscape = true;
                            this.escCategory = '\0';
                            this.escCommand = '\0';
                            this.numberValue = 0;
                            this.numberScale = 1;
                            this.decimalSeen = false;
                            this.signSeen = false;
                            continue;
                        }
                        // Printable byte, or any byte inside GL/2.
                        default: {
                            // No page open: result 2 leaves the byte unread until the caller has
                            // opened a page.
                            if (!this.streaming) {
                                result = 2;
                                break;
                            }
                            // Inside GL/2 the bytes are only scanned for command boundaries, for
                            // one command whose text ends only at gl2Terminator and for one that
                            // sets gl2Terminator and gl2Flag; nothing is drawn.
                            if (this.inGl2) {
                                // HP-GL/2 commands are parsed and skipped
                                int scan = pos;
                                // Working copies of the scanner state, written back to the fields
                                // when the scan reaches the end of the array.
                                char[] gl2Cmd = this.gl2Cmd;
                                char[] gl2Buffer = this.gl2Buffer;
                                byte gl2Terminator = this.gl2Terminator;
                                boolean gl2Flag = this.gl2Flag;
                                int gl2ArgIndex = this.gl2ArgIndex;
                                boolean terminate = false;
                                boolean ignored = false;
                                while (true) {
                                    if (scan >= data.length || !this.inGl2) {
                                        this.gl2Cmd = gl2Cmd;
                                        this.gl2Buffer = gl2Buffer;
                                        this.gl2Terminator = gl2Terminator;
                                        this.gl2Flag = gl2Flag;
                                        this.gl2ArgIndex = gl2ArgIndex;
                                        break;
                                    }
                                    // A full mnemonic is present, so this byte belongs to its
                                    // arguments: '+', ',' and '-' advance gl2ArgIndex, and ';' or
                                    // a capital 'A' to 'Y' ends the command.
                                    if (gl2Cmd[1] != '\0') {
                                        switch (data[scan]) {
                                            case 43:
                                            case 44:
                                            case 45: {
                                                ++gl2ArgIndex;
                                                ++scan;
                                                continue;
                                            }
                                            case 59: {
                                                terminate = true;
                                                break;
                                            }
                                            default: {
                                                if (data[scan] > 64 && data[scan] < 90) {
                                                    terminate = true;
                                                }
                                                break;
                                            }
                                        }
                                        // The key packs the first letter into the high byte and
                                        // the second into the low byte; every listed mnemonic
                                        // except two only has its name logged.
                                        switch (gl2Cmd[0] << 8 | gl2Cmd[1]) {
                                            case 18770:
                                            case 21062:
                                            case 17993:
                                            case 20545:
                                            case 17998:
                                            case 20547:
                                            case 20557:
                                            case 18004:
                                            case 20549:
                                            case 20562:
                                            case 20565:
                                            case 20567:
                                            case 21074:
                                            case 17225:
                                            case 18766:
                                            case 21315:
                                            case 21316:
                                            case 21586:
                                            case 21313:
                                            case 17729:
                                            case 21836:
                                            case 21328:
                                            case 18000:
                                            case 20548:
                                            case 21331:
                                            case 17744:
                                            case 18775:
                                            case 21057:
                                            case 16978:
                                            case 17746:
                                            case 16986: {
                                                ignored = true;
                                                break;
                                            }
                                            case 19521: {
                                                ignored = true;
                                                break;
                                            }
                                            // For this command only gl2Terminator ends it, so ';'
                                            // and capitals inside its text are taken as text.
                                            case 19522: {
                                                if (data[scan] != gl2Terminator) {
                                                    terminate = false;
                                                    break;
                                                }
                                                terminate = true;
                                                break;
                                            }
                                            // With argument index 1 the byte becomes
                                            // gl2Terminator, or 3 when this byte itself ends the
                                            // command; with index 2, gl2Flag records whether the
                                            // byte is '1'.
                                            case 17492: {
                                                switch (gl2ArgIndex) {
                                                    case 1: {
                                                        gl2Terminator = terminate ? (byte)3 : data[scan++];
                                                        break;
                                                    }
                                                    case 2: {
                                                        gl2Flag = (data[scan++] == 49);
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                            case 19540: {
                                                ignored = true;
                                                break;
                                            }
                                            default: {
                                                ignored = true;
                                                break;
                                            }
                                        }
                                        if (ignored) {
                                            System.out.println(new StringBuffer("HP GL/2 Command ").append(gl2Cmd[0]).append(gl2Cmd[1]).append(" ignored").toString());
                                            ignored = false;
                                        }
                                        // On termination the mnemonic is cleared; ';' is consumed,
                                        // while a capital letter is left unread to start the next
                                        // mnemonic.
                                        if (terminate) {
                                            gl2Cmd[1] = '\0';
                                            gl2Cmd[0] = '\0';
                                            gl2ArgIndex = 0;
                                            terminate = false;
                                            if (data[scan] != 59) {
                                                continue;
                                            }
                                        }
                                        ++scan;
                                        continue;
                                    }
                                    // First letter present: this byte is the second letter and
                                    // argument counting starts at 1.
                                    if (gl2Cmd[0] != '\0') {
                                        gl2Cmd[1] = (char)data[scan++];
                                        gl2ArgIndex = 1;
                                        continue;
                                    }
                                    // ESC between commands stops the scan with inEscape set; the
                                    // scan position stays on the ESC, which the escape branch then
                                    // reads.
                                    if (data[scan] == 27) {
                                        this.inEscape = true;
                                        break;
                                    }
                                    // ';' between commands is skipped; any other byte starts a
                                    // mnemonic.
                                    if (data[scan] != 59) {
                                        gl2Cmd[0] = (char)data[scan++];
                                    }
                                    else {
                                        ++scan;
                                    }
                                }
                                // Resume after the scanned bytes.
                                pos = scan;
                                continue;
                            }
                            // Font attributes changed since the last character: reselect so the
                            // advance below is current.
                            if (this.stateDirty) {
                                this.selectFont();
                            }
                            // Same auto-wrap rule as for transparent data, but reaching the end of
                            // the page gives result 3 only while a page is open.
                            if (this.cursorX + this.state.pageWidth > this.state.rowSpacing && this.state.hasMoreData) {
                                if (this.pendingMove) {
                                    this.driver.flushUnderline(this.cursorY * this.state.resolution / 7200);
                                    this.pendingMove = false;
                                }
                                this.cursorY += this.state.marginBottom;
                                this.cursorX = this.state.columnWidth;
                                if (this.cursorY > this.bottomRow) {
                                    this.cursorY = this.topRow;
                                    if (this.streaming) {
                                        result = 3;
                                        break;
                                    }
                                }
                            }
                            if (!this.streaming) {
                                result = 2;
                                break;
                            }
                            // Characters arriving during raster graphics are consumed without
                            // being drawn.
                            if (!this.inBlock) {
                                this.advanceStep = this.driver.drawChar(this.cursorX * this.state.resolution / 7200, this.cursorY * this.state.resolution / 7200, ch & 0xFF, this.state.pageWidth * this.state.resolution / 7200, this.state.fontIndex) * 7200 / this.state.resolution;
                                this.cursorX += this.advanceStep;
                            }
                            break;
                        }
                    }
                    // The byte is consumed only when it produced no result; otherwise it stays
                    // unread for the next call.
                    if (result == 0) {
                        ++pos;
                        continue;
                    }
                }
            }
            // Reached only with a non-zero result; parsing stops so the caller can handle it.
            break;
        }
        // A zero-length array is the end-of-input signal: result 4, plus bit 1 when a page is
        // still open so that it gets closed.
        if (data.length == 0) {
            result = 4;
            if (this.streaming) {
                result = 5;
            }
        }
        // At a page end with an overlay enabled, the ending page's state goes to savedStates[0], a
        // fresh state inherits only paper size, resolution, orientation and copies, and the macro
        // is replayed; its recorded ESC&f1X lowers replayDepth back to 0 and restores
        // savedStates[0].
        if ((result & 0x1) != 0x0 && this.streaming && this.pendingMacro != null && this.replayDepth == 0) {
            this.savedStates[0] = this.state;
            this.state = this.newPageState();
            this.state.linesPerPage = this.savedStates[0].linesPerPage;
            this.state.resolution = this.savedStates[0].resolution;
            this.state.landscape = this.savedStates[0].landscape;
            this.state.copies = this.savedStates[0].copies;
            this.replayDepth = 1;
            this.processStream(this.pendingMacro.data, 0, this.pendingMacro.data.length);
        }
        // Carry and page bookkeeping is done only by the outermost call.
        if (this.replayDepth == 0) {
            this.carryOver = null;
            if (result != 0) {
                // Unless input ended, the rest of this buffer, starting at the unread byte, is
                // resumed by the next call.
                if ((result & 0x4) == 0x0) {
                    this.carryOver = data;
                    this.carryPos = pos;
                    this.carryLen = carryEnd;
                }
                // A page end flushes any pending underline and marks the page closed.
                if ((result & 0x1) != 0x0) {
                    if (this.pendingMove) {
                        this.driver.flushUnderline(this.cursorY * this.state.resolution / 7200);
                        this.pendingMove = false;
                    }
                    this.streaming = false;
                }
                // Bit 2 marks the page as open already; run opens it on the driver when it sees
                // this bit.
                if ((result & 0x2) != 0x0) {
                    this.streaming = true;
                }
            }
        }
        return result;
    }

    /**
     * Derives page extents, default margins, line metrics and the starting cursor from
     * state.linesPerPage, read here as a page-size code, from state.landscape and from
     * languageLevel.
     */
    private void applyPageLayout() {
        final boolean isLandscape = (this.state.landscape & 0x1) == 0x1;
        // page size given as length in lines is mapped to the nearest paper size
        if (this.state.linesPerPage >= 1000) {
            this.state.linesPerPage = (this.state.linesPerPage - 1000) * this.state.marginBottom * 7200 / 7200;
            // Landscape compares against a separate table, matching the extent that becomes the
            // page length after the swap below.
            if ((this.state.landscape & 0x1) == 0x0) {
                if (this.state.linesPerPage > 119054) {
                    this.state.linesPerPage = 6;
                }
                else if (this.state.linesPerPage > 100800) {
                    this.state.linesPerPage = 27;
                }
                else if (this.state.linesPerPage > 84188) {
                    this.state.linesPerPage = 3;
                }
                else if (this.state.linesPerPage > 79200) {
                    this.state.linesPerPage = 26;
                }
                else if (this.state.linesPerPage > 75600) {
                    this.state.linesPerPage = 2;
                }
                else if (this.state.linesPerPage > 68400) {
                    this.state.linesPerPage = 1;
                }
                else if (this.state.linesPerPage > 64913) {
                    this.state.linesPerPage = 81;
                }
                else if (this.state.linesPerPage > 62362) {
                    this.state.linesPerPage = 91;
                }
                else if (this.state.linesPerPage > 54000) {
                    this.state.linesPerPage = 90;
                }
                else {
                    this.state.linesPerPage = 80;
                }
            }
            else if (this.state.linesPerPage > 79200) {
                this.state.linesPerPage = 27;
            }
            else if (this.state.linesPerPage > 61200) {
                this.state.linesPerPage = 6;
            }
            else if (this.state.linesPerPage > 59527) {
                this.state.linesPerPage = 2;
            }
            else if (this.state.linesPerPage > 52200) {
                this.state.linesPerPage = 26;
            }
            else if (this.state.linesPerPage > 45921) {
                this.state.linesPerPage = 1;
            }
            else if (this.state.linesPerPage > 31181) {
                this.state.linesPerPage = 91;
            }
            else if (this.state.linesPerPage > 29700) {
                this.state.linesPerPage = 90;
            }
            else if (this.state.linesPerPage > 27900) {
                this.state.linesPerPage = 81;
            }
            else {
                this.state.linesPerPage = 80;
            }
        }
        int leftMargin;
        // Default left margin in 1/300 inch, chosen by language level and orientation.
        switch (this.languageLevel) {
            case 0: {
                leftMargin = (isLandscape ? 65 : 55);
                break;
            }
            case 1: {
                leftMargin = 38;
                break;
            }
            case 2: {
                leftMargin = (isLandscape ? 35 : 60);
                break;
            }
            default: {
                leftMargin = 71;
                break;
            }
        }
        // Extents for each size code, with level-specific margin overrides; a code not listed here
        // leaves pageMinX and pageMaxX as the previous call left them.
        switch (this.state.linesPerPage) {
            case 6: {
                this.pageMinX = 79200;
                this.pageMaxX = 122400;
                if (this.languageLevel == 2) {
                    leftMargin = (isLandscape ? 35 : 75);
                }
                if (this.languageLevel == 0) {
                    leftMargin = 60;
                    break;
                }
                break;
            }
            case 27: {
                this.pageMinX = 84188;
                this.pageMaxX = 119054;
                if (this.languageLevel == 2) {
                    leftMargin = (isLandscape ? 35 : 60);
                    break;
                }
                break;
            }
            case 3: {
                this.pageMinX = 61200;
                this.pageMaxX = 100800;
                if (this.languageLevel == 2) {
                    leftMargin = (isLandscape ? 35 : 75);
                }
                if (this.languageLevel == 0) {
                    leftMargin = 60;
                    break;
                }
                break;
            }
            case 26: {
                this.pageMinX = 59527;
                this.pageMaxX = 84188;
                if (this.languageLevel == 2) {
                    leftMargin = (isLandscape ? 35 : 40);
                    break;
                }
                break;
            }
            case 1: {
                this.pageMinX = 52200;
                this.pageMaxX = 75600;
                if (this.languageLevel == 2) {
                    leftMargin = (isLandscape ? 35 : 75);
                }
                if (this.languageLevel == 0) {
                    leftMargin = 60;
                    break;
                }
                break;
            }
            case 2: {
                this.pageMinX = 61200;
                this.pageMaxX = 79200;
                if (this.languageLevel == 2) {
                    leftMargin = (isLandscape ? 35 : 75);
                }
                if (this.languageLevel == 0) {
                    leftMargin = 60;
                    break;
                }
                break;
            }
            case 81: {
                this.pageMinX = 29700;
                this.pageMaxX = 68400;
                if (this.languageLevel == 2) {
                    leftMargin = (isLandscape ? 139 : 37);
                }
                if (this.languageLevel == 0) {
                    leftMargin = 60;
                    break;
                }
                break;
            }
            case 80: {
                this.pageMinX = 27900;
                this.pageMaxX = 54000;
                if (this.languageLevel == 2) {
                    leftMargin = (isLandscape ? 139 : 37);
                }
                if (this.languageLevel == 0) {
                    leftMargin = 60;
                    break;
                }
                break;
            }
            case 90: {
                this.pageMinX = 31181;
                this.pageMaxX = 62362;
                if (this.languageLevel == 2) {
                    leftMargin = (isLandscape ? 139 : 37);
                    break;
                }
                break;
            }
            case 91: {
                this.pageMinX = 45912;
                this.pageMaxX = 64896;
                if (this.languageLevel == 2) {
                    leftMargin = (isLandscape ? 139 : 37);
                    break;
                }
                break;
            }
            case 100: {
                this.pageMinX = 51590;
                this.pageMaxX = 72850;
                if (this.languageLevel == 2) {
                    leftMargin = (isLandscape ? 35 : 37);
                    break;
                }
                break;
            }
            // Code 101 sets both extents to zero.
            case 101: {
                this.pageMinX = 0;
                this.pageMaxX = 0;
                break;
            }
        }
        this.pageMinX = this.pageMinX * 7200 / 7200;
        this.pageMaxX = this.pageMaxX * 7200 / 7200;
        // Landscape swaps the extents so pageMinX is always the width across.
        if ((this.state.landscape & 0x1) == 0x1) {
            final int pageMinX = this.pageMinX;
            this.pageMinX = this.pageMaxX;
            this.pageMaxX = pageMinX;
        }
        // Margin from 1/300 to 1/7200 inch: 60 becomes 1440, and with a width of 61200 the right
        // margin is 59760.
        this.leftMargin = leftMargin * 7200 / 300;
        this.rightMargin = this.pageMinX - this.leftMargin;
        // Top offset by language level.
        switch (this.languageLevel) {
            case 1: {
                this.state.pageHeight = 888;
                break;
            }
            case 2: {
                this.state.pageHeight = 840;
                break;
            }
            default: {
                this.state.pageHeight = 3600;
                break;
            }
        }
        // A top offset longer than the page is dropped.
        if (this.state.pageHeight > this.pageMaxX) {
            this.state.pageHeight = 0;
        }
        this.state.columnWidth = this.leftMargin;
        this.state.rowSpacing = this.rightMargin;
        // Text length runs from the top offset to the bottom of the page: 79200 - 3600 = 75600 at
        // level 0 with code 2.
        this.state.textLength = this.pageMaxX - this.state.pageHeight;
        // Default line advance 1200 and character advance 720, i.e. six lines and ten characters
        // per 7200 units.
        this.state.marginBottom = 1200;
        this.state.pageWidth = 720;
        // The first line lies three quarters of a line below the top offset: 3600 + 900 = 4500
        // with the defaults.
        this.topRow = this.state.pageHeight + this.state.marginBottom * 3 / 4;
        // Default frame: from the left margin across the printable width, 3600 down from the top
        // and 3600 short of the bottom.
        this.state.frameAnchorX = this.leftMargin;
        this.state.frameWidth = this.rightMargin - this.leftMargin;
        this.state.frameAnchorY = 3600;
        this.state.frameHeight = this.pageMaxX - (this.state.frameAnchorY << 1);
        this.cursorY = this.topRow;
        this.cursorX = this.state.columnWidth;
        this.state.anchorX = this.leftMargin;
        this.state.anchorY = this.state.pageHeight;
        // bottomRow follows the perforation-skip setting.
        if (this.state.wrapLines) {
            this.bottomRow = this.state.textLength;
        }
        else {
            this.bottomRow = this.pageMaxX;
        }
        // The geometry changed, so the driver must be refreshed.
        this.needsRefresh = true;
    }

    /**
     * Applies one parameterized escape: group is the category byte, parameter the group letter or
     * a space, command the folded final letter, value the truncated integer, fraction the decimal
     * value and relative whether a sign was written. Returns 1 when a page must end first; most
     * commands returning 1 change nothing, but the universal exit applies its reset before
     * returning 1. Returns 2 when a page must be opened first, and 0 otherwise.
     */
    private int executeEscape(final char group, final char parameter, final byte command, int value, final float fraction, final boolean relative) throws Exception {
        switch (group) {
            case '%': {
                switch (parameter) {
                    case ' ': {
                        switch (command) {
                            // ESC%#A leaves GL/2; an odd value restores the cursor saved on entry.
                            case 97: {
                                if ((value & 1) == 1 && this.inGl2) {
                                    this.cursorX = this.savedX;
                                    this.cursorY = this.savedY;
                                }
                                this.inGl2 = false;
                                this.skipToEscape = false;
                                break;
                            }
                            // ESC%#B enters GL/2; an odd value saves the cursor, unless GL/2 is
                            // already on.
                            case 98: {
                                if (this.pendingMove) {
                                    this.driver.flushUnderline(this.cursorY * this.state.resolution / 7200);
                                    this.pendingMove = false;
                                }
                                if ((value & 1) == 1 && !this.inGl2) {
                                    this.savedX = this.cursorX;
                                    this.savedY = this.cursorY;
                                }
                                this.skipToEscape = false;
                                this.inGl2 = true;
                                break;
                            }
                            case 120: {
                                // universal exit language
                                if (value == -12345) {
                                    this.skipToEscape = true;
                                }
                                this.inGl2 = false;
                                this.state = this.newPageState();
                                this.setRenderData(EasyPrinter.resetSequence, 0, EasyPrinter.resetSequence.length);
                                this.applyPageLayout();
                                if (this.driver != null) {
                                    this.driver.removeTemporaryFonts();
                                }
                                if (this.macros != null) {
                                    int size = this.macros.size();
                                    while (--size >= 0) {
                                        if (!this.macros.elementAt(size).compressed) {
                                            this.macros.removeElementAt(size);
                                        }
                                    }
                                }
                                if (this.streaming) {
                                    return 1;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case '&': {
                switch (parameter) {
                    case 'a': {
                        switch (command) {
                            // Column move in character advances: from a left margin of 1440 with
                            // an advance of 720, ESC&a10C targets 8640; a signed value moves
                            // relative to the cursor.
                            case 99: {
                                // The value is bounded to +-9999 before it is multiplied.
                                if (value > 9999) {
                                    value = 9999;
                                }
                                if (value < -9999) {
                                    value = -9999;
                                }
                                if (this.stateDirty) {
                                    this.selectFont();
                                }
                                int target;
                                if (relative) {
                                    target = this.cursorX + value * this.state.pageWidth;
                                }
                                else {
                                    target = this.leftMargin + value * this.state.pageWidth;
                                }
                                // Only a rightward move reaches decorate, which gets the span in
                                // dots and the fontIndex setting; fontIndex 3 leaves pendingMove
                                // set, so the next vertical move calls flushUnderline first.
                                if (target > this.cursorX) {
                                    this.driver.decorate(this.cursorX * this.state.resolution / 7200, this.cursorY * this.state.resolution / 7200, target * this.state.resolution / 7200, this.state.fontIndex);
                                    this.pendingMove = (this.state.fontIndex == 3);
                                }
                                this.cursorX = target;
                                // The cursor is kept between 0 and the default right margin.
                                if (this.cursorX > this.rightMargin) {
                                    this.cursorX = this.rightMargin;
                                }
                                if (this.cursorX < 0) {
                                    this.cursorX = 0;
                                }
                                // In rotated raster mode a horizontal move restarts the raster at
                                // the new column.
                                if (this.inBlock && this.rotated) {
                                    this.scanOffset = 0;
                                    this.state.rasterLeft = (this.cursorX * this.state.resolution + 3600) / 7200;
                                }
                                break;
                            }
                            // Decipoint move: each unit is 7200 / 720 = 10, so ESC&a720H moves
                            // 7200.
                            case 104: {
                                if (value > 9999) {
                                    value = 9999;
                                }
                                if (value < -9999) {
                                    value = -9999;
                                }
                                int target;
                                if (relative) {
                                    target = this.cursorX + value * 7200 / 720;
                                }
                                else {
                                    target = this.leftMargin + value * 7200 / 720;
                                }
                                if (target > this.cursorX) {
                                    this.driver.decorate(this.cursorX * this.state.resolution / 7200, this.cursorY * this.state.resolution / 7200, target * this.state.resolution / 7200, this.state.fontIndex);
                                    this.pendingMove = (this.state.fontIndex == 3);
                                }
                                this.cursorX = target;
                                if (this.cursorX > this.rightMargin) {
                                    this.cursorX = this.rightMargin;
                                }
                                if (this.cursorX < 0) {
                                    this.cursorX = 0;
                                }
                                if (this.inBlock && this.rotated) {
                                    this.scanOffset = 0;
                                    this.state.rasterLeft = (this.cursorX * this.state.resolution + 3600) / 7200;
                                }
                                break;
                            }
                            // ESC&a#L sets the left margin in columns, only while it stays left of
                            // the right margin; the cursor moves by the margin change and never
                            // stays left of the new margin.
                            case 108: {
                                if (this.stateDirty) {
                                    this.selectFont();
                                }
                                final int margin;
                                if ((margin = this.leftMargin + value * this.state.pageWidth) < this.state.rowSpacing) {
                                    this.cursorX += margin - this.state.columnWidth;
                                    this.state.columnWidth = margin;
                                    if (this.cursorX < this.state.columnWidth) {
                                        this.cursorX = this.state.columnWidth;
                                    }
                                }
                                break;
                            }
                            // ESC&a#M counts columns in from the default right margin; it must
                            // stay right of the left margin, and a cursor beyond it is pulled
                            // back.
                            case 109: {
                                if (this.stateDirty) {
                                    this.selectFont();
                                }
                                final int margin;
                                if ((margin = this.rightMargin - value * this.state.pageWidth) > this.state.columnWidth) {
                                    this.state.rowSpacing = margin;
                                    if (this.cursorX > this.state.rowSpacing) {
                                        this.cursorX = this.state.rowSpacing;
                                    }
                                }
                                break;
                            }
                            // Row move in line advances from the top offset: with pageHeight 3600
                            // and 1200 per line, ESC&a5R gives 9600.
                            case 114: {
                                if (value > 9999) {
                                    value = 9999;
                                }
                                if (value < -9999) {
                                    value = -9999;
                                }
                                if (this.pendingMove) {
                                    this.driver.flushUnderline(this.cursorY * this.state.resolution / 7200);
                                    this.pendingMove = false;
                                }
                                if (relative) {
                                    this.cursorY += value * this.state.marginBottom;
                                }
                                else {
                                    this.cursorY = this.state.pageHeight + value * this.state.marginBottom;
                                }
                                // The cursor is kept between 0 and the page length.
                                if (this.cursorY > this.pageMaxX) {
                                    this.cursorY = this.pageMaxX;
                                }
                                if (this.cursorY < 0) {
                                    this.cursorY = 0;
                                }
                                // In unrotated raster mode a vertical move restarts the raster at
                                // the new row.
                                if (this.inBlock && !this.rotated) {
                                    this.scanOffset = 0;
                                    this.baseRow = (this.cursorY * this.state.resolution + 3600) / 7200;
                                }
                                // A vertical move drops the seed row, so the next delta-coded row
                                // decodes without one.
                                this.previousPlaneData = null;
                                break;
                            }
                            case 118: {
                                if (value > 9999) {
                                    value = 9999;
                                }
                                if (value < -9999) {
                                    value = -9999;
                                }
                                if (this.pendingMove) {
                                    this.driver.flushUnderline(this.cursorY * this.state.resolution / 7200);
                                    this.pendingMove = false;
                                }
                                if (relative) {
                                    this.cursorY += value * 7200 / 720;
                                }
                                else {
                                    this.cursorY = this.state.pageHeight + value * 7200 / 720;
                                }
                                if (this.cursorY > this.pageMaxX) {
                                    this.cursorY = this.pageMaxX;
                                }
                                if (this.cursorY < 0) {
                                    this.cursorY = 0;
                                }
                                if (this.inBlock && !this.rotated) {
                                    this.scanOffset = 0;
                                    this.baseRow = (this.cursorY * this.state.resolution + 3600) / 7200;
                                }
                                this.previousPlaneData = null;
                                break;
                            }
                            // ESC&a#W data is skipped.
                            case 119: {
                                this.pendingCommand = 1;
                                this.pendingArg = value;
                                break;
                            }
                        }
                        break;
                    }
                    // ESC&b#W data is collected as kind 10.
                    case 'b': {
                        switch (command) {
                            case 119: {
                                this.pendingCommand = 10;
                                this.pendingArg = value;
                                break;
                            }
                        }
                        break;
                    }
                    // ESC&d@ (folded to 96) sets fontIndex to -1 and ESC&d#D sets it to the value;
                    // both flush a pending underline first.
                    case 'd': {
                        switch (command) {
                            case 96: {
                                if (this.pendingMove) {
                                    this.driver.flushUnderline(this.cursorY * this.state.resolution / 7200);
                                    this.pendingMove = false;
                                }
                                this.state.fontIndex = -1;
                                break;
                            }
                            case 100: {
                                if (this.pendingMove) {
                                    this.driver.flushUnderline(this.cursorY * this.state.resolution / 7200);
                                    this.pendingMove = false;
                                }
                                this.state.fontIndex = value;
                                break;
                            }
                        }
                        break;
                    }
                    case 'f': {
                        switch (command) {
                            // Push (0) and pop (1) of the cursor; a push onto a full stack and a
                            // pop from an empty one are ignored.
                            case 115: {
                                switch (value) {
                                    case 0: {
                                        if (this.stackDepth < this.savedPositions.length) {
                                            this.savedPositions[this.stackDepth++] = this.cursorX;
                                            this.savedPositions[this.stackDepth++] = this.cursorY;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (this.pendingMove) {
                                            this.driver.flushUnderline(this.cursorY * this.state.resolution / 7200);
                                            this.pendingMove = false;
                                        }
                                        if (this.stackDepth > 1) {
                                            this.cursorY = this.savedPositions[--this.stackDepth];
                                            this.cursorX = this.savedPositions[--this.stackDepth];
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            case 120: {
                                // macro control
                                int size = 0;
                                if (this.macros != null) {
                                    size = this.macros.size();
                                }
                                switch (value) {
                                    // Start a definition: a new entry tagged with the current id
                                    // is added at once, and the escape is closed so the following
                                    // bytes are recorded raw.
                                    case 0: {
                                        if (this.macros == null) {
                                            this.macros = new Vector<CharBitmap>();
                                        }
                                        this.currentMacro = new CharBitmap();
                                        this.currentMacro.height = this.state.macroId;
                                        this.currentMacro.data = new byte[64];
                                        this.macros.addElement(this.currentMacro);
                                        this.recordingMacro = true;
                                        this.macroLength = 0;
                                        this.inEscape = false;
                                        break;
                                    }
                                    // Value 1 ends a definition being recorded, or at the end of a
                                    // called macro or overlay restores the state saved for it.
                                    case 1: {
                                        if (this.recordingMacro) {
                                            this.recordingMacro = false;
                                            this.currentMacro = null;
                                            break;
                                        }
                                        if (this.replayDepth > 0) {
                                            --this.replayDepth;
                                            final int depth = this.replayDepth;
                                            this.state = this.savedStates[depth];
                                        }
                                        break;
                                    }
                                    // Execute: the macro runs in place without a saved state, so
                                    // its settings persist; it needs an open page first.
                                    case 2: {
                                        if (this.macros == null) {
                                            break;
                                        }
                                        if (!this.streaming) {
                                            return 2;
                                        }
                                        while (--size >= 0) {
                                            if (this.macros.elementAt(size).height == this.state.macroId) {
                                                break;
                                            }
                                        }
                                        if (size >= 0) {
                                            final CharBitmap charBitmap = this.macros.elementAt(size);
                                            this.processStream(charBitmap.data, 0, charBitmap.data.length);
                                        }
                                        break;
                                    }
                                    // Call: a copy of the state is pushed and restored by the
                                    // macro's closing ESC&f1X.
                                    case 3: {
                                        if (this.macros == null) {
                                            break;
                                        }
                                        while (--size >= 0) {
                                            if (this.macros.elementAt(size).height == this.state.macroId) {
                                                break;
                                            }
                                        }
                                        if (size >= 0) {
                                            final CharBitmap charBitmap = this.macros.elementAt(size);
                                            this.savedStates[this.replayDepth++] = new PrintSettings(this.state);
                                            this.processStream(charBitmap.data, 0, charBitmap.data.length);
                                        }
                                        break;
                                    }
                                    // The found macro becomes the overlay replayed at each page
                                    // end.
                                    case 4: {
                                        if (this.macros == null) {
                                            break;
                                        }
                                        while (--size >= 0) {
                                            if (this.macros.elementAt(size).height == this.state.macroId) {
                                                break;
                                            }
                                        }
                                        if (size >= 0) {
                                            this.pendingMacro = this.macros.elementAt(size);
                                        }
                                        break;
                                    }
                                    case 5: {
                                        this.pendingMacro = null;
                                        break;
                                    }
                                    // Deletes every macro, including those with the compressed
                                    // flag.
                                    case 6: {
                                        this.macros = null;
                                        break;
                                    }
                                    // Deletes every macro whose compressed flag is false, as a
                                    // reset does.
                                    case 7: {
                                        if (this.macros != null) {
                                            while (--size >= 0) {
                                                if (!this.macros.elementAt(size).compressed) {
                                                    this.macros.removeElementAt(size);
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    // Deletes the newest macro with the current id.
                                    case 8: {
                                        if (this.macros == null) {
                                            break;
                                        }
                                        while (--size >= 0) {
                                            if (this.macros.elementAt(size).height == this.state.macroId) {
                                                break;
                                            }
                                        }
                                        if (size >= 0) {
                                            this.macros.removeElementAt(size);
                                        }
                                        break;
                                    }
                                    // Clears the compressed flag, so the next reset deletes this
                                    // macro.
                                    case 9: {
                                        if (this.macros == null) {
                                            break;
                                        }
                                        while (--size >= 0) {
                                            if (this.macros.elementAt(size).height == this.state.macroId) {
                                                break;
                                            }
                                        }
                                        if (size >= 0) {
                                            this.macros.elementAt(size).compressed = false;
                                        }
                                        break;
                                    }
                                    // Sets the compressed flag, so resets keep this macro.
                                    case 10: {
                                        if (this.macros == null) {
                                            break;
                                        }
                                        while (--size >= 0) {
                                            if (this.macros.elementAt(size).height == this.state.macroId) {
                                                break;
                                            }
                                        }
                                        if (size >= 0) {
                                            this.macros.elementAt(size).compressed = true;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            // Ids of 32768 and above are ignored.
                            case 121: {
                                if (value < 32768) {
                                    this.state.macroId = value;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // ESC&i#W raises the language level to 2 and skips its data.
                    case 'i': {
                        switch (command) {
                            case 119: {
                                this.languageLevel = 2;
                                this.pendingCommand = 1;
                                this.pendingArg = value;
                                break;
                            }
                        }
                        break;
                    }
                    case 'k': {
                        switch (command) {
                            // Line-termination mode for CR, LF and FF.
                            case 103: {
                                this.state.pageOffset = value;
                                break;
                            }
                            // Character advance in 1/120 inch: ESC&k12H gives 12 * 7200 / 120 =
                            // 720.
                            case 104: {
                                if (value > 9999) {
                                    value = 9999;
                                }
                                if (this.stateDirty) {
                                    this.selectFont();
                                }
                                this.state.pageWidth = value * 7200 / 120;
                                break;
                            }
                            // Values 0, 2 and 4 set the active set's size field to 10, 12 or 16.6;
                            // any value marks the font for reselection.
                            case 115: {
                                switch (value) {
                                    case 0: {
                                        if (this.primarySet) {
                                            this.state.bodyFontSize = 10.0f;
                                            break;
                                        }
                                        this.state.footerFontSize = 10.0f;
                                        break;
                                    }
                                    case 2: {
                                        if (this.primarySet) {
                                            this.state.bodyFontSize = 12.0f;
                                            break;
                                        }
                                        this.state.footerFontSize = 12.0f;
                                        break;
                                    }
                                    case 4: {
                                        if (this.primarySet) {
                                            this.state.bodyFontSize = 16.6f;
                                            break;
                                        }
                                        this.state.footerFontSize = 16.6f;
                                        break;
                                    }
                                }
                                this.stateDirty = true;
                                break;
                            }
                        }
                        break;
                    }
                    case 'l': {
                        switch (command) {
                            // The value becomes a size code for applyPageLayout, and the overlay
                            // is cancelled; while a page is open, 1 is returned and nothing
                            // changes.
                            case 97: {
                                if (this.streaming) {
                                    return 1;
                                }
                                this.state.linesPerPage = value;
                                this.applyPageLayout();
                                this.pendingMacro = null;
                                break;
                            }
                            // Spacing in 1/48 inch: ESC&l6C gives 6 * 7200 / 48 = 900; spacing
                            // that reaches the page length is refused.
                            case 99: {
                                final int spacing;
                                if (value <= 32767 && (spacing = (int)(fraction * 7200.0f / 48.0f)) < this.pageMaxX) {
                                    this.state.marginBottom = spacing;
                                }
                                break;
                            }
                            // Only 1 to 4, 6, 8, 12, 16, 24 and 48 are accepted: ESC&l8D gives
                            // 7200 / 8 = 900 per line.
                            case 100: {
                                final int spacing;
                                if ((value > 0 && value <= 4 || value == 6 || value == 8 || value == 12 || value == 16 || value == 24 || value == 48) && (spacing = 7200 / value) < this.pageMaxX) {
                                    this.state.marginBottom = spacing;
                                }
                                break;
                            }
                            // Top margin in lines: with pageHeight 3600, cursorY 4500 and 1200 per
                            // line, ESC&l2E sets the offset to 2400, moves the cursor to 3300 and
                            // sets topRow to 2400 + 900 = 3300.
                            case 101: {
                                final int top = value * this.state.marginBottom;
                                if (this.pendingMove) {
                                    this.driver.flushUnderline(this.cursorY * this.state.resolution / 7200);
                                    this.pendingMove = false;
                                }
                                if (this.state.marginBottom > 0 && top < this.pageMaxX) {
                                    this.cursorY -= this.state.pageHeight;
                                    this.state.pageHeight = top;
                                    this.state.textLength = this.pageMaxX - this.state.pageHeight;
                                    this.topRow = this.state.pageHeight + this.state.marginBottom * 3 / 4;
                                    this.cursorY += this.state.pageHeight;
                                    if (this.state.wrapLines) {
                                        this.bottomRow = this.state.textLength;
                                    }
                                }
                                break;
                            }
                            // Text length in lines counted from the top offset; it must be
                            // positive and fit below the offset.
                            case 102: {
                                final int length;
                                if ((length = value * this.state.marginBottom) > 0 && length < this.pageMaxX - this.state.pageHeight) {
                                    this.state.textLength = length + this.state.pageHeight;
                                    if (this.state.wrapLines) {
                                        this.bottomRow = this.state.textLength;
                                    }
                                }
                                break;
                            }
                            // Stored only for the driver, which sees it on the next refresh.
                            case 103: {
                                this.state.marginTop = value;
                                this.needsRefresh = true;
                                break;
                            }
                            // While a page is open, 1 is returned and nothing changes; otherwise
                            // the cursor returns to topRow, and a positive value is recorded for
                            // the driver.
                            case 104: {
                                if (this.streaming) {
                                    return 1;
                                }
                                this.cursorY = this.topRow;
                                if (value > 0) {
                                    this.state.paperSource = value;
                                    this.needsRefresh = true;
                                }
                                break;
                            }
                            // Only 0 and 1 are accepted; either one recomputes the top offset for
                            // the language level, the text length and bottomRow, so earlier
                            // ESC&l#E and ESC&l#F settings are replaced.
                            case 108: {
                                if (value == 0) {
                                    this.state.wrapLines = false;
                                }
                                else {
                                    if (value != 1) {
                                        break;
                                    }
                                    this.state.wrapLines = true;
                                }
                                switch (this.languageLevel) {
                                    case 1: {
                                        this.state.pageHeight = 888;
                                        break;
                                    }
                                    case 2: {
                                        this.state.pageHeight = 840;
                                        break;
                                    }
                                    default: {
                                        this.state.pageHeight = 3600;
                                        break;
                                    }
                                }
                                if (this.state.pageHeight > this.pageMaxX) {
                                    this.state.pageHeight = 0;
                                }
                                this.state.textLength = this.pageMaxX - this.state.pageHeight;
                                if (this.state.wrapLines) {
                                    this.bottomRow = this.state.textLength;
                                    break;
                                }
                                this.bottomRow = this.pageMaxX;
                                break;
                            }
                            // Stored only for the driver.
                            case 109: {
                                this.state.marginRight = value;
                                this.needsRefresh = true;
                                break;
                            }
                            // Orientation 0 to 3; a change relays out the page and cancels the
                            // overlay, but while a page is open it only returns 1.
                            case 111: {
                                if (value != this.state.landscape && value <= 3) {
                                    if (this.streaming) {
                                        return 1;
                                    }
                                    this.needsRefresh = true;
                                    this.state.landscape = value;
                                    this.applyPageLayout();
                                    this.pendingMacro = null;
                                }
                                break;
                            }
                            // Page length in lines becomes a code of 1000 plus the count, which
                            // applyPageLayout converts to the nearest size.
                            case 112: {
                                if (this.streaming) {
                                    return 1;
                                }
                                this.state.linesPerPage = value + 1000;
                                this.applyPageLayout();
                                break;
                            }
                            // Duplex 0 to 2; changing it while a page is open only returns 1.
                            case 115: {
                                if (value != this.state.duplex && value <= 2) {
                                    if (this.streaming) {
                                        return 1;
                                    }
                                    this.state.duplex = value;
                                    this.needsRefresh = true;
                                }
                                break;
                            }
                            // Copies are bounded to 1..99; zero and negative values are ignored.
                            case 120: {
                                if (value > 0) {
                                    if (value > 99) {
                                        value = 99;
                                    }
                                    this.state.copies = value;
                                    this.needsRefresh = true;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // ESC&n#W data is skipped.
                    case 'n': {
                        switch (command) {
                            case 119: {
                                this.pendingCommand = 1;
                                this.pendingArg = value;
                                break;
                            }
                        }
                        break;
                    }
                    // ESC&p#X: the next value bytes are printed as characters.
                    case 'p': {
                        switch (command) {
                            case 120: {
                                this.pendingCommand = 2;
                                this.pendingArg = value;
                                break;
                            }
                        }
                        break;
                    }
                    // ESC&s0C turns auto wrap on and any other value turns it off.
                    case 's': {
                        switch (command) {
                            case 99: {
                                if (value == 0) {
                                    this.state.hasMoreData = true;
                                    break;
                                }
                                this.state.hasMoreData = false;
                                break;
                            }
                        }
                        break;
                    }
                    case 'u': {
                        switch (command) {
                            case 100: {
                                // pick the supported resolution closest to the requested one
                                final int[] resolutions = new int[] { 96, 100, 120, 144, 150, 160, 180, 200, 225, 240, 288, 300, 360, 400, 450, 480, 600, 720, 800, 900, 1200, 1440, 1800, 2400, 3600, 7200 };
                                // The scan runs from 7200 down and keeps only a strictly smaller
                                // relative deviation: 350 ends at 360 (10/360) rather than 300
                                // (50/300); a value of 0 deviates by exactly 1 from all and keeps
                                // 7200, and values from 21600 up match none within the starting
                                // limit of 2, leaving the resolution unchanged.
                                int index = resolutions.length;
                                float best = 2.0f;
                                while (--index >= 0) {
                                    float deviation;
                                    if ((deviation = (float)(value - resolutions[index]) / resolutions[index]) < 0.0f) {
                                        deviation = -deviation;
                                    }
                                    if (!(deviation < best)) {
                                        continue;
                                    }
                                    best = deviation;
                                    this.state.resolution = resolutions[index];
                                    if (best == 0.0f) {
                                        break;
                                    }
                                }
                                // The resolution change must reach the driver.
                                this.needsRefresh = true;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case '(': {
                switch (parameter) {
                    // Primary symbol set: the number times 32 plus the low five bits of the
                    // letter, so ESC(8U gives 8 * 32 + 21 = 277.
                    case ' ': {
                        this.state.lineOffset = (value << 5) + (command & 0x1F);
                        if (this.primarySet) {
                            this.stateDirty = true;
                        }
                        break;
                    }
                    case '0':
                    case '1':
                    case '2':
                    case '3': {
                        switch (command) {
                            case 96: {
                                this.stateDirty = true;
                                break;
                            }
                        }
                        break;
                    }
                    // ESC(f#W data is skipped.
                    case 'f': {
                        switch (command) {
                            case 119: {
                                this.pendingCommand = 1;
                                this.pendingArg = value;
                                break;
                            }
                        }
                        break;
                    }
                    // Primary font attributes; each marks the font dirty only while the primary
                    // set is active.
                    case 's': {
                        switch (command) {
                            case 98: {
                                this.state.headerFontStyle = (byte)value;
                                if (this.primarySet) {
                                    this.stateDirty = true;
                                }
                                break;
                            }
                            case 104: {
                                // Sizes take the decimal value, so ESC(s10.5H keeps 10.5.
                                this.state.bodyFontSize = fraction;
                                if (this.primarySet) {
                                    this.stateDirty = true;
                                }
                                break;
                            }
                            // Only 0 and 1 are accepted.
                            case 112: {
                                if (value != 0 && value != 1) {
                                    break;
                                }
                                this.state.bodyProportional = value != 0;
                                if (this.primarySet) {
                                    this.stateDirty = true;
                                }
                                break;
                            }
                            case 115: {
                                this.state.bodyFontStyle = (byte)value;
                                if (this.primarySet) {
                                    this.stateDirty = true;
                                }
                                break;
                            }
                            case 116: {
                                this.state.tabSize = value;
                                if (this.primarySet) {
                                    this.stateDirty = true;
                                }
                                break;
                            }
                            case 118: {
                                this.state.headerFontSize = fraction;
                                if (this.primarySet) {
                                    this.stateDirty = true;
                                }
                                break;
                            }
                            // ESC(s#W: character data for the font and code set by ESC*c#D and
                            // ESC*c#E.
                            case 119: {
                                this.pendingCommand = 4;
                                this.pendingArg = value;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case ')': {
                switch (parameter) {
                    // Secondary symbol set, computed like the primary one.
                    case ' ': {
                        this.state.lineSpacing = (value << 5) + (command & 0x1F);
                        if (!this.primarySet) {
                            this.stateDirty = true;
                        }
                        break;
                    }
                    case '0':
                    case '1':
                    case '2':
                    case '3': {
                        switch (command) {
                            case 96: {
                                this.stateDirty = true;
                                break;
                            }
                        }
                        break;
                    }
                    // Secondary font attributes; each marks the font dirty only while the
                    // secondary set is active.
                    case 's': {
                        switch (command) {
                            case 98: {
                                this.state.titleFontStyle = (byte)value;
                                if (!this.primarySet) {
                                    this.stateDirty = true;
                                }
                                break;
                            }
                            case 104: {
                                this.state.footerFontSize = fraction;
                                if (!this.primarySet) {
                                    this.stateDirty = true;
                                }
                                break;
                            }
                            case 112: {
                                if (value != 0 && value != 1) {
                                    break;
                                }
                                this.state.footerProportional = value != 0;
                                if (!this.primarySet) {
                                    this.stateDirty = true;
                                }
                                break;
                            }
                            case 115: {
                                this.state.footerFontStyle = (byte)value;
                                if (!this.primarySet) {
                                    this.stateDirty = true;
                                }
                                break;
                            }
                            case 116: {
                                this.state.indentTabSize = value;
                                if (!this.primarySet) {
                                    this.stateDirty = true;
                                }
                                break;
                            }
                            case 118: {
                                this.state.titleFontSize = fraction;
                                if (!this.primarySet) {
                                    this.stateDirty = true;
                                }
                                break;
                            }
                            // ESC)s#W: a font header for the font id set by ESC*c#D.
                            case 119: {
                                this.pendingCommand = 3;
                                this.pendingArg = value;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case '*': {
                switch (parameter) {
                    case 'b': {
                        switch (command) {
                            // Compression mode for following rows, ignored while a type 6 table
                            // supplies it.
                            case 109: {
                                if (this.crdData != null && this.crdData[0] == 6) {
                                    break;
                                }
                                this.state.colorMode = value;
                                break;
                            }
                            // Outside raster mode the data is skipped; inside, the plane array is
                            // created on first use and the current plane is set to an empty row
                            // before its data arrives.
                            case 118: {
                                this.pendingArg = value;
                                if (!this.inBlock) {
                                    this.pendingCommand = 1;
                                    break;
                                }
                                this.pendingCommand = 5;
                                if (this.planeData == null) {
                                    this.planeData = new byte[this.planeCount][];
                                }
                                this.planeData[this.planeIndex] = new byte[0];
                                break;
                            }
                            // Same as ESC*b#V, but as kind 6 this plane completes the row.
                            case 119: {
                                this.pendingArg = value;
                                if (!this.inBlock) {
                                    this.pendingCommand = 1;
                                    break;
                                }
                                this.pendingCommand = 6;
                                if (this.planeData == null) {
                                    this.planeData = new byte[this.planeCount][];
                                }
                                this.planeData[this.planeIndex] = new byte[0];
                                break;
                            }
                            // Skips value rows, each worth maxChannel output rows, and drops the
                            // seed.
                            case 121: {
                                if (this.inBlock) {
                                    this.scanOffset += value * this.maxChannel;
                                }
                                this.previousPlaneData = null;
                                break;
                            }
                        }
                        break;
                    }
                    case 'c': {
                        switch (command) {
                            // Rectangle width in dots; it needs an open page, so the value is
                            // stored before 2 is returned.
                            case 97: {
                                this.state.rectWidth = value;
                                if (!this.streaming) {
                                    return 2;
                                }
                                break;
                            }
                            case 98: {
                                this.state.rectHeight = value;
                                if (!this.streaming) {
                                    return 2;
                                }
                                break;
                            }
                            // Font id for the following font commands, below 32768.
                            case 100: {
                                if (value < 32768) {
                                    this.state.fontBuffer = value;
                                }
                                break;
                            }
                            case 101: {
                                if (value < 32768) {
                                    this.state.fontGraphics = value;
                                }
                                break;
                            }
                            // Font control: 0 to 6 map to driver calls on all fonts, temporary
                            // fonts, the current font or its current character.
                            case 102: {
                                switch (value) {
                                    case 0: {
                                        this.driver.clearFonts();
                                        break;
                                    }
                                    case 1: {
                                        this.driver.removeTemporaryFonts();
                                        break;
                                    }
                                    case 2: {
                                        this.driver.removeFont(this.state.fontBuffer);
                                        break;
                                    }
                                    case 3: {
                                        this.driver.clearGlyph(this.state.fontBuffer, this.state.fontGraphics);
                                        break;
                                    }
                                    case 4: {
                                        this.driver.setFontPermanent(this.state.fontBuffer, false);
                                        break;
                                    }
                                    case 5: {
                                        this.driver.setFontPermanent(this.state.fontBuffer, true);
                                        break;
                                    }
                                    case 6: {
                                        this.driver.pushFont(this.state.fontBuffer);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 103: {
                                this.state.patternId = value;
                                break;
                            }
                            // Decipoints to dots: ESC*c720H at resolution 300 gives 300.
                            case 104: {
                                this.state.rectWidth = value * this.state.resolution / 720;
                                break;
                            }
                            // Fills a rectangle of the stored size at the cursor, in dots, with
                            // the pattern id and pattern anchor; it needs an open page.
                            case 112: {
                                if (!this.streaming) {
                                    return 2;
                                }
                                this.driver.writeGlyph(value, this.state.patternId, this.cursorY * this.state.resolution / 7200, this.cursorX * this.state.resolution / 7200, this.state.rectHeight, this.state.rectWidth, this.state.anchorX * this.state.resolution / 7200, this.state.anchorY * this.state.resolution / 7200);
                                break;
                            }
                            // Only 0 anchors the frame at the cursor.
                            case 116: {
                                if (value == 0) {
                                    this.state.frameAnchorX = this.cursorX;
                                    this.state.frameAnchorY = this.cursorY;
                                }
                                break;
                            }
                            case 118: {
                                this.state.rectHeight = value * this.state.resolution / 720;
                                break;
                            }
                            case 119: {
                                this.pendingCommand = 1;
                                this.pendingArg = value;
                                break;
                            }
                            // Frame size in decipoints: 720 becomes 7200.
                            case 120: {
                                this.state.frameWidth = value * 7200 / 720;
                                break;
                            }
                            case 121: {
                                this.state.frameHeight = value * 7200 / 720;
                                break;
                            }
                        }
                        break;
                    }
                    // Data for these commands is skipped.
                    case 'd':
                    case 'i':
                    case 'l': {
                        switch (command) {
                            case 119: {
                                this.pendingCommand = 1;
                                this.pendingArg = value;
                                break;
                            }
                        }
                        break;
                    }
                    // A configuration block is installed as the new table through setRenderData; a
                    // count of exactly 2 sets no pending block, so those bytes are then parsed as
                    // ordinary input.
                    case 'g': {
                        switch (command) {
                            case 119: {
                                if (value != 2) {
                                    this.pendingCommand = 7;
                                    this.pendingArg = value;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 'o': {
                        switch (command) {
                            // Print quality: -1, 0 and 1 set the raster density to a quarter, half
                            // or all of the page resolution.
                            case 109: {
                                switch (value) {
                                    case -1: {
                                        this.state.density = this.state.resolution >> 2;
                                        this.needsRefresh = true;
                                        break;
                                    }
                                    case 0: {
                                        this.state.density = this.state.resolution >> 1;
                                        this.needsRefresh = true;
                                        break;
                                    }
                                    case 1: {
                                        this.state.density = this.state.resolution;
                                        this.needsRefresh = true;
                                        break;
                                    }
                                }
                                break;
                            }
                            // ESC*o#W data is collected as kind 9.
                            case 119: {
                                this.pendingCommand = 9;
                                this.pendingArg = value;
                                break;
                            }
                        }
                        break;
                    }
                    case 'p': {
                        switch (command) {
                            // The pattern anchor moves to the cursor; 0 and 1 also set
                            // anchorReset.
                            case 114: {
                                this.state.anchorX = this.cursorX;
                                this.state.anchorY = this.cursorY;
                                if (value == 0) {
                                    this.state.anchorReset = true;
                                    break;
                                }
                                if (value == 1) {
                                    this.state.anchorReset = false;
                                }
                                break;
                            }
                            // Dots at the page resolution: at 300, ESC*p300X places the cursor 300
                            // * 7200 / 300 = 7200 right of the left margin.
                            case 120: {
                                if (value > 9999) {
                                    value = 9999;
                                }
                                if (value < -9999) {
                                    value = -9999;
                                }
                                int target;
                                if (relative) {
                                    target = this.cursorX + value * 7200 / this.state.resolution;
                                }
                                else {
                                    target = this.leftMargin + value * 7200 / this.state.resolution;
                                }
                                if (target > this.cursorX) {
                                    this.driver.decorate(this.cursorX * this.state.resolution / 7200, this.cursorY * this.state.resolution / 7200, target * this.state.resolution / 7200, this.state.fontIndex);
                                    this.pendingMove = (this.state.fontIndex == 3);
                                }
                                this.cursorX = target;
                                if (this.cursorX > this.rightMargin) {
                                    this.cursorX = this.rightMargin;
                                }
                                if (this.cursorX < 0) {
                                    this.cursorX = 0;
                                }
                                if (this.inBlock && this.rotated) {
                                    this.scanOffset = 0;
                                    this.state.rasterLeft = (this.cursorX * this.state.resolution + 3600) / 7200;
                                }
                                break;
                            }
                            // Vertical dot move from the top offset, or relative when signed.
                            case 121: {
                                if (value > 9999) {
                                    value = 9999;
                                }
                                if (value < -9999) {
                                    value = -9999;
                                }
                                if (this.pendingMove) {
                                    this.driver.flushUnderline(this.cursorY * this.state.resolution / 7200);
                                    this.pendingMove = false;
                                }
                                if (relative) {
                                    this.cursorY += value * 7200 / this.state.resolution;
                                }
                                else {
                                    this.cursorY = this.state.pageHeight + value * 7200 / this.state.resolution;
                                }
                                if (this.cursorY > this.pageMaxX) {
                                    this.cursorY = this.pageMaxX;
                                }
                                if (this.cursorY < 0) {
                                    this.cursorY = 0;
                                }
                                if (this.inBlock && !this.rotated) {
                                    this.scanOffset = 0;
                                    this.baseRow = (this.cursorY * this.state.resolution + 3600) / 7200;
                                }
                                this.previousPlaneData = null;
                                break;
                            }
                        }
                        break;
                    }
                    case 'r': {
                        switch (command) {
                            // ESC*r#A is ignored while raster mode is already on.
                            case 97: {
                                // start raster graphics
                                if (!this.inBlock) {
                                    if (this.pendingMove) {
                                        this.driver.flushUnderline(this.cursorY * this.state.resolution / 7200);
                                        this.pendingMove = false;
                                    }
                                    this.inBlock = true;
                                    if (this.state.rasterPresentation == 3 && (this.state.landscape & 0x1) == 0x1) {
                                        this.rotated = true;
                                    }
                                    else {
                                        this.rotated = false;
                                    }
                                    // Value 1 starts at the cursor column rounded to the nearest
                                    // dot, or at level 2 with rotation at the width less the left
                                    // margin; other values start at column 0.
                                    if (value == 1) {
                                        if (this.languageLevel == 2 && this.rotated) {
                                            this.state.rasterLeft = (this.pageMinX - this.leftMargin) * this.state.resolution / 7200;
                                        }
                                        else {
                                            this.state.rasterLeft = (this.cursorX * this.state.resolution + 3600) / 7200;
                                        }
                                    }
                                    else {
                                        this.state.rasterLeft = 0;
                                    }
                                    // Rounded to the nearest dot: cursorY 4500 at 300 gives
                                    // (1350000 + 3600) / 7200 = 188.
                                    this.baseRow = (this.cursorY * this.state.resolution + 3600) / 7200;
                                    this.scanOffset = 0;
                                    // The raster state is set up first, so after the page opens
                                    // the data follows directly.
                                    if (!this.streaming) {
                                        return 2;
                                    }
                                }
                                break;
                            }
                            // ESC*rB ends raster mode and clears its size.
                            case 98: {
                                this.inBlock = false;
                                final PrintSettings settings = this.state;
                                this.state.rasterWidth = 0;
                                settings.rasterHeight = 0;
                                break;
                            }
                            // ESC*rC also resets the compression mode and start column.
                            case 99: {
                                this.inBlock = false;
                                final PrintSettings settings = this.state;
                                this.state.rasterWidth = 0;
                                settings.rasterHeight = 0;
                                this.state.colorMode = 0;
                                this.state.rasterLeft = 0;
                                break;
                            }
                            // Presentation mode 0 or 3; 3 rotates rasters on landscape pages.
                            case 102: {
                                if (value != 0 && value != 3) {
                                    break;
                                }
                                this.state.rasterPresentation = value;
                                break;
                            }
                            // Width and height can only change outside raster mode.
                            case 115: {
                                if (!this.inBlock) {
                                    this.state.rasterWidth = value;
                                }
                                break;
                            }
                            case 116: {
                                if (!this.inBlock) {
                                    this.state.rasterHeight = value;
                                }
                                break;
                            }
                            // Each accepted value installs one of the fixed tables; other values
                            // change only the language level.
                            case 117: {
                                if (this.languageLevel <= 0) {
                                    this.languageLevel = 1;
                                }
                                switch (value) {
                                    case -4: {
                                        this.setRenderData(EasyPrinter.paperSeqC, 0, EasyPrinter.paperSeqC.length);
                                        break;
                                    }
                                    case -3: {
                                        this.setRenderData(EasyPrinter.paperSeqB, 0, EasyPrinter.paperSeqB.length);
                                        break;
                                    }
                                    case 1: {
                                        this.setRenderData(EasyPrinter.resetSequence, 0, EasyPrinter.resetSequence.length);
                                        break;
                                    }
                                    case 3: {
                                        this.setRenderData(EasyPrinter.paperSeqA, 0, EasyPrinter.paperSeqA.length);
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 't': {
                        switch (command) {
                            // Raster resolution; it is reapplied at once when output has started.
                            case 114: {
                                this.state.density = value;
                                this.needsRefresh = true;
                                if (this.started) {
                                    this.configureColorSpace();
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 'v': {
                        switch (command) {
                            case 97: {
                                this.curRed = value;
                                break;
                            }
                            case 98: {
                                this.curGreen = value;
                                break;
                            }
                            case 99: {
                                this.curBlue = value;
                                break;
                            }
                            // Packs the components with red shifted 16, green 8 and blue 0 into
                            // the given slot when the palette has one, then clears them.
                            case 105: {
                                if (this.palette != null && this.palette.length > value) {
                                    this.palette[value] = this.curRed << 16 | this.curGreen << 8 | this.curBlue;
                                }
                                this.curRed = 0;
                                this.curGreen = 0;
                                this.curBlue = 0;
                                break;
                            }
                            // Selected colour; sent to the driver only after output has started,
                            // otherwise at the next reconfiguration.
                            case 115: {
                                this.colorIndex = value;
                                if (this.started) {
                                    this.driver.updateColor(value);
                                }
                                break;
                            }
                            // Pattern types outside 0 to 4 are ignored.
                            case 116: {
                                if (value >= 0 && value <= 4) {
                                    this.state.patternType = value;
                                }
                                break;
                            }
                            // ESC*v#W raises the language level to 3; its bytes become the CID
                            // block.
                            case 119: {
                                this.languageLevel = 3;
                                this.pendingCommand = 8;
                                this.pendingArg = value;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Consumes one complete data block of kind n from array[offset..offset+count), which is either
     * the caller's buffer or partialBlock.
     */
    private void handleBlock(final int n, final byte[] array, final int offset, final int count) throws Exception {
        switch (n) {
            case 3: {
                // soft font header: replaces a font with the same id
                final PclTextRenderer renderer = this.driver;
                final int fontId = this.state.fontBuffer;
                search: {
                    if (renderer.softFonts != null) {
                        int size = renderer.softFonts.size();
                        do {
                            if (--size < 0) {
                                break search;
                            }
                        } while (((FontData)renderer.softFonts.elementAt(size)).fontIndex != fontId);
                        renderer.softFonts.removeElementAt(size);
                    }
                    else {
                        renderer.softFonts = new Vector<>();
                    }
                }
                renderer.currentFont = new FontData(fontId);
                // A header that fails to parse is only logged; the font is still added.
                if (renderer.currentFont.parseHeader(array, offset) < 0) {
                    System.out.println("Error in SoftFont.SetFontCharacteristics");
                }
                renderer.softFonts.addElement(renderer.currentFont);
                return;
            }
            // Character data for the current font id and character code.
            case 4: {
                this.driver.addCharacter(this.state.fontBuffer, this.state.fontGraphics, array, offset, count);
                return;
            }
            // One raster plane: decode it with the current mode, seeded by the same plane of the
            // previous row.
            case 5:
            case 6: {
                byte[] seed = null;
                int initialSize;
                // The seed's length sizes the output buffer; without a seed the decoders start
                // from 1000 bytes.
                if (this.previousPlaneData != null) {
                    initialSize = (seed = this.previousPlaneData[this.planeIndex]).length;
                }
                else {
                    initialSize = 1000;
                }
                int mode = this.state.colorMode;
                // In a two-plane type 6 layout, plane 1 uses its own compression mode from the
                // table.
                if (this.planeIndex == 1 && this.colorType == 6) {
                    mode = this.state.duplexMode;
                }
                switch (mode) {
                    case 0: {
                        // Mode 0 is raw data: a whole buffer is kept as the row, a slice is
                        // copied.
                        if (offset == 0 && count == array.length) {
                            this.planeData[this.planeIndex] = array;
                            break;
                        }
                        this.planeData[this.planeIndex] = new byte[count];
                        System.arraycopy(array, offset, this.planeData[this.planeIndex], 0, count);
                        break;
                    }
                    case 1: {
                        this.planeData[this.planeIndex] = unpackRunLength(array, offset, count, initialSize);
                        break;
                    }
                    case 2: {
                        this.planeData[this.planeIndex] = unpackPackBits(array, offset, count, initialSize);
                        break;
                    }
                    case 3: {
                        this.planeData[this.planeIndex] = unpackRle5(array, offset, count, seed);
                        break;
                    }
                    case 5: {
                        // each row is preceded by its own mode and length
                        int pos = offset;
                        byte[] previousRow = null;
                        int rowSize;
                        // Only plane 0 is used in this mode, so plane 0 of the previous row is the
                        // seed.
                        if (this.previousPlaneData != null && this.previousPlaneData[0] != null) {
                            rowSize = (previousRow = this.previousPlaneData[0]).length;
                        }
                        else {
                            rowSize = 1000;
                        }
                        while (pos < offset + count) {
                            final int length = (array[pos + 1] & 0xFF) << 8 | array[pos + 2] & 0xFF;
                            int repeat = 1;
                            switch (array[pos]) {
                                case 0: {
                                    this.planeData[0] = new byte[length];
                                    System.arraycopy(array, pos + 3, this.planeData[0], 0, length);
                                    pos += length + 3;
                                    break;
                                }
                                case 1: {
                                    this.planeData[0] = unpackRunLength(array, pos + 3, length, rowSize);
                                    pos += length + 3;
                                    break;
                                }
                                case 2: {
                                    this.planeData[0] = unpackPackBits(array, pos + 3, length, rowSize);
                                    pos += length + 3;
                                    break;
                                }
                                case 3: {
                                    this.planeData[0] = unpackRle5(array, pos + 3, length, previousRow);
                                    pos += length + 3;
                                    break;
                                }
                                // Mode 4 gives length empty rows.
                                case 4: {
                                    this.planeData[0] = new byte[0];
                                    repeat = length;
                                    pos += 3;
                                    break;
                                }
                                // Mode 5 repeats the previous row length times.
                                case 5: {
                                    if (previousRow == null) {
                                        this.planeData[0] = new byte[0];
                                    }
                                    else {
                                        this.planeData[0] = previousRow;
                                    }
                                    repeat = length;
                                    pos += 3;
                                    break;
                                }
                                // An unknown record mode throws, which makes run or resume2 mark
                                // the job failed.
                                default: {
                                    throw new Exception("decompression Error");
                                }
                            }
                            // Each repetition emits the row, unless it is empty or rasterHeight
                            // rows are already done, and moves the cursor to the next row.
                            while (--repeat >= 0) {
                                if (this.state.rasterHeight != 0 && this.scanOffset >= this.state.rasterHeight) {
                                    continue;
                                }
                                if (this.planeData[0].length > 0) {
                                    this.emitImage();
                                }
                                // Rotated rows move left: rasterLeft 300, scanOffset 10,
                                // resolution and density 300 give (300 - 10) * 7200 / 300 = 6960.
                                if (this.rotated) {
                                    this.cursorX = (this.state.rasterLeft - this.scanOffset * this.state.resolution / this.state.density) * 7200 / this.state.resolution;
                                    continue;
                                }
                                // Unrotated rows move down: baseRow 188 and scanOffset 10 at 300
                                // give (188 + 10) * 24 = 4752.
                                this.cursorY = (this.baseRow + this.scanOffset * this.state.resolution / this.state.density) * 7200 / this.state.resolution;
                            }
                            // The decoded row becomes the seed for the next record.
                            previousRow = this.planeData != null ? this.planeData[0] : null;
                            this.planeData[0] = null;
                        }
                        // Only the last row is kept as the seed for the next block.
                        this.previousPlaneData = new byte[1][];
                        this.previousPlaneData[0] = previousRow;
                        return;
                    }
                    case 9: {
                        this.planeData[this.planeIndex] = unpackDeltaRun(array, offset, count, seed);
                        break;
                    }
                    case 10: {
                        this.planeData[this.planeIndex] = unpackRgbRuns(array, offset, count, seed);
                        break;
                    }
                    // Unknown modes throw, which fails the job.
                    default: {
                        throw new Exception(new StringBuffer("Unsupported Compression Mode:").append(this.state.colorMode).toString());
                    }
                }
                // Plane stored; ESC*b#V planes wait for the row's final plane.
                ++this.planeIndex;
                if (n == 6) {
                    // Rows past rasterHeight are not emitted, but they still become the seed.
                    if (this.state.rasterHeight == 0 || this.scanOffset < this.state.rasterHeight) {
                        this.emitImage();
                        if (this.rotated) {
                            this.cursorX = (this.state.rasterLeft - this.scanOffset * this.state.resolution / this.state.density) * 7200 / this.state.resolution;
                        }
                        else {
                            this.cursorY = (this.baseRow + this.scanOffset * this.state.resolution / this.state.density) * 7200 / this.state.resolution;
                        }
                    }
                    this.previousPlaneData = this.planeData;
                    this.planeData = null;
                    this.planeIndex = 0;
                    return;
                }
                break;
            }
            // Configuration block from ESC*g#W.
            case 7: {
                this.setRenderData(array, offset, count);
                return;
            }
            // CID block: a palette of 2 to the power of byte 2 entries is created when byte 1 is
            // below 2, e.g. 3 gives 8 entries.
            case 8: {
                this.palette = null;
                if (offset == 0 && count == array.length) {
                    this.renderData = array;
                }
                else {
                    System.arraycopy(array, offset, this.renderData = new byte[count], 0, count);
                }
                this.rasterFlag = false;
                if (this.renderData[1] < 2) {
                    this.palette = new int[1 << this.renderData[2]];
                }
                if (this.started) {
                    this.configureColorSpace();
                }
                break;
            }
        }
    }

    /**
     * Asks the driver for a font matching the active set's seven attributes, the primary group
     * when primarySet and the secondary group otherwise. A positive result is the character
     * advance stored in state.pageWidth, and a matched font reported back overwrites the requested
     * attributes with its own. stateDirty is cleared whatever the driver returns.
     */
    private void selectFont() {
        int lineOffset;
        boolean italic;
        float fontSize;
        float pointSize;
        byte pitch;
        byte orientation;
        int fontDescriptor;
        if (this.primarySet) {
            lineOffset = this.state.lineOffset;
            italic = this.state.bodyProportional;
            fontSize = this.state.bodyFontSize;
            pointSize = this.state.headerFontSize;
            pitch = this.state.bodyFontStyle;
            orientation = this.state.headerFontStyle;
            fontDescriptor = this.state.tabSize;
        }
        else {
            lineOffset = this.state.lineSpacing;
            italic = this.state.footerProportional;
            fontSize = this.state.footerFontSize;
            pointSize = this.state.titleFontSize;
            pitch = this.state.footerFontStyle;
            orientation = this.state.titleFontStyle;
            fontDescriptor = this.state.indentTabSize;
        }
        final FontData[] matched = new FontData[1];
        final int charWidth;
        if ((charWidth = this.driver.selectFont(lineOffset, italic, fontSize, pointSize, pitch, orientation, fontDescriptor, matched)) > 0) {
            this.state.pageWidth = charWidth;
            if (matched[0] != null) {
                final FontData fontData = matched[0];
                if (this.primarySet) {
                    this.state.lineOffset = fontData.charsetCode;
                    this.state.bodyProportional = fontData.italic;
                    this.state.bodyFontSize = fontData.pixelsPerEm;
                    this.state.headerFontSize = fontData.pointSize;
                    this.state.bodyFontStyle = fontData.pitch;
                    this.state.headerFontStyle = fontData.orientation;
                    this.state.tabSize = fontData.fontDescriptor;
                }
                else {
                    this.state.lineSpacing = fontData.charsetCode;
                    this.state.footerProportional = fontData.italic;
                    this.state.footerFontSize = fontData.pixelsPerEm;
                    this.state.titleFontSize = fontData.pointSize;
                    this.state.footerFontStyle = fontData.pitch;
                    this.state.titleFontStyle = fontData.orientation;
                    this.state.indentTabSize = fontData.fontDescriptor;
                }
            }
        }
        this.stateDirty = false;
    }

    /**
     * Stores configuration by key; unknown keys are ignored, and each value is cast to the type
     * its key expects.
     */
    public final void setParameter(final int key, final Object value) {
        switch (key) {
            case 15: {
                this.driverArg = value;
                return;
            }
            case 22: {
                this.title = (String)value;
                return;
            }
            case 25: {
                this.sink = (PrintCallback)value;
                return;
            }
            case 35: {
                // Key 35: 0 selects symbol set 0 and 1 selects 277, the value ESC(8U produces;
                // other values change nothing.
                switch ((Integer)value) {
                    case 0: {
                        this.defaultSymbolSet = 0;
                        break;
                    }
                    case 1: {
                        this.defaultSymbolSet = 277;
                        return;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 47: {
                this.awtContext = (ContainerHandle)value;
                return;
            }
            // Key 48 resets the job id to 0 whatever the value.
            case 48: {
                this.jobId = 0;
                return;
            }
            case 49: {
                this.jobName = (String)value;
                break;
            }
            case 65536: {
                this.printer = (JIPrt)value;
                return;
            }
            // Keys 65537 and 65538 both store the value returned by getUserData.
            case 65537: {
                this.userData = value;
                return;
            }
            case 65538: {
                this.userData = value;
                return;
            }
            case 65539: {
                this.driverType = (Integer)value;
                return;
            }
            case 65540: {
                this.jobId = (Integer)value;
                return;
            }
            case 65541: {
                this.statusFlags = (Integer)value;
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Reports sink state 2 before returning the handle from key 47.
     */
    final ContainerHandle getContainer() {
        this.sink.setState(2);
        return this.awtContext;
    }

    final Object getUserData() {
        return this.userData;
    }

    /**
     * Starts a new worker running run at priority 4 when a sink is set; inputBytes is cleared
     * first, so the worker waits for the next write. Each call starts another thread.
     */
    public final void flush() {
        if (this.sink != null) {
            this.inputBytes = null;
            final Thread thread;
            (thread = new Thread(this, "Easy printer")).setPriority(4);
            thread.start();
        }
    }

    // compression mode 1: pairs of repeat count and byte
    private static byte[] unpackRunLength(final byte[] data, final int offset, final int count, final int initialSize) {
        // Decodes pairs of repeat count minus one and value: 02 41 00 42 gives 41 41 41 42. The
        // loop needs both bytes of a pair, so a lone trailing byte is ignored, and the output
        // grows with 512 spare bytes when a run would reach its end.
        int src = offset;
        int dst = 0;
        final int last = offset + count - 1;
        byte[] out = new byte[initialSize];
        while (src < last) {
            int repeat;
            if ((repeat = (data[src++] & 0xFF) + 1) + dst >= out.length) {
                final byte[] grown = new byte[repeat + dst + 512];
                System.arraycopy(out, 0, grown, 0, dst);
                out = grown;
            }
            final byte value = data[src++];
            while (--repeat >= 0) {
                out[dst++] = value;
            }
        }
        byte[] result;
        // The result is trimmed to the bytes written.
        if (out.length == dst) {
            result = out;
        }
        else {
            result = new byte[dst];
            System.arraycopy(out, 0, result, 0, dst);
        }
        return result;
    }

    // compression mode 2: TIFF PackBits
    private static byte[] unpackPackBits(final byte[] data, final int offset, final int count, final int initialSize) {
        // Control bytes 0..127 copy the next control + 1 bytes, -1..-127 repeat the next byte 1 -
        // control times, and -128 does nothing: FE 41 02 61 62 63 gives 41 41 41 61 62 63. The
        // loop stops when one byte remains, so a final lone control byte is dropped.
        int src = offset;
        int dst = 0;
        final int last = offset + count - 1;
        byte[] out = new byte[initialSize];
        while (src < last) {
            int control;
            if ((control = data[src++]) != -128) {
                if (control < 0) {
                    int repeat;
                    if ((repeat = 1 - control) + dst >= out.length) {
                        final byte[] grown = new byte[repeat + dst + 512];
                        System.arraycopy(out, 0, grown, 0, out.length);
                        out = grown;
                    }
                    final byte value = data[src++];
                    while (--repeat >= 0) {
                        out[dst++] = value;
                    }
                    continue;
                }
                control++;
                if (control + dst > out.length) {
                    final byte[] grown = new byte[control + dst + 512];
                    System.arraycopy(out, 0, grown, 0, out.length);
                    out = grown;
                }
                System.arraycopy(data, src, out, dst, control);
                dst += control;
                src += control;
            }
        }
        byte[] result;
        if (out.length == dst) {
            result = out;
        }
        else {
            result = new byte[dst];
            System.arraycopy(out, 0, result, 0, dst);
        }
        return result;
    }

    // compression mode 3: delta row against the seed row
    private static byte[] unpackRle5(final byte[] data, final int offset, final int count, final byte[] seed) {
        // Each command holds the number of bytes to replace minus one in its top three bits and an
        // offset in its low five, counted from the end of the previous replacement: 0x43 keeps 3
        // seed bytes and replaces the next 3. An offset of 31 adds each following byte, with 255
        // meaning another byte follows.
        int src = offset;
        final int last = offset + count - 1;
        int dst = 0;
        byte[] out;
        if (seed == null) {
            out = new byte[1000];
        }
        else {
            // With a seed, the decoder writes into the seed array itself while it is large enough;
            // a longer row continues in a new, larger copy.
            out = seed;
        }
        int replace;
        for (; src < last; src += replace) {
            int skip = data[src] & 0x1F;
            replace = ((data[src++] & 0xFF) >>> 5) + 1;
            // A command byte with nothing after it ends decoding.
            if (src > last) {
                break;
            }
            if (skip == 31) {
                for (; data[src] == -1; src++) {
                    skip += 255;
                }
                skip += data[src++] & 0xFF;
            }
            final int start;
            if ((start = dst + skip) + replace >= out.length) {
                final byte[] grown = new byte[start + replace + 512];
                System.arraycopy(out, 0, grown, 0, out.length);
                out = grown;
            }
            System.arraycopy(data, src, out, start, replace);
            dst = start + replace;
        }
        // Bytes past the last replacement keep the seed's values, so the row is never shorter than
        // the seed.
        if (seed != null && dst < seed.length) {
            dst = seed.length;
        }
        byte[] result;
        if (out.length == dst) {
            result = out;
        }
        else {
            result = new byte[dst];
            System.arraycopy(out, 0, result, 0, dst);
        }
        return result;
    }

    // compression mode 9: replacement delta row with run length
    private static byte[] unpackDeltaRun(final byte[] data, final int offset, final int count, final byte[] seed) {
        // Bit 7 clear: literal bytes with a 4-bit offset (bits 3-6, 15 extended) and a 3-bit count
        // plus one (8 extended). Bit 7 set: one byte repeated, with a 2-bit offset (bits 5-6, 3
        // extended) and a 5-bit count plus two (33 extended). 0x1A skips 3 and copies 3 bytes;
        // 0x8A 0x55 repeats 0x55 twelve times.
        int src = offset;
        final int last = offset + count - 1;
        int dst = 0;
        byte[] out;
        if (seed == null) {
            out = new byte[1050];
        }
        else {
            // Unlike mode 3, the seed is copied, so it stays unchanged.
            out = new byte[seed.length];
            System.arraycopy(seed, 0, out, 0, seed.length);
        }
        while (src < last) {
            final int control;
            int length;
            byte value;
            if (((control = data[src++] & 0xFF) & 0x80) == 0) {
                int skip = (control & 0x78) >> 3;
                length = (control & 7) + 1;
                // Extension bytes: each 255 adds 255 and continues, the first smaller byte ends
                // the sum.
                if (skip == 15) {
                    if (src > last) {
                        break;
                    }
                    while (data[src] == -1) {
                        skip += 255;
                        if (++src > last) {
                            break;
                        }
                    }
                    skip += data[src++] & 0xFF;
                }
                if (length == 8) {
                    if (src > last) {
                        break;
                    }
                    while (data[src] == -1) {
                        length += 255;
                        if (++src > last) {
                            break;
                        }
                    }
                    length += data[src++] & 0xFF;
                }
                // The buffer grows with 1050 spare bytes when the next write would reach its end.
                if ((dst += skip) + length >= out.length) {
                    final byte[] grown = new byte[dst + length + 1050];
                    System.arraycopy(out, 0, grown, 0, out.length);
                    out = grown;
                }
                if (length > 0) {
                    int copy = length;
                    // A literal that runs past the block is cut at its end.
                    if (src + copy - 1 > last) {
                        copy = last - src + 1;
                    }
                    System.arraycopy(data, src, out, dst, copy);
                    dst += copy;
                    src += copy;
                    length -= copy;
                }
                // When a literal was cut short, the loop below fills the missing bytes with 0.
                value = 0;
            }
            else {
                int skip = (control & 0x60) >> 5;
                length = (control & 0x1F) + 2;
                if (skip == 3) {
                    if (src > last) {
                        break;
                    }
                    while (data[src] == -1) {
                        skip += 255;
                        if (++src > last) {
                            break;
                        }
                    }
                    skip += data[src++] & 0xFF;
                }
                if (length == 33) {
                    if (src > last) {
                        break;
                    }
                    while (data[src] == -1) {
                        length += 255;
                        if (++src > last) {
                            break;
                        }
                    }
                    length += data[src++] & 0xFF;
                }
                if ((dst += skip) + length >= out.length) {
                    final byte[] grown = new byte[dst + length + 1050];
                    System.arraycopy(out, 0, grown, 0, out.length);
                    out = grown;
                }
                value = data[src++];
            }
            if (length > 0) {
                while (--length >= 0) {
                    out[dst++] = value;
                }
            }
        }
        // Bytes past the last change keep the seed's values.
        if (seed != null && dst < seed.length) {
            dst = seed.length;
        }
        byte[] result;
        if (out.length == dst) {
            result = out;
        }
        else {
            result = new byte[dst];
            System.arraycopy(out, 0, result, 0, dst);
        }
        return result;
    }

    // compression mode 10: near replacement delta row with 24 bit pixels
    private static byte[] unpackRgbRuns(final byte[] data, final int offset, final int count, final byte[] seed) {
        // Works on 3-byte pixels. Command bits: 7 run versus literal; 5-6 source of the first
        // pixel (0 new colour, 1 the pixel to the left, 2 the seed pixel one to the right, 3 the
        // last new colour); 3-4 pixel offset (3 extended); 0-2 count. The encoded bytes are handed
        // to StringUtil.dump before decoding.
        if (count != 0) {
            StringUtil.dump(data, offset, count);
        }
        int src = offset;
        final int last = offset + count - 1;
        int dst = 0;
        // The last new colour starts as 0xFFFFFF.
        int cached = 16777215;
        byte[] out;
        // Without a seed the row starts as 8400 pixels of 0xFF bytes.
        if (seed == null) {
            out = new byte[25200];
            int index = 25200;
            while (--index >= 0) {
                out[index] = -1;
            }
        }
        else {
            out = new byte[seed.length];
            System.arraycopy(seed, 0, out, 0, seed.length);
        }
        while (src <= last) {
            final int control;
            final int source = ((control = data[src++] & 0xFF) & 0x60) >> 5;
            int skip = (control & 0x18) >> 3;
            int run = control & 7;
            if (skip == 3) {
                if (src > last) {
                    break;
                }
                while (data[src] == -1) {
                    skip += 255;
                    if (++src > last) {
                        break;
                    }
                }
                skip += data[src++] & 0xFF;
            }
            // The offset counts pixels, three bytes each.
            dst += skip * 3;
            int color = -1;
            switch (source) {
                case 0: {
                    final int first;
                    // A new colour with the top bit clear is 23 bits widened to 24 by repeating
                    // the lowest bit: 0x00 0x00 0x01 gives 3.
                    if (((first = data[src++] & 0xFF) & 0x80) == 0) {
                        final int rgb;
                        color = (rgb = (first << 8 | data[src++] & 0xFF) << 8 | data[src++] & 0xFF) << 1 | rgb & 1;
                    }
                    else {
                        // With the top bit set, two bytes carry signed 5-bit red, green and blue
                        // deltas (bits 10-14, 5-9, 0-4) added to the seed pixel here, or to 255
                        // without one: 0xFC 0x00 lowers red by one.
                        final int delta = (first & 0x7F) << 8 | data[src++] & 0xFF;
                        int red = 255;
                        int green = 255;
                        int blue = 255;
                        if (seed != null && dst + 2 < seed.length) {
                            red = seed[dst] & 0xFF;
                            green = seed[dst + 1] & 0xFF;
                            blue = seed[dst + 2] & 0xFF;
                        }
                        color = red + (delta << 17 >> 27) << 16 | green + (delta << 22 >> 27) << 8 | blue + (delta << 27 >> 27);
                    }
                    cached = color;
                    break;
                }
                // Source 1 repeats the pixel just written; at the start of the row the colour
                // stays -1, i.e. white.
                case 1: {
                    if (dst >= 3) {
                        color = (out[dst - 3] & 0xFF) << 16 | (out[dst - 2] & 0xFF) << 8 | out[dst - 1] & 0xFF;
                    }
                    break;
                }
                // Source 2 takes the seed pixel one position to the right.
                case 2: {
                    if (seed != null && dst + 5 < seed.length) {
                        color = (seed[dst + 3] & 0xFF) << 16 | (seed[dst + 4] & 0xFF) << 8 | seed[dst + 5] & 0xFF;
                    }
                    break;
                }
                case 3: {
                    color = cached;
                    break;
                }
            }
            // Literal: the first pixel is written, then count more pixels each coded like a new
            // colour; a count of 7 is followed by extra count bytes while they are 255.
            if ((control & 0x80) == 0) {
                if (dst + 3 + run * 3 >= out.length) {
                    final byte[] grown;
                    int index = (grown = new byte[dst + run * 3 + 25200]).length;
                    final int oldLength = out.length;
                    while (--index >= oldLength) {
                        grown[index] = -1;
                    }
                    System.arraycopy(out, 0, grown, 0, oldLength);
                    out = grown;
                }
                out[dst++] = (byte)(color >>> 16);
                out[dst++] = (byte)(color >>> 8);
                out[dst++] = (byte)color;
                boolean more = run == 7;
                while (run > 0 && src + 1 <= last) {
                    final int first;
                    int pixel;
                    if (((first = data[src++] & 0xFF) & 0x80) == 0) {
                        if (src + 1 > last) {
                            break;
                        }
                        final int rgb;
                        pixel = (rgb = (first << 8 | data[src++] & 0xFF) << 8 | data[src++] & 0xFF) << 1 | rgb & 1;
                    }
                    else {
                        final int delta = (first & 0x7F) << 8 | data[src++] & 0xFF;
                        int red = 255;
                        int green = 255;
                        int blue = 255;
                        if (seed != null && dst + 2 < seed.length) {
                            red = seed[dst] & 0xFF;
                            green = seed[dst + 1] & 0xFF;
                            blue = seed[dst + 2] & 0xFF;
                        }
                        pixel = red + (delta << 17 >> 27) << 16 | green + (delta << 22 >> 27) << 8 | blue + (delta << 27 >> 27);
                    }
                    out[dst++] = (byte)(pixel >>> 16);
                    out[dst++] = (byte)(pixel >>> 8);
                    out[dst++] = (byte)pixel;
                    if (--run == 0 && more) {
                        more = (run = data[src++] & 0xFF) == 255;
                    }
                }
                // The count is normally used up here; any left over when the block ended is filled
                // with 0xFF bytes by the loop below.
                color = -1;
            }
            else {
                // Run: a count of 7 is extended and then increased by two, so 0x85 followed by a
                // new colour writes that colour 7 times.
                if (run == 7) {
                    if (src > last) {
                        break;
                    }
                    while (data[src] == -1) {
                        run += 255;
                        if (++src > last) {
                            break;
                        }
                    }
                    run += data[src++] & 0xFF;
                }
                run += 2;
                if (dst + run * 3 >= out.length) {
                    final byte[] grown;
                    // New space is filled with 0xFF before the old bytes are copied in.
                    int index = (grown = new byte[dst + run * 3 + 3150]).length;
                    final int oldLength = out.length;
                    while (--index >= oldLength) {
                        grown[index] = -1;
                    }
                    System.arraycopy(out, 0, grown, 0, out.length);
                    out = grown;
                }
            }
            while (--run >= 0) {
                out[dst++] = (byte)(color >>> 16);
                out[dst++] = (byte)(color >>> 8);
                out[dst++] = (byte)color;
            }
        }
        // Bytes past the last change keep the seed's values.
        if (seed != null && dst < seed.length) {
            dst = seed.length;
        }
        byte[] result;
        if (out.length == dst) {
            result = out;
        }
        else {
            result = new byte[dst];
            int index = dst;
            final int oldLength = out.length;
            while (--index >= oldLength) {
                result[index] = -1;
            }
            System.arraycopy(out, 0, result, 0, Math.min(dst, out.length));
        }
        return result;
    }

    /**
     * Installs a configuration table, copying it only when it is a slice of a larger array; it
     * drops any CID block and palette, sets rasterFlag from byte 1 being 1, and reapplies the
     * colour layout at once when output has started.
     */
    private void setRenderData(final byte[] crdData, final int offset, final int length) {
        this.renderData = null;
        this.palette = null;
        if (offset == 0 && length == crdData.length) {
            this.crdData = crdData;
        }
        else {
            this.crdData = new byte[length];
            System.arraycopy(crdData, offset, this.crdData, 0, length);
        }
        this.rasterFlag = this.crdData[1] == 1;
        if (this.started) {
            this.configureColorSpace();
        }
    }

    /**
     * Translates the CID block, or else the configuration table, into plane count, bits and
     * vertical ratio per channel, resolutions and a colour-space code, and passes them to
     * driver.setRasterFormat. Any partly received row and the seed are discarded first.
     */
    private void configureColorSpace() {
        int hres0 = 0;
        int hres1 = 0;
        int hres2 = 0;
        int hres3 = 0;
        int vratio0 = 0;
        int vratio1 = 0;
        int vratio2 = 0;
        int vratio3 = 0;
        int bits0 = 0;
        int bits1 = 0;
        int bits2 = 0;
        int bits3 = 0;
        int maxHres = 0;
        int maxVres = 0;
        int colorSpace = 2;
        byte indexBits = 0;
        this.planeIndex = 0;
        this.planeData = null;
        this.previousPlaneData = null;
        // CID path: byte 0 picks the colour space (3 and 4 stop with a message), byte 1 is
        // colorType, byte 2 the index bits and bytes 3 to 5 the bits per primary; resolutions all
        // come from state.density.
        if (this.renderData != null) {
            switch (this.renderData[0]) {
                case 0: {
                    colorSpace = 1;
                    break;
                }
                case 1: {
                    colorSpace = 2;
                    break;
                }
                case 2: {
                    colorSpace = 1;
                    break;
                }
                case 3:
                case 4: {
                    System.out.println(new StringBuffer("CID: unsupported color space ").append(this.renderData[0]).toString());
                    return;
                }
                default: {
                    break;
                }
            }
            this.colorType = this.renderData[1];
            maxHres = this.state.density;
            maxVres = this.state.density;
            final int baseVres = this.state.density;
            switch (this.colorType) {
                // Indexed types use 8 bits per primary and the index width from byte 2.
                case 0:
                case 1: {
                    bits0 = 0;
                    bits1 = 8;
                    bits2 = 8;
                    bits3 = 8;
                    vratio0 = 1;
                    indexBits = this.renderData[2];
                    break;
                }
                // Type 2 here uses three channels at the raster density, so every vertical ratio
                // is 1.
                case 2: {
                    hres0 = 0;
                    bits0 = 0;
                    hres1 = this.state.density;
                    final int vres1 = this.state.density;
                    bits1 = this.renderData[3];
                    hres2 = this.state.density;
                    final int vres2 = this.state.density;
                    bits2 = this.renderData[4];
                    hres3 = this.state.density;
                    final int vres3 = this.state.density;
                    bits3 = this.renderData[5];
                    vratio0 = 0;
                    vratio1 = vres1 / baseVres;
                    vratio2 = vres2 / baseVres;
                    vratio3 = vres3 / baseVres;
                    break;
                }
                case 3: {
                    bits0 = 0;
                    bits1 = this.renderData[3];
                    bits2 = this.renderData[4];
                    bits3 = this.renderData[5];
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else {
            // With neither a CID block nor a table, nothing is configured.
            if (this.crdData == null) {
                return;
            }
            // Table byte 0 is colorType, and for type 2 byte 1 the format.
            this.colorType = this.crdData[0];
            switch (this.colorType) {
                case 2: {
                    byte format;
                    switch (format = this.crdData[1]) {
                        // Format 0 is read like format 3, with colour space 1.
                        case 0: {
                            colorSpace = 1;
                            format = 3;
                            break;
                        }
                        case 1: {
                            colorSpace = 0;
                            break;
                        }
                        case 3: {
                            colorSpace = 2;
                            break;
                        }
                        case 4: {
                            colorSpace = 3;
                            break;
                        }
                        // Any other format leaves the layout unchanged.
                        default: {
                            return;
                        }
                    }
                    // Each component is six bytes: horizontal resolution, vertical resolution and
                    // level count, each big-endian, with 0 resolutions meaning state.density;
                    // levels become bits through bitsNeeded. Format 1 has one component at byte 2,
                    // format 3 three and format 4 four.
                    switch (format) {
                        case 1: {
                            if ((hres0 = (this.crdData[2] & 0xFF) << 8 | this.crdData[3] & 0xFF) == 0) {
                                hres0 = this.state.density;
                            }
                            int vres0;
                            if ((vres0 = (this.crdData[4] & 0xFF) << 8 | this.crdData[5] & 0xFF) == 0) {
                                vres0 = this.state.density;
                            }
                            bits0 = bitsNeeded((this.crdData[6] & 0xFF) << 8 | this.crdData[7] & 0xFF);
                            bits3 = 0;
                            bits2 = 0;
                            bits1 = 0;
                            maxHres = hres0;
                            maxVres = vres0;
                            vratio0 = 1;
                            vratio3 = 0;
                            vratio2 = 0;
                            vratio1 = 0;
                            break;
                        }
                        // Channel 0 is unused; vertical ratios are relative to the lowest
                        // resolution, so 600, 300 and 300 give 2, 1 and 1.
                        case 3: {
                            bits0 = 0;
                            if ((hres1 = (this.crdData[2] & 0xFF) << 8 | this.crdData[3] & 0xFF) == 0) {
                                hres1 = this.state.density;
                            }
                            int vres1;
                            if ((vres1 = (this.crdData[4] & 0xFF) << 8 | this.crdData[5] & 0xFF) == 0) {
                                vres1 = this.state.density;
                            }
                            bits1 = bitsNeeded((this.crdData[6] & 0xFF) << 8 | this.crdData[7] & 0xFF);
                            if ((hres2 = (this.crdData[8] & 0xFF) << 8 | this.crdData[9] & 0xFF) == 0) {
                                hres2 = this.state.density;
                            }
                            int vres2;
                            if ((vres2 = (this.crdData[10] & 0xFF) << 8 | this.crdData[11] & 0xFF) == 0) {
                                vres2 = this.state.density;
                            }
                            bits2 = bitsNeeded((this.crdData[12] & 0xFF) << 8 | this.crdData[13] & 0xFF);
                            if ((hres3 = (this.crdData[14] & 0xFF) << 8 | this.crdData[15] & 0xFF) == 0) {
                                hres3 = this.state.density;
                            }
                            int vres3;
                            if ((vres3 = (this.crdData[16] & 0xFF) << 8 | this.crdData[17] & 0xFF) == 0) {
                                vres3 = this.state.density;
                            }
                            bits3 = bitsNeeded((this.crdData[18] & 0xFF) << 8 | this.crdData[19] & 0xFF);
                            maxHres = hres1;
                            if (hres1 < hres2) {
                                maxHres = hres2;
                            }
                            if (maxHres < hres3) {
                                maxHres = hres3;
                            }
                            maxVres = vres1;
                            if (vres1 < vres2) {
                                maxVres = vres2;
                            }
                            if (maxVres < vres3) {
                                maxVres = vres3;
                            }
                            int minVres = vres1;
                            if (vres1 > vres2) {
                                minVres = vres2;
                            }
                            if (minVres > vres3) {
                                minVres = vres3;
                            }
                            vratio0 = 0;
                            vratio1 = vres1 / minVres;
                            vratio2 = vres2 / minVres;
                            vratio3 = vres3 / minVres;
                            break;
                        }
                        case 4: {
                            if ((hres0 = (this.crdData[2] & 0xFF) << 8 | this.crdData[3] & 0xFF) == 0) {
                                hres0 = this.state.density;
                            }
                            int vres0;
                            if ((vres0 = (this.crdData[4] & 0xFF) << 8 | this.crdData[5] & 0xFF) == 0) {
                                vres0 = this.state.density;
                            }
                            bits0 = bitsNeeded((this.crdData[6] & 0xFF) << 8 | this.crdData[7] & 0xFF);
                            if ((hres1 = (this.crdData[8] & 0xFF) << 8 | this.crdData[9] & 0xFF) == 0) {
                                hres1 = this.state.density;
                            }
                            int vres1;
                            if ((vres1 = (this.crdData[10] & 0xFF) << 8 | this.crdData[11] & 0xFF) == 0) {
                                vres1 = this.state.density;
                            }
                            bits1 = bitsNeeded((this.crdData[12] & 0xFF) << 8 | this.crdData[13] & 0xFF);
                            if ((hres2 = (this.crdData[14] & 0xFF) << 8 | this.crdData[15] & 0xFF) == 0) {
                                hres2 = this.state.density;
                            }
                            int vres2;
                            if ((vres2 = (this.crdData[16] & 0xFF) << 8 | this.crdData[17] & 0xFF) == 0) {
                                vres2 = this.state.density;
                            }
                            bits2 = bitsNeeded((this.crdData[18] & 0xFF) << 8 | this.crdData[19] & 0xFF);
                            if ((hres3 = (this.crdData[20] & 0xFF) << 8 | this.crdData[21] & 0xFF) == 0) {
                                hres3 = this.state.density;
                            }
                            int vres3;
                            if ((vres3 = (this.crdData[22] & 0xFF) << 8 | this.crdData[23] & 0xFF) == 0) {
                                vres3 = this.state.density;
                            }
                            bits3 = bitsNeeded((this.crdData[24] & 0xFF) << 8 | this.crdData[25] & 0xFF);
                            maxHres = hres0;
                            if (hres0 < hres1) {
                                maxHres = hres1;
                            }
                            if (maxHres < hres2) {
                                maxHres = hres2;
                            }
                            if (maxHres < hres3) {
                                maxHres = hres3;
                            }
                            maxVres = vres0;
                            if (vres0 < vres1) {
                                maxVres = vres1;
                            }
                            if (maxVres < vres2) {
                                maxVres = vres2;
                            }
                            if (maxVres < vres3) {
                                maxVres = vres3;
                            }
                            int minVres = vres0;
                            if (vres0 > vres1) {
                                minVres = vres1;
                            }
                            if (minVres > vres2) {
                                minVres = vres2;
                            }
                            if (minVres > vres3) {
                                minVres = vres3;
                            }
                            vratio0 = vres0 / minVres;
                            vratio1 = vres1 / minVres;
                            vratio2 = vres2 / minVres;
                            vratio3 = vres3 / minVres;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                // Type 6: byte 3 is the plane count, bytes 4 to 7 the first plane's resolutions
                // and byte 8 the compression mode.
                case 6: {
                    final byte planes = this.crdData[3];
                    if ((hres0 = (this.crdData[4] & 0xFF) << 8 | this.crdData[5] & 0xFF) == 0) {
                        hres0 = this.state.density;
                    }
                    int vres0;
                    if ((vres0 = (this.crdData[6] & 0xFF) << 8 | this.crdData[7] & 0xFF) == 0) {
                        vres0 = this.state.density;
                    }
                    this.state.colorMode = this.crdData[8];
                    switch (planes) {
                        // One plane: byte 9 value 0 makes it a one-channel type 2 layout of
                        // byte-10 bits, value 1 a packed type 3 layout with 8 bits per primary for
                        // the byte-10 values 15, 16, 24 and 32.
                        case 1: {
                            switch (this.crdData[9]) {
                                case 0: {
                                    colorSpace = 0;
                                    this.colorType = 2;
                                    bits0 = this.crdData[10];
                                    bits3 = 0;
                                    bits2 = 0;
                                    bits1 = 0;
                                    maxHres = hres0;
                                    maxVres = vres0;
                                    vratio0 = 1;
                                    vratio3 = 0;
                                    vratio2 = 0;
                                    vratio1 = 0;
                                    break;
                                }
                                case 1: {
                                    colorSpace = 1;
                                    this.colorType = 3;
                                    bits0 = 0;
                                    switch (this.crdData[10]) {
                                        case 15:
                                        case 16:
                                        case 24:
                                        case 32: {
                                            bits1 = 8;
                                            bits2 = 8;
                                            bits3 = 8;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    final int hres = hres0;
                                    final int vres = vres0;
                                    hres0 = 0;
                                    maxHres = hres;
                                    maxVres = vres;
                                    hres1 = 0;
                                    vratio0 = 0;
                                    vratio1 = 1;
                                    vratio3 = 0;
                                    vratio2 = 0;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        // Two planes: a bit plane with byte-10 bits and a colour plane with its
                        // own resolutions, its compression mode in byte 16 and 8 bits per primary
                        // for the byte-18 values 15, 16, 24 and 32.
                        case 2: {
                            bits0 = this.crdData[10];
                            if ((hres1 = (this.crdData[12] & 0xFF) << 8 | this.crdData[13] & 0xFF) == 0) {
                                hres1 = this.state.density;
                            }
                            int vres1;
                            if ((vres1 = (this.crdData[14] & 0xFF) << 8 | this.crdData[15] & 0xFF) == 0) {
                                vres1 = this.state.density;
                            }
                            colorSpace = 4;
                            this.state.duplexMode = this.crdData[16];
                            switch (this.crdData[18]) {
                                case 15:
                                case 16:
                                case 24:
                                case 32: {
                                    bits1 = 8;
                                    bits2 = 8;
                                    bits3 = 8;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            maxHres = hres0 > hres1 ? hres0 : hres1;
                            maxVres = vres0 > vres1 ? vres0 : vres1;
                            final int minVres = vres0 < vres1 ? vres0 : vres1;
                            vratio0 = vres0 / minVres;
                            vratio1 = vres1 / minVres;
                            vratio3 = 0;
                            vratio2 = 0;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    System.out.println(new StringBuffer("Unknown CRD Format: ").append(this.colorType).toString());
                    StringUtil.dump(this.crdData, 0, this.crdData.length);
                    return;
                }
            }
        }
        // Results from either path are committed here.
        this.channel0Bits = bits0;
        this.channel1Bits = bits1;
        this.channel2Bits = bits2;
        this.channel3Bits = bits3;
        switch (this.colorType) {
            case 0: {
                this.planeCount = indexBits;
                this.bitsPerPixel = indexBits;
                break;
            }
            case 1: {
                this.planeCount = 1;
                this.bitsPerPixel = indexBits;
                break;
            }
            // Planes per row: with three 1-bit channels at ratios 2, 1 and 1, 2 + 1 + 1 = 4 planes
            // make one row and maxChannel 2 gives two output rows.
            case 2: {
                this.planeCount = vratio0 * bits0 + vratio1 * bits1 + vratio2 * bits2 + vratio3 * bits3;
                int maxRatio = vratio0;
                if (vratio0 < vratio1) {
                    maxRatio = vratio1;
                }
                if (maxRatio < vratio2) {
                    maxRatio = vratio2;
                }
                if (maxRatio < vratio3) {
                    maxRatio = vratio3;
                }
                this.maxChannel = maxRatio;
                this.channel0Depth = vratio0;
                this.channel1Depth = vratio1;
                this.channel2Depth = vratio2;
                this.channel3Depth = vratio3;
                // Horizontal repeat per channel; a channel with resolution 0 repeats once.
                this.channel0Scale = hres0 != 0 ? maxHres / hres0 : 1;
                this.channel1Scale = hres1 != 0 ? maxHres / hres1 : 1;
                this.channel2Scale = hres2 != 0 ? maxHres / hres2 : 1;
                this.channel3Scale = hres3 != 0 ? maxHres / hres3 : 1;
                this.bitsPerPixel = bits0 + bits1 + bits2 + bits3;
                break;
            }
            case 3: {
                this.planeCount = 1;
                this.bitsPerPixel = bits0 + bits1 + bits2 + bits3;
                break;
            }
            // Two planes per row: the bit plane and the colour plane.
            case 6: {
                this.planeCount = 2;
                this.maxChannel = vratio0 > vratio1 ? vratio0 : vratio1;
                this.channel0Depth = vratio0;
                this.channel1Depth = vratio1;
                this.channel0Scale = hres0 != 0 ? maxHres / hres0 : 1;
                this.channel1Scale = hres1 != 0 ? maxHres / hres1 : 1;
                this.bitsPerPixel = bits0 + bits1 + bits2 + bits3;
                break;
            }
            default: {
                break;
            }
        }
        // Colour spaces 1 and 4 take colour bits as given in emitImage's type 6 path; the others
        // complement them.
        this.invertBits = colorSpace == 1 || colorSpace == 4;
        this.driver.setRasterFormat(colorSpace, maxHres, maxVres, bits0, bits1, bits2, bits3);
        this.driver.updateColor(this.colorIndex);
        // The raster density becomes the highest vertical resolution, which the raster cursor
        // arithmetic divides by.
        this.state.density = maxVres;
    }

    /**
     * Bits needed for n levels, i.e. the smallest b with 2^b >= n, except 1 for n of 1 or 2, 0 for
     * 0 and at most 16: 256 gives 8, 257 gives 9.
     */
    private static int bitsNeeded(final int n) {
        if (n == 0) {
            return 0;
        }
        if (n < 3) {
            return 1;
        }
        if (n < 5) {
            return 2;
        }
        if (n < 9) {
            return 3;
        }
        if (n < 17) {
            return 4;
        }
        if (n < 33) {
            return 5;
        }
        if (n < 65) {
            return 6;
        }
        if (n < 129) {
            return 7;
        }
        if (n < 257) {
            return 8;
        }
        if (n < 513) {
            return 9;
        }
        if (n < 1025) {
            return 10;
        }
        if (n < 2049) {
            return 11;
        }
        if (n < 4097) {
            return 12;
        }
        if (n < 8193) {
            return 13;
        }
        if (n < 16385) {
            return 14;
        }
        if (n < 32769) {
            return 15;
        }
        return 16;
    }

    /**
     * Shows a dialog with a label and a combo box of the given strings, preselecting selectedIndex
     * only when it is in range; it returns -1 when the dialog's getDepth is non-zero and the combo
     * box's selected index otherwise.
     */
    public static int chooseFromList(final ContainerHandle containerHandle, final String[] array, final int selectedIndex) {
        final ComponentBuilder builder = containerHandle.getBuilder();
        // Message texts are loaded before the title, buttons and label read them.
        Messages.loadMessages();
        final NativeWidget[] array2 = new NativeWidget[1];
        final TraversableNode dialog = builder.createDialog(containerHandle, 4, Messages.titleText, new String[] { Messages.confirmText, Messages.cancelText }, 0, array2);
        final NativeWidget region = builder.addRegion(array2[0], "Center", builder.gridBagLayout());
        builder.addChild(region, builder.layoutParams(0, 0, 1, 0, 17), Messages.labelText);
        final ComboComponent comboBox;
        ComponentBuilder.addAll(comboBox = builder.addComboBox(region, builder.layoutParams(1, 0, 0, 0, 1.0, 17, 2)), array);
        if (selectedIndex >= 0 && selectedIndex < array.length) {
            comboBox.setSelectedIndex(selectedIndex);
        }
        if (dialog.getDepth() != 0) {
            return -1;
        }
        return comboBox.getSelectedIndex();
    }

    // converts the decoded raster planes of one row into pixels for the driver
    private void emitImage() throws Exception {
        // Turns the planes of one row into one or more pixel rows through the driver, incrementing
        // scanOffset once per emitted row. width starts at rasterWidth and is narrowed to the
        // decoded length when rasterWidth is 0 or longer.
        int byteIndex = 0;
        int pixelIndex = 0;
        int bitCount = 0;
        int bitBuffer = 0;
        int width = this.state.rasterWidth;
        int length = 0;
        switch (this.colorType) {
            case 0: {
                // Each palette index takes one bit from each of bitsPerPixel planes, the
                // highest-numbered plane giving the most significant bit: bits 1, 0, 1 in planes
                // 2, 1, 0 give index 5.
                if (this.palette != null) {
                    int plane = this.bitsPerPixel;
                    while (--plane >= 0) {
                        byte[] bits;
                        if ((bits = this.planeData[plane]) != null) {
                            length = Math.max(length, bits.length << 3);
                        }
                    }
                    final int[] pixels = new int[length];
                    // The whole row is emitted maxChannel times.
                    int row = this.maxChannel;
                    while (--row >= 0) {
                        for (int x = 0; x < length; x++) {
                            int index = 0;
                            int bitPlane = this.bitsPerPixel;
                            while (--bitPlane >= 0) {
                                index <<= 1;
                                byte[] bits;
                                if ((bits = this.planeData[bitPlane]) != null && x >> 3 < bits.length) {
                                    // bits[x >> 3] << (24 + (x & 7)) >>> 31 isolates bit 7 - (x &
                                    // 7) of the byte, so pixels are read from the most significant
                                    // bit: x = 10 reads bit 5 of byte 1.
                                    index |= bits[x >> 3] << 24 + (x & 7) >>> 31;
                                }
                            }
                            pixels[x] = this.palette[index];
                        }
                        if (width == 0 || pixels.length < width) {
                            width = pixels.length;
                        }
                        this.driver.fillPixels(pixels, this.state.rasterLeft, this.baseRow, width, this.scanOffset, this.rotated);
                        ++this.scanOffset;
                    }
                }
                break;
            }
            // Packed indices read from the most significant bit: with 4 bits, byte 0x3A yields
            // indices 3 and 10.
            case 1: {
                if (this.palette != null) {
                    final byte[] bits = this.planeData[0];
                    // The pixel count rounds up, so trailing bits still make a pixel.
                    final int[] pixels = new int[((bits.length << 3) + this.bitsPerPixel - 1) / this.bitsPerPixel];
                    final int mask = (1 << this.bitsPerPixel) - 1;
                    while (byteIndex < bits.length) {
                        bitBuffer = bitBuffer << 8 | bits[byteIndex++] & 0xFF;
                        bitCount += 8;
                        while (bitCount >= this.bitsPerPixel) {
                            bitCount -= this.bitsPerPixel;
                            pixels[pixelIndex++] = this.palette[bitBuffer >>> bitCount & mask];
                        }
                    }
                    if (width == 0 || pixels.length < width) {
                        width = pixels.length;
                    }
                    this.driver.fillPixels(pixels, this.state.rasterLeft, this.baseRow, width, this.scanOffset, this.rotated);
                    ++this.scanOffset;
                    return;
                }
                break;
            }
            // plane1 to plane3 are where each channel's plane group starts in planeData.
            case 2: {
                int plane0 = 0;
                int plane1 = this.channel0Depth * this.channel0Bits;
                int plane2 = plane1 + this.channel1Depth * this.channel1Bits;
                int plane3 = plane2 + this.channel2Depth * this.channel2Bits;
                // When the first three channels together hold a single plane, the row is one bit
                // per pixel and goes to fillRaster unchanged.
                if (plane3 == 1) {
                    if (width == 0 || this.planeData[0].length << 3 < width) {
                        width = this.planeData[0].length << 3;
                    }
                    this.driver.fillRaster(this.planeData[0], this.state.rasterLeft, this.baseRow, width, this.scanOffset, this.rotated);
                    ++this.scanOffset;
                    return;
                }
                int rows0;
                // rowsN is how many output rows one plane group of channel N covers, or -1 for a
                // channel with ratio 0, which then never contributes or advances.
                if ((rows0 = this.channel0Depth != 0 ? this.maxChannel / this.channel0Depth : -1) >= 0) {
                    int plane = this.channel0Bits;
                    while (--plane >= 0) {
                        byte[] bits;
                        if ((bits = this.planeData[plane]) != null) {
                            length = Math.max(length, (bits.length << 3) * this.channel0Scale);
                        }
                    }
                }
                int rows1;
                if ((rows1 = this.channel1Depth != 0 ? this.maxChannel / this.channel1Depth : -1) >= 0) {
                    int plane = this.channel1Bits;
                    while (--plane >= 0) {
                        byte[] bits;
                        if ((bits = this.planeData[plane1 + plane]) != null) {
                            length = Math.max(length, (bits.length << 3) * this.channel1Scale);
                        }
                    }
                }
                int rows2;
                if ((rows2 = this.channel2Depth != 0 ? this.maxChannel / this.channel2Depth : -1) >= 0) {
                    int plane = this.channel2Bits;
                    while (--plane >= 0) {
                        byte[] bits;
                        if ((bits = this.planeData[plane2 + plane]) != null) {
                            length = Math.max(length, (bits.length << 3) * this.channel2Scale);
                        }
                    }
                }
                int rows3;
                if ((rows3 = this.channel3Depth != 0 ? this.maxChannel / this.channel3Depth : -1) >= 0) {
                    int plane = this.channel3Bits;
                    while (--plane >= 0) {
                        byte[] bits;
                        if ((bits = this.planeData[plane3 + plane]) != null) {
                            length = Math.max(length, (bits.length << 3) * this.channel3Scale);
                        }
                    }
                }
                final int[] pixels = new int[length];
                if (width == 0 || length < width) {
                    width = length;
                }
                // Each pixel joins the channels in order 0 to 3, each adding its bits from the
                // most significant: 1-bit channels holding 1, 0, 1 give 5.
                int row = this.maxChannel;
                while (--row >= 0) {
                    for (int x = 0; x < length; x++) {
                        int value = 0;
                        if (rows0 >= 0) {
                            // x / scale repeats source pixels: with scale 2, x = 6 and x = 7 both
                            // read source pixel 3.
                            final int sx = x / this.channel0Scale;
                            int plane = this.channel0Bits;
                            while (--plane >= 0) {
                                value <<= 1;
                                byte[] bits;
                                if ((bits = this.planeData[plane0 + plane]) != null && sx >> 3 < bits.length) {
                                    value |= bits[sx >> 3] << 24 + (sx & 7) >>> 31;
                                }
                            }
                        }
                        if (rows1 >= 0) {
                            final int sx = x / this.channel1Scale;
                            int plane = this.channel1Bits;
                            while (--plane >= 0) {
                                value <<= 1;
                                byte[] bits;
                                if ((bits = this.planeData[plane1 + plane]) != null && sx >> 3 < bits.length) {
                                    value |= bits[sx >> 3] << 24 + (sx & 7) >>> 31;
                                }
                            }
                        }
                        if (rows2 >= 0) {
                            final int sx = x / this.channel2Scale;
                            int plane = this.channel2Bits;
                            while (--plane >= 0) {
                                value <<= 1;
                                byte[] bits;
                                if ((bits = this.planeData[plane2 + plane]) != null && sx >> 3 < bits.length) {
                                    value |= bits[sx >> 3] << 24 + (sx & 7) >>> 31;
                                }
                            }
                        }
                        if (rows3 >= 0) {
                            final int sx = x / this.channel3Scale;
                            int plane = this.channel3Bits;
                            while (--plane >= 0) {
                                value <<= 1;
                                byte[] bits;
                                if ((bits = this.planeData[plane3 + plane]) != null && sx >> 3 < bits.length) {
                                    value |= bits[sx >> 3] << 24 + (sx & 7) >>> 31;
                                }
                            }
                        }
                        pixels[x] = value;
                    }
                    this.driver.fillPixels(pixels, this.state.rasterLeft, this.baseRow, width, this.scanOffset, this.rotated);
                    ++this.scanOffset;
                    // After rowsN rows a channel moves to its next plane group: with ratio 2 out
                    // of maxChannel 2, rows1 is 1, so the second output row reads the second
                    // group.
                    if (--rows0 == 0) {
                        rows0 = this.channel0Depth != 0 ? this.maxChannel / this.channel0Depth : -1;
                        plane0 += this.channel0Bits;
                    }
                    if (--rows1 == 0) {
                        rows1 = this.channel1Depth != 0 ? this.maxChannel / this.channel1Depth : -1;
                        plane1 += this.channel1Bits;
                    }
                    if (--rows2 == 0) {
                        rows2 = this.channel2Depth != 0 ? this.maxChannel / this.channel2Depth : -1;
                        plane2 += this.channel2Bits;
                    }
                    if (--rows3 == 0) {
                        rows3 = this.channel3Depth != 0 ? this.maxChannel / this.channel3Depth : -1;
                        plane3 += this.channel3Bits;
                    }
                }
                break;
            }
            // Packed pixel values go to the driver without a palette.
            case 3: {
                final byte[] bits = this.planeData[0];
                final int mask = (1 << this.bitsPerPixel) - 1;
                final int[] pixels = new int[((bits.length << 3) + this.bitsPerPixel - 1) / this.bitsPerPixel];
                while (byteIndex < bits.length) {
                    bitBuffer = bitBuffer << 8 | bits[byteIndex++] & 0xFF;
                    bitCount += 8;
                    while (bitCount >= this.bitsPerPixel) {
                        bitCount -= this.bitsPerPixel;
                        pixels[pixelIndex++] = bitBuffer >>> bitCount & mask;
                    }
                }
                if (width == 0 || pixels.length < width) {
                    width = pixels.length;
                }
                this.driver.fillPixels(pixels, this.state.rasterLeft, this.baseRow, width, this.scanOffset, this.rotated);
                ++this.scanOffset;
                return;
            }
            // Plane 0 holds one flag bit per pixel and plane1 the colour values, bytesPerPixel
            // big-endian bytes each; 24 colour bits use 3 bytes.
            case 6: {
                int plane0 = 0;
                int plane1 = this.channel0Depth;
                int rows0 = this.channel0Depth != 0 ? this.maxChannel / this.channel0Depth : -1;
                int rows1 = this.channel1Depth != 0 ? this.maxChannel / this.channel1Depth : -1;
                int plane = 0;
                final int colorBits = this.channel1Bits + this.channel2Bits + this.channel3Bits;
                final int bytesPerPixel = colorBits + 7 >> 3;
                // Pixels start with all colour bits set when invertBits is on, otherwise 0, which
                // is what a missing colour plane or a short row yields.
                final int mask = this.invertBits ? (1 << colorBits) - 1 : 0;
                for (; plane < plane1; plane++) {
                    byte[] bits;
                    if ((bits = this.planeData[plane]) != null) {
                        length = Math.max(length, (bits.length << 3) * this.channel0Scale);
                    }
                }
                for (; plane < this.planeCount; plane++) {
                    byte[] bits;
                    if ((bits = this.planeData[plane]) != null) {
                        length = Math.max(length, bits.length / bytesPerPixel * this.channel1Scale);
                    }
                }
                final int[] pixels = new int[length];
                if (width == 0 || length < width) {
                    width = length;
                }
                int row = this.maxChannel;
                while (--row >= 0) {
                    for (int x = 0; x < length; x++) {
                        int value = mask;
                        if (rows1 >= 0) {
                            // Colour byte offset for output pixel x, with horizontal repeat.
                            int position = x * bytesPerPixel / this.channel1Scale;
                            byte[] bits;
                            if ((bits = this.planeData[plane1]) != null && position + bytesPerPixel <= bits.length) {
                                int color = 0;
                                // Cases fall through to read bytesPerPixel bytes big-endian: 0x12
                                // 0x34 0x56 give 0x123456.
                                switch (bytesPerPixel) {
                                    case 4:
                                        color = bits[position++] & 0xFF;
                                    case 3:
                                        color = color << 8 | bits[position++] & 0xFF;
                                    case 2:
                                        color = color << 8 | bits[position++] & 0xFF;
                                    case 1:
                                        color = color << 8 | bits[position] & 0xFF;
                                        break;
                                    default:
                                        break;
                                }
                                // With invertBits the colour is taken as given, otherwise it is
                                // complemented within the colour bits.
                                if (this.invertBits) {
                                    value = color & mask;
                                }
                                else {
                                    value = ~color & mask;
                                }
                            }
                        }
                        if (rows0 >= 0) {
                            final int sx = x / this.channel0Scale;
                            byte[] bits;
                            // A set bit in plane 0 adds the bit just above the colour bits: bit 24
                            // for 24 colour bits.
                            if ((bits = this.planeData[plane0]) != null && sx >> 3 < bits.length && (bits[sx >> 3] & 128 >> (sx & 7)) != 0) {
                                value |= 1 << colorBits;
                            }
                        }
                        pixels[x] = value;
                    }
                    this.driver.fillPixels(pixels, this.state.rasterLeft, this.baseRow, width, this.scanOffset, this.rotated);
                    ++this.scanOffset;
                    if (--rows0 == 0) {
                        rows0 = this.channel0Depth != 0 ? this.maxChannel / this.channel0Depth : -1;
                        plane0 += this.channel0Bits;
                    }
                    if (--rows1 == 0) {
                        rows1 = this.channel1Depth != 0 ? this.maxChannel / this.channel1Depth : -1;
                        plane1 += this.channel1Bits;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    static {
        // Fixed tables handed to setRenderData by reset and ESC*r#U; configureColorSpace reads
        // them like a downloaded configuration block.
        EasyPrinter.resetSequence = new byte[] { 2, 1, 0, 0, 0, 0, 0, 1 };
        EasyPrinter.paperSeqA = new byte[] { 2, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1 };
        EasyPrinter.paperSeqB = new byte[] { 2, 3, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1 };
        EasyPrinter.paperSeqC = new byte[] { 2, 4, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1 };
    }
}
