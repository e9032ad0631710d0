package app.print.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hob.print.PrintCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EasyPrinterTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static StreamPrintService service;

    /** Offers the PostScript file service to the print service lookup, as a printer would be offered. */
    public static class FileLookup extends PrintServiceLookup {
        public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) { return getPrintServices(); }
        public PrintService[] getPrintServices() { return new PrintService[] { service }; }
        public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) { return new MultiDocPrintService[0]; }
        public PrintService getDefaultPrintService() { return service; }
    }

    private static void registerLookup() throws IOException {
        File dir = folder.newFolder("spi");
        File spi = new File(dir, "META-INF/services/javax.print.PrintServiceLookup");
        spi.getParentFile().mkdirs();
        Files.write(spi.toPath(), FileLookup.class.getName().getBytes("UTF-8"));
        Thread thread = Thread.currentThread();
        ClassLoader saved = thread.getContextClassLoader();
        thread.setContextClassLoader(new URLClassLoader(new URL[] { dir.toURI().toURL() }, EasyPrinterTest.class.getClassLoader()));
        try {
            PrintServiceLookup.lookupPrintServices(null, null);
        } finally {
            thread.setContextClassLoader(saved);
        }
    }

    @Test(timeout = 60000)
    public void rendersAPclJobIntoAPrintedPage() throws Exception {
        File ps = folder.newFile("job.ps");
        FileOutputStream out = new FileOutputStream(ps);
        service = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
            DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(out);
        registerLookup();

        final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        EasyPrinter printer = new EasyPrinter(new PrintCallback() {
            public void setState(int state) {
                if (state != 2) states.add(state); // 2 asks for the owner window, there is none
            }
        });
        printer.setParameter(22, service.getName());
        printer.flush();
        // reset, landscape, two lines of text, a filled rectangle, form feed
        byte[] job = "\033E\033&l1OHello printer\r\nSecond line\033*p300x600Y\033*c600a60b0P\f".getBytes("ISO-8859-1");
        printer.write(job, 0, job.length);
        assertEquals(0, states.poll(30, TimeUnit.SECONDS).intValue());
        printer.write(new byte[0], 0, 0);
        assertEquals(1, states.poll(30, TimeUnit.SECONDS).intValue());
        out.close();

        String page = new String(Files.readAllBytes(ps.toPath()), "ISO-8859-1");
        assertEquals(1, page.split("\nshowpage").length - 1);
        assertTrue("landscape page", page.contains("[0.0 -1.0 1.0 0.0"));
        StringBuilder text = new StringBuilder();
        for (Matcher m = Pattern.compile("<([0-9a-f]{2})> [-0-9.]+ [-0-9.]+ [-0-9.]+ S").matcher(page); m.find(); )
            text.append((char)Integer.parseInt(m.group(1), 16));
        assertEquals("HelloprinterSecondline", text.toString());
    }
}
