package app.fileio;

import java.io.InputStream;

public final class XmlDocument extends DataSource
{
    private XmlNode root;

	// returns null if no child has that name.
	private static XmlNode findChildIgnoreCase(XmlNode parent, String name)
	{
	    XmlNode base = null;
	    int that = parent.children.size();

	    for (int i=0; i<that; i++)
		{
		    base = parent.getChild(i);
		    if (name.equalsIgnoreCase(base.name))
			    return base;
		}

	    return null;
	}

    /**
     * Resolves an XML node path within a parent node, optionally creating missing nodes.
     *
     * @param parent the node to start resolving from
     * @param path array of path segments
     * @param size number of path segments
     * @param create whether to create missing nodes
     * @return resolved node or null if not found and create=false
     */
    static XmlNode resolvePath(XmlNode parent, String[] path, int size, boolean create)
	{
	    String name;
	    XmlNode next = parent, parent_intl = parent;
		for (int i = 0; i<size; i++)
		{
		    name = path[i];
		    next = findChildIgnoreCase(parent_intl, name);
		    if (next==null)
		    {
			if (create)
			{
			    next = new XmlNode(name);
			    parent_intl.addChild(next);
			}
			else return null;
		    }
		    parent_intl = next;
		    name = null;
		}

	    return parent_intl;
	}
	
    /**
     * Loads an XML document from stream.
     *
     * @param stream the input stream containing XML text (UTF-8)
     * @throws Exception on parse failures
     */
 public final void load(InputStream stream) throws Exception
 {
     byte[] data = null;

	/* read all bytes */
		data = FileIoPlatform.readAndClose(stream);

	    root = XmlNode.parse(data, false);
	}

    public final XmlNode getRoot()
	{
	    return root;
	}

    /**
     * Methods from super class DataSource
     */
	public final Object getRootObject()
	{
	    return root;
	}
	
    /**
     * Returns the children of a node as alternating name and text entries.
     *
     * @param that the XmlNode object to inspect
     * @return string array with alternating child name and text entries
     */
 public final String[] getChildNames(Object that)
	{
	    XmlNode current = ((XmlNode)that);
	    int l = current.children.size();
	    String[] retval = new String[l<<1];

	    int retval_i = 0;
	    XmlNode xn = null;

	    for (int i=0; i<l; i++)
	    {
		xn = current.getChild(i);
		retval[retval_i++] = xn.name;
		retval[retval_i++] = xn.text;
	    }
	    return retval;
	}

	public final String getNodeType(Object that)
	    {
		return ((XmlNode)that).name;
	    }
	    
	public final Object[] getChildren(Object that)
	    {
		int size = ((XmlNode)that).children.size();
	    Object[] children = new XmlNode[size];
		for (int i=0; i<size; i++)
		{
			children[i] = ((XmlNode)that).getChild(i);
		}
	    return children;
	    }
	    
	public final boolean isLeaf(Object that)
	    {
		String node_text = ((XmlNode)that).text;
		if (node_text.length()!=0) return true;
		int length = ((XmlNode)that).children.size();
		if (length==0) return true;
		return false;
	    }
	    
	public final String getNodeName(Object that)
	    {
		return ((XmlNode)that).name;
	    }
	public final String getNodeValue(Object that)
	    {
		return ((XmlNode)that).text;
	    }
	
    /**
     * Retrieves a node by path without creating missing nodes.
     *
     * @param that node to start resolution from
     * @param path array of name segments to follow
     * @param size number of segments in path
     * @return resolved XmlNode, or null if not found
     */
public final Object findChild(Object that, String[] path, int size)
	    {
	    XmlNode local = (XmlNode)that;
	    // empty path
	    if (size==0) return local;
	    
	    return resolvePath(local, path, size, false);
	    }
	    
    /**
     * Resolves a child node by name and returns its text value.
     *
     * @param that base object (expected to be an XmlNode)
     * @param myName child name to find
     * @return the child node's text
     * @throws Exception if the child is missing
     */
public final String getNodeAttribute(Object that, String myName) throws Exception
	    {
		XmlNode xn = findChildIgnoreCase((XmlNode)that, myName);
		
		if (xn==null)
		    {
			throw new Exception("value not found");
		    }
		
		return xn.text;
	    }
}
