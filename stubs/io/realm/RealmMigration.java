// Stand-in for Realm's io.realm.RealmMigration (Realm's native core runs on Android devices only).
package io.realm;

/** Brings a stored schema from an older schema version to the configuration's version. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
