/*
 * An Application entry point configures the React Native host and loads native libraries at
 * startup. The host builds its package list from the autolinked packages plus three packages
 * registered by hand. It loads the "index" JS module, turns developer support off, uses Hermes and
 * keeps the new architecture disabled. reactHost wraps that same host, and onCreate initialises
 * SoLoader with the merged mapping.
 */
package br.com.telnonix.faceum

import android.app.Application

import br.com.telnonix.faceum.clockListener.ClockListenerPackage

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked are added manually here
          add(MockLocationDetectorPackage());
          add(SignalStrengthProviderPackage());
          add(ClockListenerPackage());
        }

    override fun getJSMainModuleName(): String = "index"

    // With developer support off, the app runs its bundled JavaScript instead of connecting to a
    // development server.
    override fun getUseDeveloperSupport(): Boolean = false

    override val isNewArchEnabled: Boolean = false
    override val isHermesEnabled: Boolean = true
  }

  /**
   * Each read passes the same reactNativeHost to getDefaultReactHost, so both hosts share one
   * configuration.
   */
  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}
