/*
 * Supplies the shared palette editor with a fixed table of sixteen named default colours, used to
 * name entries by index and to build the starting list.
 */
package com.dalbenor.fmsx;

import com.dalbenor.emulib.PalEntry;

import java.util.ArrayList;

public class PaletteEditor extends com.dalbenor.emulib.PaletteEditor {
    /**
     * Position matters: newEntry looks names up by index in this table, and emptyList returns
     * entries in this order.
     */
    private final static PalEntry[] PALETTE = {
            new PalEntry("Color 0", 0x000000),
            new PalEntry("Color 1", 0x000000),
            new PalEntry("Color 2", 0x24DA24),
            new PalEntry("Color 3", 0x6DFF6D),
            new PalEntry("Color 4", 0x2424FF),
            new PalEntry("Color 5", 0x486DFF),
            new PalEntry("Color 6", 0xB62424),
            new PalEntry("Color 7", 0x48DAFF),
            new PalEntry("Color 8", 0xFF2424),
            new PalEntry("Color 9", 0xFF6D6D),
            new PalEntry("Color 10", 0xDADA24),
            new PalEntry("Color 11", 0xDADA91),
            new PalEntry("Color 12", 0x249124),
            new PalEntry("Color 13", 0xDA48B6),
            new PalEntry("Color 14", 0xB6B6B6),
            new PalEntry("Color 15", 0xFFFFFF),
    };

    /**
     * An index from 0 to 15 reuses the table's name, so newEntry(3, c) gives an entry named Color
     * 3 holding c; an index outside the table, such as 16 or -1, gets a name built from that
     * number.
     */
    @Override
    protected PalEntry newEntry(int index, int rgb888) {
        return (index >= 0 && index < PALETTE.length)
                ? new PalEntry(PALETTE[index].name, rgb888)
                : new PalEntry("Color " + index, rgb888);
    }

    @Override
    protected ArrayList<PalEntry> emptyList() {
        // Builds a new PalEntry from each table entry in turn, so the result always holds sixteen
        // entries in table order.
        ArrayList<PalEntry> entries = new ArrayList<PalEntry>();
        for (PalEntry e : PALETTE) {
            entries.add(new PalEntry(e));
        }
        return entries;
    }
}
