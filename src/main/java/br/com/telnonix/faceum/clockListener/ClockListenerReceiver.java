/*
 * Handles clock changes by forwarding a "TimeChanged" event with null data through
 * ClockListenerModule, and handles boot by saving the boot timestamp and starting
 * ClockListenerService in the foreground.
 */
package br.com.telnonix.faceum.clockListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.telnonix.faceum.utils.SharedPreferencesUtils;
import br.com.telnonix.faceum.utils.TimeUtils;

public class ClockListenerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Check if the clock time was set
        if (action.equals(Intent.ACTION_TIME_CHANGED)) {
            ClockListenerModule.sendEvent("TimeChanged", null, context);
        }

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Saved before the service start, so the timestamp is kept even if starting the
            // service fails.
            SharedPreferencesUtils.setLastBootTimestamp(context, TimeUtils.getBootTimestamp());

            try {
                final Context appContext = context.getApplicationContext();
                Intent serviceIntent = new Intent(appContext, ClockListenerService.class);
                // A failed start is only printed, and the broadcast still finishes normally.
                appContext.startForegroundService(serviceIntent);
            } catch (Exception ex) {
                System.out.println("[ClockListener-ERROR] - Exception :(" + ex);
            }
        }
    }
}
