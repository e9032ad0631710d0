package app.fileio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlRegistryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Keys and values written through one registry are read back by a new registry on the same
     * file, which, opened for reading, refuses writes.
     */
    @Test
    public void settingsSurviveARestart() throws Exception {
        File file = new File(tmp.getRoot(), "registry.xml");
        XmlRegistry reg = new XmlRegistry(file, 6, "JWT");
        RegistryHandle key = reg.openKey(reg.getRootKey(7), "config/default/connbar");
        reg.setInt(key, "OPENDELAY", 250);
        reg.setString(key, "TITLE", "<a & \"b\">");
        reg.setBoolean(key, "FIXED", true);
        reg.setValue(key, "HASH", new byte[] { 1, 2, (byte) 0xff }, 0, 3);
        reg.closeKey(key);
        reg.flush();
        reg.dispose();

        XmlRegistry again = new XmlRegistry(file, 1, "JWT");
        try {
            RegistryHandle read = again.openKey(again.getRootKey(7), "config/default/connbar");
            assertEquals(250, again.getInt(read, "OPENDELAY", -1));
            assertEquals("<a & \"b\">", again.getString(read, "TITLE", null));
            assertTrue(again.getBoolean(read, "FIXED", false));
            assertArrayEquals(new byte[] { 1, 2, (byte) 0xff }, again.readValue(read, "HASH"));
            assertEquals(-1, again.getInt(again.getRootKey(7), "config/other", "OPENDELAY", -1));
            try {
                again.setInt(read, "OPENDELAY", 1);
                fail("a registry opened for reading accepted a write");
            } catch (RegistryAccessException expected) {
            }
        } finally {
            again.close();
        }
    }

    /**
     * Key names with characters that XML names don't allow (a space, a tab, a typographic
     * apostrophe) are listed back as they were written, also after a restart.
     */
    @Test
    public void keyNamesWithEscapedCharactersAreListedBack() throws Exception {
        File file = new File(tmp.getRoot(), "names.xml");
        String name = "Bob\u2019s\tprinter 2";
        XmlRegistry reg = new XmlRegistry(file, 6, "JWT");
        reg.closeKey(reg.openKey(reg.getRootKey(7), "printers/" + name));
        assertArrayEquals(new String[] { name }, reg.listSubKeys(reg.openKey(reg.getRootKey(7), "printers")));
        reg.flush();
        reg.dispose();

        XmlRegistry again = new XmlRegistry(file, 1, "JWT");
        try {
            assertArrayEquals(new String[] { name },
                again.listSubKeys(again.openKey(again.getRootKey(7), "printers")));
        } finally {
            again.close();
        }
    }
}
