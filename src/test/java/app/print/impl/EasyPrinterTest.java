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

    /** Prints a PCL job through EasyPrinter into a PostScript file and returns that file's text. */
    private static String print(byte[] job) throws Exception {
        File ps = folder.newFile();
        FileOutputStream out = new FileOutputStream(ps);
        service = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
            DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(out);
        if (!new File(folder.getRoot(), "spi").exists())
            registerLookup();

        final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        EasyPrinter printer = new EasyPrinter(new PrintCallback() {
            public void setState(int state) {
                if (state != 2) states.add(state); // 2 asks for the owner window, there is none
            }
        });
        printer.setParameter(22, service.getName());
        printer.flush();
        printer.write(job, 0, job.length);
        assertEquals(0, states.poll(30, TimeUnit.SECONDS).intValue());
        printer.write(new byte[0], 0, 0);
        assertEquals(1, states.poll(30, TimeUnit.SECONDS).intValue());
        out.close();
        return new String(Files.readAllBytes(ps.toPath()), "ISO-8859-1");
    }

    private static int pages(String postScript) {
        return postScript.split("\nshowpage").length - 1;
    }

    @Test(timeout = 60000)
    public void rendersAPclJobIntoAPrintedPage() throws Exception {
        // reset, landscape, two lines of text, a filled rectangle, form feed
        String page = print("\033E\033&l1OHello printer\r\nSecond line\033*p300x600Y\033*c600a60b0P\f".getBytes("ISO-8859-1"));
        assertEquals(1, pages(page));
        assertTrue("landscape page", page.contains("[0.0 -1.0 1.0 0.0"));
        StringBuilder text = new StringBuilder();
        for (Matcher m = Pattern.compile("<([0-9a-f]{2})> [-0-9.]+ [-0-9.]+ [-0-9.]+ S").matcher(page); m.find(); )
            text.append((char)Integer.parseInt(m.group(1), 16));
        assertEquals("HelloprinterSecondline", text.toString());
    }

    /** A raster of 20 rows at 150 dpi, with one colour component or three. */
    private static byte[] rasterJob(int components) throws IOException {
        java.io.ByteArrayOutputStream job = new java.io.ByteArrayOutputStream();
        job.write("\033E\033*t150R".getBytes("ISO-8859-1"));
        job.write(("\033*g" + (2 + 6 * components) + "W").getBytes("ISO-8859-1"));
        job.write(new byte[] {2, (byte) components});
        for (int c = 0; c < components; c++)
            job.write(new byte[] {0, (byte) 150, 0, (byte) 150, 0, 2}); // resolution 150 x 150, 2 levels
        job.write("\033*p300x300Y\033*r1A".getBytes("ISO-8859-1"));
        for (int row = 0; row < 20; row++) {
            for (int c = 0; c < components; c++) {
                job.write(("\033*b4" + (c < components - 1 ? "V" : "W")).getBytes("ISO-8859-1"));
                job.write(new byte[] {(byte) 0xFF, (byte) 0xF0, 0x0F, (byte) 0xFF});
            }
        }
        job.write("\033*rC\f".getBytes("ISO-8859-1"));
        return job.toByteArray();
    }

    @Test(timeout = 60000)
    public void patternsSoftFontsAndRasterResolutionsPrint() throws Exception {
        // a cross-hatched rectangle
        assertEquals(1, pages(print("\033E\033*p300x600Y\033*c600a60b3g3P\f".getBytes("ISO-8859-1"))));
        // a soft font selected by its id when none was downloaded
        assertEquals(1, pages(print("\033E\033(10XHello\f".getBytes("ISO-8859-1"))));
        // rasters configured at 150 dpi
        assertTrue("one component", print(rasterJob(1)).contains("colorimage"));
        assertTrue("three components", print(rasterJob(3)).contains("colorimage"));
    }
}
