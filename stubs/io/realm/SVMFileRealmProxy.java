// Stand-in for the proxy class Realm's annotation processor generates for model.SVMFile (stored as "SVMFile"); the
// copying is shared by the four proxies in ProxyCopier.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import model.SVMFile;

/** A managed SVMFile: its values live in this instance, which the store of its Realm holds. */
public class SVMFileRealmProxy extends SVMFile implements RealmObjectProxy {

    static final class SVMFileColumnInfo extends ColumnInfo {
        SVMFileColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo("SVMFile"));
        }
    }

    private ProxyState proxyState;

    SVMFileRealmProxy() {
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
        return ProxyCopier.expectedSchema("SVMFile", SVMFile.class);
    }

    static SVMFileColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new SVMFileColumnInfo(schemaInfo);
    }

    static SVMFile copyOrUpdate(Realm realm, SVMFileColumnInfo columnInfo, SVMFile object, boolean update,
                                  Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return ProxyCopier.copyOrUpdate(realm, object, update, cache);
    }

    static SVMFile createDetachedCopy(SVMFile realmObject, int currentDepth, int maxDepth,
                                        Map<RealmModel, CacheData<RealmModel>> cache) {
        return ProxyCopier.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }

    static long insert(Realm realm, SVMFile object, Map<RealmModel, Long> cache) {
        return ProxyCopier.put(realm, object, cache, false);
    }

    static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        ProxyCopier.put(realm, objects, cache, false);
    }

    static long insertOrUpdate(Realm realm, SVMFile object, Map<RealmModel, Long> cache) {
        return ProxyCopier.put(realm, object, cache, true);
    }

    static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        ProxyCopier.put(realm, objects, cache, true);
    }

    /** Realm's JSON import: this stand-in's Realm offers no JSON import, so nothing reaches it. */
    static SVMFile createOrUpdateUsingJsonObject(Realm realm, org.json.JSONObject json, boolean update) {
        throw new UnsupportedOperationException("JSON import is not part of the Realm stand-in");
    }

    /** Realm's JSON import: this stand-in's Realm offers no JSON import, so nothing reaches it. */
    static SVMFile createUsingJsonStream(Realm realm, android.util.JsonReader reader) {
        throw new UnsupportedOperationException("JSON import is not part of the Realm stand-in");
    }
}
