// Stand-in for the TV library's list row presenter: shows a list row as its header text above one
// line of item views, each made and bound by the presenter of the row's adapter. Clicking an item
// reports it to the row holder's click listener; rebinding a range of the row's adapter rebinds
// those item views.
package android.support.v17.leanback.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ListRowPresenter extends RowPresenter {
    private boolean headersShown = true;

    /** Whether row views show their header text. */
    public void setHeadersShown(boolean shown) {
        this.headersShown = shown;
    }

    static class Holder extends RowPresenter.ViewHolder {
        final TextView header;
        final LinearLayout items;
        final List<Presenter.ViewHolder> itemHolders = new ArrayList<Presenter.ViewHolder>();
        ListRow row;
        ObjectAdapter.DataObserver observer;

        Holder(LinearLayout view, TextView header, LinearLayout items) {
            super(view);
            this.header = header;
            this.items = items;
        }
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        LinearLayout view = new LinearLayout(parent.getContext());
        TextView header = new TextView(parent.getContext());
        HorizontalScrollView scroller = new HorizontalScrollView(parent.getContext());
        LinearLayout items = new LinearLayout(parent.getContext());

        view.setOrientation(LinearLayout.VERTICAL);
        header.setTextSize(20);
        header.setPadding(16, 8, 16, 8);
        items.setOrientation(LinearLayout.HORIZONTAL);
        scroller.addView(items);
        view.addView(header);
        view.addView(scroller);
        return new Holder(view, header, items);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        final Holder holder = (Holder) viewHolder;

        onUnbindViewHolder(viewHolder);
        holder.row = (ListRow) item;
        holder.header.setText(holder.row.getHeaderItem() != null ? holder.row.getHeaderItem().getName() : null);
        holder.header.setVisibility(headersShown ? View.VISIBLE : View.GONE);
        holder.observer = new ObjectAdapter.DataObserver() {
            public void onChanged() {
                unbindItems(holder);
                bindItems(holder);
            }

            public void onItemRangeChanged(int positionStart, int itemCount) {
                Presenter presenter = holder.row.getAdapter().getPresenter();

                for (int k = positionStart; k < positionStart + itemCount && k < holder.itemHolders.size(); k++) {
                    presenter.onUnbindViewHolder(holder.itemHolders.get(k));
                    presenter.onBindViewHolder(holder.itemHolders.get(k), holder.row.getAdapter().get(k));
                }
            }
        };
        holder.row.getAdapter().registerObserver(holder.observer);
        bindItems(holder);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        Holder holder = (Holder) viewHolder;

        if (holder.row != null) {
            holder.row.getAdapter().unregisterObserver(holder.observer);
            unbindItems(holder);
        }
        holder.row = null;
        holder.observer = null;
    }

    private void bindItems(final Holder holder) {
        final ObjectAdapter adapter = holder.row.getAdapter();
        Presenter presenter = adapter.getPresenter();

        // Every item view of the row is made and bound at once here, whereas the real presenter
        // recycles item views in a horizontal grid as the row scrolls.
        for (int k = 0; k < adapter.size(); k++) {
            final int position = k;
            final Presenter.ViewHolder itemHolder = presenter.onCreateViewHolder(holder.items);

            presenter.onBindViewHolder(itemHolder, adapter.get(k));
            itemHolder.view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (holder.onSelected != null)
                        holder.onSelected.run();
                    if (holder.clickListener != null)
                        holder.clickListener.onItemClicked(itemHolder, adapter.get(position), holder, holder.row);
                }
            });
            itemHolder.view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && holder.onSelected != null)
                        holder.onSelected.run();
                }
            });
            holder.itemHolders.add(itemHolder);
            holder.items.addView(itemHolder.view);
        }
    }

    private void unbindItems(Holder holder) {
        Presenter presenter = holder.row.getAdapter().getPresenter();

        for (Presenter.ViewHolder itemHolder : holder.itemHolders)
            presenter.onUnbindViewHolder(itemHolder);
        holder.itemHolders.clear();
        holder.items.removeAllViews();
    }
}
