package app.fileio;

import hob.cuc.ConfigLoader;

/**
 * The countdown text of the JSres01 tables ("%1;" takes the seconds), loaded with the class.
 */
public final class CommonMessages {

    public static final String countdownFormat;

    static {
        ConfigLoader.loadMessages();
        countdownFormat = ConfigLoader.text011a;
    }

}
