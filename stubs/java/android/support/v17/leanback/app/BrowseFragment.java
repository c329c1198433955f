// Stand-in for the TV library's browse fragment: a title bar (title, badge, brand colour) above
// the rows of the adapter given to setAdapter, one row view per row, each made and bound by the
// adapter's presenter. It keeps the selected row (set by setSelectedPosition, by a click or by
// focus; read by getSelectedPosition) and hands item clicks to the listener given to
// setOnItemViewClickedListener.
package android.support.v17.leanback.app;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BrowseFragment extends Fragment {
    /** Headers state: row headers shown. */
    public static final int HEADERS_ENABLED = 1;

    private CharSequence title;
    private Drawable badge;
    private Integer brandColor;
    private int headersState = HEADERS_ENABLED;
    private boolean headersBackEnabled;
    private ObjectAdapter adapter;
    private OnItemViewClickedListener listener;
    private int selected;
    private boolean rebinding;

    private LinearLayout titleBar;
    private TextView titleView;
    private ImageView badgeView;
    private ScrollView scroller;
    private LinearLayout rows;
    private final List<Presenter.ViewHolder> rowHolders = new ArrayList<Presenter.ViewHolder>();

    private final ObjectAdapter.DataObserver rowsObserver = new ObjectAdapter.DataObserver() {
        public void onChanged() {
            buildRows();
        }

        public void onItemRangeChanged(int positionStart, int itemCount) {
            Presenter presenter = adapter.getPresenter();

            rebinding = true;
            for (int k = positionStart; k < positionStart + itemCount && k < rowHolders.size(); k++) {
                presenter.onUnbindViewHolder(rowHolders.get(k));
                presenter.onBindViewHolder(rowHolders.get(k), adapter.get(k));
            }
            rebinding = false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());

        root.setOrientation(LinearLayout.VERTICAL);
        titleBar = new LinearLayout(inflater.getContext());
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        badgeView = new ImageView(inflater.getContext());
        titleView = new TextView(inflater.getContext());
        titleView.setTextSize(24);
        titleView.setPadding(16, 16, 16, 16);
        titleBar.addView(badgeView, new LinearLayout.LayoutParams(96, 96));
        titleBar.addView(titleView);
        scroller = new ScrollView(inflater.getContext());
        rows = new LinearLayout(inflater.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(rows);
        root.addView(titleBar);
        root.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        showTitle();
        buildRows();
        return root;
    }

    @Override
    public void onDestroyView() {
        clearRows();
        rows = null;
        super.onDestroyView();
    }

    /** Title text. */
    public void setTitle(CharSequence title) {
        this.title = title;
        showTitle();
    }

    /** Badge drawn beside the title. */
    public void setBadgeDrawable(Drawable badge) {
        this.badge = badge;
        showTitle();
    }

    /** Brand colour: the title bar's background. */
    public void setBrandColor(int color) {
        this.brandColor = color;
        showTitle();
    }

    /** Headers state: HEADERS_ENABLED shows each row's header text, other states hide it. */
    public void setHeadersState(int state) {
        this.headersState = state;
        buildRows();
    }

    /** Whether Back may bring the headers back; kept for the caller, the rows never hide them. */
    public void setHeadersTransitionOnBackEnabled(boolean enabled) {
        this.headersBackEnabled = enabled;
    }

    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        this.listener = listener;
    }

    /** The rows: each item of the adapter is a row bound by the adapter's presenter. */
    public void setAdapter(ObjectAdapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterObserver(rowsObserver);
        this.adapter = adapter;
        if (adapter != null)
            adapter.registerObserver(rowsObserver);
        buildRows();
    }

    /** Selects a row and scrolls it into view. */
    public void setSelectedPosition(int position, boolean smooth) {
        this.selected = position;
        if (rows == null || position < 0 || position >= rows.getChildCount())
            return;
        View row = rows.getChildAt(position);
        rebinding = true;
        row.requestFocus();
        rebinding = false;
        if (smooth)
            scroller.smoothScrollTo(0, row.getTop());
        else
            scroller.scrollTo(0, row.getTop());
    }

    /** The selected row. */
    public int getSelectedPosition() {
        return selected;
    }

    private void showTitle() {
        if (titleView == null)
            return;
        titleView.setText(title);
        badgeView.setImageDrawable(badge);
        badgeView.setVisibility(badge != null ? View.VISIBLE : View.GONE);
        // The brand colour only paints the title bar in this stub, whereas the real fragment uses
        // it for the background of its headers panel.
        if (brandColor != null)
            titleBar.setBackgroundColor(brandColor);
    }

    private void clearRows() {
        if (rows == null)
            return;
        rebinding = true;
        if (adapter != null)
            for (Presenter.ViewHolder holder : rowHolders)
                adapter.getPresenter().onUnbindViewHolder(holder);
        rowHolders.clear();
        rows.removeAllViews();
        rebinding = false;
    }

    private void buildRows() {
        if (rows == null)
            return;
        clearRows();
        if (adapter == null)
            return;

        Presenter presenter = adapter.getPresenter();

        // Headers here are a line of text above each row, whereas the real fragment shows them as
        // a separate list beside the rows.
        if (presenter instanceof ListRowPresenter)
            ((ListRowPresenter) presenter).setHeadersShown(headersState == HEADERS_ENABLED);
        rebinding = true;
        // Every row view is made and bound up front and kept in a scroll view, whereas the real
        // fragment recycles row views in a list as they scroll.
        for (int k = 0; k < adapter.size(); k++) {
            final int position = k;
            Presenter.ViewHolder holder = presenter.onCreateViewHolder(rows);

            if (holder instanceof RowPresenter.ViewHolder) {
                ((RowPresenter.ViewHolder) holder).setOnItemViewClickedListener(new OnItemViewClickedListener() {
                    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                        if (listener != null)
                            listener.onItemClicked(itemViewHolder, item, rowViewHolder, row);
                    }
                });
                ((RowPresenter.ViewHolder) holder).setOnSelected(new Runnable() {
                    public void run() {
                        if (!rebinding)
                            selected = position;
                    }
                });
            }
            presenter.onBindViewHolder(holder, adapter.get(k));
            rowHolders.add(holder);
            rows.addView(holder.view);
        }
        rebinding = false;
        if (selected >= rowHolders.size())
            selected = 0;
    }
}
