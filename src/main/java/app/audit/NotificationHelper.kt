/*
 * Posts one status notification built from string and drawable resources; tapping it opens the
 * optional Intent's activity. Each call to show first registers the channel on Android O and
 * later, then builds the notification and posts it under a fixed id, so a new call replaces the
 * notification already shown.
 */
package app.audit

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import br.com.brarovio.lib.R

class NotificationHelper(
    private val context: Context,
    private val intent: Intent?,
    @StringRes private val titleResourceId: Int,
    @StringRes private val descriptionResourceId: Int,
    @DrawableRes private val icon: Int
) {

    /**
     * This is assigned only in show and rebuilt on every call.
     */
    private lateinit var mNotification: NotificationCompat.Builder

    /**
     * Show notification with a text
     */
    fun show(message: String, title: String? = null, ongoing: Boolean = false) {
        // Nothing is posted when the title resource resolves to empty text.
        if (context.getString(titleResourceId) != "") {
            val channelId = context.getString(R.string.notification_channel_id)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel()
            }

            // Without an Intent the notification has no tap action.
            val pendingIntent = if (this.intent != null) PendingIntent.getActivity(context, 0, this.intent, PendingIntent.FLAG_IMMUTABLE) else null
            val notificationTitle = title ?: context.getString(titleResourceId)

            mNotification = NotificationCompat.Builder(context, channelId)
                .setContentTitle(notificationTitle)
                .setTicker(notificationTitle)
                .setContentText(message)
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent)
                .setOngoing(ongoing)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setStyle(NotificationCompat.BigTextStyle())

            val notificationCompat = NotificationManagerCompat.from(context)
            // The constant id makes each call update the same notification instead of adding
            // another.
            notificationCompat.notify(2, mNotification.build())
        }
    }

    private fun createChannel() {
        val channelId = context.getString(R.string.notification_channel_id)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later this importance governs the channel, while setPriority above applies
            // on older versions.
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(channelId, context.getString(titleResourceId), importance)
            mChannel.description = context.getString(descriptionResourceId)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this on every show does not duplicate it.
            notificationManager.createNotificationChannel(mChannel)
        }
    }
}
