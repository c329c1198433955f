// Stand-in for the TV library's item presenter (obfuscated name "y"): makes an item's view
// (b), binds an item to it (a) and unbinds it again (a with the holder only).
package android.support.v17.leanback.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class y {
    /** Holds the view the presenter made; the view is field "i". */
    public static class a {
        public final View i;

        public a(View view) {
            this.i = view;
        }
    }

    public abstract a b(ViewGroup parent);

    public abstract void a(a viewHolder, Object item);

    public abstract void a(a viewHolder);
}
