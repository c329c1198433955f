// Stand-in for the TV library's row (obfuscated name "ad"): a row with its header item (b).
package android.support.v17.leanback.widget;

public class ad {
    private final i header;

    public ad(i header) {
        this.header = header;
    }

    public i b() {
        return header;
    }
}
