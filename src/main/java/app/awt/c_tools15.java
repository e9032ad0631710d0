/*
 * Extends c_tools14 with the mouse button count, clipboard flavor listeners and, on Unix or Linux,
 * reading num lock and one more modifier bit from a private byte array of AWTEvent. The
 * constructor sets up two things by reflection: the bdata field, and the X11 toolkit's num-lock
 * mask, with a fixed fallback mask when that toolkit field cannot be read. getKeyEventFlags
 * reports its result in the lock-key bit layout of c_tools13.
 */
package app.awt;

import app.fileio.EventSink;
import app.fileio.FileIoPlatform;
import app.fileio.ReadBuffer;
import app.fileio.StringUtil;
import app.fileio.SystemInfo;

import java.awt.AWTEvent;
import java.awt.MouseInfo;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.FlavorListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;

public class c_tools15 extends c_tools14 {

    public c_tools15() {
        super(0x80000);
        initKeyEventReflection();
    }

    /**
     * The variant value is not read; this constructor differs only in the flags it passes up.
     */
    protected c_tools15(byte variant) { // for c_tools17
        super(0x90000);
        initKeyEventReflection();
    }

    // === UNIX NUMLOCK ACCESS

    private Field bdataField;
    private int numLockMask;
    private int extraModifierBit;

    /**
     * If the bdata field cannot be reached, bdataField stays null and getKeyEventFlags answers 0;
     * on other systems nothing is set up.
     */
    private void initKeyEventReflection() {
        if(!SystemInfo.isUnixOrLinux()) return;
        try {
            Field field1 = AWTEvent.class.getDeclaredField("bdata");
            field1.setAccessible(true);

            try {
                Class cls = Class.forName("sun.awt.X11.XToolkit");
                Field field2 = cls.getDeclaredField("numLockMask");
                field2.setAccessible(true);
                this.numLockMask = ((Integer) (field2.get(null))).intValue();

            } catch(Throwable e) {
                this.numLockMask = 0x00000010;
                StringUtil.logThrowable(e);
            }
            this.extraModifierBit = 0x00000002;
            this.bdataField = field1;
        } catch(Exception ue1) {
            System.err.println("hob.awt.c_tools15.init() failed: " + ue1);
        }
    }

    @Override
    public final int getCursorMode() {
        return MouseInfo.getNumberOfButtons();
    }

    // reads the native modifier state kept in the event's private bdata array
    @Override
    public final int getKeyEventFlags(KeyEvent ev) {
        // Returns 0 when the field, the array, the byte order or the layout is unknown; a negative
        // FileIoPlatform.endian means unknown, and 0 selects big-endian.
        if(this.bdataField == null) return 0;
        int mask = 0;
        try {
            byte[] bdata = (byte[]) bdataField.get(ev);
            if(bdata == null) return 0;
            int len = bdata.length;
            int tint = 0;
            int endian = FileIoPlatform.endian;
            if(endian < 0) return 0;
            boolean be = (endian == 0);

            // The native state int is read at a fixed offset chosen by pointer size, and only for
            // the listed array lengths; any other combination gives 0.
            switch(SystemInfo.getPointerSize()) {

            case 4:
                switch(len) {
                case 60:
                case 96:
                    tint = be ? ReadBuffer.getIntBE(bdata, 48, len) : ReadBuffer.getIntLE(bdata, 48, len);
                    break;
                default:
                    return 0;
                }
                break;

            case 8:
                switch(len) {
                case 192:
                case 96:
                    tint = be ? ReadBuffer.getIntBE(bdata, 80, len) : ReadBuffer.getIntLE(bdata, 80, len);
                    break;
                default:
                    return 0;
                }
                break;

            default:
                return 0;
            }
            mask = 0;
            boolean b;
            // The extra bit goes in the caps-lock slot (2, known 0x20000) and num lock in slot 1
            // (known 0x10000); with both masks set and only num lock on, the result is 0x30001.
            if(this.extraModifierBit != 0) {
                b = ((tint & this.extraModifierBit) != 0);
                if(b) mask = 2;
                mask |= 0x20000;
            }
            if(this.numLockMask != 0) {
                b = ((tint & numLockMask) != 0);
                if(b) mask |= 1;
                mask |= 0x10000;
            }
        } catch(Exception ex) {
            mask = 0;
        }
        return mask;
    }

    @Override
    public final Object getClipboardData(Clipboard clip, final EventSink sink) {
        final FlavorForwarder listener = new FlavorForwarder(sink);
        clip.addFlavorListener(listener);
        return listener;
    }

    @Override
    public final void setClipboardData(Clipboard clip, Object data) {
        if(data instanceof FlavorListener) clip.removeFlavorListener((FlavorListener) data);
    }

}
