package com.facebook.react;

import br.com.brarovio.BrarovioPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * React Native's autolinking output: the packages of the app's native dependencies.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new BrarovioPackage()
    ));
  }
}
