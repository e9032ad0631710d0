package hob.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HxmlConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A profile in the name|key=value&lt;child&gt; form is read from its file, escapes included,
     * and reads the same after being written back.
     */
    @Test
    public void readsAProfile() throws Exception {
        File file = new File(tmp.getRoot(), "jwt.hxml");
        OutputStream out = new FileOutputStream(file);
        out.write("jwt|version=3|loadtype=5<OS1|name=win\u00a1pdll<files|count=2>><OS2|name=linux>"
                .getBytes("ISO-8859-1"));
        out.close();

        HxmlConfig profile = new HxmlConfig(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
        assertEquals(3, profile.getInt("version", 0));
        assertEquals(5, profile.getInt("loadtype", 0));
        assertEquals("win|dll", profile.getChild("OS1").getString("name", null));
        assertEquals(2, profile.getChild("OS1\\files").getInt("count", 0));
        assertEquals("linux", profile.getChild("OS2").getString("name", null));

        HxmlConfig copy = new HxmlConfig(profile.toConfigString());
        assertEquals("win|dll", copy.getChild("OS1").getString("name", null));
        assertEquals(2, copy.getChild("OS1\\files").getInt("count", 0));
    }
}
