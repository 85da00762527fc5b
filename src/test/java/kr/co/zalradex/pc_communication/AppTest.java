package kr.co.zalradex.pc_communication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

/** Launches the app as its launcher does and reads what it shows and sends. */
abstract class AppTest {
    static MainActivity start() {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the package's launch intent, so the activity starts with the same intent the
        // launcher would send.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(launch);
    }

    static MainActivity start(Intent intent) {
        // setup() runs create, start, post-create, resume and visible. Window focus is then given
        // by hand, and the looper is idled on each side of it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        activity.onWindowFocusChanged(true);
        idle();
        return activity;
    }

    static void idle() {
        // Runs every task posted to the main looper that is due now. Delayed tasks stay queued
        // until the clock is advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(MainActivity a, int id) {
        return a.getString(id);
    }

    /** Opens the Wi-Fi link to 127.0.0.1 on a free port through the IP screen. */
    static void openWifi(MainActivity a) throws Exception {
        int port;
        // Binding to port 0 picks a free port. The socket is closed at once so that the port is
        // free again for the app.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        a.findViewById(R.id.button3).performClick();
        type(a, R.id.edittext_ipv4p1, "127");
        type(a, R.id.edittext_ipv4p2, "0");
        type(a, R.id.edittext_ipv4p3, "0");
        type(a, R.id.edittext_ipv4p4, "1");
        type(a, R.id.edittext_ipv4port, String.valueOf(port));
        a.findViewById(R.id.button_IpConfirm).performClick();
        // Without this timeout a missing packet would block packet() forever. With it, receive
        // throws after 3 seconds and the test fails.
        a.datagramSocket.setSoTimeout(3000);
    }

    static void type(MainActivity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** The next datagram the app sent to itself over its Wi-Fi link. */
    static byte[] packet(MainActivity a) throws Exception {
        // 256 bytes covers the largest packet the tests expect (96). The copy trims the buffer to
        // the datagram's length, so length checks work.
        DatagramPacket p = new DatagramPacket(new byte[256], 256);
        a.datagramSocket.receive(p);
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    /** A one-pointer event of the given tool. */
    static MotionEvent event(int action, float x, float y, int toolType) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        props.toolType = toolType;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        // Sets both down time and event time to now, with a single pointer whose tool type lets
        // the app tell a finger from a stylus.
        return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] {props},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(event(action, x, y, MotionEvent.TOOL_TYPE_FINGER));
    }

    /** A key or mode packet: a zero int, the value, three zero bytes, the command byte. */
    static void assertCommand(byte[] p, int value, int command) throws Exception {
        // Example: value 81 with command 241 must arrive as 00 00 00 00, 00 00 00 51, 00 00 00 F1.
        // DataInputStream reads the ints big-endian.
        assertEquals(12, p.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(p));
        assertEquals(0, in.readInt());
        assertEquals(value, in.readInt());
        assertArrayEquals(new byte[] {0, 0, 0, (byte) command}, Arrays.copyOfRange(p, 8, 12));
    }
}
