// Stand-in for Realm's io.realm.internal.OsObjectSchemaInfo (Realm's native core runs on Android devices only).
package io.realm.internal;

import io.realm.RealmModel;

/** The schema of one model class: its stored name and the model class whose fields are its columns. */
public class OsObjectSchemaInfo {
    private final String className;
    private final Class<? extends RealmModel> modelClass;

    public OsObjectSchemaInfo(String className, Class<? extends RealmModel> modelClass) {
        this.className = className;
        this.modelClass = modelClass;
    }

    public String getClassName() {
        return className;
    }

    public Class<? extends RealmModel> getModelClass() {
        return modelClass;
    }
}
