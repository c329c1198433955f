/*
 * Runs the cover galleries, FileGallery and CoverFlow, under Robolectric against a covers folder
 * on external storage that setUp stores as the Path setting. Each test makes game files with game,
 * which can add a small PNG as cover art, then starts a gallery activity and reads its state back
 * through helpers: gallery idles the main looper and finds the Gallery view, select moves the
 * selection to a given file, text reads a label, key sends a key and runs the scrolling, and
 * picked reads the file the activity returned. The first test also drives FileChooser, checking
 * that a picked cover leads on to MainActivity.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FileGalleryTest {
    /**
     * NOW is fixed once for the class, so every file time and the stored LastTime are measured
     * from the same instant.
     */
    private static final long NOW = System.currentTimeMillis();
    private Application app;
    private File root;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        root = new File(Environment.getExternalStorageDirectory(), "covers");
        root.mkdirs();
        String ver = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // LastTime is set an hour before NOW and game files are dated two hours before NOW, so the
        // games are older than LastTime; the first test expects no NEW badge for them. Version is
        // the installed versionName.
        AppSettings.openPrefs(app).edit().putString("Path", root.getPath()).putString("Version", ver)
            .putLong("LastTime", NOW - 3600000).commit();
    }

    /** A game file with cover art (a small PNG) named game + ext. */
    private File game(String name, String ext) throws Exception {
        // Creates the game itself with 2048 bytes, which the info line later shows as 2.00kB; a
        // null ext makes a game with no cover file.
        File f = FileChooserTest.file(root, name, 2048, NOW - 7200000);
        if (ext != null) {
            FileOutputStream out = new FileOutputStream(new File(root, name + ext));
            // An 8x8 bitmap compressed as PNG gives a real image file, named game name plus ext,
            // such as a.rom.png or b.dsk.box, whatever the ext is.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        return f;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Gallery gallery(Activity a) {
        // Idling first lets posted work, such as filling the adapter, finish before the view is
        // read; the walk through the tree takes the Gallery to be the first child of the layout's
        // root.
        idle();
        return (Gallery) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Selects the cover of file f and returns its position. */
    private static int select(Activity a, File f) {
        Gallery g = gallery(a);
        int pos = 0;
        // Scans positions from 0 until the item's path equals f, so f must be one of the gallery's
        // items, as the loop has no other end.
        while (!new File((String) g.getItemAtPosition(pos)).equals(f))
            pos++;
        g.setSelection(pos);
        // Idling lets the selection listener update the labels and badges that the tests read
        // next.
        idle();
        return pos;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static File picked(Activity a) {
        // Asserts RESULT_OK first, so a cancelled activity fails here instead of on a null result
        // intent.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return new File(shadowOf(a).getResultIntent().getData().getPath());
    }

    private static Intent view(Class<?> c, File dir) {
        // An explicit ACTION_VIEW intent for class c whose data is the folder as a file URI.
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir)).setClass(RuntimeEnvironment.getApplication(), c);
    }

    /** Presses and releases a key, then lets the gallery's scrolling run to its end. */
    private static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // The scrolling posts its next step at once, so time must move on between the steps.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 500 steps of 16 ms, about eight seconds of scrolling, so the loop ends even if
        // the gallery keeps posting work.
        for (int n = 0; n < 500 && !looper.isIdle(); n++) {
            looper.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        }
    }

    @Test
    public void coversFromTheFileListMenuPickAGameToRun() throws Exception {
        // a has a .png cover and a save file, b a .box cover and no save, c no cover at all.
        File a = game("a.rom", ".png");
        File b = game("b.dsk", ".box");
        game("c.rom", null);
        FileChooserTest.file(root, "a.sav", 1, NOW);
        FileChooser fc = Robolectric.buildActivity(FileChooser.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The Covers menu item of the file list starts the gallery; its intent is kept and reused
        // below as the request the gallery answers.
        fc.onOptionsItemSelected(new RoboMenuItem(R.id.Covers));
        Intent covers = shadowOf(fc).getNextStartedActivity();
        FileGallery g = Robolectric.buildActivity(FileGallery.class, covers).setup().get();

        // Only a and b count: c has no cover and a.sav is not a game.
        assertEquals(2, gallery(g).getCount());
        select(g, b);
        assertEquals("b.dsk", text(g, R.id.TextView01));
        // There is no b.sav, so the save badge stays empty; for a it is filled below because a.sav
        // exists.
        assertNull(((ImageView) g.findViewById(R.id.ImageSAV)).getDrawable());
        int pos = select(g, a);
        assertEquals("a.rom", text(g, R.id.TextView01));
        assertTrue(text(g, R.id.TextView03).startsWith("2.00kB ("));
        assertNotNull(((ImageView) g.findViewById(R.id.ImageSAV)).getDrawable());
        assertNull(((ImageView) g.findViewById(R.id.ImageNEW)).getDrawable());

        // Clicking the selected cover finishes the gallery with a's file as its result.
        gallery(g).performItemClick(gallery(g).getSelectedView(), pos, pos);
        assertTrue(g.isFinishing());
        assertEquals(a, picked(g));

        // The gallery's result is handed back to FileChooser as the answer to the covers request,
        // and FileChooser then starts MainActivity.
        shadowOf(fc).receiveResult(covers, Activity.RESULT_OK, shadowOf(g).getResultIntent());
        idle();
        Intent run = shadowOf(fc).getNextStartedActivity();
        assertEquals("com.dalbenor.emulib.MainActivity", run.getComponent().getClassName());
        // The run intent's path puts /file before the game's path, so that prefix is cut off
        // before comparing files.
        assertEquals(a, new File(run.getData().getPath().substring("/file".length())));
    }

    @Test
    public void galleriesWithNothingToShowFinishCancelled() throws Exception {
        // The only game has no cover, so FileGallery has nothing to show.
        game("c.rom", null);
        FileGallery g = Robolectric.buildActivity(FileGallery.class, view(FileGallery.class, root)).setup().get();
        assertTrue(g.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(g).getResultCode());

        File empty = new File(root, "empty");
        // A subfolder holding only a text file gives CoverFlow nothing to show either.
        FileChooserTest.file(empty, "notes.txt", 1, NOW);
        CoverFlow c = Robolectric.buildActivity(CoverFlow.class, view(CoverFlow.class, empty)).setup().get();
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
    }

    @Test
    public void remoteAndGamepadKeysMoveAndPick() throws Exception {
        game("a.rom", ".png");
        game("b.rom", ".png");
        game("c.rom", ".png");
        // Turns on both the iCade and Wiimote key layouts, so the letters and digits below act as
        // gamepad keys.
        AppSettings.openPrefs(app).edit().putBoolean("CfgICADE", true).putBoolean("CfgWMOTE", true).commit();
        FileGallery g = Robolectric.buildActivity(FileGallery.class, view(FileGallery.class, root)).setup().get();
        Gallery gallery = gallery(g);
        // With three covers the gallery opens on the middle one.
        assertEquals(1, gallery.getSelectedItemPosition());

        key(g, KeyEvent.KEYCODE_D);     // iCade: right pressed
        key(g, KeyEvent.KEYCODE_C);     // iCade: right released
        assertEquals(2, gallery.getSelectedItemPosition());
        key(g, KeyEvent.KEYCODE_5);     // Wiimote: left
        assertEquals(1, gallery.getSelectedItemPosition());
        assertFalse(g.isFinishing());

        key(g, KeyEvent.KEYCODE_K);     // iCade: A pressed, Enter down
        key(g, KeyEvent.KEYCODE_P);     // iCade: A released, Enter up
        // Enter picks the selected cover, which is position 1 again after moving right and back
        // left.
        assertEquals(new File((String) gallery.getItemAtPosition(1)), picked(g));
    }

    @Test
    public void coverFlowByIntentShowsAllGamesAndPicksOne() throws Exception {
        File x = game("x.rom", ".png");
        // y has no cover but CoverFlow still lists it, unlike FileGallery; x.sav and notes.txt are
        // left out, so the count below is 2.
        File y = game("y.dsk", null);
        FileChooserTest.file(root, "x.sav", 1, NOW);
        FileChooserTest.file(root, "notes.txt", 1, NOW);
        CoverFlow c = Robolectric.buildActivity(CoverFlow.class, view(CoverFlow.class, root)).setup().get();
        // The title joins the app name and the browsed folder's path.
        assertEquals(new AppSettings(c).getAppName() + " | Browsing " + root.getPath(), c.getTitle().toString());

        Gallery gallery = gallery(c);
        assertEquals(2, gallery.getCount());
        select(c, y);
        assertEquals("y.dsk", text(c, R.id.TextView01));
        assertNull(((ImageView) c.findViewById(R.id.ImageSAV)).getDrawable());
        // Even without cover art, the selected item shows an image.
        assertNotNull(((ImageView) gallery.getSelectedView()).getDrawable());
        int pos = select(c, x);
        assertEquals("x.rom", text(c, R.id.TextView01));
        assertTrue(text(c, R.id.TextView03).startsWith("2.00kB ("));
        assertNotNull(((ImageView) c.findViewById(R.id.ImageSAV)).getDrawable());

        gallery.performItemClick(gallery.getSelectedView(), pos, pos);
        assertTrue(c.isFinishing());
        assertEquals(x, picked(c));
    }

    @Test
    public void coverFlowWithoutAViewIntentFinishesCancelled() throws Exception {
        game("x.rom", ".png");
        // Neither a MAIN intent nor an empty one names a folder, so CoverFlow cancels for both.
        for (Intent i : new Intent[] { new Intent(Intent.ACTION_MAIN), new Intent() }) {
            CoverFlow c = Robolectric.buildActivity(CoverFlow.class, i).setup().get();
            assertTrue(c.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
        }
    }
}
