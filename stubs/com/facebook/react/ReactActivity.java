// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.react;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.ReactContext;

/**
 * The activity that shows the JS app: it makes itself the React context's current activity and
 * passes its lifecycle and results on to the modules.
 */
public abstract class ReactActivity extends AppCompatActivity {

    protected String getMainComponentName() {
        return null;
    }

    private ReactContext reactContext() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactApplicationContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        reactContext().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        reactContext().onHostPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        reactContext().onHostDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reactContext().onActivityResult(this, requestCode, resultCode, data);
    }
}
