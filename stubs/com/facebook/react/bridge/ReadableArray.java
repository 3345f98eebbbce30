// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array that JS passed in. */
public interface ReadableArray {
    int getInt(int index);

    ArrayList<Object> toArrayList();
}
