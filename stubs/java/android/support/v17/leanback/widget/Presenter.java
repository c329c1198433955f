// Stand-in for the TV library's item presenter: makes an item's view (onCreateViewHolder), binds
// an item to it (onBindViewHolder) and unbinds it again (onUnbindViewHolder).
package android.support.v17.leanback.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class Presenter {
    /** Holds the view the presenter made. */
    public static class ViewHolder {
        public final View view;

        public ViewHolder(View view) {
            this.view = view;
        }
    }

    public abstract ViewHolder onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(ViewHolder viewHolder, Object item);

    public abstract void onUnbindViewHolder(ViewHolder viewHolder);
}
