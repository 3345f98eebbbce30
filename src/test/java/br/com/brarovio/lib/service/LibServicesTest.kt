package br.com.brarovio.lib.service

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.security.keystore2.InMemoryAndroidKeyStore
import java.util.concurrent.Executor
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.audit.RealmManager
import br.com.brarovio.lib.Brarovio
import br.com.brarovio.lib.ConnectivityCallback
import br.com.brarovio.lib.R
import br.com.brarovio.lib.TestWorkManager
import model.AuthStorage
import model.Person
import model.Settings
import org.junit.Assert.assertEquals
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

/** The lib start, L7 the daily analytics job, J11 releaseLib, J3 downloadStatus. */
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

    private fun auditWork() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("Audit").get()
        .filter { it.state == WorkInfo.State.ENQUEUED }

    @Test fun initializeLibSchedulesTheAuditWorkTheDailyJobAndTheNetworkCallback() {
        Brarovio.initializeLib(context)

        assertEquals(NetworkType.UNMETERED, auditWork().single().constraints.requiredNetworkType)
        val daily = jobs.getPendingJob(AnalyticsJobService.JOB_ID)!!
        assertTrue(daily.isPersisted && daily.minLatencyMillis <= 24 * 3600 * 1000L)
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        assertTrue(shadowOf(connectivity).networkCallbacks.any { it is ConnectivityCallback })
    }

    @Test fun theAuditWorkFollowsTheNetworkAndAutoSendSettings() {
        val settings = Settings(context)
        settings.isAuditWifiOnly = false
        Brarovio.initializeLib(context)
        assertEquals(NetworkType.CONNECTED, auditWork().single().constraints.requiredNetworkType)

        WorkManager.getInstance(context).cancelUniqueWork("Audit")
        settings.isAuditDisableAutoSend = true
        Brarovio.initializeLib(context)
        assertTrue(auditWork().isEmpty())
    }

    @Test fun dailyJobCountsRecentlyRecognizedPersonsAndSchedulesItself() {
        val store = app.persistence.PersonRepository()
        listOf(0L, System.currentTimeMillis()).forEachIndexed { i, seen ->
            store.save(Person().apply { id = "p$i"; externalId = "e$i"; lastRecognized = seen })
        }
        ShadowLog.clear()
        jobs.cancelAll()
        // JobParameters has no public constructor and the job reads none of it
        val params = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
            .let { (it.get(null) as sun.misc.Unsafe).allocateInstance(JobParameters::class.java) as JobParameters }

        assertTrue(Robolectric.buildService(AnalyticsJobService::class.java).create().get().onStartJob(params))

        val events = ShadowLog.getLogsForTag("GANALYTICS").map { it.msg }
        assertTrue("event <brarovio_daily_monitor> totalUsers : 2" in events)
        assertTrue("event <brarovio_daily_monitor> recentUsers : 1" in events)
        assertTrue(jobs.getPendingJob(AnalyticsJobService.JOB_ID) != null)
    }

    @Test fun releaseLibAnswersItsSuccessMessage() {
        val (code, bundle) = StartedServices.call { LibService.startAction(context, it, "ACTION_RELEASE", null) }

        assertEquals(100, code)
        assertEquals(context.getString(R.string.brarovio_released_with_success), bundle.getString("message"))
    }

    @Test fun downloadStatusReportsProgressWhileTheWeightsWorkRunsThenItsFailure() {
        val held = ArrayList<Runnable>()
        var running = false
        TestWorkManager.init(context, Executor { synchronized(held) { if (running) Thread(it).start() else held.add(it) } })
        val service = (Robolectric.buildService(DownloadStatusService::class.java).create().get()
            .onBind(Intent(context, DownloadStatusService::class.java)) as DownloadStatusService.LocalBinder).getService()
        val answers = java.util.Collections.synchronizedList(ArrayList<Pair<Int, Bundle>>())
        val receiver = ServiceResultReceiver(Handler(Looper.getMainLooper()))
        receiver.setReceiver { code, b -> answers.add(code to b) }

        Thread { service.status(receiver) }.start() // the bridge asks from its own thread: status polls until the end
        StartedServices.runUntil { answers.isNotEmpty() }
        assertEquals(108, answers.first().first)
        assertEquals("download_in_progress", answers.first().second.getString("status"))
        synchronized(held) { running = true; held.forEach { Thread(it).start() } } // the weights work runs now
        StartedServices.runUntil { answers.any { it.first != 108 } }

        val (code, bundle) = answers.last()
        assertEquals(107, code)
        assertEquals("download_error", bundle.getString("status"))
        assertEquals(0, bundle.getInt("progress"))
    }
}
