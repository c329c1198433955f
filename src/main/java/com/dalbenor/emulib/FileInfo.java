package com.dalbenor.emulib;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

/**
 * Facts about a ROM, disk or tape image, read from the file itself (through GZIPInputStream when
 * the name ends in ".gz"): the system, a game id and the title stored in the header. Known real
 * names are looked up in the asset file TITLES, whose lines read "key=Real Name" where the key is
 * a game id or a header title; lines starting with '#' are comments.
 */
public class FileInfo {
    static final String TITLES = "gametitles.txt";
    static final int MAX_SIZE = 8 * 1024 * 1024;

    private static final byte[] GBA_LOGO = { 0x24, (byte)0xFF, (byte)0xAE, 0x51 };
    private static final byte[] GB_LOGO  = { (byte)0xCE, (byte)0xED, 0x66, 0x66 };
    private static final byte[] CAS_SYNC = { 0x1F, (byte)0xA6, (byte)0xDE, (byte)0xBA,
                                             (byte)0xCC, 0x13, 0x7D, 0x74 };

    /** System or kind of image, null when the file is not recognised */
    private final String system;
    /** Game id (GBA-, GB-, NES-, SMS-, GG- or MSX- prefix), null when not recognised */
    private final String id;
    /** Title stored in the file's header, null when it has none */
    private final String title;

    public FileInfo(String path) {
        String system = null, id = null, title = null;
        byte[] data = read(path);

        if (data != null) {
            String ext = path.toLowerCase().replaceAll("\\.gz$", "").replaceAll("^.*\\.", "");
            int sega = findSega(data);

            if (matches(data, 0x04, GBA_LOGO) && (data.length >= 0xC0)) {
                system = "GBA";
                id     = "GBA-" + ascii(data, 0xAC, 4);
                title  = ascii(data, 0xA0, 12);
            } else if (matches(data, 0x104, GB_LOGO) && (data.length >= 0x150)) {
                // Color carts use the last title bytes for the maker code and the CGB flag
                boolean cgb = (data[0x143] & 0x80) != 0;
                system = cgb ? "GBC" : "GB";
                id     = "GB-" + crc(data, 0);
                title  = ascii(data, 0x134, cgb ? 11 : 16);
            } else if ((data.length >= 16) && (data[0] == 'N') && (data[1] == 'E') && (data[2] == 'S')
                       && (data[3] == 0x1A)) {
                // The CRC leaves out the 16-byte header and the 512-byte trainer
                system = "NES";
                id     = "NES-" + crc(data, ((data[6] & 4) != 0) ? 16 + 512 : 16);
            } else if (sega >= 0) {
                int region = (data[sega + 15] >> 4) & 15;
                system = ((region >= 5) && (region <= 7)) ? "GG" : "SMS";
                id     = system + "-" + crc(data, 0);
            } else if (ext.matches("rom|mx1|mx2")) {
                system = "MSX ROM";
                id     = "MSX-" + crc(data, 0);
            } else if (ext.matches("dsk|fdi")) {
                system = "MSX disk";
                id     = "MSX-" + crc(data, 0);
                title  = diskLabel(data);
            } else if (ext.equals("cas")) {
                system = "MSX tape";
                id     = "MSX-" + crc(data, 0);
                title  = tapeName(data);
            }
        }

        this.system = system;
        this.id     = id;
        this.title  = title;
    }

    /** One info line: system, header title and game id, or "" for an unknown file */
    @Override public String toString() {
        if (system == null)
            return "";
        return system + ((title != null) ? " \"" + title + "\"" : "") + ((id != null) ? ", " + id : "");
    }

    /** Game id of the file at path, null when unknown */
    public static String getGameId(String path) {
        return (path != null) ? new FileInfo(path).id : null;
    }

    /** Real name of a game id, from the titles asset, null when unknown */
    public static String getGameTitle(Context context, String id) {
        return lookup(context, id);
    }

    /** Real name of a scanned file's key (its game id), from the titles asset, null when unknown */
    public static String getScannedName(Context context, String id) {
        return lookup(context, id);
    }

    /** Real name of the file at path, by its id first and its header title next, null when unknown */
    public static String getRealName(Context context, String path) {
        if (path == null)
            return null;
        FileInfo info = new FileInfo(path);
        String name = lookup(context, info.id);
        return (name != null) ? name : lookup(context, info.title);
    }

    private static String lookup(Context context, String key) {
        if ((context == null) || (key == null))
            return null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open(TITLES), "UTF-8"));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    int j = line.indexOf('=');
                    if (!line.startsWith("#") && (j > 0) && line.substring(0, j).trim().equals(key.trim()))
                        return line.substring(j + 1).trim();
                }
            } finally {
                in.close();
            }
        } catch(IOException e) {
        }
        return null;
    }

    private static byte[] read(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                if (path.toLowerCase().endsWith(".gz"))
                    in = new GZIPInputStream(in);
                byte[] buf = new byte[65536];
                int len = 0, n;
                while ((n = in.read(buf, len, buf.length - len)) > 0) {
                    len += n;
                    if ((len == buf.length) && (len < MAX_SIZE))
                        buf = Arrays.copyOf(buf, len * 2);
                    else if (len == buf.length)
                        break;
                }
                return Arrays.copyOf(buf, len);
            } finally {
                in.close();
            }
        } catch(IOException e) {
            return null;
        }
    }

    private static boolean matches(byte[] data, int offset, byte[] pattern) {
        if (data.length < offset + pattern.length)
            return false;
        for (int i = 0; i < pattern.length; i++)
            if (data[offset + i] != pattern[i])
                return false;
        return true;
    }

    /** Offset of the "TMR SEGA" header, or -1 */
    private static int findSega(byte[] data) {
        byte[] tmr = { 'T', 'M', 'R', ' ', 'S', 'E', 'G', 'A' };
        for (int offset : new int[] { 0x7FF0, 0x3FF0, 0x1FF0 })
            if (matches(data, offset, tmr) && (data.length >= offset + 16))
                return offset;
        return -1;
    }

    /** Printable characters of a fixed-size header field, trimmed; null when empty */
    private static String ascii(byte[] data, int offset, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = offset; (i < offset + length) && (i < data.length) && (data[i] != 0); i++)
            s.append(((data[i] >= 32) && (data[i] < 127)) ? (char)data[i] : ' ');
        String result = s.toString().trim();
        return (result.length() > 0) ? result : null;
    }

    private static String crc(byte[] data, int offset) {
        CRC32 crc = new CRC32();
        crc.update(data, Math.min(offset, data.length), Math.max(data.length - offset, 0));
        return String.format("%08X", crc.getValue());
    }

    /** Volume label from the root directory of a FAT disk image, null when it has none */
    private static String diskLabel(byte[] data) {
        if (data.length < 512)
            return null;
        int sector  = (data[11] & 255) | ((data[12] & 255) << 8);
        int entries = (data[17] & 255) | ((data[18] & 255) << 8);
        int root    = ((data[14] & 255) | ((data[15] & 255) << 8))
                      + (data[16] & 255) * ((data[22] & 255) | ((data[23] & 255) << 8));
        if ((sector != 512) || (entries == 0))
            return null;
        for (int i = 0, at = root * sector; (i < entries) && (at + 32 <= data.length); i++, at += 32)
            if (data[at] == 0)
                break;
            else if (((data[at + 11] & 0x08) != 0) && ((data[at + 11] & 0x0F) != 0x0F) && (data[at] != (byte)0xE5))
                return ascii(data, at, 11);
        return null;
    }

    /** Name of the first file on a tape: a type block of ten equal bytes follows the sync */
    private static String tapeName(byte[] data) {
        if (!matches(data, 0, CAS_SYNC) || (data.length < 24))
            return null;
        for (int i = 9; i < 18; i++)
            if (data[i] != data[8])
                return null;
        return ((data[8] == (byte)0xD3) || (data[8] == (byte)0xEA) || (data[8] == (byte)0xD0))
               ? ascii(data, 18, 6) : null;
    }
}
