/*
 * Keeps a foreground service alive that owns a ClockListenerReceiver for time-change and boot
 * broadcasts. onCreate registers the receiver through ClockListenerModule, onStartCommand creates
 * the notification channel and enters the foreground with an ongoing notification, and onDestroy
 * unregisters the same receiver instance. START_STICKY asks the system to recreate the service
 * after it is killed.
 */
package br.com.telnonix.faceum.clockListener;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import br.com.telnonix.faceum.MainActivity;

public class ClockListenerService extends Service {

    /**
     * The notification built in onStartCommand must use this same id for the channel to apply.
     */
    private static final String CHANNEL_ID = "CLOCKLISTENER";
    private static final int SERVICE_NOTIFICATION_ID = 12345;
    /**
     * One instance is kept for the whole service life, because unregisterReceiver needs the exact
     * object that was registered.
     */
    private final BroadcastReceiver mTimeChangeReceiver = new ClockListenerReceiver();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Registered on the application context, through ClockListenerModule. Failures are swallowed
     * there, so the receiver may stay unregistered.
     */
    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);

        ClockListenerModule.registerReceiver(mTimeChangeReceiver, filter, this);
    }

    private void createNotificationChannel() {

        // Notification channels exist only from Android O, and earlier versions ignore the channel
        // id on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "CLOCKLISTENER", importance);
            channel.setDescription("CHANNEL DESCRIPTION");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onCreate() {
        try {
            // Any exception here, including from registration, is printed and the service keeps
            // running without a receiver.
            super.onCreate();

            registerBroadcastReceiver();
        } catch (Exception ex) {
            System.out.println("[DTFACEUM] Exception on oncreate" + ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistered from the application context it was registered on. unregisterReceiver
        // throws IllegalArgumentException when registration in onCreate did not happen, so that
        // case is only logged.
        try {
            getApplicationContext().unregisterReceiver(mTimeChangeReceiver);
        } catch (IllegalArgumentException ex) {
            System.out.println("[DTFACEUM] - Receiver not registered. Can't unregister");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting a sticky service; this returns before
        // startForeground, so no notification is posted on that path.
        if (intent == null) {
            return START_STICKY;
        }

        createNotificationChannel();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = null;

        // Android 12 and later require every PendingIntent to state its mutability; this branch
        // uses FLAG_MUTABLE and the older branch uses FLAG_IMMUTABLE with FLAG_CANCEL_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //API 31
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // setOngoing keeps the user from swiping the notification away while the service runs.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("ClockListener service")
                .setContentText("Running...")
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();

        // From Android Q the foreground service type is passed here, as data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(SERVICE_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(SERVICE_NOTIFICATION_ID, notification);
        }

        // Returned on both paths, so the system restarts the service after killing it.
        return START_STICKY;
    }
}
