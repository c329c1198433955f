/*
 * Checks FCFactory's file handling: deleting files tied to a game by a mask, deleting all of them,
 * and opening a store page when a game's emulator cannot be started. It also supplies
 * boxArtWorkers(), which FileChooserTest uses to count box-art threads.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class FCFactoryTest {
    private static TreeSet<String> left(File dir) {
        return new TreeSet<String>(Arrays.asList(dir.list()));
    }

    @Test
    public void deleteRelatedFilesFollowsMasks() throws Exception {
        FCFactory f = new FCFactory(Robolectric.buildActivity(Activity.class).setup().get());
        File dir = new File(Environment.getExternalStorageDirectory(), "del");
        // Besides the Foo(1) files, the list holds look-alikes that must survive deletion for
        // Foo(1).rom. Foo(10) differs only by a digit, FOO and FOO.sta differ in case, and
        // Other.sta has another base name.
        String[] names = { "Foo(1).rom", "Foo(1).sta", "Foo(1).sav", "Foo(1).cht", "Foo(1).rom.png",
            "Foo(1).rom.box", "Foo(1).rom.mid", "Foo(1).rom.frz", "Foo(1).rom.3.png", "Foo(1).rom.frz.2",
            "Foo(10).rom.png", "Other.sta", "FOO", "FOO.sta" };
        for (String n : names)
            FileChooserTest.file(dir, n, 1, 0);
        String rom = new File(dir, "Foo(1).rom").getPath();

        // Each call returns how many files it removed. Mask 0x20040 takes Foo(1).sta and
        // Foo(1).rom.png; mask 0x40000 then takes Foo(1).rom.frz, Foo(1).rom.3.png and
        // Foo(1).rom.frz.2.
        assertEquals(2, f.deleteRelatedFiles(rom, 0x20040));
        assertFalse(new File(dir, "Foo(1).sta").exists() || new File(dir, "Foo(1).rom.png").exists());
        assertEquals(3, f.deleteRelatedFiles(rom, 0x40000));
        assertEquals(new TreeSet<String>(Arrays.asList("FOO", "FOO.sta", "Foo(1).cht", "Foo(1).rom", "Foo(1).rom.box",
            "Foo(1).rom.mid", "Foo(1).sav", "Foo(10).rom.png", "Other.sta")), left(dir));
        // deleteAllRelated removes the five remaining Foo(1) files, including the .rom itself, and
        // leaves every look-alike.
        assertEquals(5, f.deleteAllRelated(rom));
        assertEquals(new TreeSet<String>(Arrays.asList("FOO", "FOO.sta", "Foo(10).rom.png", "Other.sta")), left(dir));
        // For a game name without an extension, FOO.sta counts as related and mask 0x20000 deletes
        // it.
        assertEquals(1, f.deleteRelatedFiles(new File(dir, "FOO").getPath(), 0x20000));
        assertFalse(new File(dir, "FOO.sta").exists());
    }

    /** Live box-art workers (BoxArtFetcher's thread) in this run */
    static long boxArtWorkers() {
        // Counts live threads whose class is BoxArtFetcher's first anonymous class, matched by
        // name.
        return Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.isAlive() && t.getClass().getName().equals(BoxArtFetcher.class.getName() + "$1")).count();
    }

    /**
     * Only request code 0 fails with ActivityNotFoundException, as if no emulator were installed.
     * Other requests reach the shadow, so the store page can still be recorded.
     */
    public static class NoEmulator extends Activity {
        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            if (requestCode == 0)
                throw new ActivityNotFoundException();
            super.startActivityForResult(intent, requestCode);
        }
    }

    // A game for an emulator that is not installed opens that emulator's store page.
    @Test
    public void missingEmulatorOpensItsStorePage() throws Exception {
        NoEmulator a = Robolectric.buildActivity(NoEmulator.class).setup().get();
        // runFile returns false and opens a store page instead; for a .gba game that is the
        // com.dalbenor.emu page.
        assertFalse(new FCFactory(a).runFile(new File(Environment.getExternalStorageDirectory(), "Game.gba").getPath()));
        assertEquals("market://details?id=com.dalbenor.emu", shadowOf(a).getNextStartedActivity().getDataString());
    }
}
