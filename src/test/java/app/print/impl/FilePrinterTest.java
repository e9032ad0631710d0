package app.print.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import hob.print.PrintCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilePrinterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 30000)
    public void writesTheJobToTheFileOfItsSettings() throws Exception {
        final byte[] job = "\033E job for the file printer\f".getBytes("ISO-8859-1");
        final File target = new File(folder.getRoot(), "job.prn");
        final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        FilePrinter printer = new FilePrinter(new PrintCallback() {
            public void setState(int state) { states.add(state); }
        });
        printer.setParameter(22, "FILE:" + target.getPath());
        printer.flush();
        printer.write(job, 0, 12);
        assertEquals(0, states.take().intValue());
        printer.write(job, 12, job.length - 12);
        assertEquals(0, states.take().intValue());
        printer.write(new byte[0], 0, 0);
        assertEquals(1, states.poll(10, TimeUnit.SECONDS).intValue());
        assertArrayEquals(job, Files.readAllBytes(target.toPath()));
    }
}
