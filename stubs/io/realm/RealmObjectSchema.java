// Stand-in for Realm's io.realm.RealmObjectSchema (Realm's native core runs on Android devices only).
package io.realm;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** One stored class: its fields by name with their types, and its primary key field. */
public class RealmObjectSchema {
    final String className;
    final Map<String, Class<?>> fields = new LinkedHashMap<>();
    String primaryKey;

    RealmObjectSchema(String className) {
        this.className = className;
    }

    RealmObjectSchema(RealmObjectSchema other) {
        this(other.className);
        fields.putAll(other.fields);
        primaryKey = other.primaryKey;
    }

    /**
     * A field the class already has with the same type is kept as it is: the stores here are made from the current
     * models, which may carry a field that an older schema gets from its migration.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        Class<?> existing = fields.get(fieldName);
        if (existing != null && existing != fieldType) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        fields.put(fieldName, fieldType);
        if (Arrays.asList(attributes).contains(FieldAttribute.PRIMARY_KEY)) {
            if (primaryKey != null && !primaryKey.equals(fieldName)) {
                throw new IllegalStateException("'" + className + "' already has a primary key: " + primaryKey);
            }
            primaryKey = fieldName;
        }
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType) {
        return addField(fieldName, RealmList.class);
    }
}
