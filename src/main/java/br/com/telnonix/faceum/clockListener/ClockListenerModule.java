/*
 * Bridges clock monitoring between native code and JavaScript. The constructor stores the React
 * context in a static field shared by all static helpers. sendEvent emits to JavaScript when that
 * field is set, and otherwise records an audit entry in shared preferences. JavaScript starts and
 * stops ClockListenerService and reads the boot time and running flag.
 */
package br.com.telnonix.faceum.clockListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import br.com.telnonix.faceum.utils.SharedPreferencesUtils;
import br.com.telnonix.faceum.utils.TimeUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nonnull;

public class ClockListenerModule extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "ClockListener";
    /**
     * Static, so receivers and services can reach the last constructed module's context; it stays
     * null until a module is built in this process.
     */
    private static ReactApplicationContext reactContext = null;
    /**
     * Per instance and not persisted, so a new module starts at false even if the service is still
     * running.
     */
    private Boolean isRunning = false;

    public ClockListenerModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        ClockListenerModule.reactContext = reactContext;
    }

    @Override
    @Nonnull
    public String getName() {
        return REACT_CLASS;
    }

    public static void sendEvent(String eventName, String data, Context context) {
        // No React context, as when the receiver fires in a process where no module was built, so
        // the event is not emitted and the boot and current timestamps are saved instead.
        if (ClockListenerModule.reactContext == null) {
            Long bootTimestamp = TimeUtils.getBootTimestamp();
            Long currentTimestamp = System.currentTimeMillis();
            SharedPreferencesUtils.addAuditToList(context, bootTimestamp, currentTimestamp);
        } else {
            ClockListenerModule.reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, data);
        }
    }

    /**
     * Registration goes through the React context, or through the given context's application
     * context while no module has been constructed. Either way the receiver is registered on the
     * application context. Any exception is printed and swallowed, so the caller gets no signal
     * when registration fails.
     */
    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter, Context context) {
        try {
            if (ClockListenerModule.reactContext == null) {
                context.getApplicationContext().registerReceiver(receiver, filter);
            } else {
                ClockListenerModule.reactContext.registerReceiver(receiver, filter);
            }
        } catch (Exception ex) {
            System.out.println("[ClockListener-ERROR] ex " + ex);
        }
    }

    @ReactMethod
    public void startService() {
        // The guard only skips the start call; the flag is set to true either way.
        if (!isRunning) {
            // Android O and later require startForegroundService for a background start, and
            // ClockListenerService calls startForeground in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactContext.startForegroundService(new Intent(reactContext, ClockListenerService.class));
            } else {
                reactContext.startService(new Intent(reactContext, ClockListenerService.class));
            }
        }
        isRunning = true;
    }

    @ReactMethod
    public void stopService() {
        isRunning = false;
        reactContext.stopService(new Intent(reactContext, ClockListenerService.class));
    }

    @ReactMethod
    public void getBootTime(Promise promise) {
        Long currentTime = System.currentTimeMillis();
        // Wall-clock time minus milliseconds since boot gives the boot instant; for example
        // 1,700,000 minus 400,000 gives 1,300,000.
        Long bootTime = currentTime - SystemClock.elapsedRealtime();
        // Sent as a decimal string of milliseconds, not as a number.
        promise.resolve(bootTime.toString());
    }

    @ReactMethod
    public void getStatus(Promise promise) {
        promise.resolve(isRunning);
    }

}
