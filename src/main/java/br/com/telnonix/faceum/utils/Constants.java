/*
 * Name of the preferences file and the keys under which boot time, time zone, a first-login flag
 * and clock-change history are stored.
 */
package br.com.telnonix.faceum.utils;

public class Constants {

    public static final String TIME_CHANGE_PREF = "com.telnonix.faceum";
    public static final String LAST_BOOT_TIMESTAMP_KEY = "LastBootTimestampKey";
    public static final String FIRST_LOGIN_AFTER_BOOT_KEY = "FirstLoginAfterBootKey";
    public static final String CHANGE_HISTORY_JSON_ARRAY_KEY = "ChangeHistoryJsonArrayKey";
    public static final String LAST_TIMESTAMP_TIMEZONE_KEY = "LastTimestampTimezoneKey";
}
