// Stand-in for the TV library's item click listener: called with the clicked item's holder, the
// item, the row's holder and the row.
package android.support.v17.leanback.widget;

public interface OnItemViewClickedListener {
    void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row);
}
