// Stand-in for the TV library's object adapter: items with the presenter that makes their views,
// and the observers told when the items change.
package android.support.v17.leanback.widget;

import java.util.ArrayList;
import java.util.List;

public abstract class ObjectAdapter {
    /** Told when the items change: all of them, or a range to rebind. */
    public abstract static class DataObserver {
        public abstract void onChanged();

        public abstract void onItemRangeChanged(int positionStart, int itemCount);
    }

    private final Presenter presenter;
    private final List<DataObserver> observers = new ArrayList<DataObserver>();

    protected ObjectAdapter(Presenter presenter) {
        this.presenter = presenter;
    }

    public final Presenter getPresenter() {
        return presenter;
    }

    public abstract int size();

    public abstract Object get(int position);

    public final void registerObserver(DataObserver observer) {
        observers.add(observer);
    }

    public final void unregisterObserver(DataObserver observer) {
        observers.remove(observer);
    }

    protected final void notifyChanged() {
        for (DataObserver o : new ArrayList<DataObserver>(observers))
            o.onChanged();
    }

    protected final void notifyItemRangeChanged(int positionStart, int itemCount) {
        for (DataObserver o : new ArrayList<DataObserver>(observers))
            o.onItemRangeChanged(positionStart, itemCount);
    }
}
