/*
 * Builds the shared dialogs and text panels, checks text fields through formatter options, and
 * moves blocking connection calls onto a worker. Each remote helper packs its arguments into an
 * Object array. Slot 0 holds a wait token, and the call arguments start at slot 3. The helper
 * submits the array to a Worker under an operation code, and process runs the matching call and
 * reports the result or error through FileIoPlatform. The helper thread waits on the token until
 * slot 0 is cleared, then throws the stored error or returns the result. showWarning builds a
 * modal-style certificate warning, sizes it to a bounded aspect ratio and turns the dialog outcome
 * into a small integer.
 */
package hob.rdpsound;

import app.awt.ComponentBuilder;
import app.awt.ContainerHandle;
import app.awt.DisplayHelper;
import app.awt.NativeHandleNode;
import app.awt.NativeWidget;
import app.awt.ReadOnlyText;
import app.awt.SelectableComponent;
import app.awt.TextComponent;
import app.awt.TextFormatter;
import app.awt.TraversableNode;
import app.awt.Widget;
import app.awt.WindowNode;
import app.fileio.AuthCallback;
import app.fileio.EventSink;
import app.fileio.FileIoPlatform;
import app.fileio.Pair;
import app.fileio.SocksHandshake;
import app.fileio.StringUtil;
import app.fileio.SystemInfo;
import eval.license.LicenseCheck;
import hob.concurrent.WorkDispatcher;
import hob.concurrent.Worker;
import net.jaldetra.Rdpext1Connection;
import hob.tools.ProxyFinder;
import net.jaldetra.SocketStreams;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Shared dialog helpers and the worker-thread dispatch of blocking
 * connection calls.
 */
public abstract class DialogActions implements Worker
{
    /**
     * Opaque binding of a {@link TextFormatter} to an optional value.
     * The first slot is always a TextFormatter; the second slot, when
     * present, carries the context value to pass to the formatter.
     */
    static Object pair(TextFormatter fmt, Object value)
    {
        // The two-element array is the only non-formatter shape that check, describe and
        // formatWith accept: slot 0 is cast to TextFormatter and slot 1 is passed as its context.
        return new Object[] { fmt, value };
    }

    /**
     * Validates the component through the option's formatter. A bare TextFormatter gets a null
     * context, and a pair from pair() supplies its stored value. Any other option type fails with
     * a ClassCastException on the array cast.
     */
    static boolean check(TextComponent comp, Object option)
    {
        if (option instanceof TextFormatter) {
            return ((TextFormatter) option).validate(comp, null);
        }
        Object[] arr = (Object[]) option;
        return ((TextFormatter) arr[0]).validate(comp, arr[1]);
    }

    /**
     * Produces the formatter's text for the component, with the same option handling as check: a
     * bare formatter gets a null context, otherwise slot 1 of the pair.
     */
    static String describe(TextComponent comp, Object option)
    {
        if (option instanceof TextFormatter) {
            return ((TextFormatter) option).format(comp, null);
        }
        Object[] arr = (Object[]) option;
        return ((TextFormatter) arr[0]).format(comp, arr[1]);
    }

    /**
     * Passes a raw string through the option's formatter parse step, again with a null context for
     * a bare formatter or the pair's stored value.
     */
    static String formatWith(String raw, Object option)
    {
        if (option instanceof TextFormatter) {
            return ((TextFormatter) option).parse(raw, null);
        }
        Object[] arr = (Object[]) option;
        return ((TextFormatter) arr[0]).parse(raw, arr[1]);
    }

    /**
     * True only when the component both has focus and is visible. A hidden but focused field
     * counts as inactive.
     */
    protected static boolean isActive(TextComponent c) {
        if (!c.hasFocus() || !c.isVisible()) return false;
        else return true;
    }

    /**
     * True when the component is inactive or already holds a valid value, so only a focused,
     * visible field with an invalid value is not done.
     */
    protected static boolean isDone(TextComponent c) {
        if (!isActive(c) || c.hasValidValue()) return true;
        else return false;
    }

    /**
     * Window node given at construction and kept for subclasses.
     */
    WindowNode context;

    /**
     * When the owner's value is invalid, shows an error dialog and returns null. Otherwise it
     * returns the owner's current selection and shows no dialog.
     */
    static String sendError(TextComponent owner, String input,
                             NativeHandleNode sourceComp, Object method)
    {
        if (!owner.hasValidValue()) {
            // The native handle is set only when a source node is supplied, so a null source
            // simply skips this step.
            if (sourceComp != null)
                sourceComp.setNativeHandle(method);
            ComponentBuilder b = owner.getContainer();
            // Uses only the text before the first ':' and turns carriage returns into spaces, so
            // "Bad\rinput: detail" becomes "Bad input" before the owner's formatter rewrites it
            // against the owner's value.
            String msg = StringUtil.substringBefore(input, ':').replace('\r', ' ');
            TextFormatter tf = owner.getFormatter();
            msg = tf.parse(msg, owner.getValue());
            b.createDialog(ComponentBuilder.findRootAncestor(owner), 2,
                HltcSettings.errorTitle, msg, new String[] { HltcSettings.okButton }).getDepth();
            return null;
        }
        return owner.getSelection();
    }

    /**
     * Returns false as soon as any visible component other than skip has an invalid value. Hidden
     * components and skip itself are ignored, and an empty array yields true.
     */
    static boolean allOthersClosed(TextComponent[] a, TextComponent skip)
    {
        for (int i = 0; i < a.length; i++) {
            TextComponent check = a[i];
            // The identity comparison means only the exact skip instance is excluded, not an equal
            // one.
            if (check != skip && check.isVisible() && !check.hasValidValue())
                return false;
        }
        return true;
    }

    protected static boolean hasBackslash(String name)
    {
        if (name.indexOf('\\') >= 0) return true;
        else return false;
    }

    /**
     * Makes two passes. The first picks the first focused component with no selection; only if
     * none exists does the second take the first focused component at all. The result is null when
     * nothing has focus.
     */
    protected static TextComponent firstActive(TextComponent[] a)
    {
        TextComponent x = null;
        for (int i = 0; i < a.length; i++) {
            TextComponent check = a[i];
            if (check.hasFocus() && check.getSelection() == null) { x = check; break; }
        }
        if (x != null) return x;
        else for (int i = 0; i < a.length; i++) {
            TextComponent check = a[i];
            if (check.hasFocus()) { x = check; break; }
        }
        return x;
    }

    public static DialogActions create(WindowNode x)
        throws ClassNotFoundException
    {
        // The factory returned here is a ControlFactory bound to the given window node.
        return new ControlFactory(x, (byte) 0);
    }

    static void buildAboutPanel(NativeHandleNode owner, Insets pad)
    {
        ComponentBuilder b = owner.getBuilder();
        NativeWidget r = b.addSection(owner, HltcSettings.textBt, b.getFillLayout(), pad);
        b.placeImage(r, b.gridBag(0, 0, 0, 1, 0.0d, 0.0d, 10, 0, new Insets(10, 10, 10, 10)),
            "/hob/hltc/jwt33_128.png");
        b.addLabel(r, b.cell(0, 1, 0, 1, 17), "Version 3.3.0669");
        int copyYear = Calendar.getInstance().get(1);
        if (copyYear < 2010) copyYear = 2010;
        b.addLabel(r, b.cell(0, 2, 0, 1, 17),
            new StringBuffer("Copyright 1998-").append(copyYear).append(" Example Vendor Ltd.").toString());
    }

    /**
     * Fills a text area with runtime facts, line by line: Java vendor, version, VM name,
     * architecture, memory in use, clock resolution, CPU count, the start path, the working
     * directory, license details and the available TLS protocols. Entries whose source reports
     * nothing are left out.
     */
    static void buildInfoPanel(NativeHandleNode owner, Insets pad,
                                String startPath, URL base)
    {
        ComponentBuilder b = owner.getBuilder();
        NativeWidget r = b.addSection(owner, HltcSettings.textBv, b.getTopLayout(), pad);
        ReadOnlyText txt = b.addTextArea(r, "Center", 20);
        txt.setReadOnly(false);
        StringBuffer sb = new StringBuffer(256);
        sb.append(new StringBuffer().append(HltcSettings.textCy).append("\n").toString());
        sb.append(new StringBuffer("  - ").append(HltcSettings.textCz).append("   ")
            .append(SystemInfo.getJavaVendor()).append("\n").toString());
        sb.append(new StringBuffer("  - ").append(HltcSettings.textCA).append("   ")
            .append(SystemInfo.getJavaVersion()).append("\n").toString());
        // The VM name line is added only when the name is known. The architecture line below
        // follows the same rule and gets a "(N bit)" suffix only when the data model is known.
        if (SystemInfo.getJavaVmName() != null)
            sb.append(new StringBuffer("  - ").append(HltcSettings.textCH).append("   ")
                .append(SystemInfo.getJavaVmName()).append("\n").toString());
        String arch = SystemInfo.getOsArch();
        if (arch != null) {
            String bits = SystemInfo.getDataModel();
            if (bits != null)
                arch = new StringBuffer().append(arch).append(" (").append(bits).append(" bit)").toString();
            sb.append(new StringBuffer("  - ").append(HltcSettings.textCI).append("   ")
                .append(arch).append("\n").toString());
        }
        // Requests a collection first, so the used-memory figure (total minus free) tends to leave
        // out garbage that is already unreachable.
        System.gc();
        long memUsed = Runtime.getRuntime().totalMemory()
                     - Runtime.getRuntime().freeMemory();
        sb.append(new StringBuffer("  - ").append(HltcSettings.textCE).append("   ")
            .append(StringUtil.formatSize(memUsed)).append("\n").toString());
        long cres = FileIoPlatform.getInstance().getClockResolution();
        // A resolution of zero or less is omitted. Long.MAX_VALUE is shown as "unlimited" rather
        // than formatted as a size.
        if (cres > 0)
            sb.append(new StringBuffer("  - ").append(HltcSettings.textCF).append("   ")
                .append(cres == Long.MAX_VALUE ? "unlimited" : StringUtil.formatSize(cres))
                .append("\n").toString());
        int cpus = FileIoPlatform.getInstance().getCpuCount();
        if (cpus > 0)
            sb.append(new StringBuffer("  - ").append(HltcSettings.textCG).append("   ")
                .append(cpus).append("\n").toString());
        sb.append("\n");
        sb.append(new StringBuffer().append(HltcSettings.textCC).append(" ").append(startPath).append("\n").toString());
        sb.append("\n");
        sb.append(new StringBuffer().append(HltcSettings.textCB).append(" ").append(SystemInfo.getWorkingDir()).append("\n").toString());
        NullCallback reporter = new NullCallback();
        // The license check reads from the "/lib/" path under the given base URL. Only slot 2 of
        // the result is required; slot 4 is appended after " / " when present.
        String[] lic = LicenseCheck.checkLicense(base, "/lib/", reporter);
        if (lic != null && (lic[2]) != null) {
            String licLine = lic[2];
            if (lic[4] != null) licLine = new StringBuffer().append(licLine).append(" / ").append(lic[4]).toString();
            sb.append("\n");
            sb.append(new StringBuffer().append(HltcSettings.textCJ).append(" ").append(licLine).append("\n").toString());
        }
        // The first protocol name is printed as a line after the heading and the remaining ones as
        // indented bullets. If the provider cannot be created, the SslException is swallowed and
        // the whole protocol section is left out.
        try {
            SslProvider prov = SslProvider.createProvider();
            String[] protos = prov.getProtocols();
            sb.append("\n");
            sb.append(new StringBuffer().append(HltcSettings.textCD).append("\n").append(protos[0]).append("\n").toString());
            for (int i = 1; i < protos.length; i++) {
                sb.append(new StringBuffer("  - ").append(protos[i]).append("\n").toString());
            }
        } catch (SslException ssle) { }
        txt.setText(sb.toString());
    }

    /**
     * Writes one labelled block: the label with a colon, a newline, three spaces of indent, the
     * value and a newline. For example, ("Host", "a") gives "Host:\n   a\n".
     */
    static void appendField(StringBuffer out, String label, String value)
    {
        out.append(label);
        out.append(":\n   ");
        out.append(value);
        out.append("\n");
    }

    /**
     * Codes 1, 2 and 3 pick their own titles. Every other number, including zero and negatives,
     * falls back to the default title.
     */
    static String titleFor(int num)
    {
        String t;
        switch (num) {
        case 1: t = HltcSettings.textFp; break;
        case 2: t = HltcSettings.textFq; break;
        case 3: t = HltcSettings.textFr;   break;
        default: t = HltcSettings.textFo;  break;
        }
        return t;
    }

    /**
     * Counts newlines and adds one, so "a\nb" gives 2 and a string without newlines gives 1. It
     * sizes each read-only field to its content.
     */
    private static int countLines(String s)
    {
        return StringUtil.countOccurrences(s, "\n") + 1;
    }

    /**
     * Shows a certificate warning built from message blocks and six certificate fields. fields[0]
     * and fields[1] fill two text boxes, fields[2] and fields[3] are merged into one validity
     * string, and fields[4] and fields[5] fill two more. It returns 1 if the dialog ends with
     * depth 0 and the checkbox ticked, 0 if it ends with depth 0 unticked, and 2 for any other
     * depth.
     */
    public static int showWarning(ContainerHandle ctx, String[] blocks, String[] fields)
    {
        ComponentBuilder b = ctx.getBuilder();
        // One-element out-array: createDialogNode stores the dialog's content widget in slot 0,
        // and all the regions below are built inside it.
        NativeWidget[] casted = new NativeWidget[1];
        TraversableNode d = b.createDialogNode(ctx, 0,
            HltcSettings.textX, new String[] { HltcSettings.textI2, HltcSettings.textJ2 }, 1, casted);
        Insets stackedInset = new Insets(0, 0, 5, 0);
        NativeWidget inner = b.addRegion(casted[0], "Center", b.spacing(0, 5));
        NativeWidget bar = b.addPaddedRegion(inner, "North", b.getFillLayout(), b.getPadding());
        b.placeImage(bar, b.gridBag(0, 0, 1, 1, 0.0d, 0.0d, 18, 0, new Insets(15, 15, 15, 10)),
            "/hob/hltc/warning.png");
        StringBuffer sb = new StringBuffer();
        // Null blocks are skipped. The newline goes only before blocks after index 0, so {null,
        // "b"} gives "\nb", while {"a", null, "c"} gives "a\nc".
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i] != null) {
                if (i > 0) sb.append('\n');
                sb.append(blocks[i]);
            }
        }
        String mainMsg = StringUtil.format(HltcSettings.textY, sb.toString());
        b.addWrappedText(bar, b.gridBag(1, 0, 0, 1, 1.0d, 1.0d, 17, 1, new Insets(15, 0, 15, 15)), mainMsg);
        NativeWidget sec = b.addSubRegion(inner, "Center", b.getFillLayout(), HltcSettings.textA2);
        b.placeImage(sec, b.gridBag(0, 0, 1, 0, 0.0d, 0.0d, 18, 0, new Insets(0, 0, 0, 10)),
            "/hob/hltc/certificate.png");
        b.addWrappedText(sec, b.cell(1, 0, 0, 1, 18), HltcSettings.textC2);
        ReadOnlyText subj = b.addTextField(sec, b.gridBag(1, 1, 0, 1, 1.0d, 1.0d, 18, 1, stackedInset),
            countLines(fields[0]), 30, 3, 2);
        subj.setText(fields[0]);
        subj.setReadOnly(false);
        b.addWrappedText(sec, b.cell(1, 2, 0, 1, 18), HltcSettings.textB);
        ReadOnlyText iss = b.addTextField(sec, b.gridBag(1, 3, 0, 1, 1.0d, 1.0d, 18, 1, stackedInset),
            countLines(fields[1]), 30, 3, 2);
        iss.setText(fields[1]);
        iss.setReadOnly(false);
        b.addWrappedText(sec, b.cell(1, 4, 0, 1, 18), HltcSettings.textD2);
        String validity = StringUtil.format(HltcSettings.textE, fields[2], fields[3]);
        ReadOnlyText val = b.addTextField(sec, b.gridBag(1, 5, 0, 1, 1.0d, 1.0d, 18, 1, stackedInset),
            countLines(validity), 30, 3, 2);
        val.setText(validity);
        val.setReadOnly(false);
        b.addWrappedText(sec, b.cell(1, 6, 0, 1, 18), HltcSettings.textF2);
        ReadOnlyText fp = b.addTextField(sec, b.gridBag(1, 7, 0, 1, 1.0d, 1.0d, 18, 1, stackedInset),
            countLines(fields[4]), 30, 3, 2);
        fp.setText(fields[4]);
        fp.setReadOnly(false);
        b.addWrappedText(sec, b.cell(1, 8, 0, 1, 18), HltcSettings.textG2);
        ReadOnlyText fp2 = b.addTextField(sec, b.weightedCell(1, 9, 0, 1, 1.0d, 18, 1),
            countLines(fields[5]), 30, 3, 2);
        fp2.setText(fields[5]);
        fp2.setReadOnly(false);
        NativeWidget foot = b.addRegion(inner, "South", b.buttonRow(33));
        SelectableComponent chk = b.addCheckBox(foot, null, HltcSettings.textH2);
        // The dialog must be packed before reading its preferred size, because the fit below
        // starts from that size.
        d.pack();
        Dimension pref = d.getPreferredSize();
        int w = pref.width;
        int h = pref.height;
        // Max(h, 1) keeps a zero preferred height from dividing by zero.
        float ratio = (float) w / Math.max(h, 1);
        Dimension fit = null;
        // A width-to-height ratio already between the two bounds keeps the preferred size.
        // Otherwise the size is only enlarged, never shrunk, toward the bound on the side it
        // overshot.
        if (ratio >= 0.76394194F && ratio <= 1.618F) {
            fit = new Dimension(pref);
        } else {
            // For a 400x800 preference the ratio is 0.5, so the lower bound is used: fw =
            // (int)(800 * 0.76394194) = 611, and since 611 >= 400 the size becomes 611x800.
            float target = h > w ? 0.76394194F : 1.618F;
            int fw = (int) (h * target);
            Dimension cand = null;
            if (fw >= w) {
                cand = new Dimension(fw, h);
            } else {
                // When widening is not enough, the height is grown instead. For 1000x300 the ratio
                // is about 3.33, fw = 485 is below 1000, fh = (int)(1000 / 1.618) = 618 >= 300,
                // giving 1000x618.
                int fh = (int) (w / target);
                if (fh >= h) cand = new Dimension(w, fh);
                else cand = new Dimension(fw, fh);
            }
            fit = cand;
        }
        Dimension dim = fit;
        d.setSize(dim);
        int depth = d.getDepth();
        // The checkbox is read only after getDepth returns, so it reflects the user's final
        // choice.
        if (depth == 0) {
            int ret = chk.isSelected() ? 1 : 0;
            return ret;
        } else return 2;
    }

    /**
     * Builds "name=value" segments for the first len entries and joins them. When a map is given,
     * each name is translated through lookupKey, and a name without a mapping is dropped. For
     * example, names {"a","b"} and values {1,2} give the segments "a=1" and "b=2" with j = 2.
     */
    public static String joinPairs(int len, String[] names, int[] values, String[] map)
    {
        int j = 0;
        String[] segs = new String[len];
        for (int i = 0; i < len; i++) {
            String n = names[i];
            if (map != null) n = StringUtil.lookupKey(map, n);
            // j counts only the kept segments, so the join ignores the null tail of segs left by
            // dropped names.
            if (n != null) segs[j++] = new StringBuffer().append(n).append("=").append(values[i]).toString();
        }
        return StringUtil.joinStrings(segs, j);
    }

    /**
     * Splits the input on commas and keeps each "key=int" token as a key and value at matching
     * indexes. Tokens without '=', keys unknown to the map and values that fail to parse are
     * skipped. For example, "x=1,y=z,w" keeps only x with 1.
     */
    public static Pair parseIntPairs(String input, String[] map)
    {
        String[] segs = StringUtil.split(input, ',');
        int[] vals = new int[segs.length];
        int count = 0;
        for (int i = 0; i < segs.length; i++) {
            String tok = segs[i];
            int eq = tok.indexOf('=');
            if (eq >= 0) {
                String key = tok.substring(0, eq);
                if (map != null) {
                    key = StringUtil.lookupValue(map, key);
                    if (key == null) continue;
                }
                try {
                    // Writing back into segs is safe because count never exceeds i, so only tokens
                    // already read are overwritten. The key is written before parsing, but count
                    // advances only on success, so a bad value's key is overwritten by the next
                    // good one.
                    segs[count] = key;
                    // Only the value is trimmed. The key keeps any spaces around it, so " x=1"
                    // yields the key " x".
                    vals[count] = Integer.parseInt(tok.substring(eq + 1).trim());
                    count++;
                } catch (NumberFormatException nfe) { /* skip bad entry */ }
            }
        }
        // Both arrays are cut to count only when something was skipped, keeping keys and values
        // the same length.
        if (count != segs.length) {
            segs = StringUtil.truncate(segs, count);
            vals = StringUtil.truncateInts(vals, count);
        }
        return new Pair(segs, vals);
    }

    protected DialogActions(WindowNode context) {
        this.context = context;
    }

    /**
     * Subclasses supply the panel builder and the module getters below.
     */
    public abstract NativeWidget createPanel(NativeWidget builder, Object role);
    public abstract ConnectionModule getDefault();
    public abstract ConnectionModule getFill();
    public abstract ConnectionModule getGrow();
    public abstract ConnectionModule getStretch();
    public abstract ConnectionModule getStart();
    public abstract ConnectionModule getEnd();
    public abstract ConnectionModule getCenter();
    public abstract ConnectionModule getTop();
    public abstract ConnectionModule getBottom();
    public abstract ConnectionModule getLeft();
    public abstract ConnectionModule getRight();

    /**
     * On the display's event thread, starts a UiAsyncThread for the worker and returns true. On
     * any other thread, runs the worker inline, returns false only after it finishes, and leaves
     * the cookie and owner unused.
     */
    protected static boolean startAsync(Runnable worker, Object cookie, boolean[] owner)
    {
        boolean spawned;
        DisplayHelper dp = DisplayHelper.getInstance();
        if (dp.isOnEventThread()) {
            spawned = true;
            UiAsyncThread r = new UiAsyncThread(worker, cookie, owner);
            r.start();
        } else {
            spawned = false;
            worker.run();
        }
        return spawned;
    }

    /*
     * Slot 0 of the argument array holds the wait token, slot 1 a thrown
     * error and slot 2 the result; the call arguments start at slot 3.
     */
    public final void process(int op, Object slot)
    {
        // Every case stores its outcome with completeWithResult. Any Throwable, including the
        // IllegalArgumentException for an unknown op code, is routed to failWithError, so the
        // waiting caller is always released with either a result or an error.
        Object[] args = (Object[]) slot;
        try {
            switch (op) {
            case 0: {
                // Op 0 is the socket wrap that remoteConnect submits. The argument order here must
                // match the slots that remoteConnect fills.
                FileIoPlatform.completeWithResult(args, ((ConnectionRouter) args[3]).wrapSocket((Socket) args[4], (String) args[5], (String) args[6], (Widget) args[7], (EventSink) args[8]));
                return;
            }
            case 1: {
                // Op 1 returns the SOCKS handshake code boxed as an Integer, which remoteTransfer
                // unboxes. Slots 9 and 10 are passed as Integer objects, not ints.
                int code = SocksHandshake.doSocksHandshake((InputStream) args[3], (OutputStream) args[4], (String) args[5], (String) args[6], (AuthCallback) args[7], (String) args[8], (Integer) args[9], (Integer) args[10], (String) args[11], (Hashtable) args[12]);
                FileIoPlatform.completeWithResult(args, new Integer(code));
                return;
            }
            case 2: {
                // Op 2 uses the proxy negotiation arguments in the slot order that remoteSend
                // fills.
                int n = ConnectionRouter.negotiateProxy((ConnectionParams) args[3], (InputStream) args[4], (OutputStream) args[5], (String) args[6], ((Integer) args[7]).intValue(), (String) args[8], (AuthCallback) args[9]);
                FileIoPlatform.completeWithResult(args, new Integer(n));
                return;
            }
            case 3: {
                // Op 3 reads the window from slot 6. Slot 5 holds the fixed zero placed there by
                // remoteHandle and is not used by this call.
                int code = BaseSession.connect((ConnectionParams) args[3], (Rdpext1Connection) args[4], ((Integer) args[6]).intValue());
                FileIoPlatform.completeWithResult(args, new Integer(code));
                return;
            }
            // Op 4 runs the TLS connect with the arguments that remoteOpen fills, including the
            // Boolean flag in slot 11.
            case 4: {
                SslProvider tls = (SslProvider) args[3];
                String peer = (String) args[4];
                int sni = ((Integer) args[5]).intValue();
                Socket raw = (Socket) args[6];
                String[] fp = (String[]) args[7];
                ConnectionParams cfg = (ConnectionParams) args[8];
                Widget p = (Widget) args[9];
                EventSink sink = (EventSink) args[10];
                boolean yes = ((Boolean) args[11]).booleanValue();
                Socket wrapped = tls.connectSsl(peer, sni, raw, fp, cfg, p, sink, yes);
                FileIoPlatform.completeWithResult(args, wrapped);
                return;
            }
            // Op 5 opens a socket through a proxy. The boolean array in slot 7 is handed to the
            // proxy finder as is.
            case 5: {
                String proxyAddr = (String) args[3];
                int proxyPort = ((Integer) args[4]).intValue();
                String peer = (String) args[5];
                int typ = ((Integer) args[6]).intValue();
                boolean[] spawned = (boolean[]) args[7];
                Socket via = ProxyFinder.getInstance().openProxySocket(proxyAddr, proxyPort, peer, typ, spawned);
                FileIoPlatform.completeWithResult(args, via);
                return;
            }
            // Op 6 stores a null result, since remoteInvoke only waits for completion and checks
            // for an error.
            case 6: {
                SessionCallback cb = (SessionCallback) args[3];
                Rdpext1Connection owner = (Rdpext1Connection) args[4];
                SocketStreams streams = (SocketStreams) args[5];
                cb.sendRequest(owner, streams);
                FileIoPlatform.completeWithResult(args, null);
                return;
            }
            // Op 7 opens a direct socket from an address, port, timeout and protocol value.
            case 7: {
                InetAddress ip = (InetAddress) args[3];
                int port = ((Integer) args[4]).intValue();
                int timeoutMs = ((Integer) args[5]).intValue();
                int prot = ((Integer) args[6]).intValue();
                FileIoPlatform io = FileIoPlatform.getInstance();
                Socket s = io.connect(ip, port, timeoutMs, prot);
                FileIoPlatform.completeWithResult(args, s);
                return;
            }
            default:
                throw new IllegalArgumentException(new StringBuffer("undefined action ").append(op).toString());
            }
        } catch (Throwable t) {
            FileIoPlatform.failWithError(args, t);
        }
    }

    /**
     * Runs op 0 on the pool and blocks the calling thread until it finishes. It returns the
     * wrapped socket or rethrows whatever the call threw.
     */
    static Socket remoteConnect(Worker pool, Object token, ConnectionRouter router,
                                Socket tunnel, String address, String login,
                                Widget parent, EventSink log) throws Throwable
    {
        // Nine slots: slot 0 is the token, slots 1 and 2 stay null for the error and the result,
        // and slots 3 to 8 carry the arguments that op 0 reads.
        Object[] argv = new Object[9];
        argv[0] = token;
        argv[3] = router;
        argv[4] = tunnel;
        argv[5] = address;
        argv[6] = login;
        argv[7] = parent;
        argv[8] = log;
        WorkDispatcher.submit(pool, 0, argv);
        // Waiting in a loop under the token's monitor means a wakeup while slot 0 is still set
        // just waits again. The call returns only once slot 0 has become null, so the worker must
        // complete on this same token.
        synchronized (token) {
            while (argv[0] != null) token.wait();
            if (argv[1] != null) throw (Throwable) argv[1];
            else return (Socket) argv[2];
        }
    }

    /**
     * Submits the SOCKS handshake as op 1 and waits as remoteConnect does. The two int arguments
     * are boxed because process casts slots 9 and 10 to Integer.
     */
    static int remoteTransfer(Worker pool, Object token, InputStream is, OutputStream os,
                               String host, String cmd, AuthCallback ac,
                               String proxyHost, int proxyPort, int timeout,
                               String logName, Hashtable opts) throws Throwable
    {
        // Thirteen slots cover the token, the error and result slots, and the ten handshake
        // arguments in slots 3 to 12.
        Object[] argv = new Object[13];
        argv[0] = token;
        argv[3] = is;
        argv[4] = os;
        argv[5] = host;
        argv[6] = cmd;
        argv[7] = ac;
        argv[8] = proxyHost;
        argv[9] = new Integer(proxyPort);
        argv[10] = new Integer(timeout);
        argv[11] = logName;
        argv[12] = opts;
        WorkDispatcher.submit(pool, 1, argv);
        synchronized (token) {
            while (argv[0] != null) token.wait();
            if (argv[1] != null) throw (Throwable) argv[1];
            else return ((Integer) argv[2]).intValue();
        }
    }

    /**
     * Submits proxy negotiation as op 2 and blocks until it completes, returning the integer the
     * negotiation produced.
     */
    static int remoteSend(Worker pool, Object token, ConnectionParams cfg,
                           InputStream is, OutputStream os, String peer,
                           int window, String headers, AuthCallback ac) throws Throwable
    {
        Object[] argv = new Object[10];
        argv[0] = token;
        argv[3] = cfg;
        argv[4] = is;
        argv[5] = os;
        argv[6] = peer;
        // The window is boxed here, and op 2 unboxes it with intValue.
        argv[7] = new Integer(window);
        argv[8] = headers;
        argv[9] = ac;
        WorkDispatcher.submit(pool, 2, argv);
        synchronized (token) {
            while (argv[0] != null) token.wait();
            if (argv[1] != null) throw (Throwable) argv[1];
            else return ((Integer) argv[2]).intValue();
        }
    }

    /**
     * Submits a session connect as op 3 and returns its result code once slot 0 has been cleared.
     */
    static int remoteHandle(Worker pool, Object token, ConnectionParams cfg,
                             Rdpext1Connection parent, int window) throws Throwable
    {
        Object[] argv = new Object[7];
        argv[0] = token;
        argv[3] = cfg;
        argv[4] = parent;
        // The zero in slot 5 fills the gap before the window, which op 3 expects in slot 6.
        argv[5] = new Integer(0);
        argv[6] = new Integer(window);
        WorkDispatcher.submit(pool, 3, argv);
        synchronized (token) {
            while (argv[0] != null) token.wait();
            if (argv[1] != null) throw (Throwable) argv[1];
            else return ((Integer) argv[2]).intValue();
        }
    }

    /**
     * Submits op 6 and waits for it to finish. The call returns nothing, and a stored error is
     * rethrown.
     */
    static void remoteInvoke(Worker pool, Object token, SessionCallback cb,
                              Rdpext1Connection parent, SocketStreams streams) throws Throwable
    {
        Object[] argv = new Object[6];
        argv[0] = token;
        argv[3] = cb;
        argv[4] = parent;
        argv[5] = streams;
        WorkDispatcher.submit(pool, 6, argv);
        synchronized (token) {
            while (argv[0] != null) token.wait();
            if (argv[1] != null) throw (Throwable) argv[1];
        }
    }

    /**
     * Submits the TLS connect as op 4 and returns the resulting socket or rethrows its error.
     */
    static Socket remoteOpen(Worker pool, Object token, SslProvider sp,
                              String host, Socket tunnel, String[] trusted,
                              ConnectionParams cfg, Widget parent,
                              EventSink log) throws Throwable
    {
        Object[] argv = new Object[12];
        argv[0] = token;
        argv[3] = sp;
        argv[4] = host;
        // Slot 5 always carries zero and slot 11 always carries true, so every call through this
        // helper passes the same fixed values for these two arguments.
        argv[5] = new Integer(0);
        argv[6] = tunnel;
        argv[7] = trusted;
        argv[8] = cfg;
        argv[9] = parent;
        argv[10] = log;
        argv[11] = new Boolean(true);
        WorkDispatcher.submit(pool, 4, argv);
        synchronized (token) {
            while (argv[0] != null) token.wait();
            if (argv[1] != null) throw (Throwable) argv[1];
            else return (Socket) argv[2];
        }
    }

    /**
     * Submits a direct connect as op 7. Port, timeout and flags are boxed into slots 4 to 6 for
     * process to unbox.
     */
    static Socket remoteConnectAddress(Worker pool, Object token,
                                        InetAddress address, int port,
                                        int timeout, int flags) throws Throwable
    {
        Object[] argv = new Object[7];
        argv[0] = token;
        argv[3] = address;
        argv[4] = new Integer(port);
        argv[5] = new Integer(timeout);
        argv[6] = new Integer(flags);
        WorkDispatcher.submit(pool, 7, argv);
        synchronized (token) {
            while (argv[0] != null) token.wait();
            if (argv[1] != null) throw (Throwable) argv[1];
            else return (Socket) argv[2];
        }
    }
}
