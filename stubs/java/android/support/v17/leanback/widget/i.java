// Stand-in for the TV library's row header item (obfuscated name "i"): an id and a name (a).
package android.support.v17.leanback.widget;

public class i {
    private final String name;

    /** The id only tells rows apart in the real library; here the rows' order does that. */
    public i(long id, String name) {
        this.name = name;
    }

    public String a() {
        return name;
    }
}
