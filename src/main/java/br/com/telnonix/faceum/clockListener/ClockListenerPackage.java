/*
 * Registers ClockListenerModule with React Native and adds no view managers.
 */
package br.com.telnonix.faceum.clockListener;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ClockListenerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is made each time React builds its modules, and its constructor replaces
        // the static context in ClockListenerModule.
        return Arrays.<NativeModule>asList(
                new ClockListenerModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
