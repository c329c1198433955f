// Stand-in for the TV library's list row presenter (obfuscated name "r"): shows a list row "q"
// as its header text above one line of item views, each made and bound by the presenter of the
// row's adapter. Clicking an item reports it to the row holder's click listener; rebinding a
// range of the row's adapter rebinds those item views.
package android.support.v17.leanback.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class r extends af {
    // Inside presenters the simple name "a" is the holder type y.a, so the adapter is named in full.
    private boolean headersShown = true;

    /** Whether row views show their header text. */
    public void setHeadersShown(boolean shown) {
        this.headersShown = shown;
    }

    static class Holder extends af.b {
        final TextView header;
        final LinearLayout items;
        final List<y.a> itemHolders = new ArrayList<y.a>();
        q row;
        android.support.v17.leanback.widget.a.Observer observer;

        Holder(LinearLayout view, TextView header, LinearLayout items) {
            super(view);
            this.header = header;
            this.items = items;
        }
    }

    @Override
    public y.a b(ViewGroup parent) {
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
    public void a(y.a viewHolder, Object item) {
        final Holder holder = (Holder) viewHolder;

        a(viewHolder);
        holder.row = (q) item;
        holder.header.setText(holder.row.b() != null ? holder.row.b().a() : null);
        holder.header.setVisibility(headersShown ? View.VISIBLE : View.GONE);
        holder.observer = new android.support.v17.leanback.widget.a.Observer() {
            public void onChanged() {
                unbindItems(holder);
                bindItems(holder);
            }

            public void onItemRangeChanged(int positionStart, int itemCount) {
                y presenter = holder.row.a().getPresenter();

                for (int k = positionStart; k < positionStart + itemCount && k < holder.itemHolders.size(); k++) {
                    presenter.a(holder.itemHolders.get(k));
                    presenter.a(holder.itemHolders.get(k), holder.row.a().a(k));
                }
            }
        };
        holder.row.a().registerObserver(holder.observer);
        bindItems(holder);
    }

    @Override
    public void a(y.a viewHolder) {
        Holder holder = (Holder) viewHolder;

        if (holder.row != null) {
            holder.row.a().unregisterObserver(holder.observer);
            unbindItems(holder);
        }
        holder.row = null;
        holder.observer = null;
    }

    private void bindItems(final Holder holder) {
        final android.support.v17.leanback.widget.a adapter = holder.row.a();
        y presenter = adapter.getPresenter();

        for (int k = 0; k < adapter.a(); k++) {
            final int position = k;
            final y.a itemHolder = presenter.b(holder.items);

            presenter.a(itemHolder, adapter.a(k));
            itemHolder.i.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (holder.onSelected != null)
                        holder.onSelected.run();
                    if (holder.clickListener != null)
                        holder.clickListener.a(itemHolder, adapter.a(position), holder, holder.row);
                }
            });
            itemHolder.i.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && holder.onSelected != null)
                        holder.onSelected.run();
                }
            });
            holder.itemHolders.add(itemHolder);
            holder.items.addView(itemHolder.i);
        }
    }

    private void unbindItems(Holder holder) {
        y presenter = holder.row.a().getPresenter();

        for (y.a itemHolder : holder.itemHolders)
            presenter.a(itemHolder);
        holder.itemHolders.clear();
        holder.items.removeAllViews();
    }
}
