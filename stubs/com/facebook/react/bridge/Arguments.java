// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.List;

/** Makes the maps and arrays handed to JS. */
public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    /** A map of the bundle's values: numbers, booleans, strings and lists of strings. */
    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = createMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null) map.putNull(key);
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
            else if (value instanceof List) map.putArray(key, fromList((List<?>) value));
            else map.putString(key, value.toString());
        }
        return map;
    }

    private static WritableArray fromList(List<?> list) {
        WritableArray array = createArray();
        for (Object value : list) array.pushString((String) value);
        return array;
    }
}
