// Stand-in for Realm's io.realm.RealmQuery (Realm's native core runs on Android devices only).
package io.realm;

import io.realm.internal.ColumnInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Conditions on the objects of one class, joined by AND; each condition method changes this query and returns it. */
public class RealmQuery<E> {
    /**
     * Each condition is kept as a predicate over a managed object's field, read by reflection.
     * findAll tests every row of the class's table against all of them while holding the store's
     * lock, then sorts.
     */
    private static final Pattern AT_LEAST = Pattern.compile("\\s*(\\w+)\\s*>=\\s*(-?\\d+)\\s*");

    private final BaseRealm realm;
    private final ColumnInfo info;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private boolean negateNext;
    private Field sortField;

    RealmQuery(BaseRealm realm, Class<E> clazz) {
        this.realm = realm;
        @SuppressWarnings("unchecked") Class<? extends RealmModel> modelClass = (Class<? extends RealmModel>) clazz;
        this.info = realm.getSchema().getColumnInfo(modelClass);
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        conditions.add(negateNext ? condition.negate() : condition);
        negateNext = false;
        return this;
    }

    private RealmQuery<E> compare(String fieldName, String operator, Object value) {
        Field field = info.getColumn(fieldName);
        return add(object -> {
            Object stored = ProxyCopier.read(field, object);
            switch (operator) {
                case "==": return Objects.equals(stored, value);
                case "!=": return !Objects.equals(stored, value);
                default: return stored != null && order(stored, value) >= 0;
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return compare(fieldName, "==", value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return compare(fieldName, "==", value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return compare(fieldName, "!=", value);
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        Field field = info.getColumn(fieldName);
        Set<String> set = new HashSet<>(Arrays.asList(values));
        return add(object -> set.contains(ProxyCopier.read(field, object)));
    }

    public RealmQuery<E> and() {
        return this;
    }

    /** Negates the next condition. */
    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    /** A condition in Realm's query language, of the one form the app writes: a field, &gt;= and a whole number. */
    public RealmQuery<E> rawPredicate(String predicate, Object... arguments) {
        Matcher matcher = AT_LEAST.matcher(predicate);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("the stand-in reads no such predicate: " + predicate);
        }
        return compare(matcher.group(1), ">=", Long.valueOf(matcher.group(2)));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        return ((Comparable) a).compareTo(b);
    }

    /** Sorts the results by the field, ascending (nulls first). */
    public RealmQuery<E> sort(String fieldName) {
        sortField = info.getColumn(fieldName);
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        realm.checkIfValid();
        // The results are filled only from the rows that match when this call runs, whereas
        // Realm's results update as the store changes.
        List<E> found = new ArrayList<>();
        synchronized (realm.store) {
            for (RealmModel object : realm.store.table(info.getClassName()).rows.values()) {
                if (conditions.stream().allMatch(condition -> condition.test(object))) {
                    found.add((E) object);
                }
            }
            if (sortField != null) {
                found.sort(Comparator.comparing(object -> ProxyCopier.read(sortField, object),
                        Comparator.nullsFirst(RealmQuery::order)));
            }
        }
        return new RealmResults<>(found);
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }
}
