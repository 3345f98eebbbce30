// Stand-in for Realm's io.realm.internal.RealmObjectProxy (Realm's native core runs on Android devices only).
package io.realm.internal;

import io.realm.ProxyState;
import io.realm.RealmModel;

/** Implemented by the proxy classes: a proxy instance is an object managed by a Realm. */
public interface RealmObjectProxy extends RealmModel {

    /** Binds the proxy being built to the Realm, row and column info set in BaseRealm.objectContext. */
    void realm$injectObjectContext();

    ProxyState realmGet$proxyState();

    /** A detached copy made at some depth of a copyFromRealm. */
    class CacheData<E extends RealmModel> {
        public int minDepth;
        public final E object;

        public CacheData(int minDepth, E object) {
            this.minDepth = minDepth;
            this.object = object;
        }
    }
}
