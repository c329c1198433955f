/*
 * Builds small files in each header form FileInfo reads and checks that FileInfo.getGameId and
 * FileInfo.toString give the expected id and info line, plus the real-name lookups against the
 * titles asset. put writes bytes or ASCII text into a buffer at an offset, crc gives the CRC32 of
 * a buffer's tail as text, and file writes the buffer to a temporary file whose name sets the
 * extension FileInfo sees.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileInfoTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static void put(byte[] data, int at, int... bytes) {
        // Each int keeps only its low byte, so 0xFF is stored as the byte -1.
        for (int i = 0; i < bytes.length; i++)
            data[at + i] = (byte) bytes[i];
    }

    private static void put(byte[] data, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, data, at, b.length);
    }

    private static String crc(byte[] data, int from) {
        CRC32 c = new CRC32();
        c.update(data, from, data.length - from);
        // Eight uppercase hex digits, padded with leading zeros, in the form the expected ids use.
        return String.format("%08X", c.getValue());
    }

    private String file(String name, byte[] data) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        return f.getPath();
    }

    private static void check(String path, String id, String info) {
        // The path is the assert message, so a failure names the file that broke.
        assertEquals(path, id, FileInfo.getGameId(path));
        assertEquals(path, info, new FileInfo(path).toString());
    }

    // Ids and info lines (with header titles) of each header form; .gz read through GZIP; BoxArtFetcher's prefixes
    @Test
    public void idsAndTitles() throws Exception {
        byte[] gba = new byte[0xC0];
        put(gba, 0x04, 0x24, 0xFF, 0xAE, 0x51);
        put(gba, 0xA0, "SPACE QUEST");
        put(gba, 0xAC, "ASQE");
        // The GBA id is the four-character code at 0xAC, and the title comes from 0xA0.
        check(file("a.gba", gba), "GBA-ASQE", "GBA \"SPACE QUEST\", GBA-ASQE");

        byte[] gb = new byte[0x8000];
        put(gb, 0x104, 0xCE, 0xED, 0x66, 0x66);
        put(gb, 0x134, "PUZZLE");
        // GB ids use the CRC of the whole file rather than a header code.
        check(file("b.gb", gb), "GB-" + crc(gb, 0), "GB \"PUZZLE\", GB-" + crc(gb, 0));
        put(gb, 0x134, "COLORGAME01ABCD");
        // Setting byte 0x143 to 0x80 makes the same data read as GBC, with the title cut to eleven
        // characters, COLORGAME01; the CRC is recomputed since the bytes changed.
        put(gb, 0x143, 0x80);
        check(file("c.gbc", gb), "GB-" + crc(gb, 0), "GBC \"COLORGAME01\", GB-" + crc(gb, 0));

        byte[] nes = new byte[16 + 512 + 0x4000];
        put(nes, 0, 'N', 'E', 'S', 0x1A, 1, 0, 4);
        nes[600] = 7;
        // The NES id hashes from offset 16 + 512 onward; byte 600 lies inside that part, so the id
        // depends on it.
        String nesId = "NES-" + crc(nes, 16 + 512);
        check(file("d.nes", nes), nesId, "NES, " + nesId);

        byte[] sms = new byte[0x8000];
        put(sms, 0x7FF0, "TMR SEGA");
        put(sms, 0x7FFF, 0x4C);
        check(file("e.sms", sms), "SMS-" + crc(sms, 0), "SMS, SMS-" + crc(sms, 0));
        // Only byte 0x7FFF changes between the SMS and GG forms.
        put(sms, 0x7FFF, 0x6C);
        check(file("f.gg", sms), "GG-" + crc(sms, 0), "GG, GG-" + crc(sms, 0));

        byte[] msx = new byte[0x4000];
        put(msx, 0, 'A', 'B', 0x10, 0x40);
        String msxId = "MSX-" + crc(msx, 0);
        check(file("g.rom", msx), msxId, "MSX ROM, " + msxId);
        File gz = tmp.newFile("g.mx1.gz");
        GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz));
        out.write(msx);
        out.close();
        // The gzipped copy is read through GZIP and gives the same id and line as the plain ROM.
        check(gz.getPath(), msxId, "MSX ROM, " + msxId);
        for (String prefix : new String[] { "GBA-", "GB-", "NES-", "SMS-", "GG-" })
            assertFalse(msxId.startsWith(prefix));

        // 720 kB disk: 512-byte sectors, 1 reserved, 2 FATs of 3 sectors, 112 root entries at sector 7
        byte[] dsk = new byte[737280];
        put(dsk, 11, 0x00, 0x02, 2, 1, 0, 2, 112, 0, 0xA0, 0x05, 0xF9, 3, 0);
        put(dsk, 7 * 512, "GAME    BAS");
        put(dsk, 7 * 512 + 32, "MYDISK     ");
        // The first root entry is a file; the second carries attribute 0x08, the FAT volume label,
        // whose padded name gives the title MYDISK.
        put(dsk, 7 * 512 + 32 + 11, 0x08);
        check(file("h.dsk", dsk), "MSX-" + crc(dsk, 0), "MSX disk \"MYDISK\", MSX-" + crc(dsk, 0));

        byte[] cas = new byte[64];
        put(cas, 0, 0x1F, 0xA6, 0xDE, 0xBA, 0xCC, 0x13, 0x7D, 0x74);
        for (int i = 8; i < 18; i++)
            cas[i] = (byte) 0xD0;
        put(cas, 18, "ROCKET");
        check(file("i.cas", cas), "MSX-" + crc(cas, 0), "MSX tape \"ROCKET\", MSX-" + crc(cas, 0));

        // Unknown, missing and folder paths give nothing
        check(file("j.txt", msx), null, "");
        check(tmp.getRoot().getPath() + "/none.rom", null, "");
        check(tmp.getRoot().getPath(), null, "");
    }

    // Real names come from the shipped titles file only: unknown ids and titles give null
    @Test
    public void unknownNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Opening the titles asset first makes the test fail if it is absent, so the nulls below
        // come from lookups that find nothing.
        app.getAssets().open(FileInfo.TITLES).close();
        byte[] gba = new byte[0xC0];
        put(gba, 0x04, 0x24, 0xFF, 0xAE, 0x51);
        put(gba, 0xA0, "NOT LISTED");
        put(gba, 0xAC, "ZZZZ");
        String path = file("k.gba", gba);
        assertNull(FileInfo.getGameTitle(app, "GBA-ZZZZ"));
        assertNull(FileInfo.getScannedName(app, "NOT LISTED"));
        assertNull(FileInfo.getRealName(app, path));
        // A null path gives null rather than throwing.
        assertNull(FileInfo.getRealName(app, null));
    }
}
