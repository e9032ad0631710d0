/*
 * Holds the client's shared configuration text and input rules as static state: a positional table
 * of configuration parameter names, fourteen screen resolution choices, numeric bound pairs, a
 * large set of localized message fields and seven text validators. In the table, each name's index
 * comment gives its position, and inserting a name in the middle shifts every later index.
 * loadResourceStrings fills the message fields and builds the validators from one resource bundle,
 * so it must run before any of them are read, since until then they are null. The remaining
 * helpers open pages through the applet context kept in GlobalStore, join string arrays into
 * newline-separated text, and split a resolution choice into two ints.
 */
package hob.rdpsound;

import app.awt.AddressValidator;
import app.awt.IntegerRangeValidator;
import app.awt.TextFieldValidator;
import app.awt.TextFormatter;
import app.fileio.StringUtil;
import app.fileio.SystemInfo;
import hob.tools.GlobalStore;
import hob.tools.HobPlatform;

import java.applet.Applet;
import java.awt.Insets;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

/**
 * Every member is static, so one set of texts, validators and bounds is shared by all code using
 * the class in the same class loader; only loadResourceStrings is synchronized, so readers should
 * not touch the text fields before it has returned.
 */
public final class HltcSettings
{
    /**
     * Relative data folder path built with File.separator so it uses the host's separator; it is
     * passed to HobPlatform.initPlatform and appended to the user profile directory by getDataDir.
     */
    private static String dataSubdir = "hob" + File.separator + "jwt";
    
    /**
     * AWT Insets takes top, left, bottom, right, so only the left and right margins are set and
     * top and bottom stay zero. The final modifier fixes the reference, not the object: Insets
     * exposes its four ints as public fields, so a change made through this reference is seen by
     * every user.
     */
    public static final Insets defaultInsets =new Insets(0, 160, 0, 451);
    

    // configuration parameter names
    static final String
        configKeys[] =
        {
            /*  0 */  "IPADDRESS",
            /*  1 */  "IPPORT",
            /*  2 */  "USERID",
            /*  3 */  "PASSWORD",
            /*  4 */  "WIDTH",
            /*  5 */  "HEIGHT",
            /*  6 */  "AUTOCON",
            /*  7 */  "DOMAIN",
            /*  8 */  "WORKINGDIR",
            /*  9 */  "APPNAME",
            /* 10 */  "PRTFILE",
            /* 11 */  "BROADCAST",
            /* 12 */  "LIST",
            /* 13 */  "LBSELECTION",
            /* 14 */  "SERVERLIST",
            /* 15 */  "KEYBOARDLAYOUT",
            /* 16 */  "SSL",
            /* 17 */  "TRACELEVEL",
            /* 18 */  "DOTRACE",
            /* 19 */  "CLIPBOARD",
            /* 20 */  "WINDOW",
            /* 21 */  "ADJUSTMENT",
            /* 22 */  "COMPRESSION",
            /* 23 */  "PUBAPPNAME",
            /* 24 */  "NOWARNING",
            /* 25 */  "GEOMX",
            /* 26 */  "GEOMY",
            /* 27 */  "AUTOMAPPRT",
            /* 28 */  "QUEUE_EVENTS",
            /* 29 */  "MOUSEMOVES",
            /* 30 */  "COMPUTERNAME",
            /* 31 */  "SCREENRATIO",
            /* 32 */  "GATEPORT",
            /* 33 */  "SHUTDOWN",
            /* 34 */  "SCREENRATIOX",
            /* 35 */  "SCREENRATIOY",
            /* 36 */  "HOTKEYS",
            /* 37 */  "AUTOLOGON",
            /* 38 */  "REFRESHRATE",
            /* 39 */  "TITLE",
            /* 40 */  "SESSIONWIDTH",
            /* 41 */  "SESSIONHEIGHT",
            /* 42 */  "WSPGATELIST",
            /* 43 */  "WSPLIST",
            /* 44 */  "SINGLESIGNON",
            /* 45 */  "SOCKSPROXYADDRESS",
            /* 46 */  "SOCKSPROXYPORT",
            /* 47 */  "SOCKSPROXYVERSION",
            /* 48 */  "WSPAUTH",
            /* 49 */  "HOMEDIR",
            /* 50 */  "COLORDEPTH",
            /* 51 */  "HARDDISKCACHESIZE",
            /* 52 */  "CACHE0SIZE",
            /* 53 */  "CACHE1SIZE",
            /* 54 */  "CACHE2SIZE",
            /* 55 */  "DISKCACHEPATH",
            /* 56 */  "RDPSOUND",
            /* 57 */  "RDPSOUNDRATEMIN",
            /* 58 */  "RDPSOUNDRATEMAX",
            /* 59 */  "USEHTTPPROXY",
            /* 60 */  "HTTPPROXYADDRESS",
            /* 61 */  "HTTPPROXYPORT",
            /* 62 */  "DISABLEALTGR",
            /* 63 */  "SKIPWHEELMOUSEEVENTS",
            /* 64 */  "RDPSOUNDRATE",
            /* 65 */  "RDPSOUNDCHANNEL",
            /* 66 */  "ACTIVATENUMLOCK",
            /* 67 */  "EXPERTS",
            /* 68 */  "DEFAULTPRINTER",
            /* 69 */  "DISPLAYIP",
            /* 70 */  "HIDETASKBAR",
            /* 71 */  "CONNBAR",
            /* 72 */  "NOSHAREDEVIATION",
            /* 73 */  "ALLOWTHEMES",
            /* 74 */  "ALLOWBACKGROUND",
            /* 75 */  "ALLOWMENUANIM",
            /* 76 */  "ALLOWSHOWCONTENT",
            /* 77 */  "NOERRDLG",
            /* 78 */  "TIMEOUT",
            /* 79 */  "CONSOLESESSION",
            /* 80 */  "KEYBOARDWINMAC",
            /* 81 */  "LOCKMODE",
            /* 82 */  "METERINGIP",
            /* 83 */  "METERINGPORT",
            /* 84 */  "VCFILENAMES",
            /* 85 */  "VCREADREG",
            /* 86 */  "METERINGTYPE",
            /* 87 */  "NATIVECLIPBOARD",
            /* 88 */  "SHOWDISCREASON",
            /* 89 */  "SERVERCERTIFICATES",
            /* 90 */  "SSLDIR",
            /* 91 */  "SSLFILE",
            /* 92 */  "TWAUTOMAPDRIVE",
            /* 93 */  "WSP_USERID",
            /* 94 */  "WSP_SELECTION",
            /* 95 */  "SCREEN",
            /* 96 */  "WSP_PASSWORD",
            /* 97 */  "USE_WSP_ACCOUNT",
            /* 98 */  "SWAPMOUSEBUTTONS",
            /* 99 */  "ENABLEKEYPAD",
            /*100 */  "KEYBOARDHOOK",
            /*101 */  "KEYCOMBINATIONS",
            /*102 */  "DRAGANDDROP",
            /*103 */  "ALLOWCLOSEWIN",
            /*104 */  "ENVMENTVARIABLES",
            /*105 */  "HOBPPM",
            /*106 */  "HOBPPMCOMPRESSION",
            /*107 */  "HOBPPMHIDESESSIONID",
            /*108 */  "SSO_TOKEN",
            /*109 */  "DEBUGKEYBOARD",
            /*110 */  "TRACEKEYBOARD",
            /*111 */  "HOBAUDIO",
            /*112 */  "HOBAUDIODEVOUT",
            /*113 */  "HOBAUDIODEVIN",
            /*114 */  "HOBAUDIOQUALITYOUT",
            /*115 */  "HOBAUDIOQUALITYIN",
            /*116 */  "AUTOLDM",
            /*117 */  "TWAIN",
            /*118 */  "SMARTCARD",
            /*119 */  "VCWEBLIBS",
            /*120 */  "DIRECTKEYMAPPING",
            /*121 */  "RDPOPTIONS",
            /*122 */  "MACONEBUTTONMOUSE",
            /*123 */  "MEMORYCACHESIZE",
            /*124 */  "CONFIGVERSION",
            /*125 */  "ALLOWCURSORSHADOW",
            /*126 */  "ALLOWCURSORBLINKING",
            /*127 */  "ALLOWFONTSMOOTHING",
            /*128 */  "ALLOWDESKTOPCOMPOSITION",
            /*129 */  "HOBAUDIORATEOUT",
            /*130 */  "HOBAUDIORATEOUTMIN",
            /*131 */  "HOBAUDIORATEOUTMAX",
            /*132 */  "HOBAUDIORATEIN",
            /*133 */  "HOBAUDIORATEINMIN",
            /*134 */  "HOBAUDIORATEINMAX",
            /*135 */  "HOBAUDIOQUALITYOUTMIN",
            /*136 */  "HOBAUDIOQUALITYOUTMAX",
            /*137 */  "HOBAUDIOQUALITYINMIN",
            /*138 */  "HOBAUDIOQUALITYINMAX",
            /*139 */  "DEBUGHOBAUDIO",
            /*140 */  "VCFREELIBRARY",
            /*141 */  "VCSENDPRIORITY",
            /*142 */  "SSLDUMMY",
            /*143 */  "CERTFILE",
            /*144 */  "X11RDPUI",
            /*145 */  "TIMEZONEOFFSET",
            /*146 */  "ADJUSTMENTOPTIONS",
            /*147 */  "WSPOLD",
            /*148 */  "LBQUERYUSER",
            /*149 */  "TRACEKEYBOARDFILE",
            /*150 */  "KEEPALIVEINTERVAL",
            /*151 */  "MACMENUBARMODE",
            /*152 */  "CACHEIMMEDIATELY",
            /*153 */  "BETATEST",
            /*154 */  "COLORREDUCTION",
            /*155 */  "COLORSUBSAMPLING",
            /*156 */  "DISCONNECTTIMEOUT",
            /*157 */  "HOBXPERTTIMEOUT",
            /*158 */  "MACCONTROLKEYMAPPING",
            /*159 */  "LDMSTRICTCASESENSITIVITY",
            /*160 */  "RDPNETWORKCONNTYPE",
            /*161 */  "RDPUSEMONITORLAYOUT",
            /*162 */  "STARTUPMODE",
            /*163 */  "AUDIODEVOUT",
            /*164 */  "AUDIODEVIN",
            /*165 */  "AUDIOQUALITYOUT",
            /*166 */  "AUDIOQUALITYIN",
            /*167 */  "AUDIOQUALITYOUTMIN",
            /*168 */  "AUDIOQUALITYOUTMAX",
            /*169 */  "AUDIOQUALITYINMIN",
            /*170 */  "AUDIOQUALITYINMAX",
            /*171 */  "PROXYMODE",
            /*172 */  "PROXYLIST",
            /*173 */  "PROXYUSER",
            /*174 */  "PROXYPASSWORD",
            /*175 */  "RDPSECURITYLAYER",
            /*176 */  "CONNTYPE",
            /*177 */  "TWSINGLESERVERCONF",
            /*178 */  "WSPUSETLS",
            /*179 */  "RDPTARGETNAME",
            /*180 */  "DISPLAYNAME",
            /*181 */  "DISPLAYEDNAME",
            /*182 */  "TRYOUTINFO",
            /*183 */  "TWPUREJAVA",
            /*184 */  "STARTDIALOGX",
            /*185 */  "STARTDIALOGY",
            /*186 */  "SSLFILERDP",
            /*187 */  "LDMREDIRECTOR",
            /*188 */  "PRTREDIRECTOR",
            /*189 */  "DEVICELIST",
            /*190 */  "MEASURETRAFFIC",
            /*191 */  "MEASURETRAFFICTIME",
            /*192 */  "VERIFYLOGIN",
            /*193 */  "EMULATEMOUSE",
            /*194 */  "RDPSOUNDREC",
            /*195 */  "EASYPRINTIMPL",
            /*196 */  "USEUNICODEINPUT",
            /*197 */  "MACADDRESS",
            /*198 */  "USEWAKEONLAN",
            /*199 */  "WAKEONLANTIMEOUT",
            /*200 */  "WAKEONLANMODE",
            /*201 */  "WAKEONLANRELAYLIST",
            /*202 */  "STARTDIALOGPOPUPTIME",
            /*203 */  "WINRDPUI",
            /*204 */  "JARFILEFILTER",
            /*205 */  "PROFILE",
            /*206 */  "PROFILEBASE",
            /*207 */  "STARTDIALOGBANNER",
            /*208 */  "RDPSECURITYMODE",
            /*209 */  "RDPNINEGRID",
            /*210 */  "RDPAUTORECONNECT",
            /*211 */  "SECPROFILEURL",
            /*212 */  "SECPROFILEPARAMS",
            /*213 */  "LBOVERALLTIMEOUT",
            /*214 */  "LBACTIVITYTIMEOUT",
            /*215 */  "LBRESENDTIMEOUT",
            /*216 */  "TRACEFILE",
            /*217 */  "PROBLEMSNAPSHOT",
            /*218 */  "RECEIVEBUFFERSIZE",
            /*219 */  "OFFSCREENCACHESIZE",
            /*220 */  "NINEGRIDCACHESIZE",
            /*221 */  "WSPDYNIP",
            /*222 */  "WSPDYNPORT",
            /*223 */  "WSPDYNVNCSSL",
            /*224 */  "WSPDYNVNCSHARED",
            /*225 */  "WSPDYNVNCPASSWORD",
            /*226 */  "CLIPBOARDAUTOMAPDRIVE",
            /*227 */  "PRINTDLGMODE",
            /*228 */  "AUTOMAPPRTPATTERN",
            /*229 */  "RDPFRAMEMARKER",
            /*230 */  "DISABLEDSESSIONDISPLAYMODE",
            /*231 */  "SANEIP",
            /*232 */  "SANEPORT",
            /*233 */  "RESETBITMAPCACHE",
            /*234 */  "CLIENTNAME",
            /*235 */  "RDPVIRTUALMONITORS",
            /*236 */  "MSSESSIONREDIRECTION",
            /*237 */  "RDPDRIGNOREINVALIDDEVS",
        };

    /**
     * Guard for loadResourceStrings; it turns true only after the last lookup succeeds, so a load
     * that throws part way leaves it false and the next call starts over.
     */
    private static boolean
        resourcesLoaded = false;

    /**
     * Public texts set by loadResourceStrings from single-string bundle entries; as static fields
     * they read as null until that method has run.
     */
    public static String
        connectingMessage,
        startDialogTitle,
        addressLabel,
        portLabel,
        textG,
        helpLabel,
        textI,
        textJ,
        textK,
        textL,
        textM,
        userLabel,
        passwordLabel,
        domainLabel,
        textQ,
        textR;

    /**
     * Filled with getStringArray, which throws ClassCastException if the bundle holds some other
     * type under that key.
     */
    public static String
        textS[];

    /**
     * Package-private texts; textT to textW load early in loadResourceStrings, while textX and
     * textY load near the end, after the validators.
     */
    static String
        textT,
        textU,
        textV,
        textW,
        textX,
        textY;

    /**
     * Nine-slot array created and filled slot by slot in loadResourceStrings rather than read with
     * getStringArray; slot 0 is looked up separately from slots 1 to 8, so slot order follows the
     * code, not the key order.
     */
    static String textZ[];

    /**
     * Package-private texts loaded in one run at the end of loadResourceStrings, right after
     * textZ.
     */
    static String
        textA2,
        textB,
        textC2,
        textD2,
        textE,
        textF2,
        textG2,
        textH2,
        textI2,
        textJ2,
        textK2;

    /**
     * Fourteen display choices, each written as width, the three characters space, x, space, then
     * height, which is exactly the form parseResolution splits; an entry written any other way
     * makes parseResolution return null for it.
     */
    public static final String[]
        resolutionOptions =
        {
            "640 x 480",
            "800 x 600",
            "1024 x 768",
            "1280 x 720",
            "1280 x 768",
            "1280 x 1024",
            "1440 x 900",
            "1440 x 1050",
            "1600 x 1200",
            "1680 x 945",
            "1680 x 1050",
            "1920 x 1080",
            "1920 x 1120",
            "1920 x 1200"
        };

    /**
     * Package-private labels for use within this package, directTitle and gatePortLabel among
     * them; all are null until loadResourceStrings runs.
     */
    static String
        textM2,
        textN2,
        textO2,
        textP2,
        textQ2,
        textR2,
        textS2,
        textT2,
        textU2,
        textV2,
        textW2,
        directTitle,
        textY2,
        gatePortLabel,
        textAa,
        textAb,
        textAc;

    /**
     * Multi-line text held as one array element per part; appendLines and joinLines turn arrays
     * like this into newline-separated text, skipping null elements.
     */
    static String
        closeConfirmMessage[];

    static String
        closeTitle;

    /**
     * Loaded with getStringArray like closeConfirmMessage, so its bundle entry must be a string
     * array.
     */
    static String
        closeForbiddenMessage[];

    /**
     * Public button, title and label texts for error and logon dialogs; ERROR_MULTI_PREFIX is an
     * ordinary mutable static despite its constant-style name and is assigned like the others.
     */
    public static String
        errorCodeLabel,
        endButton,
        reconnectButton,
        causeLabel,
        errorTitle,
        licenseWarningTitle,
        lbLogonMessage,
        lbLogonTitle,
        ERROR_MULTI_PREFIX,
        cancelButton,
        okButton;

    /**
     * Package-private message arrays, each read with getStringArray; each length is whatever the
     * bundle entry supplies, so code reading them by index must not assume a size.
     */
    static String
        connectError[],
        securityLevelError[],
        failureLines[],
        textAu[],
        textAv[],
        textAw[],
        textAx[],
        protocolError[],
        encryptionError[],
        textAA[];

    static String
        licenseWarningText,
        licenseWarningDetail;

    static String
        disconnectError[],
        unspecifiedError[],
        compressionError[],
        textAG[],
        textAH[];

    /**
     * Mixed group: textAI and the two titles are single strings, while textAL is an array read
     * with getStringArray.
     */
    static String
        textAI,
        TRACE_TITLE,
        ROUTED_TITLE,
        textAL[];

    /**
     * Largest public group; every field here is a single string from getString, covering dialog
     * buttons, connection-bar options, keypad settings and lock-key labels among others.
     */
    public static String
        allowButton,
        denyButton,
        textAO,
        textAP,
        textAQ,
        textAR,
        textAS,
        textAT,
        textAU,
        textAV,
        textAW,
        textAX,
        textAY,
        textAZ,
        textBa,
        textBb,
        textBc,
        textBd,
        textBe,
        textBf,
        textBg,
        textBh,
        connBarDelayTitle,
        connBarOpenDelayLabel,
        connBarCloseDelayLabel,
        connBarDelayDefault,
        connBarDelayCustom,
        connBarScrollingTitle,
        connBarScrollingOff,
        connBarScrollingOn,
        connBarShowingTitle,
        connBarShowingOff,
        connBarShowingOn,
        textBt,
        textBu,
        textBv,
        textBw,
        keypadTabTitle,
        settingsTabTitle,
        textBz,
        footerCheckLabel,
        keypadGroupTitle,
        keypadChoiceFirst,
        keypadChoiceSecond,
        keypadChoiceThird,
        keypadEnabledLabel,
        textBG,
        keypadHintText,
        textBI,
        textBJ,
        textBK,
        textBL,
        textBM,
        textBN,
        textBO,
        textBP,
        textBQ,
        textBR,
        textBS,
        textBT,
        textBU,
        textBV,
        textBW,
        textBX,
        textBY,
        textBZ,
        textCa,
        textCb,
        textCc,
        textCd,
        textCe,
        textCf,
        textCg,
        textCh,
        textCi,
        textCj,
        textCk,
        textCl,
        textCm,
        textCn,
        textCo,
        textCp,
        textCq,
        textCr,
        textCs,
        textCt,
        lockKeysTitle,
        capsLockLabel,
        numLockLabel,
        scrollLockLabel,
        textCy,
        textCz,
        textCA,
        textCB,
        textCC,
        textCD,
        textCE,
        textCF,
        textCG,
        textCH,
        textCI,
        textCJ;

    /**
     * Message arrays loaded together by getStringArray near the middle of loadResourceStrings;
     * errorInfoOther is loaded between errorInfo265 and errorInfo266, so match fields by name, not
     * by load position.
     */
    static String
        errorInfo0[],
        errorInfo1[],
        errorInfo2[],
        errorInfo3[],
        errorInfo4[],
        errorInfo5[],
        errorInfo6[],
        errorInfo7[],
        errorInfo9[],
        errorInfo256[],
        errorInfo257[],
        errorInfo258[],
        errorInfo259[],
        errorInfo260[],
        errorInfo261[],
        errorInfo262[],
        errorInfo263[],
        errorInfo264[],
        errorInfo265[],
        errorInfoOther[],
        errorInfo266[];

    static String
        lockDialogText;

    /**
     * Both are arrays read with getStringArray, unlike lockDialogText above, which is a single
     * string.
     */
    static String
        driveAccessQuestion[],
        textDh[];

    static String
        textDi,
        textDj;

    /**
     * Private labels read only inside loadResourceStrings, where each is paired with a lowercase
     * key in textDv.
     */
    private static String
        sessIdLabel,
        pathLabel,
        titleLabel,
        procIdLabel,
        startTimeLabel;

    static String
        textDk,
        textDl,
        textDm,
        textDn,
        textDo,
        textDp,
        textDq,
        textDr,
        textDs,
        textDt,
        textDu;

    /**
     * Alternating entries built in loadResourceStrings: even indexes hold fixed lowercase keys and
     * odd indexes the matching label, so entry 2k is a key and 2k+1 its label, sixteen entries for
     * eight pairs. The last label is the literal Handle, not a bundle text.
     */
    static String[] textDv;

    /**
     * Public proxy status texts; the socks and http sets each hold six texts loaded in the same
     * order, authenticating, failed, cancelled, connected, connecting and target format.
     */
    public static String
        textDw,
        textDx,
        textDy,
        textDz,
        textDA,
        cancelLabel,
        textDC,
        socksProxyAuthenticating,
        socksProxyFailed,
        socksProxyCancelled,
        socksProxyConnected,
        socksProxyConnecting,
        socksProxyTargetFormat,
        httpProxyAuthenticating,
        httpProxyFailed,
        httpProxyCancelled,
        httpProxyConnected,
        httpProxyConnecting,
        httpProxyTargetFormat,
        proxyAuthPrompt,
        attemptFormat;

    public static String
        errorLabel;

    /**
     * Package-private prefixes and log texts; one lookup between textDX and logConnectDone has its
     * result discarded.
     */
    static String
        textDS,
        socksProxyErrorPrefix,
        httpProxyErrorPrefix,
        textDV,
        logConnectStart,
        textDX,
        logConnectDone;

    /**
     * Primary and secondary sets of four texts each, loaded in the same order: tcp, channel,
     * error, connect.
     */
    public static String
        primaryTcpText,
        primaryChannelText,
        primaryErrorText,
        primaryConnectText,
        secondaryTcpText,
        secondaryChannelText,
        secondaryErrorText,
        secondaryConnectText;

    public static String
        textEh,
        textEi,
        textEj,
        textEk,
        textEl,
        textEm,
        textEn,
        textEo,
        textEp,
        textEq,
        textEr,
        connectStartMessage,
        connectFailedMessage,
        connectCancelledMessage,
        connectSuccessMessage,
        passwordPrompt,
        historyLabel,
        textEy,
        socksProxyTitle,
        httpProxyTitle,
        wspSocksTitle,
        wspConnectTitle,
        textED,
        textEE,
        textEF,
        textEG,
        textEH,
        textEI,
        textEJ,
        textEK,
        textEL,
        textEM,
        textEN,
        textEO,
        textEP,
        textEQ,
        textER,
        textES,
        none,
        windowMode,
        textET,
        textEU,
        textEV,
        textEW,
        textEX,
        textEY,
        textEZ,
        textFa,
        textFb,
        textFc,
        textFd,
        textFe,
        textFf,
        textFg,
        textFh,
        textFi,
        textFj,
        textFk,
        textFl,
        textFm,
        textFn,
        textFo,
        textFp,
        textFq,
        textFr;

    /**
     * Prefix that showHelpPage puts in front of every help page name; null until
     * loadResourceStrings runs, in which case StringBuffer.append writes the text null followed by
     * the page name.
     */
    private static String
        helpBase;

    /**
     * Package-private texts; the seven nlaError fields come from consecutive lookups.
     */
    static String
        nlaError,
        nlaError1,
        nlaError2,
        nlaError3,
        nlaError4,
        nlaError5,
        nlaErrorOther,
        textFz,
        textFA,
        lbLogonErrorMessage,
        textFC,
        textFD,
        textFE,
        textFF,
        textFG,
        textFH,
        textFI,
        textFJ,
        textFK;

    public static String
        textFL,
        textFM,
        restoreText,
        minimizeText,
        closeText,
        textFQ;

    /**
     * Private patterns handed only to the validator constructors in loadResourceStrings;
     * formatPattern feeds the two IntegerRangeValidator objects and textPattern the other five.
     */
    private static String
        formatPattern,
        textPattern;

    public static String
        stopTitle,
        stopMessage,
        stopButton,
        textFU,
        textFV,
        textFW,
        textFX,
        textFY,
        textFZ,
        textGa,
        textGb;

    /**
     * Created once per successful load by loadResourceStrings; null until then.
     */
    public static TextFieldValidator
        requiredTextFormat;

    /**
     * Both hold IntegerRangeValidator objects under the TextFormatter type; they share
     * formatPattern and differ only in the boolean argument.
     */
    public static TextFormatter
        requiredPortFormat,
        portFormat;

    /**
     * Four AddressValidator objects sharing textPattern: the boolean separates each required and
     * optional pair, and the final int, 1 or 2, separates the domain-user pair from the user pair.
     */
    public static AddressValidator
        requiredDomainUserFormat,
        domainUserFormat,
        requiredUserFormat,
        userFormat;

    /**
     * Bound pairs kept as boxed Integer objects, a lower value at index 0 and a higher one at
     * index 1; this pair spans every value of an unsigned 16-bit port field. The arrays are public
     * and mutable, so an element replaced by one caller is seen by all.
     */
    public static Integer portRange[] = { new Integer(0), new Integer(65535) };
    public static Integer valueRangeA[] = { new Integer(300), new Integer(32767) };
    public static Integer valueRangeB[] = { new Integer(200), new Integer(32767) };
    public static Integer valueRangeC[] = { new Integer(10), new Integer(400) };

    /**
     * Builds the data folder as the user profile directory, the platform separator and dataSubdir;
     * with a profile directory P this gives P, separator, hob, separator, jwt, with no trailing
     * separator.
     */
    static String getDataDir()
    {
            return SystemInfo.getUserProfileDir() + File.separator + dataSubdir;
    }


    /**
     * Loads every text field of this class from one resource bundle and builds the validators.
     * synchronized together with resourcesLoaded makes later calls return at once, and a second
     * concurrent caller waits for the first to finish instead of loading twice.
     */
    public static synchronized void loadResourceStrings()
    {
        // Because the flag is set only at the very end, an exception in any lookup leaves it
        // false, and the next call repeats the platform set-up and every lookup; fields assigned
        // before the failure keep their values meanwhile.
        if (resourcesLoaded) return;

        ResourceBundle
            res;

        // Platform set-up comes first so that HobPlatform.getBundle below runs after initPlatform
        // has received the same data subfolder.
        HobPlatform.initPlatform(dataSubdir);
        // homeDir is given the full folder getDataDir builds from the profile directory and
        // dataSubdir.
        HobPlatform.homeDir = getDataDir();

        // Every later getString or getStringArray call throws MissingResourceException when its
        // key is absent, and nothing here catches it, so one missing entry aborts the rest of the
        // load.
        res = HobPlatform.getBundle("hob.rdpsound.JHLTCres01", null);

        connectingMessage = res.getString("\u0102");
        startDialogTitle = res.getString("\u0103");
        addressLabel = res.getString("\u0106");

        portLabel = res.getString("\u0107");
        textG = res.getString("\u0110");
        helpLabel = res.getString("\u0276");
        textI = res.getString("\u0118");
        textJ = res.getString("\u0119");
        textK = res.getString("\u0121");
        textL = res.getString("\u0122");
        // The result is discarded, yet the lookup still needs its key in the bundle for the load
        // to go on; the same holds for each bare res.getString call below.
        res.getString("\u0123");
        textM = res.getString("\u0124");
        userLabel = res.getString("\u0125");
        passwordLabel = res.getString("\u0126");
        domainLabel = res.getString("\u0127");
        textQ = res.getString("\u0128");
        textR = res.getString("\u0129");

        textT = res.getString("\u0141");

        textU = res.getString("\u0142");
        textV = res.getString("\u0143");
        textW = res.getString("\u0144");
        textM2 = res.getString("\u0151");

        textN2 = res.getString("\u0153");
        textO2 = res.getString("\u0154");
        windowMode = res.getString("\u0155");
        textP2 = res.getString("\u0157");
        textQ2 = res.getString("\u0158");
        textR2 = res.getString("\u0159");
        textS2 = res.getString("\u015a");
        textT2 = res.getString("\u0160");
        textU2 = res.getString("\u0161");
        textV2 = res.getString("\u0162");
        textW2 = res.getString("\u0163");
        directTitle = res.getString("\u0164");

        res.getString("\u0171");
        textY2 = res.getString("\u0172");
        gatePortLabel = res.getString("\u0173");
        textAa = res.getString("\u0174");

        textAb = res.getString("\u0330");
        textAc = res.getString("\u0177");
        closeTitle = res.getString("\u0179");
        errorCodeLabel = res.getString("\u0180");
        endButton = res.getString("\u0181");
        reconnectButton = res.getString("\u0182");
        causeLabel = res.getString("\u0331");
        errorTitle = res.getString("\u0183");
        licenseWarningTitle = res.getString("\u0184");
        res.getString("\u0185");
        lbLogonMessage = res.getString("\u0186");
        lbLogonTitle = res.getString("\u0187");
        cancelButton = res.getString("\u0188");
        okButton = res.getString("\u034e");

        licenseWarningText = res.getString("\u0207");
        res.getString("\u0208");
        licenseWarningDetail = res.getString("\u0209");
        ERROR_MULTI_PREFIX = res.getString("\u0327");

        textS = res.getStringArray("\u0135");

        closeConfirmMessage = res.getStringArray("\u0178");

        closeForbiddenMessage = res.getStringArray("\u0350");

        connectError = res.getStringArray("\u0190");
        securityLevelError = res.getStringArray("\u0275");
        failureLines = res.getStringArray("\u0196");
        textAu = res.getStringArray("\u0197");
        textAv = res.getStringArray("\u0198");
        textAw = res.getStringArray("\u0199");
        textAx = res.getStringArray("\u0200");
        protocolError = res.getStringArray("\u0202");
        encryptionError = res.getStringArray("\u0203");
        textAA = res.getStringArray("\u0204");

        disconnectError = res.getStringArray("\u0210");
        unspecifiedError = res.getStringArray("\u0211");
        compressionError = res.getStringArray("\u0213");
        textAG = res.getStringArray("\u0328");
        textAH = res.getStringArray("\u0329");

        textAI = res.getString("\u0214");
        TRACE_TITLE = res.getString("\u0215");
        ROUTED_TITLE = res.getString("\u0216");
        textAL = res.getStringArray("\u0217");

        allowButton = res.getString("\u0218");
        denyButton = res.getString("\u0219");
        textAO = res.getString("\u0257");
        textAP = res.getString("\u03b1");
        textAQ = res.getString("\u03b2");
        textAR = res.getString("\u03b3");
        textAS = res.getString("\u03b4");
        textAT = res.getString("\u03b5");
        textAU = res.getString("\u03b6");
        textAV = res.getString("\u0261");
        textAW = res.getString("\u0262");
        textAX = res.getString("\u0265");
        textAY = res.getString("\u0266");
        textAZ = res.getString("\u0267");

        textBa = res.getString("\u0268");
        textBb = res.getString("\u0269");
        textBc = res.getString("\u0270");
        textBd = res.getString("\u0280");
        textBe = res.getString("\u0277");

        textBf = res.getString("\u0278");

        textBg = res.getString("\u0279");

        textBh = res.getString("\u0281");
        connBarDelayTitle = res.getString("\u0282");
        connBarOpenDelayLabel = res.getString("\u0283");
        connBarCloseDelayLabel = res.getString("\u0284");
        connBarDelayDefault = res.getString("\u0285");
        connBarDelayCustom = res.getString("\u0286");
        connBarScrollingTitle = res.getString("\u0287");
        connBarScrollingOff = res.getString("\u0288");
        connBarScrollingOn = res.getString("\u0333");
        connBarShowingTitle = res.getString("\u0289");
        connBarShowingOff = res.getString("\u0290");
        connBarShowingOn = res.getString("\u0291");
        textBt = res.getString("\u03a2");
        textBu = res.getString("\u03a3");
        textBv = res.getString("\u03a4");
        textBw = res.getString("\u0352");
        keypadTabTitle = res.getString("\u0354");
        settingsTabTitle = res.getString("\u0355");
        textBz = res.getString("\u0356");
        footerCheckLabel = res.getString("\u039f");
        keypadGroupTitle = res.getString("\u0357");
        keypadChoiceFirst = res.getString("\u0358");
        keypadChoiceSecond = res.getString("\u0359");
        keypadChoiceThird = res.getString("\u035a");
        keypadEnabledLabel = res.getString("\u035b");
        textBG = res.getString("\u035c");
        keypadHintText = res.getString("\u035d");
        textBI = res.getString("\u0292");
        textBJ = res.getString("\u0293");
        textBK = res.getString("\u0294");
        textBL = res.getString("\u036a");
        textBM = res.getString("\u035e");
        textBN = res.getString("\u0369");
        textBO = res.getString("\u0295");
        textBP = res.getString("\u0296");
        res.getString("\u0297");
        textBQ = res.getString("\u0298");
        textBR = res.getString("\u0299");
        textBS = res.getString("\u029a");
        textBT = res.getString("\u0300");
        textBU = res.getString("\u0301");
        textBV = res.getString("\u0302");
        textBW = res.getString("\u0303");
        textBX = res.getString("\u0304");
        textBY = res.getString("\u0305");
        textBZ = res.getString("\u0306");
        textCa = res.getString("\u0307");
        textCb = res.getString("\u0308");
        textCc = res.getString("\u0309");
        textCd = res.getString("\u0310");
        textCe = res.getString("\u0311");
        textCf = res.getString("\u03a6");
        textCg = res.getString("\u0312");
        textCh = res.getString("\u0313");
        textCi = res.getString("\u0314");
        textCj = res.getString("\u0315");
        textCk = res.getString("\u0316");
        textCl = res.getString("\u0317");
        textCm = res.getString("\u0318");
        textCn = res.getString("\u0319");
        textCo = res.getString("\u0320");
        textCp = res.getString("\u0321");
        textCq = res.getString("\u0322");
        textCr = res.getString("\u0323");
        textCs = res.getString("\u0324");
        textCt = res.getString("\u03a7");
        lockKeysTitle = res.getString("\u035f");
        capsLockLabel = res.getString("\u0360");
        numLockLabel = res.getString("\u0361");
        scrollLockLabel = res.getString("\u0362");
        textCy = res.getString("\u0363");
        textCz = res.getString("\u0364");
        textCA = res.getString("\u0365");
        res.getString("\u0366");
        textCB = res.getString("\u0367");
        textCC = res.getString("\u0368");
        textCD = res.getString("\u03a8");

        textCE = res.getString("\u03a9");
        textCF = res.getString("\u03aa");
        textCG = res.getString("\u03ab");
        textCH = res.getString("\u03ac");
        textCI = res.getString("\u03ad");
        textCJ = res.getString("\u03ae");
        errorInfo0 = res.getStringArray("\u0335");
        errorInfo1 = res.getStringArray("\u0336");

        errorInfo2 = res.getStringArray("\u0337");
        errorInfo3 = res.getStringArray("\u0338");
        errorInfo4 = res.getStringArray("\u0339");
        errorInfo5 = res.getStringArray("\u033a");
        errorInfo6 = res.getStringArray("\u033b");
        errorInfo7 = res.getStringArray("\u033c");
        errorInfo9 = res.getStringArray("\u03b0");
        errorInfo256 = res.getStringArray("\u033d");
        errorInfo257 = res.getStringArray("\u033e");
        errorInfo258 = res.getStringArray("\u033f");
        errorInfo259 = res.getStringArray("\u0340");
        errorInfo260 = res.getStringArray("\u0341");
        errorInfo261 = res.getStringArray("\u0342");
        errorInfo262 = res.getStringArray("\u0343");
        errorInfo263 = res.getStringArray("\u0344");
        errorInfo264 = res.getStringArray("\u0345");
        errorInfo265 = res.getStringArray("\u0346");
        errorInfoOther = res.getStringArray("\u0348");
        errorInfo266 = res.getStringArray("\u0347");

        lockDialogText = res.getString("\u034c");
        driveAccessQuestion = res.getStringArray("\u036b");
        textDh = res.getStringArray("\u036f");

        textDi = res.getString("\u038d");

        textDj = res.getString("\u0375");

        // sessIdLabel through startTimeLabel are private and feed only textDv, which is built
        // after this run of lookups.
        sessIdLabel = res.getString("\u0376");

        pathLabel = res.getString("\u0377");

        titleLabel = res.getString("\u0378");

        procIdLabel = res.getString("\u0379");

        startTimeLabel = res.getString("\u037a");

        textDk = res.getString("\u037b");
        textDl = res.getString("\u037c");
        textDm = res.getString("\u037d");
        textDn = res.getString("\u037e");

        textDo = res.getString("\u037f");
        textDp = res.getString("\u0380");

        textDq = res.getString("\u0381");
        res.getString("\u0382");
        res.getString("\u0383");
        res.getString("\u0384");
        res.getString("\u0385");
        res.getString("\u0386");

        // textDq, textDj, pathLabel and textDi are read a second time from the same keys in this
        // stretch; the repeated assignments leave each with the value it already had.
        textDq = res.getString("\u0381");
        res.getString("\u0388");
        textDj = res.getString("\u0375");
        res.getString("\u0389");

        pathLabel = res.getString("\u0377");
        res.getString("\u038a");
        res.getString("\u038b");
        textDr = res.getString("\u038c");
        textDi = res.getString("\u038d");
        textDs = res.getString("\u039d");
        textDt = res.getString("\u039e");
        // Last lookup before textDv is built; textDv stores the references held at that moment by
        // textDi, textDj and the five private labels, so moving any of those lookups after it
        // would put null into textDv.
        textDu = res.getString("\u038e");

        // alternating key and label pairs
        textDv = new String[] { "application", textDi,
                              "servername", textDj,
                              "sessid", sessIdLabel,
                              "path", pathLabel,
                              "title", titleLabel,
                              "procid", procIdLabel,
                              "starttime", startTimeLabel,
                              "handle", "Handle"
                            };

        // A later reassignment of any label paired in textDv would not update it, since the array
        // keeps the reference it received when built.
        textDw = res.getString("\u03a0");

        textDx = res.getString("\u0400");
        textDy = res.getString("\u0401");
        textDz = res.getString("\u0402");
        textDA = res.getString("\u0403");
        cancelLabel = res.getString("\u0404");
        textDC = res.getString("\u0405");
        socksProxyAuthenticating = res.getString("\u0410");
        socksProxyFailed = res.getString("\u0411");
        socksProxyCancelled = res.getString("\u0412");
        socksProxyConnected = res.getString("\u0413");
        socksProxyConnecting = res.getString("\u0414");
        socksProxyTargetFormat = res.getString("\u0415");
        httpProxyAuthenticating = res.getString("\u0420");
        httpProxyFailed = res.getString("\u0421");
        httpProxyCancelled = res.getString("\u0422");
        httpProxyConnected = res.getString("\u0423");
        httpProxyConnecting = res.getString("\u0424");
        httpProxyTargetFormat = res.getString("\u0425");
        proxyAuthPrompt = res.getString("\u0426");
        attemptFormat = res.getString("\u0430");
        errorLabel = res.getString("\u0431");
        textDS = res.getString("\u0432");
        socksProxyErrorPrefix = res.getString("\u0433");
        httpProxyErrorPrefix = res.getString("\u0434");
        textDV = res.getString("\u0435");
        logConnectStart = res.getString("\u0440");

        textDX = res.getString("\u0441");
        res.getString("\u0442");
        logConnectDone = res.getString("\u0443");
        primaryTcpText = res.getString("\u0444");
        primaryChannelText = res.getString("\u0445");
        primaryErrorText = res.getString("\u0446");
        primaryConnectText = res.getString("\u0447");
        secondaryTcpText = res.getString("\u0448");
        secondaryChannelText = res.getString("\u0449");
        secondaryErrorText = res.getString("\u044a");
        secondaryConnectText = res.getString("\u044b");
        textEh = res.getString("\u044c");
        textEi = res.getString("\u044d");
        textEj = res.getString("\u044e");
        textEk = res.getString("\u0450");
        textEl = res.getString("\u044f");
        textEm = res.getString("\u0451");
        textEn = res.getString("\u0452");
        textEo = res.getString("\u0453");
        textEp = res.getString("\u0454");
        textEq = res.getString("\u0455");
        textEr = res.getString("\u0456");
        connectStartMessage = res.getString("\u0457");
        connectFailedMessage = res.getString("\u0458");
        connectCancelledMessage = res.getString("\u0459");
        connectSuccessMessage = res.getString("\u045a");
        passwordPrompt = res.getString("\u045b");
        historyLabel = res.getString("\u0460");
        textEy = res.getString("\u0461");
        socksProxyTitle = res.getString("\u0462");
        httpProxyTitle = res.getString("\u0463");
        wspSocksTitle = res.getString("\u0464");
        res.getString("\u0465");
        wspConnectTitle = res.getString("\u0466");
        textED = res.getString("\u0467");
        textEE = res.getString("\u0470");
        textEF = res.getString("\u0471");
        textEG = res.getString("\u0472");
        textEH = res.getString("\u0473");
        textEI = res.getString("\u0474");
        textEJ = res.getString("\u0475");
        textEK = res.getString("\u0476");
        textEL = res.getString("\u0477");
        textEM = res.getString("\u0478");
        textEN = res.getString("\u0479");
        textEO = res.getString("\u047a");
        textEP = res.getString("\u047b");
        textEQ = res.getString("\u047c");
        textER = res.getString("\u047d");
        textES = res.getString("\u047e");
        none = res.getString("\u047f");
        textET = res.getString("\u0480");
        textEU = res.getString("\u0481");
        textEV = res.getString("\u0482");
        textEW = res.getString("\u0483");
        textEX = res.getString("\u0484");
        textEY = res.getString("\u0485");
        textEZ = res.getString("\u0486");
        textFa = res.getString("\u0487");
        textFb = res.getString("\u0488");
        textFc = res.getString("\u0489");
        textFd = res.getString("\u048a");
        textFe = res.getString("\u048b");
        textFf = res.getString("\u048d");
        textFg = res.getString("\u0500");
        textFh = res.getString("\u0501");
        textFi = res.getString("\u0502");
        textFj = res.getString("\u0503");
        textFk = res.getString("\u0504");
        textFl = res.getString("\u0505");
        textFm = res.getString("\u0506");
        textFn = res.getString("\u0507");
        textFo = res.getString("\u0510");
        textFp = res.getString("\u0511");
        textFq = res.getString("\u0512");
        textFr = res.getString("\u0513");
        // HELPBASE is the only plain-word key here; its value becomes the prefix showHelpPage
        // places before each page name.
        helpBase = res.getString("HELPBASE");

        nlaError = res.getString("\u0520");
        nlaError1 = res.getString("\u0521");
        nlaError2 = res.getString("\u0522");
        nlaError3 = res.getString("\u0523");
        nlaError4 = res.getString("\u0524");
        nlaError5 = res.getString("\u0525");
        nlaErrorOther = res.getString("\u0526");
        textFz = res.getString("\u0527");
        textFA = res.getString("\u0528");
        lbLogonErrorMessage = res.getString("\u0529");
        textFC = res.getString("\u0530");
        textFD = res.getString("\u0531");
        textFE = res.getString("\u0532");
        textFF = res.getString("\u0533");
        textFG = res.getString("\u0534");
        textFH = res.getString("\u0535");
        textFI = res.getString("\u0536");
        textFJ = res.getString("\u0540");
        textFK = res.getString("\u0541");
        textFL = res.getString("\u0550");
        textFM = res.getString("\u0551");
        restoreText = res.getString("\u0552");
        minimizeText = res.getString("\u0553");
        closeText = res.getString("\u0554");

        textFQ = res.getString("\u0560");

        // Both patterns must be loaded before the validators below are constructed, since the
        // constructors receive the current values and would otherwise get null.
        formatPattern = res.getString("\u0561");
        textPattern = res.getString("\u0562");

        stopTitle = res.getString("\u0563");
        stopMessage = res.getString("\u0564");
        stopButton = res.getString("\u0565");

        // These objects are created on each pass that reaches this point; with resourcesLoaded set
        // afterwards, that happens once unless a later lookup throws and the method is called
        // again.
        requiredTextFormat = new TextFieldValidator( textPattern);
        requiredPortFormat = new IntegerRangeValidator( formatPattern, false, (byte) 0);
        portFormat = new IntegerRangeValidator( formatPattern, true, (byte) 0);
        requiredDomainUserFormat = new AddressValidator( textPattern, false, 1);
        domainUserFormat = new AddressValidator( textPattern, true, 1);
        requiredUserFormat = new AddressValidator( textPattern, false, 2);
        userFormat = new AddressValidator( textPattern, true, 2);

        textX = res.getString("\u0570");
        textY = res.getString("\u0571");
        // The size of nine matches the nine assignments below, indexes 0 to 8, so no slot stays
        // null after a full load.
        textZ = new String[9];
        textZ[0] = res.getString("\u057a");
        textZ[1] = res.getString("\u0572");
        textZ[2] = res.getString("\u0573");
        textZ[3] = res.getString("\u0574");
        textZ[4] = res.getString("\u0575");
        textZ[5] = res.getString("\u0576");
        textZ[6] = res.getString("\u0577");
        textZ[7] = res.getString("\u0578");
        textZ[8] = res.getString("\u0579");
        textA2 = res.getString("\u057b");
        textB = res.getString("\u057c");
        textC2 = res.getString("\u057d");
        textD2 = res.getString("\u057e");
        textE = res.getString("\u057f");
        textF2 = res.getString("\u0580");
        textG2 = res.getString("\u0581");
        textH2 = res.getString("\u0582");
        textI2 = res.getString("\u0583");
        textJ2 = res.getString("\u0585");
        textK2 = res.getString("\u0586");

        textFU = res.getString("\u0590");
        textFV = res.getString("\u0591");
        textFW = res.getString("\u0592");
        textFX = res.getString("\u0593");
        textFY = res.getString("\u0594");
        textFZ = res.getString("\u0595");
        textGa = res.getString("\u0596");
        textGb = res.getString("\u0597");

        // Set last so it becomes true only when every field above has been assigned.
        resourcesLoaded = true;
    }

    /**
     * Opens an absolute address in a new browser window through the applet context, returning true
     * once showDocument has been called and false when no applet is stored or the address is
     * malformed. The address must be absolute, since new URL(String) has no base to resolve
     * against.
     */
    static boolean showUrl(String pageAddress)
    {
        try
        {
            Applet
                applet;

            // The object stored under the key applet is cast directly; if something other than an
            // Applet is stored there, the ClassCastException is not caught.
            applet = (Applet) GlobalStore.get2("applet");
            // Without a stored applet there is no context to ask, so failure is reported rather
            // than anything being opened.
            if (applet == null) return false;
            // The target _blank asks the browser for a new unnamed window; true only means the
            // request was handed over, since the browser may ignore showDocument.
            applet.getAppletContext().showDocument( new URL( pageAddress), "_blank");
            return true;
        }
        catch (MalformedURLException me)
        {
            // Only MalformedURLException is caught; its message goes to standard error and the
            // caller sees false.
            System.err.println("Error showing document " + me.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Opens a help page named relative to helpBase, resolving the combined text against the
     * applet's document base and showing it in a fixed named window.
     */
    private static boolean showHelpPage( String pageAddress)
    {
        try
        {
            Applet
                applet;
            String
                ourUrl;

            applet = (Applet) GlobalStore.get2("applet");
            // append name of help page to base url
            ourUrl = new StringBuffer().append(helpBase).append(pageAddress).toString();
            // With no applet stored, false is returned before any URL object is made, even though
            // the help text has already been built.
            if (applet == null) return false;
            // new URL(context, spec) resolves a relative spec against the document base, so a
            // helpBase of help/ plus a page p.html yields help/p.html beside the applet's page,
            // while an absolute helpBase ignores the base. The fixed window name lets the browser
            // reuse one window for every help page.
            applet.getAppletContext().showDocument( new URL( applet.getDocumentBase(), ourUrl), "HOBHelp");
            return true;
        }
        catch (MalformedURLException me)
        {
            System.err.println("Error showing document " + me.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Public entry point that forwards to the private showHelpPage and returns its result
     * unchanged; loadResourceStrings should have run first so helpBase is set.
     */
    public static boolean showHelp( String helpPage)
    {
        return showHelpPage( helpPage);
    }

    /**
     * Appends each non-null element of lines to buf, with a newline before an element only when
     * buf already holds text. For a, null, b on an empty buffer the result is a, newline, b; on a
     * buffer already holding x it is x, newline, a, newline, b. An empty array leaves buf
     * unchanged, and a null array throws NullPointerException.
     */
    static void appendLines( String lines[], StringBuffer buf)
    {
        for (int i = 0; i < lines.length; i++)
        {
            if (lines[i] == null) continue;
            // Testing buf's length instead of i means skipped nulls never leave a leading newline;
            // an empty-string element adds nothing, so if buf is still empty after it, the next
            // line also gets no separator.
            if (buf.length() != 0) buf.append('\n');
            buf.append(lines[i]);
        }
    }

    /**
     * Joins lines with newline separators into a new string; the fresh buffer means no newline
     * precedes the first non-null element, and an empty or all-null array gives the empty string.
     */
    static String joinLines( String lines[])
    {
        StringBuffer
            b = new StringBuffer();

        appendLines(lines, b);
        return b.toString();
    }

    /**
     * Splits text at the first space, x, space and parses each side with StringUtil.parseInt,
     * passing 800 with the width part and 600 with the height part. For 1024 x 768, p is 4, the
     * width text is 1024 and the height text, starting at p+3, is 768. Text without the separator
     * gives null, and null text throws NullPointerException.
     */
    public static int[] parseResolution( String text)
    {
        int
            p;

        // p+3 skips the three separator characters; only the first separator counts, so any later
        // one stays in the height text.
        if ((p = text.indexOf( " x ")) < 0) return null;
        return new int[]
            {
                StringUtil.parseInt( text.substring(0, p), 800),
                StringUtil.parseInt( text.substring(p + 3), 600)
            };
    }
}
