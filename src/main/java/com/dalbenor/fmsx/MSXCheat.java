/*
 * Holds one MSX cheat code, checked against CHEAT_PATTERN and stored upper-cased in the inherited
 * code and valid fields.
 */
package com.dalbenor.fmsx;

import com.dalbenor.emulib.Cheat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MSXCheat extends Cheat {
    /**
     * Group 1 leaves out the whitespace around the code.
     */
    public final static Pattern CHEAT_PATTERN = Pattern.compile(
            "\\s*((00[0-9A-F]{6}|[0-9A-F]{4})-([0-9A-F]{4}|[0-9A-F]{2}))\\s*",
            Pattern.CASE_INSENSITIVE
    );

    public MSXCheat() {
        this.valid = false;
        this.code = null;
    }

    public MSXCheat(String text) {
        valid = false;
        load(text);
    }

    /**
     * The NEW-CHEAT marker gives a valid placeholder; otherwise ' 1234-ab ' is stored as 1234-AB,
     * while non-matching text is kept as given with valid false.
     */
    @Override
    public boolean load(String text) {
        if (text.equals("NEW-CHEAT")) {
            code = "0000-00";
            return valid = true;
        } else {
            Matcher m = CHEAT_PATTERN.matcher(text);
            valid = m.matches();
            code = valid ? m.group(1).toUpperCase() : text;
            return valid;
        }
    }
}
