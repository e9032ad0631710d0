/*
 * Shared layer of a hierarchical key/value registry. It splits slash-separated paths, opens child
 * keys through the abstract findChildKey, and reads or writes typed RegistryValue entries, while
 * subclasses supply storage. Helpers that open a key from a parent and a path close it in finally
 * only when it differs from the parent, because an empty path hands back the parent itself. Read
 * helpers turn missing keys, missing values and type mismatches into a default or null. The
 * require and set methods let KeyException propagate.
 */
package app.fileio;

import java.io.IOException;

public abstract class RegistryBase {
    public static final String[] rootNames;
    static {
        rootNames = new String[] { "CLASSES_ROOT", "CURRENT_CONFIG", "CURRENT_USER", "LOCAL_MACHINE",
                "USERS", "LOCAL_MACHINE_COMPANY", "CURRENT_USER_COMPANY", "CURRENT_USER_PRODUCT" };
    }
    /**
     * Placed after the static block because static initializers run in textual order; any earlier
     * and rootNames would still be null here.
     */
    public static final int ROOT_COUNT = rootNames.length;

    /**
     * Construction flags: isWritable tests bit 2, openKey passes them to getChildKey and deleteKey
     * passes them to createKey.
     */
    protected int flags;

    protected boolean modified = false;

    protected RegistryHandle[] rootHandles;

    protected String[] rootPaths;

    protected RegistryBase(int flags) {
        this.flags = flags;
    }

    /**
     * True only when bit 2 is set, so flags 6 are readable and flags 4 are not.
     */
    public final boolean isWritable() {
        return ((this.flags & 2) == 2);
    }

    public abstract int getSupportedFlags();

    public abstract boolean hasAlternateView();

    final void markModified() {
        this.modified = true;
    }

    /**
     * Compacts the split parts in place, moving each non-empty part down to index c; e.g. parts
     * ["", "a", "", "b"] leave "a" at 0 and "b" at 1, and c ends at 2 before truncation.
     */
    private static String[] splitPath(String path) {
        final String[] comps = StringUtil.split(path, '/');
        int c = 0;
        for (int i = 0, sz = comps.length; i < sz; ++i) {
            if (comps[i].length() == 0)
                continue;
            if (i != c)
                comps[c] = comps[i];
            c++;
        }
        return StringUtil.truncate(comps, c);
    }

    /**
     * An empty name yields base unchanged; base Soft with name Size gives Soft/"Size".
     */
    public static String subKeyPath(final String base, final String name) {
        if (name.length() == 0)
            return base;
        return base + "/\"" + name + "\"";
    }

    /**
     * Returns parent itself when the path has no non-empty parts ("" or "///"), so callers close
     * the result only if it differs from parent. A null from findChildKey becomes
     * RegistryAccessException naming the path.
     */
    public final RegistryHandle getChildKey(final RegistryHandle parent, final String path, final int flags) throws KeyException {
        final String[] key = splitPath(path);
        if (key.length == 0)
            return parent;
        final RegistryHandle result = findChildKey(parent, key, flags);
        if (result == null)
            throw new RegistryAccessException("no such child key - '" + path + "'");
        return result;
    }

    public final RegistryHandle openKey(final RegistryHandle parent, final String name) throws KeyException {
        return getChildKey(parent, name, flags);
    }

    protected abstract RegistryHandle findChildKey(final RegistryHandle parent, final String[] path, final int flags) throws KeyException;

    /**
     * Passes flags with bit 4 cleared and bit 16 set, e.g. 6 becomes 18, and returns a null result
     * as is instead of throwing.
     */
    public final RegistryHandle createKey(final RegistryHandle parent, final String path, final int flags) throws KeyException {
        final String[] key = splitPath(path);
        if (key.length == 0)
            return parent;
        return findChildKey(parent, key, (flags & ~4) | 16);
    }

    public abstract String[] listSubKeys(final RegistryHandle base) throws KeyException;

    public abstract boolean deleteValue(RegistryHandle at, String name) throws KeyException;

    /**
     * Opens with flags 2 and answers false on RegistryAccessException, such as a missing child
     * key; other KeyException types still propagate.
     */
    public final boolean hasValueAt(RegistryHandle parent, final String path, final String name) throws KeyException {
        RegistryHandle scope = null;
        try {
            scope = getChildKey(parent, path, 2);
            return findValue(scope, name) != null;
        } catch (RegistryAccessException e) {
            return false;
        } finally {
            if (scope != null && scope != parent)
                closeKey(scope);
        }
    }

    protected abstract boolean removeKey(RegistryHandle at) throws KeyException;

    /**
     * Opens the target through createKey and runs deleteRecursively before removeKey, whose result
     * is returned. A null key gives false, and the key is closed afterwards unless it is the
     * parent.
     */
    public final boolean deleteKey(RegistryHandle parent, final String path) throws KeyException {
        RegistryHandle key = createKey(parent, path, flags);
        if (key == null)
            return false;
        try {
            hasChildKeys(key);
            deleteRecursively(key);
            return removeKey(key);
        } finally {
            if (parent != key)
                closeKey(key);
        }
    }

    public abstract void setValue(RegistryHandle at, String name, RegistryValue value) throws KeyException;

    /**
     * Opens with flags 6 through getChildKey, so a missing key throws instead of being created.
     */
    private void setValueInKey(final RegistryHandle parent, final String path, final String name,
                              final RegistryValue value) throws KeyException {
        RegistryHandle key = getChildKey(parent, path, 6);
        try {
            setValue(key, name, value);
        } finally {
            if (parent != key)
                closeKey(key);
        }
    }

    public abstract RegistryHandle getRootKey(int hive) throws KeyException;

    /**
     * Never returns null: an absent value becomes RegistryAccessException.
     */
    private RegistryValue requireValue(final RegistryHandle at, final String name) throws KeyException {
        RegistryValue result = findValue(at, name);
        if (result == null)
            throw new RegistryAccessException("no such value - '" + name + "'");
        return result;
    }

    protected abstract RegistryValue findValue(RegistryHandle at, String name) throws KeyException;

    protected abstract boolean canDeleteKey(RegistryHandle key) throws RegistryException;

    /**
     * Depth-first: true as soon as canDeleteKey accepts this key or any descendant, false for a
     * childless key or when no subtree yields true. Each child is opened with flags 1 and closed
     * in finally, even on early return.
     */
    private boolean deleteRecursively(RegistryHandle base) throws KeyException {
        if (canDeleteKey(base))
            return true;
        if (!hasChildKeys(base))
            return false;
        final String[] keys = listSubKeys(base);
        for (int i = 0, sz = keys.length; i < sz; ++i) {
            final String keyId = keys[i];
            final RegistryHandle handle = findChildKey(base, new String[] { keyId }, 1);
            try {
                if (deleteRecursively(handle))
                    return true;
            } finally {
                closeKey(handle);
            }
        }
        return false;
    }

    protected abstract boolean hasChildKeys(RegistryHandle of) throws RegistryException;

    /**
     * Only type 1 returns data, as the stored array with offset and end not applied; a missing
     * value, another type or a KeyException give null.
     */
    public final byte[] getBinary(RegistryHandle at, final String name) {
        try {
            final RegistryValue val = findValue(at, name);
            if (val == null)
                return null;
            switch (val.type) {
            case 1:
                return (byte[]) val.data;
            default:
                return null;
            }
        } catch (KeyException e) {
            return null;
        }
    }

    public final byte[] readValue(RegistryHandle parent, final String path, final String name) {
        RegistryHandle at;
        try {
            at = getChildKey(parent, path, 1);
        } catch (KeyException e) {
            return null;
        }
        try {
            return getBinary(at, name);
        } finally {
            if (parent != at)
                closeKey(at);
        }
    }

    /**
     * Type 2 only; a type 3 Long falls back to defaultValue like any mismatch.
     */
    public final int getInt(RegistryHandle at, final String name, final int defaultValue) {
        try {
            final RegistryValue val = findValue(at, name);
            if (val == null)
                return defaultValue;
            switch (val.type) {
            case 2:
                return ((Integer) val.data).intValue();
            default:
                return defaultValue;
            }
        } catch (KeyException e) {
            return defaultValue;
        }
    }

    /**
     * An unopenable key and a missing or mistyped value both give defaultValue.
     */
    public final int getInt(RegistryHandle parent, final String path, final String name, final int defaultValue) {
        RegistryHandle at;
        try {
            at = getChildKey(parent, path, 1);
        } catch (KeyException e) {
            return defaultValue;
        }
        try {
            return getInt(at, name, defaultValue);
        } finally {
            if (parent != at)
                closeKey(at);
        }
    }

    /**
     * Type 4 only, so a type 5 string also yields defaultValue.
     */
    public final String getString(RegistryHandle at, final String name, final String defaultValue) {
        try {
            final RegistryValue val = findValue(at, name);
            if (val == null)
                return defaultValue;
            switch (val.type) {
            case 4:
                return val.data.toString();
            default:
                return defaultValue;
            }
        } catch (KeyException e) {
            return defaultValue;
        }
    }

    public final String getString(RegistryHandle parent, final String path, final String name,
                                       final String defaultValue) {
        RegistryHandle at;
        try {
            at = getChildKey(parent, path, 1);
        } catch (KeyException e) {
            return defaultValue;
        }
        try {
            return getString(at, name, defaultValue);
        } finally {
            if (parent != at)
                closeKey(at);
        }
    }

    /**
     * Every failure gives null: an unopenable key, a missing value, or a type other than 6, which
     * is thrown and then caught below.
     */
    public final String[] getStringArray(final RegistryHandle parent, final String path, final String name) {
        RegistryHandle at;
        try {
            at = getChildKey(parent, path, 1);
        } catch (KeyException e) {
            return null;
        }
        try {
            final RegistryValue rawValue = requireValue(at, name);
            switch (rawValue.type) {
            case 6:
                return (String[]) rawValue.data;
            default:
                throw new RegistryAccessException("Illegal value type");
            }
        } catch (KeyException e) {
            return null;
        } finally {
            if (parent != at)
                closeKey(at);
        }
    }

    /**
     * Strict form of getInt: a missing value or a type other than 2 throws.
     */
    public final int readInt(final RegistryHandle from, final String name) throws KeyException {
        final RegistryValue v = requireValue(from, name);
        switch (v.type) {
        case 2:
            return ((Integer) v.data).intValue();
        default:
            throw new RegistryAccessException("Illegal value type");
        }
    }

    /**
     * The default maps to 1 or 0, and any non-zero stored int reads as true, so a stored 5 is
     * true.
     */
    public final boolean getBoolean(RegistryHandle at, final String name, final boolean defaultValue) {
        return getInt(at, name, defaultValue ? 1 : 0) != 0;
    }

    /**
     * A missing key or value reads as 1, hence true.
     */
    public final boolean getBoolean(RegistryHandle at, final String path, final String name) {
        return getInt(at, path, name, 1) != 0;
    }

    /**
     * Opens name with the instance flags, then reads subKey as a value name.
     */
    public final byte[] getSubKeyBinary(RegistryHandle parent, final String name, final String subKey) {
        RegistryHandle at;
        try {
            at = openKey(parent, name);
        } catch (KeyException e) {
            return null;
        }

        try {
            return readValue(at, subKey);
        } finally {
            if (parent != at)
                closeKey(at);
        }
    }

    public final byte[] readValue(RegistryHandle at, final String name) {
        try {
            final RegistryValue val = findValue(at, name);
            if (val == null)
                return null;
            switch (val.type) {
            case 1:
                return (byte[]) val.data;
            default:
                return null;
            }
        } catch (KeyException e) {
            return null;
        }
    }

    public final void setInt(final RegistryHandle on, final String name, final int value) throws KeyException {
        setValue(on, name, new RegistryValue(2, new Integer(value)));
    }

    public final void setLong(final RegistryHandle on, final String name, final long value) throws KeyException {
        setValue(on, name, new RegistryValue(3, new Long(value)));
    }

    public final void setBoolean(final RegistryHandle on, final String name, final boolean value) throws KeyException {
        setInt(on, name, value ? 1 : 0);
    }

    /**
     * Builds a type 1 value with offset 0, using the offset argument as its end bound.
     */
    public final void writeValue(final RegistryHandle parent, final String path, final String name, final byte[] data,
                                     final int offset) throws KeyException {
        setValueInKey(parent, path, name, new RegistryValue(1, data, 0, offset));
    }

    /**
     * start 4 with len 10 gives offset 4 and end 14.
     */
    public final void setValue(final RegistryHandle on, final String name, final byte[] data, final int start, final int len) throws KeyException {
        setValue(on, name, new RegistryValue(1, data, start, start + len));
    }

    public final void setStringInKey(final RegistryHandle parent, final String path, final String name,
                                     final String value) throws KeyException {
        setValueInKey(parent, path, name, new RegistryValue(4, value));
    }

    public final void setString(final RegistryHandle on, final String name, final String value) throws KeyException {
        setValue(on, name, new RegistryValue(4, value));
    }

    /**
     * The RegistryValue constructor rewrites a lone null element to "" inside the caller's own
     * array.
     */
    public final void setStringArrayInKey(final RegistryHandle parent, final String path, final String name,
                                     final String[] value) throws KeyException {
        setValueInKey(parent, path, name, new RegistryValue(6, value));
    }

    public abstract void flush() throws IOException;

    public abstract void close() throws IOException;

    /**
     * Keeps only the supported bits; flags 22 with supported 6 give 6. Dropped bits only print a
     * notice, and only when errorOnUnsupported is set.
     */
    protected final int normalizeFlags(final int flags, final boolean errorOnUnsupported) {
        final int tmp = flags & getSupportedFlags();
        if (errorOnUnsupported && tmp != flags)
            System.out.println("INFO: ca_registry > given some flags which are not supported. They will be ignored!");
        return tmp;
    }

    public abstract void closeKey(RegistryHandle key);

    /**
     * Swallows any Throwable from close, errors included, and logs it only when Messages.log is
     * enabled.
     */
    public final void dispose() {
        Throwable tmp = null;
        try {
            close();
        } catch (Throwable e) {
            tmp = e;
        }
        if (tmp != null && Messages.log.isEnabled())
            Messages.log.write("ca_registry", "dispose", "failed to close registry", tmp);
    }

}
