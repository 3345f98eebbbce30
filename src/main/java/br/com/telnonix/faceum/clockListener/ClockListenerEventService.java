/*
 * Runs the headless JavaScript task "ClockListener" when the service is started, passing the start
 * intent's extras to it as a map.
 */
package br.com.telnonix.faceum.clockListener;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class ClockListenerEventService extends HeadlessJsTaskService {
    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        // Extras can be null for an intent started without any, so an empty map is passed in that
        // case.
        Bundle extras = intent.getExtras();
        return new HeadlessJsTaskConfig(
                "ClockListener",
                extras != null ? Arguments.fromBundle(extras) : Arguments.createMap(),
                5000, // timeout for the task
                true // whether the task is allowed in foreground
        );
    }
}
