/*
 * Builds the English text table for a remote-desktop client's screens, messages and status lines.
 * A single loading method calls the inherited putResource once per entry. Every key but one is a
 * one-character string written as a Java Unicode escape. Each value is either one String or a
 * String array: arrays hold messages split into separate lines, and one array holds keyboard
 * layouts as alternating label and identifier pairs. Many texts carry numbered markers such as %1;
 * for other code to fill, and a few embed \r or \n line breaks.
 */
package hob.rdpsound;

import app.fileio.LocalizedResources;

/**
 * Extends LocalizedResources and adds only the loader below, so this class holds no lookup logic
 * of its own.
 */
public class JHLTCres01_en extends LocalizedResources {
	protected final void loadResources() {
        putResource("\u0102", "Connecting to server, please be patient");
        
        // The window titles at 0103, 0179, 0183, 0184, 0185 and 0352 share a common product
        // prefix. A change to that prefix has to be made in each of them separately.
        putResource("\u0103", "HOBLink JWT - Startup Settings");
        putResource("\u0106", "Name or IP address of server:");
        putResource("\u0107", "Port:");
        putResource("\u0110", "Available servers:");
        putResource("\u0276", "Help");
        putResource("\u0118", "Logon Information");
        putResource("\u0119", "Display");
        putResource("\u0121", "Cut and Paste");
        putResource("\u0122", "Enable clipboard sharing");
        // The same word "Exit" is stored again under 037f. Each key is its own entry, so a wording
        // change must be repeated in both.
        putResource("\u0123", "Exit");
        putResource("\u0124", "Logon automatically");
        putResource("\u0125", "User name:");
        putResource("\u0126", "Password:");
        putResource("\u0127", "Domain:");
        putResource("\u0128", "Keyboard");
        putResource("\u0129", "Keyboard layout:");
        putResource("\u0214", "Use HOB Single Sign-on");
        putResource("\u0141", "Default size");
        putResource("\u0142", "User defined size");
        putResource("\u0143", "Width:");
        putResource("\u0144", "Height:");
        // These four resolution labels are plain display text, written width first: "800 x 600"
        // means 800 wide by 600 high. Nothing here parses them into numbers.
        putResource("\u0145", "640 x 480");
        putResource("\u0146", "800 x 600");
        putResource("\u0147", "1024 x 768");
        putResource("\u0148", "1280 x 1024");
        putResource("\u0151", "Applet");
        putResource("\u0153", "Always maximized");
        putResource("\u0154", "Full screen");
        putResource("\u0155", "Seamless");
        putResource("\u0157", "Password for the certificate database:");
        putResource("\u0158", "Printers");
        putResource("\u0159", "Map printers automatically:");
        putResource("\u015a", "Use only configured printers");
        putResource("\u0160", "Map all printers");
        putResource("\u0161", "Default printer only");
        putResource("\u0162", "HOB Printer Port Mapping");
        putResource("\u0163", "Standard Printer Port Mapping");
        putResource("\u0164", "Direct Connection");
        putResource("\u0171", "System default");
        putResource("\u0172", "Screen ratio [%]");
        putResource("\u0173", "Proxy port:");
        putResource("\u0174", "Searching for servers. Please wait...");
        putResource("\u0330", "Searching for applications. Please wait...");
        
        putResource("\u0177", "Load Balancing");

        putResource("\u0179", "HOBLink JWT - Disconnect Session");
        // The three leading spaces and the trailing space are part of the value. Trimming them
        // would change how the label sits beside whatever follows it.
        putResource("\u0180", "   Errorcode ");
        putResource("\u0181", "End");
        putResource("\u0182", "Connect again");
        // 0331 sits among the 018x keys although its number is far away. Placement in the source
        // does not have to follow key order.
        putResource("\u0331", "Reason:");
        putResource("\u0183", "HOBLink JWT - Error");
        putResource("\u0184", "HOBLink JWT - Warning");
        
        putResource("\u0185", "HOBLink JWT - Load Balancing");
        putResource("\u0186", "Please enter credentials for HOB Load Balancing.");
        putResource("\u0187", "User Information for HOB Load Balancing");
        // "Cancel" appears again under 0404, and "OK" under 034e below. The quoted button names in
        // the 0178 message must match these texts.
        putResource("\u0188", "Cancel");
        
        putResource("\u034e", "OK");

        // These three are fragments: 0207 ends with a space and 0208 and 0209 start with one. The
        // spaces keep words apart if the pieces are joined around a file name, so a translation
        // should keep them at the same ends.
        putResource("\u0207", "Certificate file ");
        putResource("\u0208", " could not be opened.");
        putResource("\u0209", " could not be written.");
        
        // Each array element is one line of the message, three here. The message quotes 'OK' and
        // 'Cancel', which matches the button texts at 034e and 0188; renaming those buttons means
        // editing these quotes too.
        putResource("\u0178", new String[] {
        		"Press 'OK' to disconnect from server.",
        		"All programs will continue to run.", 
        		"Press 'Cancel' to continue session."
        		}
        );

        putResource("\u0350", new String[] {
        		"Disconnecting sessions is not permitted.",
        		"Please logoff your session, using Start - Logoff."
        		}
        );
        
        // The array alternates a visible label at even index 2k with an identifier at index 2k+1,
        // giving 46 pairs and 92 strings. The identifiers do not always echo the label: "English
        // (International)" pairs with "australian" and "Portuguese (Brazil)" with "brazil". Only
        // labels should be translated. Dropping or adding a single string would shift every later
        // pair out of step.
        putResource("\u0135", new String[] {
        		"System default", "default",
        		"Arabic (Egypt)", "arabicegypt",
        		"Bulgarian", "bulgarian",
        		"Canadian (Multilingual)", "canadian",
        		"Chinese", "chinese",
        		"Croatian", "croatian",
        		"Czech", "czech",
        		"Danish", "danish",
        		"Dutch", "dutch",
        		"English (International)", "australian",
        		"English (UK)", "uk",
        		"English (US)", "us",
        		"Finnish", "finnish",
        		"Flemish", "flemish",
        		"French", "french",
        		"French (Belgium)", "belgian",
        		"French (Canada - legacy)", "frenchcanadian",
        		"French (Canada - standard)", "frenchcanadianstandard",
        		"French (Numerical)", "frenchnumerical",
        		"French (Swiss)", "swissfrench",
        		"German", "german",
        		"German (Swiss)", "swissgerman",
        		"Greek", "greek",
        		"Hebrew", "hebrew",
        		"Hungarian", "hungarian",
        		"Icelandic", "icelandic",
        		"Italian", "italian",
        		"Japanese", "japanese",
        		"Japanese (IME)", "japanese_ime",
        		"Korean", "korean",
        		"Norwegian", "norwegian",
        		"Polish", "polish",
        		"Polish (214)", "polish214",
        		"Portuguese", "portuguese",
        		"Portuguese (Brazil)", "brazil",
        		"Romanian", "romanian",
        		"Russian", "russian",
        		"Slovak", "slovak",
        		"Slovenian", "slovenian",
        		"Spanish", "spanish",
        		"Spanish (Latin America)", "spanishlatin",
        		"Swedish", "swedish",
        		"Thai (Kedmanee)", "thai",
        		"Turkish (F-Type)", "turkishf",
        		"Turkish (Q-Type)", "turkishq",
        		"Ukrainian", "ukrainian"
        		}
        );
        
        // The first line repeats the 0458 text "Connection failed" under its own key. Each message
        // array is registered independently.
        putResource("\u0190", new String[]{
        		"Connection failed",
        		"Unable to connect to server"
        		}
        );

        putResource("\u0275", new String[]{
        		"Connection failed, because FIPS encryption level is not supported.",
        		"Please lower the encryption level on your server or",
        		"contact your administrator."
        		}
        );

        // This array has three entries, the last one empty, and the second line ends in a colon. A
        // translation should keep the length at three.
        putResource("\u0196", new String[]{
        		"Unable to connect to server",
        		"Connection failed for the following reason:",
        		""
        		}
        );
        // The four SSL arrays 0197 to 0200 share the same first line. Only the second line tells
        // them apart.
        putResource("\u0197", new String[]{
        		"SSL initialization failed",
        		"Unable to load HOBLink Secure classes."}
        );
        putResource("\u0198", new String[]{
        		"SSL initialization failed",
        		"Unable to load certificate database."}
        );
        putResource("\u0199", new String[]{
        		"SSL initialization failed",
        		"Unable to load configuration file."}
        );
        putResource("\u0200", new String[]{
        		"SSL initialization failed",
        		"Unable to initialize SSL module."}
        );

        putResource("\u0202", new String[]{
        		"A protocol error has occurred!"
        		}
        );
        putResource("\u0203", new String[]{
        		"Encryption-Error occurred!",
        		"Program terminates."
        		}
        );
        putResource("\u0204", new String[]{
        		"Connection to RD server failed.",
        		"Load Balancing Gateway could not",
        		"establish connection"
        		}
        );
        putResource("\u0210", new String[]{
        		"The RD server has disconnected the session."
        		}
        );
        // The quoted 'End' matches the button text at 0181, including the two spaces on each side
        // of it.
        putResource("\u0211", new String[]{
        		"Unexpected Error has occurred!",
        		"Click  'End'  to terminate."
        		}
        );

        putResource("\u0213", new String[]{
        		"Data decompression failed."
        		}
        );
                
        putResource("\u0328", new String[]{
        		"Unable to find any suitable servers."}
        );
        putResource("\u0329", new String[]{
        		"Unable to find any suitable applications."}
        );
        // The text ends with a colon and a space so that a number can follow directly. The same
        // pattern appears in 0526 "failure code: ".
        putResource("\u0327", "The WSP reported the following error number: ");
        putResource("\u0215", "tracing");
        putResource("\u0216", "SSL connection");
        // A two-line array, unlike the single-string 0521 further down, which reports a related
        // SSL condition.
        putResource("\u0217", new String[]{
        		"SSL services have been requested,",
        		"but HOBLink Secure is not installed."
        		}
        );

        // "Yes" and "No" are stored again under 0359 and 0358 in the keyboard settings group.
        // Translate both pairs.
        putResource("\u0218", "Yes");
        putResource("\u0219", "No");
        

        putResource("\u0257", "Colors:");
        putResource("\u03b1", "Automatic");
        // Each color count is two raised to the bit depth: 2^8 = 256, 2^15 = 32,768, 2^16 = 65,536
        // and 2^24 = 16,777,216. The 32-bit label gives no count and mentions transparency
        // instead. The word "Automatic" is repeated under 0470.
        putResource("\u03b2", "8 bit (256)");
        putResource("\u03b3", "15 bit (32,768)");
        putResource("\u03b4", "16 bit (65,536)");
        putResource("\u03b5", "24 bit (16,777,216)");
        putResource("\u03b6", "32 bit (with transparency)");
        
        putResource("\u0261", "Local Resources");
        putResource("\u0262", "Audio Settings");
        // Six quality steps run from Auto through Maximum. "High" and "Low" are stored again under
        // 0383 and 0385 for refresh rates.
        putResource("\u0265", "Auto");
        putResource("\u0266", "Minimum");
        putResource("\u0267", "Low");
        putResource("\u0268", "Medium");
        putResource("\u0269", "High");
        putResource("\u0270", "Maximum");
        
    	// This is the only key in plain letters rather than an escape. Its value is a relative
    	// path ending in a slash, not a sentence, so a translation changes only the language
    	// folder.
    	putResource("HELPBASE", "help/en/jwt/");

    	putResource("\u0280", "Connection bar");
        putResource("\u0277", "About");
        // The leading spaces indent these menu entries, and %1; is a marker for other code to
        // fill, so it must survive translation unchanged.
        putResource("\u0278", "    - Disable (enable with %1;)");
        putResource("\u0279", "    - Options...");
        putResource("\u0281", "Connection Bar Options");
        putResource("\u0282", "Delay");
        putResource("\u0283", "To open:");
        putResource("\u0284", "To close:");
        putResource("\u0285", "No delay");
        putResource("\u0286", "Delay (in ms)");
        putResource("\u0287", "Scroll Effect");
        putResource("\u0288", "Off");
        putResource("\u0333", "On");
        putResource("\u0289", "Display Trigger");
        putResource("\u0290", "Cursor touches top screen border");
        putResource("\u0291", "Cursor within location area");
        putResource("\u0352", "HOBLink JWT - Keypad");
        putResource("\u0354", "Key Combinations");
        putResource("\u0355", "Settings");
        putResource("\u0356", "Close window");
        putResource("\u039f", "Save settings on exit session");
        putResource("\u0357", "Keyboard Settings");
        // These duplicate 0219 and 0218 under separate keys.
        putResource("\u0358", "No");
        putResource("\u0359", "Yes");
        putResource("\u035a", "In full screen mode only");
        putResource("\u035b", "Enable Windows Native Keyboard");
        putResource("\u035c", "Redirect Windows key combinations:");
        // The text is the same as 0358's neighbor 035c except for an embedded \r that splits it
        // over two lines. The two keys let a caller choose the one-line or the broken form.
        putResource("\u035d", "Redirect Windows key\rcombinations:");
        putResource("\u0292", "Default");
        putResource("\u0293", "Delete");
        putResource("\u0294", "Assign");
        putResource("\u035e", "Execute");
        putResource("\u036a", "Default combinations");
        putResource("\u0369", "Available key combinations");
        putResource("\u0295", "Current key combination");
        putResource("\u0296", "New key combination");
        putResource("\u0297", "Command");
        putResource("\u0298", "Description");
        putResource("\u0299", "Send keys");
        // The fourteen descriptions from 029a to 03a6 line up by meaning with the short command
        // names from 0312 to 03a7. The keys share no fixed offset: 029a pairs with 0312 but 0300
        // with 0313, so each pair has to be kept in step by hand.
        putResource("\u029a", "Launch the Windows START menu");
        putResource("\u0300", "Launch the Windows security box");
        putResource("\u0301", "Switch to programs from left to right");
        putResource("\u0302", "Switch to programs from right to left");
        putResource("\u0303", "Switch through programs in the order they were started");
        putResource("\u0304", "Display the window pop-up menu");
        putResource("\u0305", "Make a snapshot of the whole session");
        putResource("\u0306", "Make a snapshot of the current active window");
        putResource("\u0307", "Ends the current active program");
        putResource("\u0308", "Switch between fullscreen and window mode");
        putResource("\u0309", "Launch the keypad");
        putResource("\u0310", "Shows the about dialog");
        putResource("\u0311", "Reactivate the window bar");
        putResource("\u03a6", "Minimize the current session");
        putResource("\u0312", "Startmenu");
        putResource("\u0313", "Securitybox");
        putResource("\u0314", "Alt+Tab");
        putResource("\u0315", "Shift+Alt+Tab");
        putResource("\u0316", "Alt+Esc");
        putResource("\u0317", "Alt+Space");
        putResource("\u0318", "Printscreen");
        putResource("\u0319", "Alt+Printscreen");
        putResource("\u0320", "Alt+F4");
        putResource("\u0321", "Alt+Enter");
        putResource("\u0322", "Keypad");
        putResource("\u0323", "Aboutdialog");
        putResource("\u0324", "Windowbar");
        putResource("\u03a7", "Minimize");
        putResource("\u035f", "Select/Show Keyboard Mode");
        putResource("\u0360", "CapsLock");
        putResource("\u0361", "NumLock");
        putResource("\u0362", "ScrollLock");
    	// Labels 0363 to 03ae read like captions followed by a value. Each one except the section
    	// titles 0363 and 0366 ends in a colon.
    	putResource("\u0363", "Used Java VM");
        putResource("\u0364", "Vendor:");
        putResource("\u0365", "Version:");
        putResource("\u0366", "Operating system");
        putResource("\u0367", "Working directory:");
        putResource("\u0368", "Installation dir.:");
        putResource("\u03a8", "SSL-Version:");
        putResource("\u03a9", "Used memory:");
        putResource("\u03aa", "Maximum available memory:");
        putResource("\u03ab", "Available processors:");
        
        putResource("\u03ac", "Name:");
        putResource("\u03ad", "Processor architecture:");
        putResource("\u03ae", "Serial number:");
        
        putResource("\u03a2", "About HOBLink JWT...");
        putResource("\u03a3", "Version");
        putResource("\u03a4", "Further Information");
        
        // Start new application dialog
        putResource("\u038d", "Application");
        // These are short column headers. Longer forms of three of them appear at 0389, 038a and
        // 038b ("Session ID" and the others) for the column chooser.
        putResource("\u0375", "Server name");
        putResource("\u0376", "Sess. ID");
        putResource("\u0377", "Application path");
        putResource("\u0378", "Title");
        putResource("\u0379", "Proc. ID");
        putResource("\u037a", "Time started");
        
        putResource("\u037b", "HOB True Windows Application Manager");
        putResource("\u037c", "End Application");
        putResource("\u037d", "New Application");
        putResource("\u037e", "File");
        putResource("\u037f", "Exit");
        putResource("\u0380", "View");
        putResource("\u0381", "Choose columns");
        putResource("\u0382", "Refresh rate");
        // "High" and "Low" repeat 0269 and 0235 under separate keys.
        putResource("\u0383", "High");
        putResource("\u0384", "Normal");
        putResource("\u0385", "Low");
        putResource("\u0386", "Paused");
        putResource("\u0388", "Display these columns:");
        putResource("\u0389", "Session ID");
        putResource("\u038a", "Window title");
        putResource("\u038b", "Application start time");
        putResource("\u038c", "Start application");
        putResource("\u039d", "Working directory:");
        putResource("\u039e", "Computer name");
        putResource("\u038e", "All available");

        // From here to 0348, each disconnect reason is its own array, even the one-line ones. 03b0
        // is placed inside this run although its number is far from its neighbors.
        putResource("\u0335", new String[]{
        		"No further information available."}
        );
        putResource("\u0336", new String[]{
        		"An application initiated the disconnection."}
        );
        putResource("\u0337", new String[]{
        		"Your session was logged off at the remote computer.",
        		"Your administrator might have ended your connection."}
        );
        // A message spanning lines is split into elements, and a line may keep a trailing space as
        // here. Joining elements is left to other code.
        putResource("\u0338", new String[]{
        		"The client has been idle for a period of time ",
				"longer than the timeout period."}
        );
        putResource("\u0339", new String[]{
        		"The client has exceeded the period",
				"designated for connection."}
        );
        putResource("\u033a", new String[]{
        		"The connection was replaced by another connection."}
        );
        putResource("\u033b", new String[]{
        		"No memory available."}
        );
        putResource("\u033c", new String[]{
        		"The server refused the connection."}
        );
        putResource("\u03b0", new String[]{
        		"The specified user account is not authorized for remote login."}
        );
        putResource("\u033d", new String[]{
        		"Internal licensing error."}
        );
        putResource("\u033e", new String[]{
        		"No license server was available."}
        );
        putResource("\u033f", new String[]{
        		"No valid license was available."}
        );
        putResource("\u0340", new String[]{
        		"The remote computer received an",
        		"invalid licensing message."}
        );
        putResource("\u0341", new String[]{
        		"The hardware ID does not match the ",
        		"hardware id in the license"}
        );
        putResource("\u0342", new String[]{
        		"Client license error."}
        );
        putResource("\u0343", new String[]{
        		"Network problems occurred during the licensing protocol"}
        );
        putResource("\u0344", new String[]{
        		"The client ended the licensing protocol."}
        );
        putResource("\u0345", new String[]{
        		"An encryption error occurred in",
        		"the licensing protocol."}
        );
        putResource("\u0346", new String[]{
        		"The client access license of the remote computer",
        		"cannot be upgraded."}
        );
        putResource("\u0347", new String[]{
        		"The remote computer is not licensed",
        		"to accept remote connections."}
        );
        putResource("\u0348", new String[]{
        		"Internal protocol error. Check event log",
        		"on server for additional information."}
        );
        
        putResource("\u034c", "Log On to RD Server");
        
        // A three-line question whose answer buttons are not part of this entry.
        putResource("\u036b", new String[]{
        		"The file that you want to open is located on a drive",
        		"or folder that has not yet been mapped.",
        		"Do you want to map this drive or folder now?"}
        );
        
        putResource("\u03a0", "Failed to initialize keyboard.");
        
        // Buttons for wizard panels
        putResource("\u0400", "Back");
        // The wizard button "Cancel" under 0404 is separate from 0188, so the two can differ per
        // language.
        putResource("\u0401", "Next");
        putResource("\u0402", "Retry");
        putResource("\u0403", "Connect");
        putResource("\u0404", "Cancel");
        putResource("\u0405", "Maximize session");
        
        // Connection manager states
        putResource("\u0410", "SOCKS Authentication in progress");
        // Each SOCKS state is the matching HTTP state below, 0x10 lower. For example, 0411
        // "failed" pairs with 0421 and 0415 "being established" with 0425. Keeping that offset
        // when adding a state keeps the two groups parallel.
        putResource("\u0411", "SOCKS Authentication failed");
        putResource("\u0412", "SOCKS Authentication canceled");
        putResource("\u0413", "SOCKS Authentication successful");
        putResource("\u0414", "Waiting for reply");
        // The %1; marker stands inside the sentence, so a translation may move it but must keep
        // exactly one.
        putResource("\u0415", "SOCKS connection to %1; is being established");
        putResource("\u0420", "HTTP Authentication in progress");
        putResource("\u0421", "HTTP Authentication failed");
        putResource("\u0422", "HTTP Authentication canceled");
        putResource("\u0423", "HTTP Authentication successful");
        putResource("\u0424", "Waiting for reply");
        putResource("\u0425", "HTTP connection to %1; is being established");
        putResource("\u0426", "Enter login data for HTTP proxy");
        // The whole text is a word plus one marker, so the sentence structure depends entirely on
        // what fills %1;.
        putResource("\u0430", "Try %1;");
        putResource("\u0431", "Error");
        putResource("\u0432", "SSL error");
        putResource("\u0433", "SOCKS protocol error");
        putResource("\u0434", "HTTP proxy protocol error");
        // "Off" is stored again here, apart from 0288.
        putResource("\u0435", "Off");
        
        // WebSecureProxy session states
        putResource("\u0440", "WebSecureProxy Authentication in progress");
        putResource("\u0441", "WebSecureProxy Authentication failed");
        putResource("\u0442", "WebSecureProxy Authentication canceled");
        putResource("\u0443", "WebSecureProxy Authentication successful");
        // %1; is quoted and the following 0445 and 0449 carry a second marker %2; in parentheses.
        // Both markers must stay in each translation.
        putResource("\u0444", "Resolving host name '%1;' ...");
        putResource("\u0445", "Host name '%1;' is not accessible (%2;)!");
        putResource("\u0446", "Connection with Proxy '%1;' is being established ...");
        putResource("\u0447", "Connected successfully");
        putResource("\u0448", "Resolving Server '%1;' ...");
        putResource("\u0449", "Server '%1;' is not accessible (%2;)!");
        putResource("\u044a", "Connection with Server '%1;' is being established ...");
        putResource("\u044b", "Connected successfully");
        putResource("\u044c", "Negotiating Security Layer ...");
        // The marker sits mid-sentence between "Using" and "Security Layer".
        putResource("\u044d", "Using %1; Security Layer!");
        putResource("\u044e", "Establishing RDP session ...");
        // 0450 comes before 044f in the source although its key is higher, so source order here
        // differs from key order.
        putResource("\u0450", "SSL module is being initialized ...");
        putResource("\u044f", "SSL connection is being established ...");
        putResource("\u0451", "SSL connection successful!");
        putResource("\u0452", "CredSSP authentication ...");
        putResource("\u0453", "CredSSP authentication successful!");
        putResource("\u0454", "Sending Wake-on-LAN request to '%1;'");
        putResource("\u0455", "Unable to reach relay '%1;'");
        putResource("\u0456", "Failed to send Wake-on-LAN request!");
        putResource("\u0457", "Connection with WebSecureProxy is being established");
        // "Connection failed" and "Connected successfully" repeat earlier texts (0190's first
        // line, 0447, 044b) under separate keys.
        putResource("\u0458", "Connection failed");
        putResource("\u0459", "Connection canceled");
        putResource("\u045a", "Connected successfully");
        putResource("\u045b", "Please enter the password for the certificate data base");
        putResource("\u0460", "Last connected:");
        putResource("\u0461", "Available servers");
        putResource("\u0462", "SOCKS proxy");
        putResource("\u0463", "HTTP proxy");
        putResource("\u0464", "HOB RD VPN");
        putResource("\u0465", "HOB RD VPN - Message");
        putResource("\u0466", "HOB WebSecureProxy");
        putResource("\u0467", "Wake-on-LAN");
        // "Automatic" duplicates 03b1. Each key must be translated separately.
        putResource("\u0470", "Automatic");
        putResource("\u0471", "Main display");
        putResource("\u0472", "Second display");
        putResource("\u0473", "Both displays");
        putResource("\u0474", "Enabled (Windows only)");
        putResource("\u0475", "Text only");
        putResource("\u0476", "Disabled");
        putResource("\u0477", "Playback:");
        putResource("\u0478", "Playback quality:");
        putResource("\u0479", "Recording:");
        putResource("\u047a", "Recording quality:");
        putResource("\u047b", "RDP Audio");
        putResource("\u047c", "HOB Audio");
        putResource("\u047d", "Local Drive Mapping");
        putResource("\u047e", "Map drives:");
        putResource("\u047f", "None");
        putResource("\u0480", "All (Standard)");
        putResource("\u0481", "All (HOB)");
        putResource("\u0482", "Configured only");
        putResource("\u0483", "Connection establishment");
        putResource("\u0484", "Use this display:");
        putResource("\u0485", "Display connection bar");
        putResource("\u0486", "Colors");
        putResource("\u0487", "System Resources");
        putResource("\u0488", "Scanner");
        putResource("\u0489", "Enable TWAIN redirection");
        putResource("\u048a", "Smartcard");
        putResource("\u048b", "Enable smartcard access");
        
        // 036f is placed after the 048x group despite its lower number. It is a two-line question
        // like 036b above.
        putResource("\u036f", new String[]{
        		"A new drive has been detected that has not yet been mapped.",
        		"Do you want to map this drive now?"}
        );

        putResource("\u048d", "Continue");

        putResource("\u0500", "Features");
        putResource("\u0501", "System specific extensions");
        putResource("\u0502", "Native RDP graphics interface");
        putResource("\u0503", "True Windows");
        putResource("\u0504", "System event notification");
        putResource("\u0505", "Windows Native Keyboard");
        putResource("\u0506", "Audio system");
        putResource("\u0507", "RDP encryption level");
        // These four status words have no subject of their own. They read correctly only beside
        // one of the feature names 0501 to 0507.
        putResource("\u0510", "not activated");
        putResource("\u0511", "not supported");
        putResource("\u0512", "partially supported");
        putResource("\u0513", "supported");
        putResource("\u0520", "RDP negotiation failed");
        putResource("\u0521", "SSL is required by the server but HOBLink Secure is not activated.");
        putResource("\u0522", "External security protocols are not supported.");
        putResource("\u0523", "The server does not have a valid server authentication certificate.");
        putResource("\u0524", "Inconsistent use of the selected security protocol.");
        putResource("\u0525", "Enhanced RDP security with CredSSP is required but is not yet supported by HOBLink JWT.");
        putResource("\u0526", "failure code: ");
        putResource("\u0527", "Windows account credentials");
        // The backslash-quote escapes put literal double quotes around %1; in the displayed text.
        putResource("\u0528", "Please enter credentials to connect to \"%1;\".");
        putResource("\u0529", "The credentials you entered did not work. Please enter new credentials.");
        putResource("\u0530", "The default credentials to connect to \"%1;\" are not available. Please enter new credentials.");
        putResource("\u0531",
                "The delegation of default credentials to connect to \"%1;\" is not allowed. Please enter new credentials.");
        // The error code goes into %1; inside parentheses, mid-sentence.
        putResource("\u0532", "The login has failed (error code %1;). Please enter new credentials.");
        putResource("\u0533", "The published application \"%1;\" could not be found.");
        putResource("\u0534", "The True Windows configuration \"%1;\" could not be found.");
        // The \n escapes make four lines. %1; and %2; name buttons in quotes and %3; is a count of
        // seconds, so all three markers must be kept and not swapped.
        putResource("\u0535",
                "The HOB RD ES Service on the RD server does not reply.\nTrue Windows is not available.\nPress '%1;' to disconnect from server.\nPress '%2;' to wait for further %3; seconds.");
        putResource("\u0536", "An unexpected error has occurred.");
        // The \r splits each of these two texts after "select". Both share their first line.
        putResource("\u0540", "The search has been finished. Please select\rone of the servers from the list.");
        putResource("\u0541", "The search has been finished. Please select\rone of the applications from the list.");
        putResource("\u0550", "Minimize HOBLink JWT True Windows Pure Java");
        putResource("\u0551", "Close HOBLink JWT True Windows Pure Java");
        putResource("\u0552", "Restore");
        putResource("\u0553", "Minimize");
        putResource("\u0554", "Close");
        putResource("\u0560", "Invalid input");
        // Three markers: %1; names the field, and %2; and %3; are the range ends, in that order.
        putResource("\u0561", "The text field \"%1;\" must have a value between %2; and %3;!");
        putResource("\u0562", "The text field '%1;' must not be empty!");

        putResource("\u0563", "Shutdown HOBLink JWT");
        putResource("\u0564", "Please wait while closing sessions ...");
        putResource("\u0565", "Exit JWT");

        putResource("\u0570", "Security Warning");
        // \n\n leaves a blank line before and after the line that holds %1;. Removing the doubled
        // escapes would run the reason into the surrounding text.
        putResource("\u0571",
                "The remote computer is untrusted!\n\nThe verification of the certificate failed by reason of:\n%1;\n\nDo you want to accept this certificate to continue?");
        putResource("\u0572", "Root certificate is unknown!");
        putResource("\u0573", "Peer certificate is revoked!");
        putResource("\u0574", "Peer certificate has expired or is invalid!");
        putResource("\u0575", "Peer certificate is not yet valid!");
        putResource("\u0576", "Root certificate has expired or is invalid!");
        putResource("\u0577", "Root certificate is not yet valid!");
        putResource("\u0578", "Intermediate chain certificate has expired or is invalid!");
        putResource("\u0579", "Intermediate chain certificate is not yet valid!");
        // Unlike the fixed reasons 0572 to 0579 above it, this one carries a marker for other code
        // to fill.
        putResource("\u057a", "Unspecific error %1;!");
        putResource("\u057b", "Certificate Details");
        putResource("\u057c", "Issuer:");
        putResource("\u057d", "Subject:");
        putResource("\u057e", "Validity:");
        // Two markers give the start and end of the validity period in that order.
        putResource("\u057f", "From %1; to %2;");
        putResource("\u0580", "Serial Number:");
        putResource("\u0581", "Fingerprint:");
        putResource("\u0582", "Accept this certificate permanently");
        putResource("\u0583", "Accept");
        putResource("\u0585", "Reject");
        // The \r breaks the line before "certificate's". %1; is the target address and %2; the
        // common name, as the surrounding words state.
        putResource("\u0586", "The target address (%1;) does not match the\rcertificate's common name (CN=%2;)!");

        putResource("\u0590", "WSP Dynamic Connect");
        putResource("\u0591", "Name or IP address:");
        putResource("\u0592", "Port:");
        putResource("\u0593", "VNC Password:");
        putResource("\u0594", "Use VNC with SSL");
        putResource("\u0595", "Enable shared VNC connection");
        putResource("\u0596", "Please enter the connection data.");
        // %1; is followed by a period and then \n, so the error text ends its sentence before
        // "Please try again." starts a new line.
        putResource("\u0597", "Error: %1;.\nPlease try again.");
    }
}
