// Stand-in for Realm's io.realm.internal.ColumnInfo (Realm's native core runs on Android devices only).
package io.realm.internal;

import io.realm.RealmModel;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The columns of one model class: its persisted fields (not static, transient or @Ignore), the @PrimaryKey field and
 * the fields that link to other model objects.
 */
public class ColumnInfo {
    private final String className;
    private final Map<String, Field> columns = new LinkedHashMap<>();
    private final List<Field> linkFields = new ArrayList<>();
    private Field primaryKey;

    protected ColumnInfo(OsObjectSchemaInfo schemaInfo) {
        className = schemaInfo.getClassName();
        for (Field field : schemaInfo.getModelClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                    || field.isAnnotationPresent(Ignore.class)) {
                continue;
            }
            field.setAccessible(true);
            columns.put(field.getName(), field);
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                primaryKey = field;
            }
            if (isLink(field)) {
                linkFields.add(field);
            }
        }
    }

    private static boolean isLink(Field field) {
        if (RealmModel.class.isAssignableFrom(field.getType())) {
            return true;
        }
        Type type = field.getGenericType();
        if (Collection.class.isAssignableFrom(field.getType()) && type instanceof ParameterizedType) {
            Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            return element instanceof Class && RealmModel.class.isAssignableFrom((Class<?>) element);
        }
        return false;
    }

    public String getClassName() {
        return className;
    }

    public Collection<Field> getColumns() {
        return columns.values();
    }

    /** The column's field, or an error naming the missing field (as a query on it would get). */
    public Field getColumn(String name) {
        Field field = columns.get(name);
        if (field == null) {
            throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + className + "'.");
        }
        return field;
    }

    public Field getPrimaryKey() {
        return primaryKey;
    }

    public List<Field> getLinkFields() {
        return linkFields;
    }
}
