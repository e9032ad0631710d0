/*
 * Entry point to a set of native print calls. getInstance asks the loader once whether the named
 * native library is present and caches the answer in loadState (0 unchecked, 1 present, -1
 * absent); after that the answer never changes. It returns null when the library is absent and
 * otherwise a new instance, the only way to get one because the constructor is private.
 */
package app.print.impl;

import app.fileio.NativeLoader;

public class JIPrt {

	private static int loadState = 0;
	private static Class classRef;

	// returns null if the library couldn't be loaded
	public static JIPrt getInstance(NativeLoader loader) {
		// Locks on this class's Class object, resolved once through loadClass, so concurrent first
		// calls do the library check only once.
		synchronized(classRef != null ?
			classRef :
			(classRef = loadClass("app.print.impl.JIPrt")))
		{
			if (loadState == 0) {
				if (!loader.hasNativeLibrary("hob.hltc.jniprt")) {
					loadState = -1;
				} else {
					loadState = 1;
				}
			}
			if (loadState < 0) return null;
		}
		return new JIPrt();
	}

	public native void setstringproperty(int a1, String str);
	public native int GetError();

	public native boolean Open(String fname, String[] args);
	public native boolean Close();
	public native boolean StartPage();
	public native boolean FormFeed();

	public native boolean drawBitMap(
		int a1,
		int a2,
		int a3,
		int a4,
		byte[] data1,
		byte[] data2);

	public native boolean drawBitMap32(
		int a1,
		int a2,
		int a3,
		int a4,
		int[] data1,
		int[] data2);

	public native boolean m_fillrect(
		int a1,
		int a2,
		int a3,
		int a4,
		int a5,
		int a6,
		int a7,
		int a8,
		int c);

	public native int m_updateresidentfont(
		int a1,
		int a2,
		byte a3,
		byte a4,
		boolean a5);

	public native int m_drawresidentchars(
		String str,
		int a2,
		int a3,
		int a4);

	/**
	 * Turns a ClassNotFoundException into an unchecked NoClassDefFoundError so it can be used
	 * inside the synchronized expression.
	 */
	private static Class loadClass(String s) {
		try {
			return Class.forName(s);
		}
		catch (ClassNotFoundException e) {
			// convert to an unchecked error
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private JIPrt() { }
}
