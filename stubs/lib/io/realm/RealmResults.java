// Stand-in for Realm's RealmResults (Realm's engine is native Android code): a snapshot list of stored objects.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {

    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public boolean deleteAllFromRealm() {
        Realm.checkInTransaction();
        if (items.isEmpty()) return false;
        for (E item : items) Realm.remove(item);
        items.clear();
        modCount++;
        return true;
    }
}
