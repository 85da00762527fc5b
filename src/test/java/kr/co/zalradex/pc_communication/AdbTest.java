/*
 * Robolectric tests for MainActivity's ADB button, its extended mode, the rotate action and the
 * back key, checked through the lines the app logs under the tag T_PowerTablet_T. Each test starts
 * the app with AppTest.start, calls lines() to drop older log output, clicks views by id, then
 * reads the new log lines and the activity's fields. lines() clears ShadowLog after reading, so
 * each call returns only what was logged since the previous call. Tests therefore call it just
 * before the action they want to observe.
 */
package kr.co.zalradex.pc_communication;

import static org.junit.Assert.*;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** ADB mode, its extended mode, rotation and the back key. */
@RunWith(RobolectricTestRunner.class)
public class AdbTest extends AppTest {
    /** The ADB lines logged since the last call. */
    static List<String> lines() {
        // Collects only the app's ADB tag and then clears the whole shadow log, so a second call
        // with no new activity returns an empty list, which the extended-mode test checks with
        // isEmpty.
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T_PowerTablet_T"))
            out.add(item.msg);
        ShadowLog.clear();
        return out;
    }

    /**
     * Sends only an ACTION_DOWN at (5, 5) with the given tool type and no UP, so the assertions
     * see how the app reacts to the press alone.
     */
    static void press(View v, int toolType) {
        v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 5, toolType));
    }

    static boolean back(MainActivity a) {
        // Hands a fresh back-key down event straight to onKeyDown, skipping key dispatch; the
        // returned boolean tells whether the activity consumed the key.
        return a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void adbLogsDeviceStateAndRefusesKeyboard() {
        MainActivity a = start();
        // Drops the start-up log lines so that index 0 below is the first line caused by the ADB
        // click.
        lines();
        a.findViewById(R.id.button_ADB).performClick();
        List<String> l = lines();
        // The device-info line goes on past " deviceFullWidth" with values not checked here, so
        // only the prefix up to that marker is compared with the activity's full size.
        assertEquals("deviceInfo fullWidth" + a.fullWidth + " fullHeight" + a.fullHeight, l.get(0).substring(0, l.get(0).indexOf(" deviceFullWidth")));
        assertEquals("orientationChanged0", l.get(1));
        assertEquals("focusChanged1", l.get(2));
        // Matched by prefix only, so later settings fields may differ without failing the test.
        assertTrue(l.get(3), l.get(3).startsWith("settings st_Mode0 st_IsHoverOn0 st_InputX1"));
        assertEquals(a.getString(R.string.lM_ADB_ON), ((android.widget.Button) a.button_ADB).getText().toString());

        // In ADB mode button5 only shows a toast, and the keyboard container field stays null.
        a.findViewById(R.id.button5).performClick();
        assertEquals(a.getString(R.string.tt_ADB_NOTKEY), toast());
        assertNull(a.linearLayout_KeyboardContainer);

        a.findViewById(R.id.button2).performClick();
        assertEquals("modeChanged1", lines().get(0));

        // A second ADB click turns ADB off again, logging focusChanged0 and clearing adbState.
        a.findViewById(R.id.button_ADB).performClick();
        assertEquals("focusChanged0", lines().get(0));
        assertFalse(a.adbState);
    }

    @Test
    public void extendedModeSwapsButtonColumnWithFingerAndStylusRule() {
        MainActivity a = start();
        a.findViewById(R.id.button_ADB).performClick();
        a.findViewById(R.id.button1).performClick();
        a.findViewById(R.id.button_settings_TouchEx).performClick();
        // ADB is on, settings are open and TouchEx has been toggled before the log is cleared, so
        // the DirectMode click is the only source of the next line.
        lines();
        a.findViewById(R.id.button_settings_DirectMode).performClick();
        assertEquals("exOnInfo1:0", lines().get(0));
        assertEquals(View.GONE, a.button1.getVisibility());
        assertEquals(View.VISIBLE, a.frameLayout_ADBEX_Back.getVisibility());
        assertEquals(View.VISIBLE, a.linearLayout_MainContainer.getVisibility());

        // Finger presses on the extended-mode toggle and back buttons must do nothing: adbExState
        // stays true and no line is logged. Only the stylus presses below act.
        press(a.frameLayout_ADBEX_ModeToggle, MotionEvent.TOOL_TYPE_FINGER);
        press(a.frameLayout_ADBEX_Back, MotionEvent.TOOL_TYPE_FINGER);
        assertTrue(a.adbExState);
        assertTrue(lines().isEmpty());
        press(a.frameLayout_ADBEX_ModeToggle, MotionEvent.TOOL_TYPE_STYLUS);
        assertEquals("modeChanged1", lines().get(0));
        assertEquals(a.getString(R.string.lM_MODE_REL), a.textView_ADBEX_ModeToggle.getText().toString());
        press(a.frameLayout_ADBEX_Back, MotionEvent.TOOL_TYPE_STYLUS);
        assertFalse(a.adbExState);
        assertEquals("exOnInfo0:0", lines().get(0));
        assertEquals(View.VISIBLE, a.button1.getVisibility());
        assertEquals(View.GONE, a.frameLayout_ADBEX_Back.getVisibility());
    }

    @Test
    public void rotateSwitchesLandscapeAndTellsAdbPeer() {
        MainActivity a = start();
        a.findViewById(R.id.button1).performClick();
        a.findViewById(R.id.button_settings_Rotate).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, a.getRequestedOrientation());
        a.findViewById(R.id.button1).performClick();
        a.findViewById(R.id.button_ADB).performClick();
        lines();
        // Called directly with a null view while ADB is on. It switches back to landscape and logs
        // orientation 0 to the ADB peer.
        a.onButtonRoScClicked(null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertEquals("orientationChanged0", lines().get(0));
    }

    @Test
    public void backLeavesExtendedModeThenSettingsThenIpScreen() {
        MainActivity a = start();
        a.findViewById(R.id.button_ADB).performClick();
        a.findViewById(R.id.button1).performClick();
        // Builds the deepest state: ADB on, extended mode entered from settings, then settings
        // opened again on top. Each back press below unwinds one level.
        a.findViewById(R.id.button_settings_DirectMode).performClick();
        a.findViewById(R.id.button1).performClick();
        assertTrue(back(a));
        assertFalse(a.adbExState);
        assertEquals(MainActivity.LS_SETTINGS, a.layoutState);
        assertTrue(back(a));
        assertEquals(View.GONE, a.linearLayout_SettingContainer.getVisibility());
        assertEquals(MainActivity.LS_TABLET_TOUCH, a.layoutState);

        // The ADB click turns ADB off again, as in the first test, and button3 opens the IP
        // screen.
        a.findViewById(R.id.button_ADB).performClick();
        a.findViewById(R.id.button3).performClick();
        assertEquals(View.VISIBLE, a.linearLayout_ipv4Container.getVisibility());
        assertTrue(back(a));
        assertEquals(View.GONE, a.linearLayout_ipv4Container.getVisibility());
        assertEquals(View.VISIBLE, a.linearLayout_MainContainer.getVisibility());

        // On the main screen onBackKeyPressed returns false, so a full down/up back key through
        // dispatchKeyEvent reaches the default handling, which finishes the activity once the
        // looper runs.
        assertFalse(a.onBackKeyPressed());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(a.isFinishing());
    }
}
