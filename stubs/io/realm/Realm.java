// Stand-in for Realm's io.realm.Realm (Realm's native core runs on Android devices only).
package io.realm;

import android.content.Context;
import android.os.Looper;

import io.realm.internal.RealmObjectProxy;

import java.util.HashMap;

/**
 * An open instance of a Realm: the object store of its configuration's name, shared by every instance of that name
 * for the life of the process.
 */
public class Realm extends BaseRealm {
    static volatile Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration, RealmStore store) {
        super(configuration, store);
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("no configuration given");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("no configuration given");
        }
        if (applicationContext == null) {
            throw new IllegalStateException("Realm.init has not run");
        }
        return new Realm(configuration, RealmStore.open(configuration));
    }

    /** Compacts a Realm that has no open instance; answers false while one is open (or it was never opened). */
    public static boolean compactRealm(RealmConfiguration configuration) {
        RealmStore store = RealmStore.existing(configuration.getRealmFileName());
        return store != null && !store.hasOpenInstances();
    }

    /** Runs the transaction as one write: all its changes are kept, or none when it throws. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        checkIfValid();
        if (!configuration.isAllowWritesOnUiThread() && Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("writes on the main thread are not allowed by this configuration");
        }
        store.beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            store.cancelTransaction();
            throw e;
        }
        store.commitTransaction();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        if (!configuration.isAllowQueriesOnUiThread() && Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("queries on the main thread are not allowed by this configuration");
        }
        return new RealmQuery<>(this, clazz);
    }

    /** Inserts the object, or updates the stored one with the same primary key; linked objects are upserted too. */
    public void insertOrUpdate(RealmModel object) {
        checkIfValid();
        if (object == null) {
            throw new IllegalArgumentException("nothing to insert");
        }
        store.checkInTransaction();
        synchronized (store) {
            configuration.getSchemaMediator().insertOrUpdate(this, object, new HashMap<>());
        }
    }

    /** A detached (unmanaged) deep copy of a managed object of this Realm. */
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkIfValid();
        if (!(realmObject instanceof RealmObjectProxy)
                || ((RealmObjectProxy) realmObject).realmGet$proxyState().getRealm().store != store) {
            throw new IllegalArgumentException("only stored objects have a detached copy");
        }
        synchronized (store) {
            if (!store.isValid(realmObject, ((RealmObjectProxy) realmObject).realmGet$proxyState().getRow())) {
                throw new IllegalArgumentException("only stored objects have a detached copy");
            }
            return configuration.getSchemaMediator().createDetachedCopy(realmObject, Integer.MAX_VALUE, new HashMap<>());
        }
    }

    public void deleteAll() {
        checkIfValid();
        store.deleteAll();
    }
}
