// Stand-in for the TV library's row presenter (obfuscated name "af"): a presenter whose items
// are rows, with a row view holder "af.b" that reports item clicks and focus.
package android.support.v17.leanback.widget;

import android.view.View;

public abstract class af extends y {
    public static class b extends y.a {
        w clickListener;
        Runnable onSelected;

        public b(View view) {
            super(view);
        }

        /** Item clicks in this row go to the listener. */
        public void setOnItemViewClickedListener(w listener) {
            this.clickListener = listener;
        }

        /** Runs when an item of this row is clicked or gets the focus. */
        public void setOnSelected(Runnable onSelected) {
            this.onSelected = onSelected;
        }
    }
}
