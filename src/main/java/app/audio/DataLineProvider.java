/*
 * Lazily creates a single provider by reflection on the first call. The loaded flag stops any
 * retry, so after a failure, which is logged, every call returns null.
 */
package app.audio;

import javax.sound.sampled.TargetDataLine;
import app.fileio.StringUtil;

abstract class DataLineProvider {
	private static DataLineProvider instance;
	private static boolean loaded;
	public static synchronized DataLineProvider getInstance() {
		if (loaded) return instance;
		loaded = true;
		try {
			instance = (DataLineProvider)Class.forName(
				"app.audio.c_tdlprovider_qt").newInstance();
		} catch (Throwable exc) {
			StringUtil.logThrowable (exc);
		}
		return instance;
	}
	abstract TargetDataLine openLine (int bitsPerSample) throws Exception;
}
