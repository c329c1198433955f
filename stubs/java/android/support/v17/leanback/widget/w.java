// Stand-in for the TV library's item click listener (obfuscated name "w"): called with the
// clicked item's holder, the item, the row's holder and the row.
package android.support.v17.leanback.widget;

public interface w {
    void a(y.a itemViewHolder, Object item, af.b rowViewHolder, ad row);
}
