// Stand-in for Realm's io.realm.RealmModel (Realm's native core runs on Android devices only).
package io.realm;

/** Marks a class whose objects a Realm can store. */
public interface RealmModel {
}
