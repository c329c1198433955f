// Stand-in for the TV library's row header item: an id and a name.
package android.support.v17.leanback.widget;

public class HeaderItem {
    private final String name;

    /** The id only tells rows apart in the real library; here the rows' order does that. */
    public HeaderItem(long id, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
