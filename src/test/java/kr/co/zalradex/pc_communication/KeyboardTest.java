/*
 * Robolectric test for the on-screen keyboard that button5 shows, checking the press and release
 * packets each key sends over the loopback Wi-Fi link. Keys are taken from keyViewList by row and
 * column and pressed by touching their touch view, or their main text view when they have none.
 * The main looper's clock is advanced by hand to see a key's colour fade back and a held key
 * repeat.
 */
package kr.co.zalradex.pc_communication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The on-screen keyboard. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest extends AppTest {
    static void key(KeyView k, int action) {
        touch(k.touchView != null ? k.touchView : k.mainTextView, action, 1, 1);
    }

    static int shown(KeyView k) {
        // Reads the key's current background colour; the test expects it to be a ColorDrawable.
        return ((ColorDrawable) k.mainTextView.getBackground()).getColor();
    }

    @Test
    public void keysSendPressAndReleaseWithLatchesNumpadRepeatAndFade() throws Exception {
        MainActivity a = start();
        openWifi(a);
        // Drops the settings packet, so the next packet is the first key packet.
        packet(a);
        a.findViewById(R.id.button5).performClick();
        assertEquals(View.VISIBLE, a.linearLayout_KeyboardContainer.getVisibility());
        assertEquals(View.GONE, a.linearLayout_MainContainer.getVisibility());

        KeyView q = a.keyViewList[3][1];
        key(q, MotionEvent.ACTION_DOWN);
        assertCommand(packet(a), KeyView.KEY_Q, 241);
        key(q, MotionEvent.ACTION_UP);
        assertCommand(packet(a), KeyView.KEY_Q, 242);
        // Right after release the key shows 0xffa0a0a0. It is back to 0xffffffff after 600 ms of
        // looper time.
        assertEquals(0xffa0a0a0, shown(q));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0xffffffff, shown(q));

        KeyView ctrl = a.keyViewList[6][0];
        // Ctrl latches: after a down, an up and a second down, the next two packets are one press
        // and then one release of Ctrl.
        key(ctrl, MotionEvent.ACTION_DOWN);
        key(ctrl, MotionEvent.ACTION_UP);
        key(ctrl, MotionEvent.ACTION_DOWN);
        assertCommand(packet(a), KeyView.KEY_CTRL, 241);
        assertCommand(packet(a), KeyView.KEY_CTRL, 242);

        // Pressing key [0][0] sends no packet but makes key [4][1] send NUMPAD1.
        key(a.keyViewList[0][0], MotionEvent.ACTION_DOWN);
        key(a.keyViewList[4][1], MotionEvent.ACTION_DOWN);
        assertCommand(packet(a), KeyView.KEY_NUMPAD1, 241);

        KeyView back = a.keyViewList[2][13];
        key(back, MotionEvent.ACTION_DOWN);
        assertCommand(packet(a), KeyView.KEY_BACKSPACE, 241);
        // Holding backspace for LOOPSEND_RECOGTIME plus one LOOPSEND_INTERVAL sends the press
        // packet once more before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.LOOPSEND_RECOGTIME + MainActivity.LOOPSEND_INTERVAL));
        assertCommand(packet(a), KeyView.KEY_BACKSPACE, 241);
        key(back, MotionEvent.ACTION_UP);
        assertCommand(packet(a), KeyView.KEY_BACKSPACE, 242);
    }
}
