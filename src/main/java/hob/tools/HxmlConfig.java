/*
 * In-memory tree of named configuration nodes, each with string attributes and children, stored as
 * text of the form name|key=value|key=value<child><child>. parse builds a tree from that text
 * recursively, toConfigString writes it back, and escape keeps the separator characters out of
 * names, keys and values. getChild walks or creates nodes along a backslash-separated path.
 * Children are keyed by name, so adding a node whose name is already present replaces the earlier
 * sibling.
 */
package hob.tools;

import java.util.Enumeration;
import java.util.Hashtable;

public final class HxmlConfig
{
String name = null;
private HxmlConfig parent = null;
Hashtable attributes, children;

public HxmlConfig()
	{
	this(null);
	}

public HxmlConfig(String config)
	{
	attributes = new Hashtable(11);
	children = new Hashtable(11);
	// The argument is parsed as configuration text, not taken as a bare name; a null or empty
	// string gives a node named ".".
	parse(config);
	}

private void addChild(HxmlConfig child)
	{
	// Detaches the child from any previous parent first, so it is not left listed under two
	// parents.
	HxmlConfig tmp = child.parent;
	if (tmp != null)
		{
		String key = child.name;
		HxmlConfig tmpchild = (HxmlConfig)tmp.children.remove(key);
		if (tmpchild != null)
			{
			tmpchild.parent = null;
			}
		}

	children.put(child.name, child);
	child.parent = this;
	}

public final Object clone()
	{
	HxmlConfig c = new HxmlConfig();
	c.setName(name);
	// Attributes get a shallow Hashtable copy, which suffices because parse stores only strings
	// there; children are cloned recursively and re-parented to the copy.
	c.attributes = (Hashtable)attributes.clone();
	Enumeration keys = children.keys();
	while (keys.hasMoreElements())
		{
		HxmlConfig child = (HxmlConfig)children.get(keys.nextElement());
		c.addChild((HxmlConfig)child.clone());
		}
	return c;
	}

// escape all non-standard characters.
//   \t \n \r are escaped with ¡t ¡n ¡r respectively.
//   = is escaped with ¡i
//   | is escaped with ¡p
//   > is escaped with ¡g
//   < is escaped with ¡l
//   ¡ is escaped with ¡e
//   all other characters outside the range of 32..255 are escaped with ¡x (below 32)
//      or ¡u (above 255), followed by a hex digit value.
// if escape is false, then the string is unescaped
private static String escape(String string, boolean escape)
	{
	StringBuffer sb = new StringBuffer();
	if (escape)
		{
		for (int i = 0; i < string.length(); ++i)
			{
			char c = string.charAt(i);
			switch (c)
				{
				case '\t':
					sb.append('¡');
					sb.append('t');
					break;
				case '\n':
					sb.append('¡');
					sb.append('n');
					break;
				case '\r':
					sb.append('¡');
					sb.append('r');
					break;
				case '=':
					sb.append('¡');
					sb.append('i');
					break;
				case '|':
					sb.append('¡');
					sb.append('p');
					break;
				case '>':
					sb.append('¡');
					sb.append('g');
					break;
				case '<':
					sb.append('¡');
					sb.append('l');
					break;
				case '¡':
					sb.append('¡');
					sb.append('e');
					break;
				default:
					int uc = c;
					// Characters below 32 get ¡x plus two hex digits and those above 255 get ¡u
					// plus four; char 0x0101 becomes ¡u0101 and control char 0x01 becomes ¡x01.
					if (c < 32 || c > 255)
						{
						sb.append('¡');
						String hex = Integer.toString(uc, 16);
						int hexlen = c < 32 ? 2 : 4;
						sb.append(c < 32 ? 'x' : 'u');
						while (hex.length() < hexlen)
							{
							sb.append('0');
							--hexlen;
							}
						sb.append(hex);
						}
					else
						{
						sb.append(c);
						}
					break;
				}
			}
		}
	else
		{
		int i = 0;
		Object unescape = null;
		while (i < string.length())
			{
			char c = string.charAt(i);
			if (c == '¡')
				{
				++i;
				try
					{
					c = string.charAt(i);
					}
				catch (Exception e)
					{
					e.printStackTrace();
					}
				// An unknown letter after ¡ matches no case: only the ¡ is dropped and the letter
				// is then copied as ordinary text on the next pass.
				switch (c)
					{
					case 't':
						sb.append('\t');
						++i;
						break;
					case 'n':
						sb.append('\n');
						++i;
						break;
					case 'r':
						sb.append('\r');
						++i;
						break;
					case 'i':
						sb.append('=');
						++i;
						break;
					case 'p':
						sb.append('|');
						++i;
						break;
					case 'g':
						sb.append('>');
						++i;
						break;
					case 'l':
						sb.append('<');
						++i;
						break;
					case 'e': // ¡
						sb.append('¡');
						++i;
						break;
					case 'x':
						++i;
						// Exactly two hex digits follow ¡x and four follow ¡u, matching the fixed
						// widths the escaping side writes.
						int ascii = Integer.parseInt(string.substring(i, i + 2), 16);
						i += 2;
						sb.append((char)ascii);
						break;
					case 'u':
						++i;
						int unicode = Integer.parseInt(string.substring(i, i + 4), 16);
						i += 4;
						sb.append((char)unicode);
						break;
					}
				}
			else
				{
				sb.append(c);
				++i;
				}
			}
		}
	return sb.toString();
	}

public final String toConfigString()
	{
	StringBuffer b = new StringBuffer();
	// Attribute and child order follow Hashtable enumeration, so the same tree need not produce
	// the same text order each time; parse accepts any order.
	b.append(escape(name, true));

	Enumeration keys = attributes.keys();
	while (keys.hasMoreElements())
		{
		b.append('|');
		String key = (String)keys.nextElement();
		b.append(escape(key, true));
		b.append('=');
		b.append(escape((String)attributes.get(key), true));
		}

	keys = children.keys();
	while (keys.hasMoreElements())
		{
		HxmlConfig child = (HxmlConfig)children.get(keys.nextElement());
		String config = child.toConfigString();
		// Children whose text is empty are omitted; every other child is wrapped in < and >.
		if (config.length() > 0)
			{
			b.append('<');
			b.append(config);
			b.append('>');
			}
		}
	return b.toString();
	}

/**
 * Returns the first index of any of the given <code>separators</code>. If there 
 * are no occurrences of any of the <code>separators</code>, then <code>-1</code>
 * is returned
 *
 * @param string The string to find <code>separators</code> in.
 * @param separators The characters to search for in this <code>string</code>
 * @return The lowest occurring index of any of the <code>separators</code> or
 *    <code>-1</code> if there are no <code>separators</code>.
 */
private static int indexOfAny(String string, char[] separators, int fromIndex)
	{
	int index = -1;
	for (int i = fromIndex; i < string.length(); ++i)
		{
		char t = string.charAt(i);
		for (int j = 0; j < separators.length; ++j)
			{
			if (t == separators[j])
				{
				index = i;
				// Pushing i past the end makes the outer loop stop after the inner break, so the
				// first match wins.
				i = string.length() + 1;
				break;
				}
			}
		}
	return index;
	}

/**
 * This returns the root element in this element's hierarchy tree.  If this element
 * has no parent (i.e. it is a root element), then it will return itself.
 */
private HxmlConfig getRoot()
	{
	HxmlConfig root = this;
	HxmlConfig parent = root;
	do
		{
		if ((parent = root.parent) != null)
			{
			root = parent;
			}
		}
	while (parent != null);

	return root;
	}

/**
 * Path elements are separated by a back-slash.  A doubled back-slash or a back-slash
 * followed by a comma is kept in the name.  An odd number of back-slashes at the beginning
 * of the path means this is an absolute path (i.e. relative to the root).  Missing
 * elements are created.
 */
public final HxmlConfig getChild(String path)
	{
	HxmlConfig here = this;
	for (;;)
		{
		final String NULLVALUE = "";
		final char ESCAPE = '\\';
		final char COMMA = ',';
		String newpath = NULLVALUE;
		// Without any backslash the path is a single name, looked up or created directly under the
		// current node.
		int backslashIdx = path.indexOf(ESCAPE);
		if (backslashIdx == -1)
			{
			HxmlConfig t;
			if (!here.children.containsKey(path))
				{
				t = new HxmlConfig();
				t.setName(path);
				here.addChild(t);
				}
			else
				{
				t = (HxmlConfig)here.children.get(path);
				}
			return t;
			}

		boolean isabs = false;
		if (backslashIdx == 0)
			{
			int slashes = 0;
			// One leading backslash makes the path absolute and is stripped; two leave it
			// relative, the pair becoming a single backslash in the looked-up name.
			while (slashes < path.length() && path.charAt(slashes) == ESCAPE)
				{
				++slashes;
				}
			if (slashes % 2 != 0)
				{
				isabs = true;
				path = path.substring(1);
				if (path.length() == 0)
					{
					return here.getRoot();
					}
				}
			}

		int i = 0;
		StringBuffer sb = new StringBuffer();
		StringBuffer sb2 = new StringBuffer();
		// Collects the first element: name keeps escape pairs as written, normalizedName turns a
		// doubled backslash into one, and the first lone backslash not followed by a comma ends
		// the element, leaving newpath as the remainder.
		loop:
		for (; i < path.length();)
			{
			char c = path.charAt(i);
			if (c == ESCAPE)
				{
				if (i < path.length() - 1)
					{
					if (path.charAt(i + 1) == ESCAPE)
						{
						sb.append(ESCAPE);
						sb.append(ESCAPE);
						sb2.append(ESCAPE);
						i += 2;
						}
					else
						{
						if (path.charAt(i + 1) == COMMA)
							{
							sb.append(path.charAt(i));
							sb.append(path.charAt(i + 1));
							sb2.append(path.charAt(i));
							sb2.append(path.charAt(i + 1));
							i += 2;
							}
						else
							{
							// rest of the path after the separator
							newpath = path.substring(i + 1);
							break loop;
							}
						}
					}
				else
					{
					++i;
					}
				}
			else
				{
				sb.append(path.charAt(i));
				sb2.append(path.charAt(i));
				++i;
				}
			}
		String name = sb.toString();
		String normalizedName = sb2.toString();

		if (isabs)
			{
			// Absolute lookups search the root's children; a missing first element is added to the
			// root before resolution continues from there.
			HxmlConfig root = here.getRoot();
			HxmlConfig child = (HxmlConfig)root.children.get(normalizedName);
			if (child == null)
				{
				HxmlConfig created = new HxmlConfig();
				created.setName(normalizedName);
				root.addChild(created);
				if (newpath.equals(NULLVALUE))
					{
					path = ESCAPE + name;
					here = root;
					}
				else
					{
					here = root.getChild(ESCAPE + name);
					path = newpath;
					}
				}
			else
				{
				if (newpath.equals(NULLVALUE))
					{
					return child;
					}
				here = child;
				path = newpath;
				}
			}
		else
			{
			// Relative lookups create the first element if needed and then recurse on the rest of
			// the path, so a\b returns child b of child a, creating either one when absent.
			HxmlConfig child;
			if (!here.children.containsKey(normalizedName))
				{
				child = new HxmlConfig();
				child.setName(normalizedName);
				here.addChild(child);
				}
			else
				{
				child = (HxmlConfig)here.children.get(normalizedName);
				}
			if (!newpath.equals(NULLVALUE))
				{
				child = child.getChild(newpath);
				}
			return child;
			}
		}
	}

/**
 * Returns an integer node value.
 * @param key
 * @param defaultValue
 * @return The integer value for this attribute key
 */
public final int getInt(String key, int defaultValue)
	{
	String value = this.getString(key, null);
	if (value != null)
		{
		try
			{
			// A value that is not a valid decimal integer falls back to defaultValue, as does a
			// missing key.
			return Integer.parseInt(value);
			}
		catch (NumberFormatException nfe)
			{
			return defaultValue;
			}
		}
	return defaultValue;
	}

/**
 * Returns a string node value.
 * @param key
 * @param defaultValue
 * @return The string value this attribute key
 */
public final String getString(String key, String defaultValue)
	{
	String value = (String)this.attributes.get(key);
	if (value == null)
		{
		return defaultValue;
		}
	else
		{
		return (String)value;
		}
	}

private void setName(String newName)
	{
	if (newName == null || newName.length() == 0)
		{
		newName = ".";
		}
	if (!newName.equals(this.name))
		{
		HxmlConfig p = this.parent;
		if (p != null)
			{
			// Re-keys this node in its parent's children table so lookups by the new name find it.
			p.children.remove(this.name);
			p.children.put(newName, this);
			}
		this.name = newName;
		}
	}

/**
 * Returns how many characters of s this node consumed, so a parent can step past a child: for
 * a|k=v<b> the node takes name a and attribute k=v, the child parses b> and returns 2, and the
 * full length 8 is returned.
 */
private int parse(String s)
	{
	if (s == null || s.length() == 0)
		{
		this.setName(null);
		return 0;
		}

	int i = 0;
	StringBuffer sb = new StringBuffer();
	char c = 0;
	while (i < s.length())
		{
		c = s.charAt(i);
		++i;
		if (c == '|' || c == '<' || c == '>')
			{
			break;
			}
		else
			{
			sb.append(c);
			}
		}
	String name = sb.toString();

	// The name runs up to the first |, < or > and is unescaped before being set.
	this.setName(escape(name, false));

	// A name ended by > closes this node, so the position just after it goes back to the parent.
	if (c == 0 || c == '>')
		{
		return i;
		}

	final char[] separators = new char[] { '|', '<', '>' };

	// Some 'attributes' exist, make sure that they have the correct format.
		
	// "| ... =" must be found
	// "| ... = ... |" or
	// "| ... = ... <"
	loop:
	while (true && c == '|' && i < s.length())
		{
		// Each key runs from i up to the next '=', and its value from there to the next |, < or >;
		// without any '=' the rest of the text counts as consumed.
		int equalsign = s.indexOf('=', i);
		if (equalsign == -1)
			{
			return s.length();
			}
		int endIdx = indexOfAny(s, separators, equalsign);
		if (endIdx == -1)
			{
			endIdx = s.length();
			}
		this.attributes.put(
			escape(s.substring(i, equalsign), false),
			escape(s.substring(equalsign + 1, endIdx), false));

		if (endIdx >= s.length() - 1)
			{
			return i;
			}
		else
			{
			i = endIdx + 1;
			}
		c = s.charAt(endIdx);
		}
	if (c == '<')
		{
		HxmlConfig child;
		boolean done = false;
		while (false == done)
			{
			// Each child parses the remaining text and reports its length; another < starts a
			// sibling, anything else ends the child list, and a following > that closes this node
			// is consumed.
			child = new HxmlConfig();
			child.parent = this;
			i += child.parse(s.substring(i));
			this.addChild(child);
			if (i >= s.length())
				{
				return s.length();
				}
			if (s.charAt(i) == '<')
				{
				++i;
				}
			else
				{
				done = true;
				}
			}
		if (s.charAt(i) == '>')
			{
			++i;
			}
		}

	return i;
	}

} // end of class HxmlConfig
