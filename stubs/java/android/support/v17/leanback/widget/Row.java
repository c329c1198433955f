// Stand-in for the TV library's row: a row with its header item.
package android.support.v17.leanback.widget;

public class Row {
    private final HeaderItem header;

    public Row(HeaderItem header) {
        this.header = header;
    }

    public HeaderItem getHeaderItem() {
        return header;
    }
}
