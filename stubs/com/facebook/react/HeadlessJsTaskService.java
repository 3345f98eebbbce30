// Stand-in for React Native's host (com.facebook.react), which cannot run on the JVM: see README.
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

/** A service that starts a JS task: the task is handed to the JS side as AppRegistry.startHeadlessTask. */
public abstract class HeadlessJsTaskService extends Service {

    /** The JS module that runs registered headless tasks. */
    public interface AppRegistry extends JavaScriptModule {
        void startHeadlessTask(int taskId, String taskKey, WritableMap data);
    }

    private static int nextTaskId = 1;

    protected abstract HeadlessJsTaskConfig getTaskConfig(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HeadlessJsTaskConfig config = getTaskConfig(intent);
        if (config != null) {
            ReactContext context = ((ReactApplication) getApplication()).getReactNativeHost().getReactApplicationContext();
            context.getJSModule(AppRegistry.class).startHeadlessTask(nextTaskId++, config.getTaskKey(), config.getData());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
