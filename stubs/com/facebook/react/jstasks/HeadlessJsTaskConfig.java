// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

/** A JS task to run without UI: its registered key and its data (its limits are for a JS engine, which is not here). */
public class HeadlessJsTaskConfig {
    private final String taskKey;
    private final WritableMap data;

    public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
        this.taskKey = taskKey;
        this.data = data;
    }

    public String getTaskKey() { return taskKey; }
    public WritableMap getData() { return data; }
}
