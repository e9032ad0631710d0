/*
 * Reads a tree loaded from an InputStream through node operations that subclasses supply,
 * resolving slash-separated paths with findChild. getValue treats the last path part as an
 * attribute name on the node named by the parts before it. findNode and getStrings resolve every
 * part as a node.
 */
package app.fileio;

import java.io.InputStream;

public abstract class DataSource {
    private static final String[] EMPTY_PATH = new String[0];

    /**
     * An empty path gives a zero-length array without calling StringUtil.split.
     */
    private static String[] splitKeyPath(final String path) {
        if (path.length() == 0)
            return EMPTY_PATH;
        return StringUtil.split(path, '/');
    }

    public abstract void load(final InputStream from) throws Exception;

    public abstract Object getRoot();

    /**
     * For "a/b/c", findChild gets size 2 so it resolves a/b, and attribute c is read from that
     * node; a null node throws.
     */
    public final String getValue(final String path) throws Exception {
        final String[] components = splitKeyPath(path);
        final int size = components.length - 1;
        final Object child = findChild(getRoot(), components, size);
        if (child == null) throw new Exception("key not found");
        return getNodeAttribute(child, components[size]);
    }

    public final String[] getStrings(final String path) throws Exception {
        final Object tmp = findNode(path);
        if (tmp == null) throw new Exception("key not found");
        return getChildNames(tmp);
    }

    public abstract String[] getChildNames(Object n);

    public final Object findNode(final String path) {
        final Object root = getRoot();
        final String[] components = splitKeyPath(path);
        return findChild(root, components, components.length);
    }

    public abstract Object findChild(Object base, String[] path, int size);

    public abstract String getNodeName(Object n);

    public abstract Object[] getChildren(Object n);

    public abstract boolean isLeaf(Object n);

    public abstract String getNodeValue(Object n);

    public abstract String getNodeType(Object n);

    public abstract String getNodeAttribute(Object n, String name) throws Exception;

}
