/*
 * Checks what initializeLib sets up and what the daily analytics job does when it runs. After the
 * keystore is installed, the Realm store cleared and a token stored, initializeLib is called. The
 * test then reads back three things: the unique Audit work from WorkManager, the pending job from
 * JobScheduler and the network callbacks from ConnectivityManager's shadow. The audit work's
 * network constraint follows isAuditWifiOnly, and isAuditDisableAutoSend leaves no audit work
 * enqueued. The job test seeds two persons, calls onStartJob once and reads the analytics events
 * from the log.
 */
package br.com.brarovio.lib.service

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.net.ConnectivityManager
import android.security.keystore2.InMemoryAndroidKeyStore
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.audit.RealmManager
import br.com.brarovio.lib.Brarovio
import br.com.brarovio.lib.ConnectivityCallback
import br.com.brarovio.lib.TestWorkManager
import model.AuthStorage
import model.Person
import model.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The lib start and L7 the daily analytics job. */
@RunWith(RobolectricTestRunner::class)
class LibServicesTest {
    companion object {
        @BeforeClass @JvmStatic fun deviceKeystore() = InMemoryAndroidKeyStore.install()
    }

    private val context get() = RuntimeEnvironment.getApplication()
    private val jobs get() = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

    @Before fun setUp() {
        RealmManager.getInstance().init(context)
        RealmManager.getInstance().clearAll()
        TestWorkManager.init(context)
        AuthStorage(context).setAuthToken(Backend.TOKEN)
    }

    /**
     * Only ENQUEUED entries count, so work that is cancelled but still listed under the unique
     * name is left out.
     */
    private fun auditWork() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("Audit").get()
        .filter { it.state == WorkInfo.State.ENQUEUED }

    @Test fun initializeLibSchedulesTheAuditWorkTheDailyJobAndTheNetworkCallback() {
        Brarovio.initializeLib(context)

        // With the settings as setUp leaves them, the audit work requires an unmetered network.
        assertEquals(NetworkType.UNMETERED, auditWork().single().constraints.requiredNetworkType)
        val daily = jobs.getPendingJob(AnalyticsJobService.JOB_ID)!!
        // The job must be persisted, with a minimum latency of at most 24 hours (86,400,000 ms).
        assertTrue(daily.isPersisted && daily.minLatencyMillis <= 24 * 3600 * 1000L)
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        assertTrue(shadowOf(connectivity).networkCallbacks.any { it is ConnectivityCallback })
    }

    @Test fun theAuditWorkFollowsTheNetworkAndAutoSendSettings() {
        val settings = Settings(context)
        settings.isAuditWifiOnly = false
        Brarovio.initializeLib(context)
        // With wifi-only turned off, any connected network is enough.
        assertEquals(NetworkType.CONNECTED, auditWork().single().constraints.requiredNetworkType)

        // The work is cancelled first, so an empty result can only mean the second initializeLib
        // enqueued nothing new.
        WorkManager.getInstance(context).cancelUniqueWork("Audit")
        settings.isAuditDisableAutoSend = true
        Brarovio.initializeLib(context)
        assertTrue(auditWork().isEmpty())
    }

    @Test fun dailyJobCountsRecentlyRecognizedPersonsAndSchedulesItself() {
        // This is a different repository class from app.audit.PersonRepository, so its name is
        // written out in full.
        val store = app.persistence.PersonRepository()
        // One person was last recognized at time 0 and one just now, so the job is expected to
        // count 2 in total and 1 recent.
        listOf(0L, System.currentTimeMillis()).forEachIndexed { i, seen ->
            store.save(Person().apply { id = "p$i"; externalId = "e$i"; lastRecognized = seen })
        }
        ShadowLog.clear()
        // The log and pending jobs are cleared, so the checks below see only what this one run
        // logs and schedules.
        jobs.cancelAll()
        // JobParameters has no public constructor and the job reads none of it
        val params = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
            .let { (it.get(null) as sun.misc.Unsafe).allocateInstance(JobParameters::class.java) as JobParameters }

        // the work is done when onStartJob returns: it is not left running
        assertFalse(Robolectric.buildService(AnalyticsJobService::class.java).create().get().onStartJob(params))

        val events = ShadowLog.getLogsForTag("GANALYTICS").map { it.msg }
        assertTrue("event <brarovio_daily_monitor> totalUsers : 2" in events)
        assertTrue("event <brarovio_daily_monitor> recentUsers : 1" in events)
        // cancelAll removed the job earlier, so a pending job here was scheduled again during
        // onStartJob.
        assertTrue(jobs.getPendingJob(AnalyticsJobService.JOB_ID) != null)
    }
}
