/*
 * Exercises the cheatopedia activity. It reads a cheat database zip from the Downloads folder,
 * opens the section whose ID matches the launched ROM, and on Apply writes the checked codes to
 * the ROM's .cht file. cheatZip() builds that zip from two linked .chts files, and start()
 * launches the activity with a VIEW intent on a ROM. Sections load on another thread, so waitFor()
 * polls until the expected title and an adapter appear before rows() and click() act on the list.
 * Back moves up toward ROOT and, at ROOT, leaves the activity.
 */
package com.dalbenor.fmsx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalbenor.emulib.FileInfo;
import com.dalbenor.emulib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CheatopediaTest {
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = new File(Environment.getExternalStorageDirectory(), "roms");
        dir.mkdirs();
        // Reports a touchscreen to the activities under test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
    }

    private File rom(String name, int seed) throws Exception {
        File f = new File(dir, name);
        // The last byte is the seed, so ROMs made with different seeds differ in content.
        Files.write(f.toPath(), new byte[] { 'A', 'B', 0x10, 0x40, (byte) seed });
        return f;
    }

    /** Downloads/<ShortAppName>-Cheats.zip holding ROOT.chts and the file it includes */
    private void cheatZip(String id) throws Exception {
        // What the tests expect from this text: ROOT lists Zeta and then Alpha in file order,
        // ignoring the lower-case menu key and taking Zeta's section from more.chts. Alpha yields
        // Lives and Speed from Code lines whose label follows the colon, with or without spaces.
        // It drops Code=bad and adds a Stages entry whose section holds two bare code lines.
        String root = "[ROOT]\nNote=All games\nMenu=Zeta\nmenu=Ignored\nMenu=Alpha\nInclude=more.chts\n"
            + "[Alpha]\nID=" + id + "\nNote=First game\nCode=4000-12 : Lives\nCode=bad : Broken\n"
            + "Code=4100-01:Speed\nMenu=Stages\n"
            + "[Stages]\nE000-01\nE001-02\n";
        String more = "[Zeta]\nNote=Second game\n7000-99\n";
        File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dl.mkdirs();
        // The file name is the app label cut at its first whitespace, plus -Cheats.zip, so a label
        // "My App" gives My-Cheats.zip.
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(
            new File(dl, RuntimeEnvironment.getApplication().getApplicationInfo()
                .loadLabel(RuntimeEnvironment.getApplication().getPackageManager()).toString()
                .replaceAll("\\s.*$", "") + "-Cheats.zip")));
        for (String[] e : new String[][] { { "ROOT.chts", root }, { "more.chts", more } }) {
            z.putNextEntry(new ZipEntry(e[0]));
            z.write(e[1].getBytes(StandardCharsets.US_ASCII));
        }
        z.close();
    }

    /**
     * There is no idle here, unlike the editor tests; the loader thread's result is awaited in
     * waitFor() instead.
     */
    private static Cheatopedia start(File rom) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom))
            .setClassName(RuntimeEnvironment.getApplication(), "com.dalbenor.fmsx.Cheatopedia");
        return Robolectric.buildActivity(Cheatopedia.class, i).setup().get();
    }

    /** Waits for the loader thread until the list shows the given title */
    private static ListView waitFor(Cheatopedia cp, String title) throws Exception {
        // Up to 200 rounds of 20 ms, about four seconds. Each round drains the main looper so that
        // results posted by the loader thread are applied. Leaving early needs both the title and
        // an adapter, since the title can change before the list is filled.
        for (int i = 0; i < 200 && !(title.equals(cp.getTitle().toString()) && cp.getListAdapter() != null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the wait timed out, this fails and shows the title actually displayed.
        assertEquals(title, cp.getTitle().toString());
        ListView lv = cp.getListView();
        // Layout creates the row views that click() and the checkbox lookup fetch by index.
        lv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                   View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 800, 2000);
        return lv;
    }

    private static String[] rows(ListView lv) {
        ListAdapter a = lv.getAdapter();
        String[] r = new String[a.getCount()];
        for (int i = 0; i < r.length; i++)
            r[i] = a.getItem(i).toString();
        return r;
    }

    private static void click(ListView lv, int pos) {
        // Uses the child index as the position, which holds only while the list starts at row 0.
        lv.performItemClick(lv.getChildAt(pos), pos, pos);
    }

    // The ROM's id opens its set; Code leaves, sections and includes; Back, sort, Apply
    @Test
    public void appliesCheckedCheats() throws Exception {
        File rom = rom("Game.rom", 1);
        // The zip's Alpha section carries this ROM's own id, so the activity opens Alpha rather
        // than ROOT.
        cheatZip(FileInfo.getGameId(rom.getPath()));
        Cheatopedia cp = start(rom);
        ListView lv = waitFor(cp, "Alpha");
        // The bad Code line makes no entry
        assertArrayEquals(new String[] { "Lives", "Speed", "Stages" }, rows(lv));
        click(lv, 0);
        // Row 2 is the Stages section; checking it selects both of its codes, while Speed at row 1
        // stays unchecked.
        click(lv, 2);
        assertTrue(((CheckBox) lv.getChildAt(2).findViewById(R.id.CheckBox01)).isChecked());

        // Back goes up to ROOT, which lists the included set; only "Menu" keys count
        cp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // ROOT is titled with the activity name, not with its section name.
        lv = waitFor(cp, "Cheatopedia");
        assertArrayEquals(new String[] { "Zeta", "Alpha" }, rows(lv));
        cp.onOptionsItemSelected(new RoboMenuItem(R.id.Sort));
        lv = waitFor(cp, "Cheatopedia");
        assertArrayEquals(new String[] { "Alpha", "Zeta" }, rows(lv));

        cp.onOptionsItemSelected(new RoboMenuItem(R.id.Apply));
        assertTrue(cp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cp).getResultCode());
        // Checks made in Alpha survive going up to ROOT and sorting. Lives gives 4000-12 and
        // Stages gives its two codes, in that order.
        assertEquals(Arrays.asList("4000-12", "E000-01", "E001-02"),
                     Files.readAllLines(new File(dir, "Game.cht").toPath(), StandardCharsets.US_ASCII));
    }

    // A ROM no set names opens ROOT; Back at ROOT leaves without a result or a file
    @Test
    public void unknownRomOpensRoot() throws Exception {
        // An id the ROM is not expected to have, so no section matches and ROOT opens first.
        cheatZip("MSX-00000000");
        Cheatopedia cp = start(rom("Other.rom", 2));
        assertArrayEquals(new String[] { "Zeta", "Alpha" }, rows(waitFor(cp, "Cheatopedia")));
        cp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(cp.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cp).getResultCode());
        // Leaving without Apply writes no .cht file.
        assertFalse(new File(dir, "Other.cht").exists());
    }
}
