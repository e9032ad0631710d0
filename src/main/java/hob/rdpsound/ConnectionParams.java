package hob.rdpsound;

import app.awt.DisplayHelper;
import app.fileio.EnvSource;
import app.fileio.FileIoPlatform;
import app.fileio.JSLinJni;
import app.fileio.KeyException;
import app.fileio.NativeLoader;
import app.fileio.Pair;
import app.fileio.ParamMap;
import app.fileio.ParamTable;
import app.fileio.RegistryBase;
import app.fileio.StringUtil;
import app.fileio.SystemInfo;
import app.fileio.TraceInputStream;
import app.fileio.TraceOutputStream;
import app.fileio.TraceWriter;
import app.fileio.WebResLibraryManager;
import app.fileio.WinRegistry;
import app.fileio.c_macjni;
import app.fileio.c_winjni;
import app.net.sec.EncryptingOutputStream;
import app.net.sec.Hasher;
import net.jaldetra.Rdpext1Connection;
import crypto.ssl.CertEntry;
import crypto.ssl.KeySlots;
import crypto.ssl.MultiPrecisionMath;
import crypto.ssl.RsaPadding;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A connection specific properties storage.
 * 
 * @see ParamMap
 */
public class ConnectionParams extends ParamMap implements NativeLoader
{
	/**
	 * Pairs of canonical layout names and the layout names reported
	 * by the Linux / UNIX launch code.
	 */
	private static final String[] layoutLanguages =
	{
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", ""
	};

	
	/**
	 * Pairs of canonical layout names and Windows keyboard layout codes.
	 * Each code is packed into one or two characters (see {@link #layoutCodeOf}).
	 */
	private static final String[] hexLayoutCodes =
	{
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", ""
	};


	/**
	 * Pairs of Mac OS KL keyboard layout names and canonical layout names.
	 */
	private static final String[] layoutDisplayNames =
	{
		"Arabic",  
	    "arabicegypt",      
		"Bulgarian",  
		"bulgarian",          
		"SIMPLIFIED CHINESE",    
		"chinese",            
		"Danish",  			
		"danish",             
		"German",  			
		"german",             
		"Swiss German",       
		"swissgerman",        
		"Australian", 		 		  
		"australian",                         
		"British", 
		"",                              
		"", 
		"",                            
		"Finnish", 
		"finnish",                            
		"Belgian", 	
		"flemish",                            
		"French", 			
		"french",                             
		"French - numerical",     
		"french",                
		"Swiss French", 		
		"swissfrench",        	
		"Greek", 					
		"greek",              
		"Hebrew",  					
		"hebrew",             
		"Icelandic", 					
		"icelandic",          
		"Italian", 				
		"italian",            
		"Canadian - CSA",  			        
		"canadian",           
		"KOREAN",		                
		"korean",           
		"Croatian", 
		"croatian",                   
		"Dutch",	 
		"dutch",                     
		"Norwegian", 
		"norwegian",       
		"Polish - Programisty",          
		"polish",
		"Polish Pro",
		"polish",            
		"Polish", 
		"polish214",                     
		"Portuguese", 
		"portuguese",  
		"Brazilian",  
		"brazil", 
		"Romanian", 
		"romanian",                    
		"Russian", 
		"russian",                      
		"Slovak", 
		"slovak",                     
		"Slovenian", 
		"slovenian",         
		"Spanish - ISO", 
		"spanish",              
		"Spanish", 
		"spanishlatin",                   
		"Swedish", 
		"swedish",                      
		"Czech", 
		"czech",                        
		"Thai", 
		"thai",                        
		"Turkish", 
		"turkishf",                         
		"Turkish-QWERTY", 
		"turkishq",                     
		"Ukrainian", 
		"ukrainian",                      
		"Hungarian", 
		"hungarian",                      
		"Real UK",
		"ukreal"                          
	};


	/**
	 * Pairs of Mac OS TIS input source ids and canonical layout names.
	 */
	private static final String[] macLayoutIds =
	{
		"com.apple.keylayout.Arabic",
		"arabicegypt",
		"com.apple.keylayout.Bulgarian",
		"bulgarian",          
		"com.apple.inputmethod.SCIM.ITABC",
		"chinese",                      
		"com.apple.keylayout.Danish",           
		"danish", 
		"com.apple.keylayout.German",                
		"german",            
		"com.apple.keylayout.SwissGerman",   
		"swissgerman", 
		"com.apple.keylayout.Australian",           
		"australian",    
		"com.apple.keylayout.British",                                
		"", 
		"com.apple.keylayout.US",                                      
		"",
		"com.apple.keylayout.Finnish",     
		"finnish", 
		"com.apple.keylayout.Belgian",                 
		"flemish",     
		"com.apple.keylayout.French",                
		"french", 
		"com.apple.keylayout.French-numerical", 
		"frenchnumerical",
		"com.apple.keylayout.SwissFrench",    
		"swissfrench", 
		"com.apple.keylayout.Greek",                 
		"greek", 
		"com.apple.keylayout.Hebrew",                    
		"hebrew",   
		"com.apple.keylayout.Icelandic",              
		"icelandic",      
		"com.apple.keylayout.Italian",              
		"italian",    
		"com.apple.keylayout.Canadian-CSA",       
		"canadian",                       
		"com.apple.inputmethod.Korean.2SetKorean",
		"korean",        
		"com.apple.keylayout.Croatian",                                         
		"croatian", 
		"com.apple.keylayout.Dutch",                                              
		"dutch",
		"com.apple.keylayout.Norwegian",                           
		"norwegian",    
		"com.apple.keylayout.PolishPro",                  
		"polish", 
		"com.apple.keylayout.Polish",   
		"polish214",              
		"com.apple.keylayout.Portuguese",             
		"portuguese", 
		"com.apple.keylayout.Brazilian",                  
		"brazil", 
		"com.apple.keylayout.Romanian",    
		"romanian",    
		"com.apple.keylayout.Russian",                 
		"russian", 
		"com.apple.keylayout.Slovak",                
		"slovak", 
		"com.apple.keylayout.Slovenian",      
		"slovenian", 
		"com.apple.keylayout.Spanish-ISO",              
		"spanish",                      
		"com.apple.keylayout.Spanish",                        
		"spanishlatin",    
		"com.apple.keylayout.Swedish",           
		"swedish", 
		"com.apple.keylayout.Czech",                        
		"czech", 
		"com.apple.keylayout.Thai",                  
		"thai", 
		"com.apple.keylayout.Turkish",                     
		"turkishf", 
		"com.apple.keylayout.Turkish-QWERTY", 
		"turkishq", 
		"com.apple.keylayout.Ukrainian",                
		"ukrainian", 
		"com.apple.keylayout.Hungarian",   
		"hungarian",              
		"org.unknown.keylayout.RealUK",                        
		"ukreal"                                                       
	};


	/** The "smart adjustment" flag */
	private boolean adjustmentDefault;

	/**
	 * "Smart adjustment" flags for individual options.
	 * Contains <code>Integer(flag)</code> keyed by option.
	 *
	 * <p>The set of flags includes these bits:
	 * <dl>
	 * <dt>value 1
	 * <dd>the option is enabled
	 * <dt>value 2
	 * <dd>the option is not allowed
	 * <dt>value 4
	 * <dd>the option is forced
	 * <dt>value 8
	 * <dd>an empty value is allowed
	 * </dl>
	 */
	private Hashtable adjustmentFlags;

	/**
	 * Option allowed values.
	 * Contains <code>String[]</code> keyed by option.
	 */
	private Hashtable adjustmentValues;

	/**
	 *	Internal flag that suppresses the automatic negotiation.
	 */
	private boolean autoDetect;


	/*
	 * Dynamic connection specific objects to avoid constant repetition of searching.
	 */

	private DeviceRedirector eventHandler;
	private RdpClipboard sessionCallback;

	private boolean stateCacheReady;
	private LoadBalancer stateCache;

	private String homeDir;
	private URL configUrl;
	private ClientSession serviceHost;

	private boolean sharedConnection;
	private int sessionWidth;
	private int sessionHeight;
	private InetAddress localAddress;
	private String computerNameCache;
	private String displayLabel;
	private ConnectionRouter redirector;
	private c_winjni winJni;
	private JSLinJni linuxJni;
	private c_macjni macJni;
	private final Vector  /* Pair */  handlers;

	/**
	 * The current trace writer, or <code>null</code> if tracing is off.
	 * Closed by {@link #release}.
	 * Use {@link #getTraceWriter} and {@link #hasTraceWriter} to access.
	 */
	private TraceWriter traceLog;

	/** Flags specifying operations to be performed after negotiation. */
	private int pendingFlags;

	/** The redirection state set by {@link #setRedirectEnabled}. */
	private boolean redirectEnabled;


	/** Set when the last login was refused, see {@link #setLoginFailed}. */
	private boolean loginFailed;

	/** The encrypting output stream that <code>traceLog</code> writes to. */
	private OutputStream traceStream;

	/**
	 * Feature activity levels, indexed by feature number.
	 * Initialized in constructor.
	 */
	private int[] featureLevels;

	// Connection-specific trace information
	private String sessionTag;

	// Traffic measurement
	private long trafficWindowStart;
	private int trafficInterval;
	private int bytesRead;
	private int bytesWritten;
	private File trafficFile;

	private PrintStream trafficLog;
	private DateFormat timeFormat;

	/**
	 * A list of security protocol types to be negotiated between the client and the server. Each entry represents
	 * a bitmask of protocol types which are "equal in priority". The priorities of the protocols are determined by
	 * the order in which the entries are arranged in the list; an entry preceding another entry has a higher
	 * priority than the entry following it.
	 */
	private Vector securityProtocols = new Vector (); // contains Integer entries

	/** A bitmask of the available security protocols (union of all the entries in <code>securityProtocols</code>). */
	private int protocolMask;

    static private Class resourceClass; // used to access resources

	/**
	 * Reads a list of server addresses from a server list file. The file must contain a single entry of
	 * type <code>UTF</code> with the string <code>[SERVERS]</code>, followed by the number of entries and
	 * a number of <code>UTF</code> entries containing server addresses.
	 *
	 * @param configUrl the URL to which <code>filename</code> is relative, or <code>null</code> for the
	 * case that it has to be accessed in a file system
	 * @param fileName the name of the file from which the address list is to read
	 * @return an address list
	 * @throws IOException if an I/O error occurs
	 * @throws Exception if the file does not contain a server list file
	 */
	private static String[] readServerList (URL configUrl, String fileName) throws IOException, Exception
	{
		DataInputStream in;
		if (configUrl != null)
		{
			// Use the platform-level mechanism to access the file
			FileIoPlatform plf = FileIoPlatform.getInstance();
			in = new DataInputStream (
				plf.openUrlStream (plf.resolveUrl (configUrl, fileName)));
		} else
		{
			// Use FileInputStream to obtain access
			in = new DataInputStream (new FileInputStream (fileName));
		}

		try
		{
			// Read server list
			String magic = in.readUTF ();
			if ( !magic.equals ("[SERVERS]"))
			{
				throw new Exception ("File is not server list");
			}
			int count = in.readInt ();
			if (count <= 0)
			{
				throw new Exception ("Invalid server list");
			}
			Vector entries = new Vector ();
			for (int n = 0; n < count; ++n)
			{
				entries.addElement (in.readUTF ());
			}
			String[] serverList = new String [entries.size ()];
			entries.copyInto (serverList);
			return serverList;
		} finally
		{
			in.close ();
		}
	}


	/**
	 * Creates a new Connection parameter block from the given settings.
	 */
	ConnectionParams (
		Hashtable settings,
		String homeDir,
		URL configUrl,
		ClientSession services,
		String configPath,
		boolean shared)
	{
		super (settings);

		// Save essential attributes
		this.homeDir = homeDir;
		this.configUrl = configUrl;
		this.serviceHost = services;
		this.sharedConnection = shared;

		featureLevels   = new int [ 10];

		// Parse expert options
		String experts = (String) settings.get ("EXPERTS");
		ConnectionConfig.parseInto (experts, this, false);
		// add the config file name here so that it can be used during connection setup
		putString ("CONFIGNAME", configPath);

		// Open tracing
		if (isSetToYes("DOTRACE"))
		{
			try
			{
				// get the configuration name
				String cn = StringUtil.orDefault (configPath, "");

				// open the given trace file
				String s = getNonEmpty ("TRACEFILE", null);
				File trf;
				if (s != null)
				{
					s = SystemInfo.expandEnv (s, getEnvSource ());
					trf = new File (s);	// used the name from the config
				}
				else
				{
					// create the file from scratch
					trf = new File (homeDir, "" + cn + ".log.hcrypt");
				}

				// create the data for the encryption
				final short formatVersion = 1, l2x = 1, metaInitVector = 1;
				final byte random0[] = StringUtil.randomBytes ("", 128);
				final byte random1[] = StringUtil.randomBytes ("", 3);
				final byte[] randomData = random0;
				final String metaData = "";			// static meta data

				// open the target stream
				FileOutputStream fos;
				DataOutputStream dos = new DataOutputStream (
					fos = new FileOutputStream (trf));

				// write the header
				dos.writeBytes ("hobcrypt");
				dos.writeShort (formatVersion);
				dos.writeShort (l2x);
				dos.writeShort (metaInitVector);

				// create init vector
				FileIoPlatform.seedRandom ("", randomData.hashCode ());
				final byte[] initVector = new byte [16];
				FileIoPlatform.nextRandomBytes (initVector, 0, initVector.length);

				// check out the certificates
				CertEntry certM = new CertEntry ();
				int err;
				if ((err = MultiPrecisionMath.fromBytes(certM, random0, 0, random0.length)) != 0)
				{
					throw new Error ("failed to deserialize L2W - errno " + err);
				}
				CertEntry certW = new CertEntry ();
				if ((err = MultiPrecisionMath.fromBytes(certW, random1, 0, random1.length)) != 0)
				{
					throw new Error ("failed to deserialize L2W - errno " + err);
				}

				// hash the init vector
				final Hasher sha = FileIoPlatform.createDigest (2);
				sha.reset ();
				sha.update (initVector, 0, initVector.length);
				final byte[] sha1 = new byte [20];
				sha.updateOffset (sha1, 0);

				// encrypt init vector and hash
				final byte[] initVectorEnc = initVector;
				final byte[] preSig = new byte [288];
				final int[] preSigLenResult = new int [1];
				preSigLenResult [0] = preSig.length;

				// perform padding
				final byte[] initMatter = new byte [16 + sha1.length];
				System.arraycopy (initVector, 0, initMatter, 0, 16);
				System.arraycopy (sha1, 0, initMatter, 16, sha1.length);
				final KeySlots keySlots = new KeySlots ();
				keySlots.slotA = certM;
				keySlots.slotB = certW;
				final int errno = RsaPadding.padType2 (initMatter, 0,
					initMatter.length, preSig, 0, preSigLenResult, keySlots);
				if (errno != 0)
				{
					throw new Error ("RSA encrypt failed - errno " + errno);
				}

				// write block length
				dos.writeInt (
					8 + (metaData.length () << 1)
					+ 4 + randomData.length
					+ 4 + preSigLenResult [0]
				);

				dos.writeInt (0);

				// write metadata
				dos.writeInt (metaData.length ());
				dos.writeChars (metaData);

				// write random matter
				dos.writeInt (randomData.length);
				dos.write (randomData);

				// write encrypted block
				dos.writeInt (preSigLenResult [0]);
				dos.write (preSig, 0, preSigLenResult [0]);

				// end this file block
				dos.writeShort (0);
				dos.writeInt (0);

				// make sure the random data is physically written
				dos.flush ();

				// switch the stream to encryption mode
				EncryptingOutputStream os = new EncryptingOutputStream (
					fos, initVectorEnc);
				TraceWriter tw = new TraceWriter (os);

				traceStream = os;
				traceLog = tw;

				// record the date
				DateFormat df = DateFormat.getDateTimeInstance ();
				String dateString = df.format (new Date ());
				tw.writeKeyValue ("file generated", dateString);
				// record the base version
				tw.writeKeyValue ("hltc.version", "");
				tw.writeKeyValue ("hltc.homedir", this.homeDir);

				// record all settings
				String[] keys = getKeys ();
				FileIoPlatform.getInstance ().sortStrings (keys);
				for (int i = 0; i < keys.length; ++i)
				{
					String key = keys [i];
					tw.writeKeyValue ("hltc.options.init." + key, get (key));
				}

				// record systems properties
				tw.writeKeyValue ("sysprop.os.name", System.getProperty ("os.name"));
				tw.writeKeyValue ("sysprop.os.version", System.getProperty ("os.version"));
				tw.writeKeyValue ("sysprop.os.arch", System.getProperty ("os.arch"));
				tw.writeKeyValue ("sysprop.sun.arch.data.model", System.getProperty ("sun.arch.data.model"));
				tw.writeKeyValue ("sysprop.java.version", System.getProperty ("java.version"));
				tw.writeKeyValue ("sysprop.java.vendor", System.getProperty ("java.vendor"));
				tw.writeKeyValue ("sysprop.java.library.path", System.getProperty ("java.library.path"));
				tw.writeKeyValue ("sysprop.user.home", System.getProperty ("user.home"));
				tw.writeKeyValue ("sysprop.user.dir", System.getProperty ("user.dir"));
				tw.writeKeyValue ("sysprop.file.separator", System.getProperty ("file.separator"));
				tw.writeKeyValue ("sysprop.browser", System.getProperty ("browser"));
				tw.writeKeyValue ("sysprop.http.proxyhost", System.getProperty ("http.proxyhost"));
				tw.writeKeyValue ("sysprop.http.proxyport", System.getProperty ("http.proxyport"));
				tw.writeKeyValue ("sysprop.socksproxyhost", System.getProperty ("socksproxyhost"));
				tw.writeKeyValue ("sysprop.socksproxyport", System.getProperty ("socksproxyport"));
				tw.writeKeyValue ("sysprop.socksproxyset", System.getProperty ("socksproxyset"));
				tw.writeKeyValue ("sysprop.com.ms.net.proxybypasslist", System.getProperty ("com.ms.net.proxybypasslist"));
				tw.writeKeyValue ("sysprop.lax.root.install.dir", System.getProperty ("lax.root.install.dir"));

				// do some display specific data
				Toolkit tk = Toolkit.getDefaultToolkit();
				tw.writeKeyValue ("awt.toolkit", tk.toString ());

				Rectangle[] screen = DisplayHelper.getInstance().getScreenBounds ();
				tw.writeKeyValue ("awt.graphics.screen.count", Integer.toString (screen.length));
				for (int i = 0; i < screen.length; ++i)
				{
					tw.writeKeyValue ("awt.graphics.screen[" + i + "].bounds", screen [i].toString ());
					Rectangle screenx = DisplayHelper.getInstance().getVisibleArea (i, screen);
					if (screenx != null)
					{
						tw.writeKeyValue ("awt.graphics.screen[" + i + "].maxwin", screenx.toString ());
					}
				}

				ColorModel cm = tk.getColorModel();
				tw.writeKeyValue ("awt.graphics.colormodel.class", cm.getClass ().toString ());
				tw.writeKeyValue ("awt.graphics.colormodel.depth", Integer.toString (cm.getPixelSize ()));
				tw.writeKeyValue ("awt.graphics.colormodel.info", cm.toString ());

				tw.writeKeyValue ("awt.graphics.maxcursorcolors", Integer.toString (tk.getMaximumCursorColors ()));
			}
			catch (IOException e)
			{
				reportError ("Error opening trace file: " + e);
			}
		}	// if (traceLog)

		//
		// Handle renamed options
		//

		int version = getInt ("CONFIGVERSION", 0);

		String gateList = get ("WSPGATELIST");
		if (gateList != null)
		{
			// First backslashes and pipes are replaced, then the lists are merged
			gateList = gateList.replace ('\\', ',');
			gateList = gateList.replace ('|', ':');
			gateList = StringUtil.joinWith (getOrDefault ("WSPLIST", ""), ',', gateList);
			putString ("WSPLIST", gateList);
		}

		String srvList = get ("SERVERLIST");
		if (srvList != null)
		{
			// The option may name a file from which the address list is read
			if (srvList.endsWith (""))
			{
				String content = null;
				try
				{
					// Read the full list of server addresses from the server list file
					// and convert them into a comma-separated list of entries.
					content = StringUtil.joinStrings (readServerList (configUrl, srvList));
				} catch (Exception e)
				{
					reportError ("Unable to read server list: " + e);
				}

				// Use the content instead of the file name
				srvList = content;
			} else
			{
				// Replace line breaks by commas
				srvList = StringUtil.replaceTokens (srvList, "\r\n", ",");
				// Replace pipes by colons
				srvList = srvList.replace ('|', ':');
			}
			putString ("SERVERLIST", srvList);
		}

		sessionWidth = getInt ("SESSIONWIDTH", 800);
		sessionHeight = getInt ("SESSIONHEIGHT", 600);

		if ( !hasText ("STARTUPMODE"))
		{
			String pub = getOrDefault ("PUBAPPNAME", "");
			String app = getOrDefault ("APPNAME", "");
			String mode = ConnectionConfig.chooseMode (pub, app);
			String name = ConnectionConfig.normalizeMode (mode, pub);
			putString ("STARTUPMODE", mode);
			putString ("PUBAPPNAME", name);
		}

		if (equalsValue ("WINDOW", "seamless"))
		{
			putString ("STARTUPMODE", "seamless");
			putString ("WINDOW", "fullscreen");
		}

		int ratio = getIntClamped ("SCREENRATIO", -1, 0, 400);
		if (ratio > 0)
		{
			if ( !hasText ("SCREENRATIOX"))
			{
				putInt ("SCREENRATIOX", ratio);
			}
			if ( !hasText ("SCREENRATIOY"))
			{
				putInt ("SCREENRATIOY", ratio);
			}
			putString ("SCREENRATIO", null);
		}

		if ( !hasText ("MACONEBUTTONMOUSE"))
		{
			putString ("MACONEBUTTONMOUSE", get ("EMULATEMOUSE"));
		}

		if (equalsValue ("BROADCAST", "show_no_query"))
		{
			putString ("BROADCAST", "show");
			putBoolean ("LBQUERYUSER", false);
		}

		// Checked BROADCAST, LIST; set BROADCAST and LBSELECTION.
		boolean listMode = false;
		String op = getOrDefault ("BROADCAST", "").trim ().toLowerCase ();
		if (op.length () > 0)
		{
			// "Broadcast" was set.
			listMode = true;
			putBoolean ("BROADCAST", !op.equals (""));
			if (op.equals ("show"))
			{
				putString ("LBSELECTION", "show");
			} else
			{
				if (op.equals ("reconnect"))
				{
					putString ("LBSELECTION", "reconnect");
				}
			}
		} else
		{
			op = getOrDefault ("LIST", "").trim ().toLowerCase ();
			if (op.length () > 0)
			{
				// A "List" was set.
				listMode = true;
				putBoolean ("BROADCAST", false);
				if (op.equals ("show"))
				{
					putString ("LBSELECTION", "show");
				} else
				{
					if (op.equals ("reconnect"))
					{
						putString ("LBSELECTION", "reconnect");
					}
				}
			}
			putString ("LIST", null);
		}

		// WSPAUTH => CONNTYPE
		if (equalsValue ("CONNTYPE", ""))
		{
			if (isSetToYes ("WSPAUTH"))
			{
				putString ("CONNTYPE", "wspsocks");
			} else
			{
				if (listMode)
				{
					putString ("CONNTYPE", "");
				} else
				{
					putString ("CONNTYPE", "wspdirect");
				}
			}

			putString ("WSPAUTH", null);
		}

		String cs = getOrDefault ("CONNTYPE", "").toLowerCase ();
		if ( !cs.equals ("direct")
			&& !cs.equals ("loadbalancing")
			&& !cs.equals ("wspdirect")
			&& !cs.equals ("")
			&& !cs.equals ("wspsocks"))
		{
			putString ("CONNTYPE", "direct");
		}

		if ( !isSetToYes ("") && ConnectionRouter.isWspConnection (this))
		{
			Vector wspList = new Vector ();
			ConnectionRouter.fillWspLists (
				this, wspList, new Vector ());
			if (wspList.isEmpty ())
			{
				String wspAddress;
				if (version <= 1)
				{
					wspAddress = getOrDefault ("IPADDRESS", "");
				} else
				{
					wspAddress = "";
				}

				// if we still have no address saved here, we should let the user know that and
				// not simply use localhost
				if ((wspAddress.length () == 0))
				{
					throw new IllegalArgumentException ("No WSP IP address. Error Code 76.");
				}

				int wspPort;
				wspPort = getInt ("GATEPORT", getInt ("IPPORT", 4095));

				// Use the address and port as the list
				putString ("WSPLIST",
					ConnectionConfig.joinAddress (wspAddress, Integer.toString (wspPort)));
			}

			// in any case we should clean up the old values
			putString ("IPADDRESS",  null);
			putString ("GATEPORT",  null);
		}

		// Standard to Default
		if (equalsValue ("KEYBOARDLAYOUT", "standard"))
		{
			putString ("KEYBOARDLAYOUT", "default");
		}

		if (isSetToYes(""))
		{
			putString ("PRTREDIRECTOR", "");
		}

		if ( !hasText ("LDMREDIRECTOR"))
		{
			if (equalsValue ("AUTOLDM", ""))
			{
				putString ("LDMREDIRECTOR", "");
			} else
			{
				if (equalsValue ("AUTOLDM", ""))
				{
					putString ("LDMREDIRECTOR", "");
				}
			}
		}
		if ( !hasText ("AUTOLDM"))
		{
			putBoolean ("AUTOLDM", false);
		} else
		{
			if (equalsValue ("AUTOLDM", "yes"))
			{
				String val = getOrDefault ("LDMREDIRECTOR", "");
				boolean isAuto = equalsValue ("AUTOLDM", val);
			}
		}

		// Derive AUDIODEVOUT and AUDIODEVIN from RDPSOUND, RDPSOUNDREC and HOBAUDIO
		if ( !hasText ("AUDIODEVOUT") && !hasText ("AUDIODEVIN"))
		{
			if (isSetToYes ("RDPSOUND"))
			{
				putString ("AUDIODEVOUT", "rdpsound");
				putString ("AUDIOQUALITYOUT", get ("RDPSOUNDRATE"));
			}
			if (isSetToYes ("RDPSOUNDREC"))
			{
				putString ("AUDIODEVIN", "rdpsound");
			}
			if (isSetToYes ("HOBAUDIO"))
			{
				putString ("AUDIODEVOUT", get ("HOBAUDIODEVOUT"));
				putString ("AUDIOQUALITYOUT", get ("HOBAUDIODEVOUT"));
				putString ("AUDIODEVIN", get ("HOBAUDIODEVIN"));
				putString ("AUDIOQUALITYIN", get ("HOBAUDIODEVIN"));
			}
		}
	    if (!hasText ("AUDIOQUALITYOUTMIN"))
		{
	        if (equalsValue("AUDIODEVOUT", "rdpsound"))
			{
	            putString ("AUDIOQUALITYOUTMIN", get ("RDPSOUNDRATEMIN"));
	        }
	        else if (equalsValue("AUDIODEVOUT", "hobaudio"))
			{
	        putString ("AUDIOQUALITYOUTMIN", get ("HOBAUDIOQUALITYOUTMIN"));
	        }
		}

	    if (!hasText ("AUDIOQUALITYOUTMAX"))
		{
			if (equalsValue("AUDIODEVOUT", "rdpsound"))
			{
	            putString ("AUDIOQUALITYOUTMAX", get ("RDPSOUNDRATEMAX"));
	        } else if (equalsValue("AUDIODEVOUT", "hobaudio"))
			{
	            putString ("AUDIOQUALITYOUTMAX", get ("HOBAUDIOQUALITYOUTMAX"));
	        }
	    }

		if (!hasText ("AUDIOQUALITYINMIN") && equalsValue
	        ("AUDIODEVIN", "hobaudio"))
		{
	        putString ("AUDIOQUALITYINMIN", get ("HOBAUDIOQUALITYOUTMAX"));
		}

		if (!hasText ("AUDIOQUALITYINMAX") && equalsValue
	        ("AUDIODEVIN", "hobaudio"))
		{
			putString ("AUDIOQUALITYINMAX", get ("HOBAUDIOQUALITYINMAX"));
		}


		if ( !hasText ("PROXYMODE"))
		{
			String[] s =
				ConnectionConfig.parseProxy (
					getOrDefault ("SOCKSPROXYADDRESS", ""),
					getInt ("SOCKSPROXYVERSION", 5),
					getInt ("SOCKSPROXYPORT", 1080),
					isSetToYes ("USEHTTPPROXY"),
					getOrDefault ("HTTPPROXYADDRESS", ""),
					getInt ("HTTPPROXYPORT", 8080));
			putString ("PROXYMODE", s [0]);
			if ( !hasText ("PROXYLIST"))
			{
				putString ("PROXYLIST", s[1]);
			}

			putString ("USEHTTPPROXY", null);
			putString ("HTTPPROXYADDRESS", null);
			putString ("HTTPPROXYPORT", null);
			putString ("SOCKSPROXYVERSION", null);
			putString ("SOCKSPROXYADDRESS", null);
			putString ("SOCKSPROXYPORT", null);
		}

		if ( !hasText ("DEVICELIST"))
		{
			String pft = getOrDefault ("PRTFILE", "");
			if (pft.length () > 0)
			{
				// The leading lines of "pft" name device definition files whose
				// content is prepended to the list.
				StringTokenizer toks = new StringTokenizer (pft, "\r\n");
				while (toks.hasMoreTokens ())
				{
					String pfx = toks.nextToken ().trim ();
					if (pfx.length () == 0)
					{
						continue;
					}
					if (pfx.startsWith ( "[") && pfx.endsWith ("]"))
					{
						// Assume that we have reached the entries of another section
						break;
					}
					byte[] content;
					try
					{
						final String finalSrc = pfx;
						final ConnectionParams finalThis = this;
						InputStream in = (configUrl != null)
										 ? finalThis.openConfigStream (finalSrc)
										 : new FileInputStream (finalThis.homeDir + File.separator + finalSrc);
						try
						{
							content = FileIoPlatform.readAllBytes (in);
						} finally
						{
							in.close ();
						}
					} catch (Exception e)
					{
						reportError ("Cannot open device definition file: " + e.getMessage ());
						continue;
					}

					// Prepend the content of the current file
					String external = new String (content);
					pft = external + "\r\n" + pft;
				}

				// Join the non-empty lines as a comma-separated list
				toks = new StringTokenizer (pft, "\r\n");
				StringBuffer mod = new StringBuffer (pft.length ());
				while (toks.hasMoreTokens ())
				{
					String line = toks.nextToken ().trim ();
					if (line.length () == 0)
					{
						continue;
					}
					if (mod.length () > 0)
					{
						mod.append (',');
					}
					mod.append (StringUtil.escapeItem (line));
				}
				putString ("DEVICELIST", mod.toString ());
			}
		}

		//
		// Options parsed and adjusted now
		//

		// Set up the mechanism to read the smart adjustment defaults
		String pvalue = (String) settings.get ("ADJUSTMENT");
		if (pvalue == null)
		{
			pvalue = "";
		}
		pvalue = pvalue.toLowerCase ();
		if (pvalue.equals ("minimal"))
		{
			adjustmentDefault = false;

			// Enable only resolution and keyboard layout
			adjustmentFlags = new Hashtable ();
			Integer ENABLED = new Integer (1);
			adjustmentFlags.put ("KEYBOARDLAYOUT", ENABLED);
			adjustmentFlags.put ("KEYBOARDHOOK", ENABLED);
			adjustmentFlags.put ("SESSIONWIDTH",  ENABLED);
			adjustmentFlags.put ("SESSIONHEIGHT", ENABLED);
			adjustmentFlags.put ("SCREENRATIOX",  ENABLED);
			adjustmentFlags.put ("SCREENRATIOY",  ENABLED);
		} else
		{
			if (pvalue.equals (""))
			{
				adjustmentDefault = false;
			} else
			{
				adjustmentDefault = true;
			}
		}

		// Parse adjustment options
		if ((pvalue = get ("ADJUSTMENTOPTIONS")) != null)
		{
			// Find the option names and enabled flags
			if (adjustmentFlags == null)
			{
				adjustmentFlags = new Hashtable ();
			}
			adjustmentValues = new Hashtable ();
			StringTokenizer toks = new StringTokenizer (pvalue, ",", true);
			tokens:
			while (toks.hasMoreTokens ())
			{
				String token = toks.nextToken ().trim ();
				if ( (token.length () == 0)
					|| token.equals (","))
				{
					continue;
				}

				// Consume modifier keys to enable or enforce option
				int flag = 1;
				while (true)
				{
					if (token.startsWith ("+"))
					{
						flag |= 1;
					} else
					{
						if (token.startsWith ("-"))
						{
							flag = 0;
						} else
						{
							if (token.startsWith ("!"))
							{
								flag |= 3;
							} else
							{
								if (token.startsWith ("?"))
								{
									flag |= 5;
								} else
								{
									if (token.startsWith ("*"))
									{
										flag |= 9;
									} else
									{
										break;
									}
								}
							}
						}
					}

					token = token.substring (1);
				}

				// now we have a token which might contain an option name, followed
				// by a comma separate list of option values enclosed in square brackets
				String key;
				String token0 = token;
				int posParen = token0.indexOf ('[');
				if (posParen >= 0)
				{
					// The parameter list is separated by "comma" characters,
					// and the parameter list is enclosed in square brackets.
					int quotesFound = 0; // number of quotation marks found
					String temp = token0.substring (posParen + 1);
					String list = "";
					values:
					while (true)
					{
						// Consume the token to find a closing square bracket that does not reside in a string literal
						int len = temp.length ();
						char ch;
						for (int n = 0; n < len; ++n)
						{
							if ((ch = temp.charAt (n)) == '"')
							{
								++quotesFound;
							} else
							{
								if ((quotesFound & 1) == 0)
								{
									if (ch == ']')
									{
										// Now we have found the closing square bracket;
										// append the value and get the option name.
										list = list + temp.substring (0, n);
										key = token0.substring (0, posParen).trim ().toUpperCase ();
										if (key.length () != 0)
										{
											// Add the values to the collection
											String[] value = StringUtil.parseArgs (list);
											adjustmentValues.put (key, value);
											break values;
										}

										// Ignore an option without name
										continue tokens;
									}
								}
							}
						}

						// If a token has been found that is not terminated
						// by a closing square bracket, copy the content
						list = list + temp;

						// Get another token. If there is no more token,
						// parsing ends.
						if ( !toks.hasMoreTokens ())
						{
							break tokens;
						}
						temp = toks.nextToken ();
					}
				} else
				{
					if (token0.length () == 0)
					{
						// Ignore empty input
						continue;
					}
					key = token0.toUpperCase ();
				}

				// Create flags key (do this last)
				adjustmentFlags.put (key, new Integer (flag));
			}

			if (adjustmentFlags.isEmpty ())
			{
				adjustmentFlags = null;
			}
		}

		// See if we need to call negotiation
		if (needsNegotiation ())
		{
			autoDetect = ( !equalsValue ("CONNTYPE", "direct")
					|| isSetToYes ("AUTOCON"));
		}
		if (hasText ("RDPOPTIONS"))
		{
			autoDetect = true     ^             (isSetToYes ("RDPOPTIONS"));
		}

		if (isSetToYes ("TWSINGLESERVER"))
		{
			putString ("STARTUPMODE", "seamless");  // This is the new style for seamless
		} else
		{
			if (equalsValue ("STARTUPMODE", "seamless"))
			{
				putBoolean ("TWSINGLESERVER", true);
			}
		}

		//
		// Internal work variables
		//

		// Cache objects used by platform specific extension modules
		winJni = serviceHost.getWinNative ();
		linuxJni = serviceHost.getJsLinNative ();
		macJni = serviceHost.getMacNative ();

		// The initial level of feature 4 depends on native platform support
		int firstLevel = getEnvSource () != null ? 3
			: 1;
		setFeature (4, firstLevel);

		// Setup internal objects
		handlers = new Vector ();

		// Start measuring traffic, if desired
		if (isSetToYes ("MEASURETRAFFIC"))
		{
			try
			{
				// Determine traffic file and measuring interval
				DateFormat dfm = new SimpleDateFormat ("");
				String cn = StringUtil.orDefault (
					configPath + "_" + dfm.format (new Date ()), "");

				// Search an unused filename
				String FILE_EXT = ".csv";
				File file = new File (homeDir, "" + cn + FILE_EXT);
				int extra = 2;
				while (file.exists () && (extra < 100))
				{
					file = new File (
							homeDir,
							"" + cn + "_" + extra + FILE_EXT);
					++extra;
				}

				// Open the file and start the measuring process
				timeFormat = DateFormat.getTimeInstance ();
				trafficFile = file;
				trafficLog = new PrintStream (new FileOutputStream (file));
				int val = getInt ("MEASURETRAFFICTIME", -1);
				int DEFAULT_TRAFFIC_MEASURING_INTERVAL = 60000;
				trafficInterval = val > 0 ? val * 1000 : DEFAULT_TRAFFIC_MEASURING_INTERVAL;
			} catch (IOException e)
			{
				reportError ("Error opening traffic file: " + e);
			}
		}
	}


	/**
	 * Returns whether smart adjustment is enabled for the given option,
	 * with the default flag as default.
	 *
	 * @see #adjustmentDefault
	 */
	public final boolean isEnabled (String name)
	{
		if (adjustmentFlags != null)
		{
			Integer val = (Integer) adjustmentFlags.get (name);
			if (val != null)
			{
				if ( (val.intValue () & 1) != 0)
				{
					return true;
				} else
				{
					return false;
				}
			}
		}
		return adjustmentDefault;
	}


	/**
	 * Returns whether the smart adjustment feature applies to the given
	 * option name.
	 */
	public final boolean isAllowed (String name)
	{
		if (adjustmentFlags != null)
		{
			Integer val = (Integer) adjustmentFlags.get (name);
			if (val != null)
			{
				int flag = val.intValue ();
				if ( (flag & 2) != 0)
				{
					return false;
				} else
				{
					if ( (flag & 1) != 0)
					{
						return true;
					} else
					{
						return false;
					}
				}
			}
		}
		return adjustmentDefault;
	}


	/**
	 * Returns whether the forced flag is set on the given property.
	 */
	public final boolean isForced (String name)
	{
		if (adjustmentFlags != null)
		{
			Integer val;
			if ( (val
							= (Integer) adjustmentFlags.get (name)) != null)
			{
				if ( (val.intValue () & 4) != 0)
				{
					return true;
				} else
				{
					return false;
				}
			}
		}
		return false;
	}


	/**
	 * Returns the allowed parameter-list values for the given option name.
	 *
	 * @return the parameter-list values for the given option name, or
	 * <code>null</code> if all is allowed (no restriction).
	 * If an empty value is allowed, a <code>null</code> entry is
	 * prepended.
	 */
	final String[] getAdjustmentValues (String name)
	{
		// Extract the value of the input property
		if (adjustmentValues == null)
		{
			return null;
		}
		String[] result;
		if ((result
			= (String[]) adjustmentValues.get (name)) == null)
		{
			return null;
		}

		// See whether we need to prepend an empty element
		boolean missing = false;
		if (adjustmentFlags != null)
		{
			Integer val;
			if ( (val
							= (Integer) adjustmentFlags.get (name)) != null)
			{
				if ( (val.intValue () & 8) != 0)
				{
					missing = true;
				}
			}
		}
		if (missing)
		{
			String[] array2 = new String [result.length + 1];
			System.arraycopy (result, 0, array2, 1, result.length);
			result = array2;
		}

		return result;
	}


	/**
	 * Matches the given option value against the allowed
	 * values reported by {@link #getAdjustmentValues}.
	 *
	 * @param name the property name
	 * @param value the parameter-list value to match
	 * @param ignoreCase <code>true</code> to ignore case, otherwise <code>false</code>
	 * @return the result of the comparison
	 * @see #adjustmentValues
	 */
	final boolean matchesValue (
		String name, String value, boolean ignoreCase)
	{
		String[] array = getAdjustmentValues (name);
		return containsValue (array, value, ignoreCase);
	}


	/**
	 * Matches the given string against the elements in the input array.
	 *
	 * @param array the list to be checked (may be <code>null</code>)
	 * @param value the value to match
	 * @param ignoreCase set to <code>true</code> if case can be ignored
	 * @return <code>true</code> if the value is matched to at least one element in <code>array</code>
	 */
	static boolean containsValue (
		String[] array, String value, boolean ignoreCase)
	{
		// If the array is null, consider the value valid
		if (array == null)
		{
			return true;
		}

		// If the first element is null, also assume that the value is valid
		if ( (array.length > 0)
			&& (array [0] == null))
		{
			return true;
		}

		if (value == null)
		{
			// Consider a missing value equal to empty
			value = "";
		}

		// Scan the list until either the value has been found,
		// or no more elements are available
		if ( !ignoreCase)
		{
			return (StringUtil.indexOf (array, value) < 0)
						 ? false
						 : true;
		}
		for (int n = 0; n < array.length; ++n)
		{
			if (StringUtil.canonical (array [n]).equalsIgnoreCase (
				value))
			{
				return true;
			}
		}

		// If no matching value had been found, then consider the value as invalid
		return false;
	}


	/**
	 * Checks if an integer value is contained by the given list.
	 *
	 * @param array the list to check
	 * @param value the value to match
	 */
	static boolean containsInt (String[] array, int value)
	{
		return containsValue (array, Integer.toString (value), false);
	}


	/**
	 * Tests whether a test value is matched by an array of string values, ignoring case.
	 *
	 * @param values the value list to be matched; if its first element is <code>null</code>,
	 * the value is allowed
	 * @param value the string value to check
	 * @return <code>true</code> if the same value is found in the list
	 */
	static boolean containsString (String[] values, String value)
	{
		return containsValue (values, value, true);
	}


	/**
	 * Checks the validity of a given property list while interpreting
	 * the result as a list of input values for a property.
	 *
	 * @param list the property list to check
	 * @return <code>true</code> if the input array contents is considered to be valid
	 */
	static boolean isValidList (String[] list)
	{
		// See if the list is valid
		if ( (list == null)
			|| ( (list.length != 0)
			&& (list [0] == null)))
		{
			return false;
		} else
		{
			return true;
		}

	}

	public final Hashtable getTable ()
	{
		return super.getTable ();
	}

	public final String putString (String key, String value)
	{
		String result = super.putString (key, value);

		// Trace property changes
		TraceWriter tw;
		if ( (tw = traceLog) != null)
		{
			if ( !StringUtil.equalsNullable (value, result))
			{
				tw.writeKeyValue ("hltc.options.change." + key, value);
			}
		}

		return result;
	}

	/**
	 * Detaches all server specific connection objects that no longer contain
	 * up-to-date values.
	 */
	public final void clear2 ()
	{
		// Reset objects that contain values valid only for the currently active connection
		resetCache ();
		if (redirector != null)
		{
			redirector.close ();
		}
		redirector = null;
		computerNameCache = null;
		displayLabel = null;
		handlers.removeAllElements ();
	}


	/**
	 * Prepares this object for de-initialization. Closes the trace and
	 * traffic files and drops the service host reference.
	 */
	final void release ()
	{
		// Release objects that depend on this object
		clear2 ();

		// Close trace file if opened
		if (traceLog != null)
		{
			try
			{
				traceLog.writeEnd ();
			} catch (IOException ignore)
			{
			}
		}
		if (traceStream != null)
		{
			try
			{
				traceStream.close ();
			} catch (IOException ignore)
			{
			}
		}

		// Close traffic log if opened and delete the file if nothing was recorded
		if (trafficLog != null)
		{
			// Write the last row
			if ( (bytesRead > 0)
				|| (bytesWritten > 0))
			{
				writeTrafficLine (trafficWindowStart, bytesRead, bytesWritten);
			}

			// Close file and remove it if empty
			trafficLog.close ();
			if (trafficWindowStart == 0)
			{
				trafficFile.delete ();
			}
		}

		// Reset all references
		serviceHost = null;
	}


	/**
	 * Resets the load balancer state.
	 */
	final void resetCache ()
	{
		// Remove load balancer reference and stop it when needed
		if (stateCache != null)
		{
			stateCache.cancel ();
		}
		stateCache = null;
		stateCacheReady = false;
	}


	/** Returns the connection configuration file URL. */
	final URL getConfigUrl ()
	{
		return configUrl;
	}


	/** Returns the name of the current configuration. */
	final String getConfigName ()
	{
		return get ("CONFIGNAME");
	}


	/**
	 * Opens an arbitrary file that is relative to the config file
	 * load location.
	 *
	 * @param name the name of the file to open
	 * @return an input stream to read from the file
	 * @throws Exception if the file cannot be opened
	 */
	final InputStream openConfigStream (String name)
	throws Exception
	{
		final WebResLibraryManager config = serviceHost.getConfig ();
		return config.openResource (name);
	}


	/** Returns whether a configuration URL is present. */
	final boolean hasConfigUrl ()
	{
		return (configUrl != null);
	}


	/** Returns <code>true</code> if beta test is requested. */
	final boolean isBetaTest ()
	{
		return getBoolean ("BETATEST", false);
	}


	/**
	 * Returns the home directory.
	 */
	final String getHomeDir ()
	{
		return homeDir;
	}


	final WebResLibraryManager getResourceStore ()
	{
		return serviceHost.getConfig ();
	}


	final void setLocalAddress (InetAddress addr)
	{
		this.localAddress = addr;
	}


	/**
	 * Returns the current local address, IPv4 only. Returns a zero length
	 * address if the current local address cannot be determined.
	 */
	final byte[] getLocalAddressBytes ()
	{
		if (localAddress == null)
		{
			try
			{
				localAddress = InetAddress.getLocalHost ();
			} catch (UnknownHostException ignore)
			{
				return new byte [0];
			}
		}
		byte[] addr = localAddress.getAddress ();
		int IPV4_ADDRESS_LEN = 4;
		if (addr.length != IPV4_ADDRESS_LEN)
		{
			return new byte [0];
		}
		return addr;
	}


	/**
	 * Returns the caption used to display the connection's target.
	 *
	 * @return the display name, or <code>null</code> if the target
	 * should not be displayed at all
	 */
	final String getDisplayName ()
	{
		String name;
		if ((name = get ("DISPLAYNAME")) == null)
		{
			name = getDisplayTarget ();
		}
		return name;
	}


	/**
	 * Constructs the public title of a competely configured connection.
	 */
	final String buildWindowTitle (Rdpext1Connection client)
	{
		// Compose window title. Start with target display name
		String fullName = "";
		String target;
		if ( (target = getDisplayName ()) != null)
		{
			fullName = target + "";
		}

		// Prefix the edited name, or else the configuration name
		String edName;
		if ( (edName = get ("DISPLAYEDNAME")) == null)
		{
			edName = get ("CONFIGNAME");
		}
		if (edName.length () > 0)
		{
			fullName = edName + ": " + fullName;
		}

		// If a title is present, append it
		String feature;
		if ( (feature = get ("TITLE")) != null)
		{
			fullName = fullName + " - " + feature;
		}

		// Append routing and tracing flags
		if (ConnectionRouter.isWspConnection (this)
			|| client.getSelectedProtocol () != 0)
		{
			fullName = fullName + " - " + HltcSettings.ROUTED_TITLE;
		}
		if (hasTraceWriter ())
		{
			// Append flag saying that tracing is active for the current session
			fullName = fullName + " - " + HltcSettings.TRACE_TITLE;
		}

		return fullName;
	}


	/**
	 * Returns the target shown to the user, or <code>null</code> if
	 * the target should not be disclosed.
	 */
	final String getDisplayTarget ()
	{
		// Check whether this target should be hidden
		if (isSetToNo ("DISPLAYIP"))
		{
			return null;
		}

		// Use preconstructed display target, if present
		String result;
		if ((result = get ("_displaytarget")) != null)
		{
			return result;
		}

		// Use RDP target if specified, else the server address
		if ((result = getNonEmpty ("RDPTARGETNAME", null)) == null)
		{
			result = get ("IPADDRESS");
		}
		return result;
	}


	/**
	 * Converts the current keyboard layout name to an equivalent RDP standard
	 * layout. If no layout code can be found, 1033 (US English) is used.
	 *
	 * @param codeBuffer an integer array in which the RDP keyboard layout code is
	 * stored at entry zero, followed by further input codes at entries one to three
	 * @param osLayoutId an array to receive the IME file name at entry zero
	 * @param loadedLibs passed to the Linux / UNIX keyboard layout detection
	 * @return the keyboard layout name
	 */
	final String resolveKeyboardLayout (
		final int[] codeBuffer, final String[] osLayoutId,
		final Vector loadedLibs)
	{
		String canonicalId; // canonical keyboard layout name

		// Initialize input locale and system to "unsupported"
		codeBuffer [0] = -1;
		codeBuffer [1] = -1;

		// See whether the user had chosen a particular layout
		final String layoutName
			= getOrDefault ("KEYBOARDLAYOUT", "default").toLowerCase ();
		final boolean isDefault = layoutName.equals ("default");

		canonical:
		{
			if (SystemInfo.isWindows ()
				&& jilhinput.isKeyboardLayoutAvailable (this, codeBuffer))
			{
				// See if the user had specified a particular layout
				if (isDefault)
				{
					// Use the standard mapping table to resolve the layout
					String code = "" + ( (char) codeBuffer [0]);
					if ((codeBuffer [0] & 0xFFFF0000) != 0)
					{
						code = ( (char) (codeBuffer [0] >>> 16)) + code;
					}
					String hexCode;
					if ((hexCode
									= StringUtil.lookupKey (hexLayoutCodes, code)) != null)
					{
						canonicalId = hexCode;
						break canonical;
					}

					// Result is unsupported
					reportError ("Unsupported system keyboard layout 0x"
						+ Integer.toHexString (codeBuffer [0]));
				}
			}
			else
			{
				codeBuffer [1] = -1;
				codeBuffer [2] = -1;
				codeBuffer [3] = 12;
			}

			// The current keyboard layout has not yet been found
			// set unsupported value
			codeBuffer [0] = -1;

			if (isDefault)
			{
				// Try the Mac OS keyboard layout
				final c_macjni macJni = this.getMacJni ();
				String layoutId = null;
				int[] kbdType = null;
				if ((macJni != null)
					&& ((layoutId
							= c_macjni.readLayoutId (kbdType = new int [1])) != null))
				{
					String layout;
					switch (kbdType [0])
					{
					case 1:
						if ((layout
										= StringUtil.lookupValue (macLayoutIds, layoutId)) != null)
						{
							canonicalId = layout;
							break canonical;
						}
						reportError ("Unsupported TIS system keyboard layout "
							+ layoutId);
						break;

					case 0:
						if ((layout
										= StringUtil.lookupValue (layoutDisplayNames, layoutId)) != null)
						{
							canonicalId = layout;
							break canonical;
						}
						reportError ("Unsupported KL system keyboard layout "
							+ layoutId);
						break;

					default:
						break;
					}
				}

				// See if there is a layout name provided by the linux launch code
				String layoutName0;
				if (SystemInfo.isUnixOrLinux ()
					&& (layoutName0
									= X11KeyboardDetector.getKeyboardLayout (
										linuxJni, loadedLibs, traceLog)) != null)
				{
					String layout;
					if ((layout
									= StringUtil.lookupKey (layoutLanguages, layoutName0)) != null)
					{
						canonicalId = layout;
						break canonical;
					}
					reportError ("Unsupported system keyboard layout "
						+ layoutName0);
				}
			} else
			{
				// Use the mapping table to resolve the layout
				String hexCode;
				if ((hexCode
								= StringUtil.lookupValue (hexLayoutCodes, layoutName)) != null)
				{
					codeBuffer [0] = layoutCodeOf (hexCode);
					canonicalId = layoutName;
					break canonical;
				}
			}

			// Get the system's current locale
			Locale currentLocale = Locale.getDefault ();
			String country = currentLocale.getCountry ()
				.toUpperCase ();
			String lang = currentLocale.getLanguage ()
				.toLowerCase ();

			// set the layout name according to the country of current java locale
			// first try country-specific locale ids
			if (country.equals (""))
			{
				canonicalId = "german";
			} else
			{
				if (country.equals ("") || country.equals (""))
				{
					canonicalId = "";
				} else
				{
					if (country.equals (""))
					{
						canonicalId = "french";
					} else
					{
						if (country.equals (""))
						{
							canonicalId = "";
						} else
						{
							if (country.equals (""))
							{
								canonicalId = "belgian";
							} else
							{
								if (country.equals (""))
								{
									canonicalId = "swissgerman";
								} else
								{
									if (country.equals (""))
									{
										canonicalId = "swedish";
									} else
									{
										if (country.equals (""))
										{
											canonicalId = "spanish";
										} else
										{
											if (country.equals (""))
											{
												canonicalId = "portuguese";
											} else
											{
												if (country.equals (""))
												{
													canonicalId = "norwegian";
												} else
												{
													if (country.equals (""))
													{
														canonicalId = "polish";
													} else
													{
														if (country.equals (""))
														{
															canonicalId = lang.equals ("")
																		 ? "frenchcanadian"
																		 : "australian";
														} else
														{
															if (country.equals (""))
															{
																canonicalId = "australian";
															} else
															{
																if (country.equals (""))
																{
																	canonicalId = "romanian";
																} else
																{
																	if (country.equals (""))
																	{
																		canonicalId = "croatian";
																	} else
																	{
																		if (country.equals (""))
																		{
																			canonicalId = "finnish";
																		} else
																		{
																			if (country.equals (""))
																			{
																				canonicalId = "dutch";
																			} else
																			{
																				if (country.equals (""))
																				{
																					canonicalId = "danish";
																				} else
																				{
																					if (country.equals (""))
																					{
																						canonicalId = "italian";
																					} else
																					{
																						if (country.equals (""))
																						{
																							canonicalId = "slovak";
																						} else
																						{
																							if (country.equals (""))
																							{
																								canonicalId = "slovenian";
																							} else
																							{
																								if (country.equals (""))
																								{
																									canonicalId = "hungarian";
																								} else
																								{
																									if (country.equals (""))
																									{
																										canonicalId = "czech";
																									} else
																									{
																										if (country.equals (""))
																										{
																											canonicalId = "icelandic";
																										} else
																										{
																											if (country.equals (""))
																											{
																												canonicalId = "japanese";
																											} else
																											{
																												if (country.equals (""))
																												{
																													canonicalId = "korean";
																												} else
																												{
																													if (country.equals (""))
																													{
																														canonicalId = "chinese";
																													} else
																													{
																														// now try the language
																														if (lang.equals (""))
																														{
																															canonicalId = "german";
																														} else
																														{
																															if (lang.equals (""))
																															{
																																canonicalId = "french";
																															} else
																															{
																																if (lang.equals (""))
																																{
																																	canonicalId = "chinese";
																																} else
																																{
																																	canonicalId = "";
																																}
																															}
																														}
																													}
																												}
																											}
																										}
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// The canonical name is now known
		if (canonicalId.equals ("flemish"))
		{
			canonicalId = "belgian";        // flemish and belgian are mapped
		}

		// If the code value has not yet been assigned, assign it now
		if (codeBuffer [0] == -1)
		{
			String hexCode;
			if ((hexCode
							= StringUtil.lookupValue (hexLayoutCodes, canonicalId)) != null)
			{
				codeBuffer [0] = layoutCodeOf (hexCode);
			} else
			{
				canonicalId = "";
				codeBuffer [0] = 1033;
			}   // US English
		}

		// Resolve the layout code to an IME file name
		String ime;
		if (SystemInfo.isWindows ())
		{
			ime = jilhinput.getImeFile (this, codeBuffer [0]);
		} else
		{
			ime = null;
		}

		// Set the default input codes and IME for the language
		if (canonicalId.equals ("japanese"))
		{
			if (codeBuffer [1] == -1)
			{
				codeBuffer [1] = 7;
				codeBuffer [2] = 2;
			}
		}
		else if (canonicalId.equals ("japanese_ime"))
		{
			if (codeBuffer [1] == -1)
			{
				codeBuffer [1] = 7;
				codeBuffer [2] = 2;
			}
			if (ime == null)
			{
				ime = "";
			}
		} else if (canonicalId.equals ("korean"))
		{
			if (codeBuffer [1] == -1)
			{
				codeBuffer [0] = 0xe0010412;
				codeBuffer [1] = 8;
				codeBuffer [2] = 6;
			}
			if (ime == null)
			{
				ime = "";
			}
		} else if (canonicalId.equals ("chinese"))
		{
			if (codeBuffer [1] == -1)
			{
				codeBuffer [1] = 4;
				codeBuffer [2] = 0;
			}
			if (ime == null)
			{
				ime = "pintlgnt.ime";
			}
		} else    // all other languages
		{
			if (codeBuffer [1] == -1)
			{
				codeBuffer [1] = 4;
				codeBuffer [2] = 0;
			}
		}

		osLayoutId [0] = (ime != null) ? ime : "";
		return canonicalId;
	}


	/**
	 * Converts a 16- or 32-bit string to a 32-bit Windows keyboard layout code.
	 * The input string may be either of 1 character (as returned if the number of
	 * used bits is 0 ... 16) or 2 characters (17 ... 32 used bits).
	 */
	private static int layoutCodeOf (String hexCode)
	{
		int result = hexCode.charAt (0);
		if (hexCode.length () > 1)
		{
			result = result << 16 | hexCode.charAt (1);
		}
		return result;
	}


	/**
	 * Returns the entry of <code>layoutLanguages</code> that belongs to the
	 * given layout name.
	 */
	static String layoutLanguageOf (String layoutName)
	{
		return StringUtil.lookupValue (layoutLanguages, layoutName);
	}


	/**
	 * Returns the computer name. Uses the COMPUTERNAME option if set, else
	 * the system computer name, else the local host name. The result is cached.
	 *
	 * @return the effective computer name
	 */
	final String getComputerName ()
	{
		// Check if we have a cached value available
		if (computerNameCache != null)
		{
			return computerNameCache;
		}

		// Use any manually set computer name if present
		String name;
		if (((name = getOrDefault (
					"COMPUTERNAME", "")).length () == 0)
			|| name.equals ("*COMPUTERNAME*"))
		{
			if (winJni != null)
			{
				name = winJni.getComputerName ();
			}
			if ((name == null) || (name.length () == 0))
			{
				// Fall back to the host name of the JVM run time
				try
				{
					InetAddress ia = InetAddress.getLocalHost ();
					name = ia.getHostName ();
					String ipAdr = ia.getHostAddress ();
					String dom;
					int index;

					// If getHostName() returned the IP address, keep it as it is
					if ( !ipAdr.equals (name))
					{
						// Try to remove the domain segment from the name
						if (((dom
										= StringUtil.domainOf (name)) != null)
									&& (dom.length () > 0))
						{
							index = name.length () - dom.length () - 1;
							if (index >= 0)
							{
								name = name.substring (0, index);
							}
						}
					}

					// Take the IP address, if no name is available
					if (name.length () == 0)
					{
						name = ipAdr;
					}
				} catch (UnknownHostException ignore)
				{
					// Assign well-known name for local host address
					name = "localhost";
				}
			}
		}
		computerNameCache = name;

		return name;
	}


	/**
	 * Returns the client name as given in the options, or the computer name
	 * in upper case.
	 */
	final String getClientName ()
	{
		String name;
		if ((name = getNonEmpty ("CLIENTNAME", null)) != null)
		{
			return name;
		}
		return getComputerName ().toUpperCase ();
	}


	/**
	 * Returns <code>RDPTARGETNAME</code> if set, else <code>IPADDRESS</code>.
	 */
	final String getRdpTargetName ()
	{
		String name;
		if ((name = getNonEmpty ("RDPTARGETNAME", null)) != null)
		{
			return name;
		}
		name = getNonEmpty ("IPADDRESS", null);
		return name;
	}


	/**
	 * Returns the list of current RDP targets.
	 *
	 * @return the list from <tt>_rdp_target_names</tt>, else a list with the
	 * current target name, or <code>null</code> if no RDP host can be determined at all
	 */
	final String[] getRdpTargetNames ()
	{
		// Use already known values if available
		String result[], buffer;
		if ((result = ((buffer
						= get ("_rdp_target_names")) == null)
									 ? null
									 : StringUtil.split (buffer, ',')) != null)
		{
			return result;
		}

		// Use the current server as fallback
		if ((result = new String [] { getRdpTargetName () }
				)[0] == null)
		{
			return null;
		}
		return result;
	}


	/**
	 * Converts an audio quality option value to its numeric sampling rate values.
	 */
	static int[] parseAudioQuality (String audioQuality)
	{
		// Select quality from option
		audioQuality = (audioQuality != null) ? audioQuality.toLowerCase () : "auto";
		int rateMin, rateMax; // sampling rate settings to give as flags
		if (audioQuality.equals ("min"))
		{
			rateMin = 0;
			rateMax = 0;
		} else
		{
			if (audioQuality.equals (""))
			{
				rateMin = 0;
				rateMax = 8000;
			} else
			{
				if (audioQuality.equals ("medium"))
				{
					rateMin = 8001;
					rateMax = 22050;
				} else
				{
					if (audioQuality.equals ("high"))
					{
						rateMin = 22051;
						rateMax = 88200;
					} else
					{
						if (audioQuality.equals ("max"))
						{
							rateMin = 88201;
							rateMax = Integer.MAX_VALUE;
						} else
						{
							// Default: Out of bounds -> choose automatic levels
							rateMin = Integer.MAX_VALUE;
							rateMax = Integer.MAX_VALUE;
						}
					}
				}
			}
		}

		return new int[] { rateMin, rateMax };
	}


	/**
	 * Returns the connection specific Windows extension.
	 *
	 * @return an instance of <code>c_winjni</code>
	 */
	public final c_winjni getWinJni ()
	{
		return this.winJni;
	}


	/**
	 * Returns the connection specific Mac OS object.
	 *
	 * @return an instance of <code>c_macjni</code>
	 */
	public final c_macjni getMacJni ()
	{
		return macJni;
	}


	/**
	 * Returns the connection specific Linux / UNIX extension.
	 *
	 * @return an instance of <code>JSLinJni</code>
	 */
	public final JSLinJni getLinuxJni ()
	{
		return linuxJni;
	}


	/**
	 * Returns the first available native platform extension
	 * (Windows, Linux / UNIX, Mac OS), or <code>null</code> if there is none.
	 */
	public final EnvSource getEnvSource ()
	{
		if (winJni != null)
		{
			return winJni;
		} else
		{
			if (linuxJni != null)
			{
				return linuxJni;
			} else
			{
				if (macJni != null)
				{
					return macJni;
				} else
				{
					return null;
				}
			}
		}
	}


	/**
	 * Returns an identifying string that can be prepended to error messages.
	 *
	 * @return <code>null</code> if our caller has to tag its own error messages.
	 */
	final String getDisplayLabel ()
	{
		return displayLabel;
	}


	/**
	 * Sets an identifying string that can be prepended to error messages.
	 *
	 * @param displayLabel <code>null</code> if our caller has to tag its own error messages
	 */
	final void setDisplayLabel (String displayLabel)
	{
		this.displayLabel = displayLabel;
	}


	/**
	 * Returns the current load balancer. If there is none it will be created.
	 *
	 * @return the load balancer
	 */
	final LoadBalancer getStateCache ()
	{
		if ( !stateCacheReady)
		{
			stateCache = LoadBalancer.create (this);
			stateCacheReady = true;
		}
		return stateCache;
	}


	/**
	 * Returns the load balancer if one already exists. This
	 * method does not perform initialisation.
	 *
	 * @return the load balancer, or <code>null</code> if currently none is available
	 */
	final LoadBalancer peekStateCache ()
	{
		return stateCache;
	}


	/**
	 * Returns the existing ConnectionRouter, or creates a new one if not
	 * already present.
	 */
	final ConnectionRouter getRedirector ()
	{
		if (redirector == null)
		{
			redirector = new ConnectionRouter (this);
		}
		return redirector;
	}


	/**
	 * Sets the connection specific event handler.
	 */
	final void setEventHandler (DeviceRedirector eventHandler)
	{
		this.eventHandler = eventHandler;
	}


	/**
	 * Returns the connection specific event handler.
	 */
	final DeviceRedirector getEventHandler ()
	{
		return eventHandler;
	}


	final void setSessionCallback (RdpClipboard cb)
	{
		this.sessionCallback = cb;
	}


	/**
	 * Returns the object set with {@link #setSessionCallback}.
	 */
	final RdpClipboard getSessionCallback ()
	{
		return sessionCallback;
	}

	final void setFeature (int feature, int level)
	{
		// Trace the feature setting
		TraceWriter tw;
		if ((tw = traceLog) != null)
		{
			// Create name for feature
			String featureName;
			switch (feature)
			{
			case 0:
				featureName = "clipboard";
				break;
			case 1:
				featureName = "";
				break;
			case 2:
				featureName = "twain";
				break;
			case 3:
				featureName = "smartcard";
				break;
			case 4:
				featureName = "";
				break;
			case 5:
				featureName = "";
				break;
			case 6:
				featureName = "truewin";
				break;
			case 7:
				featureName = "sysevents";
				break;
			case 8:
				featureName = "";
				break;
			case 9:
				featureName = "audio";
				break;
			default:
				featureName = "unknown" + feature;
				break;
			}

			// Create name for level
			String levelName;
			switch (level)
			{
			case 0:
				levelName = "inactive";
				break;
			case 1:
				levelName = "no support";
				break;
			case 2:
				levelName = "partial support";
				break;
			case 3:
				levelName = "full support";
				break;
			default:
				levelName = "unknown" + level;
				break;
			}

			// Write trace event
			tw.writeKeyValue ("hob.feature." + featureName, levelName);
		}

		featureLevels [feature] = level;
	}


	final int getFeature (int feature)
	{
		return featureLevels [feature];
	}


	/**
	 * Sets the connection tag used to identify the connection in log entries.
	 *
	 * @param sessionTag the identification label for tracing, or <code>null</code> to disable
	 */
	final void setSessionTag (String sessionTag)
	{
		this.sessionTag = sessionTag;
	}


	/**
	 * Returns the connection tag.
	 *
	 * @return the current connection's identification label
	 */
	final String getSessionTag ()
	{
		return sessionTag;
	}

	/**
	 * Registers a handler for channels.
	 *
	 * @param id the name of the handler; an identifier to lookup
	 *		the handler at <code>findHandler</code>
	 * @param handler the handler to be registered
	 */
	final void registerHandler (
		final String id, final ChannelRegistry handler)
	{
		Pair entry = new Pair (id, handler);
		handlers.addElement (entry);
	}

	/**
	 * Retrieves the handler with the specified name.
	 *
	 * @param id the name of the requested handler, as given at
     *		<code>registerHandler</code>
	 * @return the handler, or
	 *		<code>null</code> if there is no handler for the specified name
	 */
	final ChannelRegistry findHandler (final String id)
	{
		Pair entry = new Pair (id, null);
		int handle;
		return ((handle = handlers.indexOf (entry)) < 0)
			? null :
			 ((ChannelRegistry) ((Pair) handlers.elementAt (handle)).getSecond ());
	}


	/**
	 * Finds an appropriate handler entry for an RDP channel.
	 * If no valid entry exists, <code>null</code> is returned.
	 *
	 * @param channel the type of channel to search for
	 * @param params the properties to match against
	 * @param category the category of handlers to search, or
     *		<code>null</code> to search all handlers
	 * @return the requested entry, or
     *		<code>null</code> if no valid entry exists
	 */
	final ChannelBase findEntry (
		final int channel, final ParamTable params, final String category)
	{
		// Check if there is a handler present for the explicitly specified category
		if (category != null)
		{
			final String id = category.toLowerCase ();
			ChannelRegistry handler;
			return ((handler = findHandler (id)) == null)
				? null : handler.findEntry (channel, params);
		}

		// Search for an appropriate device
		final int HL = handlers.size ();
		for (int j = 0; j < HL; ++j)
		{
			Pair handler = (Pair) handlers.elementAt (j);
			ChannelRegistry pool = (ChannelRegistry) handler.getSecond ();
			ChannelBase dev = pool.findEntry (
				channel, params);
			if (dev != null)
			{
				return dev;
			}
		}

		// No matching device found
		return null;
	}


	/**
	 * Tries to find an exclusive device for a given name in all
	 * registered handlers.
	 *
	 * @param name the device identifier for which to perform the lookup
	 * @return <code>true</code> if an exclusive device was found and added
	 * to its handler
	 */
	final boolean dispatchToHandlers (final String name)
	{
		final int HL = handlers.size ();
		for (int j = 0; j < HL; ++j)
		{
			Pair handler = (Pair) handlers.elementAt (j);
			ChannelRegistry pool = (ChannelRegistry) handler.getSecond ();
			DriveRedirector dev = pool.lookup (
				name, true);
			if ( (dev != null)
				&& dev.isExclusive ())
			{
				pool.addEntry (dev);
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns the automatic drive mapping rule.
	 *
	 * @return value according to the parameter <tt>TWAUTOMAPDRIVE</tt> if
	 * valid, else a value derived from parameter <tt>AUTOLDM</tt>
	 */
	final String getAutoMapDriveRule ()
	{
		String result = getOrDefault ("TWAUTOMAPDRIVE", "").toLowerCase ();
		if (result.equals ("never") || result.equals ("")
			|| result.equals ("always"))
		{
			return result;
		}

		// Obtain value of auto LDM if present
		if (equalsValue ("AUTOLDM", ""))
		{
			return "never";
		} else
		{
			return "";
		}
	}


	/**
	 * Returns the automatic drive mapping rule for clipboard transfers.
	 *
	 * @return value according to the parameter <tt>CLIPBOARDAUTOMAPDRIVE</tt> if
	 * valid, else a value derived from parameter <tt>AUTOLDM</tt>
	 */
	final String getClipboardAutoMapRule ()
	{
		String result = getOrDefault ("CLIPBOARDAUTOMAPDRIVE", "").toLowerCase ();
		if (result.equals ("never") || result.equals ("always"))
		{
			return result;
		}

		// get LDM auto mapping and look for a match
		if (equalsValue ("AUTOLDM", ""))
		{
			return "never";
		} else
		{
			// the default is "always"
			return "always";
		}
	}


	/**
	 * Resolves the specified location (interpreted as either file name
	 * or path) to a share path. If no device matches, a temporary device is created
	 * unless <code>temporaryOnly</code> is set.
	 *
	 * @param canonicalPath the path to be resolved
	 * @param sharePath the local path for a new temporary share
	 * or <code>null</code> for the default
	 * @param handlerId the name of the category of handlers
	 * to search, or <code>null</code> to search all handlers
	 * @param temporaryOnly <code>true</code> to only search existing devices
	 * @return the UNC path, or <code>null</code> if the given path cannot be shared
	 */
	final String resolveSharePath (
		final String canonicalPath, final String sharePath, final String handlerId,
		final boolean temporaryOnly)
	{
		final String canonical = FileIoPlatform.canonicalPath (new File (canonicalPath));

		// Search the existing devices
		final int HL = handlers.size ();
		for (int j = 0; j < HL; ++j)
		{
			Pair handler = (Pair) handlers.elementAt (j);
			String cdev;
			DriveRedirector dev;
			if (((handlerId != null) && !handlerId.equals (handler.getFirst ()))
						|| ( (dev = ((ChannelRegistry) handler.getSecond ()).lookup (canonical, false)) ==
								null))
			{
				continue;
			}
			cdev = toUncPath (dev, canonical);
			if (cdev != null)
			{
				return cdev;
			}
		}

		if (temporaryOnly)
		{
			return null;
		}

		// Prepare device creation options
		ParamMap opts = new ParamMap (16);

		String localPath = sharePath;
		if (localPath == null)
		{
			// Use the root of the path, else the directory of the file
			File pf;
			if ( (pf = FileIoPlatform.rootOf (new File (canonical))
					) == null)
			{
				pf = new File (canonical);
				if (pf.isFile ())
				{
					String ancestor;
					if ( (ancestor = pf.getParent ()) == null)
					{
						return null;
					}
					pf = new File (ancestor);
				}

			}
			localPath = pf.getPath ();                                       // local path
		}
		opts.putString ("LOCALPATH", localPath);
		opts.putBoolean ("READACCESS", true);        // read access is requested
		opts.putBoolean ("WRITEACCESS", true);       // ... and write access
		opts.putBoolean ("", false);
		opts.putString ("CASESENSITIVE", "SYSTEM");
		opts.putInt ("CASETYPE", 0);
		opts.putBoolean ("STRICTCASESENSITIVITY", isSetToYes ("LDMSTRICTCASESENSITIVITY"));
		opts.putBoolean ("TEMPORARY", true);         // temporary device

		// Create file system device
		DriveRedirector dev;
		if ( (dev = (DriveRedirector) findEntry (
				5, opts, handlerId)
			) == null)
		{
			return null;
		}
		return toUncPath (dev, canonical);
	}


	/**
	 * Converts a local file system location to a path relative to the
	 * root of the given device, using backslashes.
	 *
	 * @param dev the device being used
	 * @param path the location, must be a canonical
	 * representation using the platform dependent filename separator
	 * @return the relative path, starting with a backslash
	 */
	private static String relativeSharePath (
		DriveRedirector dev, final String path)
	{
		String drive = dev.getRootPath ();
		String devPath = path;
		if (!devPath.endsWith (File.separator))
		{
			devPath = devPath + File.separator;
		}
		devPath = devPath.substring (drive.length ());
		if (devPath.endsWith (File.separator))
		{
			devPath = devPath.substring (0, devPath.length () - 1);
		}
		devPath = devPath.replace (File.separatorChar, '\\');
		if ( (devPath.length () == 0)
			|| (devPath.charAt (0) != '\\'))
		{
			devPath = "\\" + devPath;
		}
		return devPath;
	}


	/**
	 * Converts a local file system path to an absolute drive designation of the
	 * form "<tt>drive:\path</tt>".
	 *
	 * @param dev the device being used
	 * @param path the location, must be a canonical
	 * representation using the platform dependent filename separator
	 * @return the converted path
	 */
	static String toDrivePath (DriveRedirector dev, String path)
	{
		return dev.getDriveName ()
			 + ':'
			 + relativeSharePath (dev, path);
	}


	/**
	 * Converts a local file system path to an UNC path (Universal Naming Convention).
	 *
	 * @param dev the device being used
	 * @param path the location, must be a canonical
	 * representation using the platform dependent filename separator
	 * @return the converted path
	 */
	private static String toUncPath (DriveRedirector dev, String path)
	{
		return "\\\\"
			 + dev.getProtocolName ()
			 + "\\"
			 + dev.getDriveName ()
			 + relativeSharePath (dev, path);
	}


	public static RegistryBase getDefaultInstance (boolean privileged)
	throws KeyException, IOException, InterruptedException
	{
		return ClientSession.createRegistry (privileged);
	}

	public final RegistryBase openRegistry (boolean privileged)
	throws KeyException, IOException, InterruptedException
	{
		return serviceHost.openRegistry (privileged);
	}


	public final WinRegistry getWinRegistry ()
	throws KeyException, IOException, InterruptedException
	{
		return serviceHost.openWinRegistry (true);
	}


	public final String readConfigValue (String name)
	throws SecurityException, IOException
	{
		return serviceHost.readConfigValue (name);
	}


	public final boolean hasNativeLibrary (String name)
	throws SecurityException, UnsatisfiedLinkError
	{
		return serviceHost.hasNativeLibrary (name);
	}

	public final boolean initAudioMms ()
	{
		return serviceHost.initAudioMms ();
	}

	final InputStream openResource (String name, boolean local)
	{
		try
		{
			if (local)
			{
				Class c = (resourceClass == null)
						  ? ( (resourceClass
			    = loadClass (""))
			)
						  : resourceClass;
				return c.getResourceAsStream ("/"
					+ name);
			} else
			{
				return serviceHost.getConfig ().openResource (
					name);
			}
		} catch (Exception e)
		{
			return null;
		}
	}


	final ClientSession getServiceHost ()
	{
		return serviceHost;
	}


	/**
	 * Gives the desired trace detail.
	 *
	 * @return the trace level
	 */
	final int getTraceLevel ()
	{
		return getInt ("TRACELEVEL", 0);
	}


	/**
	 * Returns whether tracing is active.
	 */
	public final boolean hasTraceWriter ()
	{
		return (traceLog != null);
	}


	/**
	 * Returns the current trace writer. Call <code>hasTraceWriter()</code>
	 * before using the result.
	 *
	 * @return the valid trace writer, or <code>null</code> if tracing is off
	 */
	public final TraceWriter getTraceWriter ()
	{
		return traceLog;
	}


	/**
	 * Adds tracing capabilities to the given input stream.
	 */
	final InputStream wrapInputStream (InputStream in, int level)
	{
		return new TraceInputStream (in, traceLog, level);
	}


	/**
	 * Adds tracing capabilities to the given output stream.
	 */
	final OutputStream wrapOutputStream (OutputStream out, int level)
	{
		return new TraceOutputStream (out, traceLog, level);
	}


	private void writeTrafficLine (
		long timestamp, int bytesRead, int bytesWritten)
	{
		String milliTime =
			timeFormat.format (new Date (timestamp));
		trafficLog.println (milliTime + ";" + bytesRead + ";" + bytesWritten);
	}


	/**
	 * Writes an arbitrary line into the CSV traffic file.
	 *
	 * @param type the string to print in the first column
	 * @param text the string to tag the line
	 */
	final void writeTrafficMarker (String type, String text)
	{
		if (trafficLog != null)
		{
			trafficLog.println (";;;#" + type + ";" + text);
		}
	}


	/** Returns <code>true</code> when measuring the amount of traffic. */
	final boolean hasTrafficLog ()
	{
		return (trafficLog != null);
	}


	final synchronized void recordTraffic (int count, boolean isRead)
	{
		long now = System.currentTimeMillis ();

		// Initialize last window time if flagged
		if (trafficWindowStart == 0)
		{
			trafficLog.println ("time;data read;data written");
			trafficWindowStart = now;
		}

		// Compute elapsed time and see if we have to flush data
		long diff = now - trafficWindowStart;
		if (diff < 0)
		{
			throw new Error ("bad timestamp");
		}

		int MSECS_IN_MINUTE = trafficInterval;
		if (diff >= MSECS_IN_MINUTE)
		{
			// Write current measuring window
			writeTrafficLine (
				trafficWindowStart, bytesRead, bytesWritten);

			// Write empty windows to the log and advance the window start
			trafficWindowStart += MSECS_IN_MINUTE;
			final long EARLIEST_FREE_WINDOW = now - MSECS_IN_MINUTE;
			while (trafficWindowStart < EARLIEST_FREE_WINDOW)
			{
				writeTrafficLine (trafficWindowStart, 0, 0);
				trafficWindowStart += MSECS_IN_MINUTE;
			}

			// Clear current window
			bytesRead = bytesWritten = 0;
		}

		// Record traffic for the current window
		if (isRead)
		{
			bytesRead += count;
		} else
		{
			bytesWritten += count;
		}
	}


	/**
	 * Adds traffic counting to the given input stream if traffic is measured.
	 */
	final InputStream wrapInputWithTraffic (InputStream in)
	{
		if (trafficLog != null)
		{
			return new CountingInputStream (this, in);
		} else
		{
			return in;
		}
	}

	/**
	 * Adds traffic counting to the given output stream if traffic is measured.
	 */
	final OutputStream wrapOutputWithTraffic (OutputStream out)
	{
		if (trafficLog != null)
		{
			return new CountingOutputStream (this, out);
		} else
		{
			return out;
		}
	}


	/**
	 * Writes a tracing line if tracing is activated.
	 *
	 * @param str the line to write
	 */
	public final void traceLine (String str)
	{
		TraceWriter tw;
		if ( (tw = traceLog) == null)
		{
			return;
		}
		tw.writeLine (str);
	}


	/**
	 * Prints an error line to the current tracing stream, if any, and
	 * to <code>System.err</code>.
	 *
	 * @param str the line to write
	 */
	public final void reportError (String str)
	{
		traceLine (str);
		System.err.println ("Error: " + str);
	}


	/**
	 * Prints the error message and the exception stack trace to the current
	 * trace, if any, and the message and exception to <code>System.err</code>.
	 *
	 * @param msg the message
	 * @param exc the throwable thrown, or <code>null</code> to omit it
	 */
	public final void reportError (String msg, Throwable exc)
	{
		String txt = msg;
		Throwable t = exc;
		TraceWriter tw;
		if ( (tw = traceLog) != null)
		{
			if (t != null)
			{
				txt += " (" + t.getLocalizedMessage () + ")\n"
					 + StringUtil.stackTraceOf (t);
			}
			tw.writeLine (txt);
		}
		if (exc == null)
		{
			System.err.println ("Error: " + msg);
		} else
		{
			System.err.println ("Error: " + msg + " (" + exc + ")");
		}
	}


	/** Returns <code>true</code> when the connection is to be established with load balancing. */
	final boolean isLoadBalancing ()
	{
		String type;
		return ( (type = getOrDefault ("CONNTYPE", "").toLowerCase ()
					).equals ("loadbalancing")

					|| type.equals ("wspsocks")
					|| type.equals (""));
	}


	/** Returns whether this configuration should do an automatic negotiation first. */
	final boolean needsNegotiation ()
	{
		return !autoDetect
					 && ( (adjustmentDefault)
							 || (adjustmentFlags != null
				&& !adjustmentFlags.isEmpty ()));
	}


	/** Returns <code>true</code> if this is a shared connection. */
	final boolean isSharedConnection ()
	{
		return sharedConnection;
	}


	/** Desired session desktop width. */
	final int getSessionWidth ()
	{
		return sessionWidth;
	}


	/** Desired session desktop height. */
	final int getSessionHeight ()
	{
		return sessionHeight;
	}


	/**
	 * Sets the operations to perform after the initial negotiation.
	 *
	 * @param flags the negotiation operation flags or zero
	 */
	final void setPendingFlags (final int flags)
	{
		pendingFlags = flags;
	}


	/**
	 * Obtains flags set with {@link #setPendingFlags}. The pending
	 * flags do not change unless <code>setPendingFlags</code> is called.
	 */
	final int getPendingFlags ()
	{
		return pendingFlags;
	}


	/**
	 * Sets the redirection state.
	 *
	 * @param state <code>true</code> to enable redirection, or <code>false</code> to reset it
	 */
	final void setRedirectEnabled (boolean state)
	{
		redirectEnabled = state;
	}


	/**
	 * Returns the redirection state.
	 */
	final boolean getRedirectEnabled ()
	{
		return redirectEnabled;
	}


	/**
	 * Updates the user ID and domain from the given credentials.
	 *
	 * @return <code>true</code> if the credentials have changed
	 */
	final boolean hasCredentials (
		final String user, final String domain)
	{
		String[] dst =
			new String [] { user, domain };
		FileIoPlatform.splitOnBackslash (user, dst);
		String person = dst [0];
		String loc = dst [1];

		// Accept the new properties if different from the current ones
		boolean modified = putChanged ("USERID", person);
		if (putChanged ("DOMAIN", loc))
		{
			modified = true;
		}

		return modified;
	}


	/**
	 * Stores the given list of security protocol types to negotiate.
	 * 
	 * @param protocolTypes an array of strings denoting the protocols
	 */
	private void parseSecurityProtocols (String[] protocolTypes)
	{
		for (int n = 0; n < protocolTypes.length; ++n)
		{
			// Split the current element into string tokens and parse it for security protocol
			// names; a mask value of zero is ignored, i. e. it is simply skipped
			String[] subpart = StringUtil.split (
				protocolTypes [n], '+');
			int mask = 0;
			for (int m = 0; m < subpart.length; ++m)
			{
				String name;
				if ( (name = subpart [m]).equals (""))
				{
					mask |= 1;
				} else
				{
					if (name.equals ("tls"))
					{
						mask |= 2;
					} else
					{
						if (name.equals ("credssp"))
						{
							mask |= 4;
						}
					}
				}
			}

			// A positive value has been obtained; add it to the input list of security protocols if the
			// same entry is not already present, and record it in the protocol types mask
			if (mask != 0)
			{
				Integer maskValue = new Integer (mask);
				if ( !securityProtocols.contains (maskValue))
				{
					securityProtocols.addElement (maskValue);
				}
				protocolMask |= mask;
			}
		}
	}


	/**
	 * Rebuilds the list of security protocols from the configuration.
	 */
	final void resetSecurityProtocols ()
	{
		// Internal reset method
		securityProtocols.removeAllElements ();
		protocolMask = 0;

		// Perform actual update
		String value = null;

		// Update internal copy with fresh property settings
		putString ("_rdp_protocol_flags", null);
		value = getOrDefault ("RDPSECURITYLAYER", "").toLowerCase ();
		parseSecurityProtocols (StringUtil.split (value, ','));

		// If the protocol list is still empty, use a default setup
		if (securityProtocols.isEmpty ())
		{
			int credFlags = 0;
			if ( (isSetToYes ("SINGLESIGNON")))
			{
				// Get currently active authentication flags, if any
				credFlags = this.getInt ("_useaccount_flags", 0);
			}

			// Choose the default protocol list
			String defaultProtocols;
			final int RDPNT_USE_CREDSSP = 0x40000000;
			if ( (credFlags & RDPNT_USE_CREDSSP) != 0)
			{
				defaultProtocols = "credssp,rdp+tls";
			} else
			{
				if (isSetToYes ("VERIFYLOGIN"))
				{
					defaultProtocols = "rdp+credssp,tls";
				} else
				{
					defaultProtocols = "rdp,credssp+tls";
				}
			}
			parseSecurityProtocols (StringUtil.split (defaultProtocols, ','));
		}
	}


	/**
	 * Removes the protocol types in the given mask from all entries of
	 * <code>securityProtocols</code>.
	 * 
	 * @param mask the protocol types to remove
	 * @return <code>true</code> if valid choices are remaining in <code>securityProtocols</code>,
	 * <code>false</code> otherwise
	 */
	final boolean applyProtocolMask (int mask)
	{
		// Erase all elements that have been excluded by the given mask
		Vector items = securityProtocols;
		for (int n = 0; n < items.size (); )
		{
			int protType;
			if (((
				protType = ( (Integer) items.elementAt (n)).intValue ()
					) & mask) != 0)
			{
				// The current element has the excluded protocol type; it is removed if the protocol 
				// type mask becomes zero because of that, or else it is replaced by a trimmed element
				int trim = protType & ~mask;
				if (trim == 0)
				{
					items.removeElementAt (n);
				} else
				{
					Integer maskValue = new Integer (trim);

					// If there is already an element with the same type mask
					// as the trimmed entry, remove the element.
					if ( !items.contains (maskValue))
					{
						// Save the trimmed element
						items.setElementAt (maskValue, n);
						++n;
					} else
					{
						items.removeElementAt (n);
					}
				}
			} else
			{
				++n;
			}
		}

		if ( !securityProtocols.isEmpty ())
		{
			return true;
		} else
		{
			return false;
		}
	}


	/**
	 * Returns one of the security protocols matching the type specified in a bitmask.
	 * Leading entries that do not match are removed.
	 * 
	 * @param protocolMask the protocol type mask to match
	 * @return the matching bits of the first protocol in <code>securityProtocols</code>
	 * matching the protocol mask, or <code>-1</code> if there is none
	 */
	final int firstProtocolFlag (int protocolMask)
	{
		// Examine all elements for the protocol mask bits
		for (Vector protocols = securityProtocols; !protocols.isEmpty (); )
		{
			int relevantProtocols;
			if ((
		(relevantProtocols =
			( (Integer)
				protocols.elementAt (0)
			).intValue () & protocolMask) != 0))
			{
				return relevantProtocols;
			} else
			{
				// Cut the element because it is not compatible to any of the given flags
				protocols.removeElementAt (0);
			}
		}

		// The given set of protocols cannot be matched with the parameter
		return -1;
	}


	/** Removes and returns the first protocol entry, or <code>-1</code> if there is none. */
	final int pollProtocol ()
	{
		final Vector protocols;

		return ((protocols = securityProtocols).isEmpty ())
					 ? -1
					 : ((Integer)
		   protocols.remove (0)
	). intValue ();
	}


	/**
	 * Converts a bitmask of security protocols to a description string.
	 */
	static String protocolFlagsToString (int flags)
	{
		String result = "";
		if ( (flags & 1) != 0)
		{
			result = StringUtil.joinWith (result, '+', "");
		}
		if ( (flags & 2) != 0)
		{
			result = StringUtil.joinWith (result, '+', "tls");
		}
		if ( (flags & 4) != 0)
		{
			result = StringUtil.joinWith (result, '+', "credssp");
		}
		if (result.length () != 0)
		{
			return result;
		} else
		{
			return "none";
		}
	}

	final int getProtocolMask ()
	{
		return protocolMask;
	}

	/**
	 * Converts a security level code to the according protocol flags.
	 * 
	 * @param secLevel the security level code
	 * @return the resulting security flags
	 */
	static int mapSecurityLevel (int secLevel)
	{
		switch (secLevel)
		{
		case 1:
			return 1;
		case 2:
			return 3;
		default:
			return 0;
		}
	}

	/**
	 * Returns the connection's security mode.
	 * 
	 * @return a security mode code
	 */
	 final int getSecurityMode ()
	{
		String mode = getOrDefault ("RDPSECURITYMODE", "negotiate").toLowerCase ();
		if (mode.equals (""))
		{
			return 0;
		} else
		{
			if (mode.equals ("tls"))
			{
				return 1;
			} else    // CredSSP
			{
				return mode.equals ("credssp")
							 ? 2
							 : -1;
			}
		}
	}


	/*
	 * The members below are the forms in which the session classes call the
	 * options and the connection state held above.
	 */

	/** Returns <code>true</code> if the option has no non-blank value. */
	final boolean isUnset (String name)
	{
		return !hasText (name);
	}

	/** Returns the default printer named in the options, or <code>null</code>. */
	final String getDefaultPrinter ()
	{
		return getNonEmpty ("DEFAULTPRINTER", null);
	}

	public final RegistryBase getUserRegistry ()
	throws KeyException, IOException, InterruptedException
	{
		return getWinRegistry ();
	}

	/** Returns the installed path of a native library. */
	final String getLibraryPath (String name)
	throws SecurityException, IOException
	{
		return readConfigValue (name);
	}

	final boolean loadLibrary (String name)
	throws SecurityException, UnsatisfiedLinkError
	{
		return hasNativeLibrary (name);
	}

	final boolean loadNative (String name)
	throws SecurityException, UnsatisfiedLinkError
	{
		return hasNativeLibrary (name);
	}

	/** Opens a file relative to the configuration location. */
	final InputStream openResource (String name)
	throws Exception
	{
		return openConfigStream (name);
	}

	/** Returns the connection router if one has been created, else <code>null</code>. */
	final ConnectionRouter getRouter ()
	{
		return redirector;
	}

	/** Drops the load balancer and rebuilds the security protocol list from the current options. */
	final void commit ()
	{
		resetCache ();
		resetSecurityProtocols ();
	}

	/**
	 * Sets the session state: 0 before the first connection, 1 when
	 * connected, 2 when detached. Kept as the pending flags.
	 */

	final boolean isDetached ()
	{
		return getPendingFlags () == 2;
	}

	/** Records whether the last login was refused by the server. */
	final void setLoginFailed (boolean failed)
	{
		loginFailed = failed;
	}

	final boolean isSecureDataPending ()
	{
		return loginFailed;
	}

	/** Clears the protocol flags offered in the current negotiation. */
	final void resetNegotiation ()
	{
		putString ("_rdp_protocol_flags", null);
	}

	/** Simple implementation of Class.forName with generic internal object context. */
	private static Class loadClass (String clsName)
	{
		try
		{
			return Class.forName (clsName);
		} catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError (e.getMessage ());
		}
	}
}
