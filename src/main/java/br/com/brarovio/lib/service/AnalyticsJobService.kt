/*
 * Runs a once-a-day job that counts stored persons, splits them into those recognized within the
 * last day and the rest, puts the counts into a string map and logs them. onStartJob does all the
 * work on the call and, whether it succeeds or throws, calls scheduleDailyJob, so each run queues
 * the next one. The chain has to be started once by calling scheduleDailyJob from elsewhere.
 * scheduleDailyJob aims the job at the next 02:00 local time.
 */
package br.com.brarovio.lib.service

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.text.format.DateUtils
import android.util.Log
import app.audit.PersonRepository
import java.util.Calendar
import java.util.GregorianCalendar

class AnalyticsJobService : JobService() {

    /**
     * Returning true asks the system to reschedule the job if it is stopped before it returns.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        return true
    }

    override fun onStartJob(params: JobParameters): Boolean {

        return try {

            Log.d("GANALYTICS", "inicializando tarefa agendada")

            val personRepository = PersonRepository.getInstance(applicationContext)
            val timeSpanInMillis = DateUtils.DAY_IN_MILLIS
            val nowInMillis = System.currentTimeMillis()
            // Cut-off for "recent": 24 hours before now, e.g. now = 90,000,000 ms gives 3,600,000
            // ms.
            val recentTimeStamp = nowInMillis - timeSpanInMillis
            val recentPersonCount = personRepository.countRecentlyRecognized(recentTimeStamp)
            val allPersonCount = personRepository.countCachedEmbeddings()
            val analyticsMap = HashMap<String, String>()
            // Derived by subtraction, e.g. 120 cached embeddings and 45 recent gives 75.
            analyticsMap.put(
                "brarovio_users_not_recently_recognized",
                (allPersonCount - recentPersonCount).toString()
            )
            analyticsMap.put("brarovio_users_recently_recognized", recentPersonCount.toString())
            analyticsMap.put("brarovio_total_users", allPersonCount.toString())
            Log.d("GANALYTICS", "event <brarovio_daily_monitor> totalUsers : $allPersonCount")
            Log.d("GANALYTICS", "event <brarovio_daily_monitor> recentUsers : $recentPersonCount")
            Log.d(
                "GANALYTICS",
                "event <brarovio_daily_monitor> brarovio_not_recently_recognized : ${allPersonCount - recentPersonCount}"
            )
            // Queues tomorrow's run. The job ends here, so it has to schedule its own successor.
            DailyJobScheduler.scheduleDailyJob(applicationContext)

            // The work is done here, so the job is not reported as still running.
            false
        } catch (e: Exception) {

            // A failed count still queues the next daily run.
            Log.e("GANALYTICS", "erro na tarefa agendada", e)
            DailyJobScheduler.scheduleDailyJob(applicationContext)
            false
        }
    }

    companion object DailyJobScheduler {
        /**
         * Fixed id: scheduling again with it replaces any pending job of this service instead of
         * adding a second one.
         */
        val JOB_ID = 0

        fun scheduleDailyJob(context: Context) {
            val componentName = ComponentName(context, AnalyticsJobService::class.java)
            val jobInfoBuilder = JobInfo.Builder(JOB_ID, componentName)
            val then = GregorianCalendar()
            val hour = 2
            then.set(Calendar.HOUR_OF_DAY, hour)
            then.set(Calendar.MINUTE, 0)
            then.set(Calendar.SECOND, 0)
            // If 02:00 today has already passed, move to 02:00 tomorrow; e.g. at 14:30 the job is
            // set about 11.5 hours ahead.
            if (then.before(GregorianCalendar())) {
                then.add(Calendar.DATE, 1)
            }
            val now = System.currentTimeMillis()
            val timeTillFutureJob = then.timeInMillis - now

            Log.d("GANALYTICS", "now: $now")
            Log.d("GANALYTICS", "timeTillFutureJob: $timeTillFutureJob")

            // The job may run no earlier than the target time and must run within one minute after
            // it. setPersisted keeps it pending across device reboots.
            jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setMinimumLatency(timeTillFutureJob)  // wait at least
                .setOverrideDeadline(timeTillFutureJob + 60 * 1000)
                .setRequiresDeviceIdle(false)
                .setRequiresCharging(false)
                .setPersisted(true)
                .build()
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            scheduler.schedule(jobInfoBuilder.build())
        }
    }
}
