/*
 * Robolectric tests for the settings screen: defaults taken from the tablet view's size, the
 * toggles and mode spinner, apply with its checks and the region border it draws, and saving to
 * and loading from pc_communication.settings in the app's files directory. click idles the looper
 * after each click, so posted layout and toast work is done before the assertions. The load test
 * writes files of several versions directly, plus a .temp file, to check which file is read and
 * how truncated content is handled.
 */
package kr.co.zalradex.pc_communication;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

/** The settings screen, applying the settings, saving and loading them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {
    static String field(MainActivity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    @Test
    public void firstUseFillsDefaultsFromTabletSize() {
        MainActivity a = start();
        click(a, R.id.button1);
        assertEquals(View.VISIBLE, a.linearLayout_SettingContainer.getVisibility());
        assertEquals(View.GONE, a.linearLayout_MainContainer.getVisibility());
        // Example: a 1600 by 900 tablet view gives a centre of 800, 450 and a range of min(1600,
        // 900 * 16 / 9 = 1600) = 1600.
        int w = a.view_Tablet.getWidth(), h = a.view_Tablet.getHeight();
        assertEquals(String.valueOf(w / 2), field(a, R.id.edittext_setting_center_x));
        assertEquals(String.valueOf(h / 2), field(a, R.id.edittext_setting_center_y));
        assertEquals(String.valueOf(Math.min(w, h * 16 / 9)), field(a, R.id.edittext_setting_range_x));
        String description = ((TextView) a.findViewById(R.id.textview_size_desc)).getText().toString();
        assertTrue(description, description.startsWith(a.getString(R.string.st_des2) + " " + w + ":" + h));

        click(a, R.id.button_settings_hovering);
        assertTrue(a.st_IsHoverOn);
        assertEquals("ON", ((TextView) a.findViewById(R.id.button_settings_hovering)).getText().toString());
        // TouchEx toggled once ends on, and PenEx toggled twice ends off.
        click(a, R.id.button_settings_TouchEx);
        click(a, R.id.button_settings_PenEx);
        click(a, R.id.button_settings_PenEx);
        assertTrue(a.st_IsTouchExOn);
        assertFalse(a.st_IsPenExOn);
        // The spinner's listener runs only after idle, and then st_Mode follows the selected
        // position.
        a.st_Spinner_Mode.setSelection(MainActivity.ST_MODE_RELP);
        idle();
        assertEquals(MainActivity.ST_MODE_RELP, a.st_Mode);

        click(a, R.id.button1);
        assertEquals(View.VISIBLE, a.linearLayout_MainContainer.getVisibility());
    }

    @Test
    public void applyFillsEmptyFieldsRejectsBadOnesAndDrawsRegion() {
        MainActivity a = start();
        click(a, R.id.button1);
        type(a, R.id.edittext_setting_center_x, "400");
        type(a, R.id.edittext_setting_center_y, "300");
        type(a, R.id.edittext_setting_range_x, "");
        type(a, R.id.edittext_setting_ratio_x, "4");
        type(a, R.id.edittext_setting_ratio_y, "3");
        // Empty range and scroll-boost fields are filled with stdv_RangeX and STDV_SCROLLBOOST on
        // apply. With no link open, apply still shows tt_NotConnected and returns to the main
        // screen.
        type(a, R.id.edittext_setting_scroll_boost, "");
        click(a, R.id.button_settings_apply);
        assertEquals(a.stdv_RangeX, field(a, R.id.edittext_setting_range_x));
        assertEquals(MainActivity.STDV_SCROLLBOOST, field(a, R.id.edittext_setting_scroll_boost));
        assertEquals(a.getString(R.string.tt_NotConnected), toast());
        assertEquals(View.VISIBLE, a.linearLayout_MainContainer.getVisibility());

        // The Y range follows the 4:3 ratio. Example: range 1200 gives rangeY 900, an outer left
        // margin of max(0, 400 - 600) = 0 and a top margin of max(0, 300 - 450) = 0.
        int range = Integer.parseInt(a.stdv_RangeX), rangeY = range * 3 / 4, border = a.rBorderWidth;
        FrameLayout.LayoutParams outer = (FrameLayout.LayoutParams) a.view_RBorder1.getLayoutParams();
        FrameLayout.LayoutParams inner = (FrameLayout.LayoutParams) a.view_RBorder2.getLayoutParams();
        assertEquals(Math.max(0, 400 - range / 2), outer.leftMargin);
        assertEquals(Math.max(0, 300 - rangeY / 2), outer.topMargin);
        // The bottom margin is the tablet height minus the region's bottom edge, clamped at 0. The
        // inner border sits one border width inside the outer one.
        assertEquals(Math.max(0, a.view_Tablet_Height - (300 - rangeY / 2 + rangeY)), outer.bottomMargin);
        assertEquals(outer.topMargin + border, inner.topMargin);
        assertEquals(outer.topMargin, a.regionTMargin);

        click(a, R.id.button1);
        // Range 0 is refused with tt_StInvalid followed by the name of the bad field.
        type(a, R.id.edittext_setting_range_x, "0");
        click(a, R.id.button_settings_apply);
        assertEquals(a.getString(R.string.tt_StInvalid) + a.getString(R.string.st_P2_3), toast());

        click(a, R.id.button1);
        type(a, R.id.edittext_setting_range_x, "-200");
        // With a negative range and a zero click-move, the toast names the click-move field
        // (st_P5_2).
        type(a, R.id.edittext_setting_click_mmove, "0");
        click(a, R.id.button_settings_apply);
        assertEquals(a.getString(R.string.tt_StInvalid) + a.getString(R.string.st_P5_2), toast());
        assertEquals(400 - 100, ((FrameLayout.LayoutParams) a.view_RBorder1.getLayoutParams()).leftMargin);

        click(a, R.id.button1);
        // A non-numeric value gives tt_StInvalid with no field name after it.
        type(a, R.id.edittext_setting_sensi_x, "fast");
        click(a, R.id.button_settings_apply);
        assertEquals(a.getString(R.string.tt_StInvalid), toast());
    }

    @Test
    public void saveThenLoadRestoresFields() throws Exception {
        MainActivity a = start();
        click(a, R.id.button1);
        type(a, R.id.edittext_setting_center_x, "123");
        type(a, R.id.edittext_setting_root_code, "4321");
        click(a, R.id.button_settings_hovering);
        click(a, R.id.button_settings_save);
        assertEquals(a.getString(R.string.tt_SaveSc), toast());
        File saved = new File(a.getFilesDir(), "pc_communication.settings");
        // The saved file starts with the header line VERSION 1.4.
        assertEquals("VERSION 1.4", Files.readAllLines(saved.toPath()).get(0));

        // Both the field and the hover toggle are changed before load, so the asserts show that
        // load restores them from the file.
        type(a, R.id.edittext_setting_center_x, "1");
        click(a, R.id.button_settings_hovering);
        click(a, R.id.button_settings_load);
        assertEquals(a.getString(R.string.tt_LoadSc), toast());
        assertEquals("123", field(a, R.id.edittext_setting_center_x));
        assertEquals("4321", field(a, R.id.edittext_setting_root_code));
        assertTrue(a.st_IsHoverOn);
    }

    static void write(File file, String text) throws Exception {
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    @Test
    public void loadsOlderVersionsFallsBackToTempAndRejectsBrokenFiles() throws Exception {
        MainActivity a = start();
        File dir = a.getFilesDir();
        // Fifteen value lines shared by the older-version files.
        String values = "10\n20\n300\n4\n3\n1.5\n1.5\n0\n6\n0.02\n120\n200\n70\n0\n0.4\n";
        // A 1.2 file has a mode line and one boolean before the values. Opening settings loads it
        // on its own: mode 1 gives ST_MODE_RELP, the root code stays empty and TouchEx stays off.
        write(new File(dir, "pc_communication.settings"), "VERSION 1.2\n1\ntrue\n" + values);
        click(a, R.id.button1);
        assertEquals(a.getString(R.string.tt_Load_St_Sc), toast());
        assertEquals(MainActivity.ST_MODE_RELP, a.st_Mode);
        assertEquals("10", field(a, R.id.edittext_setting_center_x));
        assertEquals("", field(a, R.id.edittext_setting_root_code));
        assertFalse(a.st_IsTouchExOn);

        write(new File(dir, "pc_communication.settings"), "VERSION 1.0\n0\nfalse\n" + values);
        click(a, R.id.button_settings_load);
        assertEquals(a.stdv_CenterX, field(a, R.id.edittext_setting_center_x));
        assertEquals(MainActivity.ST_MODE_ABS, a.st_Mode);

        // The main 1.4 file is truncated but a complete .temp file sits next to it. Load succeeds
        // from the temp file and takes root code 77 from its last line.
        write(new File(dir, "pc_communication.settings"), "VERSION 1.4\n2\nfalse\n");
        write(new File(dir, "pc_communication.settings.temp"), "VERSION 1.4\n0\nfalse\ntrue\nfalse\n" + values + "77\n");
        click(a, R.id.button_settings_load);
        assertEquals(a.getString(R.string.tt_LoadSc), toast());
        assertEquals("77", field(a, R.id.edittext_setting_root_code));
        assertTrue(a.st_IsTouchExOn);

        new File(dir, "pc_communication.settings.temp").delete();
        // With no temp file, the truncated main file fails to load. The earlier values stay (root
        // code 77, mode ABS), although the broken file's mode line is 1.
        write(new File(dir, "pc_communication.settings"), "VERSION 1.4\n1\nfalse\ntrue\nfalse\n10\n");
        click(a, R.id.button_settings_load);
        assertEquals(a.getString(R.string.tt_LoadFail), toast());
        assertEquals("77", field(a, R.id.edittext_setting_root_code));
        assertEquals(MainActivity.ST_MODE_ABS, a.st_Mode);
    }
}
