// Stand-in for Realm's io.realm.RealmList (Realm's native core runs on Android devices only).
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/** A model's list field: values, or links to other model objects. */
public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }

    RealmList(Collection<? extends E> values) {
        super(values);
    }
}
