/*
 * Exercises AppSettings against a Robolectric activity and its emulated external storage. It
 * covers choosing between a file and its copy in the app folder, turning URIs into file paths,
 * mapping package names to deluxe packages, and unpacking ZIP archives. Files come from
 * FileChooserTest's file() and zip() helpers, so their sizes, times and entry contents are set
 * exactly.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    /**
     * Each test gets a new instance, so each gets a fresh activity and helper; ext is the storage
     * root where the original files are put.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AppSettings helper = new AppSettings(activity);
    private final File ext = Environment.getExternalStorageDirectory();

    @Test
    public void getCachedFilePicksFresherCopy() throws Exception {
        // The app folder must exist before copies can be written into it.
        File app = new File(helper.getAppDir());
        app.mkdirs();
        File rom = new File(ext, "g.rom"), copy = new File(app, "g.rom");
        // Neither file exists yet. getCachedFile returns the original path, but with preferAppDir
        // set it returns the app-folder copy even though that copy is missing.
        assertEquals(rom, helper.getCachedFile(rom.getPath()));
        helper.setPreferAppDir(true);
        assertEquals(copy, helper.getCachedFile(rom.getPath()));
        helper.setPreferAppDir(false);
        // The original is at time 1000000 and the copy at 2000000, so the newer copy wins. With
        // the copy set back to 500000 the original wins. Once the original is deleted, the copy is
        // returned whatever its age.
        FileChooserTest.file(ext, "g.rom", 1, 1000000);
        FileChooserTest.file(app, "g.rom", 1, 2000000);
        assertEquals(copy, helper.getCachedFile(rom.getPath()));
        copy.setLastModified(500000);
        assertEquals(rom, helper.getCachedFile(rom.getPath()));
        rom.delete();
        assertEquals(copy, helper.getCachedFile(rom.getPath()));
    }

    @Test
    public void resolveUriPathForms() throws Exception {
        assertNull(helper.resolveUriPath(null));
        assertEquals("/x/y.rom", helper.resolveUriPath(Uri.fromFile(new File("/x/y.rom"))));
        // The .filecontent authority carries the Uri-encoded path after "file", so the space comes
        // back decoded.
        assertEquals("/a b/c.rom", helper.resolveUriPath(Uri.parse("content://.filecontent/file" + Uri.encode("/a b/c.rom"))));
        new File(helper.getAppDir()).mkdirs();
        Uri doc = Uri.parse("content://com.other/docs/game.rom");
        // A foreign content URI is read through the content resolver and copied into the app
        // folder as Content.rom. A URI with no registered stream gives null.
        shadowOf(activity.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream("ROM".getBytes()));
        String path = helper.resolveUriPath(doc);
        assertEquals(helper.getAppDir() + "/Content.rom", path);
        assertEquals("ROM", new String(Files.readAllBytes(new File(path).toPath())));
        assertNull(helper.resolveUriPath(Uri.parse("content://com.other/docs/none.rom")));
    }

    @Test
    public void toDeluxePackageNames() {
        // In these cases vgba maps to the emu package, a trailing .free is stripped, and fmsx gets
        // .deluxe appended; the test app's own package counts as unlisted.
        assertEquals("com.dalbenor.emu", AppSettings.toDeluxePackage("com.dalbenor.vgba"));
        assertEquals("com.dalbenor.x", AppSettings.toDeluxePackage("com.dalbenor.x.free"));
        assertEquals("com.dalbenor.fmsx.deluxe", AppSettings.toDeluxePackage("com.dalbenor.fmsx"));
        assertTrue(helper.isUnlistedPackage());
    }

    @Test
    public void unzipArchiveSkipsEntriesOutsideTarget() throws Exception {
        // Each entry holds its own name as contents, so a.txt reading "a.txt" proves the right
        // bytes landed. Both ../ entries would resolve into out/, above the target, and must not
        // appear there. A missing archive returns false.
        File zip = FileChooserTest.zip(ext, "z.zip", "a.txt", "dir/", "dir/b.txt", "../evil.txt", "dir/../../evil2.txt");
        File target = new File(ext, "out/t");
        assertTrue(AppSettings.unzipArchive(target.getPath(), zip.getPath()));
        assertEquals("a.txt", new String(Files.readAllBytes(new File(target, "a.txt").toPath())));
        assertTrue(new File(target, "dir/b.txt").isFile());
        assertFalse(new File(ext, "out/evil.txt").exists() || new File(ext, "out/evil2.txt").exists());
        assertFalse(AppSettings.unzipArchive(target.getPath(), new File(ext, "none.zip").getPath()));
    }
}
