package app.print.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hob.print.PrintCallback;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LpdPrinterTest {

    private static String readLine(DataInputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) line.write(b);
        return line.toString("ISO-8859-1");
    }

    /** Reads a "receive file" subcommand and its file as RFC 1179 sends them, acknowledging both. */
    private static byte[] receiveFile(DataInputStream in, OutputStream out, char code, String[] name) throws Exception {
        String command = readLine(in);
        assertEquals(code, command.charAt(0));
        String[] parts = command.substring(1).split(" ");
        name[0] = parts[1];
        out.write(0);
        byte[] file = new byte[Integer.parseInt(parts[0])];
        in.readFully(file);
        assertEquals(0, in.read());
        out.write(0);
        return file;
    }

    @Test(timeout = 30000)
    public void handsTheJobToTheLpdQueue() throws Exception {
        final byte[] job = "\033E job for the LPD queue\f".getBytes("ISO-8859-1");
        final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            LpdPrinter printer = new LpdPrinter(new PrintCallback() {
                public void setState(int state) { states.add(state); }
            });
            printer.setParameter(42, "127.0.0.1");
            printer.setParameter(44, Integer.valueOf(server.getLocalPort()));
            printer.setParameter(43, "raw");
            printer.flush();
            printer.write(job, 0, job.length);
            try (Socket peer = server.accept()) {
                DataInputStream in = new DataInputStream(peer.getInputStream());
                OutputStream out = peer.getOutputStream();
                assertEquals("\002raw", readLine(in));
                out.write(0);
                String[] controlName = new String[1], dataName = new String[1];
                String control = new String(receiveFile(in, out, '\002', controlName), "ISO-8859-1");
                assertEquals(0, states.take().intValue());
                printer.write(new byte[0], 0, 0);
                byte[] data = receiveFile(in, out, '\003', dataName);
                assertTrue(controlName[0].startsWith("cfA"));
                assertTrue(dataName[0].startsWith("dfA"));
                assertTrue(control, control.startsWith("P"));
                assertTrue(control, control.contains("\nl" + dataName[0] + "\n"));
                assertTrue(control, control.contains("\nH"));
                assertArrayEquals(job, data);
            }
            assertEquals(1, states.poll(10, TimeUnit.SECONDS).intValue());
        }
    }
}
