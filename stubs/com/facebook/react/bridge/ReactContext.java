// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The context native modules share: it tracks the current activity, dispatches its lifecycle and
 * results to the registered listeners, and hands every call on a JS module interface to whoever
 * plays the JS side (there is no JS engine here).
 */
public class ReactContext extends ContextWrapper {

    /** Whoever plays the JS side: gets each call made on a JS module interface. */
    public interface JSCallHandler {
        void onCall(String module, String method, List<Object> args);
    }

    private static volatile JSCallHandler jsCallHandler;

    private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
    private volatile Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public static void setJSCallHandler(JSCallHandler handler) {
        jsCallHandler = handler;
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            JSCallHandler handler = jsCallHandler;
            if (handler != null) {
                handler.onCall(type.getSimpleName(), method.getName(), args == null ? List.of() : Arrays.asList(args));
            }
            return null;
        });
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.add(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityListeners.add(listener);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener l : lifecycleListeners) l.onHostResume();
    }

    public void onHostPause() {
        for (LifecycleEventListener l : lifecycleListeners) l.onHostPause();
    }

    public void onHostDestroy() {
        currentActivity = null;
        for (LifecycleEventListener l : lifecycleListeners) l.onHostDestroy();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener l : activityListeners) l.onActivityResult(activity, requestCode, resultCode, data);
    }
}
