/*
 * Sets up the library at startup and manages the periodic audit upload job. initializeLib opens
 * Realm, starts error reporting, schedules the daily analytics job, then enqueues a unique
 * periodic work named Audit whose network constraint comes from Settings, and registers a
 * ConnectivityCallback when the app is in the foreground. changeConnectionType and setAuditService
 * cancel that same unique work and re-enqueue it with new constraints, so all three share the
 * Audit name and the REPLACE policy.
 */
package br.com.brarovio.lib

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.audit.RealmManager
import br.com.brarovio.lib.service.AnalyticsJobService
import analytics.ErrorReporter
import java.util.concurrent.TimeUnit
import model.Settings

class Brarovio {
    companion object {

        /**
         * Matches this package's process in the running-process list against foreground
         * importance; a null list yields false.
         */
        fun appInForeground(context: Context): Boolean {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningProcesses = activityManager.runningAppProcesses ?: return false

            return runningProcesses.any {
                it.processName == context.packageName &&
                        it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
        }

        @JvmStatic
        fun initializeLib(context: Context) {

                // Every step sits in one try, so a failure, including a null setting hit by !!,
                // logs the error and skips all later steps.
                try {
                    RealmManager.getInstance().init(context)

                    Log.d("GRYFOLIB", "Realm Ok")

                    val errorReporter = ErrorReporter.getInstance()
                    Log.d("GRYFOLIB", "Gryfolytics - instance " + errorReporter)
                    errorReporter.init(context)

                    AnalyticsJobService.scheduleDailyJob(context)

                    Log.d("GRYFOLIB", "Job Schedule Ok")

                    val settings = Settings(context)

                    var networkConstraints = Constraints.Builder().setRequiredNetworkType(
                        NetworkType.CONNECTED
                    ).build()

                    // Fifteen minutes is the WorkManager minimum periodic interval; the first run
                    // waits 13 minutes after startup.
                    var auditRequestBuilder: PeriodicWorkRequest.Builder = PeriodicWorkRequest.Builder(
                        AuditServiceWorkManager::class.java,
                        15, TimeUnit.MINUTES).setInitialDelay(13, TimeUnit.MINUTES)

                    // Wi-Fi only maps to UNMETERED, while the default CONNECTED accepts any
                    // network.
                    if (settings.isAuditWifiOnly!!) {
                        networkConstraints =
                            Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED)
                                .build()
                    }

                    // Agenda o envio periódico dos audits, salvo se o envio automático estiver desativado
                    if (!settings.isAuditDisableAutoSend!!) {
                        val auditBuild: PeriodicWorkRequest = auditRequestBuilder
                            .setConstraints(networkConstraints)
                            .build()

                        val instance = WorkManager.getInstance(context)
                        // REPLACE swaps out any Audit work already enqueued under the same name.
                        instance.enqueueUniquePeriodicWork(
                            "Audit", ExistingPeriodicWorkPolicy.REPLACE, auditBuild)
                    }

                    val inForeground = appInForeground(context)

                    Log.d("GRYFOLIB", "FOREGROUND >>> inForeground")

                    // The callback only logs connectivity changes and is registered just when the
                    // app is in the foreground at init.
                    if (inForeground) {
                        val connectivityManager =
                            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                        connectivityManager.registerDefaultNetworkCallback(
                            ConnectivityCallback(connectivityManager))
                    }

                } catch (e: Exception) {
                    Log.e("GRYFOLIB-E", e.localizedMessage, e)
                }

        }


        /**
         * Rebuilds the Audit work for a new network type; the cancel happens first, so when
         * auto-send is disabled in Settings the work stays cancelled. Unlike initializeLib this is
         * not wrapped in try, so a null setting throws to the caller.
         */
        fun changeConnectionType(context: Context, wifi: Boolean) {
            val instance = WorkManager.getInstance(context)

            instance.cancelUniqueWork("Audit")

            var networkConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            if (wifi) {
                networkConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build()
            }

            val settings = Settings(context)

            if (!settings.isAuditDisableAutoSend!!) {
                val auditRequest: PeriodicWorkRequest = PeriodicWorkRequest.Builder(
                    AuditServiceWorkManager::class.java,
                    15, TimeUnit.MINUTES).setInitialDelay(13, TimeUnit.MINUTES).setConstraints(networkConstraints).build()
                instance.enqueueUniquePeriodicWork(
                    "Audit", ExistingPeriodicWorkPolicy.REPLACE, auditRequest)
            }

        }


        /**
         * Same rebuild as changeConnectionType, but the disable flag comes from the caller instead
         * of Settings and the first run waits only one minute.
         */
        fun setAuditService(context: Context, disableAudit: Boolean, wifi: Boolean) {
            val instance = WorkManager.getInstance(context)

            instance.cancelUniqueWork("Audit")

            var networkConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            if (wifi) {
                networkConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build()
            }

            var auditRequestBuilder: PeriodicWorkRequest.Builder = PeriodicWorkRequest.Builder(
                AuditServiceWorkManager::class.java,
                15, TimeUnit.MINUTES).setInitialDelay(1, TimeUnit.MINUTES)

            if (!disableAudit) {
                val auditBuild: PeriodicWorkRequest = auditRequestBuilder.setConstraints(networkConstraints).build()
                instance.enqueueUniquePeriodicWork(
                    "Audit", ExistingPeriodicWorkPolicy.REPLACE, auditBuild)
            }

        }
    }
}
