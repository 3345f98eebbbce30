// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactNativeHost

/** The ReactNativeHost of the default app template, with its architecture switches. */
abstract class DefaultReactNativeHost protected constructor(application: Application) : ReactNativeHost(application) {
    protected open val isNewArchEnabled: Boolean get() = false
    protected open val isHermesEnabled: Boolean get() = true
}
