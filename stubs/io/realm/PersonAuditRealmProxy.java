// Stand-in for the proxy class Realm's annotation processor generates for model.PersonAuditQueue (stored as "PersonAudit"); the
// copying is shared by the four proxies in ProxyCopier.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import model.PersonAuditQueue;

/** A managed PersonAuditQueue: its values live in this instance, which the store of its Realm holds. */
public class PersonAuditRealmProxy extends PersonAuditQueue implements RealmObjectProxy {

    static final class PersonAuditColumnInfo extends ColumnInfo {
        PersonAuditColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo("PersonAudit"));
        }
    }

    private ProxyState proxyState;

    PersonAuditRealmProxy() {
        realm$injectObjectContext();
    }

    @Override
    public void realm$injectObjectContext() {
        if (proxyState == null) {
            proxyState = ProxyState.fromObjectContext();
        }
    }

    @Override
    public ProxyState realmGet$proxyState() {
        return proxyState;
    }

    static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return ProxyCopier.expectedSchema("PersonAudit", PersonAuditQueue.class);
    }

    static PersonAuditColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new PersonAuditColumnInfo(schemaInfo);
    }

    static PersonAuditQueue copyOrUpdate(Realm realm, PersonAuditColumnInfo columnInfo, PersonAuditQueue object, boolean update,
                                  Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return ProxyCopier.copyOrUpdate(realm, object, update, cache);
    }

    static PersonAuditQueue createDetachedCopy(PersonAuditQueue realmObject, int currentDepth, int maxDepth,
                                        Map<RealmModel, CacheData<RealmModel>> cache) {
        return ProxyCopier.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }

    static long insert(Realm realm, PersonAuditQueue object, Map<RealmModel, Long> cache) {
        return ProxyCopier.put(realm, object, cache, false);
    }

    static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        ProxyCopier.put(realm, objects, cache, false);
    }

    static long insertOrUpdate(Realm realm, PersonAuditQueue object, Map<RealmModel, Long> cache) {
        return ProxyCopier.put(realm, object, cache, true);
    }

    static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        ProxyCopier.put(realm, objects, cache, true);
    }

    /** Realm's JSON import: this stand-in's Realm offers no JSON import, so nothing reaches it. */
    static PersonAuditQueue createOrUpdateUsingJsonObject(Realm realm, org.json.JSONObject json, boolean update) {
        throw new UnsupportedOperationException("JSON import is not part of the Realm stand-in");
    }

    /** Realm's JSON import: this stand-in's Realm offers no JSON import, so nothing reaches it. */
    static PersonAuditQueue createUsingJsonStream(Realm realm, android.util.JsonReader reader) {
        throw new UnsupportedOperationException("JSON import is not part of the Realm stand-in");
    }
}
