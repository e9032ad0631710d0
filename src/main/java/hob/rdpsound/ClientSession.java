/*
 * Keeps a registry of session handlers looked up by host and port, picks a configuration registry
 * backend, loads native libraries through the library manager, and can shut down the machine once
 * the last handler is removed. Handler registration, removal and the pending callback all share
 * the three handler vectors under the object's own lock. Callbacks fire outside that lock.
 * addEventListener starts a background thread running run(), which turns native change
 * notifications into calls on a snapshot of the registered dispatchers until the notifier reports
 * an end. Flags read from the global configuration are cached while seamless handlers are active,
 * and they decide whether a native monitor is started.
 */
package hob.rdpsound;

import app.audio.AudioManager;
import hob.comm.Hobjni;
import app.fileio.EventSink;
import app.fileio.JSLinJni;
import app.fileio.KeyException;
import app.fileio.NativeLoader;
import app.fileio.Pair;
import app.fileio.ParamMap;
import app.fileio.ParamTable;
import app.fileio.ReadBuffer;
import app.fileio.RegistryBase;
import app.fileio.StringUtil;
import app.fileio.SystemInfo;
import app.fileio.WebResLibraryManager;
import app.fileio.WinRegistry;
import app.fileio.XmlRegistry;
import app.fileio.c_macjni;
import app.fileio.c_winjni;
import hob.tools.HOBException;
import hob.tools.HobPlatform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

abstract class ClientSession implements NativeLoader, Runnable
{
    URL baseUrl;
    WebResLibraryManager configStore;
    /**
     * handlers holds every registered session; handlerQueue holds those not yet moved on by action
     * 1 or 2; activeHandlers holds seamless sessions that have reached action 4.
     */
    private Vector handlers = new Vector();
    private Vector handlerQueue = new Vector();
    private Vector activeHandlers = new Vector();
    c_winjni winNative;
    JSLinJni jsLinNative;
    c_macjni macNative;
    /**
     * Set by setPendingCallback and invoked at most once, when the last handler is removed with
     * action 6.
     */
    private EventSink pendingCallback;
    private Object pendingCallbackArg;
    private Vector eventListeners;
    private NativeNotif notifier;
    /**
     * Exists only while at least one seamless handler is active on Windows with flag 0x10000 set.
     */
    private TwamEventHandler notifierMonitor;
    /**
     * Holds the last result of readFlags; getFlags returns it instead of re-reading while active
     * handlers exist.
     */
    private int cachedFlags;
    private boolean shutdownRequested;
    private static final Object[] baseAttributes;
    public static final Pair classKey;
    private static final Object[] objectTemplate;
    private static final Object[] eventTemplate;
    private static final Object[] sessionEventTemplate;
    private static final Object[] sessionTemplate;
    private static final Object[] sessionProfileTemplate;
    private static final Object[] sessionEventBase;
    static final Object[] sessionStateTemplate;
    static final Object[] stateFieldsTemplate;

    static 
    {
        // the "_extends" entry refers back to the attribute list it belongs to
        baseAttributes = new Object[] {
            "name",
            null
        };
        baseAttributes[1] = new Pair("_extends", baseAttributes);
        // classKey is the first entry of each field list below, so every list starts with the same
        // "_class" pair.
        classKey = new Pair("_class", baseAttributes);
        // The root node is built first with no parent, because makeObjectNode uses objectTemplate
        // as the parent of each node it creates.
        objectTemplate = makeNode("JWTObject", null);
        eventTemplate = makeObjectNode("JWTEvent");
        Object returnKeys[] = {
            classKey, "name", "return_values"
        };
        sessionEventTemplate = makeNode("JWTSessionEvent", eventTemplate);
        sessionTemplate = makeObjectNode("JWTSession");
        sessionProfileTemplate = (new Object[] {
            classKey, "profile", "unique_id"
        });
        // Extends the name and return_values fields with a "session" entry whose value is the
        // profile field list.
        sessionEventBase = (new Object[] {
            classKey, "name", "return_values", new Pair("session", sessionProfileTemplate)
        });
        sessionStateTemplate = makeObjectNode("JWTSessionState");
        stateFieldsTemplate = (new Object[] {
            classKey, "state", "reason"
        });
    }

    /**
     * Uses the Windows registry when openWinRegistry yields one, and otherwise falls back to the
     * XML file in the data directory.
     */
    final RegistryBase openRegistry(boolean writeAccess)
        throws KeyException, IOException, InterruptedException
    {
        WinRegistry wr = openWinRegistry(writeAccess);
        if(wr != null)
            return wr;
        else
            return createRegistry(writeAccess);
    }

    /**
     * Creates the data directory if needed, then opens registry.xml in it with mode 1 for write
     * access or 6 otherwise.
     */
    static RegistryBase createRegistry(boolean writeAccess)
        throws KeyException, IOException, InterruptedException
    {
        String configPath = HltcSettings.getDataDir();
        (new File(configPath)).mkdirs();
        return new XmlRegistry(new File(configPath, "registry.xml"), writeAccess ? 1 : 6, "JWT");
    }

    /**
     * Returns null on non-Windows systems or when winNative is unset, which is what makes
     * openRegistry fall back to the XML store.
     */
    final WinRegistry openWinRegistry(boolean writeAccess)
        throws KeyException, IOException, InterruptedException
    {
        if(SystemInfo.isWindows())
        {
            String configPath = HltcSettings.getDataDir();
            (new File(configPath)).mkdirs();
            c_winjni reg = winNative;
            if(reg != null)
                return new WinRegistry(reg, writeAccess ? 1 : 6, "JWT");
        }
        return null;
    }

    /**
     * notifierState is a static three-way flag: 0 means not yet probed, 1 means the native library
     * was found, and -1 means the probe failed. It is checked under the class lock, so the probe
     * runs once per process.
     */
    static Hobjni loadHobjni(NativeLoader ldr)
    {
        Class lock;
        if(hobjniClass == null)
            lock = hobjniClass = loadClass("hob.comm.Hobjni");
        else
            lock = hobjniClass;
        synchronized(lock)
        {
            if(notifierState == 0)
            {
                try
                {
                    // ldr decides how the library is found; for this class that goes through
                    // hasNativeLibrary, which may install the library before loading it.
                    if(!ldr.hasNativeLibrary("hob.comm.jnisyswin"))
                    {
                        notifierState = -1;
                        return null;
                    }
                    notifierState = 1;
                }
                catch(Throwable t)
                {
                    StringUtil.logThrowable(t);
                    System.err.println((new StringBuffer()).append("Unable to load class hob.comm.Hobjni. Reason: ").append(t).toString());
                    notifierState = -1;
                    return null;
                }
            }
            // A failed probe is remembered, so later calls return null without probing again.
            if(notifierState < 0)
                return null;
        }
        // Construction failures are only printed and do not change notifierState, so a later call
        // tries to construct again.
        Hobjni.markLoaded();
        try
        {
            return new Hobjni(HobPlatform.homeDir);
        }
        catch(Exception e)
        {
            System.err.println((new StringBuffer()).append("Unable to load class hob.comm.Hobjni. Reason: ").append(e).toString());
        }
        return null;
    }

    /**
     * Returns the first handler that accepts the address, or null; both callers are synchronized,
     * so the scan runs under the object lock.
     */
    private JwtSession findHandler(String host, int port)
    {
        int cnt = handlers.size();
        for(int i = 0; i < cnt; i++)
        {
            JwtSession handler = (JwtSession)handlers.elementAt(i);
            if(handler.matchesAddress(host, port))
                return handler;
        }

        return null;
    }

    /**
     * Action 0 registers, 4 activates a seamless handler, 1 and 2 drop it from the queue, and 6
     * removes it everywhere; any other code does nothing. A stored callback is invoked only on the
     * path that leaves through label0, after the lock is released.
     */
    public void registerHandler(JwtSession handler, int action, String criteria)
    {
        EventSink notify;
        Object notifyArg;
label0:
        synchronized(this)
        {
            switch(action)
            {
            case 0:
                handlers.addElement(handler);
                handlerQueue.addElement(handler);
                break;

            case 4:
                if(handler.isSeamless())
                {
                    if(activeHandlers.isEmpty())
                    {
                        JSSEWIC1 handle;
                        // activeHandlers is empty here, so the getFlags call re-reads the
                        // configuration and refreshes the cache before this first seamless handler
                        // is added.
                        if(SystemInfo.isWindows() && (handle = JSSEWIC1.load(this)) != null && notifierMonitor == null && (getFlags() & 0x10000) != 0)
                        {
                            notifierMonitor = new TwamEventHandler(this, handle);
                        }
                    }
                    // A handler activated twice is kept only once.
                    if(!activeHandlers.contains(handler))
                        activeHandlers.addElement(handler);
                }
                break;

            case 1:
            case 2:
                // The handler stays in handlers, so address lookups still find it.
                handlerQueue.removeElement(handler);
                break;

            case 6:
                handlers.removeElement(handler);
                handlerQueue.removeElement(handler);
                if(handler.isSeamless())
                {
                    activeHandlers.removeElement(handler);
                    if(activeHandlers.isEmpty())
                    {
                        // The monitor is stopped and its connection released only when the last
                        // seamless handler leaves.
                        if(notifierMonitor != null)
                        {
                            TwamEventHandler eh;
                            JSSEWIC1 handle;
                            (eh = notifierMonitor).stopped = true;
                            if((handle = eh.connection) != null)
                                handle.m_00_0001();
                            notifierMonitor = null;
                        }
                    }
                }
                // Everything below runs only when no handler remains registered.
                if(handlers.size() != 0)
                    break;
                // The callback is captured before shutdownMachine, which ends the process with
                // System.exit, so when a shutdown was requested the callback never runs.
                notify = pendingCallback;
                if(shutdownRequested)
                    shutdownMachine();
                if(notify == null)
                    break;
                notifyArg = pendingCallbackArg;
                pendingCallback = null;
                pendingCallbackArg = null;
                // Breaking out of label0 leaves the synchronized block with notify and notifyArg
                // set; every other path returns at the next statement.
                break label0;

            default:
                return;
            }
            return;
        }
        // Runs without the object lock, so the callback may call back into this session without
        // blocking on the lock.
        notify.accept(null, notifyArg);
    }

    /**
     * A configured shutdown command gets fixed switches appended; otherwise an OS-specific default
     * is chosen. Exec failures are only printed, and the process exits with status 0 even when no
     * command was found.
     */
    private void shutdownMachine()
    {
        String shutdownCmd = configStore.installLibraryKey("hob.hltc.shutdown");
        String command = null;
        if(shutdownCmd != null)
        {
            command = (new StringBuffer()).append(shutdownCmd).append(" /L /Y /T:0").toString();
        } else
        if(SystemInfo.isWindows())
        {
            if(SystemInfo.isWinVistaBased())
                command = "shutdown.exe /s /f /t 0";
            else
                command = "RUNDLL32 SHELL32.DLL,SHExitWindowsEx 5";
        } else
        if(SystemInfo.isUnixFamily())
            command = "shutdown -h";
        if(command != null)
            try
            {
                Runtime.getRuntime().exec(command);
            }
            catch(IOException e)
            {
                System.err.println((new StringBuffer()).append("shutdown '").append(command).append("' failed: ").append(e).toString());
            }
        System.exit(0);
    }

    /**
     * With no handlers left, the shutdown happens at once; otherwise it waits until
     * registerHandler removes the last handler with action 6.
     */
    public final synchronized void requestShutdown()
    {
        shutdownRequested = true;
        if(handlers.size() == 0)
            shutdownMachine();
    }

    /**
     * Returns -1 here; subclasses may override it.
     */
    public int authenticate(JwtSession handler, String args[], Object result[][], Object actions[][])
    {
        return -1;
    }

    public int tryAuthenticate(JwtSession handler, String args[], Object result[][], Object actions[][])
    {
        return -1;
    }

    public final ParamTable getPreExperts()
    {
        return readConfigSection("preexperts");
    }

    public final ParamTable getPostExperts()
    {
        return readConfigSection("postexperts");
    }

    protected InputStream openConfigStream()
    {
        return null;
    }

    /**
     * Opens a fresh configuration stream on each call. Returns null when there is no stream, when
     * the section value is empty, or when reading throws.
     */
    private ParamTable readConfigSection(String section)
    {
        InputStream is = openConfigStream();
        if(is != null)
            try
            {
                ConnectionConfig config = new ConnectionConfig(is, ConnectionConfig.getTruewindowsDefaults());
                String value;
                if(!(value = config.getValue(section)).equals(""))
                {
                    ParamMap experts = new ParamMap(32);
                    ConnectionConfig.parseInto(value, experts, true);
                    return experts;
                }
            }
            catch(Exception e)
            {
                System.err.println((new StringBuffer()).append("Could not read global configuration file: ").append(e.getLocalizedMessage()).toString());
            }
        return null;
    }

    public final synchronized boolean hasHandler(String host, int port)
    {
        return findHandler(host, port) != null;
    }

    /**
     * Returns false when no handler matches the address; otherwise it returns whatever the
     * handler's raiseEvent reports.
     */
    public final synchronized boolean dispatch(String host, int port, String msgName, String msgArg)
    {
        JwtSession handler;
        if((handler = findHandler(host, port)) == null)
            return false;
        return handler.raiseEvent(msgName, msgArg);
    }

    private synchronized boolean hasActiveHandlers()
    {
        return !activeHandlers.isEmpty();
    }

    /**
     * Returns the first active handler whose sendToChannel accepts the channel, or null.
     */
    public final synchronized JwtSession findActiveHandler(JSSEWIC1 channel)
    {
        int cnt = activeHandlers.size();
        for(int i = 0; i < cnt; i++)
        {
            JwtSession handler = (JwtSession)activeHandlers.elementAt(i);
            if(handler.sendToChannel(channel))
                return handler;
        }

        return null;
    }

    /**
     * Maps each truewindows setting to a bit. For example, twuseclientsettings and twam both true
     * give 1 | 0x10004 = 0x10005.
     */
    private int readFlags()
    {
        InputStream is = openConfigStream();
        if(is != null)
            try
            {
                ConnectionConfig config = new ConnectionConfig(is, ConnectionConfig.getTruewindowsDefaults());
                int flags = 0;
                if(config.getBoolean("connection/truewindows/twuseclientsettings"))
                    flags |= 1;
                if(config.getBoolean("connection/truewindows/twdrawframeonclient"))
                    flags |= 2;
                if(config.getBoolean("connection/truewindows/twshowtrayicons"))
                    flags |= 8;
                if(config.getBoolean("connection/truewindows/twam"))
                    flags |= 0x10004;
                if(config.getBoolean("connection/truewindows/twamendapp"))
                    flags |= 0x20000;
                if(config.getBoolean("connection/truewindows/twamstartapp"))
                    flags |= 0x40000;
                return flags;
            }
            catch(Exception e)
            {
                System.err.println((new StringBuffer()).append("Could not read global configuration file: ").append(e.getLocalizedMessage()).toString());
            }
        // defaults when no configuration can be read
        return 0x7000f;
    }

    /**
     * While any seamless handler is active, the cached flags are returned, so configuration
     * changes do not take effect mid-session; otherwise the configuration is read again on each
     * call.
     */
    public final synchronized int getFlags()
    {
        int flags;
        if(hasActiveHandlers())
        {
            flags = cachedFlags;
        } else
        {
            flags = readFlags();
            cachedFlags = flags;
        }
        return flags;
    }

    /**
     * Only the low eight bits of code are passed, so 0x1FF becomes 0xFF. The result is true only
     * when the native call returns 5.
     */
    public final boolean queryJssewic(int code, int extra[])
    {
        JSSEWIC1 handle;
        if((handle = JSSEWIC1.load(this)) == null)
            return false;
        if(handle.m_00_0004(5, 255 & code, extra) == 5)
            return true;
        else
            return false;
    }

    protected abstract void onReady();

    protected abstract void onEvent(int i, long l);

    /**
     * Blocks in waitChange, which fills danext with a type in slot 0 and two values. Types 0 and 4
     * end the loop; unknown types and type 6 with no data are skipped.
     */
    public void run()
    {
        try
        {
            int danext[] = new int[3];
            do
            {
                byte data[] = notifier.waitChange(danext);
                int evId;
                Object evArg;
                switch(danext[0])
                {
                case 0:
                case 4:
                    return;

                case 1:
                    evId = 0;
                    // The low word is masked so its sign does not spread into the high word. For
                    // example, danext[1] = -1 and danext[2] = 1 give 0x1FFFFFFFF.
                    evArg = new Long(((long)danext[1] & 0xFFFFFFFFL) | (long)danext[2] << 32);
                    break;

                case 2:
                    evId = 1;
                    evArg = new Integer(danext[1]);
                    break;

                case 5:
                    if(danext[2] != 0)
                        evId = 2;
                    else
                        evId = 3;
                    // Slot 1 is an offset from 'A', so 2 gives 'C'; slot 2 picks event 2 when
                    // nonzero and 3 when zero.
                    evArg = new Character((char)(65 + danext[1]));
                    break;

                case 6:
                    if(data == null)
                        continue;
                    evId = 4;
                    // Decodes the bytes as UTF-16LE with a character count of half the byte
                    // length.
                    evArg = ReadBuffer.decodeUtf16LE(data, 0, data.length, data.length >> 1);
                    break;

                default:
                    continue;
                }
                int cnt;
                Dispatcher listeners[];
                synchronized(this)
                {
                    // Listeners are copied under the lock so delivery runs without it, and
                    // dispatchers may add or remove themselves during delivery.
                    listeners = new Dispatcher[cnt = eventListeners.size()];
                    eventListeners.copyInto(listeners);
                }
                // a listener result with bit 4 set stops further delivery
                int state = 0;
                for(int i = 0; i < cnt; i++)
                {
                    try
                    {
                        // Each listener receives the state returned by the one before it; after an
                        // exception the state keeps its previous value and delivery goes on.
                        if(((state = listeners[i].handleEvent(evId, evArg, state)) & 4) != 0)
                            break;
                    }
                    catch(Throwable t)
                    {
                        StringUtil.logThrowable(t);
                        System.err.println((new StringBuffer()).append("system event notification failed: ").append(t.getLocalizedMessage()).toString());
                        t.printStackTrace();
                    }
                }
            } while(true);
        }
        finally
        {
            // The notifier is cleared under the lock so the next addEventListener creates a new
            // one and starts a new thread; release is called after the lock is dropped.
            NativeNotif notify = notifier;
            synchronized(this)
            {
                notifier = null;
            }
            notify.release();
        }
    }

    /**
     * The first call creates the native notifier and starts the notifier thread. Returns false
     * when the native side is unavailable, either as null or as UnsatisfiedLinkError. A dispatcher
     * that is already registered is not added again, and true is returned.
     */
    public final synchronized boolean addEventListener(Dispatcher disp)
    {
        if(notifier == null)
        {
            try
            {
                if((notifier = NativeNotif.create(this, 1)) == null)
                    return false;
            }
            catch(UnsatisfiedLinkError e)
            {
                return false;
            }
            (new Thread(this, "System event notifier")).start();
        }
        if(eventListeners == null)
            eventListeners = new Vector();
        else
        if(eventListeners.contains(disp))
            return true;
        eventListeners.addElement(disp);
        return true;
    }

    public final synchronized void removeEventListener(Dispatcher disp)
    {
        if(eventListeners != null)
            eventListeners.removeElement(disp);
    }

    protected final synchronized boolean hasHandlers()
    {
        return handlers.size() != 0;
    }

    /**
     * Stores the callback that fires once the last handler is removed, then closes each handler.
     * The loop walks from the end, so a handler leaving the vector during close does not shift the
     * ones still to be visited.
     */
    protected final synchronized void setPendingCallback(EventSink callback, Object callbackArg)
    {
        pendingCallback = callback;
        pendingCallbackArg = callbackArg;
        for(int i = handlers.size() - 1; i >= 0; i--)
            ((JwtSession)handlers.elementAt(i)).close();

    }

    protected final WebResLibraryManager getConfig()
    {
        return configStore;
    }

    public final URL getUrl()
    {
        return baseUrl;
    }

    public URL getBaseUrl()
    {
        return baseUrl;
    }

    final c_winjni getWinNative()
    {
        return winNative;
    }

    final JSLinJni getJsLinNative()
    {
        return jsLinNative;
    }

    final c_macjni getMacNative()
    {
        return macNative;
    }

    /**
     * creds needs at least three slots. Single sign-on data comes first unless it has been
     * cleared, then the Windows user name, then the user.name property. Returns 0x60000000 when a
     * name was found and 0x40000000 otherwise. Slots not written keep their old values.
     */
    public final int getCredentials(String creds[])
    {
        c_winjni reg;
        if((reg = winNative) != null)
            try
            {
                String parts[] = null;
                String name;
                if(!singleSignOnCleared && (parts = reg.getSSO()) != null && (name = parts[0]) != null)
                {
                    creds[0] = name;
                    creds[1] = parts[1];
                    creds[2] = parts[2];
                    return 0x60000000;
                }
                if((name = reg.getUsernameEx(2)) != null)
                {
                    // Only the last two backslash-separated parts are used: "A\\B\\alice" gives
                    // creds[0] = "alice" and creds[2] = "B"; a name without a backslash leaves
                    // creds[2] untouched.
                    int sep = name.lastIndexOf('\\');
                    creds[0] = name.substring(sep + 1);
                    if(sep >= 0)
                    {
                        String domain = name.substring(0, sep);
                        int domsep = domain.lastIndexOf('\\');
                        creds[2] = domain.substring(domsep + 1);
                    }
                    return 0x60000000;
                }
            }
            catch(HOBException _ex) { }
        String userName;
        if((userName = System.getProperty("user.name")) != null)
        {
            creds[0] = userName;
            return 0x60000000;
        } else
        {
            return 0x40000000;
        }
    }

    /** After a failed logon the single sign-on credentials are not offered again. */
    static void clearSingleSignOn()
    {
        singleSignOnCleared = true;
    }

    /**
     * With a base URL, the library manager installs and loads the library, and an IOException is
     * rethrown as UnsatisfiedLinkError. Without one, only an already installed path is loaded, and
     * false means it is not installed.
     */
    public final boolean hasNativeLibrary(String name)
        throws SecurityException, UnsatisfiedLinkError
    {
        String path;
        if(baseUrl != null)
        {
            try
            {
                return (path = configStore.installAndLoad(name)) != null;
            }
            catch(IOException e)
            {
                throw new UnsatisfiedLinkError(e.getLocalizedMessage());
            }
        } else
        {
            path = configStore.getInstalledPath(name);
            if(path == null)
                return false;
            WebResLibraryManager.loadNative(path);
            return true;
        }
    }

    /**
     * Any failure counts as the library being absent; the override is set either way before the
     * audio manager instance is first requested.
     */
    public final boolean initAudioMms()
    {
        boolean mms = false;
        try
        {
            if(hasNativeLibrary("hob.audio.jnimms"))
                mms = true;
        }
        catch(Throwable t)
        {
            StringUtil.logThrowable(t);
            System.err.println("HOBJNIMMS.DLL was not installed");
        }
        AudioManager.setLibraryOverride("hobjnimms", mms);
        AudioManager.getInstance();
        return mms;
    }

    /**
     * Uses the same split on baseUrl as hasNativeLibrary: install from the base URL, or look up
     * the installed path.
     */
    public final String readConfigValue(String spec)
        throws SecurityException, IOException
    {
        if(baseUrl != null)
            return configStore.installLibrary(spec, false);
        else
            return configStore.getInstalledPath(spec);
    }

    public static void initStatics()
    {
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError.
     */
    private static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * A node is a two-element array of a name and its parent node; a null parent marks the root.
     */
    public static final Object[] makeNode(String name, Object fields[])
    {
        return (new Object[] {
            name, fields
        });
    }

    public static final Object[] makeObjectNode(String name)
    {
        return (new Object[] {
            name, objectTemplate
        });
    }

    public static Object[][] makePair(Object r1[], Object r2[])
    {
        return (new Object[][] {
            r1, r2
        });
    }

    /**
     * Pairs the session event field list with a value row; only the value row of retobj, its
     * second element, is embedded.
     */
    public static Object[][] makeSessionEvent(String name, String retvalues[], Object retobj[][])
    {
        return makePair(sessionEventBase, new Object[] {
            sessionEventTemplate, name, retvalues, retobj[1]
        });
    }

    /**
     * Pairs the profile field list with a row of the session node, the profile and the boxed id.
     */
    public static Object[][] makeSessionEntry(String profile, int uniqueId)
    {
        return makePair(sessionProfileTemplate, new Object[] {
            sessionTemplate, profile, new Integer(uniqueId)
        });
    }

    private static int notifierState;
    /**
     * Static, so clearing it affects single sign-on for every session in the process.
     */
    private static boolean singleSignOnCleared;
    private static Class hobjniClass;

    public ClientSession()
    {
        shutdownRequested = false;
    }
}
