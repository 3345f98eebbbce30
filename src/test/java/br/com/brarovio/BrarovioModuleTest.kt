/*
 * Exercises the "Brarovio" native module the way JS does, through a Host that calls a method by
 * name, keeps each promise's answer as text ("resolve " or "reject CODE " followed by the payload)
 * and records every emitted event in host.events. start() gives each test a fresh Host and an
 * emptied Realm. Each test then seeds state directly through AuthStorage, PersonRepository,
 * Settings and plain files before calling the module. It checks the answer JSON together with the
 * call's effects on the store, the recognizer's index, files and events. Tests that need the API
 * start a local Backend and stop it in a finally block.
 */
package br.com.brarovio

import android.security.keystore2.InMemoryAndroidKeyStore
import android.os.Looper
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.fragment.app.FragmentActivity
import app.audit.AuditManager
import app.audit.PersonRepository
import app.audit.RealmManager
import app.face.FaceIndex
import br.com.brarovio.lib.R
import br.com.brarovio.lib.RecognizeFragment
import br.com.brarovio.lib.service.Backend
import br.com.telnonix.faceum.start.Host
import io.realm.Realm
import java.io.File
import java.time.Duration
import model.AuthStorage
import model.EmbeddingEntity
import model.Person
import model.Settings
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The bridge's jobs as JS calls them: what each promise answers and which events reach JS. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrarovioModuleTest {
    companion object {
        /**
         * Installs the in-memory Android keystore once for the whole class, before start() builds
         * the first Host.
         */
        @BeforeClass @JvmStatic fun deviceKeystore() = InMemoryAndroidKeyStore.install()
    }

    private lateinit var host: Host

    /** A new app per test, on an empty store (the Realm stand-in keeps its stores for the process). */
    @Before fun start() {
        host = Host()
        RealmManager.getInstance().clearAll()
    }

    /**
     * Returns the answer text at once, and the !! fails the test if the promise is still pending.
     * A method that answers only later, such as one that opens a screen, goes through host.call so
     * its text can be read afterwards.
     */
    private fun brarovio(method: String, vararg args: Any?) = host.call("Brarovio", method, *args).text!!

    /**
     * Stores Backend.TOKEN as the auth token. Without it, the module calls in these tests reject
     * with code 106.
     */
    private fun login() = AuthStorage(host.app).setAuthToken(Backend.TOKEN)

    /**
     * Saves one person with the single embedding Backend.embedding(1), filed under company as
     * embeddingPath. A temporary person gets lastTemporaryRegister set to now and a permanent one
     * gets 0. Saving the same externalId under another company adds a second entry rather than
     * replacing the first.
     */
    private fun save(externalId: String, temporary: Boolean = false, company: String = "ACME") = PersonRepository.getInstance(host.app).createOrUpdatePerson(
        externalId = externalId, embeddings = listOf(Backend.embedding(1)), embeddingPath = company,
        lastTemporaryRegister = if (temporary) System.currentTimeMillis() else 0L)

    /**
     * Counts the EmbeddingEntity rows of every person in the default Realm and closes the instance
     * it opened before returning the count.
     */
    private fun storedEmbeddings() = Realm.getInstance(Realm.getDefaultConfiguration()).let {
        it.where(EmbeddingEntity::class.java).findAll().size.also { _ -> it.close() }
    }

    /** The recognizer's index, as "external_id company" of each embedding. */
    private fun indexed() = FaceIndex.getInstance(host.app).embeddingToPerson!!.values.map { "${it.externalId} ${it.embeddingPath}" }.sorted()

    /** The JSON a promise answered, after "resolve " or "reject CODE ". */
    private fun json(answer: String) = JSONObject(answer.substring(answer.indexOf('{')))

    @Test fun startTemporaryRegisterActivity() {
        login()
        val back = host.call("Brarovio", "startTemporaryRegisterActivity", "T1")
        // The promise stays unanswered while the register screen is open; host.back() closes the
        // screen, and only then is the promise rejected.
        assertNull(back.text)
        host.back()
        assertEquals("reject E_ACTIVITY_DOES_NOT_EXIST E_ACTIVITY_DOES_NOT_EXIST", back.text)

        val picture = host.call("Brarovio", "startTemporaryRegisterActivity", "T2")
        // A picture taken on the open screen ends the call with reject 95, and the JSON carries
        // the same number in its code field.
        host.takePicture()
        assertTrue(picture.text!!, picture.text!!.startsWith("reject 95 ") && json(picture.text!!).getInt("code") == 95)

        // Destroying the React host leaves no current activity, so the next call rejects at once,
        // with a message where the back case repeats the code.
        host.reactHost.reactApplicationContext.onHostDestroy()
        assertEquals("reject E_ACTIVITY_DOES_NOT_EXIST Activity doesn't exist", brarovio("startTemporaryRegisterActivity", "T3"))
    }

    @Test fun getAlreadyRegistered() {
        // Rejects 106 before login(). After one person is saved, the JSON carries external_ids as
        // a string that holds a JSON array.
        assertTrue(brarovio("getAlreadyRegistered").startsWith("reject 106 "))
        login()
        save("1001")
        assertEquals("[\"1001\"]", json(brarovio("getAlreadyRegistered")).getString("external_ids"))
    }

    @Test fun downloadStatusSendsProgressThenRejects() {
        login()
        val answer = brarovio("downloadStatus")
        // No model is downloaded here. The promise rejects with code download_error, JSON code 107
        // and progress 0, and before that at least one EventDownloadStatus went out with code 108
        // and download_in_progress.
        assertTrue(answer, answer.startsWith("reject download_error ") && json(answer).getInt("code") == 107 && json(answer).getInt("progress") == 0)
        assertTrue(host.events.toString(), host.events.any { it.startsWith("RCTDeviceEventEmitter.emit EventDownloadStatus, ") && "\"code\":108" in it && "download_in_progress" in it })
        // A failed download leaves no .tflite or .c5 file in filesDir.
        assertTrue(host.app.filesDir.listFiles().orEmpty().none { it.name.endsWith(".tflite") || it.name.endsWith(".c5") })
    }

    @Test fun removeTemporaryPersonAndRemovePerson() {
        login()
        save("T1", temporary = true)
        save("1001")
        save("1001", company = "OTHER")
        // The index is built after all three saves, so indexed() starts with three entries, and
        // each removal below must update the index as well as the store.
        FaceIndex.getInstance(host.app).buildKdtree()
        fun removed(answer: String) = json(answer).let { "${it.getBoolean("removed")} ${it.getString("external_id")}" }
        assertEquals("true T1", removed(brarovio("removeTemporaryPerson", "T1")))
        // Removing T1 leaves both company entries of 1001 in the index.
        assertEquals(listOf("1001 ACME", "1001 OTHER"), indexed())
        // a permanent person is no temporary one: it stays
        val missing = brarovio("removeTemporaryPerson", "1001")
        assertTrue(missing, missing.startsWith("reject 120 ") && json(missing).getString("status") == "person_not_found")
        // removePerson deletes only the entry for the given company. Repeating the same call
        // rejects 120, since that entry is gone.
        assertEquals("true 1001", removed(brarovio("removePerson", "1001", "ACME")))
        assertTrue(brarovio("removePerson", "1001", "ACME").startsWith("reject 120 "))
        assertEquals(listOf("1001 OTHER"), indexed())
        // Two of the three embeddings were deleted from Realm, not only from the index, and the
        // OTHER entry's embedding remains.
        assertEquals(1, storedEmbeddings())
    }

    @Test fun dropDatabase() {
        login()
        save("1001")
        val audits = AuditManager.getInstance(host.app)
        // An audit is stored so the test can see the drop empty the audit table too.
        audits.createAudit(Person(), "front", "0", arrayListOf("img"), false, 0.3)
        val settings = Settings(host.app).apply { lastSyncTime = 1234L; removedPersons = setOf("1002") }
        // Files that the drop must keep; photo.jpg below is an ordinary file that must be deleted.
        val kept = listOf("kdtree.bin", "embedder.tflite").map { File(host.app.filesDir, it).apply { writeText("x") } }
        val photo = File(host.app.filesDir, "photo.jpg").apply { writeText("x") }
        assertEquals(true, json(brarovio("dropDatabase")).getBoolean("dropped"))
        // The auth token survives the drop, so the list answers an empty array instead of reject
        // 106.
        assertEquals("[]", json(brarovio("getAlreadyRegistered")).getString("external_ids"))
        assertEquals(listOf(0, 0), listOf(storedEmbeddings(), audits.count()))
        // The sync time goes back to 0 and the set of removed persons back to empty.
        assertEquals(0L to emptySet<String>(), settings.lastSyncTime to settings.removedPersons)
        // model files stay, the rest of the app's files go
        assertTrue(kept.all { it.exists() } && !photo.exists())
    }

    @Test fun getSettingsAndSetSettings() {
        // getSettings nests the settings as a JSON string under "settings", and on a new store
        // periodicSyncEnabled is false.
        assertEquals(false, JSONObject(json(brarovio("getSettings")).getString("settings")).getBoolean("periodicSyncEnabled"))
        val rejected = brarovio("setSettings", """{"livenessEnabled": false}""")
        // A settings object without defaultCamera rejects 101, and the JSON names defaultCamera in
        // "parameter".
        assertTrue(rejected, rejected.startsWith("reject 101 "))
        assertEquals("defaultCamera", json(rejected).getString("parameter"))
    }

    @Test fun registerTemporaryPersonsAnswersOneResultPerItem() {
        login()
        // The Host's sample picture, encoded in Base64 with DEFAULT flags, as JS would send it.
        val photo = android.util.Base64.encodeToString(host.picture().readBytes(), android.util.Base64.DEFAULT)
        val items = JSONArray(listOf(JSONObject().put("external_id", "T1").put("is_last", true).put("base_64", photo)))
        // The batch resolves with a JSON array holding one result per input item. T1 gets 109, the
        // code synchronize answers at the model gate.
        val results = JSONArray(brarovio("registerTemporaryPersons", items.toString()).removePrefix("resolve "))
        assertEquals(listOf("T1" to 109), (0 until results.length()).map { results.getJSONObject(it).let { r -> r.getString("external_id") to r.getInt("code") } })
    }

    @Test fun registerTemporaryPersonsRejectsACallWhileABatchIsInFlightAndAnswersBadItems() {
        // the first batch waits for the service's binding, which the main looper delivers
        val module = host.reactHost.nativeModules.getValue("Brarovio") as BrarovioModule
        val first = Host.Answer()
        val second = Host.Answer()
        val item = JSONArray(listOf(JSONObject().put("external_id", "T1").put("is_last", true).put("base_64", "AAAA"))).toString()
        module.registerTemporaryPersons(item, first)
        module.registerTemporaryPersons(item, second)
        // Runs the main looper until the first batch answers; by then the second call has already
        // been rejected.
        host.settle { first.text != null }
        assertTrue(second.text!!, second.text!!.startsWith("reject 112 ") && json(second.text!!).getString("status") == "already_in_transaction")
        // This test never logs in, so the first batch's single item answers 106.
        assertTrue(first.text!!, first.text!!.startsWith("resolve [{\"code\":106,"))
        // an item without base_64, or whose base_64 is not Base64, answers 101 in its place
        val bad = JSONArray(listOf(JSONObject().put("external_id", "T2").put("is_last", false), JSONObject().put("external_id", "T3").put("is_last", true).put("base_64", "A")))
        val results = JSONArray(brarovio("registerTemporaryPersons", bad.toString()).removePrefix("resolve "))
        assertEquals(listOf(101, 101), (0 until results.length()).map { results.getJSONObject(it).getInt("code") })
        // Once the first batch has ended, a new call is accepted again instead of rejecting with
        // 112.
        assertTrue(brarovio("registerTemporaryPersons", item).startsWith("resolve [{\"code\":106,"))
    }

    @Test fun synchronizeRejectsAtTheModelGateWithItsEventAndCancelResolves() {
        // A local API serving one person, so a sync that got past the model gate would have
        // someone to download.
        val api = Backend.start(listOf(Backend.person(0)))
        try {
            // Points the app at this API without storing a token, so the first synchronize rejects
            // 106.
            Backend.useApp(host.app, api, login = false)
            assertTrue(brarovio("synchronize").startsWith("reject 106 "))
            login()
            val gate = json(brarovio("synchronize"))
            assertEquals(listOf(109, "ia_error", host.app.getString(R.string.without_ia)), listOf(gate.getInt("code"), gate.getString("status"), gate.getString("message")))
            assertTrue(brarovio("synchronize_all").startsWith("reject 109 "))
            // A ReadableArray of ids, built the way the bridge would pass it.
            val ids = com.facebook.react.bridge.JavaOnlyArray.of("1001")
            for (method in listOf("synchronize_external_ids", "synchronize_external_ids_additive")) assertTrue(brarovio(method, ids).startsWith("reject 109 "))
            // Each of the four 109 rejections emits one EventSync with code 109, and the 106
            // rejection before login adds none with 109.
            assertEquals(4, host.events.count { it.startsWith("RCTDeviceEventEmitter.emit EventSync, ") && "\"code\":109" in it })
            // the gate stops the sync before it downloads anyone
            assertTrue(PersonRepository.getInstance(host.app).getAllPersons().isEmpty())
            // cancel_sync resolves with an empty payload even though no sync is running.
            assertEquals("resolve ", brarovio("cancel_sync"))
        } finally {
            api.stop()
        }
    }

    @Test fun forceRecognizeWithoutRecentConfusion() {
        login()
        val answer = brarovio("forceRecognize", "1001", "ACME")
        // No recognition has run, so there is no recent confusion to force and the call rejects
        // 111.
        assertTrue(answer, answer.startsWith("reject 111 ") && json(answer).getString("status") == "no_recent_confusion")
    }

    @Test fun authenticateCheckAndRevokeAgainstTheApi() {
        val api = Backend.start(emptyList())
        try {
            Backend.useApp(host.app, api, login = false)
            // A token the API does not accept rejects with 106.
            assertTrue(brarovio("authenticate", "not-a-token").startsWith("reject 106 "))
            // For the accepted token, the user comes back as a JSON string under "user", and
            // AuthStorage keeps both the token and the username.
            val user = JSONObject(json(brarovio("authenticate", Backend.TOKEN)).getString("user"))
            assertEquals("ana", user.getString("username"))
            assertEquals(Backend.TOKEN to "ana", AuthStorage(host.app).let { it.authToken to it.getAuthUsername() })
            assertEquals(true, json(brarovio("checkIsAuthenticated")).getBoolean("is_authenticated"))
            val revoked = brarovio("revoke")
            // revoke resolves with is_authenticated false and clears the stored token.
            assertTrue(revoked, revoked.startsWith("resolve ") && !json(revoked).getBoolean("is_authenticated"))
            assertNull(AuthStorage(host.app).authToken)
            assertEquals(false, json(brarovio("checkIsAuthenticated")).getBoolean("is_authenticated"))
        } finally {
            api.stop()
        }
    }

    @Test fun releaseLib() {
        val answer = json(brarovio("releaseLib"))
        // Answers 100 with the released-with-success message, and no login is needed first.
        assertEquals(100 to host.app.getString(R.string.brarovio_released_with_success), answer.getInt("code") to answer.getString("message"))
    }

    @Test fun confirmAndExcludeUnknownAudit() {
        login()
        // Both methods answer an unknown audit id with code 122 and status audit_not_found.
        for (method in listOf("confirmAudit", "excludeAudit")) assertEquals(122 to "audit_not_found", json(brarovio(method, "no-such-audit")).let { it.getInt("code") to it.getString("status") })
    }

    @Test fun cameraViewCommands() {
        // Sends a command to the camera view tagged 101; the fragment tag and the view id below
        // use the same number.
        fun camera(command: String) = host.command("BrarovioFragmentCamera", 101, command)
        val threw = ArrayList<String>()
        // Collects every log line that mentions "threw", so the test can end by checking that no
        // command threw.
        host.log = { if ("threw" in it) threw += it }
        // Starting from defaultCamera 0, a single switchCam leaves the fragment on
        // LENS_FACING_BACK.
        Settings(host.app).defaultCamera = 0
        login()
        // A pause sent before create finds no fragment, and the final threw check shows it is
        // ignored.
        camera("pause")
        camera("create")
        // Creating the fragment reports through onUpdate on view 101, with code 91 in the event.
        assertTrue(host.events.toString(), host.events.any { it.startsWith("RCTEventEmitter.receiveEvent 101, onUpdate, ") && "code=91" in it })
        val fragments = (host.reactHost.reactApplicationContext.currentActivity as FragmentActivity).supportFragmentManager
        val fragment = fragments.findFragmentByTag("101") as RecognizeFragment
        camera("switchCam")
        assertEquals(CameraSelector.LENS_FACING_BACK, fragment.lensFacing)
        // frames are handled only while recognition is not paused
        val paused = RecognizeFragment::class.java.getDeclaredField("isRecognitionPaused").apply { isAccessible = true }
        camera("pause")
        assertTrue(paused.getBoolean(fragment))
        camera("resume")
        assertFalse(paused.getBoolean(fragment))
        camera("stop")
        // stop removes the fragment tagged 101.
        assertNull(fragments.findFragmentByTag("101"))
        // once stopped, the view is no longer laid out on every frame, and commands do nothing
        var layouts = 0
        (host.reactHost.reactApplicationContext.currentActivity as FragmentActivity).findViewById<ViewGroup>(101).viewTreeObserver.addOnGlobalLayoutListener { layouts++ }
        camera("switchCam")
        // Advances the main looper by 500 ms, which gives any frame-driven layout time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(0, layouts)
        assertEquals(emptyList<String>(), threw)
    }
}
