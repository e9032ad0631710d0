package app.fileio;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Vector;

public final class XmlNode
{

    /**
     * Node name. Text content is stored separately in text.
     */
    public String name;

    /**
     * Vector of Pair objects for attributes. Ordering is insertion order.
     */
    private Vector attributes;

    /**
     * Vector of child XmlNode objects.
     */
    public Vector children;

    /**
     * Text content of the node.
     */
    public String text = "";

    /**
     * Reference to the parent node. May be null for root-like nodes.
     */
    private XmlNode parent = null;

    /**
     * Vector of comments stored with this node.
     */
    private Vector comments;

/**
     * Constructs an XmlNode with the given name. Initializes attribute,
     * child and comment containers.
     *
     * @param name the node name (may be null or empty)
     */
public XmlNode(String name)
{
	setName(name);
	attributes = new Vector(11);
	children = new Vector(11);
	comments = new Vector(5);
}

    public static XmlNode parse(byte[] data, boolean force) throws ParseException, UnsupportedEncodingException
    {
	String strval = new String(data, "UTF-8");
	return parse(strval, force);
    }

// the following function throws a parse exception if anything goes wrong:
public static XmlNode parse(String sxml, boolean force) throws ParseException
{
	XmlNode newnode = new XmlNode(null);
	String comparestring = "<?xml version=\"%1;\" encoding=\"%2;\"?>".substring(0,6);
	
	if (sxml.indexOf(comparestring)<0)
	{
	    if (force) return newnode;
		else throw new ParseException("not an XML file",0);
	}
	else
	    {
		newnode.parseContent(sxml, new char[1], new int[1]);
	    }

	return newnode;
}

    /**
     * Modes of readNodeName: 1 = until space, 2 = until '>', 3 = smart name (space or '/'), 4 = until '='
     */
    private static final int T_UNTIL_SPACE = 1;
    private static final int T_UNTIL_BIG = 2;
    private static final int T_SMARTNAME = 3;
    private static final int T_UNTIL_EQ = 4;

public final void setName(String nn)
{
	if (nn==null || nn.length()==0) nn=".";	    // minimal name
	name = nn;
}

public final void setText(String newtext)
{
	if (newtext==null) newtext = "";	// empty text
	text = newtext;
}

    public static boolean isXmlNameChar(char c)
    {
	if ((c>='a') && (c<='z')) return true;
	else if ((c>='A') && (c<='Z')) return true;
	else if (c=='_') return true;
	else if ((c>=0xC0) && (c<=0xD6)) return true;
	else if ((c>=0xD8) && (c<=0xF6)) return true;
	else if ((c>=0xF8) && (c<=0x2FF)) return true;
	else if ((c>=0x370) && (c<=0x37D)) return true;
	else if ((c>=0x37F) && (c<=0x1FFF)) return true;
	else if ((c>=0x200c) && (c<=0x200d)) return true;
	else if ((c>=0x2070) && (c<=0x218F)) return true;
	else if ((c>=0x2C00) && (c<=0x2FEF)) return true;
	else if ((c>=0x3001) && (c<=0xD7FF)) return true;
	else if ((c>=0xF900) && (c<=0xFDCF)) return true;
	else if ((c>=0xFDF0) && (c<=0xFFFD)) return true;
	else return false;
    }

public final void addChild(XmlNode child)
{
	children.addElement(child);
	child.parent = this;
}

private final void addComment(String text, int position)
{
    String comm = text;
    int max = comments.size();
    XmlComment xc;
    int i = 0;
    
    while (i<max)
    {
	xc = (XmlComment)comments.elementAt(i);
	if (xc.position==position)
	{
	    // comments at the same position are merged into one entry
	    xc.text = (new StringBuffer()).append(xc.text).append("--><!--").append(comm).toString();
	    return;
	}
	i++;
    }

    // nothing found so far ? then:
    comments.addElement(new XmlComment(comm, position));
}

public final XmlNode getChild(int number)
{
	return (XmlNode)children.elementAt(number);
}

public final XmlNode findChild(String name)
{
    if (children == null) return null;
    
    int max = children.size();
    XmlNode xn;
    int i = 0;

    while (i<max)
    {
	xn = (XmlNode)children.elementAt(i);
	if (name.equals(xn.name))
		return xn;
	i++;
    }
    return null;
}

public final String getAttribute(String name)
{
    Pair ap = findAttribute(name);
    if (ap==null) return null;
    else return (String)ap.getSecond();
}

private Pair findAttribute(String name)
{
    int max = attributes.size();
    Pair ap;
    int i = 0;
    String s;

    while (i<max)
    {
	ap = (Pair)attributes.elementAt(i);
	s = (String)ap.getFirst();
	if (s.equals(name))
	    return ap;
	i++;
    }
    return null;
}

public final void setAttribute(String name, String value)
{
    Pair ap = findAttribute(name);
    if (ap!=null) ap.setSecond(value);
    else attributes.addElement(new Pair(name, value));
}

// private parse functions:

    private int parseContent(String sxml, char[] string_end, int[] real_position)
	throws ParseException
    {
	if ((sxml==null) || (sxml.length()==0))
	{
	    setName((String)null);
	    return 0;
	}
	int strlen = sxml.length();	

	int i = 0;
	int nodenumber = 0;
	String this_element = "";
	
	// search for start tag, skipping processing instructions.
	while (i<strlen)
	{
	    if ((i=sxml.indexOf('<', i))==-1) return strlen;
	    i++;
	    if (sxml.charAt(i)=='?') continue;

	    this_element = readNodeName(sxml.substring(0, sxml.indexOf('>', i)+1), i, 3, string_end, real_position); 
	    i = real_position[0];

	    if (this_element.endsWith("/"))
	    {
		setName(this_element.substring(0, this_element.length()-1).trim());
		return i;
	    }
	    else
	    {
		setName(this_element);
		break;
	    }
	}

	// process all the attributes:
	if (string_end[0]!='>')
	{
	    char charat;
	    while (i<strlen)
	    {
		charat = sxml.charAt(i);
			if (string_end[0]=='/')
			{
			    System.out.println("HOB.CUC: c_xmlnode_hob.parse() dead position 1!");
			    setText("");
			    if (charat=='>')
			    {
				return i;
		    	    }
			    else throw new ParseException("PnodeError 1", i);
			}
	    
			if (charat=='/')
			{
			    // empty element: skip "/>"
			    i += 2;
			    return i;
			}
			else if (charat=='>')
			{
			    i++;
			    break;
			}
			else if ((charat==' ') || (charat=='\n') || (charat=='\t') || (charat=='\r'))
			{
			    i++;
			    continue;
			}
			else 
			{
			    String attribute = readNodeName(sxml.substring(0, sxml.indexOf('>', i)+1), i, T_UNTIL_EQ, string_end, real_position).trim();
			    i = real_position[0];
			    while ((i<strlen) && Character.isWhitespace(sxml.charAt(i))) i++;
			    switch (string_end[0])
			    {
				case ' ': case '\n': case '\r':
				    i++; 
					if (sxml.charAt(i)!='=')
					    break;
				case '=':
				    if ((sxml.charAt(i)=='"')||(sxml.charAt(i)=='\''))
					{
					    char quote = sxml.charAt(i++);
			StringBuffer avalue = new StringBuffer();
					    while (i<strlen)
					    {
			char val_char = sxml.charAt(i++);
						if (val_char<'0') {
						    if (val_char=='&')
						    {
						// character references and standard named entities are resolved
int j = sxml.indexOf(';', i);
if (j!=-1)
{
    String substr = sxml.substring(i, j);
    int code = entityChar(substr);
    if (code<0) throw new ParseException("PNodeError 2", i);
    char intchar = (char)code;
    i += j-i;
    if (sxml.charAt(i++)==';')
	val_char=intchar;
    else System.err.println("PNodeError 2");
}
else System.err.println("PNodeError 2");
						    }
						    else if (val_char==quote)
							break;
						}
						avalue.append(val_char);
					    }
					    setAttribute(attribute, avalue.toString());
					}
				    break;
			    }
			}
	    }
	}

	// look for child nodes, comments or the end tag:
	int text_end;
	while(i<strlen)
	{
	    text_end = i;
	    i = sxml.indexOf('<', i);
	    
	    if (sxml.charAt(i+1) == '/')
	    {
		// end tag of this node. a leaf node takes the text before it.
		if (children.size()==0)
		{
		    try {
			String updated_text = decodeCharRefs(sxml.substring(text_end, i), 0);
			setText(updated_text);
			} catch (Exception blah)
			{
			    System.err.println("convert_xmlentities_to_string failed!");
			}
		}
		
		i = sxml.indexOf('>', i+2);
		i++;

		return i;
	    }
	    else
	    {
	    if (sxml.substring(i+1, i+4).equals("!--"))	// comment
	    {
		int end = sxml.indexOf("-->", i);
		
		if (end <0)
			throw new ParseException("A comment was not closed.", i);

		String comment_string = sxml.substring(i+4, end);

		addComment(comment_string, nodenumber);
		
		i = end+3;
	    }
	    else
		{
		    XmlNode newxml = new XmlNode(null);
		    newxml.parent = this;
		    i =  i+newxml.parseContent(sxml.substring(i), string_end, real_position);
		
		    addChild(newxml);

		    nodenumber++;
		    
		    // until the end of the document has been reached.
		    if (i>=strlen)
		    {
			System.out.println("HOB.CUC: c_xmlnode_hob.parse() > dead position 2!");
			return sxml.length();
		    }
		}
	    }
	} // end while
	
	return i;
    }

    private static String readNodeName(String xmlstring, int offset, int name_end, char[] string_end, int[] real_position)
    {
	// returns the name and stores the position after it and the char that ended it.
	while (true)
	{
	int i;

	switch (name_end)
	{
		case T_SMARTNAME:
		    {
		    // the name ends at a space, unless only whitespace lies between the space and a '/'.
		    int world = xmlstring.indexOf(' ', offset);
		    int sfile = xmlstring.indexOf('/', offset);
		    if (world>=0)
			{
			    if (sfile<0)
			    {
				name_end = T_UNTIL_SPACE;
				continue;
			    }
			    if (!xmlstring.substring(world, sfile).trim().equals(""))
			    {
				name_end = T_UNTIL_SPACE;
				continue;
			    }
			}
		    }
		    // otherwise read up to '>'
		case T_UNTIL_BIG:
		    i = xmlstring.indexOf('>', offset);
		    string_end[0] = '>';
		    break;
		case T_UNTIL_SPACE:
		    i = xmlstring.indexOf(' ', offset);
		    string_end[0] = ' ';
		    break;
		case T_UNTIL_EQ:
		    i = xmlstring.indexOf('=', offset);
		    string_end[0] = '=';
		    break;
		default:
		    throw new IllegalArgumentException("Unknown node name type!");
	}

	real_position[0] = i+1;
	return xmlstring.substring(offset, i);
	}
    }

    // decoding entities

    private static String decodeCharRefs(String text, int offset) throws Exception
    {
        while (text.length()!= 0)
	{
    	    String subtext = text.substring(offset);

    	    // find the next entity. 
	    int i = subtext.indexOf('&');
	    if (i<0)
		return text;	// return string.
	    
	    subtext = subtext.substring(i, subtext.length());
	
	    // check if the entity is terminated.
	    int i2 = subtext.indexOf(';');
	
	    if (i2<0) throw new Exception();
	
	    String new_text;
	    StringBuffer ntbuffer = new StringBuffer();
	    String entity_str = subtext.substring(1, i2);
    
	    ntbuffer.append(text.substring(0, i+offset));
    
	    // character reference or standard named entity
	    int code = entityChar(entity_str);
	    if (code>=0)
	    {
		    ntbuffer.append((char)code);
	    }
	    else throw new Exception(); // only standard entities are supported
    
	    ntbuffer.append(text.substring(offset+i+1+entity_str.length()+1,text.length()));
	    new_text = ntbuffer.toString();
	    text = new_text;
	    offset += i+1;	// continue after the decoded character
	}
	return "";
    }
    
    private static int entityChar(String ent)
    {
	if (ent.equals("amp")) return '&';
	if (ent.equals("lt")) return '<';
	if (ent.equals("gt")) return '>';
	if (ent.equals("quot")) return '"';
	if (ent.equals("apos")) return '\'';
	if (ent.startsWith("#x") || ent.startsWith("#X")) return Integer.parseInt(ent.substring(2), 16);
	if (ent.startsWith("#")) return Integer.parseInt(ent.substring(1), 10);
	return -1;
    }

    private static String escapeText(String text)
	{
	if (text.length()==0)
		return "";
	    String to_convert = text.substring(0);

	    // replace the following characters by numeric character references:
	    /* & < > " ' , \u0019 and the range \u007F to \u009F
	    */
	StringBuffer newtext = new StringBuffer();
	    char temp;

	    int i = 0;
	    for (i = 0; i<to_convert.length(); i++)
	    {
		temp = to_convert.charAt(i);

		if ((temp=='&') || (temp=='<') || 
		((temp>='\u007F')&&(temp<='\u009F')) || ((temp=='"')||(temp=='>')||(temp=='\'')||(temp=='"')||(temp=='\u0019')))
		    {
			newtext.append("&#");
			String stringout = Integer.toString((int)temp);
			newtext.append(stringout);
			newtext.append(';');
		    }
		else newtext.append(temp);
	    }
	to_convert = newtext.toString();
		
	    return to_convert;
    }

    public final byte[] toBytes()
    {
	byte[]output = null;
	try {
	    Object otemp = null;
	    output = toXmlString("", (String)otemp, 0).getBytes("UTF8");
	} catch (Exception e)
	    {
		
		System.err.println(new StringBuffer("Exception in c_xmlnode_hob: ").append(e.toString()).toString());
	    }
	return output;
    }

    /**
     * Serializes this node (and its attributes, comments and children) into an XML string.
     *
     * @param indent current indentation prefix
     * @param encoding optional text written on its own line after the XML declaration of a root node (may be null)
     * @param flags bit 1: write a node without attributes, comments and children as an empty tag;
     *              bit 2: close a node without text, comments and children right after its attributes
     * @return serialized XML string
     */
    public final String toXmlString(String indent, String encoding, int flags)
{
	StringBuffer xmlstring = new StringBuffer();
	String this_name = name;

	if (parent==null) // root
	    {
		xmlstring.append(StringUtil.format("<?xml version=\"%1;\" encoding=\"%2;\"?>", "1.0", "UTF-8"));
		if (encoding!=null)
		{
		    xmlstring.append("\n");
		    xmlstring.append(encoding);
		}
	    }

	// if flag 1 is set and there is nothing inside, return empty tag only.
	int attrcount = attributes.size();
	int commcount = comments.size();
	int childcount = children.size();

	if (this_name.equals(".")) this_name="root";
	
	if ((attrcount<=0) && (commcount<=0) && (childcount<=0) && ((flags&1)!=0))
		{
		    xmlstring.append((new StringBuffer("\n")).append(indent).append("<").append(this_name).append("/>").toString());
			return xmlstring.toString();
		}

	xmlstring.append((new StringBuffer("\n")).append(indent).toString());
	xmlstring.append((new StringBuffer("<")).append(this_name).toString());

	Pair ap;
	String aname;
	Enumeration enumeration = attributes.elements();

	while (enumeration.hasMoreElements())
	{
	    ap = (Pair)enumeration.nextElement();
	    xmlstring.append(' ');
	    aname = (String)ap.getFirst();
	    xmlstring.append(aname);
	    xmlstring.append("=\"");
	    xmlstring.append(escapeText(String.valueOf(getAttribute(aname))));
	    xmlstring.append('"');
	}

	if (text.length()==0 && (commcount<=0) && (childcount<=0) && ((flags&2)!=0))
	{
	    xmlstring.append(" />");
	    return xmlstring.toString();
	}

	xmlstring.append('>');
	xmlstring.append(escapeText(text));

	XmlComment xc;
	int nodenumber = 0;
	
	int comment_position[] = null;

	if (commcount>0)
	{
	    comment_position = new int[commcount];
	    for (int i = 0; i<commcount; i++)
	    {
		comment_position[i] = ((XmlComment)comments.elementAt(i)).position;
	    }
	}

	// now for the child nodes.
	int j = 0;
	
	XmlNode child = null;

	while (true)
	{
	    // insert comments: if a comment is located at the current node position, insert it.
	    if (comment_position != null)
	    {
		if (j<commcount) if (nodenumber==comment_position[j])
		{
		    xc = (XmlComment)(comments.elementAt(j));
		    xmlstring.append(new StringBuffer("\n").append(indent).append("\t<!--").append(xc.text).append("-->").toString());
		    j++;
		}
	    }
	
	    if (nodenumber==childcount) break;
	
	    child = (XmlNode)children.elementAt(nodenumber++);

            String returned_string = child.toXmlString(indent+"\t", null, flags);
	    if (returned_string.length()>0)
	    {
		xmlstring.append(returned_string);
	    }
	}

	// the closing tag goes on its own line after children.
	if (childcount>0) xmlstring.append(new StringBuffer("\n").append(indent).toString());
	xmlstring.append("</");
	xmlstring.append(this_name);

	xmlstring.append('>');
	return xmlstring.toString();
	}
}
