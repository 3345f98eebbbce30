// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.react

/** The application that holds the React Native host. */
interface ReactApplication {
    val reactNativeHost: ReactNativeHost
    val reactHost: ReactHost?
}
