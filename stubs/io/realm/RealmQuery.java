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
    private static final Pattern COMPARISON = Pattern.compile("\\s*(\\w+)\\s*(==|=|!=|<>|>=|<=|>|<)\\s*(.+?)\\s*");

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
                case "==": case "=": return same(stored, value);
                case "!=": case "<>": return !same(stored, value);
                default:
                    if (stored == null || value == null) return false;
                    int order = order(stored, value);
                    return operator.equals(">") ? order > 0 : operator.equals(">=") ? order >= 0
                            : operator.equals("<") ? order < 0 : order <= 0;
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

    /**
     * Adds a condition written in Realm's query language, of the form the tree writes: a field, a comparison
     * (==, !=, &lt;, &lt;=, &gt;, &gt;=) and a number, a quoted string, true, false, null or $n (the n-th argument).
     */
    public RealmQuery<E> rawPredicate(String predicate, Object... arguments) {
        Matcher matcher = COMPARISON.matcher(predicate);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("the stand-in reads no such predicate: " + predicate);
        }
        return compare(matcher.group(1), matcher.group(2), literal(matcher.group(3), arguments, predicate));
    }

    private static Object literal(String text, Object[] arguments, String predicate) {
        if (text.matches("\\$\\d+")) {
            int index = Integer.parseInt(text.substring(1));
            if (index >= arguments.length) {
                throw new IllegalArgumentException("no argument given for placeholder " + index
                        + " but only " + arguments.length + " arguments are provided");
            }
            return arguments[index];
        }
        if (text.matches("'[^']*'|\"[^\"]*\"")) return text.substring(1, text.length() - 1);
        if (text.equalsIgnoreCase("null")) return null;
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) return Boolean.valueOf(text);
        if (text.matches("-?\\d+")) return Long.valueOf(text);
        if (text.matches("-?\\d*\\.\\d+([eE][-+]?\\d+)?|-?\\d+[eE][-+]?\\d+")) return Double.valueOf(text);
        throw new IllegalArgumentException("the stand-in reads no such predicate: " + predicate);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return order(a, b) == 0;
        }
        return Objects.equals(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            boolean decimal = a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float;
            return decimal ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
                    : Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        throw new IllegalArgumentException("values that do not compare: " + a + " with " + b);
    }

    /** Sorts the results by the field, ascending (nulls first). */
    public RealmQuery<E> sort(String fieldName) {
        sortField = info.getColumn(fieldName);
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        realm.checkIfValid();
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
