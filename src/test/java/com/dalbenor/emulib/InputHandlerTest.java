/*
 * Drives InputHandler through a MainActivity subclass whose openMenu only counts calls, and checks
 * what reaches the core by reading the emucore log through MainActivityTest.core. start writes
 * settings, launches the screen with an empty VIEW intent and clears the log, so each test sees
 * only the lines its own key and motion events produce. In those lines the key code is in hex, the
 * top bit marks a release and 0x10000000 marks player two.
 */
package com.dalbenor.emulib;

import static com.dalbenor.emulib.MainActivityTest.core;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InputHandlerTest {
    /** The emulator screen, counting the menus it is asked to open */
    public static class Screen extends MainActivity {
        int menus;

        @Override
        void openMenu() {
            menus++;
        }
    }

    private Screen screen;

    @Before
    public void setUp() {
        ShadowLog.clear();
    }

    /**
     * Takes key-value pairs; the value "true" is stored as a boolean and any other as a string, so
     * the count of arguments must be even.
     */
    private Screen start(String... settings) {
        android.content.SharedPreferences.Editor ed = AppSettings.openPrefs(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1].equals("true"))
                ed.putBoolean(settings[i], true);
            else
                ed.putString(settings[i], settings[i + 1]);
        }
        ed.commit();
        // Uri.EMPTY starts the screen with no game; the log is cleared afterwards so startup lines
        // stay out of core().
        screen = Robolectric.buildActivity(Screen.class, new Intent(Intent.ACTION_VIEW, Uri.EMPTY)).setup().get();
        ShadowLog.clear();
        return screen;
    }

    private boolean key(int action, int code) {
        return screen.dispatchKeyEvent(new KeyEvent(action, code));
    }

    private boolean key(int action, int code, int repeat, int meta, int device) {
        long t = SystemClock.uptimeMillis();
        // This form sets the repeat count, meta state and device id that the handler checks.
        return screen.dispatchKeyEvent(new KeyEvent(t, t, action, code, repeat, meta, device, 0));
    }

    @Test
    public void mappedKeysAndHotkeysFromSettingsReachCore() {
        // Stored the way the mapping dialog stores them: codes joined by commas
        start("CfgFIREA", "99,100,x", "CfgFREEZE", "131");
        // BUTTON_X (99) is in the FIREA list, so its press reaches the core as 0x60, the code of
        // BUTTON_A; the release of BUTTON_Y (100) gives 0x80000060, and the unmapped DPAD_UP
        // passes as its own code 0x13.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_Y);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(Arrays.asList("jniHandleKey(0x00000060)", "jniHandleKey(0x80000060)", "jniHandleKey(0x00000013)"), core());
        ShadowLog.clear();
        // A hotkey goes to the core once per press, not per repeat, and never as a key
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1, 0, 0, 0));
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1, 1, 0, 0));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1, 0, 0, 0));
        assertEquals(Arrays.asList("jniHandleHotkey(2,true)", "jniHandleHotkey(2,false)"), core());
    }

    @Test
    public void backOpensMenuOnlyWhileAHeld() {
        start();
        // Back with nothing held opens no menu.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertEquals(0, screen.menus);
        // Alt+Back is button B for the game
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, KeyEvent.META_ALT_ON, 0);
        assertEquals(0, screen.menus);
        // 0x61 is BUTTON_B, sent in place of a menu.
        assertTrue(core().contains("jniHandleKey(0x00000061)"));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        // With A held down, Back is consumed and opens the menu once.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, screen.menus);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        // After A is released, Back alone again opens nothing.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertEquals(1, screen.menus);
    }

    @Test
    public void bothThumbButtonsOpenMenu() {
        start();
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_THUMBL);
        assertEquals(0, screen.menus);
        // The menu opens only when the second thumb button goes down while the first is held.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_THUMBR);
        assertEquals(1, screen.menus);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_THUMBL);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_THUMBR);
        // With both released, one thumb button alone does not open it again.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_THUMBR);
        assertEquals(1, screen.menus);
    }

    @Test
    public void axesTurnIntoDirectionsAndTriggersPastThreshold() {
        start();
        InputHandler input = screen.input;
        // Bits seen here: x 0.8 gives 2 and y -0.9 gives 4; x -0.76 gives 1 and y 0.75 gives 8,
        // while x -0.75 with y 0.7 gives none.
        assertEquals(2 | 4, input.axisToDirection(0.8f, -0.9f));
        assertEquals(0, input.axisToDirection(-0.75f, 0.7f));
        assertEquals(1 | 8, input.axisToDirection(-0.76f, 0.75f));
        input.setTiltThreshold(0.05f);
        assertEquals(2, input.axisToDirection(0.2f, 0.19f));

        // A joystick trigger past a quarter of its travel presses L2, and letting go releases it
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        coords[0].setAxisValue(MotionEvent.AXIS_LTRIGGER, 0.3f);
        long t = SystemClock.uptimeMillis();
        // 0.3 is past a quarter of the travel, so L2 (0x68) goes down and the event is consumed;
        // 0.2 below lets it go.
        assertTrue(screen.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, props, coords,
            0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0)));
        coords[0].setAxisValue(MotionEvent.AXIS_LTRIGGER, 0.2f);
        screen.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, props, coords,
            0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0));
        assertEquals(Arrays.asList("jniHandleKey(0x00000068)", "jniHandleKey(0x80000068)"), core());
    }

    @Test
    public void iCadeLettersKeepPressSwallowRelease() {
        start("CfgICADE", "true");
        // "a" is the press of left, "q" its release; the letters' own key-ups are swallowed
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q));
        // The core sees DPAD_LEFT (0x15) pressed and released; the letters' own key-ups add
        // nothing.
        assertEquals(Arrays.asList("jniHandleKey(0x00000015)", "jniHandleKey(0x80000015)"), core());
    }

    @Test
    public void playerTwoIsTheSelectedDevice() {
        // A pad with id 5 and descriptor pad-two; CfgPlayer2 names it by descriptor, while events
        // carry the id.
        InputDevice pad = new InputDevice.Builder().setId(5).setName("Pad 2").setDescriptor("pad-two")
            .setSources(InputDevice.SOURCE_JOYSTICK)
            .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0)
            .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0).build();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(pad);
        start("CfgPlayer2", "pad-two");
        // Button A from device 5 goes to player two as 0x10000060; from device 6 it stays with
        // player one.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 5);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 6);
        // The stick of player two moves player two's joystick
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        coords[0].setAxisValue(MotionEvent.AXIS_X, 0.9f);
        long t = SystemClock.uptimeMillis();
        // X at 0.9 on device 5 gives player two's right, 0x10000016.
        screen.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, props, coords,
            0, 0, 1, 1, 5, 0, InputDevice.SOURCE_JOYSTICK, 0));
        assertEquals(Arrays.asList("jniHandleKey(0x10000060)", "jniHandleKey(0x00000060)", "jniHandleKey(0x10000016)"), core());
    }
}
