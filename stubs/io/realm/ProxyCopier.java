// Part of the stand-in for Realm (Realm's native core runs on Android devices only): the copying that Realm's
// generated proxy classes do, written once for all of them (field by field through the model's columns).
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Copies objects field by field, reading and writing each model's column fields by reflection,
 * where Realm's generated proxies work through native tables. The managed objects are the proxy
 * instances themselves, held in each table's rows. put stores an object and, through the
 * mediator's insert or insertOrUpdate, each object it links to; the cache keeps each source
 * object's key, so an object reached twice or in a cycle is stored once. copyOrUpdate returns the
 * instance put stored, and createDetachedCopy copies in the other direction, out of the store.
 */
final class ProxyCopier {
    private ProxyCopier() {
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<RealmModel> modelClass(RealmModel object) {
        return (Class<RealmModel>) RealmProxyMediator.originalModelClass(object.getClass());
    }

    static OsObjectSchemaInfo expectedSchema(String className, Class<? extends RealmModel> modelClass) {
        return new OsObjectSchemaInfo(className, modelClass);
    }

    /**
     * Stores the object: a new managed object, or (update) the stored one with its primary key gets its values; an
     * object the store already manages is kept. Linked objects are stored the same way through the mediator. Returns
     * the object's key. insert (no update) fails on a primary key already stored.
     */
    static long put(Realm realm, RealmModel object, Map<RealmModel, Long> cache, boolean update) {
        Long cached = cache.get(object);
        if (cached != null) {
            return cached;
        }
        RealmStore store = realm.store;
        store.checkInTransaction();
        if (object instanceof RealmObjectProxy) {
            ProxyState state = ((RealmObjectProxy) object).realmGet$proxyState();
            if (state.getRealm().store == store && store.isValid(object, state.getRow())) {
                return state.getRow().getObjectKey();
            }
        }
        Class<RealmModel> clazz = modelClass(object);
        ColumnInfo info = realm.getSchema().getColumnInfo(clazz);
        RealmStore.Table table = store.table(info.getClassName());
        Object primaryKey = info.getPrimaryKey() == null ? null : read(info.getPrimaryKey(), object);
        Long key = info.getPrimaryKey() == null ? null : table.keys.get(primaryKey);
        RealmModel managed;
        if (key == null) {
            key = table.nextKey++;
            managed = realm.configuration.getSchemaMediator().newInstance(clazz, realm, new Row(info.getClassName(), key),
                    info, false, Collections.emptyList());
            store.addRow(table, key, info, primaryKey, managed);
        } else if (!update) {
            // This stub throws an IllegalArgumentException here, where Realm reports a duplicate
            // primary key with a RealmPrimaryKeyConstraintException.
            throw new IllegalArgumentException("a stored object already has the primary key " + primaryKey + " in " + info.getClassName());
        } else {
            managed = table.rows.get(key);
            store.recordFields(managed, info);
        }
        cache.put(object, key);
        for (Field field : info.getColumns()) {
            Object value = read(field, object);
            if (value instanceof List) {
                RealmList<Object> values = new RealmList<>();
                for (Object element : (List<?>) value) {
                    values.add(element instanceof RealmModel ? managed(realm, (RealmModel) element, cache, update) : element);
                }
                value = values;
            } else if (value instanceof RealmModel) {
                value = managed(realm, (RealmModel) value, cache, update);
            } else if (value == null && List.class.isAssignableFrom(field.getType())) {
                value = new RealmList<>();
            }
            write(field, managed, value);
        }
        return key;
    }

    private static RealmModel managed(Realm realm, RealmModel object, Map<RealmModel, Long> cache, boolean update) {
        RealmProxyMediator mediator = realm.configuration.getSchemaMediator();
        long key = update ? mediator.insertOrUpdate(realm, object, cache) : mediator.insert(realm, object, cache);
        return realm.store.table(mediator.getSimpleClassName(modelClass(object))).rows.get(key);
    }

    static void put(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache, boolean update) {
        while (objects.hasNext()) {
            put(realm, objects.next(), cache, update);
        }
    }

    @SuppressWarnings("unchecked")
    static <E extends RealmModel> E copyOrUpdate(Realm realm, E object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        RealmObjectProxy done = cache.get(object);
        if (done != null) {
            return (E) done;
        }
        long key = put(realm, object, new java.util.HashMap<>(), update);
        E managed = (E) realm.store.table(realm.getSchema().getColumnInfo(modelClass(object)).getClassName()).rows.get(key);
        cache.put(object, (RealmObjectProxy) managed);
        return managed;
    }

    /**
     * An unmanaged copy of a managed object, linked objects copied down to maxDepth; an object reached twice is copied
     * once (unless first reached deeper, then its copy is filled again from this depth).
     */
    @SuppressWarnings("unchecked")
    static <E extends RealmModel> E createDetachedCopy(E object, int currentDepth, int maxDepth,
                                                       Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        if (currentDepth > maxDepth || object == null) {
            return null;
        }
        RealmObjectProxy.CacheData<RealmModel> cached = cache.get(object);
        E copy;
        if (cached != null) {
            if (currentDepth >= cached.minDepth) {
                return (E) cached.object;
            }
            cached.minDepth = currentDepth;
            copy = (E) cached.object;
        } else {
            try {
                copy = (E) modelClass(object).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create an unmanaged " + modelClass(object), e);
            }
            cache.put(object, new RealmObjectProxy.CacheData<>(currentDepth, copy));
        }
        ColumnInfo info = ((RealmObjectProxy) object).realmGet$proxyState().getColumnInfo();
        for (Field field : info.getColumns()) {
            Object value = read(field, object);
            if (value instanceof List) {
                RealmList<Object> values = new RealmList<>();
                for (Object element : (List<?>) value) {
                    values.add(element instanceof RealmModel
                            ? createDetachedCopy((RealmModel) element, currentDepth + 1, maxDepth, cache) : element);
                }
                value = info.getLinkFields().contains(field) && currentDepth == maxDepth ? null : values;
            } else if (value instanceof RealmModel) {
                value = createDetachedCopy((RealmModel) value, currentDepth + 1, maxDepth, cache);
            }
            write(field, copy, value);
        }
        return copy;
    }
}
