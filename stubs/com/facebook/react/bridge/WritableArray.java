// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.react.bridge;

/** An array handed to JS. */
public interface WritableArray extends ReadableArray {
    void pushString(String value);
}
