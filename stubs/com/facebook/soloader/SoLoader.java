// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.soloader;

import android.content.Context;

/** Loads React Native's native libraries: there are none on the JVM, so it only records the call. */
public class SoLoader {
    private static volatile boolean initialized;

    public static void init(Context context, ExternalSoMapping mapping) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
