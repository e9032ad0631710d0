package net.jaldetra;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

public class OrderEncoderTest {

    private static final class Recorder implements UpdateListener {
        Rect2 event;
        Size fastEvent;

        public void onRects(Rect2[] events, int count) {
            assertEquals(1, count);
            Rect2 e = events[0];
            event = new Rect2();
            event.flags = e.flags;
            event.left = e.left;
            event.top = e.top;
            event.right = e.right;
            event.bottom = e.bottom;
        }

        public void onSizes(Size[] events, int count) {
            assertEquals(1, count);
            fastEvent = new Size();
            fastEvent.width = events[0].width;
            fastEvent.height = events[0].height;
        }
    }

    // A left button press: slow-path mouse event (type 0x8001, PTRFLAGS_DOWN|PTRFLAGS_BUTTON1),
    // and with fast-path input the event header and the packed position.
    @Test
    public void buttonPressGoesOutAsSlowOrFastPathEvent() throws IOException {
        OrderEncoder encoder = new OrderEncoder();
        Recorder out = new Recorder();

        encoder.setOutput(out, 0);
        encoder.sendOpaqueRect(1234, 100, -5, 0x1000);
        assertEquals(1234, out.event.flags);
        assertEquals(0x8001, out.event.left);
        assertEquals(0x9000, out.event.top);
        assertEquals(100, out.event.right);
        assertEquals(0, out.event.bottom);

        encoder.setOutput(out, 0x20);
        encoder.sendOpaqueRect(1234, 100, 7, 0x1000);
        assertEquals(0x20 | 0x9000 << 8, out.fastEvent.width);
        assertEquals(100 | 7 << 16, out.fastEvent.height);
    }
}
