/*
 * Base for open key handles, tracking parent, access flags, name and path; bit 2 of access means
 * readable, and checkAccess enforces it.
 */
package app.fileio;

public abstract class RegistryHandle {

    RegistryHandle parent;

    int access;

    String name;

    String path;

    protected RegistryHandle(RegistryHandle parent, final String name) {
        this.parent = parent;
        setName(name);
    }

    protected final void setName(final String name) {
        // Name and path start equal, and setPath can later change the path.
        this.path = this.name = name;
    }

    public final RegistryHandle getParent() throws RegistryAccessException {
        if (parent == null) throw new RegistryAccessException("The key '" + this.name
                + "' has no parent key!");
        return parent;
    }

    public final boolean canWrite() {
        return ((access & 2) == 2);
    }

    protected final void checkAccess() throws RegistryAccessException {
        if (!canWrite()) throw new RegistryAccessException("access denied");
    }

    void setAccess(final int flags) {
        this.access = flags;
    }

    /**
     * Clearing parent makes getParent throw afterwards.
     */
    final void setPath(final String path) {
        this.path = path;
        this.parent = null;
    }
}
