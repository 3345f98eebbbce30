// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.react;

/** The host of the new architecture; it hands out the same ReactNativeHost here. */
public interface ReactHost {
    ReactNativeHost getReactNativeHost();
}
