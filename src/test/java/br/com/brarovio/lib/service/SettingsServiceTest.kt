/*
 * Starts SettingsService's update-or-retrieve action through StartedServices. It checks result
 * codes, the values stored in Settings and two side effects. Switching audits on posts a
 * storage-usage notification. Switching periodic sync on or off enqueues or cancels the unique
 * PeriodicSync work. The update helper starts from the required keys and overrides only the pairs
 * each test names. The sync test runs SyncrhonizeWorkManager once as a one-off request, against a
 * backend seeded with persons e0 and e1.
 */
package br.com.brarovio.lib.service

import android.app.Notification
import android.app.NotificationManager
import android.os.Environment
import android.security.keystore2.InMemoryAndroidKeyStore
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.audit.PersonRepository
import app.audit.RealmManager
import br.com.brarovio.lib.SyncrhonizeWorkManager
import br.com.brarovio.lib.TestWorkManager
import model.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** J6 getSettings / setSettings, and L5: the periodic sync worker that periodicSyncEnabled schedules. */
@RunWith(RobolectricTestRunner::class)
class SettingsServiceTest {
    companion object {
        @BeforeClass @JvmStatic fun deviceKeystore() = InMemoryAndroidKeyStore.install()
    }

    private val context get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        // Installs the test WorkManager, so unique work can be read and run synchronously in the
        // tests.
        TestWorkManager.init(context)
        RealmManager.getInstance().init(context)
        RealmManager.getInstance().clearAll()
    }

    /** The required keys, at values that start nothing else. */
    private fun update(vararg pairs: Pair<String, Any>) = JSONObject("""{"defaultCamera":1,"livenessBlockTimeIncrement":5,
        "livenessBlockTime":10,"timeToNewRecognize":3,"livenessEnabled":false,"livenessBrightnessDisabled":true,
        "periodicSyncEnabled":false,"auditEnabled":false,"auditWifiOnly":true,"showMaskHelp":true}""")
        .apply { pairs.forEach { (k, v) -> put(k, v) } }

    /**
     * Every update passes true as the last argument; the read in setThenGetSettings calls the same
     * action with an empty object and no such argument.
     */
    private fun set(settings: JSONObject): (android.os.ResultReceiver) -> Unit =
        { SettingsService.startActionUpdateOrRetrieveSettings(context, it, settings, true) }

    @Test fun setThenGetSettings() {
        // Adds optional keys on top of the required ones: livenessSensitivity, totalRecognized and
        // secretApiUrl.
        val (code, _) = StartedServices.call(set(update("livenessSensitivity" to 3, "totalRecognized" to 3, "secretApiUrl" to "http://127.0.0.1:9")))
        assertEquals(100, code)
        val (got, bundle) = StartedServices.call { SettingsService.startActionUpdateOrRetrieveSettings(context, it, JSONObject()) }
        assertEquals(100, got)
        val settings = JSONObject(bundle.getString("settings")!!)
        assertEquals(1, settings.getInt("defaultCamera"))
        assertEquals(3, settings.getInt("livenessSensitivity"))
        assertEquals(10, settings.getInt("livenessBlockTime"))
        // The secretApiUrl sent in the update is what Settings.apiUrl now holds.
        assertEquals("http://127.0.0.1:9", Settings(context).apiUrl)
        assertEquals(3, Settings(context).totalRecognized)
    }

    @Test fun wrongTypesAndRangesAreRefused() {
        // A string is sent for an integer key, and livenessSensitivity is 4 where 3 was accepted
        // above; each is refused with 102 and names the key in parameter.
        for ((key, value) in listOf("defaultCamera" to "front", "livenessSensitivity" to 4)) {
            val (code, bundle) = StartedServices.call(set(update(key to value)))
            assertEquals(102 to key, code to bundle.getString("parameter"))
        }
    }

    @Test fun switchingAuditsOnShowsTheDataPartitionsUsage() {
        // The data directory has 1024 blocks with 512 free, and the root directory 2048 blocks.
        // With ShadowStatFs's 4096-byte blocks, the data directory gives 4 MB in total and 2 MB
        // used, which matches the text below. The root directory would give 8 MB, so the text
        // shows the data directory was the one measured.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1024, 512, 512)
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 2048, 1, 1)
        assertEquals(100, StartedServices.call(set(update("auditEnabled" to true))).first)
        // Takes the last notification posted, which is the one this update showed.
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals("Uso do armazenamento: 2.00 Mb/4.00 Mb", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test fun anUpdateAfterARefusedOneInTheSameServiceIsJudgedOnItsOwn() {
        // Both updates reach one service instance in turn; the refusal of the first leaves nothing
        // behind that would fail the second.
        val answers = StartedServices.callAll(listOf(set(update("defaultCamera" to "front")), set(update("defaultCamera" to 0))))
        assertEquals(listOf(102, 100), answers.map { it.first })
        assertEquals(0, Settings(context).defaultCamera)
    }

    @Test fun periodicSyncSchedulesTheWorkerWhichSyncsFromTheBackend() {
        val api = Backend.start(listOf(Backend.person(0), Backend.person(1)))
        try {
            Backend.useApp(context, api)
            assertEquals(100, StartedServices.call(set(update("periodicSyncEnabled" to true))).first)
            val workManager = WorkManager.getInstance(context)
            // Exactly one work entry exists under the unique name, and WorkManager tags it with
            // the worker's class name.
            val periodic = workManager.getWorkInfosForUniqueWork("PeriodicSync").get().single()
            assertEquals(WorkInfo.State.ENQUEUED, periodic.state)
            assertTrue(periodic.tags.contains(SyncrhonizeWorkManager::class.java.name))

            // the worker, run as WorkManager runs it when it is due
            val run = OneTimeWorkRequest.Builder(SyncrhonizeWorkManager::class.java).build()
            // The next line expects SUCCEEDED right away, so the worker must have finished once
            // the enqueue operation completes.
            workManager.enqueue(run).result.get()
            assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(run.id).get()!!.state)
            // The worker pulled both persons the backend was seeded with.
            assertEquals(setOf("e0", "e1"), PersonRepository.getInstance(context).getAllPersons().map { it.externalId }.toSet())

            assertEquals(100, StartedServices.call(set(update("periodicSyncEnabled" to false))).first)
            // Turning sync off cancels the same single entry instead of removing it.
            assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosForUniqueWork("PeriodicSync").get().single().state)
        } finally {
            api.stop()
        }
    }
}
