// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A WritableArray backed by a java.util.List. */
public class JavaOnlyArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    public static JavaOnlyArray of(Object... values) {
        JavaOnlyArray array = new JavaOnlyArray();
        array.values.addAll(Arrays.asList(values));
        return array;
    }

    @Override public int size() { return values.size(); }
    @Override public int getInt(int index) { return ((Number) values.get(index)).intValue(); }
    @Override public void pushNull() { values.add(null); }
    @Override public void pushBoolean(boolean value) { values.add(value); }
    @Override public void pushDouble(double value) { values.add(value); }
    @Override public void pushString(String value) { values.add(value); }
    @Override public void pushMap(WritableMap map) { values.add(map); }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> out = new ArrayList<>();
        for (Object v : values) {
            if (v instanceof WritableMap) out.add(((WritableMap) v).toHashMap());
            else if (v instanceof ReadableArray) out.add(((ReadableArray) v).toArrayList());
            else out.add(v);
        }
        return out;
    }

    @Override
    public String toString() {
        return toArrayList().toString();
    }
}
