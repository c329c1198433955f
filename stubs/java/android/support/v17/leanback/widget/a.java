// Stand-in for the TV library's array object adapter (obfuscated name "a"): a list of items
// with the presenter that makes their views. a() is the size, a(int) an item, a(Object) adds,
// a(int, Object) / a(int, Collection) insert, a(int, int) asks observers to rebind a range.
package android.support.v17.leanback.widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class a {
    /** Told when the items change: all of them, or a range to rebind. */
    public interface Observer {
        void onChanged();

        void onItemRangeChanged(int positionStart, int itemCount);
    }

    private final y presenter;
    private final List<Object> items = new ArrayList<Object>();
    private final List<Observer> observers = new ArrayList<Observer>();

    public a(y presenter) {
        this.presenter = presenter;
    }

    public y getPresenter() {
        return presenter;
    }

    public int a() {
        return items.size();
    }

    public Object a(int index) {
        return items.get(index);
    }

    public void a(Object item) {
        items.add(item);
        changed();
    }

    public void a(int index, Object item) {
        items.add(index, item);
        changed();
    }

    public void a(int index, Collection<?> list) {
        items.addAll(index, list);
        changed();
    }

    public void a(int positionStart, int itemCount) {
        for (Observer o : new ArrayList<Observer>(observers))
            o.onItemRangeChanged(positionStart, itemCount);
    }

    public void registerObserver(Observer o) {
        observers.add(o);
    }

    public void unregisterObserver(Observer o) {
        observers.remove(o);
    }

    private void changed() {
        for (Observer o : new ArrayList<Observer>(observers))
            o.onChanged();
    }
}
