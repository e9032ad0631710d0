package crypto.ssl;

import hob.tools.HobPlatform;

import java.io.File;

public class NativeLoader {

	// Attributes
	private static String nativePath = null;

	/*****************************************************************************
	 * <p>
	 * Get the Bytes of the Absolute Directory Path where the Native DLLs are
	 * stored.
	 * </p>
	 * 
	 * <p>
	 * This directory path ends with a <i>File.separator</i>.
	 * </p>
	 * 
	 * @param dirPathBytesArr
	 *            Reference to a Bytes Byte[][] Array where to save the Bytes of
	 *            the Absolute Directory Path where the Native DLLs are stored.
	 * 
	 * @param dirPathLenArr
	 *            Reference to a length Byte[] Array where to save the Length in
	 *            Bytes of the Absolute Directory Path where the Native DLLs are
	 *            stored.
	 * 
	 * @return Returns <i>0</i> if there is no error;
	 *         <b>-2</b> if parms missing;
	 *         <b>-3</b> if external error.
	 * 
	 ****************************************************************************/
	public static int getNativePathBytes(byte[][] dirPathBytesArr, int[] dirPathLenArr) {

		// Parms missing
		if ((dirPathBytesArr == null) || (dirPathLenArr == null))
			return -2;

		// External error
		String nPath = resolveNativeDir();
		if (nPath == null)
			return -3;

		// Modify Path as needed
		if (!nPath.endsWith(File.separator))
			nPath = nPath + File.separator;

		// Return Data
		byte[] b = nPath.getBytes();
		dirPathBytesArr[0] = b;
		dirPathLenArr[0] = b.length;
		return 0;
	}

	/**************************************************************************
	 * <p>
	 * Load the hobsecjni native library.
	 * </p>
	 * 
	 * @param loadingClass
	 *            Class that tries to load the native library.
	 * 
	 * @return Returns the resulting error code. <i>0</i> if there is no error.
	 *         <i>8</i> if an existing HOBsecJNI.dll was found and nothing was
	 *         loaded.
	 * 
	 ***************************************************************************/
	public static int loadNative(Class loadingClass) {

		// Try to LOAD
		int chmLoadingRet = 0;

		// Check if there are existing Native Files (Outside the Jar Package) to
		// avoid to use the CHM class
		String nPath = resolveNativeDir();
		File fNative = null;
		if (nPath != null) {
			fNative = new File(nPath, "hobsecjni.hxml");
			if (isRegularFile(fNative)) {
				chmLoadingRet = 0;
			} else {
				fNative = new File(nPath, "HOBsecJNI.dll");
				if (isRegularFile(fNative))
					chmLoadingRet = 8;
				else
					chmLoadingRet = 0;
			}
		}

		if (chmLoadingRet == 0) {
			chmLoadingRet = HobPlatform.loadNative(loadingClass, "hobsecjni");
			System.out
					.println("ParFM - loadJNIntfNat: CHM.loadNative returns: " + chmLoadingRet + ".");
		} else {
			System.out.println("ParFM - loadJNIntfNat: existing files found, returns: " + chmLoadingRet + ".");
		}

		// Return error code
		return chmLoadingRet;
	}

	private static String resolveNativeDir() {
		String nPath = null;
		if (nativePath == null) {
			nPath = HobPlatform.homeDir;
			// Sanity Tests
			if (nPath != null) {
				// Modify Path as needed
				if (!nPath.endsWith(File.separator))
					nPath = nPath + File.separator;
				// Modify Path for the hxml's subdir of the cur location
				switch (HobPlatform.archType) {
				case 1:
					nPath = nPath + "em64t" + File.separator;
					break;
				case 2:
					nPath = nPath + "ipf" + File.separator;
					break;
				case 3:
					nPath = nPath + "arm" + File.separator;
					break;
				default:
				}
			}
		} else {
			nPath = nativePath;
		}
		return nPath;

	}

	/**
	 * <p>
	 * Set the Absolute Path to the directory where the Native DLLs are Stored.
	 * </p>
	 * 
	 * @param newNativePath
	 *            path de la nouvelle DLL natives
	 */
	public static void setNativePath(String newNativePath) {

		// Checks the Parm
		if ((newNativePath != null) && (newNativePath.trim().length() > 0))
			nativePath = newNativePath;

	}

	/**
	 * same as isFile
	 * 
	 * @param f
	 *            le fichier
	 * @return true si c'est un fichier regular
	 */
	private static final boolean isRegularFile(File f) {
		boolean isFile = false;
		if (f != null)
			try {
				if (f.isFile())
					isFile = true;
				else {
					if (f.exists()) {

						isFile = true;
						if (f.isDirectory())
							isFile = false;
					}
				}
			} catch (Throwable e) {
				isFile = false;
			}
		return isFile;
	}
}
