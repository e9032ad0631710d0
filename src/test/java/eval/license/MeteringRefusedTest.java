package eval.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import metering.MeteringServerStandIn;

import org.junit.Test;

/**
 * The metering server (the stand-in) refuses every request: the client reports that it has no
 * contact and shows its metering error message.
 */
public class MeteringRefusedTest {

    @Test(timeout = 60000)
    public void refusalShowsMeteringMessage() throws Exception {
        MeteringServerStandIn server = new MeteringServerStandIn(0);
        Hashtable<String, String> settings = new Hashtable<>();
        settings.put("METERINGIP", "127.0.0.1");
        settings.put("METERINGPORT", Integer.toString(server.getPort()));
        settings.put("METERINGTYPE", "8");   // TCP only

        PrintStream oldOut = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        MeteringClient client = null;
        Dialog shown = null;
        try {
            client = MeteringClient.create(settings.get("METERINGIP"),
                    Integer.parseInt(settings.get("METERINGPORT")), "r3-session",
                    Integer.parseInt(settings.get("METERINGTYPE")));
            client.wakeUpCreate(true);
            for (int i = 0; i < 300 && shown == null; i++) {
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog && w.isShowing() && "Portal Client".equals(((Dialog) w).getTitle()))
                        shown = (Dialog) w;
                if (shown == null)
                    Thread.sleep(100);
            }
        } finally {
            System.setOut(oldOut);
            if (client != null)
                client.stopped = true;
            if (shown != null)
                shown.setVisible(false);
            server.close();
        }
        String out = log.toString();
        System.out.print(out);
        assertTrue(out, out.contains("Metering: TCP socket established"));
        assertTrue(out, out.contains("No contact with MeteringServer: 127.0.0.1:" + server.getPort()));
        assertFalse(out, out.contains("Metering acknowledged"));
        assertNotNull("metering error message not shown", shown);
        client.join(10000);
        assertFalse(client.isAlive());
    }
}
