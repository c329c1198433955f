// Stand-in for the TV library's row presenter: a presenter whose items are rows, with a row view
// holder that reports item clicks and focus.
package android.support.v17.leanback.widget;

import android.view.View;

public abstract class RowPresenter extends Presenter {
    public static class ViewHolder extends Presenter.ViewHolder {
        OnItemViewClickedListener clickListener;
        Runnable onSelected;

        public ViewHolder(View view) {
            super(view);
        }

        /** Item clicks in this row go to the listener. */
        public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
            this.clickListener = listener;
        }

        /** Runs when an item of this row is clicked or gets the focus. */
        public void setOnSelected(Runnable onSelected) {
            this.onSelected = onSelected;
        }
    }
}
