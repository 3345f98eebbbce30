// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

/** React Native's mapping of merged native libraries (none are loaded on the JVM). */
object OpenSourceMergedSoMapping : ExternalSoMapping
