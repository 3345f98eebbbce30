// Part of the stand-in for Realm (Realm's native core runs on Android devices only): the object store of one Realm
// name, which lives for the process. Realm keeps it in a file; here it is held in memory.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tables of managed objects (proxy instances) by stored class name, the stored schema and its version. One writer at
 * a time (a write transaction holds the write lock); every change in a transaction records how to undo it, so a failed
 * transaction leaves the store as it was. Reads and changes synchronize on the store.
 */
final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    /** A class's managed objects by key (in creation order) and the keys by primary key value. */
    static final class Table {
        final TreeMap<Long, RealmModel> rows = new TreeMap<>();
        final Map<Object, Long> keys = new HashMap<>();
        long nextKey;
    }

    final Map<String, RealmObjectSchema> schema = new LinkedHashMap<>();
    final Map<Class<? extends RealmModel>, ColumnInfo> columnInfo = new HashMap<>();
    private final Map<String, Table> tables = new HashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private long schemaVersion = -1;
    private int openInstances;
    private Thread writer;
    private ArrayDeque<Runnable> undo;

    /** The store of the configuration's name, created at the configuration's schema version or migrated to it. */
    static RealmStore open(RealmConfiguration configuration) {
        RealmStore store;
        synchronized (STORES) {
            store = STORES.computeIfAbsent(configuration.getRealmFileName(), name -> new RealmStore());
        }
        store.writeLock.lock();
        try {
            synchronized (store) {
                store.prepare(configuration);
            }
        } finally {
            store.writeLock.unlock();
        }
        return store;
    }

    static RealmStore existing(String name) {
        synchronized (STORES) {
            return STORES.get(name);
        }
    }

    private void prepare(RealmConfiguration configuration) {
        long version = configuration.getSchemaVersion();
        if (schemaVersion > version) {
            throw new IllegalArgumentException(String.format(
                    "schema version %d is older than the stored %d", version, schemaVersion));
        }
        if (schemaVersion >= 0 && schemaVersion < version) {
            if (configuration.getMigration() == null) {
                throw new IllegalStateException("stored schema version " + schemaVersion + " is older than " + version + " and there is no migration");
            }
            Map<String, RealmObjectSchema> before = new LinkedHashMap<>();
            schema.forEach((name, objectSchema) -> before.put(name, new RealmObjectSchema(objectSchema)));
            DynamicRealm dynamicRealm = new DynamicRealm(configuration, this);
            try {
                configuration.getMigration().migrate(dynamicRealm, schemaVersion, version);
            } catch (RuntimeException e) {
                // When the migration throws, only the schema map is put back here, while Realm
                // cancels the migration's whole write transaction, so any other change the
                // migration made stays in this store.
                schema.clear();
                schema.putAll(before);
                throw e;
            } finally {
                dynamicRealm.close();
            }
        }
        schemaVersion = version;
        RealmProxyMediator mediator = configuration.getSchemaMediator();
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> expected = mediator.getExpectedObjectSchemaInfoMap();
        OsSchemaInfo schemaInfo = new OsSchemaInfo(expected.values());
        for (Class<? extends RealmModel> clazz : mediator.getModelClasses()) {
            ColumnInfo info = mediator.createColumnInfo(clazz, schemaInfo);
            columnInfo.put(clazz, info);
            RealmObjectSchema objectSchema = schema.computeIfAbsent(info.getClassName(), RealmObjectSchema::new);
            for (Field field : info.getColumns()) {
                // Model columns missing from the stored schema are added here without any check,
                // while Realm throws RealmMigrationNeededException when an existing Realm's stored
                // schema and the model classes differ and no migration covers it.
                if (!objectSchema.fields.containsKey(field.getName())) {
                    objectSchema.fields.put(field.getName(), List.class.isAssignableFrom(field.getType()) ? RealmList.class : field.getType());
                }
            }
            if (info.getPrimaryKey() != null) {
                objectSchema.primaryKey = info.getPrimaryKey().getName();
            }
        }
    }

    synchronized void instanceOpened() {
        openInstances++;
    }

    synchronized void instanceClosed() {
        openInstances--;
    }

    synchronized boolean hasOpenInstances() {
        return openInstances > 0;
    }

    /* Transactions */

    void beginTransaction() {
        writeLock.lock();
        if (writer != null) {
            writeLock.unlock();
            throw new IllegalStateException("a write transaction is already open");
        }
        writer = Thread.currentThread();
        undo = new ArrayDeque<>();
    }

    void commitTransaction() {
        undo = null;
        writer = null;
        writeLock.unlock();
    }

    void cancelTransaction() {
        synchronized (this) {
            while (!undo.isEmpty()) {
                undo.pop().run();
            }
        }
        commitTransaction();
    }

    boolean isInTransaction() {
        return writer == Thread.currentThread();
    }

    void checkInTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException("stored objects change only inside a write transaction");
        }
    }

    /* Tables (callers hold the store's monitor) */

    Table table(String className) {
        return tables.computeIfAbsent(className, name -> new Table());
    }

    void addRow(Table table, long key, ColumnInfo info, Object primaryKey, RealmModel object) {
        table.rows.put(key, object);
        if (info.getPrimaryKey() != null) {
            table.keys.put(primaryKey, key);
        }
        undo.push(() -> removeRow(table, key, info, primaryKey));
    }

    private void removeRow(Table table, long key, ColumnInfo info, Object primaryKey) {
        table.rows.remove(key);
        if (info.getPrimaryKey() != null) {
            table.keys.remove(primaryKey);
        }
    }

    /** Records the object's current field values, to be put back if the transaction fails. */
    void recordFields(RealmModel object, ColumnInfo info) {
        List<Object[]> values = new ArrayList<>();
        for (Field field : info.getColumns()) {
            values.add(new Object[]{field, ProxyCopier.read(field, object)});
        }
        undo.push(() -> values.forEach(value -> ProxyCopier.write((Field) value[0], object, value[1])));
    }

    /** True while the row of this managed object holds it (it was not deleted). */
    synchronized boolean isValid(RealmModel object, Row row) {
        Table table = tables.get(row.getClassName());
        return table != null && table.rows.get(row.getObjectKey()) == object;
    }

    /** Deletes a managed object and removes the links to it from the other managed objects. */
    synchronized void delete(RealmModel object, Row row) {
        checkInTransaction();
        if (!isValid(object, row)) {
            throw new IllegalStateException("this object has been deleted");
        }
        ColumnInfo info = ((RealmObjectProxy) object).realmGet$proxyState().getColumnInfo();
        Object primaryKey = info.getPrimaryKey() == null ? null : ProxyCopier.read(info.getPrimaryKey(), object);
        Table table = table(row.getClassName());
        removeRow(table, row.getObjectKey(), info, primaryKey);
        undo.push(() -> {
            table.rows.put(row.getObjectKey(), object);
            if (info.getPrimaryKey() != null) {
                table.keys.put(primaryKey, row.getObjectKey());
            }
        });
        for (Table other : tables.values()) {
            for (RealmModel linking : other.rows.values()) {
                ColumnInfo linkingInfo = ((RealmObjectProxy) linking).realmGet$proxyState().getColumnInfo();
                for (Field field : linkingInfo.getLinkFields()) {
                    Object value = ProxyCopier.read(field, linking);
                    if (value == object || (value instanceof Collection && ((Collection<?>) value).contains(object))) {
                        recordFields(linking, linkingInfo);
                        if (value == object) {
                            ProxyCopier.write(field, linking, null);
                        } else {
                            RealmList<Object> rest = new RealmList<>((Collection<?>) value);
                            rest.removeIf(element -> element == object);
                            ProxyCopier.write(field, linking, rest);
                        }
                    }
                }
            }
        }
    }

    synchronized void deleteAll() {
        checkInTransaction();
        for (Table table : tables.values()) {
            TreeMap<Long, RealmModel> rows = new TreeMap<>(table.rows);
            Map<Object, Long> keys = new HashMap<>(table.keys);
            table.rows.clear();
            table.keys.clear();
            undo.push(() -> {
                table.rows.putAll(rows);
                table.keys.putAll(keys);
            });
        }
    }
}
