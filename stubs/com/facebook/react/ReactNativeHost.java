// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the app's React context and, created once from getPackages(), its native modules (by name)
 * and view managers (by name). No JS bundle is loaded: whoever plays the JS side calls them.
 */
public abstract class ReactNativeHost {
    private final Application application;
    private ReactApplicationContext reactContext;
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    public abstract boolean getUseDeveloperSupport();

    /** The React context, with every package's modules and view managers created on first use. */
    public synchronized ReactApplicationContext getReactApplicationContext() {
        if (reactContext == null) {
            reactContext = new ReactApplicationContext(application);
            for (ReactPackage p : getPackages()) {
                for (NativeModule m : p.createNativeModules(reactContext)) modules.put(m.getName(), m);
                for (ViewManager v : p.createViewManagers(reactContext)) viewManagers.put(v.getName(), v);
            }
        }
        return reactContext;
    }

    public Map<String, NativeModule> getNativeModules() {
        getReactApplicationContext();
        return modules;
    }

    public Map<String, ViewManager> getViewManagers() {
        getReactApplicationContext();
        return viewManagers;
    }
}
