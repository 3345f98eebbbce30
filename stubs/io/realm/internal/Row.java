// Stand-in for Realm's io.realm.internal.Row (Realm's native core runs on Android devices only).
package io.realm.internal;

/** The place of a managed object: its class's table and its key in that table. */
public final class Row {
    private final String className;
    private final long objectKey;

    public Row(String className, long objectKey) {
        this.className = className;
        this.objectKey = objectKey;
    }

    public String getClassName() {
        return className;
    }

    public long getObjectKey() {
        return objectKey;
    }
}
