// Stand-in for Realm's io.realm.RealmObject (Realm's native core runs on Android devices only).
package io.realm;

import io.realm.internal.RealmObjectProxy;

/** Base class of the models. An instance of a model's proxy class is managed by a Realm; others are unmanaged. */
public abstract class RealmObject implements RealmModel {

    /**
     * Deletes this managed object from its Realm's store, inside a write transaction (managed objects belong to the
     * store of their Realm's name, shared by all its open instances).
     */
    public final void deleteFromRealm() {
        if (!(this instanceof RealmObjectProxy)) {
            throw new IllegalArgumentException("only a stored object can be deleted");
        }
        ProxyState state = ((RealmObjectProxy) this).realmGet$proxyState();
        state.getRealm().store.delete(this, state.getRow());
    }
}
