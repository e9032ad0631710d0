/*
 * Filters mouse input passing through an OrderEncoder: it can drop three kinds of sends, exchange
 * two button values, and batch events for a downstream listener. createFor reads the
 * configuration, detecting swapped buttons per platform when asked, and returns a plain
 * OrderEncoder when no filtering is needed. With queueing on, setOutput makes the filter itself
 * the encoder's output. onRects and onSizes then collect events into buffers of ten, forwarded
 * when full or when a timer job calls run. The buffer methods, run and the queueing branch of
 * setOutput synchronize on the instance and share the counts and the pending timer job.
 */
package hob.hltc.display;

import hob.concurrent.TimerJob;
import hob.concurrent.TimerThread;
import app.fileio.FileIoPlatform;
import app.fileio.ParamTable;
import app.fileio.StringUtil;
import app.fileio.SystemInfo;
import app.fileio.c_macjni;
import app.fileio.c_winjni;
import hob.rdpsound.ConnectionParams;
import hob.rdpsound.X11KeyboardDetector;
import net.jaldetra.OrderEncoder;
import net.jaldetra.Rect2;
import net.jaldetra.Size;
import net.jaldetra.UpdateListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class MouseInputFilter extends OrderEncoder implements UpdateListener, Runnable
{
	private boolean suppressMotion;
	private boolean swapButtons;
	private boolean queueEvents;
	private UpdateListener downstream;
	/**
	 * Timer job that will call run, or null when none is scheduled; it is cancelled whenever a
	 * full batch is sent.
	 */
	private TimerJob pendingTask;
	/**
	 * Preallocated cells filled up to eventCount and wheelCount. At most one count is non-zero at
	 * a time, because each buffer method flushes the other buffer first.
	 */
	private Rect2[] eventBuffer;
	private int eventCount;
	private Size[] wheelBuffer;
	private int wheelCount;

	private static final int BATCH_SIZE = 10;

	/**
	 * Parses an INI-style file: bracketed lines set the current section, and other lines split at
	 * the first '='. The first matching key in the named section wins, and entries before any
	 * header never match. Returns null when not found or on an IOException.
	 */
	private static final String readRcValue(File file, String section, String key)
	{
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);

			BufferedReader reader =
				new BufferedReader(new InputStreamReader(in));

			String sect = null;

			String line;
			while ((line=reader.readLine()) != null) {
				line = line.trim();

				if (line.startsWith("[") && line.endsWith("]")) {
					sect = line.substring(1, line.length()-1).trim();
				} else {
					int eq = line.indexOf('=');

					if (eq >= 0) {
						String name = line.substring(0, eq).trim();
						String value = line.substring(eq+1).trim();

						if (section.equals(sect) && name.equals(key))
							return value;
					}
				}
			}
		}
		catch (IOException e) {
			System.err.println("Failed to parse rc-file '"+file+"': "+e);
		} finally {
			if (in != null)
				FileIoPlatform.closeStream(in);
		}

		return null;
	}

	/**
	 * Returns the first output line of the defaults command, but only when it exits with status 0;
	 * otherwise, or on any exception, returns null.
	 */
	private static final String readDefaultsValue(String domain, String key)
	{
		Runtime rt = Runtime.getRuntime();
		try {
			Process proc =
				rt.exec(new String[] { "defaults", "read", domain, key });

			BufferedReader reader =
				new BufferedReader(new InputStreamReader(proc.getInputStream()));

			try {
				if (proc.waitFor() == 0) {
					String line = reader.readLine();
					if (line != null)
						return line;
				}
			} finally {
				FileIoPlatform.closeReader(reader);
			}
		}
		catch (Exception e) {
			System.err.println("Failed to read defaults from file '"+domain+"': "+e);
		}

		return null;
	}

	/**
	 * Same pattern as readDefaultsValue, using gconftool-2 -g.
	 */
	private static String readGconfValue(String name)
	{
		try {
			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec(new String[] { "gconftool-2", "-g", name });

			BufferedReader reader =
				new BufferedReader
				  (new InputStreamReader(proc.getInputStream()));

			try {
				if (proc.waitFor() == 0) {
					String line = reader.readLine();
					if (line != null)
						return line;
				}
			} finally {
				FileIoPlatform.closeReader(reader);
			}
		}
		catch (Exception e) {
			System.err.println("Failed to read property with gconftool-2: "+e);
		}

		return null;
	}

	/**
	 * Create a mouse event filter.
	 */
	public static OrderEncoder createFor(ConnectionParams config)
	{
		boolean suppressMotion =
			config.hasText("MOUSEMOVES");

		String swapparam = config.getOrDefault("SWAPMOUSEBUTTONS", "no").toLowerCase();

		// Yes values swap directly. Only the literal auto starts platform detection; any other
		// value leaves the buttons as they are.
		boolean swapButtons = ParamTable.isYes(swapparam);
		if (! swapButtons && swapparam.equals("auto")) { // autodetection
			if (SystemInfo.isWindows()) {
				c_winjni nativeReg = config.getWinJni();
				if (nativeReg != null)
					swapButtons = nativeReg.getSystemMetrics(23) != 0;
			} else if (SystemInfo.isUnixOrLinux()) {
				byte[] menu = new byte[3];
				int mapback =
					X11KeyboardDetector.getPointerMapping
					  (config.getLinuxJni(), menu, config.getTraceWriter());

				// With at least three mapping entries, the buttons count as swapped when the first
				// maps to 3 and the third to 1. Otherwise an rc file in the user's home is read,
				// and when it is absent gconftool-2 is asked.
				if (mapback >= 3) {
					swapButtons = menu[0] == 3 && menu[2] == 1;
				} else {
					File file = new File(SystemInfo.getUserHome(),
						".kde4/share/config/kcminputrc");

					if (file.exists()) {
						String value = readRcValue(file, "Mouse", "MouseButtonMapping");
						if (value != null)
							swapButtons = value.equals("LeftHanded");
					} else {
						String value =
							readGconfValue
							  ("/desktop/gnome/peripherals/mouse/left_handed");

						if (value != null)
							swapButtons = value.equals("true");
					}
				}
			} else if (SystemInfo.isMac()) {
				if (config.getMacJni() != null) {
					// The host UUID without dashes names the per-host preferences file. defaults
					// gets its path without the .plist suffix, and the value 1 means swapped.
					String uuid = c_macjni.getHostUuid();
					if (uuid != null) {
						uuid = StringUtil.removeChar(uuid, '-');

						File plist =
							new File(SystemInfo.getUserHome(),
							         "Library/Preferences/ByHost/.GlobalPreferences."+uuid+".plist");

						if (plist.exists()) {
							String path = plist.getPath();
							path = path.substring(0, path.length()-6); // without ".plist"

							String value =
								readDefaultsValue(path, "com.apple.mouse.swapLeftRightButton");

							if (value != null)
								swapButtons = value.equals("1");
						}
					}
				}
			}
		}

		boolean queueEvents =
			config.isSetToYes("QUEUE_EVENTS");

		// When no option is active the base encoder is returned, so none of the filtering below
		// runs.
		if (! suppressMotion && ! swapButtons && ! queueEvents)
			return new OrderEncoder();

		return new MouseInputFilter(suppressMotion, swapButtons, queueEvents);
	}

	private MouseInputFilter(boolean suppressMotion, boolean swapButtons, boolean queueEvents)
	{
		this.suppressMotion = suppressMotion;
		this.swapButtons = swapButtons;
		this.queueEvents = queueEvents;
		this.eventBuffer = new Rect2[BATCH_SIZE];
		this.wheelBuffer = new Size[BATCH_SIZE];

		for (int i = 0; i < BATCH_SIZE; i++) {
			eventBuffer[i] = new Rect2();
			wheelBuffer[i] = new Size();
		}
	}

	public final void setOutput(UpdateListener output, int qsize)
	{
		// The real output is kept as downstream, and the encoder writes to this object instead.
		// Queued counts are zeroed and any pending flush is cancelled, so events buffered for the
		// previous output are dropped.
		if (queueEvents) {
			synchronized (this) {

				eventCount = 0;
				wheelCount = 0;

				downstream = output;
				output = this;

				if (pendingTask != null) {
					TimerThread.getInstance().cancel(pendingTask);
					pendingTask = null;
				}
			}
		}

		super.setOutput(output, qsize);
	}

	public final void sendPoint(int x, int y, int button)
	  throws IOException
	{
		// This and the next two sends are dropped entirely when suppressMotion is set.
		if (! suppressMotion)
			super.sendPoint(x, y, button);
	}

	public final void sendLineTo(int x, int y, int button, int mask)
	  throws IOException
	{
		if (! suppressMotion)
			super.sendLineTo(x, y, button, mask);
	}

	public final void sendGlyph(int x, int y, int button, int mask)
	  throws IOException
	{
		if (! suppressMotion)
			super.sendGlyph(x, y, button, mask);
	}

	public final void sendOpaqueRect(int time, int x, int y, int button)
	  throws IOException
	{
		// Exchanges 4096 and 8192 and passes every other value unchanged; sendMemBlt and
		// sendScrBlt do the same with 1 and 2.
		if (swapButtons) {
			if (button == 4096)
				button = 8192;
			else if (button == 8192)
				button = 4096;
		}

		super.sendOpaqueRect(time, x, y, button);
	}

	public final void sendPatternBlt(int time, int x, int y, int button)
	  throws IOException
	{
		if (swapButtons) {
			if (button == 4096)
				button = 8192;
			else if (button == 8192)
				button = 4096;
		}

		super.sendPatternBlt(time, x, y, button);
	}

	public final void sendMemBlt(int time, int x, int y, int button)
	  throws IOException
	{
		if (swapButtons) {
			if (button == 1)
				button = 2;
			else if (button == 2)
				button = 1;
		}

		super.sendMemBlt(time, x, y, button);
	}

	public final void sendScrBlt(int time, int x, int y, int button)
	  throws IOException
	{
		if (swapButtons) {
			if (button == 1)
				button = 2;
			else if (button == 2)
				button = 1;
		}

		super.sendScrBlt(time, x, y, button);
	}

	public synchronized final void onRects(Rect2[] rects, int count)
	  throws IOException
	{
		// Without a downstream, which is set only by queueing, the events are discarded.
		if (downstream == null)
			return;

		// Pending wheel entries go out first, so rects and sizes reach downstream in arrival
		// order.
		if (wheelCount != 0) {
			downstream.onSizes(wheelBuffer, wheelCount);
			wheelCount = 0;
		}

		Rect2[] buffer = this.eventBuffer;
		int offset = this.eventCount;

		for (int i = 0; i < count; i++) {
			// Values are copied into the filter's own cells, so the caller's Rect2 objects are not
			// retained.
			Rect2 cell = buffer[offset++];
			Rect2 rect = rects[i];

			cell.left = rect.left;
			cell.top = rect.top;
			cell.right = rect.right;
			cell.bottom = rect.bottom;
			cell.flags = rect.flags;

			// Example: with 7 queued and 5 arriving, the third copy fills the buffer, all 10 are
			// sent and the timer is cancelled, and 2 stay queued.
			if (offset == BATCH_SIZE) {
				downstream.onRects(buffer, offset);

				if (pendingTask != null) {
					TimerThread.getInstance().cancel(pendingTask);
					pendingTask = null;
				}

				offset = 0;
			}
		}

		this.eventCount = offset;

		// A leftover partial batch schedules a timer run unless one is already pending.
		if (offset != 0 && pendingTask == null)
			pendingTask =
				TimerThread.getInstance().scheduleRunnable(this);
	}

	public synchronized final void onSizes(Size[] deltas, int count)
	  throws IOException
	{
		if (downstream == null)
			return;

		// Mirrors onRects for wheel deltas: queued rects are sent before any size is buffered.
		if (eventCount != 0) {
			downstream.onRects(eventBuffer, eventCount);
			eventCount = 0;
		}

		Size[] buffer = this.wheelBuffer;
		int offset = this.wheelCount;

		for (int i = 0; i < count; i++) {
			Size cell = buffer[offset++];
			Size delta = deltas[i];

			cell.width = delta.width;
			cell.height = delta.height;

			if (offset == BATCH_SIZE) {
				downstream.onSizes(buffer, offset);

				if (pendingTask != null) {
					TimerThread.getInstance().cancel(pendingTask);
					pendingTask = null;
				}

				offset = 0;
			}
		}

		this.wheelCount = offset;

		if (offset != 0 && pendingTask == null)
			pendingTask =
				TimerThread.getInstance().scheduleRunnable(this);
	}

	// flushes queued events when the timer fires
	public synchronized final void run()
	{
		// Cleared first so a later partial batch can schedule a new run. Only one branch can
		// apply, since at most one buffer holds entries; an IOException from downstream is dropped
		// and the entries are discarded.
		pendingTask = null;

		if (downstream == null)
			return;

		if (eventCount != 0) {
			try {
				downstream.onRects(eventBuffer, eventCount);
			}
			catch (IOException e) { }

			eventCount = 0;
		}
		else if (wheelCount != 0) {
			try {
				downstream.onSizes(wheelBuffer, wheelCount);
			}
			catch (IOException e) { }

			wheelCount = 0;
		}
	}
}
