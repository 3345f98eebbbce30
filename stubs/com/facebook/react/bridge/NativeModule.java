// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.react.bridge;

/** A native module that JS reaches by its name. */
public interface NativeModule {
    String getName();
}
