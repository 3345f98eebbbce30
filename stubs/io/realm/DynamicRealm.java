// Stand-in for Realm's io.realm.DynamicRealm (Realm's native core runs on Android devices only).
package io.realm;

/** The untyped view of a Realm handed to a RealmMigration: its schema can be changed. */
public class DynamicRealm extends BaseRealm {

    DynamicRealm(RealmConfiguration configuration, RealmStore store) {
        super(configuration, store);
    }
}
