/*
 * Checks the refusals of AuthService's authenticate action, and how a login still in flight
 * answers a status check. Each call goes through StartedServices, which returns the first result
 * code and bundle. The backend server knows only Backend.TOKEN, and setUp points the app at it
 * with no token stored. The second test restarts the server with a delay, so that both calls reach
 * one service instance while the login request is still pending.
 */
package br.com.brarovio.lib.service

import android.security.keystore2.InMemoryAndroidKeyStore
import app.audit.RealmManager
import model.AuthStorage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.api.BackendApiServer

/** J10: what authenticate refuses, started as the bridge starts it. */
@RunWith(RobolectricTestRunner::class)
class AuthServiceTest {
    companion object {
        @BeforeClass @JvmStatic fun deviceKeystore() = InMemoryAndroidKeyStore.install()
    }

    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var api: BackendApiServer

    @Before fun backend() {
        RealmManager.getInstance().init(context)
        api = Backend.start(emptyList())
        // login = false leaves no token stored, so authenticate starts from a logged-out state.
        Backend.useApp(context, api, login = false)
    }

    @After fun stop() = api.stop()

    private fun auth(method: String, data: JSONObject? = null) =
        StartedServices.call { AuthService.startAuthAction(context, it, method, data) }

    @Test fun authenticateRefusesMissingUnknownUnreachableAndSecondLogin() {
        // An object with no token answers 101.
        assertEquals(101, auth("authenticate", JSONObject()).first)
        // A well-formed token for a user the server does not know answers 106, and nothing is
        // stored.
        assertEquals(106, auth("authenticate", JSONObject().put("token", Backend.token("nobody"))).first)
        assertNull(AuthStorage(context).authToken)
        api.stop()
        // With the server stopped, even the known token answers 103.
        assertEquals(103, auth("authenticate", JSONObject().put("token", Backend.TOKEN)).first)

        AuthStorage(context).setAuthToken(Backend.TOKEN)
        // With a token already stored, a second authenticate answers 119.
        assertEquals(119, auth("authenticate", JSONObject().put("token", Backend.TOKEN)).first)
        // the stored token stays out of what the storage prints
        assertFalse(AuthStorage(context).toString().contains(Backend.TOKEN))
    }

    @Test fun aCallHandledWhileAuthenticatingLeavesTheLoginItsAnswer() {
        api.stop()
        // The 500 ms response delay keeps the login's request open while the second call is
        // handled.
        api = Backend.start(emptyList(), delayMs = 500)
        Backend.useApp(context, api, login = false)
        val answers = StartedServices.callAll(listOf(
            { AuthService.startAuthAction(context, it, "authenticate", JSONObject().put("token", Backend.TOKEN)) },
            { AuthService.startAuthAction(context, it, "check_is_authenticated", null) }))

        // The status check answers 100 with is_authenticated false, because the login has not
        // finished yet.
        assertEquals(100 to false, answers[1].first to answers[1].second.getBoolean("is_authenticated"))
        assertEquals(100, answers[0].first)
        // The login itself still completes with 100 and a user entry.
        assertTrue(answers[0].second.containsKey("user"))
    }
}
