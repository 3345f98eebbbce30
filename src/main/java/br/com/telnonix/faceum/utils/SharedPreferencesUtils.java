/*
 * Records changes of the device clock in private shared preferences. setLastBootTimestamp stores a
 * boot timestamp, the current time zone and a flag. addAuditToList compares a newly given boot
 * timestamp with the stored one and appends an entry with old and new time and zone to a JSON
 * array kept as a string. It then makes the new boot timestamp and zone the stored reference.
 * Every value is written as a string.
 */
package br.com.telnonix.faceum.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferencesUtils {

    public static void setLastBootTimestamp(Context context, long bootTimestamp) {
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(Constants.TIME_CHANGE_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Constants.LAST_BOOT_TIMESTAMP_KEY, String.valueOf(bootTimestamp));
        // The zone id is kept so a later audit entry can report the zone in use before the change.
        editor.putString(Constants.LAST_TIMESTAMP_TIMEZONE_KEY, TimeZone.getDefault().getID());
        editor.putString(Constants.FIRST_LOGIN_AFTER_BOOT_KEY, "1");
        editor.apply();
    }

    public static void addAuditToList(Context context, long bootTimestamp, long currentTimestamp) {
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(Constants.TIME_CHANGE_PREF, Context.MODE_PRIVATE);
        long lastBootTimestamp;
        try {
            // Both methods write this key as a string, so when it exists getLong throws and the
            // fallback parses it; when absent, getLong returns 0.
            lastBootTimestamp = sharedPref.getLong(Constants.LAST_BOOT_TIMESTAMP_KEY, 0L);
        } catch (ClassCastException e) { // the value may be stored as a string
            lastBootTimestamp = Long.parseLong(sharedPref.getString(Constants.LAST_BOOT_TIMESTAMP_KEY, "0L"));
        }

        try {
            // With no history stored yet, a new empty array is started; a JSONException anywhere
            // in this block means nothing is written.
            JSONArray auditJsonArray = new JSONArray(sharedPref.getString(Constants.CHANGE_HISTORY_JSON_ARRAY_KEY, "[]"));
            String currentTimezoneId = TimeZone.getDefault().getID();
            // Without a stored zone the current one is used, so the entry shows the same zone on
            // both sides.
            String lastTimestampTimezoneId = sharedPref.getString(Constants.LAST_TIMESTAMP_TIMEZONE_KEY, currentTimezoneId);

            SharedPreferences.Editor editor = sharedPref.edit();
            JSONObject auditJson = new JSONObject();
            // How far the clock moved: the boot time it gives now less the stored one. E.g. 10,000
            // now against 4,000 stored gives 6,000, so oldTimestamp is newTimestamp minus 6,000.
            long clockShift = bootTimestamp - lastBootTimestamp;
            auditJson.put("oldTimestamp", currentTimestamp - clockShift);
            auditJson.put("oldTimezone", lastTimestampTimezoneId);
            auditJson.put("newTimestamp", currentTimestamp);
            auditJson.put("newTimezone", currentTimezoneId);
            auditJsonArray.put(auditJson);
            editor.putString(Constants.CHANGE_HISTORY_JSON_ARRAY_KEY, auditJsonArray.toString());
            // The boot time the clock gives now becomes the new reference, so the next entry
            // measures from here.
            editor.putString(Constants.LAST_BOOT_TIMESTAMP_KEY, String.valueOf(bootTimestamp));
            editor.putString(Constants.LAST_TIMESTAMP_TIMEZONE_KEY, currentTimezoneId);
            editor.apply();
        } catch (JSONException e) {
            System.out.println("[DTFACEUM] JSONException on addAuditToList: " + e);
        }
    }

}
