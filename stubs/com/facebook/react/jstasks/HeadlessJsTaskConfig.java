// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

/** A JS task to run without UI: its registered key, its data and its limits. */
public class HeadlessJsTaskConfig {
    private final String taskKey;
    private final WritableMap data;
    private final long timeout;
    private final boolean allowedInForeground;

    public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
        this.taskKey = taskKey;
        this.data = data;
        this.timeout = timeout;
        this.allowedInForeground = allowedInForeground;
    }

    public String getTaskKey() { return taskKey; }
    public WritableMap getData() { return data; }
    public long getTimeout() { return timeout; }
    public boolean isAllowedInForeground() { return allowedInForeground; }
}
