// Stand-in for Realm's io.realm.RealmSchema (Realm's native core runs on Android devices only).
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmProxyMediator;

/** The stored schema of a Realm: its classes by stored name (changed by migrations) and each model's columns. */
public class RealmSchema {
    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    public boolean contains(String className) {
        synchronized (store) {
            return store.schema.containsKey(className);
        }
    }

    public RealmObjectSchema get(String className) {
        synchronized (store) {
            return store.schema.get(className);
        }
    }

    public RealmObjectSchema create(String className) {
        synchronized (store) {
            if (store.schema.containsKey(className)) {
                throw new IllegalArgumentException("Class already exists: " + className);
            }
            RealmObjectSchema schema = new RealmObjectSchema(className);
            store.schema.put(className, schema);
            return schema;
        }
    }

    public ColumnInfo getColumnInfo(Class<? extends RealmModel> clazz) {
        ColumnInfo info = store.columnInfo.get(RealmProxyMediator.originalModelClass(clazz));
        if (info == null) {
            throw new IllegalArgumentException(clazz + " is not part of the schema for this Realm.");
        }
        return info;
    }
}
