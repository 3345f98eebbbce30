// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.soloader;

/** Maps library names onto the merged native libraries that hold them. */
public interface ExternalSoMapping {
}
