/*
 * Draws a keyboard skin bitmap, and in portrait views an optional background bitmap, then turns
 * touches and D-pad input on the skin into key events for the activity. onDraw picks the skin's
 * on-screen rectangle and stores it in drawLeft, drawTop, drawWidth and drawHeight. onTouchEvent
 * reads those fields to map each pointer back into skin pixels and find the keys under it, so
 * touches are ignored until the view has drawn once. Held keys are kept in a set that is compared
 * with the keys touched now, and ACTION_DOWN or ACTION_UP with FLAG_SOFT_KEYBOARD is sent only for
 * keys that changed. When navigation is on, onKeyDown moves a selected key to the nearest key in
 * the pressed direction and presses it on centre or A, while setSkin chooses both the bitmap and
 * which of the four key tables applies.
 */
package com.dalbenor.emulib;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Iterator;

/**
 * A full-screen view whose own enabled flag, kept apart from View's, hides the skin and stops
 * touch and key handling while it is off.
 */
class VirtualKeyboard extends View {

	
	/**
	 * One key rectangle in unscaled skin bitmap pixels, tagged with the Android key code it sends.
	 */
	private class Key {
		public int code;
		public int x;
		public int y;
		public int width;
		public int height;

		public Key(int code, int x, int y, int width, int height) {
			this.code = code;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		// Squared gap between the two key rectangles (0 on an axis where they overlap)
		int distanceSquared(Key other) {
			// dx stays 0 when the horizontal spans overlap, so keys in one column differ only by
			// their vertical gap. Example: this key spans x 59..89 and other spans 96..126; 89 <=
			// 96 gives dx = 96 - 89 = 7.
			int dx = 0;
			int dy = 0;
			
			if (other.x + other.width <= x) {
				dx = x - (other.x + other.width);
			}
			else if (x + width <= other.x) {
				dx = other.x - (x + width);
			}
						
			if (other.y + other.height <= y) {
				dy = y - (other.y + other.height);
			}
			else if (y + height <= other.y) {
				dy = other.y - (y + height);
			}
			
			// Example: gaps of 7 and 4 give 49 + 16 = 65. Squares are compared and never rooted,
			// because only the order of distances matters.
			return (dx * dx) + (dy * dy);
		}

	}

	/**
	 * Entries are code, left, top, width, height in skin pixels. Array order matters: keys[0]
	 * becomes the first selected key, and on equal distances navigation keeps the earlier entry.
	 */
	private final Key[] layoutColem = {
		new Key(KeyEvent.KEYCODE_1, 5, 5, 50, 50),
		new Key(KeyEvent.KEYCODE_2, 65, 5, 50, 50),
		new Key(KeyEvent.KEYCODE_3, 125, 5, 50, 50),
		new Key(KeyEvent.KEYCODE_4, 5, 65, 50, 50),
		new Key(KeyEvent.KEYCODE_5, 65, 65, 50, 50),
		new Key(KeyEvent.KEYCODE_6, 125, 65, 50, 50),
		new Key(KeyEvent.KEYCODE_7, 5, 125, 50, 50),
		new Key(KeyEvent.KEYCODE_8, 65, 125, 50, 50),
		new Key(KeyEvent.KEYCODE_9, 125, 125, 50, 50),
		new Key(KeyEvent.KEYCODE_STAR, 5, 185, 50, 50),
		new Key(KeyEvent.KEYCODE_0, 65, 185, 50, 50),
		new Key(KeyEvent.KEYCODE_POUND, 125, 185, 50, 50),
		new Key(KeyEvent.KEYCODE_NUMPAD_1, 205, 5, 50, 50),
		new Key(KeyEvent.KEYCODE_NUMPAD_2, 265, 5, 50, 50),
		new Key(KeyEvent.KEYCODE_NUMPAD_3, 325, 5, 50, 50),
		new Key(KeyEvent.KEYCODE_NUMPAD_4, 205, 65, 50, 50),
		new Key(KeyEvent.KEYCODE_NUMPAD_5, 265, 65, 50, 50),
		new Key(KeyEvent.KEYCODE_NUMPAD_6, 325, 65, 50, 50),
		new Key(KeyEvent.KEYCODE_NUMPAD_7, 205, 125, 50, 50),
		new Key(KeyEvent.KEYCODE_NUMPAD_8, 265, 125, 50, 50),
		new Key(KeyEvent.KEYCODE_NUMPAD_9, 325, 125, 50, 50),
		new Key(KeyEvent.KEYCODE_NUMPAD_MULTIPLY, 205, 185, 50, 50),
		new Key(KeyEvent.KEYCODE_NUMPAD_0, 265, 185, 50, 50),
		new Key(KeyEvent.KEYCODE_NUMPAD_DIVIDE, 325, 185, 50, 50)
	};

	/**
	 * Picked when the skin's resource name contains "speccy" but not "speccy_plus"; coordinates
	 * must match that skin bitmap at its unscaled size.
	 */
	private final Key[] layoutSpeccy = {
			new Key(KeyEvent.KEYCODE_1, 8, 19, 37, 27), // 1
			new Key(KeyEvent.KEYCODE_2, 58, 19, 37, 27), // 2
			new Key(KeyEvent.KEYCODE_3, 108, 19, 37, 27), // 3
			new Key(KeyEvent.KEYCODE_4, 158, 19, 37, 27), // 4
			new Key(KeyEvent.KEYCODE_5, 208, 19, 37, 27), // 5
			new Key(KeyEvent.KEYCODE_6, 258, 19, 37, 27), // 6
			new Key(KeyEvent.KEYCODE_7, 308, 19, 37, 27), // 7
			new Key(KeyEvent.KEYCODE_8, 358, 19, 37, 27), // 8
			new Key(KeyEvent.KEYCODE_9, 408, 19, 37, 27), // 9
			new Key(KeyEvent.KEYCODE_0, 458, 19, 37, 27), // 0

			new Key(KeyEvent.KEYCODE_Q, 33, 68, 37, 27), // Q
			new Key(KeyEvent.KEYCODE_W, 83, 68, 37, 27), // W
			new Key(KeyEvent.KEYCODE_E, 133, 68, 37, 27), // E
			new Key(KeyEvent.KEYCODE_R, 183, 68, 37, 27), // R
			new Key(KeyEvent.KEYCODE_T, 233, 68, 37, 27), // T
			new Key(KeyEvent.KEYCODE_Y, 283, 68, 37, 27), // Y
			new Key(KeyEvent.KEYCODE_U, 333, 68, 37, 27), // U
			new Key(KeyEvent.KEYCODE_I, 383, 68, 37, 27), // I
			new Key(KeyEvent.KEYCODE_O, 433, 68, 37, 27), // O
			new Key(KeyEvent.KEYCODE_P, 483, 68, 37, 27), // P

			new Key(KeyEvent.KEYCODE_A, 45, 117, 37, 27), // A
			new Key(KeyEvent.KEYCODE_S, 95, 117, 37, 27), // S
			new Key(KeyEvent.KEYCODE_D, 145, 117, 37, 27), // D
			new Key(KeyEvent.KEYCODE_F, 195, 117, 37, 27), // F
			new Key(KeyEvent.KEYCODE_G, 245, 117, 37, 27), // G
			new Key(KeyEvent.KEYCODE_H, 295, 117, 37, 27), // H
			new Key(KeyEvent.KEYCODE_J, 345, 117, 37, 27), // J
			new Key(KeyEvent.KEYCODE_K, 395, 117, 37, 27), // K
			new Key(KeyEvent.KEYCODE_L, 445, 117, 37, 27), // L
			new Key(KeyEvent.KEYCODE_ENTER, 495, 117, 37, 27), // ENTER

			new Key(KeyEvent.KEYCODE_SHIFT_LEFT, 8, 166, 49, 27), // CAPS SHIFT
			new Key(KeyEvent.KEYCODE_Z, 70, 166, 37, 27), // Z
			new Key(KeyEvent.KEYCODE_X, 120, 166, 37, 27), // X
			new Key(KeyEvent.KEYCODE_C, 170, 166, 37, 27), // C
			new Key(KeyEvent.KEYCODE_V, 220, 166, 37, 27), // V
			new Key(KeyEvent.KEYCODE_B, 270, 166, 37, 27), // B
			new Key(KeyEvent.KEYCODE_N, 320, 166, 37, 27), // N
			new Key(KeyEvent.KEYCODE_M, 370, 166, 37, 27), // M
			new Key(KeyEvent.KEYCODE_CTRL_LEFT, 420, 166, 37, 27), // SYM SHIFT
			new Key(KeyEvent.KEYCODE_SPACE, 470, 166, 62, 27), // BREAK SPACE

	};
	
	/**
	 * Picked when the skin name contains "speccy_plus". Some codes appear more than once, so
	 * several rectangles can send the same key.
	 */
	private final Key[] layoutSpeccyPlus = {
			
			new Key(KeyEvent.KEYCODE_LEFT_BRACKET, 0, 0, 64, 64), // [
			new Key(KeyEvent.KEYCODE_RIGHT_BRACKET, 64, 0, 64, 64), // ]
			new Key(KeyEvent.KEYCODE_1, 128, 0, 64, 64), // 1
			new Key(KeyEvent.KEYCODE_2, 192, 0, 64, 64), // 2
			new Key(KeyEvent.KEYCODE_3, 256, 0, 64, 64), // 3
			new Key(KeyEvent.KEYCODE_4, 320, 0, 64, 64), // 4
			new Key(KeyEvent.KEYCODE_5, 384, 0, 64, 64), // 5
			new Key(KeyEvent.KEYCODE_6, 448, 0, 64, 64), // 6
			new Key(KeyEvent.KEYCODE_7, 512, 0, 64, 64), // 7
			new Key(KeyEvent.KEYCODE_8, 576, 0, 64, 64), // 8
			new Key(KeyEvent.KEYCODE_9, 640, 0, 64, 64), // 9
			new Key(KeyEvent.KEYCODE_0, 704, 0, 64, 64), // 0
			new Key(KeyEvent.KEYCODE_BREAK, 768, 0, 96, 64), // BREAK

			new Key(KeyEvent.KEYCODE_DEL, 0, 64, 94, 64), // DEL
			new Key(KeyEvent.KEYCODE_TAB, 94, 64, 64, 64), // TAB
			new Key(KeyEvent.KEYCODE_Q, 158, 64, 64, 64),  
			new Key(KeyEvent.KEYCODE_W, 222, 64, 64, 64), 
			new Key(KeyEvent.KEYCODE_E, 286, 64, 64, 64),
			new Key(KeyEvent.KEYCODE_R, 350, 64, 64, 64), 
			new Key(KeyEvent.KEYCODE_T, 414, 64, 64, 64), 
			new Key(KeyEvent.KEYCODE_Y, 478, 64, 64, 64), 
			new Key(KeyEvent.KEYCODE_U, 542, 64, 64, 64), 
			new Key(KeyEvent.KEYCODE_I, 606, 64, 64, 64),
			new Key(KeyEvent.KEYCODE_O, 670, 64, 64, 64), 
			new Key(KeyEvent.KEYCODE_P, 734, 64, 64, 64),
			new Key(KeyEvent.KEYCODE_ENTER, 798, 66, 64, 128),

			new Key(KeyEvent.KEYCODE_MOVE_HOME, 0, 128, 96, 64), 
			new Key(KeyEvent.KEYCODE_GRAVE, 96, 128, 80, 64), 
			new Key(KeyEvent.KEYCODE_A, 176, 128, 64, 64),
			new Key(KeyEvent.KEYCODE_S, 240, 128, 64, 64), 
			new Key(KeyEvent.KEYCODE_D, 304, 128, 64, 64), 
			new Key(KeyEvent.KEYCODE_F, 368, 128, 64, 64), 
			new Key(KeyEvent.KEYCODE_G, 432, 128, 64, 64), 
			new Key(KeyEvent.KEYCODE_H, 496, 128, 64, 64), 
			new Key(KeyEvent.KEYCODE_J, 560, 128, 64, 64), 
			new Key(KeyEvent.KEYCODE_K, 624, 128, 64, 64),
			new Key(KeyEvent.KEYCODE_L, 688, 128, 64, 64), 
			new Key(KeyEvent.KEYCODE_ENTER, 752, 128, 46, 64),

			new Key(KeyEvent.KEYCODE_SHIFT_LEFT, 0, 192, 144, 64), 
			new Key(KeyEvent.KEYCODE_CAPS_LOCK, 144, 192, 64, 64), 
			new Key(KeyEvent.KEYCODE_Z, 208, 192, 64, 64), 
			new Key(KeyEvent.KEYCODE_X, 272, 192, 64, 64), 
			new Key(KeyEvent.KEYCODE_C, 336, 192, 64, 64), 
			new Key(KeyEvent.KEYCODE_V, 400, 192, 64, 64), 
			new Key(KeyEvent.KEYCODE_B, 464, 192, 64, 64), 
			new Key(KeyEvent.KEYCODE_N, 528, 192, 64, 64),
			new Key(KeyEvent.KEYCODE_M, 592, 192, 64, 64), 
			new Key(KeyEvent.KEYCODE_PERIOD, 656, 192, 64, 64), 
			new Key(KeyEvent.KEYCODE_SHIFT_RIGHT, 720, 192, 144, 64), // SHIFT

			new Key(KeyEvent.KEYCODE_CTRL_LEFT, 0, 256, 64, 64), // CTRL
			new Key(KeyEvent.KEYCODE_SEMICOLON, 64, 256, 64, 64), // ;
			new Key(KeyEvent.KEYCODE_APOSTROPHE, 128, 256, 64, 64), // '
			new Key(KeyEvent.KEYCODE_DPAD_LEFT, 192, 256, 64, 64), // LEWO
			new Key(KeyEvent.KEYCODE_DPAD_RIGHT, 256, 256, 64, 64), // PRAWO
			new Key(KeyEvent.KEYCODE_SPACE, 320, 256, 288, 64), // SPACJA
			new Key(KeyEvent.KEYCODE_DPAD_UP, 608, 256, 64, 64), // GÓRA
			new Key(KeyEvent.KEYCODE_DPAD_DOWN, 672, 256, 64, 64), // DÓŁ
			new Key(KeyEvent.KEYCODE_COMMA, 736, 256, 64, 64), // ,
			new Key(KeyEvent.KEYCODE_CTRL_RIGHT, 800, 256, 64, 64), // CTRL
	};

	/**
	 * Used when no other name matches, and it is the value of keys before any skin is loaded.
	 */
	private final Key[] layoutDefault = {
			new Key(KeyEvent.KEYCODE_ESCAPE, 22, 103, 30, 33), // ESC
			new Key(KeyEvent.KEYCODE_1, 59, 103, 30, 33), // 1
			new Key(KeyEvent.KEYCODE_2, 96, 103, 30, 33), // 2
			new Key(KeyEvent.KEYCODE_3, 133, 103, 30, 33), // 3
			new Key(KeyEvent.KEYCODE_4, 170, 103, 30, 33), // 4
			new Key(KeyEvent.KEYCODE_5, 207, 103, 30, 33), // 5
			new Key(KeyEvent.KEYCODE_6, 244, 103, 30, 33), // 6
			new Key(KeyEvent.KEYCODE_7, 281, 103, 30, 33), // 7
			new Key(KeyEvent.KEYCODE_8, 318, 103, 30, 33), // 8
			new Key(KeyEvent.KEYCODE_9, 355, 103, 30, 33), // 9
			new Key(KeyEvent.KEYCODE_0, 392, 103, 30, 33), // 0
			
			new Key(KeyEvent.KEYCODE_MINUS, 429, 103, 30, 33), // -
			new Key(KeyEvent.KEYCODE_EQUALS, 466, 103, 30, 33), // =
			new Key(KeyEvent.KEYCODE_BACKSLASH, 503, 103, 30, 33), // \
			new Key(KeyEvent.KEYCODE_DEL, 540, 103, 54, 33), // DEL

			new Key(KeyEvent.KEYCODE_TAB, 22, 140, 49, 33), // TAB
			new Key(KeyEvent.KEYCODE_Q, 78, 140, 30, 33), // Q
			new Key(KeyEvent.KEYCODE_W, 115, 140, 30, 33), // W
			new Key(KeyEvent.KEYCODE_E, 152, 140, 30, 33), // E
			new Key(KeyEvent.KEYCODE_R, 189, 140, 30, 33), // R
			new Key(KeyEvent.KEYCODE_T, 226, 140, 30, 33), // T
			new Key(KeyEvent.KEYCODE_Y, 263, 140, 30, 33), // Y
			new Key(KeyEvent.KEYCODE_U, 300, 140, 30, 33), // U
			new Key(KeyEvent.KEYCODE_I, 337, 140, 30, 33), // I
			new Key(KeyEvent.KEYCODE_O, 374, 140, 30, 33), // O
			new Key(KeyEvent.KEYCODE_P, 411, 140, 30, 33), // P
			new Key(KeyEvent.KEYCODE_LEFT_BRACKET, 448, 140, 30, 33), // [
			new Key(KeyEvent.KEYCODE_RIGHT_BRACKET, 485, 140, 30, 33), // ]
			new Key(KeyEvent.KEYCODE_ENTER, 543, 140, 41, 70), // ENTER
			
			new Key(KeyEvent.KEYCODE_CTRL_LEFT, 22, 177, 60, 33), // CTRL
			new Key(KeyEvent.KEYCODE_A, 89, 177, 30, 33),  
			new Key(KeyEvent.KEYCODE_S, 126, 177, 30, 33), 
			new Key(KeyEvent.KEYCODE_D, 163, 177, 30, 33), 
			new Key(KeyEvent.KEYCODE_F, 200, 177, 30, 33),
			new Key(KeyEvent.KEYCODE_G, 237, 177, 30, 33), 
			new Key(KeyEvent.KEYCODE_H, 274, 177, 30, 33), 
			new Key(KeyEvent.KEYCODE_J, 311, 177, 30, 33), 
			new Key(KeyEvent.KEYCODE_K, 348, 177, 30, 33), 
			new Key(KeyEvent.KEYCODE_L, 385, 177, 30, 33), 
			new Key(KeyEvent.KEYCODE_SEMICOLON, 422, 177, 30, 33), 
			new Key(KeyEvent.KEYCODE_APOSTROPHE, 459, 177, 30, 33), 
			new Key(KeyEvent.KEYCODE_POUND, 496, 177, 30, 33), 

			new Key(KeyEvent.KEYCODE_SHIFT_LEFT, 22, 214, 79, 33), // SHIFT
			new Key(KeyEvent.KEYCODE_Z, 108, 214, 30, 33), 
			new Key(KeyEvent.KEYCODE_X, 145, 214, 30, 33), 
			new Key(KeyEvent.KEYCODE_C, 182, 214, 30, 33), 
			new Key(KeyEvent.KEYCODE_V, 219, 214, 30, 33), 
			new Key(KeyEvent.KEYCODE_B, 256, 214, 30, 33), 
			new Key(KeyEvent.KEYCODE_N, 293, 214, 30, 33), 
			new Key(KeyEvent.KEYCODE_M, 330, 214, 30, 33), 
			new Key(KeyEvent.KEYCODE_COMMA, 367, 214, 30, 33), 
			new Key(KeyEvent.KEYCODE_PERIOD, 404, 214, 30, 33), 
			new Key(KeyEvent.KEYCODE_SLASH, 441, 214, 30, 33), 
			new Key(KeyEvent.KEYCODE_DPAD_CENTER, 478, 214, 30, 33), 
			new Key(KeyEvent.KEYCODE_SHIFT_RIGHT, 515, 214, 79, 33), // SHIFT

			new Key(KeyEvent.KEYCODE_CAPS_LOCK, 90, 251, 30, 33), // CAPS
			new Key(KeyEvent.KEYCODE_ALT_LEFT, 127, 251, 30, 33), // ALT
			new Key(KeyEvent.KEYCODE_SPACE, 164, 251, 289, 33),
			new Key(KeyEvent.KEYCODE_PAGE_DOWN, 460, 251, 30, 33), // PGDN
			new Key(KeyEvent.KEYCODE_DPAD_LEFT, 490, 10, 30, 70), // LEFT
			new Key(KeyEvent.KEYCODE_DPAD_RIGHT, 564, 10, 30, 70), // RIGHT
			new Key(KeyEvent.KEYCODE_DPAD_UP, 527, 10, 30, 33), // UP
			new Key(KeyEvent.KEYCODE_DPAD_DOWN, 527, 47, 30, 33), // DOWN
			new Key(KeyEvent.KEYCODE_MOVE_END, 339, 10, 30, 33), // END
			new Key(KeyEvent.KEYCODE_MOVE_HOME, 339, 47, 30, 33), // HOME
			new Key(KeyEvent.KEYCODE_INSERT, 376, 47, 30, 33), // INS
			new Key(KeyEvent.KEYCODE_FORWARD_DEL, 413, 47, 30, 33), // DEL
			new Key(KeyEvent.KEYCODE_BREAK, 376, 10, 67, 33), // BREAK
			
			new Key(KeyEvent.KEYCODE_F1, 22, 47, 49, 33), // F1
			new Key(KeyEvent.KEYCODE_F2, 78, 47, 49, 33), // F2
			new Key(KeyEvent.KEYCODE_F3, 134, 47, 49, 33), // F3
			new Key(KeyEvent.KEYCODE_F4, 190, 47, 49, 33), // F4
			new Key(KeyEvent.KEYCODE_F5, 246, 47, 49, 33), // F5
	};

	/**
	 * Receives every generated key event through dispatchKeyEvent and supplies resources and
	 * vibration.
	 */
	private MainActivity activity;
	/**
	 * Rewound with seekTo(0) before each start, so each press plays the click from its beginning.
	 */
	private MediaPlayer clickSound;
	private Bitmap skinBitmap;
	private Bitmap backgroundBitmap;
	/**
	 * Cached pixel size of skinBitmap, 0 when there is none. It is a divisor in the scale math,
	 * which only runs while a skin is present.
	 */
	private int skinWidth;
	private int skinHeight;
	/**
	 * Skin rectangle on screen in view pixels, written by onDraw and read by onTouchEvent. All are
	 * 0 until the first draw, which keeps touch handling off.
	 */
	private int drawWidth;
	private int drawHeight;
	private int drawLeft;
	private int drawTop;
	/**
	 * View y where the background starts. Integer.MAX_VALUE keeps it off screen until
	 * setBackgroundTop is called.
	 */
	private int backgroundTop;
	/**
	 * Keys currently held down. touchedKeys is scratch space rebuilt for each touch event, and the
	 * two sets swap roles when they differ.
	 */
	private HashSet<Key> pressedKeys;
	private HashSet<Key> touchedKeys;
	/**
	 * When on, D-pad keys move selectedKey and a highlight marks it.
	 */
	private boolean navigationEnabled;
	private boolean clickEnabled;
	private boolean enabled;
	/**
	 * Paint alpha from 0 to 255 for the skin, chosen from the skin name. A value of 0 also turns
	 * off touch handling.
	 */
	private int skinAlpha;
	private Key[] keys;
	/**
	 * Key highlighted for D-pad navigation. Touches move it too, so navigation resumes at the key
	 * last touched.
	 */
	private Key selectedKey;
	/**
	 * Resource id of the loaded skin, 0 for none. setSkin skips all work when asked for the same
	 * id.
	 */
	private int skinResId;
	private int backgroundResId;
	/**
	 * Optional fixed skin rectangles for landscape and portrait. null means onDraw computes a
	 * centred size itself.
	 */
	private Rect landscapeBounds;
	private Rect portraitBounds;
	
	public void setBackgroundTop(int backgroundTopArg) {
		backgroundTop = backgroundTopArg;
		// postInvalidate rather than invalidate, so this may be called from a thread other than
		// the UI thread.
		postInvalidate();
	}

	public VirtualKeyboard(MainActivity activityArg, int skinResIdArg, int backgroundResIdArg) {
		super(activityArg);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Every field gets its default before setBackground and setSkin run, because those compare
		// the new id with backgroundResId and skinResId. Passing 0 leaves that bitmap unloaded.
		activity = activityArg;
		clickSound = MediaPlayer.create(activity, R.raw.click);
		skinBitmap = null;
		backgroundBitmap = null;
		skinWidth = 0;
		skinHeight = 0;
		drawWidth = 0;
		drawHeight = 0;
		drawLeft = 0;
		drawTop = 0;
		backgroundTop = Integer.MAX_VALUE;
		pressedKeys = new HashSet<Key>();
		touchedKeys = new HashSet<Key>();
		// Keyboard navigation starts on exactly when the device reports no touchscreen.
		navigationEnabled = !activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
		clickEnabled = true;
		enabled = true;
		skinAlpha = 255;
		keys = layoutDefault;
		selectedKey = null;
		skinResId = 0;
		backgroundResId = 0;
		landscapeBounds = null;
		portraitBounds = null;
		setBackground(backgroundResIdArg);
		setSkin(skinResIdArg);
		// Focus lets the view receive the onKeyDown and onKeyUp calls used for navigation, even
		// after the user has touched the screen.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setBounds(Rect landscapeBoundsArg, Rect portraitBoundsArg) {
		landscapeBounds = landscapeBoundsArg;
		portraitBounds = portraitBoundsArg;
		postInvalidate();
	}

	public void setBackgroundPath(String path) {
		// Clearing backgroundResId means a later setBackground with any non-zero id, even the
		// previous one, reloads instead of returning early. A null path, or a file that fails to
		// decode, leaves no background.
		backgroundResId = 0;
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		if (path != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			backgroundBitmap = BitmapFactory.decodeFile(path, options);
		}
		postInvalidate();
	}

	public void setClickEnabled(boolean clickEnabledArg) {
		clickEnabled = clickEnabledArg;
	}

	public void setBackground(int backgroundResIdArg) {
		// The same id returns without decoding again. Otherwise the old bitmap is recycled before
		// it is replaced, and id 0 clears the background.
		if (backgroundResIdArg == backgroundResId) {
			return;
		}
		backgroundResId = backgroundResIdArg;
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		if (backgroundResId != 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			backgroundBitmap = BitmapFactory.decodeResource(activity.getResources(), backgroundResId, options);
		}
		postInvalidate();
	}

	public void setNavigationEnabled(boolean navigationEnabledArg) {
		navigationEnabled = navigationEnabledArg;
		postInvalidate();
	}

	public void setSkin(int skinResIdArg) {
		if (skinResIdArg == skinResId) {
			return;
		}
		skinResId = skinResIdArg;
		if (skinBitmap != null) {
			skinBitmap.recycle();
			skinBitmap = null;
		}
		if (skinResId != 0) {
			// inScaled false keeps the skin at its stored pixel size, so the key tables' pixel
			// coordinates match skinWidth and skinHeight whatever the screen density.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			skinBitmap = BitmapFactory.decodeResource(activity.getResources(), skinResId, options);
		}
		// When the skin is absent or fails to decode, only the size is zeroed. keys, skinAlpha and
		// selectedKey keep their previous values, and drawing and input handling stop on the null
		// bitmap.
		if (skinBitmap == null) {
			skinWidth = 0;
			skinHeight = 0;
		}
		else {
			String skinResName = activity.getResources().getResourceEntryName(skinResId);
			skinWidth = skinBitmap.getWidth();
			skinHeight = skinBitmap.getHeight();
			// Alpha is chosen by substring of the resource entry name. For example, a name
			// containing "msx" draws at 200 of 255, and names that match nothing are fully opaque.
			skinAlpha = skinResName.contains("colem") ? 100 : (skinResName.contains("speccy_plus") ? 160 : (skinResName.contains("msx") ? 200 : 255));
			// "speccy_plus" is tested before "speccy" because any name holding the first also
			// holds the second and would otherwise get layoutSpeccy.
			keys = skinResName.contains("speccy_plus") ? layoutSpeccyPlus : (skinResName.contains("speccy") ? layoutSpeccy : (skinResName.contains("colem") ? layoutColem : layoutDefault));
			// Selection restarts on the first entry of the new table, since the old selectedKey
			// belongs to the previous layout.
			selectedKey = keys[0];
		}
		postInvalidate();
	}

	@Override
	public boolean isEnabled() {
		// Reports this view's own flag, which setEnabled below sets without calling the
		// superclass.
		return enabled;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With neither bitmap nothing is drawn, and the draw rectangle fields keep their old
		// values.
		if (backgroundBitmap == null && skinBitmap == null) {
			return;
		}

		canvas.drawARGB(0, 0, 0, 0);
		Paint paint = new Paint();
		int viewWidth = getWidth();
		int viewHeight = getHeight();

		paint.setFilterBitmap(true);

		// The background appears only in strictly portrait views, at full width with its height
		// kept to the bitmap's aspect ratio, from backgroundTop down. Example: a 1080-wide view
		// and a 720x360 bitmap give 1080*360/720 = 540 pixels tall.
		if (viewWidth < viewHeight && backgroundBitmap != null && backgroundTop < viewHeight) {
			int backgroundDrawHeight = viewWidth * backgroundBitmap.getHeight() / backgroundBitmap.getWidth();
			canvas.drawBitmap(backgroundBitmap, null, new RectF(0, backgroundTop, viewWidth, backgroundTop + backgroundDrawHeight), paint);
		}

		if (skinAlpha > 0 && enabled && skinBitmap != null) {
			// Square views count as portrait here, unlike in the background test above.
			if (viewWidth <= viewHeight) {
				if (portraitBounds == null) {
					// Fit to full width, then cap the height at a third of the view and rescale
					// the width. Example: view 1080x1920, skin 600x300: height 1080*300/600 = 540
					// stays under 640, so drawLeft is 0 and drawTop is 960, the middle of the
					// view.
					drawWidth = viewWidth;
					drawHeight = drawWidth * skinHeight / skinWidth;
					if (drawHeight > viewHeight / 3) {
						drawHeight = viewHeight / 3;
						drawWidth = drawHeight * skinWidth / skinHeight;
					}
					drawLeft = (viewWidth - drawWidth) >> 1;
					drawTop = viewHeight >> 1;
				}
				else {
					// Fixed bounds are used as given, so the skin stretches to fill them without
					// keeping its aspect ratio.
					drawLeft = portraitBounds.left;
					drawTop = portraitBounds.top;
					drawWidth = portraitBounds.right - drawLeft;
					drawHeight = portraitBounds.bottom - drawTop;
				}
			}
			else {
				if (landscapeBounds == null) {
					// Landscape default: half the view height, width from the aspect ratio,
					// centred horizontally and 32 pixels above the bottom. Example: view
					// 1920x1080, skin 600x300: height 540, width 1080, drawLeft 420, drawTop
					// 1080-540-32 = 508.
					drawHeight = viewHeight >> 1;
					drawWidth = drawHeight * skinWidth / skinHeight;
					drawLeft = (viewWidth - drawWidth) >> 1;
					drawTop = viewHeight - drawHeight - 32;
				}
				else {
					drawLeft = landscapeBounds.left;
					drawTop = landscapeBounds.top;
					drawWidth = landscapeBounds.right - drawLeft;
					drawHeight = landscapeBounds.bottom - drawTop;
				}
			}

			// Empty or inverted bounds skip drawing. onTouchEvent then ignores touches because
			// drawWidth or drawHeight is not positive.
			if (drawWidth > 0 && drawHeight > 0) {
				RectF drawRect = new RectF(drawLeft, drawTop, drawLeft + drawWidth, drawTop + drawHeight);

				paint.setAlpha(enabled ? skinAlpha : 0);

				canvas.drawBitmap(skinBitmap, new Rect(0, 0, skinWidth, skinHeight), drawRect, paint);
				if (pressedKeys.size() > 0 || navigationEnabled) {
					paint.setStyle(Paint.Style.FILL);
					paint.setARGB(192, 255, 255, 255);
					// Scale factors map skin pixels to view pixels. Each highlight grows the key
					// by 5 skin pixels on every side before scaling. Example: xScale 1.8 and key x
					// 59 give a left edge at drawLeft + 54*1.8 = drawLeft + 97.2.
					float xScale = (float) drawWidth / skinWidth;
					float yScale = (float) drawHeight / skinHeight;
					for (Key key : pressedKeys) {
						drawRect.set(drawLeft + (key.x - 5) * xScale, drawTop + (key.y - 5) * yScale, drawLeft + (key.x + key.width + 5) * xScale, drawTop + (key.y + key.height + 5) * yScale);
						canvas.drawRoundRect(drawRect, 5, 5, paint);
					}
					// The selected key uses the same translucent white as pressed keys, so a key
					// that is both selected and pressed is painted twice.
					if (navigationEnabled && selectedKey != null) {
						drawRect.set(drawLeft + (selectedKey.x - 5) * xScale, drawTop + (selectedKey.y - 5) * yScale, drawLeft + (selectedKey.x + selectedKey.width + 5) * xScale, drawTop + (selectedKey.y + selectedKey.height + 5) * yScale);
						canvas.drawRoundRect(drawRect, 5, 5, paint);
					}
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false passes D-pad and other keys on to normal handling when navigation is
		// off, the view is disabled, or no skin is shown.
		if (!navigationEnabled || !enabled || skinBitmap == null) {
			return false;
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP: {
			// Candidates lie wholly above the selected key. The nearest by squared gap wins, and
			// the strict < keeps the earliest entry on ties.
			int smallestDistance = Integer.MAX_VALUE;
			Key closestKey = null;
			for (Key key : keys) {
				if (key.y + key.height <= selectedKey.y) {
					int distance = selectedKey.distanceSquared(key);
					if (distance < smallestDistance) {
						smallestDistance = distance;
						closestKey = key;
					}
				}
			}
			// Nothing above: wrap around to the bottom edge
			if (closestKey == null) {
				// A 1x1 probe at the selected key's horizontal centre on the skin's bottom edge
				// finds the bottom-row key nearest that column. Example: selected x 59 and width
				// 30 put the probe at x 74, y skinHeight.
				Key dummyKey = new Key(KeyEvent.KEYCODE_UNKNOWN, selectedKey.x + (selectedKey.width >> 1), skinHeight, 1, 1);
				for (Key key : keys) {
					int distance = dummyKey.distanceSquared(key);
					if (distance < smallestDistance) {
						smallestDistance = distance;
						closestKey = key;
					}
				}
			}
			if (closestKey != null) {
				selectedKey = closestKey;
				invalidate();
			}
			break;
		}

		case KeyEvent.KEYCODE_DPAD_DOWN: {
			// This mirrors the up case with keys wholly below. The wrap probe sits at y 0 so the
			// search reaches the top row.
			int smallestDistance = Integer.MAX_VALUE;
			Key closestKey = null;
			for (Key key : keys) {
				if (key.y >= selectedKey.y + selectedKey.height) {
					int distance = selectedKey.distanceSquared(key);
					if (distance < smallestDistance) {
						smallestDistance = distance;
						closestKey = key;
					}
				}
			}
			if (closestKey == null) {
				Key dummyKey = new Key(KeyEvent.KEYCODE_UNKNOWN, selectedKey.x + (selectedKey.width >> 1), 0, 1, 1);
				for (Key key : keys) {
					int distance = dummyKey.distanceSquared(key);
					if (distance < smallestDistance) {
						smallestDistance = distance;
						closestKey = key;
					}
				}
			}
			if (closestKey != null) {
				selectedKey = closestKey;
				invalidate();
			}
			break;
		}

		case KeyEvent.KEYCODE_DPAD_LEFT: {
			// Candidates lie wholly to the left. The wrap probe sits on the right edge at the
			// selected key's vertical centre.
			int smallestDistance = Integer.MAX_VALUE;
			Key closestKey = null;
			for (Key key : keys) {
				if (key.x + key.width <= selectedKey.x) {
					int distance = selectedKey.distanceSquared(key);
					if (distance < smallestDistance) {
						smallestDistance = distance;
						closestKey = key;
					}
				}
			}
			if (closestKey == null) {
				Key dummyKey = new Key(KeyEvent.KEYCODE_UNKNOWN, skinWidth, selectedKey.y + (selectedKey.height >> 1), 1, 1);
				for (Key key : keys) {
					int distance = dummyKey.distanceSquared(key);
					if (distance < smallestDistance) {
						smallestDistance = distance;
						closestKey = key;
					}
				}
			}
			if (closestKey != null) {
				selectedKey = closestKey;
				invalidate();
			}
			break;
		}
		case KeyEvent.KEYCODE_DPAD_RIGHT: {
			// Candidates lie wholly to the right. The wrap probe sits at x 0 so the search reaches
			// the leftmost key in that row.
			int smallestDistance = Integer.MAX_VALUE;
			Key closestKey = null;
			for (Key key : keys) {
				if (key.x >= selectedKey.x + selectedKey.width) {
					int distance = selectedKey.distanceSquared(key);
					if (distance < smallestDistance) {
						smallestDistance = distance;
						closestKey = key;
					}
				}
			}
			if (closestKey == null) {
				Key dummyKey = new Key(KeyEvent.KEYCODE_UNKNOWN, 0, selectedKey.y + (selectedKey.height >> 1), 1, 1);
				for (Key key : keys) {
					int distance = dummyKey.distanceSquared(key);
					if (distance < smallestDistance) {
						smallestDistance = distance;
						closestKey = key;
					}
				}
			}
			if (closestKey != null) {
				selectedKey = closestKey;
				invalidate();
			}
			break;
		}


		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_BUTTON_A:

			// Auto-repeat of a held button is consumed without pressing again, so holding the
			// button gives one key-down.
			if (event.getRepeatCount() != 0) {
				return true;
			}

			if (clickEnabled) {
				clickSound.seekTo(0);
				clickSound.start();
			}
			// Any key still held, whether from touch or an earlier press, is released first, so
			// only the selected key ends up pressed.
			Iterator<Key> pressedIterator = pressedKeys.iterator();
			while (pressedIterator.hasNext()) {
				Key key = pressedIterator.next();
				activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, key.code), KeyEvent.FLAG_SOFT_KEYBOARD));
			}

			activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, selectedKey.code), KeyEvent.FLAG_SOFT_KEYBOARD));

			// pressedKeys then holds just this key, and onKeyUp or the next touch event releases
			// it.
			pressedKeys.clear();
			pressedKeys.add(selectedKey);
			invalidate();
			break;
		default:
			return false;
		}

		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!navigationEnabled || !enabled || skinBitmap == null) {
			return false;
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_BUTTON_A:
			// Releases every held key, including any held by touch, when centre or A is released.
			Iterator<Key> pressedIterator = pressedKeys.iterator();
			while (pressedIterator.hasNext()) {
				Key key = pressedIterator.next();
				activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, key.code), KeyEvent.FLAG_SOFT_KEYBOARD));
			}
			pressedKeys.clear();
			invalidate();
			break;
		default:
			return false;
		}

		return true;
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		// drawWidth and drawHeight come from the last onDraw, so touches are ignored until the
		// skin has been drawn once with a positive size.
		if (skinBitmap == null || !enabled || drawWidth <= 0 || drawHeight <= 0 || skinAlpha <= 0) {
			return false;
		}

		int pointerCount = event.getPointerCount();
		int action = event.getActionMasked();

		// touchedKeys is rebuilt from scratch for each event. ACTION_UP, ACTION_CANCEL and other
		// actions leave it empty, which releases every held key below.
		touchedKeys.clear();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_MOVE:
			// The index of a lifting secondary pointer is skipped, because the event still reports
			// that pointer but it should no longer hold a key.
			int ignorePointerIndex = (action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);

			for (int i = 0; i < pointerCount; ++i) {
				if (i != ignorePointerIndex) {
					// Convert view coordinates into skin pixels. Example: skinWidth 600, drawWidth
					// 1080, touch 300 pixels right of drawLeft: 600*300/1080 = 166. Points left of
					// or above the skin give negative values that match no key.
					int x = skinWidth * (int) (event.getX(i) - drawLeft) / drawWidth;
					int y = skinHeight * (int) (event.getY(i) - drawTop) / drawHeight;
					for (Key key : keys) {
						// Each key under the point is added, so overlapping rectangles can press
						// more than one key. selectedKey follows the last match.
						if (x >= key.x && y >= key.y && x < key.x + key.width && y < key.y + key.height) {
							selectedKey = key;
							touchedKeys.add(key);
						}
					}
				}
			}
			break;
		}

		boolean redraw = false;
		// Keys held before but not touched now get ACTION_UP.
		Iterator<Key> pressedIterator = pressedKeys.iterator();
		while (pressedIterator.hasNext()) {
			Key key = pressedIterator.next();
			if (!touchedKeys.contains(key)) {
				activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, key.code), KeyEvent.FLAG_SOFT_KEYBOARD));
				redraw = true;
			}
		}

		boolean playSound = false;
		// Keys touched now but not held before get ACTION_DOWN. Only these trigger the click sound
		// and vibration.
		Iterator<Key> touchedIterator = touchedKeys.iterator();
		while (touchedIterator.hasNext()) {
			Key key = touchedIterator.next();
			if (!pressedKeys.contains(key)) {
				activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, key.code), KeyEvent.FLAG_SOFT_KEYBOARD));
				redraw = true;
				playSound = true;
			}
		}

		// When nothing changed, the two sets already hold the same keys and no swap is needed.
		// Otherwise the touched set becomes the held set, and the old one is reused as scratch and
		// cleared at the next event.
		if (redraw) {
			HashSet<Key> t = pressedKeys;
			pressedKeys = touchedKeys;
			touchedKeys = t;
			invalidate();
		}

		if (playSound) {
			if (clickEnabled) {
				clickSound.seekTo(0);
				clickSound.start();
			}
			activity.vibrateDefault();
		}

		// Consumes the gesture only when the acting pointer is inside the skin rectangle, so
		// touches elsewhere reach views beneath. Up events are never consumed.
		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP) {
			int touchIndex = event.getActionIndex();
			int touchX = (int) event.getX(touchIndex);
			int touchY = (int) event.getY(touchIndex);
			return touchX >= drawLeft && touchY >= drawTop && touchX < drawLeft + drawWidth && touchY < drawTop + drawHeight;
		}
		return false;
	}

	@Override
	public void setEnabled(boolean enabledArg) {
		// Does not call super.setEnabled. The flag only hides the skin and blocks input here,
		// while the background is still drawn.
		enabled = enabledArg;
		postInvalidate();
	}

	/**
	 * The view leaves its window when its screen is destroyed: the click player is released then.
	 */
	@Override
	protected void onDetachedFromWindow() {
		if (clickSound != null) {
			clickSound.release();
		}
		super.onDetachedFromWindow();
	}

}
