/*
 * Runs the FileChooser activity under Robolectric over a roms folder on emulated storage. It
 * checks listing, sorting, folder changes, storage scans, view modes, game launches, unpacking
 * zips, store redirects in the free package, context-menu actions, first-run dialogs and the end
 * of the box-art worker. setUp stores preferences that point the chooser at that folder, so most
 * tests open straight to the listing. Listings are built on a background thread, so the helpers
 * poll the main looper until the adapter changes. The menu and context helpers fake the MenuItem
 * the activity would receive.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    /**
     * Fixed once per class run. File times and LastTime are set relative to it, so the NEW badge
     * and the date sort are predictable.
     */
    private static final long NOW = System.currentTimeMillis();
    private Application app;
    private File root;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // as on a device, the volume searched by Scan holds the external storage folder
        ShadowEnvironment.setExternalStorageDirectory(app.getExternalFilesDirs(null)[0].getParentFile().getParentFile().getParentFile().toPath());
        root = new File(Environment.getExternalStorageDirectory(), "roms");
        root.mkdirs();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        // Stores the current version name and a run count of 5;
        // firstRunShowsAboutChangelogAndAsksPermissions overrides both to bring up the first-run
        // dialogs. With LastTime an hour back, a.rom from two hours back shows no NEW badge, while
        // b.dsk from NOW does.
        String ver = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        AppSettings.openPrefs(app).edit().putString("Path", root.getPath()).putString("Version", ver)
            .putInt("RunCount", 5).putLong("LastTime", NOW - 3600000).commit();
    }

    /**
     * Creates the parent folders, writes size zero bytes and sets the modification time;
     * AppSettingsTest and FCFactoryTest use it too.
     */
    static File file(File dir, String name, int size, long time) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        f.setLastModified(time);
        return f;
    }

    /**
     * Each entry's contents are its own name, so tests can tell entries apart after unpacking.
     */
    static File zip(File dir, String name, String... entries) throws Exception {
        File f = new File(dir, name);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
        for (String e : entries) {
            out.putNextEntry(new ZipEntry(e));
            out.write(e.getBytes());
        }
        out.close();
        return f;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the background listing has replaced adapter old, and returns the row names. */
    private static List<String> rows(FileChooser a, ListAdapter old) throws Exception {
        // Polls up to 500 rounds of 10 ms. Passing the adapter seen before lets a test wait for a
        // reload instead of reading the stale list; null accepts the first adapter.
        for (int n = 0; n < 500; n++) {
            idle();
            ListAdapter ad = a.getListAdapter();
            if (ad != null && ad != old) {
                List<String> names = new ArrayList<String>();
                for (FCFactory.FCItem it : ((FileChooser.FCList)ad).getItems())
                    names.add(it.getName());
                return names;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no listing");
    }

    private FileChooser start() {
        FileChooser a = Robolectric.buildActivity(FileChooser.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertNotNull(shadowOf(a).getLastRequestedPermission());
        shadowOf(a).clearNextStartedActivities();
        return a;
    }

    /**
     * checkedAfter is the state the item should reach, so the item arrives checked as
     * !checkedAfter, the state before the tap.
     */
    private static boolean menu(FileChooser a, int id, boolean checkedAfter) {
        RoboMenuItem m = new RoboMenuItem(id);
        m.setCheckable(true);
        m.setChecked(!checkedAfter);
        return a.onOptionsItemSelected(m);
    }

    /**
     * Context actions read the row position from the menu info, so the anonymous RoboMenuItem
     * supplies one with both position and id set to pos.
     */
    private static boolean context(FileChooser a, int id, final int pos) {
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, pos, pos);
        return a.onContextItemSelected(new RoboMenuItem(id) {
            public ContextMenu.ContextMenuInfo getMenuInfo() { return info; }
        });
    }

    /**
     * Types into the EditText of the newest alert dialog, presses OK, then runs the work posted to
     * the main looper.
     */
    private static void prompt(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText)shadowOf(d).getView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Like rows(), this polls for an activity started off the main thread; it gives up with null
     * after about 5 s.
     */
    private static Intent started(Activity a) throws Exception {
        for (int n = 0; n < 500; n++) {
            idle();
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null)
                return i;
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * Builds a fresh row view for pos and reads one TextView from it.
     */
    private static String row(FileChooser a, int pos, int id) {
        ListView lv = a.getListView();
        return ((TextView)lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
    }

    @Test
    public void listsFoldersFirstThenKnownTypesWithInfoAndLabels() throws Exception {
        new File(root, "sub").mkdirs();
        file(root, "a.rom", 2048, NOW - 7200000);
        file(root, "b.dsk", 10, NOW);
        zip(root, "c.zip", "x.rom");
        file(root, "d.txt", 10, NOW);
        for (String s : new String[] { "a.sav", "a.cht", "a.ips", "a.rom.mid", "a.vba", "a.pal" })
            file(root, s, 1, NOW - 7200000);
        FileChooser a = start();
        // Row 0 is NO FILE and row 1 is the parent folder. Folders come before files, and d.txt
        // and side files such as a.sav get no rows of their own.
        assertEquals(Arrays.asList("NO FILE", "..", "sub", "a.rom", "b.dsk", "c.zip"), rows(a, null));
        assertEquals(root.getPath(), a.getTitle().toString());
        assertEquals("a.rom", row(a, 3, R.id.TextView01));
        assertTrue(row(a, 3, R.id.TextView02).startsWith("MSX ROM, MSX-"));
        // 2048 bytes show as 2.00kB.
        assertTrue(row(a, 3, R.id.TextView03).startsWith("2.00kB ("));
        View v = a.getListView().getAdapter().getView(3, null, a.getListView());
        // Each side file of a.rom sets its icon on a.rom's row. The NEW icon stays empty for
        // a.rom, two hours old, but is set for b.dsk, written at NOW.
        for (int id : new int[] { R.id.ImageSAV, R.id.ImageCHT, R.id.ImageIPS, R.id.ImageMID, R.id.ImageVBA, R.id.ImagePAL })
            assertNotNull(((ImageView)v.findViewById(id)).getDrawable());
        assertNull(((ImageView)v.findViewById(R.id.ImageNEW)).getDrawable());
        v = a.getListView().getAdapter().getView(4, null, a.getListView());
        assertNotNull(((ImageView)v.findViewById(R.id.ImageNEW)).getDrawable());
        assertNull(((ImageView)v.findViewById(R.id.ImageSAV)).getDrawable());
    }

    @Test
    public void sortsByDateHidesDotFilesAndShowsFileNames() throws Exception {
        file(root, "a_old.rom", 10, NOW - 7200000);
        file(root, "b_new.rom", 10, NOW - 3600000);
        file(root, ".hid.rom", 10, NOW);
        FileChooser a = start();
        // Dot files are listed by default, and names sort alphabetically until SortD puts the
        // newest first.
        assertEquals(Arrays.asList("NO FILE", "..", ".hid.rom", "a_old.rom", "b_new.rom"), rows(a, null));
        menu(a, R.id.SortD, true);
        assertEquals(Arrays.asList("NO FILE", "..", ".hid.rom", "b_new.rom", "a_old.rom"), rows(a, a.getListAdapter()));
        AppSettings.openPrefs(app).edit().putBoolean("HideDotFiles", true).commit();
        // A request code 2 result with RESULT_OK makes the chooser reread HideDotFiles and list
        // again.
        a.onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("NO FILE", "..", "b_new.rom", "a_old.rom"), rows(a, a.getListAdapter()));
    }

    @Test
    public void changesFolderAndScansStorage() throws Exception {
        file(root, "sub/inner.dsk", 10, NOW);
        file(root, "sub/deep/Found Game.rom", 10, NOW);
        zip(new File(root, "sub"), "Found Game Pack.zip", "x.rom");
        file(root, "sub/Found Game.txt", 10, NOW);
        FileChooser a = start();
        rows(a, null);
        ListAdapter old = a.getListAdapter();
        menu(a, R.id.ChangeDir, false);
        prompt("sub");
        // The prompt takes a path relative to the current folder. The sub listing shows the deep
        // folder, the zip and inner.dsk, but not Found Game.txt.
        assertEquals(Arrays.asList("NO FILE", "..", "deep", "Found Game Pack.zip", "inner.dsk"), rows(a, old));
        assertEquals(new File(root, "sub").getPath(), a.getTitle().toString());
        old = a.getListAdapter();
        menu(a, R.id.ChangeDir, false);
        prompt("missing");
        // A missing folder leaves the listing as it was. With no adapter change to wait for, the
        // test sleeps, idles once, then checks the old adapter is still in place.
        Thread.sleep(100);
        idle();
        assertSame(old, a.getListAdapter());
        menu(a, R.id.Scan, false);
        // Even with the spaces, comma and ! around the words, the scan finds Found Game.rom in
        // sub/deep and the zip but not Found Game.txt. The results have no NO FILE row.
        prompt(" found, game! ");
        assertEquals(Arrays.asList("..", "Found Game Pack.zip", "Found Game.rom"), rows(a, old));
        assertEquals("Search Results", a.getTitle().toString());
    }

    @Test
    public void switchesViewModesNoMediaSettingsAndToolbar() throws Exception {
        file(root, "a.rom", 10, NOW);
        FileChooser a = start();
        rows(a, null);
        ListView lv = a.getListView();
        GridView gv = (GridView)a.findViewById(R.id.Grid);
        // Backgrounds are checked by drawable resource: stripes by default, carbonfibre after
        // WhiteUI.
        assertEquals(R.drawable.stripes, shadowOf(lv.getBackground()).getCreatedFromResId());
        menu(a, R.id.WhiteUI, false);
        assertEquals(R.drawable.carbonfibre, shadowOf(lv.getBackground()).getCreatedFromResId());
        menu(a, R.id.Tiles, true);
        // Tiles removes the list dividers. Grid hides the ListView and gives the GridView an
        // FCList adapter.
        assertEquals(0, lv.getDividerHeight());
        menu(a, R.id.Grid, true);
        assertEquals(View.GONE, lv.getVisibility());
        assertEquals(View.VISIBLE, gv.getVisibility());
        assertTrue(gv.getAdapter() instanceof FileChooser.FCList);
        File nomedia = new File(root, ".nomedia");
        // NoMedia creates or deletes .nomedia in the current folder according to the item's
        // checked state.
        menu(a, R.id.NoMedia, false);
        assertTrue(nomedia.exists());
        menu(a, R.id.NoMedia, true);
        assertFalse(nomedia.exists());

        menu(a, R.id.Settings, false);
        assertEquals("fmsx", shadowOf(a).getNextStartedActivity().getStringExtra("Mode"));

        View bar = a.findViewById(R.id.ToolBar);
        // Toolbar entries are found by emulator name. The package's own entry (fmsx) is bold, and
        // tapping another emulator's entry opens that emulator's store page.
        int own = a.getResources().getIdentifier("fmsx", "id", a.getPackageName());
        int other = a.getResources().getIdentifier("speccy", "id", a.getPackageName());
        assertEquals(Typeface.DEFAULT_BOLD, ((TextView)bar.findViewById(own)).getTypeface());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Main";
        // Registering an activity for the store intent and enabling checkActivities lets the start
        // resolve. The NoApp toast still appears and the chooser stays open.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dalbenor.speccy")), store);
        shadowOf(app).checkActivities(true);
        ((View)bar.findViewById(other).getParent()).performClick();
        assertEquals("market://details?id=com.dalbenor.speccy", shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals(a.getString(R.string.NoApp_Msg), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void launchesRomAndNoFileItem() throws Exception {
        File rom = file(root, "My Game.rom", 10, NOW);
        FileChooser a = start();
        assertEquals(Arrays.asList("NO FILE", "..", "My Game.rom"), rows(a, null));
        // Position 2 is the game, after the NO FILE and .. rows. Clicking it starts MainActivity
        // in the fmsx package with a .filecontent URI holding the encoded path, and records the
        // path as LastFile.
        a.getListView().performItemClick(null, 2, 2);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("com.dalbenor.fmsx", i.getComponent().getPackageName());
        assertEquals("com.dalbenor.emulib.MainActivity", i.getComponent().getClassName());
        assertEquals("content://.filecontent/file" + Uri.encode(rom.getPath()), i.getDataString());
        assertEquals(rom.getPath(), AppSettings.openPrefs(app).getString("LastFile", null));
        // NO FILE starts the emulator with an empty URI.
        a.getListView().performItemClick(null, 0, 0);
        i = shadowOf(a).getNextStartedActivity();
        assertEquals("com.dalbenor.emulib.MainActivity", i.getComponent().getClassName());
        assertEquals(Uri.EMPTY, i.getData());
    }

    @Test
    public void unpacksZippedRomBesideZipAndLaunchesIt() throws Exception {
        zip(root, "pack.zip", "docs/readme.txt", "games/Knight.rom");
        zip(root, "empty.zip", "readme.txt");
        FileChooser a = start();
        assertEquals(Arrays.asList("NO FILE", "..", "empty.zip", "pack.zip"), rows(a, null));
        // empty.zip holds no ROM, so nothing starts. pack.zip's Knight.rom is unpacked beside the
        // zip as Knight.rom.gz, without its games folder, and launched.
        a.getListView().performItemClick(null, 2, 2);
        Thread.sleep(100);
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        a.getListView().performItemClick(null, 3, 3);
        // Unpacking runs in the background, so started() polls until the launch appears.
        Intent i = started(a);
        File gz = new File(root, "Knight.rom.gz");
        assertEquals("content://.filecontent/file" + Uri.encode(gz.getPath()), i.getDataString());
        assertEquals("com.dalbenor.emulib.MainActivity", i.getComponent().getClassName());
        byte[] b = new byte[64];
        GZIPInputStream in = new GZIPInputStream(new FileInputStream(gz));
        int n = in.read(b);
        in.close();
        // The contents equal the entry name, as zip() writes them.
        assertEquals("games/Knight.rom", new String(b, 0, n));
    }

    @Test
    public void deluxeFeaturesInFreePackageOpenStorePage() throws Exception {
        FileChooser a = start();
        rows(a, null);
        String store = "market://details?id=com.dalbenor.fmsx.deluxe";
        View fab = a.findViewById(R.id.BigButton);
        // In the free package, both the big button and the DropBox menu open the deluxe store
        // page; the UnlockMe toast names the emulator.
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        assertEquals(store, shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals(a.getString(R.string.UnlockMe_Msg).replace("XXX", "MSX Emulator"), ShadowToast.getTextOfLatestToast());
        menu(a, R.id.DropBox, false);
        assertEquals(store, shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void contextMenuActsOnTheGame() throws Exception {
        File rom = file(root, "game.rom", 10, NOW);
        file(root, "keep.rom", 10, NOW);
        for (String s : new String[] { "game.sta", "game.rom.png", "game.sav", "game.cht", "keep.sav" })
            file(root, s, 1, NOW);
        FileChooser a = start();
        assertEquals(Arrays.asList("NO FILE", "..", "game.rom", "keep.rom"), rows(a, null));
        ContextMenuBuilder cm = new ContextMenuBuilder(a);
        // Row 2 is game.rom, and its context menu shows EditPalette.
        a.onCreateContextMenu(cm, a.getListView(), new AdapterView.AdapterContextMenuInfo(null, 2, 2));
        assertTrue(cm.findItem(R.id.EditPalette).isVisible());

        // Tell shares the game's screenshot, game.rom.png, through a chooser.
        context(a, R.id.Tell, 2);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(root, "game.rom.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Shortcut broadcasts an intent whose target is FileChooser with the game's URI. Opening
        // that intent forwards the URI to the emulator and finishes the chooser.
        context(a, R.id.Shortcut, 2);
        List<Intent> bc = shadowOf(app).getBroadcastIntents();
        Intent sc = bc.get(bc.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("content://.filecontent/file" + Uri.encode(rom.getPath()), sc.getDataString());
        assertEquals(FileChooser.class.getName(), sc.getComponent().getClassName());
        FileChooser home = Robolectric.buildActivity(FileChooser.class, sc).setup().get();
        assertEquals(sc.getDataString(), shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(home.isFinishing());

        context(a, R.id.Report, 2);
        assertEquals(a.getString(R.string.ReportSubmitted_Msg), ShadowToast.getTextOfLatestToast());

        context(a, R.id.EditPalette, 2);
        Intent ed = shadowOf(a).getNextStartedActivity();
        assertEquals("com.dalbenor.fmsx.PaletteEditor", ed.getComponent().getClassName());
        assertEquals(Uri.fromFile(rom), ed.getData());

        // ResetState deletes game.sta and game.rom.png but keeps game.sav.
        context(a, R.id.ResetState, 2);
        assertFalse(new File(root, "game.sta").exists() || new File(root, "game.rom.png").exists());
        assertTrue(new File(root, "game.sav").exists());

        // DeleteAll waits for confirmation, so nothing is deleted until OK. Then the game and its
        // files go, keep.sav stays, and the list refreshes with keep.rom at row 2.
        context(a, R.id.DeleteAll, 2);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rom.exists());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(rom.exists() || new File(root, "game.sav").exists() || new File(root, "game.cht").exists());
        assertTrue(new File(root, "keep.sav").exists());
        assertEquals("keep.rom", ((FileChooser.FCList)a.getListAdapter()).getItemAt(2).getName());
    }

    @Test
    public void firstRunShowsAboutChangelogAndAsksPermissions() throws Exception {
        file(root, "a.rom", 10, NOW);
        AppSettings.openPrefs(app).edit().putString("Version", "0.0").putInt("RunCount", 0).commit();
        FileChooser a = start();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Two dialogs open: the changelog first, then a message mentioning MSX. No listing appears
        // until both are cancelled.
        assertEquals(2, shown.size());
        assertTrue(shadowOf((AlertDialog)shown.get(0)).getTitle().toString().startsWith(a.getString(R.string.WhatIsNew)));
        assertTrue(shadowOf((AlertDialog)shown.get(1)).getMessage().toString().contains("MSX"));
        assertNull(a.getListAdapter());
        shown.get(1).cancel();
        shown.get(0).cancel();
        assertEquals(Arrays.asList("NO FILE", "..", "a.rom"), rows(a, null));

        // Denying permission request 666 shows the NoPerms toast naming the emulator.
        assertEquals(666, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(666, new String[] { "p" }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(a.getString(R.string.NoPerms_Msg).replace("XXX", "MSX Emulator"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyEndsTheBoxArtWorker() throws Exception {
        org.robolectric.android.controller.ActivityController<FileChooser> c =
            Robolectric.buildActivity(FileChooser.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Counting before destroy keeps workers still alive from other tests out of the result;
        // destroy must end exactly one.
        long workers = FCFactoryTest.boxArtWorkers();
        c.pause().stop().destroy();
        assertEquals(workers - 1, FCFactoryTest.boxArtWorkers());
    }

    @Test
    public void startsFromAnIntentWithoutAction() throws Exception {
        file(root, "a.rom", 10, NOW);
        // An intent with no action still gives the normal listing.
        FileChooser a = Robolectric.buildActivity(FileChooser.class, new Intent()).setup().get();
        assertEquals(Arrays.asList("NO FILE", "..", "a.rom"), rows(a, null));
    }
}
