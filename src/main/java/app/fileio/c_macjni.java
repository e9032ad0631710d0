/*
 * Wraps native calls for keyboard layout, environment values, system UI mode and host UUID.
 * create returns an instance only when the loader reports the native library loadable.
 * initState is 0 until the first check, then stays 1 or -1, and later calls reuse it.
 */
package app.fileio;

public class c_macjni implements EnvSource {

    private static Class selfClass = null;

    private static int initState = 0;

    public static c_macjni create(NativeLoader loader) {
        // Locks on a class object loaded by name, so concurrent first callers share one check; a
        // missing class raises NoClassDefFoundError.
        synchronized (selfClass != null ? selfClass : (selfClass = loadClass("app.fileio.c_macjni"))) {
            if (initState == 0) {
                try {
                    initState = (loader.hasNativeLibrary("hob.comm.jnisysmac")) ? 1 : -1;
                } catch (Throwable t) {
                    StringUtil.logThrowable(t);
                    initState = -1;
                    System.err.println("Unable to load class hob.cuc.c_macjni. Reason: " + t);
                    return null;
                }
            }
            if (initState < 0) return null;
        }
        return new c_macjni();
    }

    private c_macjni() {
    }

    public static String readLayoutId(int[] keyMap) {
        return n_get_kbd_layout(keyMap);
    }

    public String getEnvironmentValue(String key) {
        return n_get_env(key);
    }

    public static boolean setSystemUiMode(int flags, int modes) {
        return n_set_system_ui_mode(flags, modes);
    }

    public static String getHostUuid() {
        return n_get_host_uuid();
    }

    private static native String n_get_kbd_layout(int[] keyMap);

    private static native String n_get_env(String key);

    private static native boolean n_set_system_ui_mode(int flags, int modes);

    private static native String n_get_host_uuid();

    private static Class loadClass(final String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
