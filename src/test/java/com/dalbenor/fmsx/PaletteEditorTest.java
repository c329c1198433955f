/*
 * Tests the palette editor, which shows sixteen colours for a ROM and loads them from the ROM's
 * .pal file when one exists. One colour is edited through a dialog of step buttons, and Apply
 * writes all colours as #RRGGBB lines. start() launches the editor the same way for each check,
 * and rows() renders each adapter row to read its label. Saving and then relaunching shows whether
 * the file round-trips.
 */
package com.dalbenor.fmsx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dalbenor.emulib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PaletteEditorTest {
    private File rom, pal;

    @Before
    public void setUp() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "roms");
        dir.mkdirs();
        rom = new File(dir, "Game.rom");
        Files.write(rom.toPath(), new byte[] { 'A', 'B', 0, 0x40 });
        // Game.pal sits beside Game.rom; it is absent until a test or Apply writes it.
        pal = new File(dir, "Game.pal");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
    }

    /** Started the way FileChooser's "edit palette" starts it */
    private PaletteEditor start() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom))
            .setClassName(RuntimeEnvironment.getApplication(), "com.dalbenor.fmsx.PaletteEditor");
        PaletteEditor pe = Robolectric.buildActivity(PaletteEditor.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return pe;
    }

    /**
     * Builds each row view through the adapter instead of laying out the list, then reads the
     * TextView01 label.
     */
    private static String[] rows(PaletteEditor pe) {
        ListAdapter a = pe.getListAdapter();
        String[] r = new String[a.getCount()];
        for (int i = 0; i < r.length; i++)
            r[i] = ((TextView) a.getView(i, null, pe.getListView()).findViewById(R.id.TextView01)).getText().toString();
        return r;
    }

    // The sixteen MSX colours without a .pal; edit with the step buttons; Apply writes; Reset
    @Test
    public void editsAndAppliesPalette() throws Exception {
        PaletteEditor pe = start();
        String[] defaults = rows(pe);
        assertEquals(16, defaults.length);
        // Asserted defaults when no .pal file exists.
        assertEquals("Color 2: #24DA24", defaults[2]);
        assertEquals("Color 15: #FFFFFF", defaults[15]);

        shadowOf(pe.getListView()).performItemClick(4);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View v = shadowOf(d).getView();
        // B at FE cannot step up by 0x10: no carry into the next channel
        for (int id : new int[] { R.id.RInc10, R.id.RInc1, R.id.GInc1, R.id.BDec1, R.id.BInc10 })
            v.findViewById(id).performClick();
        assertEquals("R: 35", ((TextView) v.findViewById(R.id.RVal)).getText().toString());
        // The list changes only once the positive button accepts the dialog.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Color 4: #3525FE", rows(pe)[4]);

        pe.onOptionsItemSelected(new RoboMenuItem(R.id.Apply));
        assertTrue(pe.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pe).getResultCode());
        // The result's data points at the written .pal file.
        assertTrue(shadowOf(pe).getResultIntent().getData().getPath().endsWith(pal.getPath()));
        // All sixteen colours are written, edited or not, one per line in colour order.
        assertEquals(16, Files.readAllLines(pal.toPath()).size());
        assertEquals("#3525FE", Files.readAllLines(pal.toPath()).get(4));

        // The saved file loads back; Reset gives the defaults
        pe = start();
        assertEquals("Color 4: #3525FE", rows(pe)[4]);
        pe.onOptionsItemSelected(new RoboMenuItem(R.id.Reset));
        // Reset puts the defaults back in the list.
        assertArrayEquals(defaults, rows(pe));
    }

    // .pal lines: whole line, optional '#', up to two leading zeros, six hex digits; others skipped
    @Test
    public void paletteLines() throws Exception {
        // #00FF8000 drops two leading zeros to FF8000, #0FF800 and ab12cd are read as six digits,
        // and 0000000F gives 00000F. #FF80 is too short, " #123456" starts with a space, #1234567
        // has a non-zero extra digit, and junk and #GG0000 are not hex, so those five are skipped.
        Files.write(pal.toPath(), Arrays.asList("#00FF8000", "#0FF800", "ab12cd", "#FF80", " #123456",
            "#1234567", "junk", "#GG0000", "0000000F"), StandardCharsets.US_ASCII);
        // Skipped lines take no slot: the four valid lines fill colours 0 to 3 in order, and the
        // list then holds just those four rows.
        assertArrayEquals(new String[] { "Color 0: #FF8000", "Color 1: #0FF800", "Color 2: #AB12CD",
            "Color 3: #00000F" }, rows(start()));
    }
}
