// Stand-in for Realm's io.realm.FieldAttribute (Realm's native core runs on Android devices only).
package io.realm;

/** Attributes of a field added through RealmObjectSchema.addField. */
public enum FieldAttribute {
    PRIMARY_KEY
}
