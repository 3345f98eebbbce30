// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.react;

/** The host of the new architecture (unused here: the app runs on its ReactNativeHost). */
public interface ReactHost {
}
