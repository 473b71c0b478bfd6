// Stand-in for Realm query results (see Realm): a list of the objects found when the query ran
// (not kept up to date afterwards), which can delete them from the store.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final List<E> items;

    RealmResults(Realm realm, List<E> items) {
        this.realm = realm;
        this.items = items;
    }

    @Override
    public E get(int index) { return items.get(index); }

    @Override
    public int size() { return items.size(); }

    public E first() {
        if (items.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return items.get(0);
    }

    /** Deletes these objects (in a transaction); true when there were any. */
    public boolean deleteAllFromRealm() {
        realm.delete(items);
        boolean any = !items.isEmpty();
        items.clear();
        return any;
    }
}
