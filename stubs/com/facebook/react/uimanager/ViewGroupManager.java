// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.react.uimanager;

import android.view.ViewGroup;

/** A ViewManager whose views hold children. */
public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T, Object> {
}
