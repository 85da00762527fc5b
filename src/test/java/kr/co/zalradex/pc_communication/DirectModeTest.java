/*
 * Robolectric tests for MyNActivity, the screen MainActivity starts for direct mode and root mode,
 * and for the packets it sends over the loopback Wi-Fi link. createDirect takes the intent
 * MainActivity queued and builds the activity from it. Tests then move the controller through
 * start, resume and visible before they expect the activity's work. Results come back to the main
 * looper from another thread, so await sleeps and idles in turns until a condition holds.
 */
package kr.co.zalradex.pc_communication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** MyNActivity and its native code, in direct mode and root mode. */
@RunWith(RobolectricTestRunner.class)
public class DirectModeTest extends AppTest {
    /** Creates the activity MainActivity started; the native thread starts once it is shown. */
    static ActivityController<MyNActivity> createDirect(MainActivity a) {
        // Checks that the queued intent targets MyNActivity before building it, so a wrong screen
        // fails here. Only create runs, and the caller drives the rest of the lifecycle.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MyNActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MyNActivity.class, next).create();
    }

    /** Touches the direct-mode screen at window coordinates, as the window hands them on. */
    static void touch(MyNActivity n, int action, float x, float y, int toolType) {
        // Dispatching on the decor view sends the event through the whole window, so x and y are
        // full-window values, not relative to one view.
        n.getWindow().getDecorView().dispatchTouchEvent(event(action, x, y, toolType));
    }

    static void tap(MyNActivity n, float x, float y) {
        touch(n, MotionEvent.ACTION_DOWN, x, y, MotionEvent.TOOL_TYPE_FINGER);
        touch(n, MotionEvent.ACTION_UP, x, y, MotionEvent.TOOL_TYPE_FINGER);
    }

    /** Runs the main looper until the native thread's work shows. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds, each followed by idle so posted results are
        // applied. The last assert fails if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String printed(MyNActivity n) {
        return ((TextView) n.findViewById(R.id.textView_DiPrint)).getText().toString();
    }

    @Test
    public void directModeDrivesThePcByArea() throws Exception {
        MainActivity a = start();
        a.findViewById(R.id.button1).performClick();
        a.findViewById(R.id.button_settings_DirectMode).performClick();
        // With no link open, direct mode only shows a toast and starts nothing.
        assertEquals(a.getString(R.string.tt_NotConnected), toast());
        assertNull(shadowOf(a).getNextStartedActivity());

        openWifi(a);
        // The first packet after opening Wi-Fi is the 96-byte settings packet. Reading it here
        // keeps the later packet() calls lined up with the touches.
        assertEquals(96, packet(a).length);
        a.findViewById(R.id.button_settings_DirectMode).performClick();
        ActivityController<MyNActivity> controller = createDirect(a).start().resume().visible();
        MyNActivity n = controller.get();
        // Point packets carry x relative to the left button list plus the tablet function column.
        // Example: a touch at tabletLeft + 120 is sent as x 120.
        float tabletLeft = a.leftButtonListWidth + a.tabletFunctionWidth;

        touch(n, MotionEvent.ACTION_DOWN, tabletLeft + 120, 200, MotionEvent.TOOL_TYPE_FINGER);
        TabletTest.assertPoint(packet(a), 120, 200, 16);
        touch(n, MotionEvent.ACTION_MOVE, tabletLeft + 130, 210, MotionEvent.TOOL_TYPE_FINGER);
        TabletTest.assertPoint(packet(a), 130, 210, 48);
        // Down, move and up are expected with 16, 48 and 32 in the last field. An up at the
        // window's right edge is still sent as a point at fullWidth - 1 - tabletLeft.
        touch(n, MotionEvent.ACTION_UP, a.fullWidth - 1, 215, MotionEvent.TOOL_TYPE_FINGER);
        TabletTest.assertPoint(packet(a), a.fullWidth - 1 - tabletLeft, 215, 32);

        // A tap just right of the left button list sends two button packets, with 1 and then 2 in
        // the first field. A tap near the bottom-right corner does the same in the second field.
        tap(n, a.leftButtonListWidth + 5, 10);
        TabletTest.assertButton(packet(a), 1, 0, 0);
        TabletTest.assertButton(packet(a), 2, 0, 0);
        tap(n, a.fullWidth - 5, a.fullHeight - 10);
        TabletTest.assertButton(packet(a), 0, 1, 0);
        TabletTest.assertButton(packet(a), 0, 2, 0);

        // A bottom-left tap sends a mode change to relative. The label updates only once the
        // result reaches the looper, hence await.
        tap(n, 10, a.fullHeight - 10);
        LinkTest.assertModeChange(packet(a), MainActivity.ST_MODE_RELP);
        await(() -> a.getString(R.string.lM_MODE_REL).equals(((TextView) n.findViewById(R.id.textView_DiModeToggle)).getText().toString()));

        // A top-left tap ends direct mode, and the activity finishes asynchronously.
        tap(n, 10, 10);
        await(n::isFinishing);
        controller.pause().stop().destroy();
    }

    @Test
    public void rootModeAsksSuThenShowsOutcomeAndKeepsTheQueue() throws Exception {
        MainActivity a = start();
        openWifi(a);
        assertEquals(96, packet(a).length);
        a.findViewById(R.id.button1).performClick();
        // Root code 1234 is refused with the st_des4 toast and starts nothing. 4321 below is
        // accepted.
        type(a, R.id.edittext_setting_root_code, "1234");
        a.findViewById(R.id.button_settings_RootMode).performClick();
        assertEquals(a.getString(R.string.st_des4), toast());
        assertNull(shadowOf(a).getNextStartedActivity());

        type(a, R.id.edittext_setting_root_code, "4321");
        a.findViewById(R.id.button_settings_RootMode).performClick();
        ActivityController<MyNActivity> controller = createDirect(a);
        MyNActivity n = controller.get();
        // Before the activity is shown, it prints the wait message, because the su request has not
        // run yet.
        assertEquals(a.getString(R.string.root_rqWait), printed(n));
        controller.start().resume().visible();
        await(() -> a.getString(R.string.root_MOOD_NON).equals(printed(n)));
        assertEquals(1, n.requestAnswer()); // src/test/bin/su denies root

        // Even with root refused, touches still go out over Wi-Fi as point packets, here from a
        // stylus.
        touch(n, MotionEvent.ACTION_DOWN, a.leftButtonListWidth + a.tabletFunctionWidth + 40, 50, MotionEvent.TOOL_TYPE_STYLUS);
        TabletTest.assertPoint(packet(a), 40, 50, 16);
        // Destroying the activity replaces pRequestThread, so the thread held before destroy is no
        // longer the field's value.
        Thread setRequest = n.pRequestThread;
        controller.pause().stop().destroy();
        assertNotSame(setRequest, n.pRequestThread);
    }
}
