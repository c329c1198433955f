/*
 * Runs MainActivity under Robolectric and checks the core calls that show up in the log under the
 * tag emucore, which core collects in order. Tests start the screen from a VIEW intent through
 * start or from FileChooser, then feed it surface, key, touch and menu events and compare the
 * logged calls. setUp points the Path setting at a roms folder on external storage and clears the
 * log, so each test reads only its own calls.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private File root;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        root = new File(Environment.getExternalStorageDirectory(), "roms");
        root.mkdirs();
        String ver = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        AppSettings.openPrefs(app).edit().putString("Path", root.getPath()).putString("Version", ver)
            .putInt("RunCount", 5).commit();
        ShadowLog.clear();
    }

    /** The lines the core stand-in logged */
    static List<String> core() {
        // Keeps only messages tagged emucore, in logged order, so other log output does not
        // disturb the comparisons.
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.equals("emucore"))
                lines.add(item.msg);
        return lines;
    }

    static MainActivity start(Uri game) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, game)).setup().get();
    }

    /** The emulator screen: the first view of the activity's own layout */
    static View screen(MainActivity a) {
        ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
        // Takes the first child of the layout's root, so the emulator view must stay first in that
        // layout.
        return ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void romTappedInFileListPlaysUntilLicenceRefused() throws Exception {
        File rom = new File(root, "Knight Lore.rom");
        // Writes a 16384-byte ROM into the Path folder, where FileChooser lists it.
        FileOutputStream out = new FileOutputStream(rom);
        out.write(new byte[16384]);
        out.close();
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The file list is filled later, so this idles and sleeps in 10 ms steps, up to about five
        // seconds, until the adapter is set.
        for (int n = 0; n < 500 && chooser.getListAdapter() == null; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Rows: no-file item, "..", the ROM
        chooser.getListView().performItemClick(null, 2, 2);
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        // Only create runs here, and it already loads the ROM; start and resume follow once the
        // surface has a size.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).create();
        MainActivity a = c.get();
        assertEquals(Arrays.asList("jniLoadFile(" + rom.getPath() + ")"), core());
        // The surface gets its size before the screen shows.
        SurfaceView screen = (SurfaceView) screen(a);
        ((ShadowSurfaceView.FakeSurfaceHolder) screen.getHolder()).emitSurfaceChanged(0, 640, 480);
        c.start().postCreate(null).resume();
        // Clears the load line so the checks below see only input and frame calls.
        ShadowLog.clear();

        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        long t = SystemClock.uptimeMillis();
        // The touch at 40,30 is consumed and reaches the core after the key press.
        assertTrue(screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 30, 0)));
        // The frame loop draws the first frame into a new buffer and starts the licence check.
        assertNotNull(a.pendingLicense);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The A press reaches the core as 0x60, then the touch, then the frame setting and a draw
        // into a new 640x480 buffer.
        assertEquals(Arrays.asList("jniHandleKey(0x00000060)", "jniHandleTouch(0,1,[0:40,30])",
            "jniSetFrame(0,0,0,0)", "drawFrame(640x480 buffer,changed)"), core());
        assertNotNull(a.activeLicense);
        // The licence server refuses: the emulator screen ends.
        assertTrue(a.isFinishing());
    }

    @Test
    public void menuStartsGameScreensWithRunningGame() {
        File rom = new File(root, "Game.rom");
        // The game comes as a content URI with the encoded path after /file; each screen started
        // from the menu gets the plain path back.
        MainActivity a = start(Uri.parse("content://.filecontent/file" + Uri.encode(rom.getPath())));
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        String[] classes = { "com.dalbenor.fmsx.CheatEditor", "com.dalbenor.fmsx.Cheatopedia",
            "com.dalbenor.emulib.StateExchange", Preferences.class.getName() };
        assertEquals(classes.length, menu.size());
        Intent i = null;
        for (int n = 0; n < menu.size(); n++) {
            // Each item, in order, starts one screen with ACTION_VIEW and the game's path.
            assertTrue(a.onOptionsItemSelected(menu.getItem(n)));
            i = shadowOf(a).getNextStartedActivity();
            assertEquals(classes[n], i.getComponent().getClassName());
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(rom.getPath(), i.getData().getPath());
        }
        // i holds the last intent, the one for Preferences, which carries Mode set to fmsx.
        assertEquals("fmsx", i.getStringExtra("Mode"));
        // Without a game only the settings are offered.
        a = start(Uri.EMPTY);
        menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        // With Uri.EMPTY the core is still asked to load, with null.
        assertTrue(core().contains("jniLoadFile(null)"));
    }

    @Test
    public void soundPausedAndResumedAtOnceGoesOn() throws Exception {
        start(Uri.EMPTY);
        AudioThread audio = new AudioThread(44100, 100, 512);
        // A quick pause and resume, as when the screen is covered for a moment
        Thread resume = new Thread(() -> { audio.setPaused(true); audio.setPaused(false); });
        resume.start();
        // The wait is bounded at two seconds; isAlive is read before stopAudio so the audio thread
        // is stopped even when the assert fails.
        resume.join(2000);
        boolean stuck = resume.isAlive();
        audio.stopAudio();
        assertFalse(stuck);
    }

    @Test
    public void keyboardTakesDpadOnlyWithoutTouchscreen() {
        for (boolean touch : new boolean[] { true, false }) {
            // The touchscreen feature is set before each start, so each new screen sees the value
            // under test.
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, touch);
            ViewGroup root = (ViewGroup) screen(start(Uri.EMPTY)).getParent();
            // The virtual keyboard is the last child of the emulator view's parent.
            VirtualKeyboard keyboard = (VirtualKeyboard) root.getChildAt(root.getChildCount() - 1);
            KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
            // The keyboard consumes DPAD_RIGHT only when there is no touchscreen.
            assertEquals(!touch, keyboard.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right));
        }
    }
}
