/*
 * Turns drawing calls into ClipRect commands, reused from a shared pool when one is free, and
 * passes them to a worker thread through the lock queue, which is also the monitor for the shared
 * state. run removes each command and hands it to backend.process outside the lock, and the
 * backend can pull more through takeNext, which also recycles finished commands and throttles
 * producers when queued work gets too old. In deferred mode submit parks commands in pendingQueue
 * until setMode(1). The worker exits after about five idle seconds and dispatch restarts it; a
 * failure on it is stored and rethrown to dispatch callers.
 */
package hob.rdp.ui;

import app.audio.AudioBuffer;
import app.fileio.ColorConverter;
import app.fileio.PixelFormat;
import app.fileio.StringUtil;
import app.fileio.TraceWriter;
import net.jaldetra.Bitmap;
import net.jaldetra.OrderEncoder;
import net.jaldetra.RdpDisplay;
import net.jaldetra.Rect;
import net.jaldetra.UpdateListener;
import hob.rdp.ui.pixels.ColorModels;

import java.awt.Toolkit;

public abstract class ScreenUpdater extends RdpDisplay
	implements Runnable
{
	public DisplayDriver backend;
	public int width2;
	public int height2;
	public int clipLeft;
	public int clipTop;
	public int clipRight;
	public int clipBottom;
	public boolean ready;
	public int colorMode;
	public int bytesPerPixel;
	public PixelFormat surface;
	/**
	 * Converter chosen by colorMode in setSurfaces, built on the alternate surface passed there.
	 */
	public ColorConverter palette;
	public ColorConverter monoConverter;
	public ColorConverter rgb16Converter;
	public ColorConverter rgb24Converter;
	public ColorConverter indexedConverter;
	public ColorConverter rgb32Converter;
	public boolean usePalette;
	public int blackPixel;
	public int maxColor;
	public PixelFormat alternateSurface;
	private ColorConverter altMonoConverter;
	private ColorConverter altIndexedConverter;
	private ColorConverter altRgb15Converter;
	private ColorConverter altRgb16Converter;
	private ColorConverter altRgb24Converter;
	private ColorConverter altRgb32Converter;
	/**
	 * While true, submit parks commands in pendingQueue instead of passing them to the worker.
	 */
	private boolean deferred;
	/**
	 * Commands parked in deferred mode; run and takeNext never touch it.
	 */
	private RectListHead pendingQueue;
	/**
	 * Queue of commands waiting for the worker, and the monitor guarding the pool, counters and
	 * wait flags.
	 */
	private RectListHead lock;
	/**
	 * Free commands grouped by type; producer and worker use it under lock.
	 */
	private RectPools commandPool;
	private int updateCount;
	/**
	 * Counts commands the worker has removed; lastFrameCount is the baseline for the clip_pos
	 * statistic.
	 */
	private int frameCount;
	private int lastFrameCount;
	/**
	 * Age in milliseconds a queued command may reach before takeNext throttles producers.
	 */
	private int delayLimit;
	private boolean timestampPending;
	/**
	 * Clock value shared by the commands of one update; only its low 16 bits go into each mark.
	 */
	private long timestamp;
	private int threadPriority;
	/**
	 * True while the worker is parked in wait, so producers know a notify is needed.
	 */
	private boolean waiting;
	private boolean stopRequested;
	private boolean threadDone;
	/**
	 * Set by takeNext when queued work is too old; dispatch blocks while it is true.
	 */
	private boolean flushPending;
	/**
	 * True while a producer is blocked on flushPending, so the worker knows to notify.
	 */
	private boolean flushWaiting;
	private Throwable error;
	private Thread thread;
	private TraceWriter statsSink;
	/**
	 * Trace string ids for the two statistics, or -1 while they are disabled.
	 */
	private int clipPosStat;
	private int clipCountStat;

	public ScreenUpdater(DisplayDriver backend, OrderEncoder cm, int width, int height, int colorMode)
	{
		super(cm, width, height);

		this.backend = backend;
		this.colorMode = colorMode;
		// Priority 6 until raisePriority sets 5.
		this.threadPriority = Thread.MAX_PRIORITY - 4;

		cm.cache = backend;

		this.pendingQueue = new RectListHead();
		this.lock = new RectListHead();
		this.commandPool = new RectPools();

		// The worker starts at once and exits again if nothing arrives within about five seconds.
		startThread();

		this.clipPosStat = -1;
		this.clipCountStat = -1;
	}

	public final void setSurfaces(PixelFormat surface, boolean grayFix, PixelFormat altSurface)
	{
		this.surface = surface;
		// The five main-surface converters are replaced before colorMode is checked, so an
		// unsupported mode still leaves them updated when the exception is thrown.
		this.monoConverter = ColorModels.paletteConverter(this.surface);
		this.rgb16Converter = ColorModels.rgb555Converter(this.surface);
		this.rgb24Converter = ColorModels.rgb565Converter(this.surface);
		this.indexedConverter = ColorModels.rgb888Converter(this.surface, grayFix);
		this.rgb32Converter = ColorModels.argbFormatConverter(this.surface);

		int i2;

		// colorMode picks the incoming-pixel converter, bytes per pixel and largest raw value: 0
		// is 1 byte up to 255, 1 and 2 are 2 bytes up to 32767 and 65535, 3 is 3 bytes and 4 is 4
		// bytes with all 32 bits set.
		switch (this.colorMode)
		{
		default:
			throw new IllegalArgumentException("Unsupported color mode " + this.colorMode);

		case 0:
			this.palette = ColorModels.paletteConverter(altSurface);
			this.bytesPerPixel = 1;
			i2 = 255;
			break;

		case 1:
			this.palette = ColorModels.rgb555Converter(altSurface);
			this.bytesPerPixel = 2;
			i2 = 32767;
			break;

		case 2:
			this.palette = ColorModels.rgb565Converter(altSurface);
			this.bytesPerPixel = 2;
			i2 = 65535;
			break;

		case 3:
			this.palette = ColorModels.rgb888Converter(altSurface, grayFix);
			this.bytesPerPixel = 3;
			i2 = 16777215;
			break;

		case 4:
			this.palette = ColorModels.rgb888Converter(altSurface, grayFix);
			this.bytesPerPixel = 4;
			i2 = 0xffffffff;
			break;
		}

		// When the converter reports alpha output, black and the largest value are stored
		// converted; otherwise they stay raw, so mode 1 gives maxColor 32767.
		this.usePalette = this.palette.hasAlphaOutput;
		this.blackPixel = this.usePalette ? this.palette.convertPixel(0) : 0;
		this.maxColor = this.usePalette ? this.palette.convertPixel(i2) : i2;
	}

	public final void setAlternateSurface(PixelFormat alternateSurface, boolean grayFix)
	{
		this.alternateSurface = alternateSurface;
		this.altMonoConverter = ColorModels.argbConverter(this.alternateSurface);
		this.altIndexedConverter = ColorModels.paletteConverter(this.alternateSurface);
		this.altRgb15Converter = ColorModels.rgb555Converter(this.alternateSurface);
		this.altRgb16Converter = ColorModels.rgb565Converter(this.alternateSurface);
		this.altRgb24Converter = ColorModels.rgb888Converter(this.alternateSurface, grayFix);
		this.altRgb32Converter = ColorModels.argbFormatConverter(this.alternateSurface);
	}

	public void updatePalette(int[] palette)
	{
		PixelFormat surface = this.surface;
		// Only the two indexed converters are rebuilt, from every palette entry, on whichever main
		// and alternate surfaces were last set.
		this.monoConverter = ColorModels.indexedConverter(surface, palette, palette.length);

		this.altIndexedConverter = ColorModels.indexedConverter(this.alternateSurface, palette, palette.length);
	}

	private void startThread()
	{
		Thread thread;

		(thread = new Thread(this, "RDP screen updater")).setPriority(this.threadPriority);
		this.thread = thread;
		// threadDone is cleared before start so a dispatch running before the new thread does sees
		// it as live and does not start a second one.
		this.threadDone = false;

		thread.start();
	}

	private void awaitStop()
	{
		RectListHead monitor;

		// Repeats the stop request until run reports threadDone; notify matters only when the
		// worker is parked, otherwise it sees stopRequested on its next pass or takeNext returns
		// null. A worker that already exited on the idle timeout skips the loop.
		synchronized (monitor = this.lock)
		{
			while (!this.threadDone)
			{
				this.stopRequested = true;

				if (this.waiting)
					monitor.notify();

				try
				{
					monitor.wait();
				}
				catch (InterruptedException ignored)
				{
				}
			}

			// Cleared so a later worker started by dispatch is not stopped at once.
			this.stopRequested = false;
		}
	}

	public final void setDelayLimit(int delayLimit)
	{
		// -1 selects the default 150; other values are clamped to 0..10000, so 20000 becomes 10000
		// and -5 becomes 0.
		if (delayLimit == -1)
			delayLimit = 150;

		if (delayLimit < 0)
			delayLimit = 0;
		else if (delayLimit > 10000)
			delayLimit = 10000;

		this.delayLimit = delayLimit;
	}

	public final void raisePriority()
	{
		// Kept for later workers as well as applied to the running one.
		this.threadPriority = 5;

		Thread thread;

		if ((thread = this.thread) != null)
			thread.setPriority(5);
	}

	public final void setStatsSink(TraceWriter tracewriter, int i)
	{
		// Bit 0 of the flags enables the two per-dispatch statistics; otherwise their ids stay -1
		// and dispatch skips them.
		if (tracewriter != null && (i & 1) != 0)
		{
			this.clipPosStat = tracewriter.defineString("rdp.ui.update.clip_pos");
			this.clipCountStat = tracewriter.defineString("rdp.ui.update.clip_count");
		}

		this.statsSink = tracewriter;
	}

	public final boolean isReady()
	{
		return this.ready;
	}

	public final void beginDraw()
	{
	}

	public final int getPixelCount()
	{
		return this.width2;
	}

	public final int getStride()
	{
		return this.height2;
	}

	public final int getWidthValue()
	{
		return OrderEncoder.mergeOrderFlags(2, this.cache.getCacheSize()) & 0xFFFF;
	}

	public final void setDrawMode(int i)
	{
		this.cache.setOrderFlags(i);

		DisplayDriver displayDriver = this.backend;
	}

	public final void notifyListener(UpdateListener updateListener, int i)
	{
		super.notifyListener(updateListener, i);

		DisplayDriver displayDriver;
		(displayDriver = this.backend).setMode(i);
	}

	public int getDepth()
	{
		DisplayDriver displayDriver;
		int i = (displayDriver = this.backend).getCapabilities();

		// Bit value 4 is always added to the backend's capabilities.
		return i | 4;
	}

	public final void setClipOrigin(int ox, int oy)
	{
		this.backend.setOrigin(ox, oy);
	}

	public void drawFilledRect(int left, int top, int right, int bottom)
	{
		// Clamps to the inclusive area 0..width2-1 by 0..height2-1 and replaces the clip.
		if (right >= this.width2)
			right = this.width2 - 1;

		if (bottom >= this.height2)
			bottom = this.height2 - 1;

		if (left < 0)
			left = 0;

		if (top < 0)
			top = 0;

		this.clipLeft = left;
		this.clipTop = top;
		this.clipRight = right;
		this.clipBottom = bottom;
	}

	public void drawRectOutline(int left, int top, int right, int bottom)
	{
		// Intersects with the current clip, so it only shrinks: clip 0..99 and outline 10..200
		// give 10..99.
		if (left > this.clipLeft)
			this.clipLeft = left;

		if (top > this.clipTop)
			this.clipTop = top;

		if (right < this.clipRight)
			this.clipRight = right;

		if (bottom < this.clipBottom)
			this.clipBottom = bottom;
	}

	public void resetState()
	{
		this.clipLeft = 0;
		this.clipTop = 0;
		this.clipRight = this.width2 - 1;
		this.clipBottom = this.height2 - 1;
	}

	public void setMode(int deferred)
	{
		// 0 enters deferred mode, 1 leaves it and dispatches parked commands in queue order; other
		// values are ignored.
		switch (deferred)
		{
		default:
			return;

		case 0:
			this.deferred = true;
			return;

		case 1:
			this.deferred = false;

			RectListHead cliplist = this.pendingQueue;

			ClipRect clip;
			while ((clip = cliplist.removeFirst()) != null)
				dispatch(clip);

			return;
		}
	}

	public final void submit(ClipRect clip)
	{
		if (this.deferred)
		{
			// A parked command gets mark 0 instead of a timestamp; clipRegion runs under lock
			// because it gets the pool the worker also uses.
			clip.mark = '\0';

			RectListHead cliplist;
			(cliplist = this.pendingQueue).linkLast(clip);
			synchronized (this.lock)
			{
				ClipRect.clipRegion(cliplist, clip, this.commandPool);
			}
		}
		else
			dispatch(clip);
	}

	private void dispatch(ClipRect clip)
	{
		// startUpdating and isActive set timestampPending, so the first dispatch after them reads
		// the clock and every later command of that update shares the value.
		if (this.timestampPending)
		{
			this.timestamp = System.currentTimeMillis();
			this.timestampPending = false;
		}

		// Only the low 16 bits fit the char mark; takeNext subtracts in 16 bits so age survives
		// the wrap: mark 0xFFF0 and time 0x0005 give 21.
		clip.mark = (char) (int) this.timestamp;

		RectListHead cliplist;
		synchronized (cliplist = this.lock)
		{
			// A worker that exited after idling is restarted here, under the lock it waits on.
			if (this.threadDone)
				startThread();

			// clip_pos records how many commands the worker took since the previous dispatch.
			if (this.clipPosStat != -1)
			{
				this.updateCount++;

				int this_count;
				int diff = (this_count = this.frameCount) - this.lastFrameCount;
				this.lastFrameCount = this_count;

				this.statsSink.releaseString(this.clipPosStat, String.valueOf(diff));
			}

			int count;
			// clip_count records the queue length before this command is added, only when
			// non-zero.
			if (this.clipCountStat != -1 && (count = this.lock.count) > 0)
				this.statsSink.releaseString(this.clipCountStat, String.valueOf(count));

			cliplist.linkLast(clip);
			ClipRect.clipRegion(cliplist, clip, this.commandPool);

			// hold the producer back while the updater thread is lagging behind
			try
			{
				while (this.flushPending)
				{
					this.flushWaiting = true;
					cliplist.wait();
					this.flushWaiting = false;
				}
			}
			catch (InterruptedException ignored)
			{
				// An interrupt gives up waiting and lets this command through.
				this.flushWaiting = false;
			}

			// A stored worker failure is rethrown as is when unchecked and wrapped in an Error
			// otherwise; nothing here clears it, so every later dispatch throws again after
			// queueing its command.
			if (this.error != null)
			{
				if (this.error instanceof RuntimeException)
					throw (RuntimeException) this.error;

				if (this.error instanceof Error)
					throw (Error) this.error;

				throw new Error(this.error.getMessage());
			}

			// A busy worker finds the command on its next pass without a notify.
			if (this.waiting)
				cliplist.notify();
		}
	}

	public final void startUpdating()
	{
		super.startUpdating();
		// The worker is stopped and both queues emptied into the pool, so nothing from before this
		// update is drawn; the next dispatch starts a fresh worker.
		awaitStop();

		this.deferred = false;
		this.pendingQueue.releaseTo(this.commandPool);
		this.lock.releaseTo(this.commandPool);

		this.timestampPending = true;

		TraceWriter tracewriter;

		if ((tracewriter = this.statsSink) != null)
		{
			int this_count = this.updateCount;
			int i3 = this.frameCount;
			// Resets the clip_pos baseline and traces the counts as updateCount:frameCount.
			this.lastFrameCount = i3;

			tracewriter.writeKeyValue("rdp.ui.update.begin", this_count + ":" + i3);
		}
	}

	public void close()
	{
		awaitStop();

		// The backend is reset only after the worker has stopped, so process is no longer running.
		this.backend.reset();

		TraceWriter tracewriter;

		// Each enabled statistic's id is written with its name, then disabled so dispatch stops
		// recording.
		if ((tracewriter = this.statsSink) != null && this.clipPosStat != -1)
			tracewriter.writeStringRef(this.clipPosStat, "rdp.ui.update.clip_pos");

		this.clipPosStat = -1;

		if (tracewriter != null && this.clipCountStat != -1)
			tracewriter.writeStringRef(this.clipCountStat, "rdp.ui.update.clip_count");

		this.clipCountStat = -1;
	}

	/**
	 * Hook run by isActive after a new timestamp is requested; does nothing here.
	 */
	public void flushBuffers()
	{
	}

	public final boolean isActive()
	{
		DisplayDriver displayDriver;
		(displayDriver = this.backend).onStart();

		this.timestampPending = true;

		flushBuffers();
		// Always reports true.
		return true;
	}

	public void run()
	{
		RectListHead cliplist = this.lock;

		try
		{
			while (true)
			{
				ClipRect clip;

				synchronized (cliplist)
				{
					// Reaching the lock again means the previous command was processed, so any
					// throttle lifts and a blocked producer is woken.
					if (this.flushPending)
					{
						this.flushPending = false;

						if (this.flushWaiting)
							cliplist.notify();
					}

					while (true)
					{
						// Stop is checked before the queue, so commands still queued are left
						// unprocessed.
						if (this.stopRequested)
						{
							this.threadDone = true;
							this.stopRequested = false;
							this.thread = null;
							// Wakes awaitStop, which waits for threadDone.
							cliplist.notify();
							return;
						}

						if ((clip = cliplist.removeFirst()) != null)
						{
							this.frameCount++;
							break;
						}

						this.waiting = true;

						long start = System.currentTimeMillis();

						try
						{
							// Bounded wait so an idle worker can notice five quiet seconds and
							// exit.
							cliplist.wait(5000L);

							// work arrived or a stop is pending: go round again
							if (!cliplist.isEmpty() || this.stopRequested)
								continue;

							// idle for the whole timeout: let the thread end, dispatch restarts it
							if (System.currentTimeMillis() - start > 4950L)
							{
								this.waiting = false;
								this.threadDone = true;
								return;
							}
						}
						catch (InterruptedException interruptedexception)
						{
							// An interrupt is only logged and the loop goes round again.
							System.err.println("c_rdpui_default.run() error: " + interruptedexception);
						}

						this.waiting = false;
					}
				}

				// Drawing runs outside the lock so producers keep queueing; the backend may pull
				// more through takeNext before returning.
				this.backend.process(clip, this);
			}
		}
		catch (Throwable throwable)
		{
			// Any failure ends the worker: it is recorded for dispatch to rethrow and a blocked
			// producer is released to see it.
			synchronized (cliplist)
			{
				this.threadDone = true;
				this.error = throwable;

				if (this.flushPending)
				{
					this.flushPending = false;

					if (this.flushWaiting)
						cliplist.notify();
				}
			}

			throwable.printStackTrace();

			StringUtil.logThrowable(throwable);
		}
	}

	public final ClipRect takeNext(ClipRect clip)
	{
		RectListHead cliplist;

		synchronized (cliplist = this.lock)
		{
			// The command the backend just finished goes back to the pool first, even when null is
			// returned.
			this.commandPool.distribute(clip);

			// null tells the backend to stop pulling: a stop is pending or the queue is empty.
			if (this.stopRequested)
				return null;

			ClipRect clip1;

			if ((clip1 = cliplist.removeFirst()) == null)
				return null;

			this.frameCount++;

			char current_time;
			// Age of the next command: the stored update timestamp, not the clock, minus its
			// 16-bit mark.
			short diff = (short) ((current_time = (char) (int) this.timestamp) - clip1.mark);

			int limit = this.delayLimit;
			boolean flush_pending = this.flushPending;

			// throttle the producer once the queued updates are older than the delay limit
			if (!cliplist.isEmpty() && diff > limit)
			{
				// With limit 150, timestamp 1000 and mark 800 the age is 200; with more commands
				// queued the flag is set and dispatch blocks.
				if (!flush_pending)
					this.flushPending = true;
			}
			else if (flush_pending)
			{
				// Once the backlog is young again or this was the last command, the throttle lifts
				// and a waiting producer is woken.
				this.flushPending = false;

				if (this.flushWaiting)
					cliplist.notify();
			}

			return clip1;
		}
	}

	public final ClipRect acquireCommand(int index)
	{
		synchronized (this.lock)
		{
			// The index is the command type: callers use 0 for plain rectangles, 1 for fills and 4
			// for lines, and treat null as an empty pool.
			return this.commandPool.lists[index].pop();
		}
	}

	public final void drawRect(int left, int top, int right, int bottom)
	{
		ClipRect clip;

		// Bounds are queued as given, without clamping.
		if ((clip = acquireCommand(0)) != null)
		{
			clip.setBounds(left, top, right, bottom);
			submit(clip);
		}
		else
		{
			clip = new ClipRect(left, top, right, bottom);
			submit(clip);
		}
	}

	public final void fillRect2(int left, int top, int width, int height)
	{
		// Converts size to inclusive right and bottom, clamped to width and height: left -5 width
		// 10 gives 0..4; on an 800-wide screen left 790 width 20 gives 790..799.
		int i = left;
		int j = top;
		int k = left + width - 1;
		int l = top + height - 1;

		if (left < 0)
			i = 0;

		if (top < 0)
			j = 0;

		// If clamping puts the right or bottom edge before the start, the area is off screen and
		// nothing is queued.
		if (k >= this.width && (k = this.width - 1) < i)
			return;

		if (l >= this.height && (l = this.height - 1) < j)
			return;

		ClipRect clip;

		if ((clip = acquireCommand(0)) != null)
		{
			clip.setBounds(i, j, k, l);
			submit(clip);
		}
		else
		{
			clip = new ClipRect(i, j, k, l);
			submit(clip);
		}
	}

	public final void fillRectColor(int left, int top, int right, int bottom, int color)
	{
		ClipRect clip;

		if ((clip = acquireCommand(1)) != null)
		{
			((FillClip) clip).setBoundsAndColor(left, top, right, bottom, color);
			submit(clip);
		}
		else
		{
			clip = new FillClip(left, top, right, bottom, color);
			submit(clip);
		}
	}

	public final void drawLine2(int left, int top, int right, int bottom, int color, int x1, int y1, int x2, int y2)
	{
		ClipRect clip;

		if ((clip = acquireCommand(4)) != null)
		{
			((LineCommand) clip).reset(left, top, right, bottom, color, x1, y1, x2, y2);
			submit(clip);
		}
		else
		{
			clip = new LineCommand(left, top, right, bottom, color, x1, y1, x2, y2);
			submit(clip);
		}
	}

	public final void clearRect(int left, int top, int right, int bottom)
	{
		drawRect(left, top, right, bottom);
	}

	public final void beep2()
	{
		Toolkit.getDefaultToolkit().beep();
	}

	public final Object createCachedBrush(int x, int y, int width, int height, int maskLen, int dataLen, int depth, byte[] data, int offset, Object reuse)
	{
		// Sizes are checked in long arithmetic so large values cannot overflow past the
		// array-length test.
		if (width < 0 || height < 0 || maskLen < 0 || dataLen < 0 || offset < 0 || (long) offset + dataLen + maskLen > data.length)
			throw new IllegalArgumentException("invalid bitmap size");

		long rowBytes = width + 7 >>> 3;
		// 1- and 2-bit data uses whole bytes per row per plane, other depths whole bytes per
		// pixel: 10x4 needs 2*4*2 = 16 bytes at depth 2 and 10*4*3 = 120 at depth 24.
		long needed = depth == 1 || depth == 2 ? rowBytes * height * depth : (long) width * height * ((depth + 7) >> 3);

		if (needed > dataLen)
			throw new IllegalArgumentException("invalid bitmap size");

		// Non-mono masks hold 1 bit per pixel with rows padded to an even byte count: width 10
		// needs 2 bytes per row, width 17 needs 4.
		if (maskLen > 0 && depth != 1 && (long) ((width + 7 >>> 3) + 1 & -2) * height > maskLen)
			throw new IllegalArgumentException("invalid bitmap mask size");

		// The mask follows the pixel data in the input.
		int maskOffset = offset + dataLen;
		int pixelCount;
		int[] pixels = new int[pixelCount = width * height];
		byte[] mask = new byte[maskLen];
		int pos = 0;
		ColorConverter cm;
		switch (depth)
		{
		case 1:
		{
			// Each row starts on a new byte, read high bit first; a set bit becomes 0xFFFFFFFF and
			// a clear bit 0xFF000000, rows in input order.
			int row = height;

			while (--row >= 0)
			{
				for (int remaining = width; remaining > 0; remaining -= 8)
				{
					int bits = data[offset++] << 24;
					int count = remaining > 8 ? 8 : remaining;

					while (--count >= 0)
					{
						if (bits < 0)
							pixels[pos++] = -1;
						else
							pixels[pos++] = -16777216;

						bits <<= 1;
					}
				}
			}
			cm = this.altMonoConverter;
			break;
		}
		case 8:
		{
			AudioBuffer.decode8(data, offset, maskOffset, pixels, width, height, width, height, 2);
			cm = this.altIndexedConverter;
			break;
		}
		case 15:
		{
			AudioBuffer.decode16(data, offset, maskOffset, pixels, width, height, width, height, 2);
			cm = this.altRgb15Converter;
			break;
		}
		case 16:
		{
			AudioBuffer.decode16(data, offset, maskOffset, pixels, width, height, width, height, 2);
			cm = this.altRgb16Converter;
			break;
		}
		case 24:
		{
			AudioBuffer.decode24(data, offset, maskOffset, pixels, width, height, width, height, 2);
			cm = this.altRgb24Converter;
			break;
		}
		case 32:
		{
			AudioBuffer.decode32(data, offset, maskOffset, pixels, width, height, width, height, 2);
			cm = this.altRgb32Converter;
			break;
		}
		case 2:
		{
			int row = height;

			// rows are stored bottom-up; each row holds the high bit plane followed by the low bit plane
			while (--row >= 0)
			{
				int dest = row * width;

				for (int remaining = width; remaining > 0; remaining -= 8)
				{
					byte b = data[offset++];
					int end = dest + (remaining > 8 ? 8 : remaining);
					int bit = 8;

					while (dest < end)
					{
						bit--;
						// Bit 1 of each pixel comes from the first plane and bit 0 from the
						// second, giving values 0..3.
						pixels[dest++] = (b >> bit & 1) << 1;
					}
				}

				dest = row * width;
				int src = offset;

				for (int remaining = width; remaining > 0; remaining -= 8)
				{
					byte b = data[src++];
					int end = dest + (remaining > 8 ? 8 : remaining);
					int bit = 8;

					while (dest < end)
					{
						bit--;
						pixels[dest++] |= b >> bit & 1;
					}
				}

				offset = src;
			}
			cm = this.altIndexedConverter;
			break;
		}
		default:
			throw new Error("unsupported colordepth");
		}

		// The chosen alternate-surface converter is applied only when it reports alpha output;
		// otherwise raw values go to the backend.
		if (cm.hasAlphaOutput)
			cm.convertInts(pixels, 0, pixelCount);

		if (maskLen > 0)
			if (depth == 1)
			{
				// A mono mask is copied unchanged.
				System.arraycopy(data, maskOffset, mask, 0, maskLen);
			}
			else
			{
				// mask scan lines are word aligned and get stored in reverse row order
				int row = height;
				int bytesPerScanLine = (width + 7 >>> 3) + 1 & -2;
				int destMaskPos = maskLen;

				while (--row >= 0)
				{
					destMaskPos -= bytesPerScanLine;

					AudioBuffer.copyBytes(data, maskOffset, mask, destMaskPos, bytesPerScanLine);
					maskOffset += bytesPerScanLine;
				}
			}

		Object image;

		// Depth 32 is created as type 32 and every other depth as 24.
		if (depth == 32)
			image = this.backend.createImage2(32, x, y, width, height, mask, pixels, maskLen, pixelCount, reuse);

		else
			image = this.backend.createImage2(24, x, y, width, height, mask, pixels, maskLen, pixelCount, reuse);

		// The new image is passed to backend.putImage and also returned.
		this.backend.putImage(image);
		return image;
	}

	public final void destroyBrush(Object image)
	{
		// Brush removal uses the same backend.putImage call as creation.
		this.backend.putImage(image);
	}

	public final void discard()
	{
		// discard and flushOutput map to the backend's beginFrame and endFrame.
		this.backend.beginFrame();
	}

	public final void flushOutput()
	{
		this.backend.endFrame();
	}

	public final void destroyCursor(Object image)
	{
		this.backend.freeImage(image);
	}

	public Object createBitmapFrom(int x, int y, int width, int height, byte[] data, int offset, Bitmap bitmap)
	{
		// These bitmap-cache calls always throw an Error.
		throw new Error("not supported");
	}

	public void drawBitmapRects(Bitmap bitmap, int step1, int step2, int step3, int step4, int x, int y, int winx, int winy, Rect[] rects, int count)
	{
		throw new Error("not supported");
	}

	public void freeCache(Object image)
	{
		throw new Error("not supported");
	}
}
