/*
 * Reports to JavaScript, through a promise, whether the mock-location app-op for this process's
 * uid and the build's application id is set to MODE_ALLOWED.
 */
package br.com.telnonix.faceum;

import android.app.AppOpsManager;
import android.content.Context;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class MockLocationDetector extends ReactContextBaseJavaModule {

  public MockLocationDetector(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "MockLocationDetector";
  }

  @ReactMethod
  public void checkLocation(Promise promise) {
    boolean appOpsEnabled = false;

    try {
      AppOpsManager ops = (AppOpsManager) getReactApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
      int mode = ops.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), BuildConfig.APPLICATION_ID);

      // Any mode other than MODE_ALLOWED, such as ignored, errored or default, leaves the result
      // false.
      if (mode == AppOpsManager.MODE_ALLOWED) {
        appOpsEnabled = true;
      }
    } catch (SecurityException e) {
      promise.resolve(false);
      return;
    } catch (Exception e) {
      promise.reject(new Throwable("UNKNOWN"));
      return;
    }

    promise.resolve(appOpsEnabled);
  }
}
