/*
 * Robolectric test of the screen shown at launch, run with native graphics so the window can be
 * drawn into a bitmap. It checks that the main container is shown, settings are hidden and the
 * tablet view has a width. It also checks that layout_first_lunch is attached to the root until
 * its quit button removes it. It then draws the decor view and writes target/screen.png.
 */
package kr.co.zalradex.pc_communication;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The main screen at start, and the start command: writes target/screen.png of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {
    @Test
    public void launcherShowsMainScreenUnderOverlayThatQuitRemoves() throws Exception {
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.linearLayout_MainContainer.getVisibility());
        assertEquals(View.GONE, a.linearLayout_SettingContainer.getVisibility());
        assertTrue(a.view_Tablet.getWidth() > 0);
        // The overlay is a direct child of the root constraint layout. Quit detaches it rather
        // than hiding it.
        assertSame(a.constrainLayout_Root, a.layout_first_lunch.getParent());

        a.findViewById(R.id.button_FirstLunchQuit).performClick();
        idle();
        assertNull(a.layout_first_lunch.getParent());

        View root = a.getWindow().getDecorView();
        // Draws the decor view at its laid-out size into an ARGB bitmap and writes it as a PNG at
        // quality 100, under the working directory.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
