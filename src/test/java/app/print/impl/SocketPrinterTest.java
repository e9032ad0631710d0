package app.print.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import hob.print.PrintCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SocketPrinterTest {

    /** A printer for the server's port that reports its states to the queue, its job started. */
    private static SocketPrinter start(ServerSocket server, final BlockingQueue<Integer> states) {
        SocketPrinter printer = new SocketPrinter(new PrintCallback() {
            public void setState(int state) { states.add(state); }
        });
        printer.setParameter(42, "127.0.0.1");
        printer.setParameter(44, Integer.valueOf(server.getLocalPort()));
        printer.flush();
        return printer;
    }

    @Test(timeout = 30000)
    public void sendsTheRawJobToTheTcpPort() throws Exception {
        final byte[] job = "\033E raw job for the socket printer\f".getBytes("ISO-8859-1");
        final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            SocketPrinter printer = start(server, states);
            printer.write(job, 0, 10);
            assertEquals(0, states.take().intValue());
            printer.write(job, 10, job.length - 10);
            assertEquals(0, states.take().intValue());
            printer.write(new byte[0], 0, 0);
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            try (Socket peer = server.accept(); InputStream in = peer.getInputStream()) {
                for (int b; (b = in.read()) >= 0; ) received.write(b);
            }
            assertEquals(1, states.poll(10, TimeUnit.SECONDS).intValue());
            assertArrayEquals(job, received.toByteArray());
        }
    }

    /** The printer resets the connection before the job is out: the job ends as failed (3). */
    @Test(timeout = 30000)
    public void aJobThatDoesNotGoOutEndsAsFailed() throws Exception {
        final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            SocketPrinter printer = start(server, states);
            Socket peer = server.accept();
            peer.setSoLinger(true, 0);
            peer.close();
            printer.write(new byte[100], 0, 100);
            assertEquals(0, states.take().intValue());
            printer.write(new byte[0], 0, 0);
            assertEquals(3, states.poll(10, TimeUnit.SECONDS).intValue());
        }
    }
}
