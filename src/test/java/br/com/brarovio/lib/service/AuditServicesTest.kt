/*
 * Runs audit confirmation, exclusion and upload from start to finish, through the started
 * services, the audit worker and a bound AuditService. setUp clears the Realm store, installs the
 * test WorkManager and starts a backend server with no persons. It also stores the login token and
 * points both the API and audit URLs at that server, so every upload can be read back through
 * api.storedAudits(). Each test creates audits through AuditManager. It then checks the service's
 * result code together with the count of audits left on the device, which is exact only because
 * setUp clears the store.
 */
package br.com.brarovio.lib.service

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.security.keystore2.InMemoryAndroidKeyStore
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.audit.AuditManager
import app.audit.RealmManager
import br.com.brarovio.lib.AuditServiceWorkManager
import br.com.brarovio.lib.R
import br.com.brarovio.lib.TestWorkManager
import model.AuthStorage
import model.Person
import model.Settings
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.api.BackendApiServer

/** J12 confirmAudit / excludeAudit, L4 the audit upload (periodic work and AuditService's forced send and count). */
@RunWith(RobolectricTestRunner::class)
class AuditServicesTest {
    companion object {
        /**
         * Runs once before any test of the class, so the in-memory Android keystore is in place
         * before setUp touches stored settings or tokens.
         */
        @BeforeClass @JvmStatic fun deviceKeystore() = InMemoryAndroidKeyStore.install()
    }

    private val context get() = RuntimeEnvironment.getApplication()
    private val audits get() = AuditManager.getInstance(context)
    private lateinit var api: BackendApiServer

    @Before fun setUp() {
        RealmManager.getInstance().init(context)
        RealmManager.getInstance().clearAll()
        TestWorkManager.init(context)
        api = Backend.start(emptyList())
        Backend.useApp(context, api)
        Settings(context).auditUrl = api.url()
    }

    @After fun stop() = api.stop()

    /**
     * Each audit carries the image string img-<externalId>, which later checks look for in the
     * stored uploads to tell which audit arrived.
     */
    private fun audit(externalId: String) = audits.createAudit(Person().apply { this.externalId = externalId },
        "front", "0", arrayListOf("img-$externalId"), false, 0.3)

    /**
     * Sends the method name together with the audit id as JSON and returns the first result code
     * and bundle the service answers.
     */
    private fun confirm(method: String, auditId: String) =
        StartedServices.call { ConfirmAuditService.startAction(context, it, method, JSONObject().put("audit_id", auditId)) }

    @Test fun confirmAndExcludeAnAudit() {
        audits.settings.isAuditsNeedConfirmation = true
        val id = audit("e1")

        val (confirmed, bundle) = confirm("confirm", id)
        assertEquals(100, confirmed)
        assertEquals(context.getString(R.string.audit_confirmed), bundle.getString("message"))
        assertTrue(audits.loadAudits(10).single().e())

        // Excluding the confirmed audit also answers 100, and afterwards no audit remains.
        assertEquals(100, confirm("exclude", id).first)
        assertEquals(0, audits.count())
    }

    @Test fun excludeNeedsAuthentication() {
        val id = audit("e1")
        // With the token cleared, exclude answers 106 and the audit is still stored.
        AuthStorage(context).setAuthToken(null)

        assertEquals(106, confirm("exclude", id).first)
        assertEquals(1, audits.count())
    }

    @Test fun periodicUploadSendsFullBatchesAndDeletesThemOnSuccess() {
        val work = WorkManager.getInstance(context)
        // Enqueues a one-off run of the audit worker class, then pumps started services and the
        // main looper until its WorkInfo state is finished.
        fun run() = OneTimeWorkRequest.from(AuditServiceWorkManager::class.java).also { request ->
            work.enqueue(request)
            StartedServices.runUntil { work.getWorkInfoById(request.id).get()!!.state.isFinished }
        }
        audit("e1")
        run()
        assertEquals(1, audits.count()) // below one batch (2): nothing sent yet
        assertTrue(api.storedAudits().isEmpty())

        audit("e2")
        run()
        // Two audits make one full batch: both are sent, the server holds two and none remain on
        // the device.
        assertEquals(0, audits.count())
        assertEquals(2, api.storedAudits().size)
        assertTrue(api.storedAudits().any { "img-e2" in it })
    }

    @Test fun auditServiceCountsAndForcesTheSendOfAPartialBatch() {
        audit("e1")
        // The service is created and bound in-process, and the LocalBinder hands back the instance
        // itself.
        val service = (Robolectric.buildService(AuditService::class.java).create().get()
            .onBind(Intent(context, AuditService::class.java)) as AuditService.LocalBinder).service
        // n stays -1 unless the callback answers 100 before getAuditCount returns, so a failed or
        // late answer fails the assertion rather than reading as zero audits.
        fun count(): Int { var n = -1; service.getAuditCount { code, b -> if (code == 100) n = b.getInt("audit_count") }; return n }
        assertEquals(1, count())

        val answers = ArrayList<Pair<Int, Bundle>>()
        // The receiver's handler is on the main looper, which runUntil keeps idling, so the answer
        // to the forced send is delivered inside that loop.
        val receiver = ServiceResultReceiver(Handler(Looper.getMainLooper()))
        receiver.setReceiver { code, b -> answers.add(code to b) }
        service.forceSendAudits(receiver)
        StartedServices.runUntil { answers.isNotEmpty() }

        assertEquals(100, answers.single().first)
        assertEquals(0, count())
        // A single audit is below the batch of two, yet the forced send uploads it and removes it
        // from the device.
        assertTrue("img-e1" in api.storedAudits().single())
    }
}
