package hob.tools;

import java.util.Hashtable;
import java.util.Locale;

/**
 * A class to store one or more package-globals, i.e. objects that will be
 * accessible from any other object or class located in the same package and
 * loaded by the same classloader. The implementation is currently based on a
 * static hashtable.
 * 
 * 
 */
public final class GlobalStore {

    private static Hashtable store = null;

    private static Hashtable getStore() {
        if (store == null)
            store = new Hashtable();
        return store;
    }

    public static final Object get2(String key) {
        return getStore().get(key);
    }

    public static final Object put2(String key, Object value) {
        return getStore().put(key, value);
    }

    public static final Locale getLocale() {
        Locale current = (Locale) getStore().get("locale");
        if (current == null)
            current = java.util.Locale.getDefault();
        return current;
    }
}
