package com.dalbenor.emulib;

/**
 * One palette colour: its name and its 0xRRGGBB value. The list row shows both.
 */
public class PalEntry {
    public String name;
    public int rgb;

    public PalEntry(String name, int rgb) {
        this.name = name;
        this.rgb = rgb;
    }

    public PalEntry(PalEntry entry) {
        this(entry.name, entry.rgb);
    }

    @Override
    public String toString() {
        return String.format("%s: #%06X", name, rgb & 0xFFFFFF);
    }
}
