/*
 * Drives the cheat editor activity under Robolectric against a four-byte ROM and the Game.cht file
 * beside it in the roms folder of external storage. Each test writes the .cht first. Then start()
 * launches the editor with a VIEW intent on the ROM and drains the main looper. After that, rows()
 * reads the list, type() answers the latest text dialog and press() clicks a labelled button
 * inside a laid-out row. A run counter kept in the default preferences decides whether a
 * disclaimer dialog appears, so the order of launches within a test matters.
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbenor.emulib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheatEditorTest {
    private File rom, cht;

    @Before
    public void setUp() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "roms");
        dir.mkdirs();
        // Game.cht is named after Game.rom and kept in the same folder, the pairing the editor is
        // expected to use when it finds the cheat file from the intent's ROM path.
        rom = new File(dir, "Game.rom");
        Files.write(rom.toPath(), new byte[] { 'A', 'B', 0, 0x40 });
        cht = new File(dir, "Game.cht");
        // Reports a touchscreen to the activities under test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
    }

    /**
     * Runs the tasks queued on the paused main looper, such as posted dialogs and list updates;
     * without it, assertions would see state from before those tasks.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<CheatEditor> start() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom))
            .setClassName(RuntimeEnvironment.getApplication(), "com.dalbenor.fmsx.CheatEditor");
        // setup() takes the activity through create, start, resume and visible before the idle
        // drains what those steps posted.
        ActivityController<CheatEditor> c = Robolectric.buildActivity(CheatEditor.class, i).setup();
        idle();
        return c;
    }

    /**
     * Reads each adapter item through toString, so the list can be checked without laying it out.
     */
    private static String[] rows(ListView lv) {
        String[] r = new String[lv.getAdapter().getCount()];
        for (int i = 0; i < r.length; i++)
            r[i] = lv.getAdapter().getItem(i).toString();
        return r;
    }

    /**
     * Assumes the latest dialog's whole custom view is an EditText. The positive button submits
     * the text, and idle() lets the list refresh before the next step.
     */
    private static void type(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Presses the button with the given handler in the row at pos */
    private static void press(ListView lv, int pos, String label) {
        // A ListView has no child views until it is measured and laid out, so this fixed 800x2000
        // pass creates the row views; that height fits every row in these tests.
        lv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                   View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 800, 2000);
        // Child indexes count from the first visible row, so the adapter position is shifted by
        // getFirstVisiblePosition().
        ViewGroup row = (ViewGroup) lv.getChildAt(pos - lv.getFirstVisiblePosition());
        // Buttons are TextViews, so matching on text finds them. If no child carries the label,
        // nothing is clicked and the list is left as it was.
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i) instanceof TextView && label.equals(((TextView) row.getChildAt(i)).getText().toString()))
                row.getChildAt(i).performClick();
    }

    // Load <rom>.cht, add several codes at once, reject a bad one, edit, move, delete, save
    @Test
    public void editsAndSavesCheats() throws Exception {
        // Reading this file should drop "junk", upper-case the first code and append the new-cheat
        // row, shown as 0000-00, giving the three rows asserted below.
        Files.write(cht.toPath(), Arrays.asList("12ab-3c", "junk", "0012ABCD-1234"), StandardCharsets.US_ASCII);
        // A stored count of 3 makes this launch the fourth; the second launch at the end relies on
        // the editor raising the count.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putInt("CheatsRunCount", 3).commit();
        CheatEditor ed = start().get();
        // The fourth run still shows the disclaimer
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        ListView lv = ed.getListView();
        assertArrayEquals(new String[] { "12AB-3C", "0012ABCD-1234", "0000-00" }, rows(lv));

        // The last row adds: every valid code of the text, before that row
        shadowOf(lv).performItemClick(2);
        // The two valid codes go in, in order, before the new-cheat row, and the word between them
        // is skipped, so the list grows from 3 rows to 5.
        type("4000-12  junk  e000-ff");
        assertArrayEquals(new String[] { "12AB-3C", "0012ABCD-1234", "4000-12", "E000-FF", "0000-00" }, rows(lv));
        // Text with no code: the bad-cheat toast, the list unchanged
        shadowOf(lv).performItemClick(4);
        type("oops");
        assertEquals(ed.getString(R.string.BadCheat), ShadowToast.getTextOfLatestToast());
        assertEquals(5, lv.getAdapter().getCount());

        // Edit a row; a bad edit is refused and keeps the code
        shadowOf(lv).performItemClick(0);
        // Replaces 12AB-3C with the trimmed 5000-01. The next edit, to "5000", has no value part
        // and is refused.
        type(" 5000-01 ");
        shadowOf(lv).performItemClick(1);
        type("5000");
        assertEquals("0012ABCD-1234", rows(lv)[1]);

        // Move and delete keep the new cheat row last
        press(lv, 0, "Down");
        press(lv, 3, "Down");
        press(lv, 4, "Up");
        press(lv, 4, "Delete");
        press(lv, 2, "Delete");
        assertArrayEquals(new String[] { "0012ABCD-1234", "5000-01", "E000-FF", "0000-00" }, rows(lv));

        // Save writes only the real codes, one per line in list order, without the new-cheat row.
        ed.onOptionsItemSelected(new RoboMenuItem(R.id.Save));
        assertTrue(ed.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
        assertEquals(Arrays.asList("0012ABCD-1234", "5000-01", "E000-FF"),
                     Files.readAllLines(cht.toPath(), StandardCharsets.US_ASCII));

        // From the fifth run on, no disclaimer
        ShadowAlertDialog.reset();
        ed = start().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The three saved codes plus the new-cheat row.
        assertEquals(4, ed.getListView().getAdapter().getCount());
    }

    // Saving with only the new cheat row left removes the file
    @Test
    public void savingNoCheatsDeletesFile() throws Exception {
        Files.write(cht.toPath(), Arrays.asList("4000-12"), StandardCharsets.US_ASCII);
        CheatEditor ed = start().get();
        // Deleting the single code leaves only the new-cheat row, so saving has no code to write.
        press(ed.getListView(), 0, "Delete");
        ed.onOptionsItemSelected(new RoboMenuItem(R.id.Save));
        assertFalse(cht.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
    }
}
