/*
 * Client session for a browser applet: the constructor reads the PROFILEBASE, EXECUTEAFTERJWT and
 * JAVASCRIPTEVENTHANDLER applet parameters, and initResources then builds the web-resource loader,
 * loads hob.xml, installs native libraries under Java Web Start and creates the native helper for
 * the current operating system. When the JavaScript handler flag is set, session state changes and
 * messages go to the page's JavaScript function EventListenerJWT, and a message's reply string is
 * mapped back to an index into the caller's key list. openConfigStream reads through the loader
 * stored by initResources, so initResources must run first.
 */
package hob.rdpsound;

import app.awt.ComponentBuilder;
import app.awt.DisplayHelper;
import app.fileio.FileIoPlatform;
import app.fileio.JSLinJni;
import app.fileio.ParamTable;
import app.fileio.StringUtil;
import app.fileio.SystemInfo;
import app.fileio.WebResLibraryManager;
import app.fileio.c_macjni;
import app.fileio.c_winjni;
import hob.tools.HobPlatform;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import netscape.javascript.JSObject;

class AppletSession extends ClientSession {
    /**
     * Indexed by the event code given to registerHandler, so code 6 names CLOSED; a code outside 0
     * to 6 fails the lookup inside the try, and the exception is logged instead of notifying the
     * page.
     */
    private static final String[] STATE_NAMES = { "OPENED", "SHOWN", "INITIALIZING", "CONNECTED", "RUNNING", "DISCONNECTED", "CLOSED" };

    private final Applet applet;
    private final ComponentBuilder displayContext;
    private URL codeBase;
    private URL profileBase;
    private final boolean executeAfterJwt;
    private final boolean javascriptEventHandler;
    private RecordListWindow profileTracker;

    AppletSession(Applet applet, ComponentBuilder displayContext, URL baseUrl) {
        this.applet = applet;
        this.displayContext = displayContext;
        // A null baseUrl falls back to the applet's code base, which is also the base for relative
        // PROFILEBASE values and for the resource loader.
        this.codeBase = (baseUrl != null ? baseUrl : applet.getCodeBase());

        URL profileBase = null;
        String parameter;
        if ((parameter = applet.getParameter("PROFILEBASE")) != null) {
            try {
                // A value containing :// is used as an absolute URL, anything else is resolved
                // against the code base; any failure is only logged and leaves the profile base
                // null.
                if (parameter.indexOf("://") >= 0) {
                    profileBase = new URL(parameter);
                } else {
                    profileBase = FileIoPlatform.getInstance().resolveUrl(this.codeBase, parameter);
                }
            } catch (Exception x) {
                System.err.println("invalid parameter PROFILEBASE - " + x);
            }
        }
        this.profileBase = profileBase;
        // Both flags default to false when the parameter is absent.
        this.executeAfterJwt = ParamTable.parseBoolean(applet.getParameter("EXECUTEAFTERJWT"), false);
        this.javascriptEventHandler = ParamTable.parseBoolean(applet.getParameter("JAVASCRIPTEVENTHANDLER"), false);
    }

    void initResources() {
        String filter;
        String[] tags = null;
        // JARFILEFILTER is a semicolon-separated list of tags that the loader is told are
        // required.
        if ((filter = applet.getParameter("JARFILEFILTER")) != null) {
            tags = StringUtil.split(filter, ';');
        }
        WebResLibraryManager loader;
        URL baseUrl = codeBase;
        String[] requiredTags = tags;
        String libDir = "lib/addwebres";
        URL url = baseUrl;
        ClientSession session = this;
        // Local cache directory under the data directory, created before the loader is given it.
        File file = new File(HltcSettings.getDataDir(), "addwebres");
        file.mkdirs();
        loader = new WebResLibraryManager(url, libDir, file, FileIoPlatform.createDigest(1));
        if (requiredTags != null) {
            loader.setRequiredTags(requiredTags);
        }
        // Stored before any loading so openConfigStream can later read through the same loader.
        session.configStore = loader;
        // A null code base skips hob.xml, the library installs and the base URL assignment, but
        // the native helpers below are still created.
        if (url != null) {
            try {
                loader.loadXml("hob.xml");
            } catch (Exception e) {
                System.err.println("Could not load web resource hob.xml: " + e);
            }
            // Outside Web Start only the inherited base URL is set; under Web Start it is left as
            // it was and the JNI libraries are installed instead.
            if (!HobPlatform.webStart) {
                session.baseUrl = url;
            } else {
                String[] jars = {
                    "hob.comm.jnisyswin",
                    "hob.cuc.jnisyswin",
                    "hob.comm.jnisyslin",
                    "hob.comm.jnisysmac",
                    "hob.audio.jnimms",
                    "hob.keyboard.jnihkctrl",
                    "hob.hltc.jnivcapi",
                    "hob.hltc.jnidr",
                    "hob.hltc.jniprt",
                    "hob.hltc.jnitw",
                    "hob.hltc.jnichlpr2",
                    "hob.rdp.ui.sys.rdpui",
                    "hob.hltc.jnitwain",
                    "hob.cuc.jniiconwin",
                    "hob.sec.jnissl",
                    "hob.sec.mscapics",
                    "hob.sec.mscapiap",
                    "hob.hltc.vc.speechmike",
                    "hob.hltc.shutdown",
                    "hob.cuc.sec.jnisspi"
                };
                // Each install failure is logged and the loop goes on with the next library.
                for (int i = 0; i < jars.length; i++) {
                    try {
                        loader.installLibrary(jars[i], true);
                    } catch (IOException e) {
                        System.err.println("JWS: failed to install JNI - " + e.getLocalizedMessage());
                    }
                }
            }
        }
        // One helper is created, chosen by platform; Windows first loads hobjni, and a helper for
        // which create returns null is not registered with DisplayHelper. The Mac helper is never
        // registered there.
        if (SystemInfo.isWindows()) {
            ClientSession.loadHobjni(session);
            session.winNative = c_winjni.create(session);
            if (session.winNative != null) {
                DisplayHelper.getInstance().setCursorDevice(session.winNative);
            }
        } else if (SystemInfo.isLinux() || SystemInfo.isFreeBsd() || SystemInfo.isHpUx()) {
            session.jsLinNative = JSLinJni.create(session);
            if (session.jsLinNative != null) {
                DisplayHelper.getInstance().setJniDevice(session.jsLinNative);
            }
        } else if (SystemInfo.isMac()) {
            session.macNative = c_macjni.create(session);
        }
    }

    final ComponentBuilder hasActiveHandlers() {
        return displayContext;
    }

    /**
     * The inherited baseUrl is the code base that initResources sets outside Web Start.
     */
    public final URL getBaseUrl() {
        return (profileBase != null ? profileBase : baseUrl);
    }

    private static String encodeParams(Object[][] params) {
        return StringUtil.encodeTable(params[0], params[1]);
    }

    private Object callEventListener(String arg1, String arg2, String arg3, String arg4) {
        // Arguments are pasted into the script text unchanged, so each must already be a
        // JavaScript expression; a null argument is written as the literal null.
        String expr = "EventListenerJWT(" + arg1 + ", " + arg2 + ", " + arg3 + ", " + arg4 + ");";
        try {
            // getWindow is in the browser plug-in's JSObject only, not in the JDK's
            JSObject window = (JSObject) JSObject.class.getMethod("getWindow", Applet.class).invoke(null, applet);
            return window.eval(expr);
        } catch (Throwable t) {
            StringUtil.logThrowable(t);
            return null;
        }
    }

    public synchronized void registerHandler(JwtSession jwt, int eventCode, String eventDetail) {
        // The superclass runs first, so hasHandlers below sees the state after this event is
        // registered.
        super.registerHandler(jwt, eventCode, eventDetail);

        // Code 6 with no handlers left and EXECUTEAFTERJWT set makes the page run its
        // ExecuteAfterJWT function.
        if (executeAfterJwt && eventCode == 6 && !hasHandlers()) {
            try {
                // getWindow is in the browser plug-in's JSObject only, not in the JDK's
                JSObject window = (JSObject) JSObject.class.getMethod("getWindow", Applet.class).invoke(null, applet);
                window.eval("ExecuteAfterJWT();");
            } catch (Throwable t) {
                StringUtil.logThrowable(t);
            }
        }

        // The try block is the body of this if, so nothing below runs without
        // JAVASCRIPTEVENTHANDLER.
        if (javascriptEventHandler)
        try {
            Object[][] stateFields = ClientSession.makeSessionEvent("SESSION_STATE_CHANGED", null, jwt.getOptions());
            String evt = encodeParams(stateFields);

            String state = AppletSession.STATE_NAMES[eventCode];
            Object[][] paramTable = ClientSession.makePair(ClientSession.stateFieldsTemplate,
                    new Object[] { ClientSession.sessionStateTemplate, state, eventDetail });
            
            String eventArgs = encodeParams(paramTable);
            callEventListener(evt, eventArgs, StringUtil.encodeValue(null), StringUtil.encodeValue(null));
        } catch (Throwable t) {
            StringUtil.logThrowable(t);
            t.printStackTrace();
        }
    }

    private int reportMessage(String messageType, JwtSession sender, String[] keyList, Object[][] currentValues, Object[][] hints) {
        // Returns -1 when the JavaScript handler is off, when the page returns null or when there
        // is no key list; otherwise the reply's string form is looked up in keyList.
        if (!javascriptEventHandler) {
            return -1;
        }

        String arg, hintString, optionString;
        arg = hintString = optionString = null;
        if (currentValues != null) {
            hintString = encodeParams(currentValues);
        }
        if (hints != null) {
            optionString = encodeParams(hints);
        }

        Object[][] values = ClientSession.makeSessionEvent(messageType, keyList, sender.getOptions());
        Object result;
        // Current values go as the second script argument and hints as the third; arg stays null
        // and so reaches the script as null.
        if (((result = callEventListener(encodeParams(values), hintString, optionString, arg)) != null)
                && keyList != null) {
            return StringUtil.indexOf(keyList, result.toString());
        }
        return -1;
    }

    public final int authenticate(JwtSession sender, String[] keyList, Object[][] currentValues, Object[][] hints) {
        // Reported to the page as an ERROR_MESSAGE; tryAuthenticate does the same as a
        // WARNING_MESSAGE.
        return reportMessage("ERROR_MESSAGE", sender, keyList, currentValues, hints);
    }

    public final int tryAuthenticate(JwtSession sender, String[] keyList, Object[][] currentValues, Object[][] hints) {
        return reportMessage("WARNING_MESSAGE", sender, keyList, currentValues, hints);
    }

    protected final void onReady() {
        RecordListWindow wnd;
        // The window is created lazily once; if create returns null nothing starts and a later
        // call tries again.
        if ((wnd = profileTracker) == null) {
            if ((wnd = RecordListWindow.create(displayContext.getOwner(), this)) == null) {
                return;
            }
            profileTracker = wnd;
        }
        wnd.startUpdates();
    }

    protected final void onEvent(int eventId, long param) {
        RecordListWindow wnd;
        // Events that arrive before onReady has created the window are dropped.
        if ((wnd = profileTracker) != null) {
            wnd.onRecordEvent(eventId, param);
        }
    }

    protected final InputStream openConfigStream() {
        try {
            // Opens globalconfig/default.xml relative to getBaseUrl; any failure is logged and
            // returns null.
            return configStore.openResourceFrom(getBaseUrl(), "globalconfig/" + "default.xml");
        } catch (Exception e) {
            System.err.println("Could not open the global configuration file: " + e.getLocalizedMessage());
            return null;
        }
    }
}
