// Stand-in for the TV library's list row (obfuscated name "q"): a header and the adapter (a)
// holding the row's items.
package android.support.v17.leanback.widget;

public class q extends ad {
    private final a adapter;

    public q(i header, a adapter) {
        super(header);
        this.adapter = adapter;
    }

    public a a() {
        return adapter;
    }
}
