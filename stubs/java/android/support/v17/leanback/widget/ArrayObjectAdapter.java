// Stand-in for the TV library's array object adapter: a list of items with the presenter that
// makes their views.
package android.support.v17.leanback.widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ArrayObjectAdapter extends ObjectAdapter {
    private final List<Object> items = new ArrayList<Object>();

    public ArrayObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Object get(int index) {
        return items.get(index);
    }

    public void add(Object item) {
        items.add(item);
        notifyChanged();
    }

    public void add(int index, Object item) {
        items.add(index, item);
        notifyChanged();
    }

    public void addAll(int index, Collection<?> list) {
        items.addAll(index, list);
        notifyChanged();
    }

    /** Asks the observers to rebind a range of items. */
    public void notifyArrayItemRangeChanged(int positionStart, int itemCount) {
        notifyItemRangeChanged(positionStart, itemCount);
    }
}
