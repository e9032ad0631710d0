/*
 * Reports whether a named native library can be loaded.
 */
package app.fileio;

public interface NativeLoader {
    boolean hasNativeLibrary(String name) throws SecurityException, UnsatisfiedLinkError;

}
