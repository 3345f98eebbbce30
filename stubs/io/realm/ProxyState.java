// Stand-in for Realm's io.realm.ProxyState (Realm's native core runs on Android devices only).
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.Row;

/** What a proxy instance is bound to: its Realm, its row and its class's columns. */
public final class ProxyState {
    private final BaseRealm realm;
    private final Row row;
    private final ColumnInfo columnInfo;

    private ProxyState(BaseRealm realm, Row row, ColumnInfo columnInfo) {
        this.realm = realm;
        this.row = row;
        this.columnInfo = columnInfo;
    }

    /** The state set by the mediator's newInstance for the proxy being constructed. */
    static ProxyState fromObjectContext() {
        BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        return new ProxyState(context.getRealm(), context.getRow(), context.getColumnInfo());
    }

    public BaseRealm getRealm() {
        return realm;
    }

    public Row getRow() {
        return row;
    }

    public ColumnInfo getColumnInfo() {
        return columnInfo;
    }
}
