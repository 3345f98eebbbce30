package com.facebook.react;

import android.app.Application;

import br.com.brarovio.BrarovioPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * React Native's autolinking output: the packages of the app's native dependencies.
 */
public class PackageList {
  private final ReactNativeHost reactNativeHost;

  public PackageList(ReactNativeHost reactNativeHost) {
    this.reactNativeHost = reactNativeHost;
  }

  private Application getApplication() {
    return this.reactNativeHost.getApplication();
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new BrarovioPackage()
    ));
  }
}
