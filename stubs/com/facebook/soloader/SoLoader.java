// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.soloader;

import android.content.Context;

/** Loads React Native's native libraries: there are none on the JVM, so it has nothing to do. */
public class SoLoader {
    public static void init(Context context, ExternalSoMapping mapping) {
    }
}
