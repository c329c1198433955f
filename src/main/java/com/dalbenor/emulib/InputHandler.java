/*
 * Converts Android input into calls to the native emulator handlers and controls how the system
 * bars are shown. Key events from the view pass through optional remote and keyboard remaps,
 * special-key handling, the user key map and a list of system keys before reaching jniHandleKey.
 * Joystick and MOGA motion become button bitmasks that are compared with the previous mask per
 * player, and each change is sent to the activity as a synthetic KeyEvent. Touches go first to the
 * gesture detector, where edge flings toggle fullscreen, and then to jniHandleTouch. Sensor
 * listeners feed tilt and light values, and playerTwoDeviceId decides which device counts as
 * player 2 everywhere.
 */
package com.dalbenor.emulib;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;

import java.util.Arrays;
import java.util.List;

//
// Routes touch, key, gamepad, MOGA and sensor input to the native emulator
// and handles the system UI visibility.
//
class InputHandler extends GestureDetector.SimpleOnGestureListener implements View.OnKeyListener, View.OnTouchListener, ControllerListener {
	private final GestureDetector gestureDetector;
	private final Controller controller;
	private final MainActivity mainActivity;
	/**
	 * Reused buffers for jniHandleTouch. Only the first pointerCount entries are filled for each
	 * event, so later entries keep values from earlier events.
	 */
	private final int pointerIds[];
	private final float touchX[], touchY[];
	
	private boolean mogaConnected;
	private boolean lightSensorEnabled;
	private boolean tiltEnabled;
	private boolean useDpadCodes;
	private boolean useKeyboardCodes;
	private boolean uiVisible;
	private boolean systemUiListenerSet;
	/**
	 * Held buttons per player: bit 0 is A, bit 1 left thumb and bit 2 right thumb; player 2 uses
	 * the same bits shifted up by 8.
	 */
	private int buttonState;
	/**
	 * Display rotation from 0 to 3, used as the row of tiltMatrix; it is refreshed only by
	 * updateRotation.
	 */
	private int rotation;
	/**
	 * Axis magnitude at which a stick counts as a direction; the setter keeps it between 0.2 and
	 * 0.9.
	 */
	private float tiltThreshold;
	/**
	 * Indexed by device id; bit i is set when the axis axisIndices[i] has a flat range near zero.
	 * Ids outside 1..255 have no entry.
	 */
	private int deviceAxisFlags[];
	/**
	 * Last motion button mask for player 1 and player 2; MOGA motion always uses slot 0.
	 */
	private int lastMotionState[];
	/**
	 * Maps an incoming key code to the code sent on. It is the identity after resetKeyMap, and
	 * negative entries mark hotkeys.
	 */
	private int keyMap[];
	/**
	 * Device id whose events count as player 2; 0xDEADBEEF when no device is selected.
	 */
	private int playerTwoDeviceId;
	
	/**
	 * Bound to the main looper; it only carries the delayed hideUiRunnable.
	 */
	private Handler handler;
	private Runnable hideUiRunnable;
	
	private final SensorManager sensorManager;
	private final Sensor accelerometer, lightSensor;
	private final SensorEventListener tiltListener, lightListener;
	
	private static final ButtonMapping buttonMappings[];
	private static final int axisIndices[];
	private static final int tiltMatrix[][];
	
	/**
	 * Links an on-screen control view with bit masks. The bit values for A, B, L, R, START and
	 * SELECT equal those used in dispatchButtons.
	 */
	static class ButtonMapping {
		public int viewId;
		public int bitMask, altMask, axisMask;
		public int shift;
		public int flags;
		
		ButtonMapping(int id, int bit, int alt, int axis, int shift, int flags) {
			this.viewId = id;
			this.bitMask = bit;
			this.altMask = alt;
			this.axisMask = axis;
			this.shift = shift;
			this.flags = flags;
		}
	};
	
	static {
		buttonMappings = new ButtonMapping[]{
			new ButtonMapping(R.id.BtnFIREA, 16, 0, 0, 0, 0),
			new ButtonMapping(R.id.BtnFIREB, 32, 0, 0, 0, 0),
			new ButtonMapping(R.id.BtnFIREL, 64, 0, 0, 0, 0),
			new ButtonMapping(R.id.BtnFIRER, 128, 0, 0, 0, 0),
			new ButtonMapping(R.id.BtnFIREX, 2048, 0, 0, 0, 0),
			new ButtonMapping(R.id.BtnSELECT, 512, 0, 0, 0, 0),
			new ButtonMapping(R.id.BtnSTART, 256, 0, 0, 0, 0),
			new ButtonMapping(R.id.BtnARROWS, 0, 0, 0, 0, 0)
		};

		// pairs of axes read as directions
		axisIndices = new int[]{
			MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
			MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
			MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y
		};		
		
		// per display rotation: sign of x, sign of y, value index for x, value index for y
		tiltMatrix = new int[][]{{1, -1, 0, 1}, {-1, -1, 1, 0}, {-1, 1, 0, 1}, {1, 1, 1, 0}};
	}
	
	/**
	 * The order of the steps matters: arrays and defaults first, then the MOGA controller, then
	 * sensors and listeners, and last the identity key map, the current rotation, the axis scan
	 * and an empty player 2 selection.
	 */
	InputHandler(MainActivity owner) {
		final int MAX_POINTERS = 32;
		final int MAX_KEYS = 1024;
		mainActivity = owner;
		handler = new Handler(mainActivity.getMainLooper());
		hideUiRunnable = new Runnable() {
			@Override
			public void run() {	if (!uiVisible) applyFullscreen(false); }
		};
		pointerIds = new int[MAX_POINTERS];
		touchX = new float[MAX_POINTERS];
		touchY = new float[MAX_POINTERS];
		// One slot per device id from 0 to 255.
		deviceAxisFlags = new int[256];
		lastMotionState = new int[2];
		keyMap = new int[MAX_KEYS];
		gestureDetector = new GestureDetector(this);
		controller = Controller.getInstance(mainActivity);
		mogaConnected = false;
		lightSensorEnabled = false;
		tiltEnabled = false;
		useDpadCodes = false;
		useKeyboardCodes = false;
		uiVisible = true;
		systemUiListenerSet = false;
		buttonState = 0;
		rotation = 0;
		tiltThreshold = 0.75f;
		playerTwoDeviceId = 0xDEADBEEF;
		for (int i = 0; i < lastMotionState.length; i++)
			lastMotionState[i] = 0;
		controller.init();
		// A Handler built without a looper uses the calling thread's looper, so the constructor
		// must run on a thread that has one.
		controller.setListener(this, new Handler());
		sensorManager = (SensorManager) mainActivity.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
		lightSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) : null;
		
		tiltListener = new SensorEventListener() {
			public void onAccuracyChanged(Sensor sensor, int accuracy) { }
			
			public void onSensorChanged(SensorEvent event) {
				// convert tilt to a normal orientation,
				// based on rotation we're presently in
				int rotv[] = tiltMatrix[rotation];
				// Example: at rotation 1 the row {-1, -1, 1, 0} gives x = -values[1] and y =
				// -values[0], so tilt is reported in the display's orientation.
				float x = event.values[rotv[2]];
				float y = event.values[rotv[3]];
				float z = event.values[2];
				jniHandleTilt(x * rotv[0], y * rotv[1], z);
			}
		};

		lightListener = new SensorEventListener() {
			public void onAccuracyChanged(Sensor sensor, int accuracy) { }
		
			public void onSensorChanged(SensorEvent event) {
				// Scales the reading against the sensor's maximum range. For example, 500 with a
				// range of 1000 gives 127.5, which the int cast truncates to 127.
				int value = (int) ((double)255 * event.values[0] / (double)event.sensor.getMaximumRange());
				jniHandleLight(value);
			}
		};
		// resetKeyMap must run before any key event, or every code would map to 0.
		resetKeyMap();
		updateRotation();
		scanInputDevices();
		selectPlayerTwoDevice(null);
	}
	
	public void shutdown() {
		if (controller != null)
			controller.exit();
	}
	
	public void setUseKeyboardCodes(boolean enabled) {
		useKeyboardCodes = enabled;
	}
	
	public void setUseDpadCodes(boolean enabled) {
		useDpadCodes = enabled;
	}
	
	public void setTiltEnabled(boolean enabled) {
		// The flag is stored even without an accelerometer so onResume can apply it again.
		tiltEnabled = enabled;
		if (accelerometer == null || tiltListener == null)
			return;
		if (enabled)
			sensorManager.registerListener(tiltListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		else {
			sensorManager.unregisterListener(tiltListener);
			// Zero tilt is sent so the native side does not keep the last tilt after the listener
			// stops.
			jniHandleTilt(0, 0, 0);
		}
	}
	
	/**
	 * Listeners are removed but the enabled flags are kept, and the native tilt and light are set
	 * to zero while paused.
	 */
	public void onPause() {
		if (accelerometer != null && tiltListener != null)
			sensorManager.unregisterListener(tiltListener);
		if (lightSensor != null && lightListener != null)
			sensorManager.unregisterListener(lightListener);
		jniHandleTilt(0, 0, 0);
		jniHandleLight(0);
		if (controller != null)
			controller.onPause();
	}
	
	public void onResume() {
		// Registers the listeners again from the flags stored before the pause.
		setLightSensorEnabled(lightSensorEnabled);
		setTiltEnabled(tiltEnabled);
		if (controller != null)
			controller.onResume();
	}
	
	/**
	 * Returns true when there is no selection. Otherwise the last device whose descriptor matches
	 * wins; on API levels before Jelly Bean the device name is compared instead.
	 */
	public boolean selectPlayerTwoDevice(String descriptor) {
		playerTwoDeviceId = 0xDEADBEEF;
		if (descriptor == null || descriptor.equals("")) {
			Log.i("emulib", "No input device is selected for Player 2");
			return true;
		}
		
		// Below Honeycomb MR1 no device is checked, so any non-empty descriptor fails.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
			for (int deviceId : InputDevice.getDeviceIds()) {
				if (deviceId <= 0)
					continue;
				InputDevice device = InputDevice.getDevice(deviceId);
				String desc = (device == null ? null : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? device.getDescriptor() : device.getName()));
				if (desc != null && desc.equals(descriptor)) {
					Log.i("emulib", "Input " + deviceId + " ('" + desc + "') selected for Player 2");
					playerTwoDeviceId = deviceId;
				}
			}

		if (playerTwoDeviceId == 0xDEADBEEF)
			Log.i("emulib", "Failed selecting input device '" + descriptor + "' for Player 2");
		return playerTwoDeviceId != 0xDEADBEEF;
	}
	
	/**
	 * Must be called again after the display rotates, or tilt stays mapped for the old
	 * orientation.
	 */
	public void updateRotation() {
		WindowManager windowManager = (WindowManager)mainActivity.getSystemService(Context.WINDOW_SERVICE);
		rotation = windowManager.getDefaultDisplay().getRotation();
	}
	
	public int remapKeyCode(int origCode) {
		// Codes outside the table pass through unchanged.
		if (origCode < 0 || origCode >= keyMap.length)
			return origCode;
		return keyMap[origCode];
	}
	
	public void resetKeyMap() {
		for (int i = 0; i < keyMap.length; i++)
			keyMap[i] = i;
	}
	
	/**
	 * The incoming key newCode is the index. For example, setKeyMapping(-3, 100) makes key 100
	 * hotkey 3 in onKey. An out-of-range newCode returns false and changes nothing.
	 */
	public boolean setKeyMapping(int origCode, int newCode) {
		if (newCode < 0 || newCode >= keyMap.length)
			return false;
		keyMap[newCode] = origCode;
		return true;
	}
	
	// takes a comma-separated list of key codes; entries that fail to parse are skipped
	public void setKeyMappings(int origCode, String newCodes) {
		// The split also trims spaces around commas, so "96, 97,x" maps 96 and 97 and skips x.
		for (String code : Arrays.asList(newCodes.split("\\s*,\\s*"))) {
			try {
				setKeyMapping(origCode, Integer.parseInt(code));
			} catch (Exception e) { }
		}
	}
	
	public void setTiltThreshold(float thres) {
		if (thres < 0.2f)
			thres = 0.2f;
		else if (thres > 0.9f)
			thres = 0.9f;
		tiltThreshold = thres;
	}
	
	// 1 = left, 2 = right, 4 = up, 8 = down
	public int axisToDirection(float x, float y) {
		// Positive directions use >= and negative ones use a strict <. Example with threshold
		// 0.75: x = 0.8 and y = -0.9 give 2 | 4 = 6, right and up.
		return (x >= tiltThreshold ? 2 : x < -tiltThreshold ? 1 : 0) |
				(y >= tiltThreshold ? 8 : y < -tiltThreshold ? 4 : 0);
	}
	
	public void setLightSensorEnabled(boolean enabled) {
		lightSensorEnabled = enabled;
		if (lightSensor == null || lightListener == null)
			return;
		if (enabled)
			sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		else {
			sensorManager.unregisterListener(lightListener);
			jniHandleLight(0);
		}
	}
	
	public void scanInputDevices() {
		// All flags are cleared first, so devices that are gone lose their entries.
		for (int i = 0; i < deviceAxisFlags.length; i++)
			deviceAxisFlags[i] = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
			for (int deviceId : InputDevice.getDeviceIds()) {
				if (deviceId <= 0 || deviceId >= deviceAxisFlags.length)
					continue;
				
				InputDevice dev = InputDevice.getDevice(deviceId);
				if (dev == null)
					continue;
				List<InputDevice.MotionRange> axes = dev.getMotionRanges();
				Log.i("emulib", "Input " + deviceId + ": '" + dev.getName() + "' (" + dev.getSources() + ")");
				
				// Logs every reported axis; only the axes in axisIndices are checked below.
				for (InputDevice.MotionRange ax : axes)
					Log.i("emulib", "  Axis " + ax.getAxis() + " center at " + ax.getFlat() + " (FOUND)");
				
				for (int i = 0; i < axisIndices.length; i++) {
					InputDevice.MotionRange ax = dev.getMotionRange(axisIndices[i]);
					if (ax == null)
						continue;
					// An axis counts as usable only when the magnitude of its flat value is under
					// 0.2.
					if (Math.abs(ax.getFlat()) < 0.2f)
						deviceAxisFlags[deviceId] |= 1 << i;
					Log.i("emulib", "  Axis " + axisIndices[i] + " center at " + ax.getFlat() + " (" + ((deviceAxisFlags[deviceId] & (1 << i)) != 0 ? "OK" : "FAIL") + ")");
				}
			}
	}
	
	public void setUiVisible(boolean visible) {
		uiVisible = visible;
		applyFullscreen(visible);
	}
	
	/**
	 * Passing true shows the system UI and false hides it. The uiVisible field chooses between the
	 * always-visible layout and the hidden mode that hides the bars again.
	 */
	public void applyFullscreen(boolean on) {
		View view = mainActivity.getWindow().getDecorView().getRootView();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ActionBar actionBar = mainActivity.getActionBar();
			int flags = 0;
			
			// Stable, full-screen layout flags are set whenever the UI is in hidden mode or being
			// hidden. For example, uiVisible false with on true shows the bars over the
			// full-screen layout.
			if (!uiVisible || !on)
				flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			
			if (!on)
				flags |= View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			
			if (view != null) {
				view.setSystemUiVisibility(flags);
				// The visibility listener is registered only once, on the first call with a view.
				if (!systemUiListenerSet) {
					systemUiListenerSet = true;
					view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							onSystemUiChanged(visibility);
						}
					});
				}
			}
		
			// In hidden mode the status and navigation bars are translucent and the action bar is
			// half-transparent black.
			if (uiVisible) {
				if (actionBar != null)
					actionBar.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.toolbar_bg));
				mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			} else {
				if (actionBar != null)
					actionBar.setBackgroundDrawable(new ColorDrawable(0x7f000000));
				mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}
		} else {
			if (on)
				mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else
				mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar actionBar = mainActivity.getActionBar();
				if (actionBar != null) {
					if (on && !actionBar.isShowing())
						actionBar.show();
					else if (!on && actionBar.isShowing())
						actionBar.hide();
				}
			}

			// Without system UI flags the visibility callback is simulated: 0 when shown and -1
			// when hidden. -1 has every bit set, including SYSTEM_UI_FLAG_FULLSCREEN, so no
			// re-hide is scheduled.
			if (!uiVisible)
				onSystemUiChanged(on ? View.SYSTEM_UI_FLAG_VISIBLE : -1);
		}
	}
	
	private void onSystemUiChanged(int visibility) {
		// Cancels every pending callback on the handler, so only the latest re-hide stays
		// scheduled.
		if (!uiVisible)
			handler.removeCallbacksAndMessages(null);
		
		// system UI is shown: hide it again after a delay, or restore the normal layout
		if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
			// After 8000 ms hideUiRunnable hides the bars again, unless the UI was made visible in
			// the meantime.
			if (!uiVisible)
				handler.postDelayed(hideUiRunnable, 8000);
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				applyFullscreen(true);
		}
	}

    public static boolean isBackKey(KeyEvent event) {
        // Only a back key without Alt that is not a virtual hard key counts as back.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK ||
			event.isAltPressed() ||
			(event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) != 0)
				return false;
		return true;
    }
	
	public static KeyEvent mapLegacyKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		
		switch (keyCode) {
			// maps keyboard keys to gamepad keys
			case KeyEvent.KEYCODE_3: keyCode = KeyEvent.KEYCODE_DPAD_UP; break;
			case KeyEvent.KEYCODE_4: keyCode = KeyEvent.KEYCODE_DPAD_DOWN; break;
			case KeyEvent.KEYCODE_5: keyCode = KeyEvent.KEYCODE_DPAD_LEFT; break;
			case KeyEvent.KEYCODE_6: keyCode = KeyEvent.KEYCODE_DPAD_RIGHT; break;
			
			case KeyEvent.KEYCODE_G: keyCode = KeyEvent.KEYCODE_BUTTON_A; break;
			case KeyEvent.KEYCODE_F: keyCode = KeyEvent.KEYCODE_BUTTON_B; break;
			case KeyEvent.KEYCODE_C: keyCode = KeyEvent.KEYCODE_BUTTON_L1; break;
			case KeyEvent.KEYCODE_Z: keyCode = KeyEvent.KEYCODE_BUTTON_R1; break;
			case KeyEvent.KEYCODE_P: keyCode = KeyEvent.KEYCODE_BUTTON_START; break;
			case KeyEvent.KEYCODE_M: keyCode = KeyEvent.KEYCODE_BUTTON_SELECT; break;
			default:
				return event;
		}
		
		// The new event keeps only the action and the mapped code; all other keys are returned
		// unchanged.
		return new KeyEvent(event.getAction(), keyCode);
	}
	
	public static KeyEvent mapRemoteKeyEvent(KeyEvent event) {
		// These defaults cover X (press) and Z (release) of dpad down.
		int keyCode = KeyEvent.KEYCODE_DPAD_DOWN, action = KeyEvent.ACTION_UP;
		
		// each letter key stands for either the press or the release of one gamepad key
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_A:	keyCode = KeyEvent.KEYCODE_DPAD_LEFT; action = KeyEvent.ACTION_DOWN; break;
		case KeyEvent.KEYCODE_Q:	keyCode = KeyEvent.KEYCODE_DPAD_LEFT; break;
		case KeyEvent.KEYCODE_D:	keyCode = KeyEvent.KEYCODE_DPAD_RIGHT; action = KeyEvent.ACTION_DOWN; break;
		case KeyEvent.KEYCODE_C:	keyCode = KeyEvent.KEYCODE_DPAD_RIGHT; break;
		case KeyEvent.KEYCODE_W:	keyCode = KeyEvent.KEYCODE_DPAD_UP; action = KeyEvent.ACTION_DOWN; break;
		case KeyEvent.KEYCODE_E:	keyCode = KeyEvent.KEYCODE_DPAD_UP; break;
		case KeyEvent.KEYCODE_X:	action = KeyEvent.ACTION_DOWN; break;
		case KeyEvent.KEYCODE_Z:	break;
		
		case KeyEvent.KEYCODE_K:	keyCode = KeyEvent.KEYCODE_BUTTON_A; action = KeyEvent.ACTION_DOWN; break;
		case KeyEvent.KEYCODE_P:	keyCode = KeyEvent.KEYCODE_BUTTON_A; break;
		case KeyEvent.KEYCODE_L:	keyCode = KeyEvent.KEYCODE_BUTTON_B; action = KeyEvent.ACTION_DOWN; break;
		case KeyEvent.KEYCODE_V:	keyCode = KeyEvent.KEYCODE_BUTTON_B; break;
		case KeyEvent.KEYCODE_I:	keyCode = KeyEvent.KEYCODE_BUTTON_X; action = KeyEvent.ACTION_DOWN; break;
		case KeyEvent.KEYCODE_M:	keyCode = KeyEvent.KEYCODE_BUTTON_X; break;
		case KeyEvent.KEYCODE_O:	keyCode = KeyEvent.KEYCODE_BUTTON_Y; action = KeyEvent.ACTION_DOWN; break;
		case KeyEvent.KEYCODE_G:	keyCode = KeyEvent.KEYCODE_BUTTON_Y; break;
		
		case KeyEvent.KEYCODE_H:	keyCode = KeyEvent.KEYCODE_BUTTON_L1; action = KeyEvent.ACTION_DOWN; break;
		case KeyEvent.KEYCODE_R:	keyCode = KeyEvent.KEYCODE_BUTTON_L1; break;
		case KeyEvent.KEYCODE_J:	keyCode = KeyEvent.KEYCODE_BUTTON_R1; action = KeyEvent.ACTION_DOWN; break;
		case KeyEvent.KEYCODE_N:	keyCode = KeyEvent.KEYCODE_BUTTON_R1; break;
		
		case KeyEvent.KEYCODE_U:	keyCode = KeyEvent.KEYCODE_BUTTON_START; action = KeyEvent.ACTION_DOWN; break;
		case KeyEvent.KEYCODE_F:	keyCode = KeyEvent.KEYCODE_BUTTON_START; break;
		case KeyEvent.KEYCODE_Y:	keyCode = KeyEvent.KEYCODE_BUTTON_SELECT; action = KeyEvent.ACTION_DOWN; break;
		case KeyEvent.KEYCODE_T:	keyCode = KeyEvent.KEYCODE_BUTTON_SELECT; break;
		
		default:
			return event;
		}
		// only the press of the original key is passed on
		return event.getAction() == KeyEvent.ACTION_DOWN ? new KeyEvent(action, keyCode) : null;
	}
	
	/**
	 * Native entry points; the native library must be loaded before any of these are called.
	 */
	private native void jniHandleKey(int code);
	private native void jniHandleLight(int light);
	private native void jniHandleTilt(double x, double y, double z);
	private native void jniHandleTouch(int action, int pointerCount, int pointerIds[], float pointerX[], float pointerY[]);
	
	@Override public boolean onKey(View view, int keyCode, KeyEvent originalEvent) {
		KeyEvent event = originalEvent;
		// Events from the selected player 2 device get player id 1; all others get 0.
		int playerId = (originalEvent.getDeviceId() == playerTwoDeviceId) ? 1 : 0;
		int flags, gameCode;

		if (useDpadCodes) {
			event = mapRemoteKeyEvent(event);
			// null is the release of a remote letter key, which is consumed without further
			// action.
			if (event == null)
				return true;
			keyCode = event.getKeyCode();
		}

		if (useKeyboardCodes) {
			event = mapLegacyKeyEvent(event);
			keyCode = event.getKeyCode();
		}
		
		flags = event.getFlags();
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back events with these scan codes are consumed with no action.
				if (event.getScanCode() == 300 || event.getScanCode() == 303)
					return true;
				if (isBackKey(event)) {
					// With any tracked button held, a back press opens the menu. Otherwise false
					// lets the system handle back.
					if (buttonState != 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
						mainActivity.openMenu();
						return true;
					}
					return false;
				}
				// Alt+Back becomes button B and continues through the remap below.
				if (event.isAltPressed())
					keyCode = KeyEvent.KEYCODE_BUTTON_B;
				break;
				
			case KeyEvent.KEYCODE_MENU:
				// Menu is consumed only for this scan code; any other menu key goes to the system.
				return event.getScanCode() == 288;
			
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (event.getScanCode() == 301 || event.getScanCode() == 302)
					return true;
				if (playerId == 0 && (flags & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0)
					mainActivity.setOverlayHidden(true);
				break;
			
			// gamepad keys of player #1 hide the on-screen controls
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_BUTTON_X:
			case KeyEvent.KEYCODE_BUTTON_Y:
			case KeyEvent.KEYCODE_BUTTON_L1:
			case KeyEvent.KEYCODE_BUTTON_R1:
			case KeyEvent.KEYCODE_BUTTON_L2:
			case KeyEvent.KEYCODE_BUTTON_R2:
			case KeyEvent.KEYCODE_BUTTON_START:
			case KeyEvent.KEYCODE_BUTTON_SELECT:
				if (playerId == 0 && (flags & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0)
					mainActivity.setOverlayHidden(true);
				break;
			
			case KeyEvent.KEYCODE_BUTTON_A:
				if ((flags & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0) {
					if (playerId == 0)
						mainActivity.setOverlayHidden(true);
					// Sets or clears bit 0 of the player's byte. For example, player 2 pressing A
					// sets 0x100.
					buttonState = (event.getAction() == KeyEvent.ACTION_DOWN) ? (buttonState | (1 << (playerId << 3))) : (buttonState & ~(1 << (playerId << 3)));
				}
				break;

			// both thumb buttons of one player together open the menu
			case KeyEvent.KEYCODE_BUTTON_THUMBL:
				if ((flags & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0) {
					if (playerId == 0)
						mainActivity.setOverlayHidden(true);
					buttonState = (event.getAction() == KeyEvent.ACTION_DOWN) ? (buttonState | (2 << (playerId << 3))) : (buttonState & ~(2 << (playerId << 3)));
					// 0x6 means both thumbs of player 1 are held and 0x600 means both thumbs of
					// player 2.
					if ((buttonState & 0x6) == 0x6 || (buttonState & 0x600) == 0x600)
						mainActivity.openMenu();
				}
				break;

			case KeyEvent.KEYCODE_BUTTON_THUMBR:
				if ((flags & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0) {
					if (playerId == 0)
						mainActivity.setOverlayHidden(true);
					buttonState = (event.getAction() == KeyEvent.ACTION_DOWN) ? (buttonState | (4 << (playerId << 3))) : (buttonState & ~(4 << (playerId << 3)));
					if ((buttonState & 0x6) == 0x6 || (buttonState & 0x600) == 0x600)
						mainActivity.openMenu();
				}
				break;
		}

		// negative mappings are hotkeys
		if ((gameCode = remapKeyCode(keyCode)) < 0) {
			// Repeats are consumed without calling the hotkey again, so only the first press and
			// the release reach handleHotkey.
			if (event.getRepeatCount() == 0)
				return mainActivity.handleHotkey(-gameCode, event.getAction() == KeyEvent.ACTION_DOWN);
			return true;
		}
		
		// A map entry of 0 keeps the raw code, and virtual hard keys are never remapped.
		if (gameCode > 0 && (flags & KeyEvent.FLAG_VIRTUAL_HARD_KEY) == 0)
			keyCode = gameCode;
		
		// leave these keys to the system
		switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			case KeyEvent.KEYCODE_BUTTON_MODE:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_RECORD:
				return false;
		}
		
		// player number in bit 28, release in the top bit
		jniHandleKey((playerId << 28) | keyCode | (event.getAction() == KeyEvent.ACTION_UP ? 0x80000000 : 0) | (mainActivity.tamperScore >> 2));
		
		return true;
	}
	
	// turns joystick axes and analog triggers into button presses
	public boolean handleMotionEvent(MotionEvent event) {
		// Returns false for other sources and actions so the caller can handle them.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0 || event.getAction() != MotionEvent.ACTION_MOVE)
			return false;
		
		int playerId = (event.getDeviceId() == playerTwoDeviceId) ? 1 : 0;
		int buttonEvents = 0;
		
		// Trigger bits 65536 and 131072 match L2 and R2 in dispatchButtons.
		buttonEvents |= (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) >= 0.25f ? 65536 : 0);
		buttonEvents |= (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) >= 0.25f ? 131072 : 0);
		
		int deviceId = event.getDeviceId();
		if (deviceId > 0 && deviceId < deviceAxisFlags.length) {
			int axisFlags = deviceAxisFlags[deviceId];
			
			// i takes the values 0, 2 and 4, and both axes of a pair must be flagged. Stick and
			// hat results are ORed, so either can drive the dpad. Devices outside 1..255 only
			// report triggers.
			for (int i = 0; i < axisIndices.length; i += 2) {
				// exclude inputs that are not confirmed to have their flat range near 0
				if ((axisFlags & (3 << i)) == (3 << i))
					buttonEvents |= axisToDirection(event.getAxisValue(axisIndices[i]), event.getAxisValue(axisIndices[i+1]));
			}
		}
		
		// The old state must be read before it is overwritten, or no change would be seen.
		dispatchButtons(buttonEvents, lastMotionState[playerId], playerId);
		lastMotionState[playerId] = buttonEvents;
		
		return true;
	}
	
	// sends a key event for every button that changed since the last state
	private boolean dispatchButtons(int buttonEvents, int lastState, int playerId) {
		int buttons[] = {
			1, 2, 8, 4,
			16, 32, 64, 128,
			65536, 131072, 256, 512
		};
		int keyCodes[] = { KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP,
		KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1,
		KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_SELECT };
		// Example: last state 1 (left) and new state 2 | 16 give changed bits 19, which send left
		// up, right down and A down.
		int changedBits = lastState ^ buttonEvents, playerBits = playerId << 28;
		
		if (changedBits == 0)
			return false;
		
		for (int i = 0; i < buttons.length; i++)
			if ((changedBits & buttons[i]) != 0) {
				boolean keyDown = (buttonEvents & buttons[i]) != 0;
				// The player number is put into bit 28 of the key code itself.
				mainActivity.dispatchKeyEvent(new KeyEvent(keyDown ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, playerBits | keyCodes[i]));
			}
		
		return true;
	}
		
	@Override
	public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
		View mainWin = mainActivity.getWindow().getDecorView().getRootView();
		
		if (downEvent == null || moveEvent == null || mainWin == null)
			return false;
		
		// Edge bands are 1/16 of the window. For a 1920-pixel height that is 120 pixels, and a
		// vertical swipe must travel over 240 pixels.
		int winHeight = mainWin.getHeight(), edgeHeight = winHeight >> 4;
		int winWidth = mainWin.getWidth(), edgeWidth = winWidth >> 4;
		int minSwipeWidth = winWidth >> 1;
		float x = moveEvent.getX() - downEvent.getX();
		float y = moveEvent.getY() - downEvent.getY();
		
		// vertical swipe
		if (Math.abs(x) < (winHeight >> 3) && Math.abs(y) > (winHeight >> 3) && Math.abs(velocityY) > 200) {
			// at the bottom edge: up shows the system UI, down hides it
			if (downEvent.getY() >= (winHeight - edgeHeight) || moveEvent.getY() >= (winHeight - edgeHeight)) {
				applyFullscreen(y < 0);
				return true;
			}
			
			// at the top edge: down shows the system UI, up hides it
			if (downEvent.getY() < edgeHeight || moveEvent.getY() < edgeHeight) {
				applyFullscreen(y > 0);
				return true;
			}
		}
		// horizontal swipe
		else if (Math.abs(y) < edgeHeight && Math.abs(x) > minSwipeWidth && Math.abs(velocityX) > 200) {
			// at the right edge: left shows the system UI, right hides it
			if (downEvent.getX() >= (winWidth - edgeWidth) || moveEvent.getX() >= (winWidth - edgeWidth)) {
				applyFullscreen(x < 0);
				return true;
			}
			
			// at the left edge: right shows the system UI, left hides it
			if (downEvent.getX() < edgeWidth || moveEvent.getX() < edgeWidth) {
				applyFullscreen(x > 0);
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent event) {
		// dispatch the MOGA native event back to MainActivity
		KeyEvent nativeEvent = new KeyEvent(event.getAction(), event.getKeyCode());
		mainActivity.dispatchKeyEvent(nativeEvent);
	}

	@Override
	public void onMotionEvent(com.bda.controller.MotionEvent event) {
		// MOGA input always counts as player 1, and both sticks are read without the flat-range
		// check used for other devices.
		int buttonEvents = axisToDirection(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y))
		| axisToDirection(event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ))
		| (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) >= 0.25f ? 65536 : 0)
		| (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) >= 0.25f ? 131072 : 0);
		dispatchButtons(buttonEvents, lastMotionState[0], 0);
		lastMotionState[0] = buttonEvents;
	}

	@Override
	public void onStateEvent(StateEvent event) {
		if (event.getState() == StateEvent.STATE_CONNECTION) {
			boolean connected = (event.getAction() == StateEvent.ACTION_CONNECTED);
			// On-screen controls stay hidden while the controller is connected.
			mainActivity.setOverlayHidden(connected);
			if (connected)
				mogaConnected = true;
			// No toast appears until a connection has been seen, so an initial disconnected state
			// shows nothing.
			if (mogaConnected)
				Toast.makeText(mainActivity, mainActivity.getString(connected ? R.string.MogaON : R.string.MogaOFF), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event0) {
		final int MAX_POINTERS = pointerIds.length;
		int validPointerCount = event0.getPointerCount();
		
		// Any touch brings the on-screen controls back.
		mainActivity.setOverlayHidden(false);
		
		// The gesture detector sees each event before it is forwarded, so edge flings toggle
		// fullscreen while still reaching the emulator.
		gestureDetector.onTouchEvent(event0);
		
		// While all three license fields are null, each touch adds 2 here and 3 below, and the
		// activity finishes once the score passes 77 or 113.
		if (mainActivity.pendingLicense == null && mainActivity.fallbackLicense == null && mainActivity.activeLicense == null)
			mainActivity.tamperScore += 2;
		
		if (validPointerCount > MAX_POINTERS)
			validPointerCount = MAX_POINTERS;
		
		if (mainActivity.tamperScore > 77)
			mainActivity.finish();
		
		for (int i = 0; i < validPointerCount; i++) {
			pointerIds[i] = event0.getPointerId(i);
			// The coordinates are shifted by tamperScore / 4, which is 0 while the score stays
			// below 4.
			touchX[i] = event0.getX(i) - (mainActivity.tamperScore >> 2);
			touchY[i] = event0.getY(i) - (mainActivity.tamperScore >> 2);
		}

		if (mainActivity.fallbackLicense == null && mainActivity.pendingLicense == null && mainActivity.activeLicense == null)
			mainActivity.tamperScore += 3;
		
		// Every event is consumed, even when the pointer count was cut to the buffer size.
		jniHandleTouch(event0.getAction(), validPointerCount, pointerIds, touchX, touchY);

		if (mainActivity.tamperScore > 113)
			mainActivity.finish();
		return true;
	}
}
