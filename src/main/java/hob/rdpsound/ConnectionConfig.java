package hob.rdpsound;

import app.audio.AudioBuffer;
import app.fileio.DataSource;
import app.fileio.Pair;
import app.fileio.ParamMap;
import app.fileio.ParamTable;
import app.fileio.StringUtil;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Offers access to either a definite or a fallback value for a specified parameter.
 * The configuration is read from a structured connection source; parameters it does not
 * define fall back to the given default parameters. Parameters are written as paths.
 */
public final class ConnectionConfig
{
    
    /**
     * Defaults used to produce an output.
     */
    private static final String[] defaultValues = {
	// general
	"displayedname", "",
	"configversion", "2",
	// Connection ================================================================================
	"connection/conntype", "direct",
	"connection/ipaddress", "",
	"connection/ipport", "3389",
	"connection/macaddress", "",
	"connection/autocon", "no",
	// + Startup =================================================================================
	"connection/startup/startupmode", "desktop",
	"connection/startup/application/appname", "",
	"connection/startup/application/workingdir", "",
	"connection/startup/publishedapplication/pubappname", "",
	"connection/startup/publishedapplication/pubappimage/icon", "",
	"connection/startup/publishedapplication/pubappimage/iconmask", "",
	// + LoadBalancing ===========================================================================
	"connection/loadbalancing/broadcast", "yes",
	"connection/loadbalancing/lbselection", "reconnect",
	"connection/loadbalancing/serverlist", "",
	"connection/loadbalancing/gateport", "4095",
	// + WSP =====================================================================================
	"connection/wsp/wsp_selection", "",
	"connection/wsp/wsplist", "",
	// + proxies =====================================================================================
	"connection/proxies/proxymode", "no",
	"connection/proxies/proxylist", "",
	// + RDP Options =================================================================================
	"connection/rdpoptions/clipboard", "1",
	"connection/rdpoptions/compression", "no",
	"connection/rdpoptions/queue_events", "no",
	"connection/rdpoptions/harddiskcachesize", "0",
	"connection/rdpoptions/memorycachesize", "8000",
	// + Audio Options ===============================================================================
	"connection/audio/audiodevout", "rdpsound",
	"connection/audio/audioqualityout", "auto",
	"connection/audio/audiodevin", "no",
	"connection/audio/audioqualityin", "auto",
	// + Security ====================================================================================
	"connection/security/servercertificates", "no",
	"connection/security/ssldir", "",
	"connection/security/sslfile", "",
	// + Wake on LAN =================================================================================
	"connection/wakeonlan/usewakeonlan", "no",
	"connection/wakeonlan/wakeonlantimeout", "90",
	"connection/wakeonlan/wakeonlanmode", "broadcast",
	"connection/wakeonlan/wakeonlanport", "9",
	"connection/wakeonlan/wakeonlanrelaylist", "",
	// + Logon Options ===================================================================================
	"logon/userid", "",
	"logon/password", "",
	"logon/domain", "",
	"logon/autologon", "no",
	"logon/singlesignon", "no",
	// Display ===================================================================================
	"display/window", "frame",
	"display/screen", "1",
	"display/screenratiox", "0",
	"display/screenratioy", "0",
	"display/sessionwidth", "800",
	"display/sessionheight", "600",
	"display/colordepth", "0",
	"display/connbar", "yes",
	"display/allowthemes", "yes",
	"display/allowbackground", "no",
	"display/allowmenuanim", "yes",
	"display/allowshowcontent", "yes",
	"display/allowcursorshadow", "no",
	"display/allowcursorblinking", "yes",
	"display/allowfontsmoothing", "no",
	// Keyboard ==================================================================================
	"keyboard/keyboardlayout", "default",
	"keyboard/enablekeypad", "yes",
	"keyboard/keyboardhook", "3",
	"keyboard/keycombinations", "8,24,a,23,8,21,8,22,8,9b,8,7f,a,6d,a,6b,a,4a,a,8,a,4b,a,49,a,42",
	//Resources =================================================================================
	"resources/prtredirector", "ms",
	"resources/ldmredirector", "ms",
	"resources/autoldm", "",
	"resources/automapprt", "",
	"resources/defaultprinter", "",
	"resources/devicelist", "",
	"resources/smartcard", "no",
	"resources/twain", "no",
	
	// experts entry
	"experts", ""
    };
    
    
    
    private static final String[] truewindowsDefaults = {
	"connection/truewindows/twuseclientsettings" , "yes",
	"connection/truewindows/twdrawframeonclient", "no",
	"connection/truewindows/twshowtrayicons", "yes",
	"connection/truewindows/twdraganddrop","",
	"connection/truewindows/twam", "yes",
	"connection/truewindows/twamendapp", "yes",
	"connection/truewindows/twamstartapp", "yes",

	"preexperts", "",
	"postexperts", ""
    };


    /**
     * Returns the default parameters for general export.
     * @return the parameters as String[]
     */
    public static String[] getDefaultValues() {
	return defaultValues;
    }



    /**
     * Returns the default values of the TrueWindows parameters.
     * @return	the parameters as String[]
     */
    public static String[] getTruewindowsDefaults() {
	return truewindowsDefaults;
    }



    /**
     * Parses the String 'cfg' for parameters with e.g. the format "foo=bar" token are read to populate
     * the passed ParamMap.
     */
    static void parseInto(String cfg,
			  ParamMap values,
			  boolean override)
    {
	if ((cfg == null) || (cfg.equals ("")))
	    return;
	
	StringTokenizer tk = new StringTokenizer (cfg, "\r");
	while (tk.hasMoreTokens()) {
	    // read key and value of the current line and put it to the map
	    String next = tk.nextToken();	// get the next key
	    if (next.startsWith("\n"))		// remove leading newline
		next = next.substring(1);
	    if (next.endsWith("\n"))		// remove trailing newline
		next = next.substring(0, (next.length() - 1));
	    int pos = next.indexOf('=');
	    if (pos >= 0) {
		String key = next.substring(0, pos).trim().toUpperCase();
		// unless overriding, a value already defined under a key
		// is not overwritten
		if (override || values.get(key) == null)
		    values.putString (key, next.substring(pos + 1).trim());
	    }
	}
    }



    // Members ////////////////////
    /**
     * The underlying source.
     */
    private DataSource settingsStore;
    /**
     * The fallback values to use if the source has no definite value for the
     * requested parameter.
     */
    private String[] fallbackValues;

    /**
     * Additional server parameters.
     */
    private static String[] serverKeys = {
	"connection/wsp/wspgatelist",
	"resources/hobppm",
	"connection/loadbalancing/lbqueryuser",
	"connection/audio/rdpsound",
	"connection/audio/rdpsoundratemin",
	"connection/audio/rdpsoundratemax",
	"connection/audio/rdpsoundrate",
	"connection/audio/hobaudio",
	"connection/audio/hobaudiodevout",
	"connection/audio/hobaudiodevin",
	"connection/audio/hobaudioqualityout",
	"connection/audio/hobaudioqualityin",
	"connection/proxies/socksproxy/socksproxyaddress",
	"connection/proxies/socksproxy/socksproxyport",
	"connection/proxies/socksproxy/socksproxyversion",
	"connection/proxies/httpproxy/usehttpproxy",
	"connection/proxies/httpproxy/httpproxyaddress",
	"connection/proxies/httpproxy/httpproxyport",

	"connection/loadbalancing/list",
	"connection/wsp/wspauth",
	
	"resources/prtfile",
	"connection/audio/rdpsoundchannel"
    };



    /**
     * Init a ConnectionConfig using a structured inputstream. This stream defines the definite
     * values for all parameters that it contains. Parameters not defined by the stream
     * fall back to the given default parameters.
     * @param defParameter the fallback for UNDEFINED values -- MUST NOT be null!
     */
    public ConnectionConfig (InputStream settings,
                             String[] defParameter)
        throws Exception
    {
        DataSource s;
        (s = AudioBuffer.createStore()).load(settings);
        settingsStore = s;
        this.fallbackValues = defParameter;
    }



    /**
     * Convenience method to fetch an integer value - only usable if value is an integer value...
     * If there is no value or the value has a malformed format, -1 will be returned.
     */
    private int getInt(String key)
    {
        String isValue;
        try {
            isValue = this.getRawValue(key);
        } catch (Exception e) {
            // fall back to the default value.
            isValue = this.getFallbackValue(key);
        }
	if (isValue != null && isValue.length() > 0) {
	    try {
		return Integer.parseInt(isValue);
	    }
	    catch (NumberFormatException e) {
		e.printStackTrace();
		return -1;
	    }
	}
	return -1;
    }



    /**
     * Convenience method to fetch an boolean value - only usable if value is an boolean value...
     * If there is no value or the value has a malformed format, false will be returned.
     */
    public final boolean getBoolean (String key)
    {
        String boolValue;
        try {
            boolValue = this.getRawValue(key);
        } catch (Exception e) {
            boolValue = this.getFallbackValue(key);
        }
	return ParamTable.parseBoolean(boolValue, false);
    }



    /**
     * Reads a definite value for this key.
     */
    private String getRawValue(String key)
        throws Exception
    {

	String ans = this.settingsStore.getValue(key).trim();
	
	// old configurations store the hard disk cache size in another unit,
	// scale it by the color depth
	if (key.equals("connection/rdpoptions/harddiskcachesize")) {
	    int version = this.getInt("configversion");
	    if (version <= 0) {
		int depth = this.getInt("display/colordepth");
		int size = StringUtil.parseInt (ans, 0);
		switch (depth) {
		case 15:
		case 16:
		    size <<= 3; // *= 8
		    break;
		case 24:
		    size *= 12;
		    break;
		default:
		    size <<= 2;	// *= 4
		    break;
		}
		ans = new StringBuffer()
		    .append(size).toString();
	    }
	}
	
	return ans;
    }



    private String getExpertsText (String key)
        throws Exception
    {
	String[] experts = this.settingsStore.getStrings(key);
	if (experts ==  null)
	    return "";
	else {
	    StringBuffer expertBuf = new StringBuffer();
	    for (int i=0; i < experts.length; i += 2) {
		expertBuf.append(experts[i]);	// name
		expertBuf.append("=");
		expertBuf.append(experts[i+1]);	// value
		expertBuf.append("\r\n");
	    }
	    return expertBuf.toString();
	}
    }



    /**
     * Builds a tree starting at 'node'. The returned Pair holds the node name and
     * an array of Pairs for its children; leaf items become key-value Pairs.
     */
    private Pair buildNode (Object node)
    {
	String key = this.settingsStore.getNodeName(node);
	Pair nodeArray = new Pair (key, null);

	Vector childArray = new Vector();

	Object[] children;
	if ((children = this.settingsStore.getChildren(node)) != null) {
	    for (int i=0; i < children.length; i++) {
		Object cur = children[i];
		Pair child = this.buildNode (cur);
		if ((((Pair[]) child.getSecond()).length == 0) && this.settingsStore.isLeaf(cur)) {
		    String itemKey = this.settingsStore.getNodeType(cur);
		    String itemValue = this.settingsStore.getNodeValue(cur);
		    childArray.addElement (new Pair(itemKey, itemValue));
		} else
		    childArray.addElement (child);
	    }
	}
	Pair[] nodes = new Pair[childArray.size()];
	childArray.copyInto (nodes);
	nodeArray.setSecond (nodes);
	return nodeArray;
    }



    private Pair[] getNodes (String node)
    {
	Object xmlNode;
	if ((xmlNode = this.settingsStore.findNode(node)) == null)
	    return null;
	else {
	    Pair treeNode = this.buildNode (xmlNode);
	    return (Pair[])treeNode.getSecond();
	}
    }



    /**
     * Separates a String representing a '[host]:[port]' address
     * @return an Object[] containing the host as String and the port as Integer;
     * if something went wrong - e.g. badly formatted host:port value. - it will only return null.
     */
    public static Object[] parseHostPort (String address, int defaultPort) {
	String[] hostPortArray = StringUtil.split(address, ':');
	
	if (hostPortArray.length > 2)
	    return null; // more than 1 ':' substring
	
	String host = "";
	int port  = defaultPort;
	if (hostPortArray.length > 0)
	    host = hostPortArray[0].trim();
	if (hostPortArray.length >= 2)
	    port = StringUtil.parseInt (hostPortArray[1].trim(), defaultPort);
	
	if (host.length() == 0)
	    return null; // no host delivered
	
	return new Object[] { host, new Integer(port) };
    }



    /**
     * Joins the parameters ip-address and port to one address String.
     */
    public static String joinAddress (String ipAddr, String port) {
	if (ipAddr == null)
	    return "";
	else {
	    String[] host;
	    if (port == null)
		host = new String[]{ipAddr};
	    else
		host = new String[]{ipAddr, port};
	    return StringUtil.join(host);
	}
    }



    public static String formatAddress (String ipAddr, int port) {
	return joinAddress (ipAddr, Integer.toString(port));
    }



    /**
     * Collects the values of all config value pairs whose name starts with the
     * given expression.
     * @param lb the name-value pairs; if lb==null a String with length 0 will return
     * @param expr the expression (case sensitive!!)
     * @return the collected values as one String
     */
	    private static String collectValues (String[] lb, String expr) {
		if (lb == null)
		    return ""; // empty array
		
		int max = lb.length >> 1; // div 2
		Vector ans = new Vector (max);
		for (int i = 0; i < max; i++)
		    if (lb[(i << 1)].startsWith (expr)) {
			ans.addElement (lb[(i << 1) + 1]);
		    }
		return StringUtil.joinList(StringUtil.toStringArray (ans));
	    }



    /**
     * Returns the current value for the passed key.  The value which will returned has following priority:
     * 1st: the definite value from the source
     * 2nd: the default value
     * @param key the definite key to the value
     * @return the value or "" by no matches with the key
     */
    public final String getValue(String key)
    {
        return this.resolveValue(key, true);
    }




    private String resolveValue (String key, boolean useDefault)
    {
        try {
            if (this.fallbackValues == ConnectionConfig.defaultValues) {
                if (key.equals("experts")) {
                    return this.getExpertsText("experts");
                } else if (key.equals("connection/loadbalancing/serverlist")) {
                    return ConnectionConfig.collectValues(this.settingsStore.getStrings("connection/loadbalancing/serverlist"), "serverurl");
                } else if (key.equals("connection/wsp/wsplist")) {
                    return ConnectionConfig.collectValues(this.settingsStore.getStrings("connection/wsp/wsplist"), "serverurl");
                } else if (key.equals("connection/proxies/proxylist")) {
                    return ConnectionConfig.collectValues(this.settingsStore.getStrings("connection/proxies/proxylist"), "serverurl");
                } else if (key.equals("connection/wakeonlan/wakeonlanrelaylist")) {
                    return ConnectionConfig.collectValues(this.settingsStore.getStrings("connection/wakeonlan/wakeonlanrelaylist"), "serverurl");
                } else if (key.equals("resources/prtfile")) {
                    Pair[] prtredirector = this.getNodes("resources/prtfile/devices");
                    StringBuffer localPrinters = new StringBuffer();
                    for (int i=0; prtredirector != null && i < prtredirector.length; i++) {
                        Pair curDevices = prtredirector[i];
                        String devicesName = (String) curDevices.getFirst();
                        if (curDevices.getSecond() instanceof Pair[]) {
                            localPrinters.append("[" + devicesName + "]\r\n");
                            Pair[] curPrinters = (Pair[]) curDevices.getSecond();
                            for (int j=0; j < curPrinters.length; j++) {
                                Pair curPrinter = curPrinters[j];
                                if (curPrinter.getSecond() instanceof String) {
                                    String line = new StringBuffer()
                                        .append(curPrinter.getFirst())
                                        .append("=").append(curPrinter.getSecond())
                                        .append("\r\n")
                                        .toString();
                                    localPrinters.append(line);
                                }
                            }
                        }
                    }
                    return localPrinters.toString();
                } else if (key.equals("resources/devicelist")) {
                    Pair[] devicelists = this.getNodes("resources/devicelist");
                    StringBuffer devicelist = new StringBuffer();
                    for (int i=0; devicelists != null && i < devicelists.length; i++) {
                        Pair curDevices = devicelists[i];
                        String devicesName = (String) curDevices.getFirst();
                        if (curDevices.getSecond() instanceof Pair[]) {
                            devicelist.append(new StringBuffer().append("[").append(devicesName).append("]").toString());
                            Pair[] curDeviceArray = (Pair[]) curDevices.getSecond();
                            boolean firstEntry = true;
                            for (int j=0; j < curDeviceArray.length; j++) {
                                Pair curDevice = curDeviceArray[j];
                                if (curDevice.getSecond() instanceof String) {
                                    if (!firstEntry)
                                        devicelist.append(",");
                                    else
                                        firstEntry = false;
                                    devicelist.append(StringUtil.escape((String) curDevice.getFirst()));
                                    devicelist.append('=');
                                    devicelist.append(StringUtil.escape((String) curDevice.getSecond()));
                                }
                            }
                        }
                    }
                    return devicelist.toString();
                }
            } else if (this.fallbackValues == ConnectionConfig.truewindowsDefaults) {
                if (key.equals("preexperts") || key.equals("postexperts")) {
                    return this.getExpertsText(key);
                }
            }
            // the definite value
            return this.getRawValue(key);
        } catch (Exception e) {
            if (useDefault) {
                return this.getFallbackValue(key);
            } else {
                return "";
            }
        }
    }



    /**
     * Puts the value of 'name' into the map under its last path segment.
     * @param nameMap	the Map to be filled with name=value pairs. If there are no values for
     *			a name, it will be eliminated!
     */
    private void putEntry(Hashtable nameMap, String name)
    {
        String value;
	if ((value = this.resolveValue(name, false)).length() == 0)
	    return;
        
        String transposedName;
        if ((transposedName = StringUtil.lastSegment(name, '/')) == null)
            transposedName = name;
	nameMap.put(transposedName.toUpperCase(), value);
    }



    /**
     * Loads all the known values from this config source into the specified table.
     * @param table the table to fill up.
     */
    public final void fillTable(Hashtable table)
    {
        String[] values;        
        values = this.fallbackValues;
        for (int i=0; i < values.length; i += 2)
            this.putEntry(table, values[i]);
        values = ConnectionConfig.serverKeys;
        for (int i=0; i < values.length; i++)
            this.putEntry(table, values[i]);
    }



    /**
     * Queries the method to be used for startup.
     * Returns one of 'desktop', 'app' or 'pubapp'
     */
    static String chooseMode(String pubApp, String app)
    {
        String mode;
        if (pubApp.length() > 0)
            mode = "pubapp";
        else if (app.length() > 0)
            mode = "app";
        else
            mode = "desktop";
        return mode;
    }



    /**
     * Normalizes the given application name.
     * Currently, resets given pubapp="all" to "".
     */
    static String normalizeMode(String mode, String app)
    {
        if (mode.equals("pubapp") && app.equalsIgnoreCase("all"))
            return "";
        else
            return app;
    }



    /**
     * Computes the proxy mode and config string from construction parameters.
     * If required, joins host:port properly, and decodes magic strings.
     */
    static String[] parseProxy(String sshost, int socksv, int socksp,
                               boolean useHttp, String httphost, int httpp)
    {
        String mode = "no", config = null;
        sshost = sshost.trim();
        if (sshost.equalsIgnoreCase("BROWSERSETTINGS")) {
            mode = "auto";
        } else if (useHttp) {
            httphost = httphost.trim();
            if (httphost.startsWith("*")) {
                mode = "auto";
            } else if (httphost.length() > 0) {
                mode = "http";
                config = ConnectionConfig.joinAddress(httphost, Integer.toString(httpp));
            }
        } else {
            if (sshost.length() > 0) {
                mode = (socksv==4)? "socks4" : "socks";
                config = ConnectionConfig.joinAddress(sshost, Integer.toString(socksp));
            }
        }
        return new String[] { mode, config };
    }



    /**
     * Returns the value of the first parameter whose name ends with the specified key.
     * 
     * @param key		the ending string of a parameter. Note that the key is NOT case sensitive.
     * @return		the value of the first parameter whose name ends with the specified key.
     */
    private String getFallbackValue(String key)
    {
        String[] values = this.fallbackValues;
	for (int i=0; i < values.length; i += 2) {
	    if (values[i].endsWith(key.toLowerCase())) {
		return values[i+1];
	    }
	}
	return "";
    }
}
