/*
 * Estimates the wall-clock time of boot as now minus uptime, in milliseconds.
 */
package br.com.telnonix.faceum.utils;

import android.os.SystemClock;

public class TimeUtils {
    public static long getBootTimestamp() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }
}
