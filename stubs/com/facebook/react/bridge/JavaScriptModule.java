// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.react.bridge;

/** An interface whose calls go to the JS side. */
public interface JavaScriptModule {
}
