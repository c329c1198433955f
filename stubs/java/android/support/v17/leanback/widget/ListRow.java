// Stand-in for the TV library's list row: a header and the adapter holding the row's items.
package android.support.v17.leanback.widget;

public class ListRow extends Row {
    private final ObjectAdapter adapter;

    public ListRow(HeaderItem header, ObjectAdapter adapter) {
        super(header);
        this.adapter = adapter;
    }

    public ObjectAdapter getAdapter() {
        return adapter;
    }
}
