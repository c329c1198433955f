/*
 * Adapts the shared cheat editor to MSX codes: strings parse into MSXCheat objects, files use
 * .cht, and only lines that fully match MSXCheat.CHEAT_PATTERN count as cheats.
 */
package com.dalbenor.fmsx;

import com.dalbenor.emulib.Cheat;

import java.util.regex.Pattern;

public class CheatEditor extends com.dalbenor.emulib.CheatEditor {
    @Override
    protected Cheat parseCheat(String code) {
        return new MSXCheat(code);
    }

    @Override
    protected String getFileExtension() {
        return ".cht";
    }

    @Override
    protected Pattern getCheatPattern() {
        return MSXCheat.CHEAT_PATTERN;
    }

    @Override
    protected boolean isCheatLine(String line) {
        return MSXCheat.CHEAT_PATTERN.matcher(line).matches();
    }
}
