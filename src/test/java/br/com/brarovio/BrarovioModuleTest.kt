package br.com.brarovio

import android.security.keystore2.InMemoryAndroidKeyStore
import app.audit.PersonRepository
import br.com.brarovio.lib.service.Backend
import br.com.telnonix.faceum.start.Host
import model.AuthStorage
import model.Settings
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The bridge's jobs as JS calls them: what each promise answers and which events reach JS. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrarovioModuleTest {
    companion object {
        @BeforeClass @JvmStatic fun deviceKeystore() = InMemoryAndroidKeyStore.install()
    }

    private lateinit var host: Host

    @Before fun start() { host = Host() }

    private fun brarovio(method: String, vararg args: Any?) = host.call("Brarovio", method, *args).text!!

    private fun login() = AuthStorage(host.app).setAuthToken(Backend.TOKEN)

    private fun save(externalId: String, temporary: Boolean = false) = PersonRepository.getInstance(host.app).createOrUpdatePerson(
        externalId = externalId, embeddings = listOf(Backend.embedding(1)), embeddingPath = "ACME",
        lastTemporaryRegister = if (temporary) System.currentTimeMillis() else 0L)

    /** The JSON a promise answered, after "resolve " or "reject CODE ". */
    private fun json(answer: String) = JSONObject(answer.substring(answer.indexOf('{')))

    @Test fun startTemporaryRegisterActivity() {
        login()
        val back = host.call("Brarovio", "startTemporaryRegisterActivity", "T1")
        assertNull(back.text)
        host.back()
        assertEquals("reject E_ACTIVITY_DOES_NOT_EXIST E_ACTIVITY_DOES_NOT_EXIST", back.text)

        val picture = host.call("Brarovio", "startTemporaryRegisterActivity", "T2")
        host.takePicture()
        assertTrue(picture.text!!, picture.text!!.startsWith("reject 95 ") && json(picture.text!!).getInt("code") == 95)

        host.reactHost.reactApplicationContext.onHostDestroy()
        assertEquals("reject E_ACTIVITY_DOES_NOT_EXIST Activity doesn't exist", brarovio("startTemporaryRegisterActivity", "T3"))
    }

    @Test fun getAlreadyRegistered() {
        assertTrue(brarovio("getAlreadyRegistered").startsWith("reject 106 "))
        login()
        save("1001")
        assertEquals("[\"1001\"]", json(brarovio("getAlreadyRegistered")).getString("external_ids"))
    }

    @Test fun downloadStatusSendsProgressThenRejects() {
        login()
        val answer = brarovio("downloadStatus")
        assertTrue(answer, answer.startsWith("reject download_error ") && json(answer).getInt("code") == 107)
        assertTrue(host.events.toString(), host.events.any { it.startsWith("RCTDeviceEventEmitter.emit EventDownloadStatus, ") && "\"code\":108" in it })
    }

    @Test fun removeTemporaryPersonAndRemovePerson() {
        login()
        save("T1", temporary = true)
        save("1001")
        assertEquals(true, json(brarovio("removeTemporaryPerson", "T1")).getBoolean("removed"))
        assertTrue(brarovio("removeTemporaryPerson", "T1").startsWith("reject 120 "))
        assertEquals("1001", json(brarovio("removePerson", "1001", "ACME")).getString("external_id"))
        assertTrue(brarovio("removePerson", "1001", "ACME").startsWith("reject 120 "))
    }

    @Test fun dropDatabase() {
        login()
        save("1001")
        assertEquals(true, json(brarovio("dropDatabase")).getBoolean("dropped"))
        assertEquals("[]", json(brarovio("getAlreadyRegistered")).getString("external_ids"))
    }

    @Test fun getSettingsAndSetSettings() {
        assertEquals(false, JSONObject(json(brarovio("getSettings")).getString("settings")).getBoolean("periodicSyncEnabled"))
        val rejected = brarovio("setSettings", """{"livenessEnabled": false}""")
        assertTrue(rejected, rejected.startsWith("reject 101 "))
        assertEquals("defaultCamera", json(rejected).getString("parameter"))
    }

    @Test fun registerTemporaryPersonsAnswersOneResultPerItem() {
        login()
        val photo = android.util.Base64.encodeToString(host.picture().readBytes(), android.util.Base64.DEFAULT)
        val items = JSONArray(listOf("T1", "T2").map { JSONObject().put("external_id", it).put("is_last", true).put("base_64", photo) })
        val results = JSONArray(brarovio("registerTemporaryPersons", items.toString()).removePrefix("resolve "))
        assertEquals(2, results.length())
        assertEquals(setOf("T1" to 109, "T2" to 109), (0 until 2).map { results.getJSONObject(it).let { r -> r.getString("external_id") to r.getInt("code") } }.toSet())
    }

    @Test fun synchronizeRejectsAtTheModelGateWithItsEventAndCancelResolves() {
        login()
        for (method in listOf("synchronize", "synchronize_all")) assertTrue(brarovio(method).startsWith("reject 109 "))
        val ids = com.facebook.react.bridge.JavaOnlyArray.of("1001")
        for (method in listOf("synchronize_external_ids", "synchronize_external_ids_additive")) assertTrue(brarovio(method, ids).startsWith("reject 109 "))
        assertEquals(4, host.events.count { it.startsWith("RCTDeviceEventEmitter.emit EventSync, ") && "\"code\":109" in it })
        assertEquals("resolve ", brarovio("cancel_sync"))
    }

    @Test fun forceRecognizeWithoutRecentConfusion() {
        login()
        assertTrue(brarovio("forceRecognize", "1001", "ACME").startsWith("reject 111 "))
    }

    @Test fun authenticateCheckAndRevokeAgainstTheApi() {
        val api = Backend.start(emptyList())
        try {
            Backend.useApp(host.app, api, login = false)
            assertTrue(brarovio("authenticate", "not-a-token").startsWith("reject 106 "))
            val user = JSONObject(json(brarovio("authenticate", Backend.TOKEN)).getString("user"))
            assertEquals("ana", user.getString("username"))
            assertEquals(true, json(brarovio("checkIsAuthenticated")).getBoolean("is_authenticated"))
            assertTrue(brarovio("revoke").startsWith("resolve "))
            assertEquals(false, json(brarovio("checkIsAuthenticated")).getBoolean("is_authenticated"))
        } finally {
            api.stop()
        }
    }

    @Test fun releaseLib() {
        assertEquals(100, json(brarovio("releaseLib")).getInt("code"))
    }

    @Test fun confirmAndExcludeUnknownAudit() {
        for (method in listOf("confirmAudit", "excludeAudit")) assertEquals(122, json(brarovio(method, "no-such-audit")).getInt("code"))
    }

    @Test fun cameraViewCommands() {
        val log = mutableListOf<String>()
        host.log = { log += it }
        Settings(host.app).defaultCamera = 0
        login()
        host.command("BrarovioFragmentCamera", 101, "create")
        assertTrue(host.events.toString(), host.events.any { it.startsWith("RCTEventEmitter.receiveEvent 101, onUpdate, ") && "code=91" in it })
        for (command in listOf("switchCam", "pause", "resume", "stop")) host.command("BrarovioFragmentCamera", 101, command)
        assertTrue(log.toString(), log.none { "threw" in it })
    }
}
