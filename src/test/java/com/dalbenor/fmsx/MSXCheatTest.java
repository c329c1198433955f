/*
 * Unit-tests MSX cheat parsing. check() builds an MSXCheat from text and asserts both its validity
 * and its normalised toString, using the input as the failure message. A second test compares how
 * the editor and the cheatopedia accept whole lines as cheat codes.
 */
package com.dalbenor.fmsx;

import static org.junit.Assert.*;

import com.dalbenor.emulib.Cheat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MSXCheatTest {
    private static void check(String text, boolean valid, String code) {
        MSXCheat c = new MSXCheat(text);
        assertEquals(text, valid, c.isValid());
        assertEquals(text, code, c.toString());
    }

    // Both address forms, padding and case normalised; the NEW-CHEAT marker; bad codes kept as given
    @Test
    public void codes() {
        // Valid codes are trimmed and upper-cased. A four-digit address takes a two- or four-digit
        // value, and the eight-digit address form is accepted too.
        check(" 12ab-3c ", true, "12AB-3C");
        check("C000-00ff", true, "C000-00FF");
        check("\t0012abcd-ff\t", true, "0012ABCD-FF");
        check("NEW-CHEAT", true, "0000-00");
        // Rejected text is kept verbatim rather than normalised.
        check("1012ABCD-12", false, "1012ABCD-12");
        check("12AB-3", false, "12AB-3");
        check("12AB-3C4", false, "12AB-3C4");
        check("12AB:3C", false, "12AB:3C");
        check("12AB-3C 4000-12", false, "12AB-3C 4000-12");

        MSXCheat reused = new MSXCheat("4000-12");
        // load() on an existing cheat replaces its text and validity, so a failed load leaves it
        // invalid.
        assertFalse(reused.load("zz"));
        assertEquals("zz", reused.toString());
        assertFalse(reused.isValid());

        // The base Cheat accepts no code, yet it still keeps the text.
        Cheat plain = new Cheat();
        assertFalse(plain.load("4000-12"));
        assertFalse(plain.isValid());
        assertEquals("4000-12", plain.toString());
    }

    // The editor and the cheatopedia take a line as a code only when the whole line is one
    @Test
    public void cheatLines() {
        CheatEditor ed = new CheatEditor();
        Cheatopedia cp = new Cheatopedia();
        for (String line : new String[] { "4000-12", "  0012ABCD-1234 ", "e000-ff" }) {
            assertTrue(line, ed.isCheatLine(line));
            assertTrue(line, cp.isCheatLine(line));
        }
        // NEW-CHEAT fails here even though MSXCheat accepts it, so the marker is not taken as a
        // line of cheat text.
        for (String line : new String[] { "", "# 4000-12", "4000-12 : Lives", "4000-12 4001-13", "NEW-CHEAT" }) {
            assertFalse(line, ed.isCheatLine(line));
            assertFalse(line, cp.isCheatLine(line));
        }
        assertEquals("0012ABCD-1234", cp.parseCheat(" 0012abcd-1234").toString());
    }
}
