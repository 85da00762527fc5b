/*
 * Turns the device into a touch tablet, three mouse buttons, a scroll strip and an on-screen
 * keyboard for a PC. Each input is sent as a small big-endian packet over a USB accessory link or
 * UDP, or, in ADB mode, written as a text line to logcat. The activity switches between tablet,
 * IPv4-entry, settings and keyboard states by showing one container and hiding the others. It also
 * keeps a settings form that is validated, saved to a line-based file and pushed to the PC. Every
 * packet is built in the shared baos buffer through dos, then passed on the calling thread to
 * requestUsbOutput_CheckThread or requestNetOutput. A UDP sender thread woken by interrupt and a
 * USB watchdog thread support the links, and each restarts the app with an error extra when a send
 * stalls.
 */
package kr.co.zalradex.pc_communication;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Most state sits in package-private fields that several handlers read. Every UI callback and
 * every packet builder here runs on the main thread; netThread reads baos, the socket and its
 * flags, and usb_OC_Thread reads only the watchdog flags, under this activity's lock where both
 * sides write.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Tag for the debug lines logged by the USB permission and accessory paths.
     */
    private final String TAG = "_PC_CM";
    /**
     * Logcat tag for ADB-mode messages; adbSendLogI writes every ADB message under it, so the
     * receiving side filters on this exact string.
     */
    private static final String ADB_LOGI_TAG = "T_PowerTablet_T";

    /**
     * Intent extra keys that the restart paths put on a fresh MainActivity intent with value 1;
     * onCreate reads each with default 0 and shows one toast per key found.
     */
    private static final String ERROR_USB_DETACHED_WHILE_CONNECTION = "ERROR_USB_DETACHED";
    private static final String ERROR_NET_SEND_FAILED = "ERROR_NET_SEND_FAILED";
    private static final String ERROR_NOT_RESPOND = "ERROR_NOTE_RESPOND";

    /**
     * Lets the anonymous USB receiver name this activity when it builds the restart intent, since
     * inside the receiver `this` is the receiver itself.
     */
    MainActivity thisMainActivity = this;
    /**
     * Finished and cleared in onResume and in onDestroy, whichever comes first.
     */
    MyNActivity thisMyNActivity = null;
    /**
     * Written under this activity's lock just before MyNActivity starts: true from
     * onButtonRootModeClicked, false from onButtonDiModeClicked.
     */
    boolean isRootMode = false;
    /**
     * True until the first onWindowFocusChanged, which measures the window once and sizes the left
     * button column.
     */
    boolean isFirstLayoutLunch = true;
    /**
     * Raised at the end of that first measurement, so that the next layout change of the main
     * container sizes the tablet side panels exactly once.
     */
    boolean isFirstFullscreenLunch = false;
    /**
     * True before the first onResume and after each onPause; the handler's repeat chains check it
     * and stop rescheduling while it is set.
     */
    boolean activityPaused = true;
    boolean activityDestroyed = false;
    /**
     * Set just before MyNActivity starts so that the onPause this causes leaves the USB watchdog
     * and network thread running; onPause and onResume both clear it again, so it covers one pause
     * only.
     */
    boolean keepThreadOnPauseFlag = false;
    /**
     * Tracks which landscape orientation onButtonRoScClicked last requested; false is normal
     * landscape.
     */
    boolean isLandscapeReversed = false;

    /**
     * The UI thread, recorded by updateMainThread in onResume; netThreadRun interrupts it so the
     * join in requestNetOutput ends as soon as a datagram has gone out.
     */
    Thread mainThread = null;
    Handler mainThreadHandler = null;

    /**
     * Message kinds are carried in msg.arg1, not msg.what, and the key id travels in msg.arg2;
     * MyHandler passes each message to both keyboard handlers, and each acts only on its own arg1
     * value.
     */
    public final static int MSG_KEYOFFCOLOR_UPDATE = 0x10;
    public final static int MSG_LOOPSEND = 0x11;
    /**
     * Times in milliseconds: a held backspace starts repeating after 400, repeats every 80, and a
     * released key's colour steps every 35.
     */
    public final static int LOOPSEND_RECOGTIME = 400;
    public final static int LOOPSEND_INTERVAL = 80;
    public final static int KEYBOARD_FRAMETIME = 35;

    /**
     * The live instance; a new onCreate finishes the previous one, onDestroy clears it, and both
     * mode buttons set it again before starting MyNActivity.
     */
    static MainActivity thisMainActivityStatic;

    ConstraintLayout constrainLayout_Root;
    LinearLayout linearLayout_LeftButtonList;
    LinearLayout linearLayout_MainContainer;
    LinearLayout linearLayout_ipv4Container;
    LinearLayout linearLayout_SettingContainer;
    LinearLayout linearLayout_LBListUpMargin;

    LinearLayout linearLayout_KeyboardContainer;

    Button button1;
    Button button2;
    Button button3;
    Button button4;
    Button button_ADB;
    Button button5;

    FrameLayout frameLayout_ADBEX_Back;
    FrameLayout frameLayout_ADBEX_ModeToggle;

    TextView textView_ADBEX_ModeToggle;

    LinearLayout linearLayout_TabletLeftFunction;
    LinearLayout linearLayout_TabletRightFunction;

    View view_Tablet;
    View view_TabletLB, view_TabletRB, view_TabletRB2, view_TabletMB;
    View view_TabletScroll;
    View view_RBorder1, view_RBorder2;

    View layout_first_lunch;

    Button button_IpConfirm;

    EditText editText_ipv4p1;
    EditText editText_ipv4p2;
    EditText editText_ipv4p3;
    EditText editText_ipv4p4;
    EditText editText_ipv4port;

    Button st_Button_DirectMode;
    TextView textView_TabletSizeDescription;
    Button st_Button_Hovering, st_Button_TouchEx, st_Button_PenEx;
    Button st_Button_Load, st_Button_Save, st_Button_Apply;
    EditText st_EditText_CenterX, st_EditText_CenterY, st_EditText_RangeX;
    EditText st_EditText_RatioX, st_EditText_RatioY;
    EditText st_EditText_SensiX, st_EditText_SensiY, st_EditText_SensiAccel;
    EditText st_EditText_ScrollSpeed, st_EditText_ScrollBoost, st_EditText_ScrollTokken;
    EditText st_EditText_ClickMTime, st_EditText_ClickMMove;
    EditText st_EditText_ReTouchMTime, st_EditText_ReTouchSensi;
    Spinner st_Spinner_Mode;

    EditText st_EditText_RootCode;

    /**
     * The four UI states; layoutState picks which container is visible and, through
     * applyScreenState, whether the window is fullscreen.
     */
    final static int LS_TABLET_TOUCH =1;
    final static int LS_IPV4_INPUT =2;
    final static int LS_KEYBOARD =3;
    final static int LS_SETTINGS =4;
    int layoutState = LS_TABLET_TOUCH;

    /**
     * Window, physical display and panel sizes in pixels, measured once in onWindowFocusChanged
     * and onSizeChanged_LinearLayout_MainContainer and reported by adbDeviceInfoSend.
     */
    int fullWidth, fullHeight;
    int deviceFullWidth, deviceFullHeight;
    int leftButtonListWidth, tabletFunctionWidth;
    int rBorderWidth;

    /**
     * Bounds on each tablet side panel width as fractions of the main container height; at a
     * height of 1000 the width is kept between 117 and 200 pixels.
     */
    static final double MAXIMUM_TF_WIDTH_RATIO = 0.2,
    MINIMAL_TF_WIDTH_RATIO = (double)4/34;

    /**
     * Last border margins applied by st_DrawRegion, outer then inner; -1 until the first call.
     */
    int regionLMargin = -1, regionTMargin = -1, regionBMargin = -1, regionRMargin = -1;
    int regionLMargin2 = -1, regionTMargin2 = -1, regionBMargin2 = -1, regionRMargin2 = -1;

    /**
     * Default texts used when a settings field is empty or when st_Init fills the form; the
     * non-final ones depend on the measured tablet view and are set in st_getDefaultValue.
     */
    String stdv_RangeX;
    final static String STDV_RATIOX = "16";
    final static int STDV_RATIOX_INT = 16;
    final static String STDV_RATIOY = "9";
    final static int STDV_RATIOY_INT = 9;
    String stdv_CenterX;
    String stdv_CenterY;
    String stdv_SensiX, stdv_SensiY;

    final static String STDV_SENSIACCEL = "0";
    final static String STDV_SCROLLSPEED = "6";
    final static String STDV_SCROLLBOOST = "0.02";
    final static String STDV_SCROLLTOKKEN = "120";
    final static String STDV_CLICKMTIME = "200";
    final static String STDV_CLICKMMOVE = "70";
    final static String STDV_RETOUCHMTIME = "0";
    final static String STDV_RETOUCHSENSI = "0.4";

    /**
     * Mode values double as the spinner positions, so setSelection(st_Mode) and
     * st_OnSelected_Mode(position) map one to one.
     */
    public final static int ST_MODE_ABS = 0;
    public final static int ST_MODE_RELP = 1;
    /**
     * Parsed settings, filled by st_Convert2Value and sent by st_Apply; st_InputX1..Y2 bound the
     * input region in tablet view pixels.
     */
    int st_Mode, st_InputX1, st_InputX2, st_InputY1, st_InputY2;
    boolean st_IsHoverOn, st_IsTouchExOn, st_IsPenExOn;
    double st_SensiX, st_SensiY, st_SensiAccel;
    double st_ScrollSpeed, st_ScrollBoost;
    int st_ScrollTokken;
    int st_ClickMTime, st_ClickMMove;
    int st_ReTouchMTime;
    double st_ReTouchSensi;
    /**
     * Tablet view size captured in st_getDefaultValue; st_DrawRegion measures the right and bottom
     * margins against it.
     */
    int view_Tablet_Width, view_Tablet_Height;
    /**
     * Initial labels, replaced by string resources in st_InitSpinner_Mode before the adapter is
     * built.
     */
    String[] st_ModeStr = {"Absolute", "Relative"};
    /**
     * Settings are written to the temp file first and then renamed over the main file; st_Load
     * accepts all five version headers, while st_Save writes only VERSION 1.4.
     */
    private static final String SAVEFILENAME = "pc_communication.settings";
    private static final String SAVEFILEVERSION_1_0 = "VERSION 1.0";
    private static final String SAVEFILEVERSION_1_1 = "VERSION 1.1";
    private static final String SAVEFILEVERSION_1_2 = "VERSION 1.2";
    private static final String SAVEFILEVERSION_1_3 = "VERSION 1.3";
    private static final String SAVEFILEVERSION_1_4 = "VERSION 1.4";
    private static final String TEMPSAVEFILENAME = SAVEFILENAME+".temp";

    /**
     * Guards st_FirstSetup, which every left-column button runs on its first press.
     */
    boolean isSettingsInit = false;

    /**
     * Builds the whole UI by hand: it inflates the tablet, IPv4 and settings layouts into their
     * containers, wires every listener and sets up USB broadcasts. It runs before any measurement,
     * so sizes and setting defaults are computed later, once the layout exists.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only one MainActivity is kept: a restart after an error starts a new instance in its own
        // task, and this finishes the one left behind.
        if(thisMainActivityStatic != null){
            thisMainActivityStatic.finish();
        }
        thisMainActivityStatic = this;
        // Each error key found with value 1 gives its own toast, so an intent carrying two keys
        // shows two messages.
        Bundle extra = getIntent().getExtras();
        if(extra != null){
            if(extra.getInt(ERROR_NOT_RESPOND, 0) == 1){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_UsbE1), Toast.LENGTH_SHORT).show();
            }
            if(extra.getInt(ERROR_USB_DETACHED_WHILE_CONNECTION, 0) == 1){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_UsbE2), Toast.LENGTH_SHORT).show();
            }
            if(extra.getInt(ERROR_NET_SEND_FAILED, 0) == 1){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_UsbE3), Toast.LENGTH_SHORT).show();
            }
        }

        // Created here on the main thread, so its delayed keyboard messages run on the UI thread
        // beside the touch handlers.
        mainThreadHandler = new MyHandler(this);

        // The permission answer comes back as a broadcast of ACTION_USB_PERMISSION to
        // mUsbReceiver, which then retries openAccessory; the filter also takes detach broadcasts,
        // and onDestroy unregisters the receiver.
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        registerReceiver(mUsbReceiver, filter);

        // The layout must be set before any findViewById below; the containers it holds receive
        // the inflated sub-layouts.
        setContentView(R.layout.activity_main);

        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        constrainLayout_Root = findViewById(R.id.constraintLayout_Root);
        linearLayout_LeftButtonList = findViewById(R.id.linearLayout_LeftButtonList);
        linearLayout_MainContainer = findViewById(R.id.linearLayout_MainContainer);
        // Fires on every layout pass of the main container, but the callee acts only on the first
        // pass after the first fullscreen setup.
        linearLayout_MainContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                onSizeChanged_LinearLayout_MainContainer();
            }
        });
        linearLayout_ipv4Container = findViewById(R.id.linearLayout_ipv4Container);
        linearLayout_SettingContainer = findViewById(R.id.linearLayout_SettingsContainer);
        linearLayout_LBListUpMargin = findViewById(R.id.linearLayout_LBListUpMargin);
        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);
        button4 = findViewById(R.id.button4);
        button_ADB = findViewById(R.id.button_ADB);
        button5 = findViewById(R.id.button5);

        frameLayout_ADBEX_Back = findViewById(R.id.frameLayout_ADBEX_Back);
        // Both ADB-ex controls consume every touch by returning true, so touches on them never
        // reach the views beneath.
        frameLayout_ADBEX_Back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onTouch_ADBEX_Back(event);
                return true;
            }
        });
        frameLayout_ADBEX_ModeToggle = findViewById(R.id.frameLayout_ADBEX_ModeToggle);
        frameLayout_ADBEX_ModeToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onTouch_ADBEX_ModeToggle(event);
                return true;
            }
        });
        textView_ADBEX_ModeToggle = findViewById(R.id.textView_ADBEX_ModeToggle);

        // The tablet layout holds the touch surface, the mouse buttons, the scroll strip and the
        // two region border views.
        LinearLayout layout_tablet_touch = (LinearLayout)layoutInflater.inflate(R.layout.layout_tablet_touch, null);
        linearLayout_MainContainer.addView(layout_tablet_touch);
        linearLayout_TabletLeftFunction = layout_tablet_touch.findViewById(R.id.linearLayout_TabletLeftFunction);
        linearLayout_TabletRightFunction = layout_tablet_touch.findViewById(R.id.linearLayout_TabletRightFunction);
        view_Tablet = layout_tablet_touch.findViewById(R.id.view_Tablet_Touch);
        view_TabletLB = layout_tablet_touch.findViewById(R.id.view_Tablet_LButton);
        view_TabletRB = layout_tablet_touch.findViewById(R.id.view_Tablet_RButton);
        view_TabletRB2 = layout_tablet_touch.findViewById(R.id.view_Tablet_RButton2);
        view_TabletMB = layout_tablet_touch.findViewById(R.id.view_Tablet_MButton);
        view_TabletScroll = layout_tablet_touch.findViewById(R.id.view_Tablet_Scroll);
        view_RBorder1 = layout_tablet_touch.findViewById(R.id.view_RBorder1);
        view_RBorder2 = layout_tablet_touch.findViewById(R.id.view_RBorder2);

        // Each listener returns true so that the view keeps getting the rest of the gesture after
        // ACTION_DOWN; the handlers ignore events unless a USB or UDP link is up.
        view_Tablet.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tablet_Touch(event);
                return true;
            }
        });
        view_Tablet.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                tablet_Hover(event);
                return true;
            }
        });
        view_TabletLB.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tablet_LButton(event);
                return true;
            }
        });
        view_TabletRB.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tablet_RButton(event);
                return true;
            }
        });
        // The second right-button view shares tablet_RButton, so both send the same right-button
        // packets.
        view_TabletRB2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tablet_RButton(event);
                return true;
            }
        });
        view_TabletMB.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tablet_MButton(event);
                return true;
            }
        });
        view_TabletScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tablet_Scroll(event);
                return true;
            }
        });

        // Fields left empty here fall back to fixed defaults in onButton_IpConfirm.
        LinearLayout layout_ipv4_input = (LinearLayout)layoutInflater.inflate(R.layout.layout_ipv4_input, null);
        linearLayout_ipv4Container.addView(layout_ipv4_input);
        editText_ipv4p1 = layout_ipv4_input.findViewById(R.id.edittext_ipv4p1);
        editText_ipv4p2 = layout_ipv4_input.findViewById(R.id.edittext_ipv4p2);
        editText_ipv4p3 = layout_ipv4_input.findViewById(R.id.edittext_ipv4p3);
        editText_ipv4p4 = layout_ipv4_input.findViewById(R.id.edittext_ipv4p4);
        editText_ipv4port = layout_ipv4_input.findViewById(R.id.edittext_ipv4port);

        button_IpConfirm = layout_ipv4_input.findViewById(R.id.button_IpConfirm);
        button_IpConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButton_IpConfirm();
            }
        });

        // The settings form is only read when Apply, Save or Convert runs; editing a field alone
        // sends nothing.
        LinearLayout layout_settings = (LinearLayout)layoutInflater.inflate(R.layout.layout_settings, null);
        linearLayout_SettingContainer.addView(layout_settings);
        st_Button_DirectMode = layout_settings.findViewById(R.id.button_settings_DirectMode);
        textView_TabletSizeDescription = layout_settings.findViewById(R.id.textview_size_desc);
        st_Spinner_Mode = layout_settings.findViewById(R.id.spinner_setting_mode);
        // Must run before any st_Spinner_Mode.setSelection, so that spinner positions map to the
        // mode constants.
        st_InitSpinner_Mode();
        st_Button_Hovering = layout_settings.findViewById(R.id.button_settings_hovering);
        st_Button_Hovering.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                st_OnClick_Button_Hovering();
            }
        });
        st_Button_TouchEx = layout_settings.findViewById(R.id.button_settings_TouchEx);
        st_Button_TouchEx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                st_OnClick_Button_TouchEx();
            }
        });
        st_Button_PenEx = layout_settings.findViewById(R.id.button_settings_PenEx);
        st_Button_PenEx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                st_OnClick_Button_PenEx();
            }
        });
        st_EditText_CenterX = layout_settings.findViewById(R.id.edittext_setting_center_x);
        st_EditText_CenterY = layout_settings.findViewById(R.id.edittext_setting_center_y);
        st_EditText_RangeX = layout_settings.findViewById(R.id.edittext_setting_range_x);
        st_EditText_RatioX = layout_settings.findViewById(R.id.edittext_setting_ratio_x);
        st_EditText_RatioY = layout_settings.findViewById(R.id.edittext_setting_ratio_y);
        st_EditText_SensiX = layout_settings.findViewById(R.id.edittext_setting_sensi_x);
        st_EditText_SensiY = layout_settings.findViewById(R.id.edittext_setting_sensi_y);
        st_EditText_SensiAccel = layout_settings.findViewById(R.id.edittext_setting_sensi_accel);
        st_EditText_ScrollSpeed = layout_settings.findViewById(R.id.edittext_setting_scroll_speed);
        st_EditText_ScrollBoost = layout_settings.findViewById(R.id.edittext_setting_scroll_boost);
        st_EditText_ScrollTokken = layout_settings.findViewById(R.id.edittext_setting_scroll_tokken);
        st_EditText_ClickMTime = layout_settings.findViewById(R.id.edittext_setting_click_mtime);
        st_EditText_ClickMMove = layout_settings.findViewById(R.id.edittext_setting_click_mmove);
        st_EditText_ReTouchMTime = layout_settings.findViewById(R.id.edittext_setting_retouch_mtime);
        st_EditText_ReTouchSensi = layout_settings.findViewById(R.id.edittext_setting_retouch_sensi);
        st_EditText_RootCode = layout_settings.findViewById(R.id.edittext_setting_root_code);

        st_Button_Load = layout_settings.findViewById(R.id.button_settings_load);
        st_Button_Load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                st_OnClick_Button_Load();
            }
        });
        st_Button_Save = layout_settings.findViewById(R.id.button_settings_save);
        st_Button_Save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                st_OnClick_Button_Save();
            }
        });
        st_Button_Apply = layout_settings.findViewById(R.id.button_settings_apply);
        st_Button_Apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                st_OnClick_Button_Apply();
            }
        });

        // A full-screen overlay laid over the root; its quit button removes it from the view tree.
        layout_first_lunch = layoutInflater.inflate(R.layout.layout_first_lunch, null);
        ConstraintLayout.LayoutParams newParams = new
                ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT);
        newParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        newParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        newParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        newParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        constrainLayout_Root.addView(layout_first_lunch, newParams);

        Button button_FirstLunchQuit = layout_first_lunch.findViewById(R.id.button_FirstLunchQuit);
        button_FirstLunchQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quitFirstLunchLayout();
            }
        });
    }

    /**
     * The first call measures the window once the views have real sizes, splits the left column
     * into six buttons and applies the screen mode. Later calls with focus re-apply the mode,
     * because the system can bring the bars back. In ADB mode each call also reports focus,
     * counting it only while the tablet layout is showing.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(isFirstLayoutLunch){
            isFirstLayoutLunch = false;
            // The inner border's left margin in the layout file sets the gap between the two
            // region outlines that st_DrawRegion keeps.
            rBorderWidth = ((ViewGroup.MarginLayoutParams)view_RBorder2.getLayoutParams()).leftMargin;
            View decorView = getWindow().getDecorView();
            fullWidth = decorView.getWidth();
            fullHeight = decorView.getHeight();
            // getRealSize gives the full physical display, system bars included, which can be
            // larger than the decor view size read above.
            Display display = getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            deviceFullWidth = point.x;
            deviceFullHeight = point.y;
            int mainLayoutHeight = constrainLayout_Root.getHeight();
            leftButtonListWidth = linearLayout_LeftButtonList.getWidth();
            // The spacer fills the strip between the window top and the root layout, so the
            // buttons start below it; applyNativeScreen hides it.
            LinearLayout.LayoutParams tempLP = new LinearLayout.LayoutParams(leftButtonListWidth, fullHeight-mainLayoutHeight);
            linearLayout_LBListUpMargin.setLayoutParams(tempLP);

            // each button spans the gap between two sixth-lines of the height
            int lineTemp = mainLayoutHeight*1/6, prevLine;
            // Buttons take the gaps between integer sixth-lines, so rounding never loses pixels:
            // at a height of 1000 the lines are 166, 333, 500, 666, 833 and 1000, giving heights
            // 166, 167, 167, 166, 167 and 167.
            tempLP = new LinearLayout.LayoutParams(leftButtonListWidth, lineTemp);
            button1.setLayoutParams(tempLP);

            prevLine = lineTemp;
            lineTemp = mainLayoutHeight*2/6;
            tempLP = new LinearLayout.LayoutParams(leftButtonListWidth, lineTemp-prevLine);
            button2.setLayoutParams(tempLP);

            prevLine = lineTemp;
            lineTemp = mainLayoutHeight*3/6;
            tempLP = new LinearLayout.LayoutParams(leftButtonListWidth, lineTemp-prevLine);
            button3.setLayoutParams(tempLP);

            prevLine = lineTemp;
            lineTemp = mainLayoutHeight*4/6;
            tempLP = new LinearLayout.LayoutParams(leftButtonListWidth, lineTemp-prevLine);
            button4.setLayoutParams(tempLP);

            prevLine = lineTemp;
            lineTemp = mainLayoutHeight*5/6;
            tempLP = new LinearLayout.LayoutParams(leftButtonListWidth, lineTemp-prevLine);
            button_ADB.setLayoutParams(tempLP);

            prevLine = lineTemp;
            lineTemp = mainLayoutHeight*6/6;
            tempLP = new LinearLayout.LayoutParams(leftButtonListWidth, lineTemp-prevLine);
            button5.setLayoutParams(tempLP);
            // Applying fullscreen changes the main container size; the flag set next makes the
            // following layout pass size the side panels from that final size.
            applyScreenState();
            isFirstFullscreenLunch = true;
        }else if(hasFocus){
            applyScreenState();
        }
        // Runs on every focus change, including the first, so the receiving side always learns
        // whether the tablet surface is active.
        if(adbState){
            adbFocusChanged(hasFocus&&layoutState==LS_TABLET_TOUCH);
        }
    }

    /**
     * Sizes the two tablet side panels once, trying to leave the middle at a 16:9 shape. The width
     * is clamped between the two ratio limits.
     */
    void onSizeChanged_LinearLayout_MainContainer(){
        if(isFirstFullscreenLunch){
            isFirstFullscreenLunch = false;
            int tempWidth = linearLayout_MainContainer.getWidth(), tempHeight = linearLayout_MainContainer.getHeight(), sideFitWidth;
            int maxTFWidth = (int)(tempHeight*MAXIMUM_TF_WIDTH_RATIO),
                minTFWidth = (int)(tempHeight*MINIMAL_TF_WIDTH_RATIO);
            // Example with a 2400×1000 container: 1000*16/9 = 1777, so (2400-1777)/2 = 311; that
            // is above the 200 maximum, so each panel gets 200.
            sideFitWidth = (tempWidth-tempHeight*STDV_RATIOX_INT/STDV_RATIOY_INT)/2;
            if(sideFitWidth<minTFWidth)
                tabletFunctionWidth = minTFWidth;
            else if(maxTFWidth<sideFitWidth)
                tabletFunctionWidth = maxTFWidth;
            else
                tabletFunctionWidth = sideFitWidth;
            LinearLayout.LayoutParams tempLP = new LinearLayout.LayoutParams(tabletFunctionWidth, LinearLayout.LayoutParams.MATCH_PARENT, 0);
            linearLayout_TabletLeftFunction.setLayoutParams(tempLP);
            linearLayout_TabletRightFunction.setLayoutParams(tempLP);
        }

    }

    /**
     * Records the UI thread, clears pause state, closes any MyNActivity and, if a link is up,
     * restores the mode controls and restarts the thread that onPause stopped.
     */
    public void onResume() {
        super.onResume();

        // Must run before any send, since netThreadRun interrupts mainThread to end the wait in
        // requestNetOutput.
        updateMainThread();
        activityPaused = false;
        keepThreadOnPauseFlag = false;
        if(thisMyNActivity != null){
            thisMyNActivity.finish();
            thisMyNActivity = null;
        }


        // A mode changed while away is shown again on the spinner and button2; the thread restart
        // uses the net thread when both flags are set.
        if(netState || usbState){
            if(st_Mode == ST_MODE_RELP){
                st_Spinner_Mode.setSelection(ST_MODE_RELP);
                button2.setText(R.string.lM_MODE_REL);
            }else if(st_Mode == ST_MODE_ABS){
                st_Spinner_Mode.setSelection(ST_MODE_ABS);
                button2.setText(R.string.lM_MODE_ABS);
            }

            if(netState){
                netThreadStart();
            }else{
                usb_OC_ThreadStart();
            }
        }
    }

    /**
     * Stops both link threads unless a MyNActivity launch asked to keep them; the flag is then
     * cleared, so the next pause stops them again.
     */
    public void onPause() {
        super.onPause();
        activityPaused = true;
        if(!keepThreadOnPauseFlag){
            usb_OC_ThreadStop();
            netThreadStop();
        }
        keepThreadOnPauseFlag = false;
    }

    /**
     * Marks the activity destroyed first so queued handler messages are dropped, then closes both
     * links and unregisters the USB receiver.
     */
    public void onDestroy() {
        activityPaused = true;
        activityDestroyed = true;
        thisMainActivityStatic = null;
        if(thisMyNActivity != null){
            thisMyNActivity.finish();
            thisMyNActivity = null;
        }
        // Each close call stops its thread and resets its button, and shows a toast only if that
        // link was open.
        closeAccessory();
        closeNet();

        try {
            baos.close();
        } catch (IOException e) { }

        unregisterReceiver(mUsbReceiver);
        super.onDestroy();
    }

    /**
     * Only the back key is intercepted; any state that onBackKeyPressed does not handle falls
     * through to the default key handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(onBackKeyPressed()){
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Removing the overlay is final; it is created only in onCreate.
     */
    void quitFirstLunchLayout(){
        constrainLayout_Root.removeView(layout_first_lunch);
    }

    /**
     * Tablet and keyboard states use immersive fullscreen; IPv4 entry and settings use the normal
     * window. Every state change calls this after swapping visibility.
     */
    void applyScreenState(){
        if(layoutState==LS_TABLET_TOUCH||layoutState==LS_KEYBOARD){
            applyFullscreen();
        }else if(layoutState==LS_IPV4_INPUT||layoutState==LS_SETTINGS){
            applyNativeScreen();
        }
    }

    /**
     * Hides status and navigation bars in sticky immersive mode and shows the top spacer that
     * lines the left buttons up with the full-height window.
     */
    void applyFullscreen(){
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        linearLayout_LBListUpMargin.setVisibility(View.VISIBLE);

        // Before API 30 the window flag is also set.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Clears every system UI flag and hides the spacer, since the root layout no longer shares the
     * window top with a hidden status bar.
     */
    void applyNativeScreen(){
        View decorView = getWindow().getDecorView();
        int uiOptions = 0;
        decorView.setSystemUiVisibility(uiOptions);
        linearLayout_LBListUpMargin.setVisibility(View.GONE);

        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Hides the soft keyboard only if some view has focus; with no focused view there is no window
     * token to pass and nothing is done.
     */
    void androidKeyboardCollapse(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View v=getCurrentFocus();
        if(v!=null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Handles back in priority order: leave ADB-ex mode, then leave settings, then leave IPv4
     * entry. It returns true when it consumed the key. The tablet and keyboard states return
     * false, so back goes to the default handling there.
     */
    boolean onBackKeyPressed(){
        if(adbExState){
            adbExState = false;
            adbEx_setButtonState();
            adbExModeSend(false, false);
            return true;
        }else if(layoutState==LS_SETTINGS){
            layoutState = LS_TABLET_TOUCH;
            androidKeyboardCollapse();
            linearLayout_MainContainer.setVisibility(View.VISIBLE);
            linearLayout_SettingContainer.setVisibility(View.GONE);
            applyScreenState();
            if(adbState)
                adbFocusChanged(true);
            return true;
        }else if(layoutState==LS_IPV4_INPUT){
            layoutState = LS_TABLET_TOUCH;
            androidKeyboardCollapse();
            linearLayout_MainContainer.setVisibility(View.VISIBLE);
            linearLayout_ipv4Container.setVisibility(View.GONE);
            applyScreenState();
            return true;
        }

        return false;
    }

    /**
     * Toggles between the tablet and settings states; in the IPv4 or keyboard state the press only
     * runs first-time setup. In ADB mode, focus is reported false while settings are shown.
     */
    public void onButton1Clicked(View v) {
        if(!isSettingsInit){
            st_FirstSetup();
        }

        if(layoutState==LS_TABLET_TOUCH){
            layoutState = LS_SETTINGS;
            linearLayout_MainContainer.setVisibility(View.GONE);
            linearLayout_SettingContainer.setVisibility(View.VISIBLE);
            applyScreenState();
            if(adbState)
                adbFocusChanged(false);
        }else if(layoutState==LS_SETTINGS){
            layoutState = LS_TABLET_TOUCH;
            androidKeyboardCollapse();
            linearLayout_MainContainer.setVisibility(View.VISIBLE);
            linearLayout_SettingContainer.setVisibility(View.GONE);
            applyScreenState();
            if(adbState)
                adbFocusChanged(true);
        }
    }

    /**
     * The very first press only runs setup and never toggles the mode. Later presses flip between
     * absolute and relative, but only while a link is up.
     */
    public void onButton2Clicked(View v) {
        //MODE
        if(!isSettingsInit){
            st_FirstSetup();
        }else {
            // && binds tighter than ||, so this reads (USB open with stream and watchdog) or UDP
            // or ADB.
            if (usbState && mOutputStream != null && usb_OC_ThreadOn || netState || adbState) {
                if (st_Mode == ST_MODE_ABS) {
                    st_Spinner_Mode.setSelection(ST_MODE_RELP);
                    button2.setText(R.string.lM_MODE_REL);
                    textView_ADBEX_ModeToggle.setText(R.string.lM_MODE_REL);
                    sendMode(ST_MODE_RELP);
                } else {
                    st_Spinner_Mode.setSelection(ST_MODE_ABS);
                    button2.setText(R.string.lM_MODE_ABS);
                    textView_ADBEX_ModeToggle.setText(R.string.lM_MODE_ABS);
                    sendMode(ST_MODE_ABS);
                }
            }
        }
    }

    /**
     * With UDP open this closes it. Otherwise it toggles the IPv4 entry form, which opens only
     * from the tablet state with neither USB nor ADB active.
     */
    public void onButton3Clicked(View v) {
        //WIFI연결
        if(!isSettingsInit){
            st_FirstSetup();
        }

        if(netState){
            closeNet();
        }else{
            if(layoutState==LS_IPV4_INPUT){
                layoutState = LS_TABLET_TOUCH;
                androidKeyboardCollapse();
                linearLayout_MainContainer.setVisibility(View.VISIBLE);
                linearLayout_ipv4Container.setVisibility(View.GONE);
                applyScreenState();
            }else if(!usbState && !adbState && layoutState==LS_TABLET_TOUCH){
                layoutState = LS_IPV4_INPUT;
                linearLayout_MainContainer.setVisibility(View.GONE);
                linearLayout_ipv4Container.setVisibility(View.VISIBLE);
                applyScreenState();
            }
        }
    }

    /**
     * Opens the first accessory that the USB manager lists when no link or ADB is active, or
     * closes an open USB link. With UDP or ADB active the press does nothing.
     */
    public void onButton4Clicked(View v) {
        //ADB아니고, USB연결없고, WIFI연결없을경우 USB연결 시작함.
        if(!isSettingsInit){
            st_FirstSetup();
        }

        if(!usbState && !netState && !adbState){
            UsbAccessory[] accessories = mUsbManager.getAccessoryList();
            if (accessories != null) {
                // Only the first listed accessory is tried; openAccessory rejects it unless its
                // manufacturer and model strings match.
                openAccessory(accessories[0]);
            }
        }else if(usbState) {
            closeAccessory();
        }
    }

    /**
     * Toggles ADB mode, which sends nothing over USB or UDP and reports device info, orientation,
     * focus and settings through logcat. It can be switched on only from the tablet state with no
     * other link.
     */
    public void onButtonADBClicked(View v){
        if(!isSettingsInit){
            st_FirstSetup();
        }

        if(adbState){
            adbState = false;
            st_Button_DirectMode.setText(R.string.st_DiMode);
            adbFocusChanged(false);
            button_ADB.setText(R.string.lM_ADB);
            button_ADB.setTextColor(0xff000000);
        }else if(!usbState && !netState && layoutState==LS_TABLET_TOUCH){
            adbState = true;
            st_Button_DirectMode.setText(R.string.st_ADB_EX_Mode);
            // Device info and orientation go out before focus and settings, so the receiving side
            // has the geometry before it gets the input region.
            adbDeviceInfoSend();
            adbDeviceOrientationSend(isLandscapeReversed);
            adbFocusChanged(true);
            st_Apply();

            button_ADB.setText(R.string.lM_ADB_ON);
            button_ADB.setTextColor(0xffff4040);
        }
    }

    /**
     * Shows or hides the on-screen keyboard in place of the tablet. ADB mode refuses with a toast,
     * and the settings and IPv4 states ignore the press.
     */
    public void onButton5Clicked(View v) {
        if(!isSettingsInit){
            st_FirstSetup();
        }

        if(adbState)
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_ADB_NOTKEY), Toast.LENGTH_SHORT).show();
        else if(layoutState==LS_TABLET_TOUCH || layoutState==LS_KEYBOARD){
            // The keyboard is built on first use, because inflateKeyboard sizes its text and
            // margins from the main container's measured size.
            if(linearLayout_KeyboardContainer == null){
                linearLayout_KeyboardContainer = findViewById(R.id.linearLayout_KeyBoardContainer);
                inflateKeyboard();
            }

            if(keyboardViewState){
                layoutState = LS_TABLET_TOUCH;
                keyboardViewState = false;
                linearLayout_KeyboardContainer.setVisibility(View.GONE);
                linearLayout_MainContainer.setVisibility(View.VISIBLE);
                applyScreenState();
            }else{
                layoutState = LS_KEYBOARD;
                keyboardViewState = true;
                linearLayout_MainContainer.setVisibility(View.GONE);
                linearLayout_KeyboardContainer.setVisibility(View.VISIBLE);
                applyScreenState();
            }
        }
    }

    /**
     * Flips between the two landscape orientations and, in ADB mode, reports the new one.
     */
    public void onButtonRoScClicked(View v){
        if(isLandscapeReversed){
            isLandscapeReversed = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else{
            isLandscapeReversed = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }

        if(adbState)
            adbDeviceOrientationSend(isLandscapeReversed);
    }

    /**
     * In ADB mode this enters ADB-ex mode: it sends the touch and pen flags, returns to the tablet
     * state and swaps the left buttons for the two ADB-ex controls. Otherwise it opens MyNActivity
     * in direct mode if a USB or UDP link is up.
     */
    public void onButtonDiModeClicked(View v){
        if(adbState){
            adbExState = true;
            adbExModeSend(st_IsTouchExOn, st_IsPenExOn);
            adbFocusChanged(true);
            layoutState = LS_TABLET_TOUCH;
            androidKeyboardCollapse();
            linearLayout_MainContainer.setVisibility(View.VISIBLE);
            linearLayout_SettingContainer.setVisibility(View.GONE);
            applyScreenState();
            adbEx_setButtonState();
        }else{
            thisMainActivityStatic = this;
            if((usbState && mOutputStream != null && usb_OC_ThreadOn || netState) && !adbState){
                // Keeps the link threads alive across the pause that starting MyNActivity causes.
                keepThreadOnPauseFlag = true;
                synchronized (this){
                    isRootMode = false;
                }
                startActivity(new Intent(getApplicationContext(), MyNActivity.class));
            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_NotConnected), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens MyNActivity in root mode when the code field matches the fixed code string and a USB
     * or UDP link is up. ADB mode and a missing link each give their own toast, and a wrong code
     * gives a third.
     */
    public void onButtonRootModeClicked(View v){
        thisMainActivityStatic = this;
        if(st_EditText_RootCode.getText().toString().equals("4321")){
            if((usbState && mOutputStream != null && usb_OC_ThreadOn || netState) && !adbState){
                keepThreadOnPauseFlag = true;
                synchronized (this){
                    isRootMode = true;
                }
                startActivity(new Intent(getApplicationContext(), MyNActivity.class));
            }else if(adbState){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_ADB_NOTMODE), Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_NotConnected), Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.st_des4), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads four octets and a port and opens UDP to that address. Any empty field takes a fixed
     * default, and text that will not parse or falls out of range aborts with a toast. The form
     * closes and the tablet state returns whether or not the connect worked.
     */
    public void onButton_IpConfirm(){
        try{
            String tempStr;
            int ipInt1, ipInt2, ipInt3, ipInt4, portInt;
            tempStr = editText_ipv4p1.getText().toString();
            // Each octet must be 0 to 255 after defaulting; for example "300" or "-1" reaches the
            // throw and "abc" fails in parseInt, and both end in the same toast.
            if(tempStr.equals("")) ipInt1 = 192;
            else ipInt1 = Integer.parseInt(tempStr);
            if(ipInt1<0 || 255<ipInt1)
                throw new NumberFormatException();
            tempStr = editText_ipv4p2.getText().toString();
            if(tempStr.equals("")) ipInt2 = 168;
            else ipInt2 = Integer.parseInt(tempStr);
            if(ipInt2<0 || 255<ipInt2)
                throw new NumberFormatException();
            tempStr = editText_ipv4p3.getText().toString();
            if(tempStr.equals("")) ipInt3 = 43;
            else ipInt3 = Integer.parseInt(tempStr);
            if(ipInt3<0 || 255<ipInt3)
                throw new NumberFormatException();
            tempStr = editText_ipv4p4.getText().toString();
            if(tempStr.equals("")) ipInt4 = 2;
            else ipInt4 = Integer.parseInt(tempStr);
            if(ipInt4<0 || 255<ipInt4)
                throw new NumberFormatException();
            tempStr = editText_ipv4port.getText().toString();
            if(tempStr.equals("")) portInt = 49502;
            else portInt = Integer.parseInt(tempStr);
            // Port must be 0 to 65535; the empty default is the same port number that serverPort
            // starts with.
            if(portInt<0 || 65535<portInt)
                throw new NumberFormatException();

            // The dotted string is built from the parsed ints, so a field such as "007" is sent as
            // 7.
            openNet(String.valueOf(ipInt1)+"."+String.valueOf(ipInt2)+"."+String.valueOf(ipInt3)+"."+String.valueOf(ipInt4), portInt);

        }catch(NumberFormatException e){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_Invalid_IP), Toast.LENGTH_SHORT).show();
        }
        layoutState = LS_TABLET_TOUCH;
        androidKeyboardCollapse();
        linearLayout_MainContainer.setVisibility(View.VISIBLE);
        linearLayout_ipv4Container.setVisibility(View.GONE);
        applyScreenState();
    }

    /**
     * Only records the chosen mode; it reaches the PC on the next Apply or through sendMode.
     */
    public void st_OnSelected_Mode(int itemNumber){
        st_Mode = itemNumber;
    }

    /**
     * Each toggle flips its flag and label; the flag is used on the next Apply or Save, or, for
     * touch and pen, when ADB-ex mode is entered.
     */
    public void st_OnClick_Button_Hovering(){
        if(st_IsHoverOn){
            st_Button_Hovering.setText("OFF");
            st_IsHoverOn = false;
        }else{
            st_Button_Hovering.setText("ON");
            st_IsHoverOn = true;
        }
    }

    public void st_OnClick_Button_TouchEx(){
        if(st_IsTouchExOn){
            st_Button_TouchEx.setText("OFF");
            st_IsTouchExOn = false;
        }else{
            st_Button_TouchEx.setText("ON");
            st_IsTouchExOn = true;
        }
    }

    public void st_OnClick_Button_PenEx(){
        if(st_IsPenExOn){
            st_Button_PenEx.setText("OFF");
            st_IsPenExOn = false;
        }else{
            st_Button_PenEx.setText("ON");
            st_IsPenExOn = true;
        }
    }

    /**
     * Loads into the form only; values are not applied or sent until Apply.
     */
    public void st_OnClick_Button_Load(){
        if(st_Load()){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_LoadSc), Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_LoadFail), Toast.LENGTH_SHORT).show();
        }
    }

    public void st_OnClick_Button_Save(){
        st_Save();
    }

    /**
     * Sends the form, then, if settings were showing, returns to the tablet state; the return
     * happens even when validation fails.
     */
    public void st_OnClick_Button_Apply(){
        st_Apply();
        if(layoutState==LS_SETTINGS){
            layoutState = LS_TABLET_TOUCH;
            androidKeyboardCollapse();
            linearLayout_MainContainer.setVisibility(View.VISIBLE);
            linearLayout_SettingContainer.setVisibility(View.GONE);
            applyScreenState();
            if(adbState)
                adbFocusChanged(true);
        }
    }

    /**
     * Builds the mode spinner from resource labels in mode-constant order; the listener also fires
     * when setSelection changes the position from code.
     */
    void st_InitSpinner_Mode(){
        st_ModeStr[ST_MODE_ABS] = getResources().getString(R.string.st_AbsMode);
        st_ModeStr[ST_MODE_RELP] = getResources().getString(R.string.st_RelMode);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, st_ModeStr);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        st_Spinner_Mode.setAdapter(adapter);
        st_Spinner_Mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                st_OnSelected_Mode(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Must run after layout, because st_getDefaultValue reads the tablet view size. It computes
     * the defaults, then loads the saved file or falls back to st_Init. Defaults come first
     * because older save versions take the centre from them.
     */
    void st_FirstSetup(){
        st_getDefaultValue();
        if(!st_Load()){
            st_Init();
        }else{
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_Load_St_Sc), Toast.LENGTH_SHORT).show();
        }
        isSettingsInit = true;
    }

    /**
     * Derives the default centre, range and sensitivity from the tablet view's size and writes a
     * size summary into the settings page.
     */
    void st_getDefaultValue(){
        view_Tablet_Width = view_Tablet.getWidth();
        view_Tablet_Height = view_Tablet.getHeight();
        stdv_CenterX = String.valueOf(view_Tablet_Width/2);
        stdv_CenterY = String.valueOf(view_Tablet_Height/2);
        String st_des2 = getResources().getString(R.string.st_des2);
        String st_des2_ = getResources().getString(R.string.st_des2_);
        String st_des2_2 = getResources().getString(R.string.st_des2_2);
        // Three lines: tablet view size, window size, and half of (view width minus left column
        // width) with half the view height; with a 1600×1000 view and a 200 px column the last
        // line is 700:500.
        String description = st_des2+
                " "+ String.valueOf(view_Tablet_Width)+":"+String.valueOf(view_Tablet_Height)+"\n"+
                st_des2_+" "+String.valueOf(fullWidth)+":"+String.valueOf(fullHeight)+"\n"+
                st_des2_2+" "+String.valueOf(((view_Tablet_Width-leftButtonListWidth)/2))+":"+String.valueOf(view_Tablet_Height/2);
        textView_TabletSizeDescription.setText(description.toCharArray(), 0, description.length());

        // The default range is the view width, capped so that a 16:9 box fits the height: for
        // 2000×1000, 18000 > 16000, so the range becomes 1000*16/9 = 1777; for 1600×1000 it stays
        // 1600.
        int DEFAULT_RANGE_X = view_Tablet_Width, DEFAULT_RANGE_Y = view_Tablet_Height;
        if(DEFAULT_RANGE_X*STDV_RATIOY_INT>DEFAULT_RANGE_Y*STDV_RATIOX_INT)
            DEFAULT_RANGE_X = DEFAULT_RANGE_Y*STDV_RATIOX_INT/STDV_RATIOY_INT;
        stdv_RangeX = String.valueOf(DEFAULT_RANGE_X);
        // Integer division comes first, then /100.0: for a range of 1600, 96000/1600 = 60 gives
        // 0.6; for 1777, 96000/1777 = 54 gives 0.54.
        stdv_SensiX = stdv_SensiY = String.valueOf(96000/DEFAULT_RANGE_X/100.0);
    }

    /**
     * Resets the form to defaults with all three toggles off; the root code field is left
     * untouched.
     */
    void st_Init(){
        st_Spinner_Mode.setSelection(ST_MODE_ABS);
        st_Mode = ST_MODE_ABS;
        st_Button_Hovering.setText("OFF");
        st_IsHoverOn = false;
        st_Button_TouchEx.setText("OFF");
        st_IsTouchExOn = false;
        st_Button_PenEx.setText("OFF");
        st_IsPenExOn = false;
        st_EditText_CenterX.setText(stdv_CenterX);
        st_EditText_CenterY.setText(stdv_CenterY);
        st_EditText_RangeX.setText(stdv_RangeX);
        st_EditText_RatioX.setText(STDV_RATIOX);
        st_EditText_RatioY.setText(STDV_RATIOY);
        st_EditText_SensiX.setText(stdv_SensiX);
        st_EditText_SensiY.setText(stdv_SensiY);
        st_EditText_SensiAccel.setText(STDV_SENSIACCEL);
        st_EditText_ScrollSpeed.setText(STDV_SCROLLSPEED);
        st_EditText_ScrollBoost.setText(STDV_SCROLLBOOST);
        st_EditText_ScrollTokken.setText(STDV_SCROLLTOKKEN);
        st_EditText_ClickMTime.setText(STDV_CLICKMTIME);
        st_EditText_ClickMMove.setText(STDV_CLICKMMOVE);
        st_EditText_ReTouchMTime.setText(STDV_RETOUCHMTIME);
        st_EditText_ReTouchSensi.setText(STDV_RETOUCHSENSI);
    }

    /**
     * The temp file is the fallback because st_Save deletes the main file before renaming the temp
     * over it, so an interrupted save can leave only the temp.
     */
    boolean st_Load(){
        File file = new File(this.getFilesDir(), SAVEFILENAME);
        File tempFile = new File(this.getFilesDir(), TEMPSAVEFILENAME);
        if(st_Load(file))
            return true;
        else if(st_Load(tempFile))
            return true;
        else
            return false;
    }

    /**
     * Reads a saved settings file fully before touching the form, so a short or bad file returns
     * false and leaves the form unchanged. A 1.4 file has 21 lines: header, mode, three flags,
     * fifteen values and the root code. 1.3 drops the two extra flags (19 lines); 1.2 also drops
     * the root code (18). 1.0 and 1.1 have 18 lines, but their centre lines are replaced by
     * defaults.
     */
    boolean st_Load(File file){
        if(!file.isFile() || !file.canRead())
            return false;
        try {
            FileReader fr = new FileReader(file);

            String tempStr;
            String savefileVersion;
            int tempMode;
            boolean tempIsHoverOn;
            String tempCenterX,tempCenterY,tempRangeX,tempRatioX,tempRatioY,tempSensiX,tempSensiY,tempSensiAccel;
            String tempScrollSpeed,tempScrollBoost,tempScrollTokken;
            String tempClickMTime,tempClickMMove;
            String tempReTouchMTime, tempReTouchSensi;
            String tempRootCode;

            // The header doubles as the format selector for the optional fields below.
            savefileVersion = tempStr = readStrToFReader(fr);
            if(tempStr == null || !(tempStr.equals(SAVEFILEVERSION_1_0) ||
                    tempStr.equals(SAVEFILEVERSION_1_1) ||
                    tempStr.equals(SAVEFILEVERSION_1_2) ||
                    tempStr.equals(SAVEFILEVERSION_1_3) ||
                    tempStr.equals(SAVEFILEVERSION_1_4))){
                fr.close();
                return false;
            }

            tempStr = readStrToFReader(fr);
            if(tempStr == null){
                fr.close();
                return false;
            }
            // The mode must parse as an int and be one of the two mode constants; anything else
            // rejects the file.
            try {
                tempMode = Integer.parseInt(tempStr);
            }catch(NumberFormatException e){
                fr.close();
                return false;
            }
            if(!(tempMode==ST_MODE_ABS || tempMode==ST_MODE_RELP)){
                fr.close();
                return false;
            }

            tempStr = readStrToFReader(fr);
            if(tempStr == null){
                fr.close();
                return false;
            }
            // Boolean.parseBoolean gives true only for "true" in any case, so a damaged line reads
            // as false instead of failing.
            tempIsHoverOn = Boolean.parseBoolean(tempStr);

            // The touch and pen flags exist only in VERSION 1.4 files; older files get false.
            boolean tempIsTouchExOn = false;
            if(!(savefileVersion.equals(SAVEFILEVERSION_1_0) ||
                    savefileVersion.equals(SAVEFILEVERSION_1_1) ||
                    savefileVersion.equals(SAVEFILEVERSION_1_2) ||
                    savefileVersion.equals(SAVEFILEVERSION_1_3))){
                tempStr = readStrToFReader(fr);
                if(tempStr == null){
                    fr.close();
                    return false;
                }
                tempIsTouchExOn = Boolean.parseBoolean(tempStr);
            }

            boolean tempIsPenExOn = false;
            if(!(savefileVersion.equals(SAVEFILEVERSION_1_0) ||
                    savefileVersion.equals(SAVEFILEVERSION_1_1) ||
                    savefileVersion.equals(SAVEFILEVERSION_1_2) ||
                    savefileVersion.equals(SAVEFILEVERSION_1_3))){
                tempStr = readStrToFReader(fr);
                if(tempStr == null){
                    fr.close();
                    return false;
                }
                tempIsPenExOn = Boolean.parseBoolean(tempStr);
            }

            // The remaining values stay raw strings; they are checked only when st_Convert2Value
            // runs on Apply.
            tempCenterX = readStrToFReader(fr);
            if(tempCenterX == null){
                fr.close();
                return false;
            }
            tempCenterY = readStrToFReader(fr);
            if(tempCenterY == null){
                fr.close();
                return false;
            }
            tempRangeX = readStrToFReader(fr);
            if(tempRangeX == null){
                fr.close();
                return false;
            }
            tempRatioX = readStrToFReader(fr);
            if(tempRatioX == null){
                fr.close();
                return false;
            }
            tempRatioY = readStrToFReader(fr);
            if(tempRatioY == null){
                fr.close();
                return false;
            }
            tempSensiX = readStrToFReader(fr);
            if(tempSensiX == null){
                fr.close();
                return false;
            }
            tempSensiY = readStrToFReader(fr);
            if(tempSensiY == null){
                fr.close();
                return false;
            }
            tempSensiAccel = readStrToFReader(fr);
            if(tempSensiAccel == null){
                fr.close();
                return false;
            }
            tempScrollSpeed = readStrToFReader(fr);
            if(tempScrollSpeed == null){
                fr.close();
                return false;
            }
            tempScrollBoost = readStrToFReader(fr);
            if(tempScrollBoost == null){
                fr.close();
                return false;
            }
            tempScrollTokken = readStrToFReader(fr);
            if(tempScrollTokken == null){
                fr.close();
                return false;
            }
            tempClickMTime = readStrToFReader(fr);
            if(tempClickMTime == null){
                fr.close();
                return false;
            }
            tempClickMMove = readStrToFReader(fr);
            if(tempClickMMove == null){
                fr.close();
                return false;
            }
            tempReTouchMTime = readStrToFReader(fr);
            if(tempReTouchMTime == null){
                fr.close();
                return false;
            }
            tempReTouchSensi = readStrToFReader(fr);
            if(tempReTouchSensi == null){
                fr.close();
                return false;
            }

            // Root code lines start with VERSION 1.3; older files clear the field.
            if(savefileVersion.equals(SAVEFILEVERSION_1_0) ||
                    savefileVersion.equals(SAVEFILEVERSION_1_1) ||
                    savefileVersion.equals(SAVEFILEVERSION_1_2)){
                tempRootCode = "";
            }else{
                tempRootCode = readStrToFReader(fr);
                if(tempRootCode == null){
                    fr.close();
                    return false;
                }
            }

            // Closed before the form is changed, and on every early return above, so no reader
            // stays open.
            fr.close();

            st_Spinner_Mode.setSelection(tempMode);
            st_Mode =  tempMode;
            st_IsHoverOn = tempIsHoverOn;
            if(st_IsHoverOn){
                st_Button_Hovering.setText("ON");
            }else{
                st_Button_Hovering.setText("OFF");
            }
            st_IsTouchExOn = tempIsTouchExOn;
            if(st_IsTouchExOn){
                st_Button_TouchEx.setText("ON");
            }else{
                st_Button_TouchEx.setText("OFF");
            }
            st_IsPenExOn = tempIsPenExOn;
            if(st_IsPenExOn){
                st_Button_PenEx.setText("ON");
            }else{
                st_Button_PenEx.setText("OFF");
            }
            // 1.0 and 1.1 centres are read but replaced by defaults from the current view.
            if(savefileVersion.equals(SAVEFILEVERSION_1_0) ||
                    savefileVersion.equals(SAVEFILEVERSION_1_1)){
                st_EditText_CenterX.setText(stdv_CenterX);
                st_EditText_CenterY.setText(stdv_CenterY);
            }else{
                st_EditText_CenterX.setText(tempCenterX);
                st_EditText_CenterY.setText(tempCenterY);
            }
            st_EditText_RangeX.setText(tempRangeX);
            st_EditText_RatioX.setText(tempRatioX);
            st_EditText_RatioY.setText(tempRatioY);
            st_EditText_SensiX.setText(tempSensiX);
            st_EditText_SensiY.setText(tempSensiY);
            st_EditText_SensiAccel.setText(tempSensiAccel);
            st_EditText_ScrollSpeed.setText(tempScrollSpeed);
            st_EditText_ScrollBoost.setText(tempScrollBoost);
            st_EditText_ScrollTokken.setText(tempScrollTokken);
            st_EditText_ClickMTime.setText(tempClickMTime);
            st_EditText_ClickMMove.setText(tempClickMMove);
            st_EditText_ReTouchMTime.setText(tempReTouchMTime);
            st_EditText_ReTouchSensi.setText(tempReTouchSensi);
            st_EditText_RootCode.setText(tempRootCode);

            return true;
        }catch (FileNotFoundException e){
            return false;
        }catch(IOException e){
            return false;
        }
    }

    // Reads one line of at most 128 chars; null at end of file, on overflow or on error.
    String readStrToFReader(FileReader fr){
        if(fr==null)
            return null;
        char[] buffer = new char[128];
        int index = 0;
        try {
            // Example: "VERSION 1.4\n" returns "VERSION 1.4", and "\n" alone returns "". A final
            // line without a newline hits end of file and gives null, so every saved line needs
            // its newline.
            for(; index<buffer.length; index++){
                int read = fr.read();
                if(read == -1)
                    return null;
                char c = (char)read;
                if(c == '\n'){
                    if(index > 0)
                        return String.valueOf(buffer, 0, index);
                    return "";
                }
                buffer[index] = c;
            }
        } catch (IOException e) { }
        return null;
    }

    /**
     * Writes every form field as one line under the VERSION 1.4 header, in the order st_Load reads
     * them. Field text is written as typed, without checks.
     */
    boolean st_Save(){
        File file = new File(this.getFilesDir(), SAVEFILENAME);
        File tempFile = new File(this.getFilesDir(), TEMPSAVEFILENAME);
        FileWriter fw = null;
        try{
            // The temp file is rewritten from scratch; the main file stays intact until the write
            // has finished.
            tempFile.delete();
            tempFile.createNewFile();
            fw = new FileWriter(tempFile);
            fw.append(SAVEFILEVERSION_1_4+"\n");
            fw.append(st_Mode+"\n");
            fw.append(st_IsHoverOn+"\n");
            fw.append(st_IsTouchExOn+"\n");
            fw.append(st_IsPenExOn+"\n");
            fw.append(st_EditText_CenterX.getText().toString()+"\n");
            fw.append(st_EditText_CenterY.getText().toString()+"\n");
            fw.append(st_EditText_RangeX.getText().toString()+"\n");
            fw.append(st_EditText_RatioX.getText().toString()+"\n");
            fw.append(st_EditText_RatioY.getText().toString()+"\n");
            fw.append(st_EditText_SensiX.getText().toString()+"\n");
            fw.append(st_EditText_SensiY.getText().toString()+"\n");
            fw.append(st_EditText_SensiAccel.getText().toString()+"\n");
            fw.append(st_EditText_ScrollSpeed.getText().toString()+"\n");
            fw.append(st_EditText_ScrollBoost.getText().toString()+"\n");
            fw.append(st_EditText_ScrollTokken.getText().toString()+"\n");
            fw.append(st_EditText_ClickMTime.getText().toString()+"\n");
            fw.append(st_EditText_ClickMMove.getText().toString()+"\n");
            fw.append(st_EditText_ReTouchMTime.getText().toString()+"\n");
            fw.append(st_EditText_ReTouchSensi.getText().toString()+"\n");
            fw.append(st_EditText_RootCode.getText().toString()+"\n");
            fw.close();

            // The old main file is deleted, then the temp takes its name; if the rename does not
            // happen, st_Load still finds the temp.
            file.delete();
            tempFile.renameTo(file);

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_SaveSc), Toast.LENGTH_SHORT).show();
            return true;
        }catch(IOException e){
            if (fw != null)
                try {fw.close();} catch(IOException closeException) { }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_SaveFail), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Parses and checks the settings form into the st_ fields, stopping at the first bad field
     * with a toast naming it. Empty fields are refilled with their defaults, both in the form and
     * for parsing. Fields before the failing one keep their new values, so a failure can leave a
     * partial update.
     */
    boolean st_Convert2Value(){
        String tempStr;
        try{
            tempStr = st_EditText_CenterX.getText().toString();
            // Writing the default back into the field means Save afterwards stores it.
            if(tempStr.equals("")){
                tempStr = stdv_CenterX;
                st_EditText_CenterX.setText(tempStr);
            }
            int tempCenterX = Integer.parseInt(tempStr);
            if(tempCenterX <= 0){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_StInvalid)+
                        getResources().getString(R.string.st_P2_1), Toast.LENGTH_SHORT).show();
                return false;
            }

            tempStr = st_EditText_CenterY.getText().toString();
            if(tempStr.equals("")){
                tempStr = stdv_CenterY;
                st_EditText_CenterY.setText(tempStr);
            }
            int tempCenterY = Integer.parseInt(tempStr);
            if(tempCenterY <= 0){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_StInvalid)+
                        getResources().getString(R.string.st_P2_2), Toast.LENGTH_SHORT).show();
                return false;
            }

            tempStr = st_EditText_RangeX.getText().toString();
            if(tempStr.equals("")){
                tempStr = stdv_RangeX;
                st_EditText_RangeX.setText(tempStr);
            }
            int tempRangeX = Integer.parseInt(tempStr);
            // Only zero is rejected; a negative range passes and gives X2 < X1, which
            // st_DrawRegion swaps back for drawing.
            if(tempRangeX == 0){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_StInvalid)+
                        getResources().getString(R.string.st_P2_3), Toast.LENGTH_SHORT).show();
                return false;
            }

            tempStr = st_EditText_RatioX.getText().toString();
            if(tempStr.equals("")){
                tempStr = STDV_RATIOX;
                st_EditText_RatioX.setText(tempStr);
            }
            int ratioX = Integer.parseInt(tempStr);
            if(ratioX == 0){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_StInvalid)+
                        getResources().getString(R.string.st_P2_4), Toast.LENGTH_SHORT).show();
                return false;
            }

            tempStr = st_EditText_RatioY.getText().toString();
            if(tempStr.equals("")){
                tempStr = STDV_RATIOY;
                st_EditText_RatioY.setText(tempStr);
            }
            int ratioY = Integer.parseInt(tempStr);
            if(ratioY == 0){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_StInvalid)+
                        getResources().getString(R.string.st_P2_4), Toast.LENGTH_SHORT).show();
                return false;
            }
            // The Y range follows from the X range and ratio: 9*1600/16 = 900. The multiplication
            // runs first, so small ranges are not rounded to zero early.
            int tempRangeY = ratioY*tempRangeX/ratioX;

            // Example: centre 800,500 with a range of 1600 and ratio 16:9 gives X 0..1600 and Y
            // 50..950.
            st_InputX1 = tempCenterX-tempRangeX/2;
            st_InputX2 = st_InputX1+tempRangeX;
            st_InputY1 = tempCenterY-tempRangeY/2;
            st_InputY2 = st_InputY1+tempRangeY;

            tempStr = st_EditText_SensiX.getText().toString();
            if(tempStr.equals("")){
                tempStr = stdv_SensiX;
                st_EditText_SensiX.setText(tempStr);
            }
            // Sensitivity may be negative but not zero.
            st_SensiX = Double.parseDouble(tempStr);
            if(st_SensiX == 0){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_StInvalid)+
                        getResources().getString(R.string.st_P3_1), Toast.LENGTH_SHORT).show();
                return false;
            }

            tempStr = st_EditText_SensiY.getText().toString();
            if(tempStr.equals("")){
                tempStr = stdv_SensiY;
                st_EditText_SensiY.setText(tempStr);
            }
            st_SensiY = Double.parseDouble(tempStr);
            if(st_SensiY == 0){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_StInvalid)+
                        getResources().getString(R.string.st_P3_2), Toast.LENGTH_SHORT).show();
                return false;
            }

            tempStr = st_EditText_SensiAccel.getText().toString();
            if(tempStr.equals("")){
                tempStr = STDV_SENSIACCEL;
                st_EditText_SensiAccel.setText(tempStr);
            }
            st_SensiAccel = Double.parseDouble(tempStr);
            // Acceleration must be zero or more.
            if(st_SensiAccel<0){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_StInvalid)+
                        getResources().getString(R.string.st_P3_3), Toast.LENGTH_SHORT).show();
                return false;
            }

            tempStr = st_EditText_ScrollSpeed.getText().toString();
            if(tempStr.equals("")){
                tempStr = STDV_SCROLLSPEED;
                st_EditText_ScrollSpeed.setText(tempStr);
            }
            st_ScrollSpeed = Double.parseDouble(tempStr);
            if(st_ScrollSpeed==0){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_StInvalid)+
                        getResources().getString(R.string.st_P4_1), Toast.LENGTH_SHORT).show();
                return false;
            }

            tempStr = st_EditText_ScrollBoost.getText().toString();
            if(tempStr.equals("")){
                tempStr = STDV_SCROLLBOOST;
                st_EditText_ScrollBoost.setText(tempStr);
            }
            // Scroll boost takes any number, including zero and negatives.
            st_ScrollBoost = Double.parseDouble(tempStr);

            tempStr = st_EditText_ScrollTokken.getText().toString();
            if(tempStr.equals("")){
                tempStr = STDV_SCROLLTOKKEN;
                st_EditText_ScrollTokken.setText(tempStr);
            }
            // Tokken must be positive, click move positive, the two times zero or more, and
            // re-touch sensitivity non-zero.
            st_ScrollTokken = Integer.parseInt(tempStr);
            if(st_ScrollTokken<=0){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_StInvalid)+
                        getResources().getString(R.string.st_P4_3), Toast.LENGTH_SHORT).show();
                return false;
            }

            tempStr = st_EditText_ClickMTime.getText().toString();
            if(tempStr.equals("")){
                tempStr = STDV_CLICKMTIME;
                st_EditText_ClickMTime.setText(tempStr);
            }
            st_ClickMTime = Integer.parseInt(tempStr);
            if(st_ClickMTime<0){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_StInvalid)+
                        getResources().getString(R.string.st_P5_1), Toast.LENGTH_SHORT).show();
                return false;
            }

            tempStr = st_EditText_ClickMMove.getText().toString();
            if(tempStr.equals("")){
                tempStr = STDV_CLICKMMOVE;
                st_EditText_ClickMMove.setText(tempStr);
            }
            st_ClickMMove = Integer.parseInt(tempStr);
            if(st_ClickMMove<=0){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_StInvalid)+
                        getResources().getString(R.string.st_P5_2), Toast.LENGTH_SHORT).show();
                return false;
            }

            tempStr = st_EditText_ReTouchMTime.getText().toString();
            if(tempStr.equals("")){
                tempStr = STDV_RETOUCHMTIME;
                st_EditText_ReTouchMTime.setText(tempStr);
            }
            st_ReTouchMTime = Integer.parseInt(tempStr);
            if(st_ReTouchMTime<0){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_StInvalid)+
                        getResources().getString(R.string.st_P5_3), Toast.LENGTH_SHORT).show();
                return false;
            }

            tempStr = st_EditText_ReTouchSensi.getText().toString();
            if(tempStr.equals("")){
                tempStr = STDV_RETOUCHSENSI;
                st_EditText_ReTouchSensi.setText(tempStr);
            }
            st_ReTouchSensi = Double.parseDouble(tempStr);
            if(st_ReTouchSensi == 0){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_StInvalid)+
                        getResources().getString(R.string.st_P5_4), Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }catch(NumberFormatException e){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_StInvalid), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Validates the form and sends it over whichever link is up. In ADB mode it logs it instead,
     * and with no link it shows a toast. The mode labels are updated only after a successful send
     * or log. The region outline is redrawn in every case, even after a validation failure, from
     * whatever st_Input values are current.
     */
    void st_Apply(){
        if(st_Convert2Value()){
            // USB or UDP with ADB off; ADB mode is checked separately below.
            if((usbState && mOutputStream != null && usb_OC_ThreadOn || netState) && !adbState){
                try{
                    // The packet is 96 bytes: seven doubles (the first always 0), eight ints for
                    // times, tokken and region, one mode int, then three zero bytes and the
                    // command byte.
                    baos.reset();

                    // settings are written in reverse order, followed by the command byte
                    dos.writeDouble(0);
                    dos.writeDouble(st_ReTouchSensi);
                    dos.writeInt(st_ReTouchMTime);
                    dos.writeInt(st_ClickMMove);
                    dos.writeInt(st_ClickMTime);
                    dos.writeInt(st_ScrollTokken);
                    dos.writeDouble(st_ScrollBoost);
                    dos.writeDouble(st_ScrollSpeed);
                    dos.writeDouble(st_SensiAccel);
                    dos.writeDouble(st_SensiY);
                    dos.writeDouble(st_SensiX);

                    dos.writeInt(st_InputY2);
                    dos.writeInt(st_InputY1);
                    dos.writeInt(st_InputX2);
                    dos.writeInt(st_InputX1);
                    // Hover rides in bit 8 of the mode word: relative mode with hover gives 1 +
                    // 0x100 = 257.
                    dos.writeInt(st_Mode+ (st_IsHoverOn? 0x100:0));
                    dos.writeByte(0x00);
                    dos.writeByte(0x00);
                    dos.writeByte(0x00);
                    dos.writeByte(238); //INPUTSETTING

                    // With both flags set, USB wins; the same choice is made in every sender
                    // below.
                    if(usbState){
                        requestUsbOutput_CheckThread();
                    }else{
                        requestNetOutput();
                    }
                }catch (Exception e){
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                    return ;
                }
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_SendPC), Toast.LENGTH_SHORT).show();
                if(st_Mode ==ST_MODE_ABS){
                    button2.setText(R.string.lM_MODE_ABS);
                    textView_ADBEX_ModeToggle.setText(R.string.lM_MODE_ABS);
                }else{
                    button2.setText(R.string.lM_MODE_REL);
                    textView_ADBEX_ModeToggle.setText(R.string.lM_MODE_REL);
                }
            }else if(adbState){
                adbSettingsSend();
                if(st_Mode ==ST_MODE_ABS){
                    button2.setText(R.string.lM_MODE_ABS);
                    textView_ADBEX_ModeToggle.setText(R.string.lM_MODE_ABS);
                }else{
                    button2.setText(R.string.lM_MODE_REL);
                    textView_ADBEX_ModeToggle.setText(R.string.lM_MODE_REL);
                }
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_SendPC), Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_NotConnected), Toast.LENGTH_SHORT).show();
            }
        }

        // Drawn even without a link, so the outline shows the region before any connection.
        st_DrawRegion();
    }

    /**
     * Positions two full-size border views with margins so that they outline the input region on
     * the tablet view. The inner outline is inset by rBorderWidth. Example: a 1600×1000 view with
     * X 0..1600, Y 50..950 and rBorderWidth 4 gives outer margins 0,50,0,50 and inner margins
     * 4,54,4,54.
     */
    void st_DrawRegion(){
        int tempLMargin, tempTMargin,
                tempRMargin, tempBMargin, tempLMargin2, tempTMargin2, tempRMargin2, tempBMargin2;

        int tempInputX1 = st_InputX1,
            tempInputX2 = st_InputX2,
            tempInputY1 = st_InputY1,
            tempInputY2 = st_InputY2;
        // Corners are put in order first, so a negative range still gives positive margins.
        if(tempInputX2<tempInputX1){
            int dummy = tempInputX1;
            tempInputX1 = tempInputX2;
            tempInputX2 = dummy;
        }
        if(tempInputY2<tempInputY1){
            int dummy = tempInputY1;
            tempInputY1 = tempInputY2;
            tempInputY2 = dummy;
        }

        tempLMargin = tempInputX1;
        tempTMargin = tempInputY1;
        // Right and bottom margins are distances from the view's far edges.
        tempRMargin = view_Tablet_Width-tempInputX2;
        tempBMargin = view_Tablet_Height-tempInputY2;

        tempLMargin2 = tempLMargin+rBorderWidth;
        tempTMargin2 = tempTMargin+rBorderWidth;
        tempRMargin2 = tempRMargin+rBorderWidth;
        tempBMargin2 = tempBMargin+rBorderWidth;

        // Parts of the region beyond the view would give negative margins; these are clamped to 0,
        // so the outline stops at the view edge.
        if(tempLMargin<0) tempLMargin=0;
        if(tempTMargin<0) tempTMargin=0;
        if(tempRMargin<0) tempRMargin=0;
        if(tempBMargin<0) tempBMargin=0;
        if(tempLMargin2<0) tempLMargin2=0;
        if(tempTMargin2<0) tempTMargin2=0;
        if(tempRMargin2<0) tempRMargin2=0;
        if(tempBMargin2<0) tempBMargin2=0;


        FrameLayout.LayoutParams tempLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        tempLP.setMargins(tempLMargin, tempTMargin, tempRMargin, tempBMargin);
        view_RBorder1.setLayoutParams(tempLP);

        tempLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        tempLP.setMargins(tempLMargin2, tempTMargin2, tempRMargin2, tempBMargin2);
        view_RBorder2.setLayoutParams(tempLP);

        // The applied margins are kept in the region fields.
        regionLMargin = tempLMargin;
        regionTMargin = tempTMargin;
        regionRMargin = tempRMargin;
        regionBMargin = tempBMargin;
        regionLMargin2 = tempLMargin2;
        regionTMargin2 = tempTMargin2;
        regionRMargin2 = tempRMargin2;
        regionBMargin2 = tempBMargin2;
    }

    /**
     * Set in onCreate and used again to inflate layouts there.
     */
    LayoutInflater layoutInflater;

    /**
     * Indexed [row][column] by key id; the key id is 100*row + column.
     */
    KeyView[][] keyViewList;
    boolean keyboardViewState = false;
    /**
     * Latched modifier states, flipped on each press in keyboardDown.
     */
    boolean keyCtrlState = false, keyShiftState = false, keyAltState = false;
    /**
     * Whether the numeric keypad mapping is active; keyboardDown flips it on KEY_NUMPADTOGGLE.
     */
    boolean numpadState = false;

    /**
     * Builds the on-screen keyboard in code: seven weighted rows of key cells inside the keyboard
     * container, with a fixed gap after row 1. Every KeyView reports presses to keyboardDown and
     * keyboardUp with its id. It runs once, on the first keyboard request, after the main
     * container has been measured.
     */
    public void inflateKeyboard(){
        LinearLayout container = linearLayout_KeyboardContainer;
        int cWidth, cHeight;
        cWidth = linearLayout_MainContainer.getWidth();
        cHeight = linearLayout_MainContainer.getHeight();
        KeyViewEvent keyViewEvent;
        // The array has KEYBOARD_VNUM rows, but only rows 0 to 6 get views; row 7 only holds
        // aliases set further down, and needs at least 15 slots.
        keyViewList = new KeyView[KeyView.KEYBOARD_VNUM][];
        for(int hArrayIndex =0; hArrayIndex<keyViewList.length;hArrayIndex++){
            keyViewList[hArrayIndex] = new KeyView[KeyView.KEYBOARD_HNUM[hArrayIndex]];
        }
        // Margin around each key cell is 1% of the container height, 10 px at a height of 1000.
        final int line_margin = 1*cHeight/100;
        // Seven visible rows; their weights split the height left after the fixed-height divider.
        LinearLayout[] lArray = new LinearLayout[7];

        keyViewEvent = new KeyViewEvent() {
            @Override
            public void keyDown(int id) {
                keyboardDown(id);
            }

            @Override
            public void keyUp(int id) {
                keyboardUp(id);
            }
        };

        for(int lArrayIndex = 0; lArrayIndex<lArray.length;lArrayIndex++){
            lArray[lArrayIndex] = new LinearLayout(this);
            // Rows 0 and 1 weigh 0.75 and the rest 1.0, so together they take 1.5 of 6.5 weight
            // units.
            LinearLayout.LayoutParams newLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    lArrayIndex<2?0.75f:1.0f
            );
            lArray[lArrayIndex].setLayoutParams(newLP);

            lArray[lArrayIndex].setOrientation(LinearLayout.HORIZONTAL);
            container.addView(lArray[lArrayIndex]);

            for(int hArrayIndex =0; hArrayIndex<KeyView.KEYBOARD_HNUM[lArrayIndex];hArrayIndex++){
                FrameLayout cFL = new FrameLayout(this);

                LinearLayout.LayoutParams tempLP;
                // Some cells are wider than the default weight of 1: the ends of row 3 (1.2), the
                // ends of row 4 (1.4), the first cell of row 5 (2.0) and cell 3 of row 6 (8.0).
                if(lArrayIndex==3&&(hArrayIndex==0||hArrayIndex==KeyView.KEYBOARD_HNUM[3]-1)){
                    tempLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.2f);
                }
                else if(lArrayIndex==4&&(hArrayIndex==0||hArrayIndex==KeyView.KEYBOARD_HNUM[4]-1)){
                    tempLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.4f);
                }
                else if(lArrayIndex==5&&hArrayIndex==0){
                    tempLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);
                }
                else if(lArrayIndex==6&&hArrayIndex==3){
                    tempLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 8.0f);
                }
                else{
                    tempLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                }
                tempLP.setMargins(line_margin, line_margin, line_margin, line_margin);
                cFL.setLayoutParams(tempLP);
                lArray[lArrayIndex].addView(cFL);

                TextView cTV, cTV2;
                View touchView;

                // The blocks rows 2-3 columns 1-10, row 4 columns 1-9 and row 5 columns 1-7 get a
                // large label, a small top-right label and a touch overlay. All other keys get one
                // smaller label and pass null for both.
                if((lArrayIndex==2&&1<=hArrayIndex&&hArrayIndex<=10) ||
                        (lArrayIndex==3&&1<=hArrayIndex&&hArrayIndex<=10) ||
                        (lArrayIndex==4&&1<=hArrayIndex&&hArrayIndex<=9) ||
                        (lArrayIndex==5&&1<=hArrayIndex&&hArrayIndex<=7)){
                    cTV = new TextView(this);
                    cTV.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    ));
                    // Text sizes are raw pixels scaled from the container height: height/17 for
                    // the main label and height/35 for the others, so 58.8 and 28.6 px at a height
                    // of 1000.
                    cTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, cHeight/17.0f);
                    cFL.addView(cTV);

                    cTV2 = new TextView(this);
                    FrameLayout.LayoutParams newFLLP = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                    newFLLP.setMargins(0, cHeight/140, cHeight/140, 0);
                    newFLLP.gravity = Gravity.TOP|Gravity.RIGHT;
                    cTV2.setLayoutParams(newFLLP);
                    cTV2.setTextSize(TypedValue.COMPLEX_UNIT_PX, cHeight/35.0f);
                    cFL.addView(cTV2);

                    touchView = new View(this);
                    touchView.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    ));
                    cFL.addView(touchView);
                }
                else{
                    cTV = new TextView(this);
                    cTV.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    ));
                    cTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, cHeight/35.0f);
                    cFL.addView(cTV);

                    cTV2 = null;
                    touchView = null;
                }
                // Example: row 3, column 5 gets id 305; keyboardDown decodes it with /100 and
                // %100. A row with 100 or more keys would break this.
                keyViewList[lArrayIndex][hArrayIndex] = new KeyView(
                        cTV, cTV2, touchView,
                        100 * lArrayIndex + hArrayIndex,
                        keyViewEvent,
                        0xffffffff, 0xffa0a0a0);
            }

        }

        View equalDiv = new View(this);
        // The divider goes in at child index 2, between rows 1 and 2, and gets cHeight/40 pixels
        // (25 at a height of 1000).
        equalDiv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cHeight/40, 0));
        container.addView(equalDiv, 2);

        // row 7 aliases the keys that act as the numeric keypad
        keyViewList[7][0] = keyViewList[5][2];
        keyViewList[7][1] = keyViewList[4][1];
        keyViewList[7][2] = keyViewList[4][2];
        keyViewList[7][3] = keyViewList[4][3];
        keyViewList[7][4] = keyViewList[3][1];
        keyViewList[7][5] = keyViewList[3][2];
        keyViewList[7][6] = keyViewList[3][3];
        keyViewList[7][7] = keyViewList[2][1];
        keyViewList[7][8] = keyViewList[2][2];
        keyViewList[7][9] = keyViewList[2][3];
        keyViewList[7][10] = keyViewList[2][4];
        keyViewList[7][11] = keyViewList[3][4];
        keyViewList[7][12] = keyViewList[4][4];
        keyViewList[7][13] = keyViewList[5][4];
        keyViewList[7][14] = keyViewList[5][3];

        // These keys get fixed background colours, passed to changeBgColor with true; the same
        // pink, 0xffffc0c0, marks a latched modifier or the numpad toggle when on.
        keyViewList[4][4].changeBgColor(0xffe0e0ff, true);
        keyViewList[4][7].changeBgColor(0xffe0e0ff, true);
        keyViewList[6][3].changeBgColor(0xfffff0f0, true);
        keyViewList[4][12].changeBgColor(0xffffc0c0, true);
        keyViewList[5][11].changeBgColor(0xffffffc0, true);
        keyViewList[6][6].changeBgColor(0xffffffc0, true);
        keyViewList[6][7].changeBgColor(0xffffffc0, true);
        keyViewList[6][5].changeBgColor(0xffffffc0, true);
        keyViewList[6][4].changeBgColor(0xffffc0c0, true);

    }

    /**
     * Handles a key press: the numpad toggle, backspace repeat, latched modifiers or a plain
     * PRESSKEY packet. Ids must decode to a valid [row][column], because the colour and repeat
     * state are looked up that way.
     */
    public void keyboardDown(int id){
        // Example: id 305 gives xCod 3, yCod 5, i.e. row 3, column 5.
        int xCod = id/100, yCod = id%100;

        // KEY_NUMPADTOGGLE only switches the numpad mapping and is never sent. Turning it on
        // renumbers the row 7 aliases to KEY_NUMPAD0 + index. Turning it off restores
        // 100 * row + column for rows 2 to 5, columns 1 to 4.
        if(id==KeyView.KEY_NUMPADTOGGLE){
            if(numpadState){
                numpadState = false;
                keyViewList[xCod][yCod].changeBgColor(0xffffffff, true);
                // This loop covers every alias target, since all fifteen sit in rows 2 to 5,
                // columns 1 to 4.
                for(int i = 2; i<=5; i++){
                    for(int j = 1; j<=4; j++){
                        keyViewList[i][j].changeID(100*i+j);
                    }
                }
            }else{
                numpadState = true;
                keyViewList[xCod][yCod].changeBgColor(0xffffc0c0, true);
                // Row 7 order sets the new ids: slot 0 ([5][2]) becomes KEY_NUMPAD0, slot 1
                // ([4][1]) KEY_NUMPAD0+1, and so on to slot 14.
                for(int i = 0; i<KeyView.KEYBOARD_HNUM[7]; i++){
                    keyViewList[7][i].changeID(KeyView.KEY_NUMPAD0+i);
                }
            }
            return;
        }

        // Only KEY_BACKSPACE repeats. While it is held, one message follows after
        // LOOPSEND_RECOGTIME, then one every LOOPSEND_INTERVAL; the state flag keeps this to one
        // chain per key.
        if(id==KeyView.KEY_BACKSPACE){
            if(keyViewList[xCod][yCod].getLoopSendMsgState()==false){
                keyViewList[xCod][yCod].setLoopSendMsgState(true);
                Message newMsg = mainThreadHandler.obtainMessage();
                newMsg.arg1 = MSG_LOOPSEND;
                newMsg.arg2 = id;

                mainThreadHandler.sendMessageDelayed(newMsg, LOOPSEND_RECOGTIME);
            }
        }

        // Backspace repeat is scheduled above even when no link is up; packets below need USB with
        // stream and watchdog, or UDP.
        if(usbState && mOutputStream != null && usb_OC_ThreadOn || netState){
            // Ctrl, Shift and Alt latch. Each press flips the state and sends PRESSKEY or
            // RELEASEKEY, and their key-up sends nothing. Example: two taps on Ctrl send PRESSKEY
            // KEY_CTRL, then RELEASEKEY KEY_CTRL.
            if(id==KeyView.KEY_CTRL || id==KeyView.KEY_SHIFT || id==KeyView.KEY_ALT){
                boolean modifierOff = false;
                if(id==KeyView.KEY_CTRL){
                    if(keyCtrlState==false){
                        keyCtrlState = true;
                        modifierOff = false;
                    }else{
                        keyCtrlState = false;
                        modifierOff = true;
                    }
                }
                else if(id==KeyView.KEY_SHIFT){
                    if(keyShiftState==false){
                        keyShiftState = true;
                        modifierOff = false;
                    }else{
                        keyShiftState = false;
                        modifierOff = true;
                    }
                }
                else {
                    if(keyAltState==false){
                        keyAltState = true;
                        modifierOff = false;
                    }else{
                        keyAltState = false;
                        modifierOff = true;
                    }
                }
                if(modifierOff){
                    keyViewList[xCod][yCod].changeBgColor(0xffffffff, true);
                }else{
                    keyViewList[xCod][yCod].changeBgColor(0xffffc0c0, true);
                }
                // Key packets are 12 bytes: a zero int, the key id int, three zero bytes and the
                // command byte.
                try {
                    baos.reset();
                    dos.writeInt(0);//Rev
                    dos.writeInt(id);
                    dos.writeByte(0x00);
                    dos.writeByte(0x00);
                    dos.writeByte(0x00);
                    dos.writeByte(modifierOff?242:241);//RELEASEKEY or PRESSKEY

                    if(usbState){
                        requestUsbOutput_CheckThread();
                    }else{
                        requestNetOutput();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
            else{
                try {
                    baos.reset();
                    dos.writeInt(0);//Rev
                    dos.writeInt(id);
                    dos.writeByte(0x00);
                    dos.writeByte(0x00);
                    dos.writeByte(0x00);
                    dos.writeByte(241);//PRESSKEY

                    if(usbState){
                        requestUsbOutput_CheckThread();
                    }else{
                        requestNetOutput();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Handles a key release. It starts the key's colour fade and sends RELEASEKEY for every key
     * except the three latched modifiers, whose release was already sent by their second press.
     */
    public void keyboardUp(int id){
        int xCod = id/100, yCod = id%100;

        // The numpad toggle has no release packet and no colour fade.
        if(id==KeyView.KEY_NUMPADTOGGLE)return;

        // One fade chain per key; the KeyView flag stops a second chain from starting while one is
        // queued.
        if(keyViewList[xCod][yCod].getKeyOffMsgState()==false){
            keyViewList[xCod][yCod].setKeyOffMsgState(true);
            Message newMsg = mainThreadHandler.obtainMessage();
            newMsg.arg1 = MSG_KEYOFFCOLOR_UPDATE;
            newMsg.arg2 = id;

            mainThreadHandler.sendMessageDelayed(newMsg, KEYBOARD_FRAMETIME);
        }

        // The colour fade runs without a link; only the packet needs one.
        if((usbState && mOutputStream != null && usb_OC_ThreadOn || netState)&&(id!=KeyView.KEY_CTRL && id!=KeyView.KEY_SHIFT && id!=KeyView.KEY_ALT)){
            try {
                baos.reset();
                dos.writeInt(0);//Rev
                dos.writeInt(id);
                dos.writeByte(0x00);
                dos.writeByte(0x00);
                dos.writeByte(0x00);
                dos.writeByte(242);//RELEASEKEY

                if(usbState){
                    requestUsbOutput_CheckThread();
                }else{
                    requestNetOutput();
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Steps a released key's colour back, one frame every KEYBOARD_FRAMETIME, for as long as
     * processKeyOffColor returns true. The state flag is cleared when the chain ends so a later
     * release can start a new one.
     */
    public void handleMsg_Keyboard(Message msg){
        if(msg.arg1==MSG_KEYOFFCOLOR_UPDATE){
            int xCod = msg.arg2/100, yCod = msg.arg2%100;

            // While paused, the chain ends at once: the key's stored background is applied and its
            // flag cleared.
            if(activityPaused){
                keyViewList[xCod][yCod].bgColorToView();
                keyViewList[xCod][yCod].setKeyOffMsgState(false);
                return ;
            }
            if(keyViewList[xCod][yCod].processKeyOffColor()){
                Message newMsg = mainThreadHandler.obtainMessage();
                newMsg.arg1 = MSG_KEYOFFCOLOR_UPDATE;
                newMsg.arg2 = msg.arg2;

                mainThreadHandler.sendMessageDelayed(newMsg, KEYBOARD_FRAMETIME);
            }else{
                keyViewList[xCod][yCod].setKeyOffMsgState(false);
            }
        }
    }

    /**
     * Repeats a held key. Each message sends PRESSKEY only if the key is still down and has been
     * held longer than LOOPSEND_RECOGTIME, then queues the next message LOOPSEND_INTERVAL later.
     * Releasing the key or pausing ends the chain and clears its flag.
     */
    public void handleMsg_LoopSend(Message msg){
        if(msg.arg1==MSG_LOOPSEND){
            int xCod = msg.arg2/100, yCod = msg.arg2%100;

            if(activityPaused){
                keyViewList[xCod][yCod].setLoopSendMsgState(false);
                return ;
            }
            if(keyViewList[xCod][yCod].getIsPressed()){
                KeyView kv = keyViewList[xCod][yCod];
                // The test is strictly greater, so the message landing right at 400 ms may send
                // nothing and only reschedule; later ones at about 480, 560 ms and so on each send
                // one press.
                if((int)(SystemClock.elapsedRealtime() - kv.getKeyDownTime())>LOOPSEND_RECOGTIME){
                    if((usbState && mOutputStream != null && usb_OC_ThreadOn || netState)){
                        try {
                            baos.reset();
                            dos.writeInt(0);//Rev
                            dos.writeInt(msg.arg2);
                            dos.writeByte(0x00);
                            dos.writeByte(0x00);
                            dos.writeByte(0x00);
                            dos.writeByte(241);//PRESSKEY

                            if(usbState){
                                requestUsbOutput_CheckThread();
                            }else{
                                requestNetOutput();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                Message newMsg = mainThreadHandler.obtainMessage();
                newMsg.arg1 = MSG_LOOPSEND;
                newMsg.arg2 = msg.arg2;

                mainThreadHandler.sendMessageDelayed(newMsg, LOOPSEND_INTERVAL);
            }else{
                keyViewList[xCod][yCod].setLoopSendMsgState(false);
            }
        }
    }

    /**
     * Private action for the PendingIntent that carries the user's answer to the permission
     * request back to mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION =
            "kr.co.zalradex.pc_communication.USB_PERMISSION";
    private UsbManager mUsbManager;
    private PendingIntent mPermissionIntent;
    /**
     * Set while a permission request is outstanding so repeated openAccessory calls ask only once;
     * both sides use the receiver object as the lock.
     */
    private boolean mPermissionRequestPending;

    /**
     * Remembered even when permission is missing, so the receiver can retry it after the user
     * grants access.
     */
    UsbAccessory mAccessory = null;
    ParcelFileDescriptor pFileDescriptor;
    FileDescriptor mFileDescriptor;
    FileInputStream mInputStream;
    FileOutputStream mOutputStream;

    /**
     * Handles the permission answer, accessory attach and accessory detach. Attach and detach
     * broadcasts carry the accessory as an extra. A detach while USB is connected restarts the
     * whole app.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Inside this anonymous receiver, `this` is the receiver, the same object
                // openAccessory locks around the pending flag.
                synchronized (this) {
                    if (mAccessory != null) {
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            openAccessory(mAccessory);
                        } else {
                            Log.d(TAG, "permission denied for accessory " + mAccessory);
                        }
                    }else{
                        Log.d(TAG, "mAccessory is null");
                    }
                    // The pending flag is cleared whatever the answer, so the next openAccessory
                    // may ask again.
                    mPermissionRequestPending = false;
                }
            }
            else if(UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)){
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                openAccessory(accessory);
            }
            else if(UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)){
                if(usbState){
                    // restart the app with an error notice when the cable is pulled mid-connection
                    Intent intent_sub = new Intent(thisMainActivity, MainActivity.class);
                    // The new instance starts in a fresh task with the detach error extra, and its
                    // onCreate finishes this one.
                    intent_sub.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    intent_sub.putExtra(ERROR_USB_DETACHED_WHILE_CONNECTION, 1);
                    startActivity(intent_sub);
                    try {
                        // The short sleep gives the new activity time to launch before this
                        // process ends.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    System.exit(0);
                }else{
                    // When no link is open, a detach toast is shown only if the detached accessory
                    // equals the one remembered.
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                    if(accessory != null){
                        if(accessory.equals(mAccessory)){
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.tt_UsbDetached),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    };

    /**
     * Link flags: at most one of adbState, usbState and netState is meant to be set, which the
     * left-column buttons enforce by checking the others first.
     */
    boolean adbState = false;
    boolean adbExState = false;
    boolean usbState  = false;
    boolean netState  = false;
    /**
     * UDP state, set by openNet and cleared by closeNet; outPacket is rebuilt for every datagram.
     */
    DatagramSocket datagramSocket = null;
    InetAddress serverAddress = null;
    DatagramPacket outPacket = null;
    int serverPort = 49502;
    Thread netThread = null;
    /**
     * isNetThreadOn keeps the sender loop alive, and isNetThreadWork marks a packet waiting to be
     * sent or being sent.
     */
    boolean isNetThreadOn = false, isNetThreadWork = false;
    /**
     * In milliseconds: how long a UDP send may take, the USB watchdog period, and the idle sleep
     * of the sender thread, which interrupts cut short.
     */
    final static int DEFAULT_NETTHREAD_TIMEOUT = 1000,
    DEFAULT_CHECKTHREAD_TIMEOUT = 500,
    DEFAULT_THREAD_WAIT = 60000;

    /**
     * Resolves the address, opens a UDP socket, starts the sender thread, updates the Wi-Fi button
     * and sends the current settings. Failure shows one toast and leaves netState false if the
     * socket could not be opened.
     */
    public void openNet(String newIp, int newPort){
        try {
            serverAddress = InetAddress.getByName(newIp);
            serverPort = newPort;
            // The local socket is bound to the same port number as the destination port.
            datagramSocket = new DatagramSocket(serverPort);
            netState = true;

            netThreadStart();

            button3.setText(R.string.lM_WIFI_ON);
            button3.setTextColor(0xffff4040);

            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.tt_WIFI_Sc_IP)+"["+newIp+" : "+newPort+"]", Toast.LENGTH_SHORT).show();
            // Sending the settings right after connecting means the PC gets the input region
            // before the first touch.
            st_Apply();
        } catch (SocketException e) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.tt_WIFI_Fail), Toast.LENGTH_SHORT).show();
        } catch (UnknownHostException e) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.tt_WIFI_Fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops the sender first, so no datagram is in flight when the socket closes; the closed toast
     * shows only if a socket was open.
     */
    public void closeNet(){
        netThreadStop();

        if(netState && datagramSocket != null){
            datagramSocket.close();
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.tt_WIFI_Close), Toast.LENGTH_SHORT).show();
        }
        netState = false;
        datagramSocket = null;
        serverAddress = null;
        button3.setText(R.string.lM_WIFI);
        button3.setTextColor(0xff000000);
    }

    /**
     * Stops any earlier sender before creating a new one, so one sender runs at a time; the flag
     * is raised before start so the loop does not exit on its first check.
     */
    public void netThreadStart(){
        netThreadStop();
        netThread = new Thread(new Runnable() {
            public void run() {
                netThreadRun();
            }
        });
        isNetThreadOn = true;
        netThread.start();
    }

    /**
     * Clears the run flag and interrupts the sender, which wakes from its sleep, sees the flag and
     * returns; join is retried after every interrupt until the thread has ended.
     */
    public void netThreadStop(){
        if(isNetThreadOn && netThread != null){
            isNetThreadOn = false;
            netThread.interrupt();
            while(true){
                try {
                    netThread.join();
                    break;
                } catch (InterruptedException e) {
                }
            }
        }
        netThread = null;
        isNetThreadOn = false;
        isNetThreadWork = false;
    }

    // Hands the buffered packet to the network thread; restarts the app if it isn't sent in time.
    public boolean requestNetOutput(){
        // Runs on the main thread right after a builder has filled baos. It flags the work, wakes
        // the sender, then waits up to DEFAULT_NETTHREAD_TIMEOUT; the sender's interrupt of
        // mainThread ends the wait early. If the flag is still set afterwards, the app restarts
        // with ERROR_NET_SEND_FAILED. The call does nothing without an open link and running
        // sender, or while a send is still flagged.
        if(netState && isNetThreadOn && !isNetThreadWork){
            isNetThreadWork = true;
            netThread.interrupt();
            try {
                // The InterruptedException here is the normal wake-up from netThreadRun, not an
                // error.
                netThread.join(DEFAULT_NETTHREAD_TIMEOUT);
            } catch (InterruptedException e) {}
            // The flag is read under the lock the sender clears it under; for example a send still
            // busy after 1000 ms leaves it true and causes the restart.
            synchronized (this){
                if(isNetThreadWork){
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    intent.putExtra(ERROR_NET_SEND_FAILED, 1);
                    startActivity(intent);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    System.exit(0);
                }
            }
        }
        // Always false; callers ignore the result.
        return false;
    }

    /**
     * Sender loop: it idles in a long sleep that only an interrupt cuts short, then either exits
     * or sends the buffered packet. It then clears the work flag and interrupts the waiting main
     * thread. An interrupt with no work flagged just loops back to sleep.
     */
    public void netThreadRun(){
        while(true){
            try {
                Thread.sleep(DEFAULT_THREAD_WAIT);
            } catch (InterruptedException e) {
            }

            // The exit check comes before the work check, so a stop request never sends a packet.
            if(!isNetThreadOn){
                return ;
            }

            if(!isNetThreadWork)
                continue;

            // baos is read while the main thread is blocked in join, so the buffer does not change
            // during the copy.
            byte buffer[] = baos.toByteArray();
            outPacket = new DatagramPacket(buffer, buffer.length, serverAddress, serverPort);
            try {
                // Send failures are dropped; the flag is still cleared below, so a failed send
                // does not trigger the restart.
                datagramSocket.send(outPacket);
            } catch (IOException e) {
            } catch (NullPointerException e){
            }
            synchronized (this){
                isNetThreadWork = false;
            }
            // Ends the main thread's join at once rather than after the full timeout.
            mainThread.interrupt();
        }
    }

    /**
     * Called from onResume, so mainThread is the UI thread that later blocks in requestNetOutput.
     */
    void updateMainThread(){
        synchronized (this){
            mainThread = Thread.currentThread();
        }
    }



    /**
     * Sends tablet surface touches as down, move and up packets with view coordinates, while USB
     * or UDP is up. In ADB mode neither flag is set, so nothing is sent here.
     */
    void tablet_Touch(MotionEvent event){
        if(usbState && mOutputStream != null && usb_OC_ThreadOn || netState){
            int action = event.getActionMasked();
            int index = event.getActionIndex();
            float x,y;

            // Only events whose action index is 0 pass: a second finger landing or lifting is
            // dropped, while MOVE, whose index is always 0, still reports the first pointer.
            if(index != 0){
                return;
            }

            x=event.getX(index);
            y=event.getY(index);

            // CANCEL is sent as an up, so the PC never sees a touch left down.
            switch(action){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    tablet_Touch_Down(x,y);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    tablet_Touch_Up(x,y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    tablet_Touch_Move(x,y);
                    break;
            }
        }
    }

    /**
     * Enter, move and exit all send the same hover-move packet with the pointer position.
     */
    void tablet_Hover(MotionEvent event){
        if(usbState && mOutputStream != null && usb_OC_ThreadOn || netState){
            int action = event.getActionMasked();
            int index = event.getActionIndex();
            float x,y;

            if(index != 0){
                return;
            }

            x=event.getX(index);
            y=event.getY(index);

            switch(action){
                case MotionEvent.ACTION_HOVER_ENTER:
                case MotionEvent.ACTION_HOVER_EXIT:
                case MotionEvent.ACTION_HOVER_MOVE:
                    tablet_Hover_Move(x,y);
                    break;
            }
        }
    }

    /**
     * No pointer-index filter here, so any finger landing on or leaving the button view sends a
     * down or an up.
     */
    void tablet_LButton(MotionEvent event){
        if(usbState && mOutputStream != null && usb_OC_ThreadOn || netState){
            int action = event.getActionMasked();

            switch(action){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    tablet_LButtonDown();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    tablet_LButtonUp();
                    break;
            }
        }
    }

    /**
     * Used by both right-button views; each press and release sends its own packet.
     */
    void tablet_RButton(MotionEvent event){
        if(usbState && mOutputStream != null && usb_OC_ThreadOn || netState){
            int action = event.getActionMasked();

            switch(action){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    tablet_RButtonDown();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    tablet_RButtonUp();
                    break;
            }
        }
    }

    void tablet_MButton(MotionEvent event){
        if(usbState && mOutputStream != null && usb_OC_ThreadOn || netState){
            int action = event.getActionMasked();

            switch(action){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    tablet_MButtonDown();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    tablet_MButtonUp();
                    break;
            }
        }
    }

    /**
     * Same flow as tablet_Touch, but with the scroll strip's own three commands.
     */
    void tablet_Scroll(MotionEvent event){
        if(usbState && mOutputStream != null && usb_OC_ThreadOn || netState){
            int action = event.getActionMasked();
            int index = event.getActionIndex();
            float x,y;

            if(index != 0){
                return;
            }

            x=event.getX(index);
            y=event.getY(index);

            switch(action){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    tablet_Scroll_Down(x,y);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    tablet_Scroll_Up(x,y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    tablet_Scroll_Move(x,y);
                    break;
            }
        }
    }

    /**
     * One shared packet buffer: every builder resets it before writing, so each send carries only
     * its own packet. Closed in onDestroy.
     */
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    /**
     * Touch packets are 12 bytes: float x, float y, three zero bytes and the command byte; a touch
     * at (120.5, 300.0) sends those two floats and 16 last. Errors are dropped quietly.
     */
    void tablet_Touch_Down(float x, float y){
        try {
            baos.reset();
            dos.writeFloat(x);
            dos.writeFloat(y);
            dos.writeByte(0x00);
            dos.writeByte(0x00);
            dos.writeByte(0x00);
            dos.writeByte(16);//TABLETDOWN

            if(usbState){
                requestUsbOutput_CheckThread();
            }else{
                requestNetOutput();
            }
        } catch (Exception e) { }
    }

    void tablet_Touch_Move(float x, float y){
        try {
            baos.reset();
            dos.writeFloat(x);
            dos.writeFloat(y);
            dos.writeByte(0x00);
            dos.writeByte(0x00);
            dos.writeByte(0x00);
            dos.writeByte(48);//TABLETMOVE

            if(usbState){
                requestUsbOutput_CheckThread();
            }else{
                requestNetOutput();
            }
        } catch (Exception e) { }
    }

    void tablet_Touch_Up(float x, float y){
        try {
            baos.reset();
            dos.writeFloat(x);
            dos.writeFloat(y);
            dos.writeByte(0x00);
            dos.writeByte(0x00);
            dos.writeByte(0x00);
            dos.writeByte(32);//TABLETUP

            if(usbState){
                requestUsbOutput_CheckThread();
            }else{
                requestNetOutput();
            }
        } catch (Exception e) { }
    }

    /**
     * Hover packets use the touch layout with command 64, whatever the hover action was.
     */
    void tablet_Hover_Move(float x, float y){
        try {
            baos.reset();
            dos.writeFloat(x);
            dos.writeFloat(y);
            dos.writeByte(0x00);
            dos.writeByte(0x00);
            dos.writeByte(0x00);
            dos.writeByte(64);//TABLETHOVER

            if(usbState){
                requestUsbOutput_CheckThread();
            }else{
                requestNetOutput();
            }
        } catch (Exception e) { }
    }

    /**
     * Mouse-button packets are two zero ints and four flag bytes, one per button position: left,
     * right, middle, then a last byte that stays 0. A press writes 1 and a release 2 in the
     * button's own byte.
     */
    void tablet_LButtonDown(){
        try {
            baos.reset();
            dos.writeInt(0);
            dos.writeInt(0);
            dos.writeByte(0x01);//LBDOWN
            dos.writeByte(0x00);
            dos.writeByte(0x00);
            dos.writeByte(0x00);

            if(usbState){
                requestUsbOutput_CheckThread();
            }else{
                requestNetOutput();
            }
        } catch (Exception e) { }
    }

    void tablet_LButtonUp(){
        try {
            baos.reset();
            dos.writeInt(0);
            dos.writeInt(0);
            dos.writeByte(0x02);//LBUP
            dos.writeByte(0x00);
            dos.writeByte(0x00);
            dos.writeByte(0x00);

            if(usbState){
                requestUsbOutput_CheckThread();
            }else{
                requestNetOutput();
            }
        } catch (Exception e) { }
    }

    void tablet_RButtonDown(){
        try {
            baos.reset();
            dos.writeInt(0);
            dos.writeInt(0);
            dos.writeByte(0x00);
            // Right button uses the second flag byte.
            dos.writeByte(0x01);//RBDOWN
            dos.writeByte(0x00);
            dos.writeByte(0x00);

            if(usbState){
                requestUsbOutput_CheckThread();
            }else{
                requestNetOutput();
            }
        } catch (Exception e) { }
    }

    void tablet_RButtonUp(){
        try {
            baos.reset();
            dos.writeInt(0);
            dos.writeInt(0);
            dos.writeByte(0x00);
            dos.writeByte(0x02);//RBUP
            dos.writeByte(0x00);
            dos.writeByte(0x00);

            if(usbState){
                requestUsbOutput_CheckThread();
            }else{
                requestNetOutput();
            }
        } catch (Exception e) { }
    }

    void tablet_MButtonDown(){
        try {
            baos.reset();
            dos.writeInt(0);
            dos.writeInt(0);
            dos.writeByte(0x00);
            dos.writeByte(0x00);
            // Middle button uses the third flag byte.
            dos.writeByte(0x01);//MBDOWN
            dos.writeByte(0x00);

            if(usbState){
                requestUsbOutput_CheckThread();
            }else{
                requestNetOutput();
            }
        } catch (Exception e) { }
    }

    void tablet_MButtonUp(){
        try {
            baos.reset();
            dos.writeInt(0);
            dos.writeInt(0);
            dos.writeByte(0x00);
            dos.writeByte(0x00);
            dos.writeByte(0x02);//MBUP
            dos.writeByte(0x00);

            if(usbState){
                requestUsbOutput_CheckThread();
            }else{
                requestNetOutput();
            }
        } catch (Exception e) { }
    }

    /**
     * Scroll packets use the touch layout; commands 1, 3 and 2 mark down, move and up.
     */
    void tablet_Scroll_Down(float x, float y){
        try {
            baos.reset();
            dos.writeFloat(x);
            dos.writeFloat(y);
            dos.writeByte(0x00);
            dos.writeByte(0x00);
            dos.writeByte(0x00);
            dos.writeByte(1);//SCROLLDOWN

            if(usbState){
                requestUsbOutput_CheckThread();
            }else{
                requestNetOutput();
            }
        } catch (Exception e) { }
    }

    void tablet_Scroll_Move(float x, float y){
        try {
            baos.reset();
            dos.writeFloat(x);
            dos.writeFloat(y);
            dos.writeByte(0x00);
            dos.writeByte(0x00);
            dos.writeByte(0x00);
            dos.writeByte(3);//SCROLLMOVE

            if(usbState){
                requestUsbOutput_CheckThread();
            }else{
                requestNetOutput();
            }
        } catch (Exception e) { }
    }

    void tablet_Scroll_Up(float x, float y){
        try {
            baos.reset();
            dos.writeFloat(x);
            dos.writeFloat(y);
            dos.writeByte(0x00);
            dos.writeByte(0x00);
            dos.writeByte(0x00);
            dos.writeByte(2);//SCROLLUP

            if(usbState){
                requestUsbOutput_CheckThread();
            }else{
                requestNetOutput();
            }
        } catch (Exception e) { }
    }

    /**
     * Stores the new mode and sends it: as a logcat line in ADB mode, otherwise as a MODECHANGE
     * packet. Callers update the spinner and labels themselves.
     */
    void sendMode(int nMode){
        if(adbState){
            st_Mode = nMode;
            adbModeSend(nMode);
        }else{
            try {
                baos.reset();
                dos.writeInt(0);//Rev
                // The assignment runs first, then 0x10000 is added: relative mode is written as
                // 0x10001 (65537), absolute as 0x10000.
                dos.writeInt(0x10000+(st_Mode=nMode));
                dos.writeByte(0x00);
                dos.writeByte(0x00);
                dos.writeByte(0x00);
                dos.writeByte(255); //MODECHANGE

                if(usbState){
                    requestUsbOutput_CheckThread();
                }else{
                    requestNetOutput();
                }
            } catch (Exception e) { }
        }
    }

    /**
     * The ADB-ex back control leaves ADB-ex mode on a first touch-down, restoring the left buttons
     * and sending both extra flags as off.
     */
    void onTouch_ADBEX_Back(MotionEvent me){
        int meAction = me.getActionMasked(), meIndex = me.getActionIndex();
        int toolType = me.getToolType(meIndex);

        if(meAction == MotionEvent.ACTION_DOWN){
            // A finger counts only while touch-ex is off, a stylus only while pen-ex is off; any
            // other tool type is ignored.
            if(toolType == MotionEvent.TOOL_TYPE_FINGER&&!st_IsTouchExOn ||
            toolType == MotionEvent.TOOL_TYPE_STYLUS&&!st_IsPenExOn){
                adbExState = false;
                adbEx_setButtonState();
                adbExModeSend(false, false);
            }
        }
    }

    /**
     * Toggles the mode from inside ADB-ex mode, with the same tool filter as the back control.
     */
    void onTouch_ADBEX_ModeToggle(MotionEvent me){
        int meAction = me.getActionMasked(), meIndex = me.getActionIndex();
        int toolType = me.getToolType(meIndex);

        if(meAction == MotionEvent.ACTION_DOWN) {
            if (toolType == MotionEvent.TOOL_TYPE_FINGER && !st_IsTouchExOn ||
                    toolType == MotionEvent.TOOL_TYPE_STYLUS && !st_IsPenExOn) {
                if (st_Mode == ST_MODE_ABS) {
                    st_Spinner_Mode.setSelection(ST_MODE_RELP);
                    button2.setText(R.string.lM_MODE_REL);
                    textView_ADBEX_ModeToggle.setText(R.string.lM_MODE_REL);
                    sendMode(ST_MODE_RELP);
                } else {
                    st_Spinner_Mode.setSelection(ST_MODE_ABS);
                    button2.setText(R.string.lM_MODE_ABS);
                    textView_ADBEX_ModeToggle.setText(R.string.lM_MODE_ABS);
                    sendMode(ST_MODE_ABS);
                }
            }
        }
    }

    /**
     * Shows either the six left buttons with their spacer or the two ADB-ex controls, never both,
     * depending on adbExState.
     */
    void adbEx_setButtonState(){
        if(adbExState){
            linearLayout_LBListUpMargin.setVisibility(View.GONE);
            button1.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
            button3.setVisibility(View.GONE);
            button4.setVisibility(View.GONE);
            button_ADB.setVisibility(View.GONE);
            button5.setVisibility(View.GONE);
            frameLayout_ADBEX_Back.setVisibility(View.VISIBLE);
            frameLayout_ADBEX_ModeToggle.setVisibility(View.VISIBLE);
        }else{
            linearLayout_LBListUpMargin.setVisibility(View.VISIBLE);
            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button3.setVisibility(View.VISIBLE);
            button4.setVisibility(View.VISIBLE);
            button_ADB.setVisibility(View.VISIBLE);
            button5.setVisibility(View.VISIBLE);
            frameLayout_ADBEX_Back.setVisibility(View.GONE);
            frameLayout_ADBEX_ModeToggle.setVisibility(View.GONE);
        }
    }

    /**
     * The ADB messages are plain text, with values joined straight onto their names: for example
     * "modeChanged1", "focusChanged0" or "orientationChanged1".
     */
    void adbModeSend(int mode){
        adbSendLogI("modeChanged"+mode);
    }

    void adbFocusChanged(boolean hasFocus){
        adbSendLogI("focusChanged"+(hasFocus? 1:0));
    }

    /**
     * Example line: "deviceInfo fullWidth2400 fullHeight1080 ...", one name-value pair per space.
     */
    void adbDeviceInfoSend(){
        adbSendLogI("deviceInfo "+
                "fullWidth"+fullWidth+" "+
                "fullHeight"+fullHeight+" "+
                "deviceFullWidth"+deviceFullWidth+" "+
                "deviceFullHeight"+deviceFullHeight+" "+
                "leftButtonListWidth"+leftButtonListWidth+" "+
                "tabletFunctionWidth"+tabletFunctionWidth
        );
    }

    /**
     * Sent as "exOnInfo1:0" for touch on and pen off.
     */
    void adbExModeSend(boolean touchExOn, boolean penExOn){
        adbSendLogI("exOnInfo"+(touchExOn? 1:0)+":"+(penExOn? 1:0));
    }

    void adbDeviceOrientationSend(boolean isReversed){
        adbSendLogI("orientationChanged"+(isReversed? 1:0));
    }

    /**
     * Same values as the binary settings packet, as name-value pairs, minus the packet's padding
     * double.
     */
    void adbSettingsSend(){
        adbSendLogI("settings"+
                " st_Mode"+st_Mode+
                " st_IsHoverOn"+(st_IsHoverOn? 1:0)+
                " st_InputX1"+st_InputX1+
                " st_InputX2"+st_InputX2+
                " st_InputY1"+st_InputY1+
                " st_InputY2"+st_InputY2+
                " st_SensiX"+st_SensiX+
                " st_SensiY"+st_SensiY+
                " st_SensiAccel"+st_SensiAccel+
                " st_ScrollSpeed"+st_ScrollSpeed+
                " st_ScrollBoost"+st_ScrollBoost+
                " st_ScrollTokken"+st_ScrollTokken+
                " st_ClickMTime"+st_ClickMTime+
                " st_ClickMMove"+st_ClickMMove+
                " st_ReTouchMTime"+st_ReTouchMTime+
                " st_ReTouchSensi"+st_ReTouchSensi
        );    }

    // In ADB mode, the PC side reads these messages from logcat.
    void adbSendLogI(String s){
        // Info level, so the line still shows when debug output is filtered out.
        Log.i(ADB_LOGI_TAG, s);
    }



    /**
     * Watchdog state shared under this activity's lock: MainWork is set during a USB write, and
     * Toggle is raised by a check that found a write in progress.
     */
    Thread usb_OC_Thread = null;
    boolean usb_OC_ThreadOn = false;
    boolean usb_OC_MainWork = false;
    boolean usb_OC_Toggle = false;
    // Watchdog: restarts the app if a USB write stays blocked across two checks.
    private void usb_OC_ThreadRun(){
        // Wakes every DEFAULT_CHECKTHREAD_TIMEOUT. A write seen at one check raises Toggle; if the
        // next check still finds that write running, the loop breaks to restart the app. A write
        // that hangs is thus caught 500 to 1000 ms after it began.
        boolean errorFlag;
        boolean interrupted;
        while(true){
            errorFlag = false;
            interrupted = false;
            try {
                Thread.sleep(DEFAULT_CHECKTHREAD_TIMEOUT);
            } catch (InterruptedException e) {
                interrupted = true;
            }

            // Checked after every wake, so a stop request ends the loop before any check.
            if(!usb_OC_ThreadOn){
                break;
            }

            // An interrupt while the run flag is still set skips this check and starts a new 500
            // ms wait.
            if(interrupted){
                continue;
            }

            // Example: a check at 0 ms finds a write and raises Toggle; if the write ends at 300
            // ms, Toggle is cleared, but if it is still running at 500 ms, errorFlag is set.
            synchronized (this){
                if(usb_OC_MainWork){
                    if(usb_OC_Toggle){
                        errorFlag = true;
                        break;
                    }

                    usb_OC_Toggle = true;
                }
            }
        }

        // The restart uses the same pattern as the other failures: new task, error extra, short
        // sleep, process exit.
        if(errorFlag){
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.putExtra(ERROR_NOT_RESPOND, 1);
            startActivity(intent);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            System.exit(0);
        }
    }

    /**
     * Writes baos to the accessory stream on the calling thread, with MainWork raised for the
     * watchdog while the write runs. Write errors and a missing stream are dropped. It always
     * returns true.
     */
    boolean requestUsbOutput_CheckThread(){
        synchronized (this){
            usb_OC_MainWork = true;
        }
        try {
            mOutputStream.write(baos.toByteArray());
        } catch (IOException e) {
        } catch (NullPointerException e){
        }
        // Clearing Toggle here means a raised Toggle always belongs to a write still in progress.
        synchronized (this){
            usb_OC_MainWork = false;
            usb_OC_Toggle = false;
        }

        return true;
    }

    /**
     * Opens a USB accessory link: it closes any open link, checks the accessory's manufacturer and
     * model strings, and asks for permission if it is missing. With permission it opens the
     * streams, starts the watchdog, updates the USB button and sends the settings. False means
     * nothing was opened, including while the permission answer is awaited.
     */
    boolean openAccessory(UsbAccessory accessory){
        closeAccessory();

        if(accessory == null) {
            return false;
        }
        if (!accessory.getManufacturer().equals("PCHost_Lumy")){
            return false;
        }
        if (!accessory.getModel().equals("PCHost1")){
            return false;
        }

        mAccessory = accessory;
        // The permission path returns false; the broadcast answer calls this method again with
        // mAccessory.
        if (mUsbManager.hasPermission(mAccessory)) {
            pFileDescriptor = mUsbManager.openAccessory(mAccessory);
            if (pFileDescriptor != null) {
                mFileDescriptor = pFileDescriptor.getFileDescriptor();
                mInputStream = new FileInputStream(mFileDescriptor);
                mOutputStream = new FileOutputStream(mFileDescriptor);
                usbState = true;
                usb_OC_ThreadStart();
                Log.d(TAG, "accessory opened");

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_UsbConnected), Toast.LENGTH_SHORT).show();
                button4.setText(R.string.lM_USB_ON);
                button4.setTextColor(0xffff4040);

                st_Apply();
            }else{
                return false;
            }
        }else {
            // Only one request is outstanding at a time; the receiver clears the pending flag when
            // the answer arrives.
            synchronized (mUsbReceiver) {
                if (!mPermissionRequestPending) {
                    mUsbManager.requestPermission(mAccessory,
                            mPermissionIntent);
                    mPermissionRequestPending = true;
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Clears usbState first, then closes the descriptor, drops the streams and stops the watchdog.
     * The USB button is reset even when no link was open.
     */
    void closeAccessory(){
        if(usbState){
            usbState = false;
            try {
                if(pFileDescriptor!=null)
                    pFileDescriptor.close();
            } catch (IOException e) {
            } finally {
                pFileDescriptor = null;
                mFileDescriptor = null;
                mInputStream = null;
                mOutputStream = null;
            }

            // The watchdog is stopped after the streams are gone, and its stop resets MainWork and
            // Toggle.
            usb_OC_ThreadStop();

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.tt_UsbClose), Toast.LENGTH_SHORT).show();
        }
        button4.setText(R.string.lM_USB);
        button4.setTextColor(0xff000000);
    }

    /**
     * Stops any earlier watchdog first so only one runs; the run flag is raised before start.
     */
    void usb_OC_ThreadStart(){
        usb_OC_ThreadStop();
        usb_OC_Thread = new Thread(new Runnable() {
            public void run() {
                usb_OC_ThreadRun();
            }
        });
        usb_OC_ThreadOn = true;
        usb_OC_Thread.start();
    }

    /**
     * Same stop pattern as netThreadStop: clear the flag, interrupt, and retry join until the
     * thread ends, then reset every watchdog flag.
     */
    void usb_OC_ThreadStop(){
        if(usb_OC_ThreadOn && usb_OC_Thread != null){
            usb_OC_ThreadOn = false;
            usb_OC_Thread.interrupt();
            while(true){
                try {
                    usb_OC_Thread.join();
                    break;
                } catch (InterruptedException e) {}
            }
        }
        usb_OC_ThreadOn = false;
        usb_OC_Thread = null;
        usb_OC_MainWork = false;
        usb_OC_Toggle = false;
    }

    /**
     * As a static nested class it has no hidden outer reference; the activity is reached only
     * through mainActivity, which it drops once the activity is destroyed.
     */
    static class MyHandler extends Handler {
        MainActivity mainActivity;

        public MyHandler(MainActivity mainActivity){
            this.mainActivity = mainActivity;
        }

        @Override
        public void handleMessage(Message msg) {
            // After destruction every queued message is passed to the base handler unprocessed, so
            // pending fade and repeat chains stop.
            if(mainActivity == null || mainActivity.activityDestroyed){
                mainActivity = null;
                super.handleMessage(msg);
                return ;
            }
            // Both handlers get every message; each acts only on its own arg1 kind.
            mainActivity.handleMsg_Keyboard(msg);
            mainActivity.handleMsg_LoopSend(msg);
            super.handleMessage(msg);
        }
    }

}
