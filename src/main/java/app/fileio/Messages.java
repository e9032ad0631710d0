package app.fileio;

import hob.cuc.ConfigLoader;
import hob.logging.Logger;

/**
 * The UI strings of the JSres01 tables under the names their callers use, and the logger of the
 * package. ConfigLoader loads the tables of the running language; loadMessages takes the strings
 * over from it.
 */
public final class Messages {

    public static final Logger log = ConfigLoader.log;

    public static String cancelText;

    public static String confirmText;

    public static String authTitle;

    public static String userLabel;

    public static String passwordLabel;

    public static String loginTitle;

    public static String selectTitle;

    public static String changePasswordLabel;

    public static String newPasswordLabel;

    public static String confirmPasswordLabel;

    public static String methodListMessage;

    public static String defaultMessage;

    public static String titleText;

    public static String labelText;

    public static String defaultLanguage;

    public static void loadMessages() {
        ConfigLoader.loadMessages();
        cancelText = ConfigLoader.text0105;
        confirmText = ConfigLoader.text0107;
        authTitle = ConfigLoader.text0109;
        userLabel = ConfigLoader.text0110;
        passwordLabel = ConfigLoader.text0111;
        loginTitle = ConfigLoader.text0113;
        selectTitle = ConfigLoader.text0114;
        changePasswordLabel = ConfigLoader.text0115;
        newPasswordLabel = ConfigLoader.text0116;
        confirmPasswordLabel = ConfigLoader.text0117;
        methodListMessage = ConfigLoader.text0118;
        defaultMessage = ConfigLoader.text0119;
        titleText = ConfigLoader.text0120;
        labelText = ConfigLoader.text0121;
        defaultLanguage = ConfigLoader.text0240;
    }

}
