/*
 * Tests TVActivity, the TV start screen, under Robolectric, on a folder "tv" at the root of the
 * storage volume that setUp makes the current path. Every check reads the view tree through
 * screen(), which first idles the main looper so posted list updates are in place. The fragment
 * view's child 0 holds the title and child 1 is a ScrollView of rows, each a header TextView
 * followed by items whose names sit in R.id.TextView01. rows() leaves out row 0, the menu row,
 * while item() and click() search every row, so menu entries such as "Sort by date" are clicked
 * like files. Files are made with FileChooserTest.file, passing each one a date, so the grouping
 * by letter or by month is known in advance.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TVFragmentTest {
    private Application app;
    /**
     * Folder holding the test files; the screen opens on it because setUp stores it as "Path".
     */
    private File root;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A folder on the storage volume that Scan searches (the volume of the app's files folder).
        root = new File(app.getExternalFilesDir(null).getPath().replaceAll("/Android.*$", ""), "tv");
        // mkdirs returns false if the folder already exists, and the result is not checked.
        root.mkdirs();
        String ver = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The current versionName is stored along with the path.
        AppSettings.openPrefs(app).edit().putString("Path", root.getPath()).putString("Version", ver).commit();
    }

    /**
     * Month is 1-based here: date(2021, 3, 15) sets Calendar month 2, which is March, at noon.
     */
    private static long date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, day, 12, 0, 0);
        return c.getTimeInMillis();
    }

    /**
     * Runs the tasks waiting on the main looper, such as list updates and click handlers.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TVActivity start() {
        // The category the TV launcher puts on its start intent.
        Intent tv = new Intent(Intent.ACTION_MAIN).addCategory("android.intent.category.LEANBACK_LAUNCHER");
        return Robolectric.buildActivity(TVActivity.class, tv).setup().get();
    }

    private static ViewGroup screen(TVActivity a) {
        idle();
        return (ViewGroup) a.getFragmentManager().findFragmentById(android.R.id.content).getView();
    }

    private static String title(TVActivity a) {
        // The title TextView is child 1 of the header view.
        return ((TextView) ((ViewGroup) screen(a).getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /** Each row below the menu row as "header: item names". */
    private static List<String> rows(TVActivity a) {
        // The loop starts at row 1 to skip the menu row; each entry reads like "A: Alpha.rom
        // apple.cas".
        ViewGroup rows = (ViewGroup) ((ScrollView) screen(a).getChildAt(1)).getChildAt(0);
        List<String> out = new ArrayList<String>();
        for (int r = 1; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            String s = ((TextView) row.getChildAt(0)).getText() + ":";
            for (View item : items(row))
                s += " " + ((TextView) item.findViewById(R.id.TextView01)).getText();
            out.add(s);
        }
        return out;
    }

    private static List<View> items(ViewGroup row) {
        // A row's items sit inside the first child of its second child.
        ViewGroup items = (ViewGroup) ((ViewGroup) row.getChildAt(1)).getChildAt(0);
        List<View> out = new ArrayList<View>();
        for (int i = 0; i < items.getChildCount(); i++)
            out.add(items.getChildAt(i));
        return out;
    }

    private static View item(TVActivity a, String name) {
        ViewGroup rows = (ViewGroup) ((ScrollView) screen(a).getChildAt(1)).getChildAt(0);
        // This search starts at row 0, so menu items are found as well; an AssertionError is
        // thrown if no row has the name.
        for (int r = 0; r < rows.getChildCount(); r++)
            for (View item : items((ViewGroup) rows.getChildAt(r)))
                if (name.equals(((TextView) item.findViewById(R.id.TextView01)).getText().toString()))
                    return item;
        throw new AssertionError("no item " + name);
    }

    private static void click(TVActivity a, String name) {
        item(a, name).performClick();
        idle();
    }

    /**
     * Types into the EditText of the newest dialog and confirms it, then idles so the answer is
     * acted on.
     */
    private static void prompt(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsRowsOpensFoldersAndLaunchesFromTheTvLauncher() throws Exception {
        FileChooserTest.file(root, "sub/Zeta.rom", 10, date(2021, 3, 15));
        FileChooserTest.file(root, "Alpha.rom", 10, date(2020, 1, 15));
        FileChooserTest.file(root, "apple.cas", 10, date(2021, 3, 10));
        File beta = FileChooserTest.file(root, "Beta.dsk", 10, date(2021, 3, 20));
        FileChooserTest.file(root, "notes.txt", 10, date(2021, 3, 20));
        TVActivity a = start();

        assertEquals(new AppSettings(a).getAppName() + " | " + root.getPath(), title(a));
        // Alpha.rom and apple.cas share row A, so grouping ignores case; notes.txt is in no row.
        assertEquals(Arrays.asList("Folders: .. sub", "A: Alpha.rom apple.cas", "B: Beta.dsk"), rows(a));
        assertNotNull(item(a, "NO FILE"));

        click(a, "sub");
        assertEquals(Arrays.asList("Folders: ..", "Z: Zeta.rom"), rows(a));
        click(a, "..");
        assertEquals(Arrays.asList("Folders: .. sub", "A: Alpha.rom apple.cas", "B: Beta.dsk"), rows(a));

        // Starting Beta.dsk sends ACTION_VIEW to MainActivity with a content URI ending in the
        // encoded path, and stores it as LastFile.
        click(a, "Beta.dsk");
        Intent run = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, run.getAction());
        assertEquals("com.dalbenor.emulib.MainActivity", run.getComponent().getClassName());
        assertEquals(Uri.parse("content://.filecontent/file" + Uri.encode(beta.getPath())), run.getData());
        assertEquals(beta.getPath(), AppSettings.openPrefs(app).getString("LastFile", null));

        // Back from the game, the launched row is drawn again and shows the new save file.
        FileChooserTest.file(root, "Beta.sav", 10, date(2021, 3, 21));
        // The save file was made after the row was drawn, so no save icon shows until the game's
        // result comes back.
        assertNull(((ImageView) item(a, "Beta.dsk").findViewById(R.id.ImageSAV)).getDrawable());
        shadowOf(a).receiveResult(run, Activity.RESULT_OK, null);
        idle();
        assertNotNull(((ImageView) item(a, "Beta.dsk").findViewById(R.id.ImageSAV)).getDrawable());
    }

    @Test
    public void groupsRowsByLetterOrMonthAndOpensSettingsFromTheMenuRow() throws Exception {
        FileChooserTest.file(root, "Alpha.rom", 10, date(2020, 1, 15));
        FileChooserTest.file(root, "apple.cas", 10, date(2021, 3, 10));
        FileChooserTest.file(root, "Beta.dsk", 10, date(2021, 3, 20));
        // Last visit set to 2021-01-01: Alpha.rom (2020-01-15) is older and gets no NEW label,
        // Beta.dsk (2021-03-20) is newer.
        AppSettings.openPrefs(app).edit().putLong("LastTime", date(2021, 1, 1)).commit();
        TVActivity a = start();
        assertEquals(Arrays.asList("Folders: ..", "A: Alpha.rom apple.cas", "B: Beta.dsk"), rows(a));
        // Only files changed since the last visit carry the NEW label
        assertNull(((ImageView) item(a, "Alpha.rom").findViewById(R.id.ImageNEW)).getDrawable());
        assertNotNull(((ImageView) item(a, "Beta.dsk").findViewById(R.id.ImageNEW)).getDrawable());

        click(a, "Sort by date");
        // Months run newest first, and so do files within a month: Beta.dsk (03-20) comes before
        // apple.cas (03-10).
        assertEquals(Arrays.asList("Folders: ..", "2021-03: Beta.dsk apple.cas", "2020-01: Alpha.rom"), rows(a));
        ImageView check = (ImageView) item(a, "Sort by date").findViewById(R.id.ImageChecked);
        assertEquals(R.drawable.checked, shadowOf(check.getDrawable()).getCreatedFromResId());

        // A second click turns date sorting off and brings back the letter rows.
        click(a, "Sort by date");
        assertEquals(Arrays.asList("Folders: ..", "A: Alpha.rom apple.cas", "B: Beta.dsk"), rows(a));

        // Settings opens this emulator's page: the mode comes from the package name.
        click(a, "Settings");
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
        assertEquals("fmsx", settings.getStringExtra("Mode"));
    }

    @Test
    public void changesToATypedFolderIgnoresAMissingOneAndScans() throws Exception {
        FileChooserTest.file(root, "sub/Found Game.rom", 10, date(2021, 3, 15));
        FileChooserTest.file(root, "Other.rom", 10, date(2021, 3, 15));
        TVActivity a = start();
        String name = new AppSettings(a).getAppName();

        click(a, "Change folder");
        // The typed name is resolved against the current folder, root.
        prompt("sub");
        assertEquals(name + " | " + new File(root, "sub").getPath(), title(a));
        assertEquals(Arrays.asList("Folders: ..", "F: Found Game.rom"), rows(a));

        click(a, "Change folder");
        // A folder that does not exist leaves the title, and so the current folder, unchanged.
        prompt("missing");
        assertEquals(name + " | " + new File(root, "sub").getPath(), title(a));

        click(a, "Search storage");
        // Despite the spaces, comma and "!", this text still finds Found Game.rom and not
        // Other.rom.
        prompt(" found, game! ");
        // The scan runs off the UI thread; this polls for up to 500 × 10 ms, and each title() call
        // idles the looper so its result can arrive.
        for (int n = 0; n < 500 && !title(a).equals("Search Results"); n++)
            Thread.sleep(10);
        assertEquals(Arrays.asList("Folders: ..", "F: Found Game.rom"), rows(a));
    }

    @Test
    public void destroyEndsTheBoxArtWorker() throws Exception {
        Intent tv = new Intent(Intent.ACTION_MAIN).addCategory("android.intent.category.LEANBACK_LAUNCHER");
        org.robolectric.android.controller.ActivityController<TVActivity> c = Robolectric.buildActivity(TVActivity.class, tv).setup();
        idle();
        // Counted after setup and idling, so the screen's worker is already running; destroying
        // the screen must end exactly one.
        long workers = FCFactoryTest.boxArtWorkers();
        c.pause().stop().destroy();
        assertEquals(workers - 1, FCFactoryTest.boxArtWorkers());
    }

    @Test
    public void startsFromAnIntentWithoutAction() throws Exception {
        FileChooserTest.file(root, "Alpha.rom", 10, date(2020, 1, 15));
        // An intent with no action and no category still opens the screen on the stored folder.
        TVActivity a = Robolectric.buildActivity(TVActivity.class, new Intent()).setup().get();
        assertEquals(Arrays.asList("Folders: ..", "A: Alpha.rom"), rows(a));
    }
}
