package br.com.telnonix.faceum

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

  /**
   * Name of the main component registered from JavaScript, used to schedule rendering of the
   * component.
   */
  override fun getMainComponentName(): String = "faceum"
}
