/*
 * Hosts a NativeActivity window that drops the native surface and shows an overlay layout of
 * status labels and side panels instead, sized from values kept in MainActivity. At creation it
 * takes MainActivity's static instance, registers itself back on it, and copies the mode flags;
 * its public getters and forwarders read or call that instance. Other threads report through
 * Messages posted to a main-thread Handler; arg1 selects the kind, and each handleMsg method
 * checks arg1 itself, because every message is passed to all four. Root permission work runs su on
 * a worker thread, and callers poll requestAnswer for its outcome.
 */
package kr.co.zalradex.pc_communication;

import android.app.NativeActivity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;

//######################################
//############ sub activity ############
//######################################


public class MyNActivity extends NativeActivity {

    /**
     * Set from MainActivity's static reference in onCreate; every getter and forwarder
     * dereferences it, so none of them may run before onCreate.
     */
    MainActivity mainActivity;
    // linked : at sub onCreate()
    Window androidWindow;

    // link to textView at sub onCreate()
    TextView textView_DiBack; // back button
    TextView textView_DiPrint; // for print
    TextView textView_DiModeToggle; // for Main mode changer button text

    /**
     * Set in onDestroy and read by MyHandler, which then stops delivering messages to this
     * activity.
     */
    boolean activityDestroyed  = false;

    // linked : at sub onCreate()
    Handler mainThreadHandler = null;


    // for root mode permission request
    Thread pRequestThread = null;

    // result of the last permission request
    boolean is_suComplete = false;

    // linked : at sub activity onCreate()
    boolean isRootMode = false;

    /**
     * Both flags are copied once in onCreate and reported as 0 or 1 by getIsTouchExOn and
     * getIsPenExOn.
     */
    boolean isTouchExOn = false;
    boolean isPenExOn = false;

    /**
     * Milliseconds. Each su run throws and returns false once it has waited longer than this.
     */
    public static final int SU_TIMEOUT = 10000;


    // handler's msg.arg1 modes
        // su process message
    public static final int MSG_ROOTMODE_PRINT = 18;

    /**
     * arg2 values for an MSG_MODE_PRINT message, chosen by modeToggle.
     */
    public static final int MSG_ARG2_MODE_REL = 1;
    public static final int MSG_ARG2_MODE_ABS = 0;
    /**
     * The arg1 codes 16 to 19 are all different, so each handleMsg method reacts to one kind of
     * message only.
     */
    public static final int MSG_MODE_PRINT = 19;
        // root mode print
    public static final int MSG_ARG2_PRINT_T_P = 1;
    /**
     * arg2 values for MSG_ROOTMODE_PRINT, given through rootModePrint. MSG_ARG2_PRINT_T_P is 1 and
     * the others follow up to 4.
     */
    public static final int MSG_ARG2_PRINT_T = 2;
    public static final int MSG_ARG2_PRINT_P = 3;
    public static final int MSG_ARG2_PRINT_NOT_ROOT = 4;
        // test function
    public static final int MSG_TESTSTRPRINT = 17;
    /**
     * Starts at 0, so the first delta printed is the whole elapsedRealtime since boot.
     */
    long testTime;
    public static final int MSG_TESTTIMEPRINT = 16;


    /**
     * Filled and read under synchronized(this). testStrPrint copies it into testStrCopy so the
     * main thread reads a fixed snapshot.
     */
    StringBuilder testStr = new StringBuilder();

    String testStrCopy = "";

    /**
     * Inclusive upper bound: the loops cover event0 through event20, which is 21 nodes.
     */
    public static final int DEV_INPUT_MAXNUMBER = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MainActivity must have set its static reference before this activity starts, or the next
        // line throws NullPointerException.
        mainActivity = MainActivity.thisMainActivityStatic;
        mainActivity.thisMyNActivity = this;

        isRootMode = mainActivity.isRootMode;
        isTouchExOn = mainActivity.st_IsTouchExOn;
        isPenExOn = mainActivity.st_IsPenExOn;

        // Created on onCreate's thread, so its messages are handled on the main thread, where the
        // TextViews may be changed.
        mainThreadHandler = new MyHandler(this);

        androidWindow = getWindow();
        // Removes the surface callback that NativeActivity installs, so the content view set next
        // is drawn in the window.
        androidWindow.takeSurface(null);
        androidWindow.setContentView(R.layout.layout_direct_mode);

        // ####### layout_direct_mode.xml ####### //
        textView_DiBack = findViewById(R.id.textView_DiBack);
        textView_DiPrint = findViewById(R.id.textView_DiPrint);
        textView_DiModeToggle = findViewById(R.id.textView_DiModeToggle);
        // Any mode other than these two leaves the label from the layout.
        switch(mainActivity.st_Mode) {
            case MainActivity.ST_MODE_ABS: textView_DiModeToggle.setText(getResources().getString(R.string.lM_MODE_ABS)); break;
            case MainActivity.ST_MODE_RELP: textView_DiModeToggle.setText(getResources().getString(R.string.lM_MODE_REL)); break;
        }
        // ####### layout_direct_mode.xml ####### //

        setFullScreen();

        // Otherwise the manifest or system default orientation applies.
        if (mainActivity.isLandscapeReversed)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

        if (isRootMode) {
            // Stays until an MSG_ROOTMODE_PRINT message replaces it.
            textView_DiPrint.setText(getResources().getString(R.string.root_rqWait));
        }

        // ###### layout_direct_mode.xml ###### //
        // for left tablet function
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(mainActivity.tabletFunctionWidth, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);

        // Width is fixed at tabletFunctionWidth and weight 0, so the panel keeps that width while
        // the height fills the parent.
        View tabletLeftFunction = findViewById(R.id.linearLayout_DiTabletLeftFunction);

        tabletLeftFunction.setLayoutParams(buttonLayoutParams);

        // Each panel gets its own LayoutParams object instead of sharing the one above.
        LinearLayout.LayoutParams buttonLayoutParams2 = new LinearLayout.LayoutParams(mainActivity.tabletFunctionWidth, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);

        View tabletRightFunction = findViewById(R.id.linearLayout_DiTabletRightFunction);

        tabletRightFunction.setLayoutParams(buttonLayoutParams2);
        // ####### layout_direct_mode.xml ###### //

        if (mainActivity.regionLMargin >= 0) {
            // A negative regionLMargin skips this block, so both border views keep their layout
            // sizes. With margins 10,0,10,0, for example, the first border fills the parent minus
            // 10 px on each side.
            FrameLayout.LayoutParams tvParams;

            // (Left ,Top ,Right ,Bottom)
            tvParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            tvParams.setMargins(mainActivity.regionLMargin, mainActivity.regionTMargin, mainActivity.regionRMargin, mainActivity.regionBMargin);

            View RBorder1 = findViewById(R.id.view_DiRBorder1);
            RBorder1.setLayoutParams(tvParams);

            FrameLayout.LayoutParams tvParams2;
            tvParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            tvParams2.setMargins(mainActivity.regionLMargin2, mainActivity.regionTMargin2, mainActivity.regionRMargin2, mainActivity.regionBMargin2);

            View RBorder2 = findViewById(R.id.view_DiRBorder2);
            RBorder2.setLayoutParams(tvParams2);
        }



    }

    @Override
    protected void onPause() {
        super.onPause();

        // Links stop only when MainActivity is also paused.
        if (mainActivity.activityPaused) {
            mainActivity.usb_OC_ThreadStop();
            mainActivity.netThreadStop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts only a link whose state is still on and whose thread is not running. If both
        // net and USB are off, the activity closes itself.
        if (mainActivity.netState && mainActivity.isNetThreadOn == false)
            mainActivity.netThreadStart();
        if (mainActivity.usbState && mainActivity.usb_OC_ThreadOn == false)
            mainActivity.usb_OC_ThreadStart();
        if (mainActivity.netState == false && mainActivity.usbState == false)
            finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applied again on focus, in case the system bars came back while focus was lost.
        if(hasFocus) {
            setFullScreen();
        }
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so messages that arrive afterwards are dropped by MyHandler.
        activityDestroyed = true;

        super.onDestroy();
    }


    void setFullScreen() {
        androidWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // FLAG_FULLSCREEN is added only below API 30 (R). From R on, the UI flags above are all
        // that is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    void handleMsg_ModeTogglePrint(Message msg) {

        // An arg2 other than ABS or REL leaves the label unchanged.
        if (msg.arg1 == MSG_MODE_PRINT) {
            switch (msg.arg2) {
                case MSG_ARG2_MODE_ABS: textView_DiModeToggle.setText(getResources().getString(R.string.lM_MODE_ABS)); break;
                case MSG_ARG2_MODE_REL: textView_DiModeToggle.setText(getResources().getString(R.string.lM_MODE_REL)); break;
            }
        }
    }

    /**
     * Runs blocking on a worker thread. Returns true once su exits with code 0 within SU_TIMEOUT;
     * false if su cannot start or fails, a write fails or the wait times out.
     */
    boolean setRootEventPermissionRun() {

        Process process_su = null;
        try {

            // Runs su with no arguments. The commands go to its stdin.
            process_su = Runtime.getRuntime().exec("su");
            if (process_su == null)
                throw new Exception("create su process failed");

            DataOutputStream dos = new DataOutputStream(process_su.getOutputStream());

            // Writes 21 lines, "chmod 664 /dev/input/event0" through "event20", which gives read
            // access to others as well as owner and group.
            for (int i = 0; i <= DEV_INPUT_MAXNUMBER; ++i) {
                dos.writeBytes("chmod 664 /dev/input/event" + i + "\n");
            }
            dos.writeBytes("exit 0\n");

            // Closing stdin after "exit 0" gives su the end of its input.
            dos.flush();
            dos.close();
            // The child's output is never read, so both of its output streams are closed before
            // waiting.
            process_su.getErrorStream().close();
            process_su.getInputStream().close();

            // wait for the su process to exit, up to SU_TIMEOUT ms
            long timeOutPassedTime = SystemClock.elapsedRealtime();
            // Polls without sleeping.
            while (true) {
                try {
                    // 0 only when su ran the commands as root; "exit 0" ignores a missing node.
                    return process_su.exitValue() == 0;
                } catch (IllegalThreadStateException exitValueException) {
                } // throw exception means process still running

                // Measured from just after the streams are closed. If exitValue still throws after
                // more than 10000 ms, the exception below destroys su and returns false.
                if ( SystemClock.elapsedRealtime() - timeOutPassedTime > SU_TIMEOUT)
                    throw new Exception("su process not respond in " + SU_TIMEOUT + "ms");
            }
        }
        catch (Exception e) {

            // process_su is null only if exec threw. Otherwise each stream is closed, ignoring
            // errors, before destroy ends su.
            if (process_su != null) {
                try {process_su.getOutputStream().close();} catch(IOException ioe) {;};
                try {process_su.getInputStream().close();} catch(IOException ioe) {;};
                try {process_su.getErrorStream().close();} catch(IOException ioe) {;};
                process_su.destroy();
            }

            return false;
        }

    }


    /**
     * Same steps and timeout as setRootEventPermissionRun, but chmod 660 removes access for
     * others, so only owner and group keep read and write.
     */
    boolean unsetRootEventPermissionRun() {

        Process process_su = null;
        try {

            process_su = Runtime.getRuntime().exec("su");
            if (process_su == null)
                throw new Exception("create su process failed");

            DataOutputStream dos = new DataOutputStream(process_su.getOutputStream());

            for (int i = 0; i <= DEV_INPUT_MAXNUMBER; ++i) {
                dos.writeBytes("chmod 660 /dev/input/event" + i + "\n");
            }
            dos.writeBytes("exit 0\n");

            dos.flush();
            dos.close();
            process_su.getErrorStream().close();
            process_su.getInputStream().close();
            long timeOutPassedTime = SystemClock.elapsedRealtime();
            while (true) {
                try {
                    // 0 only when su ran the commands as root; "exit 0" ignores a missing node.
                    return process_su.exitValue() == 0;
                } catch (IllegalThreadStateException exitValueException) {
                } // throw exception means process still running

                if ( SystemClock.elapsedRealtime() - timeOutPassedTime > SU_TIMEOUT)
                    throw new Exception("su process not respond in " + SU_TIMEOUT + "ms");
            }
        }
        catch (Exception e) {

            if (process_su != null) {
                try {process_su.getOutputStream().close();} catch(IOException ioe) {;};
                try {process_su.getInputStream().close();} catch(IOException ioe) {;};
                try {process_su.getErrorStream().close();} catch(IOException ioe) {;};
                process_su.destroy();
            }

            return  false;
        }


    }

    /**
     * Called for every message. It acts only when arg1 is MSG_ROOTMODE_PRINT, and an arg2 outside
     * 1 to 4 leaves the text unchanged.
     */
    void handleMsg_PrintRootMode(Message msg) {

        if (msg.arg1 == MSG_ROOTMODE_PRINT) {
            switch(msg.arg2) {
                case MSG_ARG2_PRINT_T_P: textView_DiPrint.setText(getResources().getString(R.string.root_MOOD_TP)); break;
                case MSG_ARG2_PRINT_T: textView_DiPrint.setText(getResources().getString(R.string.root_MOOD_T)); break;
                case MSG_ARG2_PRINT_P: textView_DiPrint.setText(getResources().getString(R.string.root_MOOD_P)); break;
                case MSG_ARG2_PRINT_NOT_ROOT: textView_DiPrint.setText(getResources().getString(R.string.root_MOOD_NON)); break;
            }
        }

    }

    // request to set /dev/input/event permission on a background thread
    public void requestSetPermission() {
        // The result is written from the worker thread, and requestAnswer reads it only after the
        // thread is no longer alive.
        pRequestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                is_suComplete  = setRootEventPermissionRun();
            }
        });
        pRequestThread.start();
    }


    /**
     * Same pattern as requestSetPermission and reuses the same two fields, so requestAnswer
     * reports whichever request was started last.
     */
    public void requestUnsetPermission() {
        pRequestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                is_suComplete = unsetRootEventPermissionRun();
            }
        });
        pRequestThread.start();
    }

    // This return value means. (-1 : no request yet, 0 : thread living, 1 : failed thread complete, 2 : success thread complete)
    public int requestAnswer() {
        // Trace: before any request it returns -1. While su is running it returns 0. After a run
        // that returned true it returns 2, and after one that returned false it returns 1.
        if (pRequestThread == null) // no thread at this moment
            return -1;
        else if (pRequestThread.isAlive())
            return 0;
        else { // no thread Alive at this point

            if (is_suComplete)
                return 2;
            else
                return 1;
        }
    }

    // the code for toggle the mode with full message recipe.

    public void modeToggle() {
        // Any mode other than ST_MODE_ABS, ST_MODE_RELP included, switches to ABS. The label
        // change goes through the handler, so this may be called off the main thread.
        Message msg = mainThreadHandler.obtainMessage();
        msg.arg1 = MSG_MODE_PRINT;
        if (mainActivity.st_Mode == MainActivity.ST_MODE_ABS) {
            mainActivity.sendMode(MainActivity.ST_MODE_RELP);
            msg.arg2 = MSG_ARG2_MODE_REL;
        }
        else {
            mainActivity.sendMode(MainActivity.ST_MODE_ABS);
            msg.arg2 = MSG_ARG2_MODE_ABS;
        }
        mainThreadHandler.sendMessage(msg);
    }


    /**
     * These getters give booleans as int 1 or 0 rather than boolean.
     */
    public int getIsRootMode() {
        if (isRootMode)
            return 1;
        else
            return 0;
    }
    public int getIsTouchExOn() {
        if (isTouchExOn == true)
            return 1;
        else
            return 0;
    }
    public int getIsPenExOn() {
        if (isPenExOn == true)
            return 1;
        else
            return 0;
    }

    /**
     * The size values are read live from MainActivity, so they reflect its current fields, not a
     * copy taken in onCreate.
     */
    public int getFullWidth() {return mainActivity.fullWidth;}
    public int getFullHeight() {return mainActivity.fullHeight;}

    public int getDeviceFullWidth() { return  mainActivity.deviceFullWidth;}
    public int getDeviceFullHeight() { return  mainActivity.deviceFullHeight;}

    /**
     * Gives MainActivity's leftButtonListWidth.
     */
    public int getBackButtonSize() { return mainActivity.leftButtonListWidth;}
    public int getTabletFunctionWidth() { return mainActivity.tabletFunctionWidth;}

    public int getIsLandscapeRev() {
        if (mainActivity.isLandscapeReversed)
            return 1;
        else
            return 0;
    }

    /**
     * The tablet_ forwarders pass coordinates unchanged and run on the caller's thread.
     */
    public void tablet_Touch_Down(float x, float y) {
        mainActivity.tablet_Touch_Down(x, y);
    }
    public void tablet_Touch_Move(float x, float y) {
        mainActivity.tablet_Touch_Move(x, y);
    }
    public void tablet_Touch_Up(float x, float y) {
        mainActivity.tablet_Touch_Up(x, y);
    }

    public void tablet_Hover_Move(float x, float y) {
        mainActivity.tablet_Hover_Move(x, y);
    }

    public void tablet_LButtonDown() {
        mainActivity.tablet_LButtonDown();
    }
    public void tablet_LButtonUp() {
        mainActivity.tablet_LButtonUp();
    }
    public void tablet_RButtonDown() {
        mainActivity.tablet_RButtonDown();
    }
    public void tablet_RButtonUp() {
        mainActivity.tablet_RButtonUp();
    }
    public void tablet_MButtonDown() {
        mainActivity.tablet_MButtonDown();
    }
    public void tablet_MButtonUp() {
        mainActivity.tablet_MButtonUp();
    }

    public void tablet_Scroll_Down(float x, float y) {
        mainActivity.tablet_Scroll_Down(x, y);
    }
    public void tablet_Scroll_Move(float x, float y) {
        mainActivity.tablet_Scroll_Move(x, y);
    }
    public void tablet_Scroll_Up(float x, float y) {
        mainActivity.tablet_Scroll_Up(x, y);
    }
    public void updateMainThread() {
        mainActivity.updateMainThread();
    }

    /**
     * printMood is expected to be one of the MSG_ARG2_PRINT_ values. Any other value is ignored by
     * handleMsg_PrintRootMode.
     */
    public void rootModePrint(int printMood) {
        Message msg = mainThreadHandler.obtainMessage();
        msg.arg1 = MSG_ROOTMODE_PRINT;
        msg.arg2 = printMood;
        mainThreadHandler.sendMessage(msg);
    }

    public void testTimePrint() {
        Message msg = mainThreadHandler.obtainMessage();
        msg.arg1 = MSG_TESTTIMEPRINT;
        mainThreadHandler.sendMessage(msg);
    }

    /**
     * Shows the milliseconds since the previous time message, cast to int, then stores the current
     * time for the next one.
     */
    void handleMsg_TestTimePrint(Message msg) {
        if (msg.arg1 == MSG_TESTTIMEPRINT) {
            long temp = SystemClock.elapsedRealtime();
            long deltaTemp = temp - testTime;

            textView_DiPrint.setText(Integer.toString((int) deltaTemp));
            testTime = temp;
        }
    }

    public void testFunction(int functionNumber) {
        // Sets the TextView directly rather than through the handler, so it must be called on the
        // main thread.
        textView_DiBack.setText("" + functionNumber);
    }

    public void testStrInit() {
        synchronized (this) {
            testStr.delete(0, testStr.length());
        }
    }

    public void testStrAdd(String str) {
        synchronized (this) {
            testStr.append(str);
        }
    }

    /**
     * The snapshot is taken under the lock before posting, so appends that follow do not change
     * what this message shows.
     */
    public void testStrPrint() {
        synchronized (this) {
            testStrCopy = testStr.toString();
        }
        Message msg = mainThreadHandler.obtainMessage();
        msg.arg1 = MSG_TESTSTRPRINT;
        mainThreadHandler.sendMessage(msg);
    }

    void handleMsg_TestStrPrint(Message msg) {
        if (msg.arg1 == MSG_TESTSTRPRINT) {
            // Locks on the activity so the read of testStrCopy does not overlap a snapshot being
            // written in testStrPrint.
            synchronized (this) {
                textView_DiPrint.setText(testStrCopy);
            }
        }
    }

    /**
     * A static nested class holds the activity only through its own field, which it clears on the
     * first message after destruction.
     */
    static class MyHandler extends Handler { // drops the activity link once the activity is destroyed
        MyNActivity myNActivity;

        public MyHandler(MyNActivity myNActivity) {
            this.myNActivity = myNActivity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the field is null, every message that follows skips the activity.
            if (myNActivity == null || myNActivity.activityDestroyed) {
                myNActivity = null;
            }
            else {
                // All four handlers get every message, and each one filters on arg1.
                myNActivity.handleMsg_TestStrPrint(msg);
                myNActivity.handleMsg_PrintRootMode(msg);
                myNActivity.handleMsg_ModeTogglePrint(msg);
                myNActivity.handleMsg_TestTimePrint(msg);

            }
            super.handleMessage(msg);
        }


    }

}
