// Stand-in for Realm's io.realm.RealmResults (Realm's native core runs on Android devices only).
package io.realm;

import java.util.AbstractList;
import java.util.List;

/** The managed objects a query found, in query order (a snapshot taken when the query ran). */
public class RealmResults<E> extends AbstractList<E> {
    private final List<E> objects;

    RealmResults(List<E> objects) {
        this.objects = objects;
    }

    @Override
    public E get(int location) {
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }
}
