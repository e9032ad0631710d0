/*
 * Loads strings from the app.fileio.JSres01 bundle, obtained through HobPlatform with a null
 * second argument, and also exposes the package logger. loadMessages reads every listed key in
 * order and copies a subset into the textNNNN fields. Callers must run it before reading those
 * fields, which stay null until then.
 */
package hob.cuc;

import hob.logging.Logger;
import hob.tools.HobPlatform;

import java.util.ResourceBundle;

/**
 * Loads the localized strings of the hob.cuc resource bundle.
 */
public final class ConfigLoader {

    /** Logger for the hob.cuc package. */
    public final static Logger log = Logger.getLogger("hob.cuc");

    /** Mark whether all the localized messages have been loaded. */
    private static boolean loaded;

    /* Localized strings, named after their bundle keys. */

    public static String text0105;

    public static String text0107;

    public static String text0109;

    public static String text0110;

    public static String text0111;

    public static String text0113;

    public static String text0114;

    public static String text0115;

    public static String text0116;

    public static String text0117;

    public static String text0118;

    public static String text0119;

    public static String text011a;

    public static String text0120;

    public static String text0121;

    public static String text0240;


    /** Perform all message loading. */
    public static void loadMessages() {
        // Once a load has finished, later calls return at once and keep the values from that load.
        if (loaded) {
            return;
        }

        ResourceBundle bundle = HobPlatform.getBundle("app.fileio.JSres01", null);

        // getString and getObject throw MissingResourceException for an absent key, so every key
        // listed here must exist in the bundle, whether its value is kept or not. If one is
        // missing, loaded stays false, the fields read so far keep their values, and the next call
        // starts over from the top.
        bundle.getString("\u0100");
        bundle.getString("\u0102");
        bundle.getString("\u0103");
        bundle.getString("\u0101");
        bundle.getString("\u0104");
        text0105 = bundle.getString("\u0105");
        bundle.getString("\u0106");
        text0107 = bundle.getString("\u0107");
        bundle.getString("\u0108");
        text0109 = bundle.getString("\u0109");
        text0110 = bundle.getString("\u0110");
        text0111 = bundle.getString("\u0111");
        bundle.getString("\u0112");
        text0113 = bundle.getString("\u0113");
        text0114 = bundle.getString("\u0114");
        text0115 = bundle.getString("\u0115");
        text0116 = bundle.getString("\u0116");
        text0117 = bundle.getString("\u0117");
        bundle.getString("\u011b");
        text0118 = bundle.getString("\u0118");
        text0119 = bundle.getString("\u0119");
        text011a = bundle.getString("\u011a");
        text0120 = bundle.getString("\u0120");
        text0121 = bundle.getString("\u0121");
        bundle.getString("\u0200");
        bundle.getString("\u0201");
        bundle.getString("\u0202");
        bundle.getString("\u0203");
        bundle.getString("\u0204");
        bundle.getString("\u0205");
        bundle.getString("\u0206");
        bundle.getString("\u0207");
        bundle.getString("\u0208");
        bundle.getObject("\u0210");
        bundle.getObject("\u0211");
        bundle.getObject("\u0212");
        bundle.getObject("\u0213");
        bundle.getObject("\u0214");
        bundle.getObject("\u0215");
        bundle.getString("\u0220");
        bundle.getString("\u0221");
        bundle.getString("\u0222");
        bundle.getString("\u0223");
        bundle.getString("\u0224");
        bundle.getString("\u0225");
        bundle.getString("\u0226");
        bundle.getString("\u0227");
        bundle.getString("\u0228");
        bundle.getString("\u0230");
        bundle.getString("\u0231");
        bundle.getString("\u0232");
        bundle.getString("\u0233");
        bundle.getString("\u0234");
        text0240 = bundle.getString("\u0240");

        // This is set only after the last key is read, so a load that fails partway is retried on
        // the next call.
        loaded = true;
    }

}
