/*
 * Robolectric tests for the app's links to the PC: the Wi-Fi link opened through the IP screen,
 * the USB accessory link, the mode toggle, and the error extras a relaunch carries. Wi-Fi packets
 * are read back from the app's own socket. USB output goes to the file ShadowUsbManager opens for
 * the accessory, and the test reads that file. assertSettings and assertModeChange decode what the
 * app sends and are also used by DirectModeTest.
 */
package kr.co.zalradex.pc_communication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

/** The Wi-Fi and USB links and the mode toggle. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest extends AppTest {
    static String label(MainActivity a, int id) {
        return ((Button) a.findViewById(id)).getText().toString();
    }

    /** The mode word and the command byte of a 96-byte INPUTSETTING packet. */
    static void assertSettings(byte[] p, int mode) throws Exception {
        // The mode is the big-endian int at bytes 88 to 91, and the last byte, 95, must be 238.
        assertEquals(96, p.length);
        assertEquals(238, p[95] & 0xff);
        assertEquals(mode, new DataInputStream(new ByteArrayInputStream(p, 88, 4)).readInt());
    }

    /** A MODECHANGE packet carries 0x10000 + mode. */
    static void assertModeChange(byte[] p, int mode) throws Exception {
        // Example: a mode of 1 would be sent as value 0x10001, or 65537, with command 255.
        assertCommand(p, 0x10000 + mode, 255);
    }

    @Test
    public void wifiOpensSendsSettingsAndCloses() throws Exception {
        MainActivity a = start();
        openWifi(a);
        assertTrue(a.netState);
        assertSettings(packet(a), MainActivity.ST_MODE_ABS);
        assertEquals(a.getString(R.string.lM_WIFI_ON), label(a, R.id.button3));

        // Clicking button3 again while connected closes the link and restores the label.
        a.findViewById(R.id.button3).performClick();
        assertFalse(a.netState);
        assertEquals(a.getString(R.string.tt_WIFI_Close), toast());
        assertEquals(a.getString(R.string.lM_WIFI), label(a, R.id.button3));

        a.findViewById(R.id.button3).performClick();
        type(a, R.id.edittext_ipv4p1, "127");
        type(a, R.id.edittext_ipv4p2, "0");
        // 256 does not fit an IPv4 octet, so confirm is refused with tt_Invalid_IP and no link
        // opens.
        type(a, R.id.edittext_ipv4p3, "256");
        type(a, R.id.edittext_ipv4p4, "1");
        type(a, R.id.edittext_ipv4port, "5000");
        a.findViewById(R.id.button_IpConfirm).performClick();
        assertEquals(a.getString(R.string.tt_Invalid_IP), toast());
        assertFalse(a.netState);
    }

    @Test
    public void modeToggleSendsModeChange() throws Exception {
        MainActivity a = start();
        openWifi(a);
        // Drops the settings packet sent when the link opened.
        packet(a);
        a.findViewById(R.id.button2).performClick();
        assertModeChange(packet(a), MainActivity.ST_MODE_RELP);
        assertEquals(a.getString(R.string.lM_MODE_REL), label(a, R.id.button2));
        a.findViewById(R.id.button2).performClick();
        assertModeChange(packet(a), MainActivity.ST_MODE_ABS);
        assertEquals(a.getString(R.string.lM_MODE_ABS), label(a, R.id.button2));
    }

    @Test
    public void usbOpensAccessoryAsksPermissionAndCloses() throws Exception {
        MainActivity a = start();
        UsbManager usb = (UsbManager) a.getSystemService(Context.USB_SERVICE);
        ShadowUsbManager shadow = shadowOf(usb);
        File stream = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
        stream.createNewFile();

        // An accessory from another manufacturer is ignored even with permission granted.
        UsbAccessory other = new UsbAccessory("Other", "PCHost1", "", "1", "", "1");
        shadow.setAttachedUsbAccessory(other);
        shadow.grantPermission(other);
        a.findViewById(R.id.button4).performClick();
        assertFalse(a.usbState);

        // The matching accessory without permission is stored in mAccessory and a permission
        // request is left pending. The link stays closed until the permission broadcast arrives.
        UsbAccessory host = new UsbAccessory("PCHost_Lumy", "PCHost1", "", "1", "", "2");
        shadow.setAttachedUsbAccessory(host);
        a.findViewById(R.id.button4).performClick();
        assertFalse(a.usbState);
        assertEquals(host, a.mAccessory);
        assertTrue(ReflectionHelpers.<Boolean>getField(a, "mPermissionRequestPending"));

        shadow.grantPermission(host);
        // Plays the system's answer to the pending request, with the granted extra set to true.
        a.sendBroadcast(new Intent("kr.co.zalradex.pc_communication.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertTrue(a.usbState);
        assertEquals(a.getString(R.string.lM_USB_ON), label(a, R.id.button4));
        // On opening, the link writes the 96-byte settings packet into the accessory file.
        assertSettings(Files.readAllBytes(stream.toPath()), MainActivity.ST_MODE_ABS);

        a.findViewById(R.id.button4).performClick();
        assertFalse(a.usbState);
        assertEquals(a.getString(R.string.tt_UsbClose), toast());
        assertEquals(a.getString(R.string.lM_USB), label(a, R.id.button4));
    }

    @Test
    public void detachRelaunchesWithErrorToastAndEachErrorExtraShowsItsToast() {
        MainActivity a = start();
        ShadowUsbManager shadow = shadowOf((UsbManager) a.getSystemService(Context.USB_SERVICE));
        // The accessory is attached without permission, so the click only leaves a request
        // pending. A detach then shows the tt_UsbDetached toast.
        UsbAccessory host = new UsbAccessory("PCHost_Lumy", "PCHost1", "", "1", "", "3");
        shadow.setAttachedUsbAccessory(host);
        a.findViewById(R.id.button4).performClick();
        a.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, host));
        idle();
        assertEquals(a.getString(R.string.tt_UsbDetached), toast());

        // With permission granted, the click opens the link at once.
        shadow.grantPermission(host);
        a.findViewById(R.id.button4).performClick();
        assertTrue(a.usbState);
        // the app ends its process after the relaunch; the test keeps its own
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            a.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, host));
            idle();
            fail("the process was not ended");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        // The relaunch intent carries ERROR_USB_DETACHED set to 1, and a new start from it shows
        // tt_UsbE2.
        Intent relaunch = shadowOf(a).getNextStartedActivity();
        assertEquals(1, relaunch.getIntExtra("ERROR_USB_DETACHED", 0));
        start(relaunch);
        assertEquals(a.getString(R.string.tt_UsbE2), toast());

        // Each error extra, set to 1 on a fresh launch, shows its own toast in the same order as
        // these arrays.
        String[] extras = {"ERROR_NOTE_RESPOND", "ERROR_NET_SEND_FAILED"};
        int[] toasts = {R.string.tt_UsbE1, R.string.tt_UsbE3};
        for (int i = 0; i < extras.length; i++) {
            MainActivity b = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(extras[i], 1));
            assertEquals(b.getString(toasts[i]), toast());
        }
    }
}
