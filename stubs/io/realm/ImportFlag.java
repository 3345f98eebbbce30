// Stand-in for Realm's io.realm.ImportFlag (Realm's native core runs on Android devices only).
package io.realm;

/** Options of copyToRealm; the tree passes none. */
public enum ImportFlag {
}
