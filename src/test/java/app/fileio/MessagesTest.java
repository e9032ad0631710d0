package app.fileio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import hob.tools.HobPlatform;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

public class MessagesTest {

    private static final String[] LANGUAGES = { "en", "de", "es", "fr", "zh" };

    private static final String[] TABLES = { "app.fileio.JSres01", "hob.tools.res.ResTools", "hob.hlc.res.JTrelres" };

    /**
     * Every language has its own tables with every key filled, and Messages holds the JSres01
     * strings of the language the code picks (GlobalStore locale, else the default locale).
     */
    @Test
    public void tablesLoadAndMessagesFollowTheRunningLanguage() throws Exception {
        for (int l = 0; l < LANGUAGES.length; l++) {
            for (int t = 0; t < TABLES.length; t++) {
                ResourceBundle table = HobPlatform.getBundle(TABLES[t], new Locale(LANGUAGES[l]));
                assertEquals(TABLES[t] + "_" + LANGUAGES[l], table.getClass().getName());
                for (Enumeration keys = table.getKeys(); keys.hasMoreElements();)
                    assertNotNull(table.getObject((String) keys.nextElement()));
            }
        }

        Messages.loadMessages();
        ResourceBundle running = HobPlatform.getBundle("app.fileio.JSres01", null);
        assertEquals(running.getString("\u0240"), Messages.defaultLanguage);
        assertEquals(running.getString("\u0110"), Messages.userLabel);
        assertEquals(running.getString("\u0111"), Messages.passwordLabel);
        assertEquals(running.getString("\u0114"), Messages.selectTitle);
        assertEquals(running.getString("\u0120"), Messages.titleText);
        assertEquals(running.getString("\u011a"), CommonMessages.countdownFormat);
    }
}
