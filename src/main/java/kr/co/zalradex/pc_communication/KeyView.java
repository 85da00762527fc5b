/*
 * Turns a TextView, with an optional second label and an optional separate touch area, into one
 * key of an on-screen keyboard. A key ID encodes its row as id/100 and its column as id%100, and
 * those two numbers pick the key's text from keyStrList and keySubStrList. The touch listener
 * records the press state and timestamps and forwards presses and releases to KeyViewEvent. After
 * a release, the caller polls processKeyOffColor, which fades the background from the pressed
 * colour back to bgColor.
 */
package kr.co.zalradex.pc_communication;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class KeyView {
	/**
	 * Each ID is row*100 + column and must name an existing slot in the label tables, e.g.
	 * KEY_ENTER 412 gives row 4, column 12, label "ENTER".
	 */
	public static final int
		KEY_NUMPADTOGGLE	= 0,
		KEY_NUMLOCK			= 1,
		KEY_PRTSC			= 2,
		KEY_SYSRQ			= 3,
		KEY_PAUSE			= 4,
		KEY_BREAK			= 5,
		KEY_INSERT			= 6,
		KEY_DELETE			= 7,
		KEY_HOME			= 8,
		KEY_END				= 9,
		KEY_PGUP			= 10,
		KEY_PGDOWN			= 11,
		
		// System
		KEY_ESC				= 100,
		KEY_F1				= 101,
		KEY_F2				= 102,
		KEY_F3				= 103,
		KEY_F4				= 104,
		KEY_F5				= 105,
		KEY_F6				= 106,
		KEY_F7				= 107,
		KEY_F8				= 108,
		KEY_F9				= 109,
		KEY_F10				= 110,
		KEY_F11				= 111,
		KEY_F12				= 112,
		
		// Number
		KEY_TILDE			= 200,
		KEY_NUM1			= 201,
		KEY_NUM2			= 202,
		KEY_NUM3			= 203,
		KEY_NUM4			= 204,
		KEY_NUM5			= 205,
		KEY_NUM6			= 206,
		KEY_NUM7			= 207,
		KEY_NUM8			= 208,
		KEY_NUM9			= 209,
		KEY_NUM0			= 210,
		KEY_MINUS			= 211,
		KEY_PLUS			= 212,
		KEY_BACKSPACE		= 213,
		
		// Letters
		KEY_TAB				= 300,
		KEY_Q				= 301,
		KEY_W				= 302,
		KEY_E				= 303,
		KEY_R				= 304,
		KEY_T				= 305,
		KEY_Y				= 306,
		KEY_U				= 307,
		KEY_I				= 308,
		KEY_O				= 309,
		KEY_P				= 310,
		KEY_O_BRAKET		= 311,
		KEY_C_BRAKET		= 312,
		KEY_VBAR			= 313,
		
		KEY_CAPS			= 400,
		KEY_A				= 401,
		KEY_S				= 402,
		KEY_D				= 403,
		KEY_F				= 404,
		KEY_G				= 405,
		KEY_H				= 406,
		KEY_J				= 407,
		KEY_K				= 408,
		KEY_L				= 409,
		KEY_COLON			= 410,
		KEY_UPDOT			= 411,
		KEY_ENTER			= 412,
		
		KEY_SHIFT			= 500,
		KEY_Z				= 501,
		KEY_X				= 502,
		KEY_C				= 503,
		KEY_V				= 504,
		KEY_B				= 505,
		KEY_N				= 506,
		KEY_M				= 507,
		KEY_SEMIDOT			= 508,
		KEY_DOT				= 509,
		KEY_SLASH			= 510,
		KEY_UP				= 511,
		KEY_HANJA			= 512,
		
		// etc
		KEY_CTRL			= 600,
		KEY_WIN				= 601,
		KEY_ALT				= 602,
		KEY_SPACE			= 603,
		KEY_LANGU			= 604,
		KEY_LEFT			= 605,
		KEY_DOWN			= 606,
		KEY_RIGHT			= 607,
		
		// Numpad2
		KEY_NUMPAD0			= 700,
		KEY_NUMPAD1			= 701,
		KEY_NUMPAD2			= 702,
		KEY_NUMPAD3			= 703,
		KEY_NUMPAD4			= 704,
		KEY_NUMPAD5			= 705,
		KEY_NUMPAD6			= 706,
		KEY_NUMPAD7			= 707,
		KEY_NUMPAD8			= 708,
		KEY_NUMPAD9			= 709,
		KEY_NUMPAD_DIVIDE	= 710,
		KEY_NUMPAD_MULTI	= 711,
		KEY_NUMPAD_MINUS	= 712,
		KEY_NUMPAD_PLUS		= 713,
		KEY_NUMPAD_DOT		= 714;
	
	/**
	 * Number of rows in the label tables.
	 */
	public static final int KEYBOARD_VNUM = 8;
	
	/**
	 * Key count for each row, equal to the length of the matching keyStrList row, e.g. row 6 holds
	 * 8 keys.
	 */
	public static final int[] KEYBOARD_HNUM = {12, 13, 14, 14, 13, 13, 8, 15};
	
	/**
	 * Main label for each key, indexed [row][column]; "\n" puts a label on two lines.
	 */
	public static final String[][] keyStrList = {
		{"NUM\nTOG", "NUM\nLOCK", "PRTSC", "", "PAUSE", "BREAK", "INS", "DEL",
		"HOME", "END", "PGUP", "PGDN"},

		{"ESC", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12"},
		
		{"~\n`", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "-\n_", "+\n=", "BACKS"},
		
		{"TAB", "Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P", "{\n[", "}\n]", "|\n\\"},
		
		{"CAPS", "A", "S", "D", "F", "G", "H", "J", "K", "L", ":\n;", "\"\n'", "ENTER"},
		
		{"SHIFT", "Z", "X", "C", "V", "B", "N", "M", "<\n,", ">\n.", "?\n/", "UP", "HANJA"},
		
		{"CTRL", "WIN", "ALT", "SPACE", "ENG\nHAN", "LEFT", "DOWN", "RIGHT"},
		
		{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "/", "*", "-", "+", "."}
		};

	/**
	 * Secondary label for each slot, shown in subTextView when one is given; an empty string shows
	 * nothing.
	 */
	public static final String[][] keySubStrList = {
		{"", "", "", "", "", "", "", "", "", "", "", ""},
		{"", "", "", "", "", "", "", "", "", "", "", "", ""},
		{"", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "", "", ""},
		{"", "\u3142", "\u3148", "\u3137", "\u3131", "\u3145", "\u315b", "\u3155", "\u3151", "\u3150", "\u3154", "", "", ""},
		{"", "\u3141", "\u3134", "\u3147", "\u3139", "\u314e", "\u3157", "\u3153", "\u314f", "\u3163", "", "", ""},
		{"", "\u314b", "\u314c", "\u314a", "\u314d", "\u3160", "\u315c", "\u3161", "", "", "", "", ""},
		{"", "", "", "", "", "", "", "", "", "", "", "", ""},
		{"INS", "END", "D", "PGDN", "L", "", "R", "HOME", "U", "PGUP", "", "", "", "", "DEL"}
	};
	
	/**
	 * Fade duration in milliseconds; it is static, so every key shares it.
	 */
	public static int keyOffColorBackTime = 500;
	
	public TextView mainTextView;
	public TextView subTextView;
	public View touchView;
	/**
	 * Set true on down and false on up or cancel; while true, processKeyOffColor does nothing.
	 */
	boolean press_State = false;
	/**
	 * Only stored and returned through the setter and getter below.
	 */
	boolean keyOffMsgState = false;
	boolean loopSendMsgState = false;
	public int keyID;
	public KeyViewEvent keyViewEvent;
	/**
	 * Colour last applied to mainTextView; processKeyOffColor compares it with bgColor to tell
	 * whether a fade is still pending.
	 */
	int curBgColor;
	int bgColor;
	int pressedBgColor;
	
	/**
	 * Both times come from SystemClock.elapsedRealtime, in milliseconds.
	 */
	long keyDownTimeValue;
	long keyOffTimeValue;
	
	public KeyView(TextView mainTextView, TextView subTextView, View touchView, int id, KeyViewEvent event)
	{
		this(mainTextView, subTextView, touchView, id, event, Color.WHITE);
	}
	
	public KeyView(TextView mainTextView, TextView subTextView, View touchView, int id, KeyViewEvent event, int defaultColor)
	{
		this(mainTextView, subTextView, touchView, id, event, defaultColor, 0xffc0c0c0);
	}
	
	/**
	 * The shorter constructors chain here with white and 0xffc0c0c0 as defaults; init needs every
	 * field set first.
	 */
	public KeyView(TextView mainTextView, TextView subTextView, View touchView, int id, KeyViewEvent event, int defaultColor, int pressedColor)
	{
		this.touchView = touchView;
		this.mainTextView = mainTextView;
		this.subTextView = subTextView;
		keyID = id;
		keyViewEvent = event;
		curBgColor = defaultColor;
		bgColor = curBgColor;
		pressedBgColor = pressedColor;
		init();
	}
	
	public void init()
	{
		View.OnTouchListener onTouch = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Masked actions make a second finger's POINTER_DOWN and POINTER_UP count as a
				// press and a release.
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						press_State = true;
						// The pressed colour applies at once; only the release fades.
						mainTextView.setBackgroundColor(curBgColor = pressedBgColor);
						keyDownTimeValue = SystemClock.elapsedRealtime();
						keyViewEvent.keyDown(keyID);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
					case MotionEvent.ACTION_CANCEL:
						press_State = false;
						// Marks the start of the fade; the colour is left as it is for
						// processKeyOffColor to restore.
						keyOffTimeValue = SystemClock.elapsedRealtime();
						keyViewEvent.keyUp(keyID);
						break;
				}
				// Returning true consumes the DOWN, so the view keeps getting the later UP or
				// CANCEL events.
				return true;
			}
		};
		// With a touchView, touches land on it, and it is made transparent so the label stays
		// visible.
		if(touchView == null)
			mainTextView.setOnTouchListener(onTouch);
		else{
			touchView.setBackgroundColor(Color.TRANSPARENT);
			touchView.setOnTouchListener(onTouch);
		}
		mainTextView.setBackgroundColor(curBgColor);
		mainTextView.setTextColor(Color.BLACK);
		mainTextView.setGravity(Gravity.CENTER);
		// An ID outside the tables throws ArrayIndexOutOfBoundsException.
		mainTextView.setText(keyStrList[keyID/100][keyID%100]);
		if(subTextView != null)
		{
			subTextView.setBackgroundColor(Color.TRANSPARENT);
			subTextView.setTextColor(Color.BLACK);
			subTextView.setGravity(Gravity.CENTER);
			subTextView.setText(keySubStrList[keyID/100][keyID%100]);
		}
	}
	
	/**
	 * Only the labels change; the listener reads keyID when it fires, so later events report the
	 * new ID.
	 */
	public void changeID(int id)
	{
		keyID = id;
		mainTextView.setText(keyStrList[keyID/100][keyID%100]);
		if(subTextView != null)
			subTextView.setText(keySubStrList[keyID/100][keyID%100]);
	}
	
	/**
	 * With updateView false, the next processKeyOffColor call sees curBgColor differ from bgColor
	 * and fades toward the new colour.
	 */
	public void changeBgColor(int color, boolean updateView)
	{
		bgColor = color;
		if(updateView)
			bgColorToView();
	}
	
	public void changePressedBgColor(int color)
	{
		pressedBgColor = color;
	}
	
	/**
	 * Setting curBgColor to bgColor ends any pending fade.
	 */
	public void bgColorToView()
	{
		mainTextView.setBackgroundColor(curBgColor = bgColor);
	}
	
	/**
	 * Returns true while a fade step was applied, and false when the key is pressed, already
	 * settled, or just snapped back. Example: 250 ms after release with a 500 ms duration, the
	 * ratio is 0.5, giving the midpoint colour. A negative elapsed time or one past the duration
	 * snaps straight to bgColor.
	 */
	public boolean processKeyOffColor()
	{
		if(!press_State && curBgColor != bgColor)
		{
			int calculatedOffTime = (int)(SystemClock.elapsedRealtime() - keyOffTimeValue);
			if(calculatedOffTime < 0 || keyOffColorBackTime < calculatedOffTime)
			{
				bgColorToView();
				return false;
			}
			mainTextView.setBackgroundColor(curBgColor = gradationColor(pressedBgColor, bgColor, (double)calculatedOffTime / keyOffColorBackTime));
			return true;
		}
		return false;
	}
 
 	public void setKeyOffMsgState(boolean state)
	{
		keyOffMsgState = state;
	}
	
	public void setLoopSendMsgState(boolean state)
	{
		loopSendMsgState = state;
	}
	
	public TextView getMainTextView()
	{
		return mainTextView;
	}
    
	public int getBgColor()
	{
		return bgColor;
	}
	
	public int getCurBgColor()
	{
		return curBgColor;
	}
	
	public boolean getIsPressed()
	{
		return press_State;
	}
	
	public long getKeyDownTime()
	{
		return keyDownTimeValue;
	}
	
	public boolean getKeyOffMsgState()
	{
		return keyOffMsgState;
	}
	
	public boolean getLoopSendMsgState()
	{
		return loopSendMsgState;
	}
	
	/**
	 * Blends linearly per ARGB channel; ratios below 0 or above 1 return the endpoint. Example:
	 * 0xffc0c0c0 to 0xffffffff at 0.5 gives 192 + (int)(63*0.5) = 223 per colour channel, so
	 * 0xffdfdfdf.
	 */
	public static int gradationColor(int srcColor, int dstColor, double changeRatio)
	{
		if(changeRatio < 0)
			return srcColor;
		if(changeRatio > 1)
			return dstColor;
		
		// The unsigned shift keeps alpha in 0..255 instead of going negative when the top bit is
		// set.
		int
			srcA = (0xFF000000 & srcColor) >>> 24,
			srcR = (0x00FF0000 & srcColor) >>> 16,
			srcG = (0x0000FF00 & srcColor) >>> 8,
			srcB = (0x000000FF & srcColor),
			
			dstA = (0xFF000000 & dstColor) >>> 24,
			dstR = (0x00FF0000 & dstColor) >>> 16,
			dstG = (0x0000FF00 & dstColor) >>> 8,
			dstB = (0x000000FF & dstColor);
		
		// Each channel lies between its source and target values, so it stays within 0..255; the
		// cast truncates toward zero.
		return ((srcA + (int)((dstA - srcA) * changeRatio)) << 24) |
			((srcR + (int)((dstR - srcR) * changeRatio)) << 16) |
			((srcG + (int)((dstG - srcG) * changeRatio)) << 8) |
			(srcB + (int)((dstB - srcB) * changeRatio));
	}
	
	
}
