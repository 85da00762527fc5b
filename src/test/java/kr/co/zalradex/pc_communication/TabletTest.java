/*
 * Robolectric test that drives MainActivity's tablet views with touch and stylus hover events and
 * checks the bytes that packet(a) returns after each one. Surface and scroll-area points come back
 * as two big-endian floats plus a command byte. Buttons come back as a press or release byte in
 * the left, right or middle slot. start, touch, openWifi, packet and event are inherited from
 * AppTest.
 */
package kr.co.zalradex.pc_communication;

import static org.junit.Assert.*;

import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/** The tablet surface, its buttons and scroll area send their packets. */
@RunWith(RobolectricTestRunner.class)
public class TabletTest extends AppTest {
    /** Asserts a point packet: x and y as floats, three zero bytes, the command byte. */
    static void assertPoint(byte[] p, float x, float y, int command) throws Exception {
        // DataInputStream reads floats big-endian, so x is bytes 0–3, y is bytes 4–7, and the
        // command sits in byte 11 after three zero bytes.
        assertEquals(12, p.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(p));
        // A delta of 0 demands an exact float match, which holds for values such as 15.5f that a
        // float represents exactly.
        assertEquals(x, in.readFloat(), 0);
        assertEquals(y, in.readFloat(), 0);
        assertArrayEquals(new byte[] {0, 0, 0, (byte) command}, java.util.Arrays.copyOfRange(p, 8, 12));
    }

    /** Asserts a button packet: eight zero bytes, then the left, right and middle bytes, then 0. */
    static void assertButton(byte[] p, int left, int right, int middle) {
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, (byte) left, (byte) right, (byte) middle, 0}, p);
    }

    @Test
    public void surfaceButtonsAndScrollSendPackets() throws Exception {
        MainActivity a = start();
        // This touch comes before openWifi, and the first packet read after connecting is the
        // 96-byte one rather than a 12-byte point for this touch.
        touch(a.view_Tablet, MotionEvent.ACTION_DOWN, 10, 20);
        openWifi(a);
        assertEquals(96, packet(a).length);

        touch(a.view_Tablet, MotionEvent.ACTION_DOWN, 10, 20);
        // On the surface, down, move and up give commands 16, 48 and 32.
        assertPoint(packet(a), 10, 20, 16);
        touch(a.view_Tablet, MotionEvent.ACTION_MOVE, 15.5f, 25);
        assertPoint(packet(a), 15.5f, 25, 48);
        touch(a.view_Tablet, MotionEvent.ACTION_UP, 16, 26);
        assertPoint(packet(a), 16, 26, 32);

        // Hover goes through dispatchGenericMotionEvent rather than touch, with a stylus source
        // and tool type, and gives command 64.
        MotionEvent hover = event(MotionEvent.ACTION_HOVER_MOVE, 30, 40, MotionEvent.TOOL_TYPE_STYLUS);
        hover.setSource(InputDevice.SOURCE_STYLUS);
        a.view_Tablet.dispatchGenericMotionEvent(hover);
        assertPoint(packet(a), 30, 40, 64);

        // Each button sends 1 on down and 2 on up; RB2 down and RB up both fill the right-button
        // slot.
        touch(a.view_TabletLB, MotionEvent.ACTION_DOWN, 1, 1);
        assertButton(packet(a), 1, 0, 0);
        touch(a.view_TabletLB, MotionEvent.ACTION_UP, 1, 1);
        assertButton(packet(a), 2, 0, 0);
        touch(a.view_TabletRB2, MotionEvent.ACTION_DOWN, 1, 1);
        assertButton(packet(a), 0, 1, 0);
        touch(a.view_TabletRB, MotionEvent.ACTION_UP, 1, 1);
        assertButton(packet(a), 0, 2, 0);
        touch(a.view_TabletMB, MotionEvent.ACTION_DOWN, 1, 1);
        assertButton(packet(a), 0, 0, 1);
        touch(a.view_TabletMB, MotionEvent.ACTION_UP, 1, 1);
        assertButton(packet(a), 0, 0, 2);

        // The scroll area gives commands 1, 3 and 2 for down, move and up, unlike the surface's
        // codes.
        touch(a.view_TabletScroll, MotionEvent.ACTION_DOWN, 5, 50);
        assertPoint(packet(a), 5, 50, 1);
        touch(a.view_TabletScroll, MotionEvent.ACTION_MOVE, 5, 60);
        assertPoint(packet(a), 5, 60, 3);
        touch(a.view_TabletScroll, MotionEvent.ACTION_UP, 5, 61);
        assertPoint(packet(a), 5, 61, 2);
    }
}
