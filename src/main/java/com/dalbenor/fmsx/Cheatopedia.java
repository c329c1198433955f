/*
 * Supplies the Cheatopedia base with MSX cheat handling: codes parse as MSXCheat, files end in
 * .cht, and lines must fully match CHEAT_PATTERN.
 */
package com.dalbenor.fmsx;

import com.dalbenor.emulib.Cheat;

public class Cheatopedia extends com.dalbenor.emulib.Cheatopedia {
    @Override
    protected Cheat parseCheat(String code) {
        return new MSXCheat(code);
    }

    @Override
    protected String cheatExtension() {
        return ".cht";
    }

    @Override
    protected boolean isCheatLine(String line) {
        return MSXCheat.CHEAT_PATTERN.matcher(line).matches();
    }
}
